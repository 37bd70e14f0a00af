package com.melsalix.httpapi.body.ipex

/**
 * Fields match UserInfoListData minus tokenIdx and userId, but scheme is non-null here.
 */
class PostUserTokenInfoRequest(
    // 디바이스 토큰
    val deviceToken: String,
    // 디바이스 타입(안드로이드, 모바일)
    val deviceType: String,
    // 디바이스 이름
    val deviceName: String,
    // 국가
    val scheme: String

) {
}
