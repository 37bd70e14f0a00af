/*
 * Posts LoginRequest to the recorder CGI's login api, with no cookie or token header; the reply
 * decodes into LoginResponse.
 */
package com.melsalix.httpapi.retrofit

import com.melsalix.httpapi.body.webra2.LoginRequest
import com.melsalix.httpapi.body.webra2.LoginResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface RequestLoginToRecorder {
    @POST("/cgi-bin/webra_fcgi.fcgi?api=login")
    fun request(
        @Body body: LoginRequest
    ) : Call<LoginResponse>
}
