/*
 * Sends a PTZ command to the recorder CGI; Retrofit keeps the fixed api query in the path and
 * appends channel, command, param1 and param2.
 */
package com.melsalix.httpapi.retrofit

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface PtzCommandRequest {
    /**
     * param1 is "speed,step,x", param2 is y.
     */
    @GET("/cgi-bin/webra_fcgi.fcgi?api=set_ptz.ptz.command")
    fun request(
        @Query("channel") channel : Int,
        @Query("command") command : Int,
        @Query("param1") param1 : String,
        @Query("param2") param2 : String
    ): Call<String>
}
