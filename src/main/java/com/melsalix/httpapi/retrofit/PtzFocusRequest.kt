/*
 * Sends a focus action to the recorder CGI, appending channel and focus to the fixed api query;
 * the reply is plain text.
 */
package com.melsalix.httpapi.retrofit

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface PtzFocusRequest {
    /**
     * focus is "image_focus_one_push" or "image_focus_home".
     */
    @GET("/cgi-bin/webra_fcgi.fcgi?api=set_ptz.ptz.focus")
    fun request(
        @Query("channel") channel : Int,
        @Query("focus") focus : String
    ): Call<String>
}
