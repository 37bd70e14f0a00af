package com.melsalix.httpapi.body.ipex

/**
 * Same camera fields as GetUserInfoData, but publicIp and localIp may be null here, so callers
 * must handle a missing address.
 */
class UcgInfoData(
    // 카메라 고유번호
    val camIdx: Int,
    // 사용자 카메라 고유번호
    val camInfoIdx: Int,
    // 로그인 성공 여부
    val status: Boolean,
    // 아이디
    val userId: String,
    // 맥주소
    val camMacAddress: String,
    // 카메라명
    val camName: String,
    // url
    val url: String,
    // 카메라 http 포트
    val httpPort: Int,
    // 카메라 rtsp 포트
    val rtspPort: Int,
    // 추가 정보 (CA_CODE, SPEED_PORT)
    val advanced: String,
    // 계약번호
    val contractNo: String,
    // 업데이트 일자
    val updDate: String,
    // 등록일자
    val regDate: String,
    // 공인 IP
    val publicIp: String?,
    // 운영 장소 IP
    val localIp: String?,
    // 운영 장소 공개 포트
    val localHttpPort: Int,
    // 운영 장소 RTSPPORT
    val localRtspPort: Int,
    // 운영 장소 프로토콜
    val https: Boolean
) {
}
