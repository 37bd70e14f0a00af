/*
 * Queries the recorder CGI's event_log search with thirteen query values: eight kind flags, start
 * and end times as Long with separate millisecond Ints, and a sort value; the reply comes back as
 * raw text for the caller to parse.
 */
package com.melsalix.httpapi.retrofit

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface SearchEventLog {
    /**
     * The eight flags are 1 to include that kind of log; times are epoch seconds.
     */
    @GET("/cgi-bin/webra_fcgi.fcgi?api=search.event_log")
    fun request(
        @Query("alarm") alarm : Int,
        @Query("motion") motion : Int,
        @Query("record") record : Int,
        @Query("setup") setup : Int,
        @Query("smart") smart : Int,
        @Query("system") system : Int,
        @Query("vdloss") vdloss : Int,
        @Query("vdva") vdva : Int,
        @Query("start_time") startTime : Long,
        @Query("start_msec") startMsec : Int,
        @Query("end_time") endTime : Long,
        @Query("end_msec") endMsec : Int,
        @Query("sort") sort : Int
    ): Call<String>
}
