/*
 * Reads pairing details from scanned QR JSON into one value.
 */
package com.drabefen.app.protocol

import org.json.JSONObject

data class QrPairingData(
    val ip: String,
    val port: Int,
    val pin: String,
    val name: String,
    val fingerprint: String
) {
    companion object {
        // Returns null when the scanned payload is not valid pairing JSON.
        fun parse(raw: String): QrPairingData? = try {
            // Malformed JSON, or a missing ip or pin, throws and becomes null; a missing port,
            // name or fp falls back to a default.
            val obj = JSONObject(raw)
            QrPairingData(
                ip = obj.getString("ip"),
                port = obj.optInt("port", Protocol.CONTROL_PORT),
                pin = obj.getString("pin"),
                name = obj.optString("name", "Windows PC"),
                fingerprint = obj.optString("fp", "")
            )
        } catch (_: Exception) { null }
    }
}
