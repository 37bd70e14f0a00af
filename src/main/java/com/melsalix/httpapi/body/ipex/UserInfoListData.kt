package com.melsalix.httpapi.body.ipex

/**
 * One device token entry, in which only scheme may be null.
 */
class UserInfoListData(
    // 토큰 고유번호 index 값
    val tokenIdx: Int,
    // 아이디
    val userId: String,
    // 디바이스 이름
    val deviceName: String,
    // 디바이스 타입(안드로이드, 모바일)
    val deviceType: String,
    // 디바이스 토큰
    val deviceToken: String,
    // 국가
    val scheme: String?
    ) {
}
