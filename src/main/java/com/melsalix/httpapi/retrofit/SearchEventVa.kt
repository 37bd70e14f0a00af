/*
 * Searches the recorder's va event log through the CGI; all fifteen values are Strings, so numbers
 * such as start_msec and the gender, group, unassigned_grp and unregist_grp values must be
 * formatted by the caller.
 */
package com.melsalix.httpapi.retrofit

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface SearchEventVa {
    /**
     * Retrofit percent-encodes each value and appends it after the fixed api query; the reply is
     * raw text.
     */
    @GET("/cgi-bin/webra_fcgi.fcgi?api=search.event_va")
    fun request(
        @Query("ch_mask") chMask : String,
        @Query("search_type") searchType : String,
        @Query("search_keyword") searchKeyword : String,
        @Query("search_topic") searchTopic : String,
        @Query("search_topic_mask") searchTopicMask : String,
        @Query("search_logid") searchLogid : String,
        @Query("start_time") startTime : String,
        @Query("start_msec") startMsec : String,
        @Query("end_time") endTime : String,
        @Query("end_msec") endMsec : String,
        @Query("logsort") logsort : String,
        @Query("gender") gender : String,
        @Query("group") group : String,
        @Query("unassigned_grp") unassignedGrp : String,
        @Query("unregist_grp") unregistGrp : String
    ): Call<String>
}
