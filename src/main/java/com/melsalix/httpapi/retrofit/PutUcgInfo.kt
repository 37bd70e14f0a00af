/*
 * Sends PutUcgInfoRequest with PUT to /api/ucg, the path PostUcgInfoString posts to, with the
 * X-AUTH-TOKEN header; the reply decodes into UcgInfoResponse.
 */
package com.melsalix.httpapi.retrofit

import com.melsalix.httpapi.body.ipex.PutUcgInfoRequest
import com.melsalix.httpapi.body.ipex.UcgInfoResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.PUT

interface PutUcgInfo {
    @PUT("/api/ucg")
    fun request(
        @Header("X-AUTH-TOKEN") token: String,
        @Body body: PutUcgInfoRequest
    ) : Call<UcgInfoResponse>
}
