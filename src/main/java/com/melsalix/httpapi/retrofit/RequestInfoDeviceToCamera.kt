/*
 * Fetches device information from /cgi-bin/webra.fcgi?info, decoded into InfoDeviceResponse.
 */
package com.melsalix.httpapi.retrofit

import com.melsalix.httpapi.body.webra2.InfoDeviceResponse
import retrofit2.Call
import retrofit2.http.GET

interface RequestInfoDeviceToCamera {
    @GET("/cgi-bin/webra.fcgi?info")
    fun request() : Call<InfoDeviceResponse>
}
