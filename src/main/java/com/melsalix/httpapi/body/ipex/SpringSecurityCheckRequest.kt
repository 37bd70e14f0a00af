package com.melsalix.httpapi.body.ipex

/**
 * Login body of two required strings, the username and then the password.
 */
class SpringSecurityCheckRequest(
    // 사용자 ID
    val j_username: String,
    // 사용자 비밀번호
    val j_password: String
) {
}
