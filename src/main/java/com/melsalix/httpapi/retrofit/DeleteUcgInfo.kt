/*
 * Retrofit call that deletes one entry, chosen by its index; the CommonResponse reply carries only
 * a code.
 */
package com.melsalix.httpapi.retrofit

import com.melsalix.httpapi.body.ipex.CommonResponse
import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.Header
import retrofit2.http.Path

interface DeleteUcgInfo {
    /**
     * Nothing is sent until the returned Call is executed or enqueued.
     */
    @DELETE("/api/ucg/{camIdx}")
    fun request(
        @Header("X-AUTH-TOKEN") token: String,
        @Path("camIdx") camIdx: Int
    ) : Call<CommonResponse>
}
