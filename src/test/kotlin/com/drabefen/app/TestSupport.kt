package com.drabefen.app

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.drabefen.app.network.ConnectionService
import com.drabefen.stubs.PcStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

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

/** The app's ConnectionService under Robolectric, facing the stand-in PC on this machine. */
abstract class PhoneWithPc {
    val ctx: Context get() = ApplicationProvider.getApplicationContext()
    lateinit var pc: PcStandIn
    lateinit var service: ServiceController<ConnectionService>
    private var startId = 0

    open fun makePc() = PcStandIn(beaconIntervalMs = 0)

    @Before
    fun startPhoneAndPc() {
        // FileProvider keeps its paths in a static cache, which outlives each test's cache dir under Robolectric.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        pc = makePc().start()
        service = Robolectric.buildService(ConnectionService::class.java).create()
    }

    @After
    fun stopPhoneAndPc() {
        service.destroy()
        pc.close()
        waitUntil(what = "disconnected") { !ConnectionService.uiState.value.connected }
    }

    /** Delivers an intent to ConnectionService as startService would; a null [action] is the system's sticky
     *  restart with a null intent (the controller would put in a default intent, so it is called directly). */
    fun command(action: String?, extras: Intent.() -> Unit = {}) {
        if (action == null) return run { service.get().onStartCommand(null, 0, ++startId) }
        service.withIntent(Intent(ctx, ConnectionService::class.java).setAction(action).apply(extras)).startCommand(0, ++startId)
    }

    fun connect(ip: String = "127.0.0.1", pin: String? = pc.pin, fp: String? = null) = command(ConnectionService.ACTION_CONNECT) {
        putExtra(ConnectionService.EXTRA_IP, ip)
        putExtra(ConnectionService.EXTRA_PORT, pc.controlPort)
        pin?.let { putExtra(ConnectionService.EXTRA_PIN, it) }
        fp?.let { putExtra(ConnectionService.EXTRA_FP, it) }
    }

    fun connectAndWait(ip: String = "127.0.0.1", pin: String? = pc.pin, fp: String? = null) {
        connect(ip, pin, fp)
        waitUntil(what = "connected") { ConnectionService.uiState.value.connected }
    }

    /** The first frame of [type] the PC received (after [from] frames) that matches [pred]. */
    fun awaitPcFrame(type: String, from: Int = 0, pred: (JSONObject) -> Boolean = { true }): JSONObject {
        var found: JSONObject? = null
        waitUntil(what = "PC frame $type") {
            found = pc.frames.drop(from).firstOrNull { it.optString("type") == type && pred(it) }
            found != null
        }
        return found!!
    }

    fun prefs() = ctx.getSharedPreferences("drabefen", Context.MODE_PRIVATE)
}
