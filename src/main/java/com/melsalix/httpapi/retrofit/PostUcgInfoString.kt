package com.melsalix.httpapi.retrofit

import com.melsalix.httpapi.body.ipex.PostUcgInfoRequest
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface PostUcgInfoString {
    /**
     * Adds a device; the reply carries the device added.
     */
    @POST("/api/ucg")
    fun request(
        @Header("X-AUTH-TOKEN") token: String,
        @Body body: PostUcgInfoRequest
    ) : Call<ResponseBody>
}
