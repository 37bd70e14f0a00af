/*
 * Posts SpringSecurityCheckRequest to /api/login without a token header; callers read the raw
 * reply for the X-AUTH-TOKEN that the other /api calls send.
 */
package com.melsalix.httpapi.retrofit

import com.melsalix.httpapi.body.ipex.SpringSecurityCheckRequest
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface SpringSecurityCheck {
    /**
     * Reply {"code":200,"data":{"X-AUTH-TOKEN":"..."}}.
     */
    @POST("/api/login")
    fun request(
        @Body body: SpringSecurityCheckRequest
    ) : Call<ResponseBody>
}
