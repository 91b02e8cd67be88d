/*
 * Supplies the platform's default X509 trust manager: each access builds a fresh
 * TrustManagerFactory, whose init with a null KeyStore loads the system trust store, and returns
 * the first X509TrustManager it offers, or null.
 */
package com.telverix.hydra.android.sdk.network

import java.security.KeyStore
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object SSLTrustManager {
    internal val x509TrustManager: X509TrustManager?
        get() {
            val trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            trustManagerFactory.init(null as KeyStore?)
            val trustManagers: Array<TrustManager> = trustManagerFactory.trustManagers
            for (trustManager in trustManagers) {
                if (trustManager is X509TrustManager) {
                    return trustManager
                }
            }
            return null
        }
}
