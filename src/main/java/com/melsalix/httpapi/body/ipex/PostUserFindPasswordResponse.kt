package com.melsalix.httpapi.body.ipex

/**
 * Wraps a single PostUserFindPasswordData object, not a list, alongside the code.
 */
class PostUserFindPasswordResponse(
    // Api response 코드
    val code: Int,
    // Data
    val data: PostUserFindPasswordData
) {
}
