package com.melsalix.httpapi.body.ipex

/**
 * data is a non-null list holding one UserInfoListData per registered device token.
 */
class UserInfoListResponse(
    // Api response 코드
    val code: Int,
    // 디바이스 토큰 리스트
    val data: ArrayList<UserInfoListData>
) {
}
