/*
 * Holds a MAC string, with the HTTP and RTSP ports as integers.
 */
package com.melsalix.httpapi.body.webra2

class NetworkInfo (
    val mac: String,
    val httpport: Int,
    val rtspport: Int
)
