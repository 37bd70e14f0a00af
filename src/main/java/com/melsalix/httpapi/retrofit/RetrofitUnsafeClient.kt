/*
 * Both methods share the one trustAll object: each builder call creates a fresh TLS SSLContext
 * around it, and getUnsafeOkHttpClient builds that builder unchanged.
 */
package com.melsalix.httpapi.retrofit

import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * OkHttp clients that accept any TLS certificate and host name: recorders and the servers use
 * self-signed certificates.
 */
object RetrofitUnsafeClient {
    private val trustAll = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }

    /**
     * Returns a builder so callers can add settings such as timeouts before build(); OkHttp's
     * two-argument sslSocketFactory also receives trustAll itself.
     */
    fun getUnsafeOkHttpClientBuilder(): OkHttpClient.Builder {
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, arrayOf(trustAll), SecureRandom())
        return OkHttpClient.Builder()
            .sslSocketFactory(sslContext.socketFactory, trustAll)
            .hostnameVerifier { _, _ -> true }
    }

    /**
     * Each call builds a new client with its own connection pool and dispatcher.
     */
    fun getUnsafeOkHttpClient(): OkHttpClient = getUnsafeOkHttpClientBuilder().build()
}
