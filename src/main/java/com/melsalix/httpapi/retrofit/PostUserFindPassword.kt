/*
 * Retrofit interface that posts PostUserFindPasswordRequest to /api/user/password without a token
 * header and decodes the reply into PostUserFindPasswordResponse.
 */
package com.melsalix.httpapi.retrofit

import com.melsalix.httpapi.body.ipex.PostUserFindPasswordRequest
import com.melsalix.httpapi.body.ipex.PostUserFindPasswordResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface PostUserFindPassword {
    @POST("/api/user/password")
    fun request(
        @Body body: PostUserFindPasswordRequest
    ) : Call<PostUserFindPasswordResponse>
}
