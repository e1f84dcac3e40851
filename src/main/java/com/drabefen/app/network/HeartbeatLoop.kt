/*
 * Enqueues a ping on each tick until the coroutine is cancelled. A battery status is also sent
 * when batteryDirty is set or on every third tick, for example ticks 0, 3 and 6.
 */
package com.drabefen.app.network

import android.content.Context
import android.os.PowerManager
import com.drabefen.app.protocol.Protocol
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// ──── Heartbeat Loop ────

internal suspend fun ConnectionService.heartbeatLoop() {
    val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager
    var tickCount = 0
    // Makes sure a battery report goes out on the first tick.
    batteryDirty = true
    while (coroutineContext.isActive) {
        // Application-level PING frame
        enqueueControl(Protocol.ping())

        // Send battery status if dirty or every third tick
        if (batteryDirty || tickCount % 3 == 0) {
            sendBatteryStatus()
            batteryDirty = false
        }

        tickCount++
        val interval = if (pm?.isInteractive != false) ConnectionService.HEARTBEAT_SCREEN_ON_MS else ConnectionService.HEARTBEAT_SCREEN_OFF_MS
        delay(interval)
    }
}
