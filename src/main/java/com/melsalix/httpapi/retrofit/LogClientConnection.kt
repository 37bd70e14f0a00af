package com.melsalix.httpapi.retrofit

import com.melsalix.httpapi.body.LogClientConnectionRequest
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface LogClientConnection {
    /**
     * The connection-log server; the reply is not read.
     */
    @POST("/api/log/connection")
    fun request(
        @Body body: LogClientConnectionRequest
    ) : Call<ResponseBody>
}
