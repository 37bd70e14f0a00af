/*
 * Turns device text replies into string maps: CRLF key=value bodies, script-style assignment
 * lines, and WWW-Authenticate challenge headers. InterceptorManager uses
 * parseHeaderAuthenticateField to read realm, nonce, qop and algorithm before building a Digest
 * token. Each call returns a new map, and in the line parsers a later duplicate key overwrites an
 * earlier one.
 */
package com.melsalix.httpapi.utils

import java.net.URLDecoder
import java.util.HashMap

class StringResponseParser {
    companion object {
        private val token = "\r\n"
        private val methodBasic = "Basic"
        private val methodDigest = "Digest"

        private val fieldMethod = "method"

        /**
         * The string is parsed into data and saved in the HashMap.
         *
         * @param response lines of key=value pairs separated by CRLF
         * @return Returns the parsed data.
         */
        fun parseStringBodyToMap(response: String?): HashMap<String, String> {
            val resultMap: HashMap<String, String> = HashMap()
            if (response === null) return resultMap

            val stringArray = response.split(token)
            stringArray.forEach {
                if (it.contains("=")) {
                    // Only the text between the first and second '=' becomes the value, so "a=b=c"
                    // stores "b". The value is URL-decoded as UTF-8.
                    val keyValue = it.split("=")
                    val value = URLDecoder.decode(keyValue[1], "utf-8")
                    resultMap[keyValue[0]] = value
                }

            }
            return resultMap
        }

        fun parseInfoJSToMap(response: String): HashMap<String, String> {
            val resultMap: HashMap<String, String> = HashMap()
            // Quotes and semicolons are removed everywhere before splitting, so "name='cam1';"
            // becomes key name with value cam1.
            val stringArray = response.replace("'", "")
                .replace(";", "").split(
                "\n"
                )
            stringArray.forEach {
                if (it.contains("=")) {
                    val keyValue = it.split("=")
                    val key = keyValue[0]
                    var value = ""
                    value = if (keyValue.size > 1) {
                        keyValue[1]
                    } else {
                        ""
                    }
                    resultMap[key] = value
                }
            }
            return resultMap
        }

        private fun extractValueFromAuthenticateField(field: String, key: String): String {
            // An absent key yields "".
            if (field.length < key.length || !field.contains(key)) return ""
            // An unquoted token, such as algorithm=MD5, runs to the next comma.
            if (!field.contains("$key=\"")) return field.substringAfter("$key=").substringBefore(",").trim()

            // A quoted value runs from just after key=" to the next quote, so realm="cam" gives
            // cam.
            val start = field.indexOf("$key=\"") + "$key=\"".length
            val end = field.indexOf("\"", (field.indexOf("$key=\"") + "$key=\"".length))
            return field.substring(start, end)
        }

        fun parseHeaderAuthenticateField(field: String): HashMap<String, String> {

            val resultMap: HashMap<String, String> = HashMap()

            // Any occurrence of "Basic" in the header marks it Basic, not only a leading one.
            if (field.contains(methodBasic)) {
                resultMap[fieldMethod] = methodBasic
            } else {
                resultMap[fieldMethod] = methodDigest
            }

            // Without an algorithm entry, MD5 is assumed, matching the default the interceptor
            // also applies.
            resultMap["algorithm"] = if (field.contains("algorithm")) {
                extractValueFromAuthenticateField(field, "algorithm")
            } else {
                "MD5"
            }
            // A missing realm, nonce or qop is stored as "" rather than left out.
            resultMap["realm"] = extractValueFromAuthenticateField(field, "realm")
            resultMap["nonce"] = extractValueFromAuthenticateField(field, "nonce")
            resultMap["qop"] = extractValueFromAuthenticateField(field, "qop")

            return resultMap
        }
    }
}
