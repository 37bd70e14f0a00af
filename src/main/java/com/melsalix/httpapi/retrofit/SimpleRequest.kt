package com.melsalix.httpapi.retrofit

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface SimpleRequest {
    /**
     * The recorder's CGI by api name, e.g. "get_live.live.status"; key=value lines come back.
     */
    @GET("/cgi-bin/webra_fcgi.fcgi")
    fun request(
        @Query("api") api : String
    ): Call<String>
}
