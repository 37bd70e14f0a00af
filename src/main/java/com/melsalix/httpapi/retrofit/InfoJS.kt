/*
 * Retrofit call that fetches /info/info.js, returning the body as a String.
 */
package com.melsalix.httpapi.retrofit

import retrofit2.Call
import retrofit2.http.GET

interface InfoJS {
    @GET("/info/info.js")
    fun request(): Call<String>
}
