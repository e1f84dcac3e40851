/*
 * Drains the session channel, writing each JSON message as a frame in send order. It returns when
 * the channel is closed and empty.
 */
package com.drabefen.app.network

import android.util.Log
import com.drabefen.app.protocol.Protocol
import java.io.DataOutputStream
import javax.net.ssl.SSLSocket
import kotlinx.coroutines.channels.Channel
import org.json.JSONObject

/**
 * Async write loop — cuộn messages từ Channel và ghi ra socket.
 */
internal suspend fun writeLoop(
    sessionChannel: Channel<JSONObject>,
    output: DataOutputStream,
    socket: SSLSocket
) {
    try {
        for (msg in sessionChannel) {
            Protocol.writeFrame(output, msg)
        }
    } catch (e: Exception) {
        Log.w("DrabeFenConn", "Write loop failed, closing socket: ${e.message}")
        try { socket.close() } catch (_: Exception) {}
    }
}
