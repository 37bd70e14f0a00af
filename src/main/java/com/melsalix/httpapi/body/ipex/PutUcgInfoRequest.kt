package com.melsalix.httpapi.body.ipex

/**
 * Adds camIdx over PostUcgInfoRequest, and sync and advanced may be null here.
 */
class PutUcgInfoRequest(
    // 카메라 이름
    val camName: String,
    // 맥주소
    val camMacAddress: String,
    // 사용자 카메라 고유번호
    val camInfoIdx: Int,
    // url
    val url: String,
    // 카메라 고유번호
    val camIdx: Int,
    // 카메라 http 포트
    val httpPort: Int,
    // 카메라 rtsp 포트
    val rtspPort: Int,
    // 접속 시 인증서 처리 여부
    val sync: Boolean?,
    // 추가 정보 (CA_CODE, SPEED_PORT)
    val advanced: String?
) {
}
