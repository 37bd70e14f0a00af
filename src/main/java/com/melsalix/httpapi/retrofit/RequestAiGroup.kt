/*
 * Fetches the recorder's AI group setup for a type, returning the raw text.
 */
package com.melsalix.httpapi.retrofit

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface RequestAiGroup {
    @GET("/cgi-bin/webra_fcgi.fcgi?api=get_setup.ai.group")
    fun request(
        @Query("type") type : Int
    ): Call<String>
}
