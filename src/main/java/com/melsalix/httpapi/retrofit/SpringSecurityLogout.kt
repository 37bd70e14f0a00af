/*
 * Posts to /api/logout with only the X-AUTH-TOKEN header and no body.
 */
package com.melsalix.httpapi.retrofit

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Header
import retrofit2.http.POST

interface SpringSecurityLogout {
    @POST("/api/logout")
    fun request(
        @Header("X-AUTH-TOKEN") token: String
    ) : Call<ResponseBody>
}
