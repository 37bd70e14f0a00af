/*
 * Retrofit interface whose method POSTs a LoginRequest body and returns a Call that yields a
 * LoginCameraResponse once executed or enqueued.
 */
package com.melsalix.httpapi.retrofit

import com.melsalix.httpapi.body.webra2.LoginCameraResponse
import com.melsalix.httpapi.body.webra2.LoginRequest
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface RequestLoginToCamera {
    /**
     * The leading slash makes Retrofit resolve this path against the base URL's host root,
     * dropping any path in the base URL.
     */
    @POST( "/cgi-bin/webra.fcgi?login" )
    fun request(
        @Body body: LoginRequest
    ) : Call<LoginCameraResponse>
}
