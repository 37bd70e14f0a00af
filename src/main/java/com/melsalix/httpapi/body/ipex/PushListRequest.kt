package com.melsalix.httpapi.body.ipex

// 메시지 리스트 정보를 조회, 페이지 번호(pageNo),
// 페이지 내 노출 개수(pageSize) 옵션을 추가하여 조회
class PushListRequest(
    // 페이지 번호
    val pageNo: Int? = null,
    // 노출 개수
    val pageSize: Int? = null,
    // 메세지 index
    val msgIdx: Int? = null
) {
}
