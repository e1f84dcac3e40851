package com.drabefen.app

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Polls [cond], running the main looper between tries, until it holds or the time runs out. */
fun waitUntil(timeoutMs: Long = 10_000, what: String = "condition", cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
        Thread.sleep(20)
    }
}
