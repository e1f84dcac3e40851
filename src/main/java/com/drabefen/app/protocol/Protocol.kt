/*
 * Builds the JSON messages of a device-to-device protocol and moves them over streams as
 * length-prefixed frames. Each frame is a 4-byte big-endian length followed by that many bytes of
 * UTF-8 JSON, capped at MAX_FRAME_SIZE on both the write and the read side. The builder functions
 * each return a new JSONObject whose "type" string names the message. A caller builds a message
 * with one of them and hands it to writeFrame, and the reader gets it back through readFrame. The
 * object keeps no mutable state, so its functions can be called in any order.
 */
package com.drabefen.app.protocol

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

object Protocol {
    const val DISCOVERY_PORT = 45870
    const val CONTROL_PORT = 45871
    const val DATA_PORT = 45872
    const val VIDEO_PORT = 45873
    /**
     * 16 × 1024 × 1024 bytes. writeFrame and readFrame both check against this value, so neither
     * side sends or accepts a larger payload.
     */
    const val MAX_FRAME_SIZE = 16_777_216 // 16 MiB

    fun sha256Hex(bytes: ByteArray): String {
        // Each byte is formatted as two lowercase hex digits, so the result is always 64
        // characters; for example, byte -1 prints as "ff". Locale.US keeps the digits ASCII
        // whatever the default locale is.
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.joinToString("") { String.format(Locale.US, "%02x", it) }
    }

    @Throws(IOException::class)
    fun writeFrame(out: DataOutputStream, json: JSONObject) {
        val payload = json.toString().toByteArray(Charsets.UTF_8)
        // The limit counts UTF-8 bytes, not characters. The require check throws
        // IllegalArgumentException before anything is written, so an oversized message leaves the
        // stream untouched.
        require(payload.size <= MAX_FRAME_SIZE) { "Frame too large: ${payload.size}" }
        out.writeInt(payload.size)
        out.write(payload)
        // Flushing pushes the whole frame out of any buffering at once, so the peer is not left
        // waiting on a partial frame.
        out.flush()
    }

    @Throws(IOException::class)
    fun readFrame(input: DataInputStream): JSONObject {
        val len = input.readInt()
        // The length is checked before the buffer is allocated, so a corrupt prefix cannot request
        // more than 16 MiB. error() throws IllegalStateException rather than IOException. A zero
        // length is also rejected; writeFrame never produces one, because even "{}" is 2 bytes.
        if (len <= 0 || len > MAX_FRAME_SIZE) error("Invalid frame size: $len")
        val buf = ByteArray(len)
        // readFully blocks until all len bytes have arrived and throws EOFException if the stream
        // ends first.
        input.readFully(buf)
        return JSONObject(String(buf, Charsets.UTF_8))
    }

    /**
     * A null pin or authToken is written as JSONObject.NULL, so the key is still present with a
     * JSON null. googleIdToken is left out entirely when it is null or blank. The platform is
     * always "android".
     */
    fun pairRequest(deviceId: String, deviceName: String, pin: String?, authToken: String?, transport: String = "wifi", googleIdToken: String? = null) = JSONObject().apply {
        put("type", "pair_request")
        put("deviceId", deviceId)
        put("deviceName", deviceName)
        put("platform", "android")
        put("pin", pin ?: JSONObject.NULL)
        put("authToken", authToken ?: JSONObject.NULL)
        put("transport", transport)
        if (!googleIdToken.isNullOrBlank()) {
            put("googleIdToken", googleIdToken)
        }
    }

    /**
     * ts defaults to the current wall-clock time; pong below sends back whatever value it is
     * given.
     */
    fun ping(ts: Long = System.currentTimeMillis()) = JSONObject().apply {
        put("type", "ping")
        put("ts", ts)
    }

    fun pong(ts: Long) = JSONObject().apply {
        put("type", "pong")
        put("ts", ts)
    }

    fun clipboardText(id: String, text: String, hash: String, timestamp: Long, sourceDevice: String) =
        JSONObject().apply {
            put("type", "clipboard_text")
            put("id", id)
            put("text", text)
            put("hash", hash)
            put("timestamp", timestamp)
            put("sourceDevice", sourceDevice)
        }

    fun clipboardImage(
        id: String,
        base64Png: String,
        width: Int,
        height: Int,
        hash: String,
        timestamp: Long,
        sourceDevice: String,
    ) = JSONObject().apply {
        put("type", "clipboard_image")
        put("id", id)
        // The mime value is fixed to "image/png" and does not depend on the bytes in base64Png.
        put("mime", "image/png")
        put("base64Data", base64Png)
        put("width", width)
        put("height", height)
        put("hash", hash)
        put("timestamp", timestamp)
        put("sourceDevice", sourceDevice)
    }

    fun deviceStatus(
        batteryLevel: Int,
        isCharging: Boolean,
        deviceName: String,
        accessibilityReady: Boolean,
        imeReady: Boolean,
        notificationReady: Boolean,
        screenLocked: Boolean = false,
    ) = JSONObject().apply {
        put("type", "device_status")
        put("batteryLevel", batteryLevel)
        put("isCharging", isCharging)
        put("deviceName", deviceName)
        put("accessibilityReady", accessibilityReady)
        put("imeReady", imeReady)
        put("notificationReady", notificationReady)
        put("screenLocked", screenLocked)
    }

    fun inputReturn(ratio: Float) = JSONObject().apply {
        put("type", "input_return")
        put("ratio", ratio)
    }

    fun fileProgress(
        transferId: String,
        fileId: String,
        bytesTransferred: Long,
        totalBytes: Long,
        status: String,
        savedPath: String? = null,
        error: String? = null,
    ) = JSONObject().apply {
        put("type", "file_progress")
        put("transferId", transferId)
        put("fileId", fileId)
        put("bytesTransferred", bytesTransferred)
        put("totalBytes", totalBytes)
        put("status", status)
        // savedPath and error are simply omitted when null, unlike pairRequest, which writes
        // explicit JSON nulls.
        if (savedPath != null) {
            put("savedPath", savedPath)
        }
        if (error != null) {
            put("error", error)
        }
    }

    /** A notification was posted, updated, or removed */
    fun notificationEvent(key: String, appName: String, packageName: String, title: String, text: String, timestamp: Long, canReply: Boolean, removed: Boolean = false) = JSONObject().apply {
        put("type", "notification_event")
        put("key", key)
        put("appName", appName)
        put("packageName", packageName)
        put("title", title)
        put("text", text)
        put("timestamp", timestamp)
        put("canReply", canReply)
        put("removed", removed)
    }

    /** OTP code with its sender and message */
    fun otpCode(code: String, sender: String, message: String, timestamp: Long) = JSONObject().apply {
        put("type", "otp_code")
        put("code", code)
        put("sender", sender)
        put("message", message)
        put("timestamp", timestamp)
    }

    /** Request to open a URL */
    fun openUrl(url: String) = JSONObject().apply {
        put("type", "open_url")
        put("url", url)
    }

    /** Filesystem listing response */
    fun fsListResp(reqId: String, currentPath: String, entries: JSONArray, error: String? = null) = JSONObject().apply {
        put("type", "fs_list_resp")
        put("reqId", reqId)
        put("currentPath", currentPath)
        put("entries", entries)
        // The entries array is inserted as given, so changes made to it later still show up in
        // this object.
        if (error != null) put("error", error)
    }

    // ── Mirror Messages ───────────────────────────────────────────────────────
    
    /** Status of local mirror */
    fun mirrorStatus(active: Boolean) = JSONObject().apply {
        put("type", "mirror_control")
        put("action", "status")
        put("active", active)
    }

    /** Mirror visibility toggle */
    fun mirrorVisibility(visible: Boolean) = JSONObject().apply {
        // This message shares the "mirror_control" type and the "active" key with mirrorStatus;
        // only the action value tells the two apart.
        put("type", "mirror_control")
        put("action", "visibility")
        put("active", visible)
    }

    fun pcMouseMove(dx: Float, dy: Float) = JSONObject().apply {
        put("type", "pc_mouse_move")
        put("dx", dx)
        put("dy", dy)
    }

    fun pcMouseButton(button: String, down: Boolean) = JSONObject().apply {
        put("type", "pc_mouse_button")
        put("button", button)
        put("down", down)
    }

    fun pcMouseScroll(dx: Float, dy: Float) = JSONObject().apply {
        put("type", "pc_mouse_scroll")
        put("dx", dx)
        put("dy", dy)
    }

    fun pcTextInput(text: String) = JSONObject().apply {
        put("type", "pc_text_input")
        put("text", text)
    }

    fun pcMacro(macroId: String) = JSONObject().apply {
        put("type", "pc_macro")
        // This key is snake_case, while the other builders use camelCase keys.
        put("macro_id", macroId)
    }

    fun pcCustomMacro(keys: List<String>) = JSONObject().apply {
        put("type", "pc_custom_macro")
        // JSONArray keeps the list order, so the keys go out in the sequence the caller supplied.
        put("keys", JSONArray(keys))
    }
}
