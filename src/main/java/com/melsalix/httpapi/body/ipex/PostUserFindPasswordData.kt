/*
 * Holds one email string, carried as the data field of PostUserFindPasswordResponse.
 */
package com.melsalix.httpapi.body.ipex

class PostUserFindPasswordData(
    // 이메일
    val email: String
) {
}
