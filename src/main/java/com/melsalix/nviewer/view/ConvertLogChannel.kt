package com.melsalix.nviewer.view

import org.json.JSONException
import org.json.JSONObject

class ConvertLogChannel {
    /**

    1. JSON 메시지에서 받은 channel 값에 1을 더해서 반환함.

    2. 2 가지 예외
    (1) type 에 log30, log31 이 포함되면 1을 더하지 않음.
    (2) params 의 첫 값이 3자 미만의 문자열이면 1을 더하지 않음.

     **/
    @Throws(JSONException::class)
    fun getLogChannel(msg: JSONObject): Int {
        // This lookup sits outside the try, so a missing "params" throws to the caller.
        val params = msg.getJSONArray("params")
        var retVal = 0

        try {
            if (params.length() >= 1) {

                // case1: 첫 파라미터가 3자 미만의 문자열
                var case1 = false
                if (params.get(0) is String) {
                    val paramsTocArray = params.get(0).toString().toCharArray()

                    if (paramsTocArray.size < 3) {
                        case1 = true
                    }
                }

                // case2: log30, log31 필터
                var case2 = false
                val type = msg.getString("type")
                if (type.contains("log30") || type.contains("log31")) {
                    case2 = true
                }

                if ((case1 == true) || (case2 == true)) {
                    // A short string such as "12" is parsed as a number and returned unchanged, so
                    // ["12"] gives 12 but [4] with type "log10" gives 5.
                    retVal = params.getInt(0)
                } else {
                    retVal = params.getInt(0) + 1
                }
            }
        }catch (e: JSONException) {
            e.printStackTrace()
        }

        // Returns 0 for empty params or any caught parse failure.
        return retVal
    }
}
