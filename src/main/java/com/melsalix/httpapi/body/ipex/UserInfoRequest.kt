package com.melsalix.httpapi.body.ipex

/**
 * Same four fields and types as PostUserInfoRequest, in the same order.
 */
class UserInfoRequest(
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
