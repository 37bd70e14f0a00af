package com.melsalix.httpapi.retrofit

import com.melsalix.httpapi.body.ipex.PostUcgInfoUserRequest
import com.melsalix.httpapi.body.ipex.PostUcgInfoUserResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface PostUcgInfoUser {
    /**
     * The user's device list; code 401 when the token is bad or expired.
     */
    @POST("/api/ucg/list")
    fun request(
        @Header("X-AUTH-TOKEN") token: String,
        @Body body: PostUcgInfoUserRequest
    ) : Call<PostUcgInfoUserResponse>
}
