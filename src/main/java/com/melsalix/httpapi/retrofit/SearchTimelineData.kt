/*
 * Describes the recorder's timeline search as one GET call whose four arguments become query
 * parameters, with the reply read as a String.
 */
package com.melsalix.httpapi.retrofit

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface SearchTimelineData {
    @GET("/cgi-bin/webra_fcgi.fcgi?api=search.timeline")
    fun request(
        @Query("start_time") startTime : Long,
        @Query("resolution") resolution : Int,
        @Query("count") count : Int,
        @Query("split_channel") splitChannel : Int
    ): Call<String>
}
