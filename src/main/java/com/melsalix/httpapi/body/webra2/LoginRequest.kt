/*
 * Wraps a LoginRequestData payload under its single property, login.
 */
package com.melsalix.httpapi.body.webra2

class LoginRequest (
    val login: LoginRequestData
)
