package com.melsalix.httpapi.body.ipex

/**
 * Same four fields and types as UserInfoRequest, in the same order.
 */
class PostUserInfoRequest(
    // 아이디
    val userId: String,
    // 이메일
    val email: String,
    // 비밀번호
    val userPwd: String,
    // 언어
    val permission: String
) {
}
