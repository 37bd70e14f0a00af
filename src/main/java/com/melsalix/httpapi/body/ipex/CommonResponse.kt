package com.melsalix.httpapi.body.ipex

/**
 * Carries only the code, for requests whose reply has no data.
 */
class CommonResponse(
    // Api response 코드
    val code: Int
) {
}
