/*
 * Wraps a LoginCameraResponseData payload with a message string and an integer status, in the same
 * shape as LoginResponse.
 */
package com.melsalix.httpapi.body.webra2

class LoginCameraResponse (
    val message: String,
    val data: LoginCameraResponseData,
    val status: Int
)
