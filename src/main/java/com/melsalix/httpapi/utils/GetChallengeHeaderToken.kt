/*
 * Builds HTTP Authorization header values for Basic and Digest challenges. The digest method draws
 * a fresh client nonce from getCnonce and forms HA1 and HA2 strings. It hashes them through
 * getHash, which dispatches to getMD5Hash or getSHA256Hash, and then hashes the combined response
 * string. Basic only Base64-encodes the credentials. No state is kept between calls, so each
 * digest call gets a new cnonce.
 */
package com.melsalix.httpapi.utils

import android.util.Base64
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import okio.ByteString

class GetChallengeHeaderToken {
    companion object {
        fun basic(username: String, password: String): String {
            val challengeToken = "$username:$password"
            // NO_WRAP keeps the encoded credentials on one line, since a line break would split
            // the header value.
            return "Basic " + Base64.encodeToString(
                challengeToken.toByteArray(),
                Base64.NO_WRAP
            )
        }

        fun getCnonce(): String {
            val bytes = ByteArray(16)
            SecureRandom().nextBytes(bytes)
            // 16 random bytes give a 32-character lowercase hex string.
            return ByteString.of(*bytes.copyOf(16)).hex()
        }

        @Throws(NoSuchAlgorithmException::class)
        fun getMD5Hash(key: String): String {
            val messageDigest = MessageDigest.getInstance("MD5")
            // Signum 1 makes BigInteger read the digest as positive. toString(16) drops leading
            // zero digits, so padStart restores the 32-character width; a digest starting with
            // byte 0x0A would otherwise lose its first '0'.
            return BigInteger(
                1,
                messageDigest.digest(key.toByteArray())
            ).toString(16).padStart(32, '0')
        }

        fun getSHA256Hash(key: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update(key.toByteArray())
            val hexString = StringBuffer()

            for (b: Byte in digest.digest()) {
                // Adding 0x100 forces three hex digits, and dropping the first leaves exactly two,
                // so byte 0x0A becomes "10a" and then "0a".
                hexString.append(((b.toInt() and 0xFF) + 0x100).toString(16).substring(1))
            }
            return hexString.toString()
        }

        @Throws(NoSuchAlgorithmException::class)
        fun getHash(algorithm: String, key: String): String {
            // Any name other than "SHA256", "MD5" or "MD5-sess", including "SHA-256", falls back
            // to SHA-256.
            return when (algorithm) {
                "SHA256" -> getSHA256Hash(key)
                "MD5", "MD5-sess" -> getMD5Hash(key)
                else -> getSHA256Hash(key)
            }
        }

        @Throws(NoSuchAlgorithmException::class)
        fun digest(
            algorithm: String,
            username: String,
            password: String,
            realm: String,
            nonce: String,
            uri: String,
            method: String,
            qop: String,
            opaque: String
        ): String {
            val cnonce = getCnonce()
            val challengeToken: String
            // For the three plain names, HA1 is the credential string itself. Any other name, such
            // as "MD5-sess", hashes the credentials first and appends nonce and cnonce before HA1
            // is hashed again.
            when (algorithm) {
                "MD5", "SHA256", "SHA-256" -> {
                    challengeToken = "$username:$realm:$password"
                }
                else -> {
                    challengeToken = getHash(
                        algorithm,
                        "$username:$realm:$password"
                    ) + ":" + nonce + ":" + cnonce
                }
            }

            val ha1 = challengeToken
            val ha2 = "$method:$uri"
            val hash1 = getHash(algorithm, ha1)
            val hash2 = getHash(algorithm, ha2)

            // A challenge may offer a list of qop options, such as "auth,auth-int": "auth" is chosen.
            val qopChosen = if (qop.split(",").any { it.trim() == "auth" }) "auth" else qop
            // With "auth" or "auth-int" the response includes nonce count 00000001 and the cnonce.
            // Any other qop, including empty, uses the short hash1:nonce:hash2 form.
            val response = when (qopChosen) {
                "auth-int", "auth" -> "$hash1:$nonce:00000001:$cnonce:$qopChosen:$hash2"
                else -> "$hash1:$nonce:$hash2"
            }

            val data =
                "Digest username=\"" + username + "\"," +
                        " realm=\"" + realm + "\"," +
                        " nonce=" + nonce + "," +
                        " uri=\"" + uri + "\"," +
                        " cnonce=" + cnonce + "," +
                        " nc=00000001," +
                        " algorithm=" + algorithm + "," +
                        " response=" + getHash(algorithm, response) + "," +
                        " qop=" + qopChosen

            return data
        }
    }
}
