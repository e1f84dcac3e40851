/*
 * Pins the server by the SHA-256 hex fingerprint of its leaf certificate's encoding, from
 * Protocol.sha256Hex, without validating the chain.
 */
package com.drabefen.app.network

import com.drabefen.app.protocol.Protocol
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.X509TrustManager

class FingerprintTrustManager(
    private val observedFingerprintOut: AtomicReference<String?>,
    private val expectedFingerprint: String
) : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String) {}
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String) {
        val servCert = chain?.firstOrNull() ?: throw CertificateException("No server certificate")
        val fp = Protocol.sha256Hex(servCert.encoded)
        // The fingerprint is recorded before the comparison, so the caller can read it even when
        // the handshake fails on a mismatch.
        observedFingerprintOut.set(fp)
        // A blank expected fingerprint accepts any certificate, and the comparison ignores case.
        if (expectedFingerprint.isNotBlank() && !fp.equals(expectedFingerprint, true)) {
            throw CertificateException("TLS fingerprint mismatch")
        }
    }
    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
