package com.melsalix.httpapi.body.ipex

/**
 * Wraps one UcgInfoData object rather than a list, alongside the code.
 */
class UcgInfoResponse(
    // Api response 코드
    val code: Int,
    // 카메라 정보 Data
    val data: UcgInfoData
) {
}
