package com.melsalix.httpapi.body.ipex

/**
 * All three fields are required, and type has no default value.
 */
class PostUserFindPasswordRequest(
    val type: String,
    // 요청 국가
    val language: String,
    // 요청 아이디
    val userId: String
) {
}
