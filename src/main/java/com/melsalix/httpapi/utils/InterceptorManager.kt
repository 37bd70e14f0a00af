/*
 * Supplies OkHttp interceptors that authenticate requests. The credential interceptor sends each
 * request once. On a 401 carrying a WWW-Authenticate header, it picks one challenge and parses it
 * with StringResponseParser. It then builds a Basic or Digest token through
 * GetChallengeHeaderToken and repeats the request with that header. Finally it reads the whole
 * body and, for the login query, rewrites a wrapped JSON reply before returning a rebuilt
 * response, while the token interceptor just attaches a prebuilt Authorization header to every
 * request.
 */
package com.melsalix.httpapi.utils

import okhttp3.Interceptor
import okhttp3.ResponseBody.Companion.toResponseBody

class InterceptorManager {
    companion object {
        /**
         * Returns "" when there are no challenges and the single entry when there is one.
         * Otherwise it returns the first entry containing the algorithm text, or else the first
         * entry; with "MD5" and ["Digest algorithm=SHA-256", "Digest algorithm=MD5"], the second
         * is chosen.
         */
        fun pickAuthenticateFieldByAlgorithm(
            algorithm: String,
            authenticateFields: List<String>
        ): String {
            return if (authenticateFields.isEmpty()) {
                ""
            } else if (authenticateFields.size == 1) {
                authenticateFields[0]
            } else {
                authenticateFields.firstOrNull { it.contains(algorithm) } ?: authenticateFields[0]
            }
        }

        fun getAuthInterceptor(username: String, password: String): Interceptor {
            return Interceptor { chain: Interceptor.Chain ->
                val request = chain.request()
                // The digest uri keeps the path plus only the part of the query before the first
                // '&', so path /cgi with query a=1&b=2 yields /cgi?a=1.
                val uri = if (request.url.query?.indexOf("&") != null && request.url.query?.indexOf("&") != -1) {
                    request.url.encodedPath  +"?"+
                        request.url.query?.substring(
                            0,
                            request.url.query?.indexOf("&") ?: -1
                        )
                } else {
                    request.url.encodedPath  +"?"+
                        request.url.query
                }

                var response = chain.proceed(request)
                val responseCode = response.code
                // This name only steers which challenge is picked; the digest algorithm itself
                // comes from the parsed header.
                val algorithm = "MD5"
                val authenticateFields = response.headers.values("WWW-Authenticate")
                val authenticateField = pickAuthenticateFieldByAlgorithm(
                    algorithm,
                    authenticateFields
                )

                if (responseCode == 401 && authenticateField.isNotBlank()) {
                    var authToken = ""

                    // A challenge counts as Basic only if it starts with "Basic"; everything else
                    // is parsed as Digest.
                    if (authenticateField.startsWith("Basic")) {
                        authToken = GetChallengeHeaderToken.basic(username, password)
                    } else {
                        val parsedAuthenticateFieldMap =
                            StringResponseParser.parseHeaderAuthenticateField(
                                authenticateField
                            )
                        val digestAlgorithm = parsedAuthenticateFieldMap["algorithm"] ?: "MD5"
                        val realm = parsedAuthenticateFieldMap["realm"] ?: ""
                        val nonce = parsedAuthenticateFieldMap["nonce"] ?: ""
                        val opaque = ""
                        val qop = parsedAuthenticateFieldMap["qop"] ?: ""

                        authToken = GetChallengeHeaderToken.digest(
                            digestAlgorithm,
                            username,
                            password,
                            realm,
                            nonce,
                            uri,
                            "GET",
                            qop,
                            opaque
                        )
                    }

                    // The first response is closed before proceeding again, so its connection and
                    // body are released.
                    response.close()
                    val headers = request.headers.newBuilder()
                        .add("Authorization", authToken)
                        .build()
                    val newRequest = request.newBuilder().headers(headers).build()
                    response = chain.proceed(newRequest)
                }

                // string() consumes the body, which is why a new body is built from the text
                // below.
                val body = response.body?.string()
                val startJsonIndex = body?.indexOf("{")
                var responseBody = body;

                val responseBodyType = response.body?.contentType()
                val urlParams = request.url.query

                // Only a request whose whole query is exactly "login" is rewritten.
                if (responseBody != null 
                    && startJsonIndex != null 
                    && urlParams == "login"){
                    if (responseBody.contains("Status: 200") 
                        && responseBody.contains("ITX-Status: 200 OK")
                        && responseBody.contains("Content-type: application/json")
                        && responseBody.contains("_session")){
                        // Text before the first '{' is cut off and "_session" is renamed to
                        // "login". When the body already starts with '{', nothing changes.
                        if (startJsonIndex > 0)
                        responseBody = responseBody.substring(startJsonIndex).replace("_session", "login")
                    }
                }

                response.newBuilder()
                    .body(
                        responseBody!!.toResponseBody(responseBodyType)
                    )
                    .build()
            }
        }

        /**
         * No challenge is awaited: the given token is added up front to each request.
         */
        fun getAuthInterceptor(authToken: String): Interceptor {
            return Interceptor { chain: Interceptor.Chain ->
                val request = chain.request()
                val headers = request.headers.newBuilder()
                    .add("Authorization", authToken)
                    .build()
                val newRequest = request.newBuilder().headers(headers).build()
                chain.proceed(newRequest)
            }
        }
    }
}
