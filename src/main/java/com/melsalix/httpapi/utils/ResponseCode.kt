package com.melsalix.httpapi.utils

object ResponseCode {

    /**
     * It determines if the value of the parameter [responseCode] is "0x00000000" and returns the result.
     *
     */
    fun isSuccessToConnect(responseCode: String): Boolean {
        return responseCode == "0x00000000" // 0X0000_0000	접속 성공
    }

    /**
     * It determines if the value of the parameter [responseCode] is "0x00000001" and returns the result.
     *
     */
    fun isDeviceResourceFull(responseCode: String): Boolean {
        return responseCode == "0x00000001" // 0X0000_0001 : 기기 동시 접속 초과
    }

    /**
     * It determines if the value of the parameter [responseCode] is "0x00000002" and returns the result.
     *
     */
    fun isDeviceInternalError(responseCode: String): Boolean {
        return responseCode == "0x00000002" // 0X0000_0002	기기 내부 오류
    }

    /**
     * It determines if the value of the parameter [responseCode] is "0x00000003" and returns the result.
     *
     */
    fun isRequireParameterError(responseCode: String): Boolean {
        return responseCode == "0x00000003" // 0X0000_0003	파라미터 인증 오류
    }

    /**
     * It determines if the value of the parameter [responseCode] is "0x00000004" and returns the result.
     *
     */
    fun isAuthenticationError(responseCode: String): Boolean {
        return responseCode == "0x00000004" // 0X0000_0004	사용자 인증 실패
    }
}
