/*
 * Drives MainActivity's Compose screen through its visible texts and checks what it hands to
 * ConnectionService. A test clicks or types, answers any activity the screen started for a result,
 * then reads the matching service intent with startedService. Some tests go on to start the
 * service with that intent, or connect first and check frames reaching pc or text on screen.
 * startedService is a top-level helper, also used by GoogleAuthTest.
 */
package com.drabefen.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.drabefen.app.network.ConnectionService
import com.drabefen.stubs.PcStandIn
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The next intent the app handed to startService/startForegroundService with [action]. */
fun startedService(action: String): Intent {
    // A var because the polling lambda assigns it; its last value is read after the wait ends.
    var found: Intent? = null
    val app = shadowOf(RuntimeEnvironment.getApplication())
    waitUntil(what = "service intent $action") {
        // Each pass drains the started-service queue up to the first intent with this action.
        // Non-matching intents taken off the queue on the way are lost to later calls.
        found = generateSequence { app.nextStartedService }.firstOrNull { it.action == action }
        found != null
    }
    return found!!
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : PhoneWithPc() {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    override fun makePc() = PcStandIn(beaconIntervalMs = 300)

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextInput(text)
    private fun awaitText(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Answers the latest activity the screen started for a result (camera, consent, picker). */
    private fun answer(code: Int, data: Intent?) = shadowOf(rule.activity).run {
        // The result goes back under the request code of the last activity started for a result,
        // so the screen's launcher for that request receives it.
        callOnActivityResult(nextStartedActivityForResult.requestCode, code, data)
    }

    @Test
    fun startsShowsDiscoveredPcAndConnectsWithPin() {
        awaitText(pc.serverName)
        rule.onNodeWithText("DrabeFen").assertExists()
        // The PIN is typed before the PC is picked; the pair_request the PC finally gets carries
        // this PIN.
        type("Mã PIN", pc.pin)
        click(pc.serverName)
        val i = startedService(ConnectionService.ACTION_CONNECT)
        // The connect intent carries the discovered PC's address and fingerprint; starting the
        // service with it should produce the connected text.
        assertEquals("127.0.0.2", i.getStringExtra(ConnectionService.EXTRA_IP))
        assertEquals(pc.fingerprint, i.getStringExtra(ConnectionService.EXTRA_FP))
        service.withIntent(i).startCommand(0, 1)
        awaitText("Đã kết nối với ${pc.serverName}")
        assertEquals(pc.pin, pc.lastPairRequest!!.getString("pin"))
    }

    @Test
    fun qrPictureConnectsAndUnreadableOneSaysSo() {
        click("Quét mã QR")
        // A blank 60x60 bitmap contains no code, so the unreadable-QR message is expected.
        answer(Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888)))
        awaitText("Không đọc được mã QR")
        click("Quét mã QR")
        val m = QRCodeWriter().encode(pc.qrPayload().toString(), BarcodeFormat.QR_CODE, 300, 300)
        // Pixels are row-major, so index it maps to column it % 300 and row it / 300. Set modules
        // become black, all others white.
        val px = IntArray(300 * 300) { if (m[it % 300, it / 300]) Color.BLACK else Color.WHITE }
        answer(Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(px, 300, 300, Bitmap.Config.ARGB_8888)))
        val i = startedService(ConnectionService.ACTION_CONNECT)
        // Typed as List<Any?> so the Int port and nullable String extras compare within one list.
        assertEquals(listOf<Any?>("127.0.0.2", pc.controlPort, pc.pin, pc.fingerprint), with(ConnectionService) {
            listOf(i.getStringExtra(EXTRA_IP), i.getIntExtra(EXTRA_PORT, 0), i.getStringExtra(EXTRA_PIN), i.getStringExtra(EXTRA_FP))
        })
    }

    @Test
    fun sendsTypedText() {
        type("Văn bản gửi lên PC", "xin chào PC")
        click("Gửi văn bản")
        assertEquals("xin chào PC", startedService(ConnectionService.ACTION_SEND_TEXT).getStringExtra(ConnectionService.EXTRA_TEXT))
    }

    @Test
    fun sendsPickedFiles() {
        val a = Uri.parse("content://docs/a.txt")
        val b = Uri.parse("content://docs/b.png")
        click("Gửi tệp")
        // Two picked documents arrive as ClipData items, and the send intent must list both URIs
        // in picking order.
        answer(Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri(null, a).apply { addItem(ClipData.Item(b)) } })
        val i = startedService(ConnectionService.ACTION_SEND_URIS)
        assertEquals(listOf(a.toString(), b.toString()), i.getStringArrayListExtra(ConnectionService.EXTRA_URIS))
    }

    @Test
    fun touchpadAndMacroTileReachThePc() {
        connectAndWait()
        // A 120 px rightward swipe from the touchpad's centre must reach the PC as pc_mouse_move
        // with positive dx.
        rule.onNodeWithText("Bàn di chuột").performScrollTo().performTouchInput { swipe(center, center + Offset(120f, 0f)) }
        assertTrue(awaitPcFrame("pc_mouse_move").getDouble("dx") > 0)
        // Clicking the first macro tile by its label must send its keys in the same order.
        val macro = ConnectionService.customMacros.value.first()
        click(macro.label)
        val keys = awaitPcFrame("pc_custom_macro").getJSONArray("keys")
        assertEquals(macro.keys, List(keys.length()) { keys.getString(it) })
    }

    @Test
    fun historyShowsTheNewestClipInItsTopRow() {
        connectAndWait()
        // The nanoTime suffix keeps this test's clip texts distinct from any other entry in the
        // history.
        val u = System.nanoTime()
        fun clip(text: String) {
            pc.send(JSONObject().put("type", "clipboard_text").put("text", "$text $u"))
            awaitText("$text $u") // on screen, not just in the history: the screen gets the history a moment later
        }
        // positionInRoot.y grows downward, so a smaller value means a row nearer the top.
        fun top(text: String) = rule.onNodeWithText("$text $u").fetchSemanticsNode().positionInRoot.y
        // More entries than the list's height shows, each arriving while the screen is open.
        (1..6).forEach { clip("clip $it"); if (it > 1) assertTrue(top("clip $it") < top("clip ${it - 1}")) }
        // Resending "clip 2" must put it above "clip 6", so a repeated text is also treated as the
        // newest.
        clip("clip 2")
        assertTrue(top("clip 2") < top("clip 6"))
    }

    @Test
    fun mirrorConsentIsHandedToService() {
        click("Bắt đầu phản chiếu")
        // The consent data carries projection = 7; the service intent must hold that same Intent
        // as EXTRA_MP_DATA, so 7 is read back from it.
        answer(Activity.RESULT_OK, Intent().putExtra("projection", 7))
        val i = startedService(ConnectionService.ACTION_START_MIRROR)
        assertEquals(Activity.RESULT_OK, i.getIntExtra(ConnectionService.EXTRA_MP_RESULT_CODE, 0))
        assertEquals(7, i.getParcelableExtra(ConnectionService.EXTRA_MP_DATA, Intent::class.java)!!.getIntExtra("projection", 0))
    }

    @Test
    fun cameraPhotoIsSentAndCopied() {
        click("Chụp ảnh gửi PC")
        // The camera is answered with RESULT_OK and no data. The app must then send a single
        // file-provider URI under camera/ and ask for it to be copied to the clipboard.
        answer(Activity.RESULT_OK, null)
        val i = startedService(ConnectionService.ACTION_SEND_URIS)
        assertTrue(i.getStringArrayListExtra(ConnectionService.EXTRA_URIS)!!.single().startsWith("content://com.drabefen.app.fileprovider/camera/"))
        assertTrue(i.getBooleanExtra(ConnectionService.EXTRA_COPY_TO_CLIPBOARD, false))
    }
}
