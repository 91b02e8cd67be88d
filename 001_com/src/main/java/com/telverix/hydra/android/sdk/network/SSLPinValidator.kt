/*
 * Pins an HTTPS connection by public key: trustedChain has the platform trust manager validate the
 * server certificates for the host, then validatePinning hashes each key in that validated chain
 * and passes if any hash is in the allowed set; otherwise an SSLException subtype is thrown.
 */
package com.telverix.hydra.android.sdk.network

import android.net.http.X509TrustManagerExtensions
import android.util.Base64
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Arrays
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException

object SSLPinValidator {
    @Throws(SSLException::class)
    fun validatePinning(
        trustManagerExt: X509TrustManagerExtensions,
        conn: HttpsURLConnection,
        validPins: Set<String?>
    ) {
        // Gathers one "sha256/pin : subject" line per checked certificate, used only in the
        // failure message.
        var certChainMsg = ""
        try {
            val md: MessageDigest = MessageDigest.getInstance("SHA-256")
            val trustedChain = trustedChain(trustManagerExt, conn)
            for (cert in trustedChain) {
                val publicKey = cert.getPublicKey().encoded
                md.update(publicKey, 0, publicKey.size)
                // digest() resets the digester, so each pin is the Base64 SHA-256 of that one
                // certificate's encoded key alone.
                val pin = Base64.encodeToString(md.digest(), Base64.NO_WRAP)
                certChainMsg += "sha256/$pin : " + cert.subjectDN + '\n'
                // Pins in validPins are compared without the sha256/ prefix; a match at any depth
                // of the chain suffices, and an empty set always reaches the throw below.
                if (validPins.contains(pin)) {
                    // pin matching, succefully finished
                    return
                }
            }
        } catch (e: NoSuchAlgorithmException) {
            // should never happen
            throw SSLException(e)
        }
        // no matching pin found, abort
        throw SSLPeerUnverifiedException(
            "Certificate pinning failure\n" +
                    "  Peer certificate chain:\n" +
                    certChainMsg
        )
    }

    @Throws(SSLException::class)
    fun trustedChain(
        trustManagerExt: X509TrustManagerExtensions,
        conn: HttpsURLConnection
    ): List<X509Certificate> {
        val serverCerts: Array<Certificate> = conn.serverCertificates
        val untrustedCerts = Arrays.copyOf(
            serverCerts, serverCerts.size,
            Array<X509Certificate>::class.java
        )
        val host: String? = conn.url.host
        return try {
            trustManagerExt.checkServerTrusted(untrustedCerts, "RSA", host)
        } catch (e: CertificateException) {
            throw SSLException(e)
        }
    }
}
