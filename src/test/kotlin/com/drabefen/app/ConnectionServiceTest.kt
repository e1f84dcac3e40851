/*
 * Drives ConnectionService through pairing, reconnection, transport switches and requests coming
 * from the PC. Each test checks the frames recorded in pc, the service's uiState and its
 * SharedPreferences. Tests pair with a PIN or a saved token, then break the link with kick,
 * ACTION_DISCONNECT or a restart of the service. They then check how the service retries, which
 * credentials each pair_request carries, and what is saved under keys such as token_<ip>,
 * tofu_fp_<ip>, last_ip and auto_resume. restartService seeds prefs before a new instance is
 * created, and assertLoopStopped confirms that a refused pairing ends all retries.
 */
package com.drabefen.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.SharedPreferences
import com.drabefen.app.network.ConnectionService
import com.drabefen.app.network.LanDiscovery
import com.drabefen.app.protocol.Protocol
import com.drabefen.stubs.PcStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectionServiceTest : PhoneWithPc() {
    /**
     * makePc sets beaconIntervalMs to 300, so the discovery test sees beacons well within its
     * wait.
     */
    override fun makePc() = PcStandIn(beaconIntervalMs = 300)

    /**
     * This is a getter, so each use reads the current uiState value rather than a snapshot taken
     * once.
     */
    private val st get() = ConnectionService.uiState.value
    /**
     * A 64-character hex string used wherever a saved or expected fingerprint must not match the
     * PC's certificate.
     */
    private val badFp = "ab".repeat(32)
    private fun pairRequests() = pc.frames.filter { it.optString("type") == "pair_request" }

    /** A new ConnectionService, as after the system restarted it; [seed] edits the prefs before its onCreate. */
    private fun restartService(seed: SharedPreferences.Editor.() -> Unit = {}) {
        service.destroy()
        // commit writes synchronously rather than in the background, so the seeded prefs are in
        // place when the new instance's onCreate reads them; a seed that starts with clear()
        // replaces every key.
        prefs().edit().apply(seed).commit()
        service = Robolectric.buildService(ConnectionService::class.java).create()
    }

    /** The retry loop gave up: the service stopped itself and the phone makes no further attempt. */
    private fun assertLoopStopped(message: String) {
        waitUntil(what = "status '$message'") { st.statusMessage == message }
        waitUntil(what = "service stopped itself") { shadowOf(service.get()).isStoppedBySelf }
        // The number of requests so far is noted before the sleep, so any retry made during the
        // sleep would show up as a larger count.
        val requests = pairRequests().size
        Thread.sleep(2500) // longer than the first backoff (1.5 s)
        waitUntil { true }
        assertEquals(message, st.statusMessage)
        assertFalse(st.connected || st.connecting)
        // The unchanged request count and zero accepted sessions after the sleep show that no
        // retry took place after the refusal.
        assertEquals(requests, pairRequests().size)
        assertEquals(0, pc.acceptedSessions)
    }

    @Test
    fun pairsWithPinSavesTokenFingerprintLastIpSendsStatusAndRetriesWithToken() {
        connectAndWait(ip = "127.0.0.2")
        assertEquals(pc.serverName, st.serverName)
        assertEquals(pc.pin, pc.lastPairRequest!!.getString("pin"))
        // single() also checks that this pairing issued exactly one token.
        val token = pc.issuedTokens.single()
        assertEquals(token, prefs().getString("token_127.0.0.2", null))
        assertEquals(pc.fingerprint, prefs().getString("tofu_fp_127.0.0.2", null))
        assertEquals("127.0.0.2", prefs().getString("last_ip", null))
        // HeartbeatLoop.kt: device_status right after connecting, with every field
        val status = awaitPcFrame("device_status")
        // Each field is checked only for presence, not for its value.
        for (k in listOf("batteryLevel", "isCharging", "deviceName", "accessibilityReady", "imeReady", "notificationReady", "screenLocked"))
            assertTrue(k, status.has(k))
        // A lost link is retried after the backoff, with the saved token instead of the PIN
        val lostAt = System.currentTimeMillis()
        pc.kick()
        waitUntil(what = "reconnected") { pc.acceptedSessions == 2 && st.connected }
        // The 1400 ms bound sits slightly under the 1.5 s first backoff, which leaves room for
        // timing slack while still showing the retry waited.
        assertTrue(System.currentTimeMillis() - lostAt >= 1400)
        // The retry sends pin as JSON null and authenticates with the token saved from the first
        // pairing.
        assertTrue(pc.lastPairRequest!!.isNull("pin"))
        assertEquals(token, pc.lastPairRequest!!.getString("authToken"))
    }

    @Test
    fun reconnectsWithSavedTokenAndPinsTheFingerprintSavedForTheIp() {
        connectAndWait(ip = "127.0.0.2")
        command(ConnectionService.ACTION_DISCONNECT)
        // After a manual disconnect, pin = null still pairs, because the token from the first
        // pairing is sent.
        connectAndWait(ip = "127.0.0.2", pin = null)
        assertEquals(pc.issuedTokens.single(), pc.lastPairRequest!!.getString("authToken"))
        assertTrue(pc.lastPairRequest!!.isNull("pin"))
        // Replacing the pinned fingerprint for this IP makes the next connect refuse the
        // certificate; acceptedSessions staying at 2 shows no third session was opened.
        prefs().edit().putString("tofu_fp_127.0.0.2", badFp).commit()
        connect(ip = "127.0.0.2", pin = null)
        waitUntil(what = "TLS warning") { st.statusMessage.startsWith("Cảnh báo bảo mật TLS") }
        assertEquals(2, pc.acceptedSessions)
    }

    @Test
    fun wrongPinIsRefusedAndTheLoopStops() {
        // A wrong PIN ends the retry loop outright instead of backing off and trying again.
        connect(ip = "127.0.0.2", pin = "000000")
        assertLoopStopped("Lỗi ghép nối: Sai mã PIN")
    }

    @Test
    fun changedCertificateFingerprintIsRefusedAndTheLoopStops() {
        // The fingerprint expected for the connect does not match the PC's certificate, which is
        // refused the same way as a wrong PIN.
        connect(ip = "127.0.0.2", fp = badFp)
        assertLoopStopped("Cảnh báo bảo mật TLS: Vân tay chứng chỉ PC đã thay đổi! Hãy quét lại QR.")
    }

    @Test
    fun disconnectClosesTheSocketAndTurnsAutoResumeOff() {
        connectAndWait()
        command(ConnectionService.ACTION_DISCONNECT)
        waitUntil(what = "PC saw the close") { pc.closedSessions == 1 }
        // A manual disconnect is recorded in uiState and also as auto_resume = false, which the
        // restart test shows stops resuming.
        assertTrue(st.manuallyDisconnected)
        assertFalse(prefs().getBoolean("auto_resume", true))
    }

    @Test
    fun autoResumeOnRestartReconnectsOnlyWhenOn() {
        connectAndWait(ip = "127.0.0.2")
        restartService()
        // A start command with no action resumes the link to last_ip while auto_resume is true.
        command(null)
        waitUntil(what = "resumed") { pc.acceptedSessions == 2 && st.connected }
        assertEquals("127.0.0.2", st.serverIp)
        // With auto_resume false, the same command makes the service stop itself without trying to
        // connect.
        restartService { putBoolean("auto_resume", false) }
        command(null)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(st.connected || st.connecting)
    }

    @Test
    fun transportSwitchMovesTheLinkAndLostUsbFailsOverToLastLanIp() {
        connectAndWait(ip = "127.0.0.2")
        pc.send(JSONObject().put("type", "transport_switch").put("mode", "usb").put("ip", "127.0.0.1").put("port", pc.controlPort))
        waitUntil(what = "switched to USB") { pc.acceptedSessions == 2 && st.connected }
        assertEquals("usb" to "127.0.0.1", st.transport to st.serverIp)
        // Breaking the USB link makes the service fall back to the last LAN IP, giving a third
        // session reported as wifi.
        pc.kick()
        waitUntil(what = "failed over to Wi-Fi") { pc.acceptedSessions == 3 && st.connected }
        assertEquals("wifi" to "127.0.0.2", st.transport to st.serverIp)
    }

    @Test
    fun pcRequestsDialOpenUrlAndMacroDeck() {
        connectAndWait()
        val app = ctx as Application
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        // With the main activity not resumed, dial_number only posts a notification, and the
        // number shown there has its spaces removed.
        pc.send(JSONObject().put("type", "dial_number").put("number", "0901 234 567"))
        waitUntil(what = "alert") {
            nm.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == "Chạm để gọi 0901234567" }
        }
        // No activity is started in that case.
        assertNull(shadowOf(app).nextStartedActivity)
        // setMainActivityResumed sets state held by ConnectionService itself, so the finally block
        // resets it and later tests do not start with it set.
        ConnectionService.setMainActivityResumed(true)
        try {
            pc.send(JSONObject().put("type", "open_url").put("url", "https://example.com/a"))
            var started: Intent? = null
            waitUntil(what = "browser") { shadowOf(app).nextStartedActivity?.also { started = it } != null }
            assertEquals(Intent.ACTION_VIEW to "https://example.com/a", started!!.action to started!!.dataString)
            // Here the number reaches ACTION_DIAL unchanged as the URI's scheme-specific part,
            // with no spaces to strip.
            pc.send(JSONObject().put("type", "dial_number").put("number", "*#06#"))
            waitUntil(what = "dialler") { shadowOf(app).nextStartedActivity?.also { started = it } != null }
            assertEquals(Intent.ACTION_DIAL to "*#06#", started!!.action to started!!.data!!.schemeSpecificPart)
        } finally {
            ConnectionService.setMainActivityResumed(false)
        }
        val macro = JSONObject().put("id", "m1").put("label", "Copy").put("keys", JSONArray(listOf("ctrl", "c")))
        // macro_deck_sync fills customMacros with the listed macros, and each keys array becomes a
        // list of strings.
        pc.send(JSONObject().put("type", "macro_deck_sync").put("macros", JSONArray().put(macro)))
        waitUntil(what = "macros") { ConnectionService.customMacros.value.map { it.id } == listOf("m1") }
        assertEquals(listOf("ctrl", "c"), ConnectionService.customMacros.value.single().keys)
    }

    @Test
    fun phoneDrivesThePc() {
        connectAndWait()
        val sent = listOf(
            Protocol.pcMouseMove(3f, -4f), Protocol.pcMouseButton("left", true), Protocol.pcMouseScroll(0f, 2f),
            Protocol.pcTextInput("xin chào"), Protocol.pcMacro("screenshot"), Protocol.pcCustomMacro(listOf("ctrl", "s")),
            Protocol.openUrl("https://example.com"),
        )
        // Each frame is awaited by its type and must match the sent frame's full JSON text, so
        // sendControlMessage forwards these builders' output unchanged.
        sent.forEach(ConnectionService::sendControlMessage)
        for (f in sent) awaitPcFrame(f.getString("type")) { it.toString() == f.toString() }
    }

    @Test
    fun discoveryListsThePcFromItsBeaconsAndRecordsItsIp() {
        // With accountSub set, accountTag is expected to be non-empty, so the equality below
        // compares a real tag rather than two empty strings.
        pc.accountSub = "sub-42"
        val discovery = LanDiscovery()
        // The discovery job is launched on IO and cancelled and joined in finally, so it does not
        // run on into later tests.
        val job = CoroutineScope(Dispatchers.IO).launch { discovery.startDiscovery(ctx) }
        try {
            waitUntil(what = "PC discovered") { discovery.devices.value.isNotEmpty() }
            val found = discovery.devices.value.single()
            assertEquals(
                listOf("127.0.0.2", pc.controlPort, pc.fingerprint, pc.accountTag),
                listOf(found.ip, found.controlPort, found.tlsFingerprint, found.accountTag),
            )
            assertTrue(pc.accountTag.isNotEmpty())
            // Discovery also records the IP it found in the known_pc_ips set.
            assertEquals(setOf("127.0.0.2"), prefs().getStringSet("known_pc_ips", null))
        } finally {
            runBlocking { job.cancelAndJoin() }
        }
    }

    @Test
    fun rulesTokenLookupOrderAndTofuExceptions() {
        val fp = pc.fingerprint
        // Four real tokens are issued, so the PC accepts whichever one a case expects.
        val (a, b, c, d) = List(4) { pc.issueToken() }
        // token_fp_<fp>, then token_<ip>, then the last LAN IP's, then USB's ("x" were never issued); the other
        // hosts' tokens only once the certificate is pinned (TOFU), never to a new unpinned Wi-Fi address
        val cases = listOf(
            a to mapOf("token_fp_$fp" to a, "token_127.0.0.2" to "x", "token_127.0.0.3" to "x", "token_127.0.0.1" to "x"),
            b to mapOf("token_127.0.0.2" to b, "token_127.0.0.3" to "x", "token_127.0.0.1" to "x"),
            c to mapOf("token_127.0.0.3" to c, "token_127.0.0.1" to "x", "tofu_fp_127.0.0.2" to fp),
            d to mapOf("token_127.0.0.1" to d, "tofu_fp_127.0.0.2" to fp),
            null to mapOf("token_127.0.0.3" to c, "token_127.0.0.1" to d),
        )
        for ((want, tokens) in cases) {
            restartService {
                clear().putString("last_ip", "127.0.0.2").putInt("last_port", pc.controlPort)
                    .putString("last_lan_ip", "127.0.0.3").putBoolean("auto_resume", true)
                tokens.forEach { (k, v) -> putString(k, v) }
            }
            // The earlier request count is kept so the wait needs a request from this restart.
            val n = pairRequests().size
            command(null)
            waitUntil(what = "pair_request") { pairRequests().size > n }
            assertEquals(want, pairRequests().last().run { if (isNull("authToken")) null else getString("authToken") })
            // A case that expects a token waits until connected, so whatever the service saves on
            // success lands before the next seed, which clears it.
            if (want != null) waitUntil(what = "connected") { st.connected } // its saveToken lands before the next seed
        }
        // The final null-token case ends with the pairing refused for lack of a PIN.
        waitUntil(what = "refused") { st.statusMessage == "Lỗi ghép nối: Cần mã PIN để ghép nối" }
        // USB down from the start: the failover to the last LAN IP pins the fingerprint saved for it
        restartService {
            clear().putString("last_ip", "127.0.0.1").putInt("last_port", 9).putString("last_lan_ip", "127.0.0.2")
                .putBoolean("auto_resume", true).putString("tofu_fp_127.0.0.2", badFp).putString("token_127.0.0.2", c)
        }
        command(null)
        waitUntil(what = "TLS warning") { st.statusMessage.startsWith("Cảnh báo bảo mật TLS") }
        // TOFU: a PIN pairs past a changed saved fingerprint and saves the new one; USB is never pinned
        restartService { clear().putString("tofu_fp_127.0.0.2", badFp).putString("tofu_fp_127.0.0.1", badFp) }
        connectAndWait(ip = "127.0.0.2")
        assertEquals(fp, prefs().getString("tofu_fp_127.0.0.2", null))
        connectAndWait(ip = "127.0.0.1", pin = null)
        assertTrue(pc.lastPairRequest!!.isNull("pin"))
    }
}
