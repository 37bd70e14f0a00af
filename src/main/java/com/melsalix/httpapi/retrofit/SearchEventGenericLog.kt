/*
 * Searches the recorder's generic event log through the CGI; all eight values are Strings, so
 * callers format numbers themselves, and Retrofit percent-encodes each one after the fixed api
 * query.
 */
package com.melsalix.httpapi.retrofit

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface SearchEventGenericLog {
    @GET("/cgi-bin/webra_fcgi.fcgi?api=search.event_generic_log")
    fun request(
        @Query("ch_mask") chMask : String,
        @Query("start_time") startTime : String,
        @Query("end_time") endTime : String,
        @Query("filter_type") filterType : String,
        @Query("logsort") logSort : String,
        @Query("search_keyword") searchKeyword : String,
        @Query("search_logid") searchLogId : String,
        @Query("search_type") searchType : String
    ): Call<String>
}
