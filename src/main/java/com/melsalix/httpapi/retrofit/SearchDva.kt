/*
 * Searches the recorder's dva log through the CGI; all eleven parameters are appended as query
 * values after the fixed api one, Ints as decimal text, and the reply comes back as raw text.
 */
package com.melsalix.httpapi.retrofit

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface SearchDva {
    @GET("/cgi-bin/webra_fcgi.fcgi?api=search.dva")
    fun request(
        @Query("search_keyword") searchKeyword : String,
        @Query("ch_mask") chMask : String,
        @Query("start_time") startTime : String,
        @Query("start_msec") startMsec : Int,
        @Query("end_time") endTime : String,
        @Query("end_msec") endMsec : Int,
        @Query("logsort") logSort : Int,
        @Query("search_mode") searchMode : Int,
        @Query("type") type : Int,
        @Query("search_logid") searchLogId : String,
        @Query("count") count : Int
    ): Call<String>
}
