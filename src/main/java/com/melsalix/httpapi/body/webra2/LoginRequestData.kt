/*
 * Holds the login fields userid, passwd and maxage, and all three are strings.
 */
package com.melsalix.httpapi.body.webra2

class LoginRequestData (
    val userid: String,
    val passwd: String,
    val maxage: String
)
