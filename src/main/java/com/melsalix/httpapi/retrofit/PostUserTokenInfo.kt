/*
 * Retrofit interface for POST /api/user/token, sent with the X-AUTH-TOKEN header; the reply stays
 * a raw ResponseBody, so callers must read the JSON themselves to get tokenIdx.
 */
package com.melsalix.httpapi.retrofit

import com.melsalix.httpapi.body.ipex.PostUserTokenInfoRequest
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface PostUserTokenInfo {
    /**
     * Registers this phone's push token. Reply {"code":200,"data":{"tokenIdx":n}}.
     */
    @POST("/api/user/token")
    fun request(
        @Header("X-AUTH-TOKEN") token: String,
        @Body body: PostUserTokenInfoRequest
    ) : Call<ResponseBody>
}
