/*
 * Asks the recorder CGI to toggle the relay at the given index; the reply is text.
 */
package com.melsalix.httpapi.retrofit

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface RelayToggleRequest {
    @GET("/cgi-bin/webra_fcgi.fcgi?api=set_live.relay.toggle")
    fun request(
        @Query("index") index : Int
    ): Call<String>
}
