package com.melsalix.httpapi.body.ipex

/**
 * data is a non-null list holding one GetUserInfoData per registered camera.
 */
class PostUcgInfoUserResponse(
    // Api response 코드
    val code: Int,
    // UserId, 등록된 카메라 리스트
    val data: ArrayList<GetUserInfoData>
) {
}
