// Shared helpers of the two stand-ins in this package: the stand-in for the PC companion app (PcStandIn) and
// the stand-in for Google's OAuth endpoints (GoogleOAuthStandIn), used because the real ones can't be had here.
// Plain JVM code (no android.* classes), so it runs inside Robolectric tests and as a separate process.
package com.drabefen.stubs

import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import java.util.Locale
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.json.JSONObject

internal const val MAX_FRAME_SIZE = 16 * 1024 * 1024

internal val random = SecureRandom()

/** Reads one frame: a 4-byte big-endian length, then that many bytes of UTF-8 JSON. */
internal fun readFrame(input: DataInputStream): JSONObject {
    val len = input.readInt()
    if (len <= 0 || len > MAX_FRAME_SIZE) error("Invalid frame size: $len")
    val buf = ByteArray(len)
    input.readFully(buf)
    return JSONObject(String(buf, Charsets.UTF_8))
}

internal fun writeFrame(out: DataOutputStream, json: JSONObject) {
    val payload = json.toString().toByteArray(Charsets.UTF_8)
    require(payload.size <= MAX_FRAME_SIZE) { "Frame too large: ${payload.size}" }
    out.writeInt(payload.size)
    out.write(payload)
    out.flush()
}

internal fun hex(bytes: ByteArray): String = bytes.joinToString("") { String.format(Locale.ROOT, "%02x", it) }

internal fun sha256Hex(bytes: ByteArray): String = hex(MessageDigest.getInstance("SHA-256").digest(bytes))

/** The account tag the phone derives from a Google `sub` (GoogleAuthManager.computeAccountTag). */
fun accountTagOf(sub: String): String = sha256Hex("drabefen:v1:${sub.trim()}".toByteArray(Charsets.UTF_8)).substring(0, 16)

internal fun b64url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

internal fun randomToken(byteCount: Int = 24): String = b64url(ByteArray(byteCount).also(random::nextBytes))

/** A string value, or "" when the key is absent or JSON null (Android's optString would give "null"). */
internal fun JSONObject.str(key: String): String = if (!has(key) || isNull(key)) "" else optString(key, "")

internal fun closeQuietly(c: Closeable?) {
    try { c?.close() } catch (_: Exception) {}
}

internal fun daemon(name: String, body: () -> Unit): Thread =
    Thread(body, name).apply { isDaemon = true; start() }

/** A fresh self-signed certificate (EC P-256) and a TLS server context that presents it. */
class SelfSignedTls(commonName: String) {
    val certificate: X509Certificate
    val sslContext: SSLContext

    /** Lowercase hex SHA-256 of the certificate's DER encoding, as the phone pins it. */
    val fingerprint: String

    init {
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val name = X500Name("CN=$commonName")
        val now = System.currentTimeMillis()
        val holder = JcaX509v3CertificateBuilder(
            name, BigInteger(64, random), Date(now - 86_400_000L), Date(now + 365L * 86_400_000L), name, keys.public,
        ).build(JcaContentSignerBuilder("SHA256withECDSA").build(keys.private))
        certificate = JcaX509CertificateConverter().getCertificate(holder)
        fingerprint = sha256Hex(certificate.encoded)
        val password = CharArray(0)
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("pc", keys.private, password, arrayOf(certificate))
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        sslContext = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, random) }
    }
}
