/*
 * Wraps a LoginResponseData payload with a message string and an integer status.
 */
package com.melsalix.httpapi.body.webra2

class LoginResponse (
    val message: String,
    val data: LoginResponseData,
    val status: Int
)
