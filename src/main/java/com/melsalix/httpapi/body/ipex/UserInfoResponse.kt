package com.melsalix.httpapi.body.ipex

/**
 * Sign-up reply; only the code is read.
 */
class UserInfoResponse(
    // Api response 코드
    val code: Int
) {
}
