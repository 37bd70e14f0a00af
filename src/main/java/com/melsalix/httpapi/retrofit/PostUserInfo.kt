/*
 * Retrofit interface for POST /api/user, sent without an X-AUTH-TOKEN header; the converter
 * decodes the reply into UserInfoResponse.
 */
package com.melsalix.httpapi.retrofit

import com.melsalix.httpapi.body.ipex.PostUserInfoRequest
import com.melsalix.httpapi.body.ipex.UserInfoResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface PostUserInfo {
    /**
     * Sign-up; code 500 when the id is taken.
     */
    @POST("/api/user")
    fun request(
        @Body body: PostUserInfoRequest
    ) : Call<UserInfoResponse>
}
