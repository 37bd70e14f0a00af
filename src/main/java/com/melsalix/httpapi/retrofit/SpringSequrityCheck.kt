package com.melsalix.httpapi.retrofit

import com.melsalix.httpapi.body.ipex.SprintSecurityCheckRequest
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface SpringSequrityCheck {
    /**
     * Reply {"code":200,"data":{"X-AUTH-TOKEN":"..."}}.
     */
    @POST("/api/login")
    fun request(
        @Body body: SprintSecurityCheckRequest
    ) : Call<ResponseBody>
}
