package com.melsalix.httpapi.retrofit

import com.melsalix.httpapi.body.ipex.PushListRequest
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface PushList {
    /**
     * A page of push messages ({pageNo, pageSize}) or one message ({msgIdx}).
     */
    @POST("/api/push/list")
    fun request(
        @Header("X-AUTH-TOKEN") token: String,
        @Body body: PushListRequest
    ) : Call<ResponseBody>
}
