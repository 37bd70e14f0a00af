/*
 * Wraps an InfoDeviceResponseData payload together with a message string and an integer status.
 */
package com.melsalix.httpapi.body.webra2

class InfoDeviceResponse (
    val message: String,
    val data: InfoDeviceResponseData,
    val status: Int
)
