package com.melsalix.httpapi.retrofit

import com.melsalix.httpapi.body.ipex.UserInfoListResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header

interface GetUserInfoList {
    /**
     * The push tokens registered for the logged-in user.
     */
    @GET("/api/user/token")
    fun request(
        @Header("X-AUTH-TOKEN") token: String
    ) : Call<UserInfoListResponse>
}
