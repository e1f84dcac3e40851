/*
 * Tests screen mirroring driven by ConnectionService, with MediaCodec shadowed by FakeEncoder and
 * a media projection built from a Java proxy. FakeEncoder gives the encoder an input surface and
 * records every setParameters bundle in codecParams. consent() builds the token the consent screen
 * returns and captures the callback the app registers when it starts the projection. Tests start
 * mirroring with ACTION_START_MIRROR, then wait on pc's video channel, on the count of displays
 * named DesktoPhoneH264, on mirror_control frames and on the foreground notification text. They
 * cover start and refusal, stop from either side, a restart racing the deferred teardown, keyframe
 * requests and visibility changes.
 */
package com.drabefen.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.hardware.display.DisplayManager
import android.media.MediaCodec
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.os.Binder
import android.os.Bundle
import android.view.Surface
import com.drabefen.app.input.DrabeFenAccessibilityService
import com.drabefen.app.mirror.ScreenMirrorManager
import com.drabefen.app.network.ConnectionService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy

/** The host's fake encoder, with the input surface it lacks (a bare Surface: nothing draws into it) and a record of
 *  the parameters the app sets on it. */
@Implements(MediaCodec::class)
class FakeEncoder : ShadowMediaCodec() {
    @Implementation
    protected fun createInputSurface() = Surface()

    @Implementation
    protected fun setParameters(params: Bundle) { MirrorTest.codecParams += params }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FakeEncoder::class])
class MirrorTest : PhoneWithPc() {
    /**
     * In the companion object so the shadow instance Robolectric creates can reach it without a
     * reference to the test.
     */
    companion object { val codecParams = java.util.Collections.synchronizedList(ArrayList<Bundle>()) }

    /** The system side of the projection: its start() receives the callback the system reports changes through. */
    private var systemCallback: IMediaProjectionCallback? = null

    @Before
    fun encoder() {
        // Cleared per test because the companion outlives test instances. The registered 64x64 AVC
        // encoder copies each input buffer to its output.
        codecParams.clear()
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(64, 64) { i, o -> o.put(i) })
    }

    /** What the screen-capture consent hands back: RESULT_OK data holding a projection token. */
    private fun consent(): Intent {
        // A Binder with the proxy attached as its local interface, so reading the token as an
        // IMediaProjection returns the proxy itself.
        val token = Binder()
        val impl = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, a ->
            when {
                m.name == "start" -> { systemCallback = a[0] as IMediaProjectionCallback; null }
                m.name == "asBinder" -> token
                m.returnType == java.lang.Boolean.TYPE -> true
                m.returnType == Integer.TYPE -> (a?.firstOrNull() as? Int) ?: 0
                else -> null
            }
        } as IMediaProjection
        token.attachInterface(impl, IMediaProjection::class.java.name)
        // The projection binder is stored under this extra key, and the resulting Intent is what
        // the service receives as EXTRA_MP_DATA.
        return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token) })
    }

    private fun startMirror() = command(ConnectionService.ACTION_START_MIRROR) {
        putExtra(ConnectionService.EXTRA_MP_RESULT_CODE, Activity.RESULT_OK)
        putExtra(ConnectionService.EXTRA_MP_DATA, consent())
    }

    private fun status(from: Int, active: Boolean) =
        awaitPcFrame("mirror_control", from) { it.optString("action") == "status" && it.optBoolean("active") == active }

    /**
     * When there is no notification, the null text becomes the string "null", so startsWith and
     * contains checks fail instead of throwing.
     */
    private fun notifText() = shadowOf(service.get()).lastForegroundNotification
        ?.extras?.getCharSequence(Notification.EXTRA_TEXT).toString()

    /**
     * 1 while a mirror's virtual display exists, 0 once it has been released.
     */
    private fun mirrorDisplays() = ctx.getSystemService(DisplayManager::class.java)!!.displays.count { it.name == "DesktoPhoneH264" }

    private fun connectedNotification() = waitUntil(what = "connected notification") { notifText().startsWith("Đã kết nối") }

    private fun startAndWaitAccepted(): Int {
        // Returned so callers match only the status frames sent after this start.
        val from = pc.frameCount
        startMirror()
        waitUntil(what = "video handshake, virtual display") { pc.video.accepted && pc.video.open && mirrorDisplays() == 1 }
        return from
    }

    @Test
    fun pcRequestSetsTickAndPostsAlertWhenAppInBackground() {
        // The app is marked not resumed, and any earlier request is consumed, so the non-zero tick
        // and the alert notification come from this test's start request.
        ConnectionService.setMainActivityResumed(false)
        ConnectionService.consumeMirrorRequest()
        connectAndWait()
        pc.send(JSONObject().put("type", "mirror_control").put("action", "start"))
        waitUntil(what = "mirror request") { ConnectionService.mirrorRequestTick.value != 0L }
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        waitUntil(what = "alert") { nm.getNotification(ConnectionService.NOTIF_ID_MIRROR_REQ) != null }
    }

    @Test
    fun startStreamsToPc() {
        connectAndWait()
        val from = startAndWaitAccepted()
        status(from, true)
        val hs = pc.video.handshake!!
        // The video handshake must carry the only token the PC issued and h264 as its codec.
        assertEquals(pc.issuedTokens.single() to "h264", hs.getString("authToken") to hs.getString("codec"))
        assertTrue(ScreenMirrorManager.mirrorActive.value)
        assertTrue(notifText(), notifText().contains("phản chiếu"))
        // Keepalives need time to arrive, so this wait gets 12 s.
        waitUntil(12_000, "keepalive") { pc.video.keepalive >= 1 }
        // The size announced in the handshake must match the last frame size the PC saw.
        assertEquals(hs.getInt("width") to hs.getInt("height"), pc.video.lastWidth to pc.video.lastHeight)
    }

    @Test
    fun startFailsWithoutConnectionOrWhenHandshakeRefused() {
        // Before any connection, start only shows this toast and opens no video connection.
        startMirror()
        assertEquals("Không thể bắt đầu phản chiếu: kết nối PC đang khởi tạo lại, vui lòng thử lại!", ShadowToast.getTextOfLatestToast())
        assertEquals(0, pc.video.connections)

        connectAndWait()
        // With the handshake refused, status active true is sent and then false, mirroring stays
        // off and the notification returns to its connected text.
        pc.refuseVideoHandshake = true
        val from = pc.frameCount
        startMirror()
        status(from, true)
        status(from, false)
        assertFalse(pc.video.accepted)
        assertFalse(ScreenMirrorManager.mirrorActive.value)
        connectedNotification()
    }

    @Test
    fun stopFromPhoneOrPcEndsStream() {
        connectAndWait()
        // The same checks run twice on one connection: first with the PC sending stop, then with
        // the phone's stop command.
        for (byPc in listOf(true, false)) {
            startAndWaitAccepted()
            val from = pc.frameCount
            if (byPc) pc.send(JSONObject().put("type", "mirror_control").put("action", "stop"))
            else command(ConnectionService.ACTION_STOP_MIRROR)
            status(from, false)
            waitUntil(what = "video closed, display released") { !pc.video.open && mirrorDisplays() == 0 }
            assertFalse(ScreenMirrorManager.mirrorActive.value)
            connectedNotification()
        }
    }

    @Test
    fun startRightAfterStopFromPhoneKeepsTheNewStream() {
        connectAndWait()
        startAndWaitAccepted()
        // The phone's stop defers its teardown to a thread; holding the manager's lock lets that thread run only after
        // the new start, as a slow thread would.
        val lock = ScreenMirrorManager::class.java.getDeclaredField("lifecycleLock").apply { isAccessible = true }.get(ScreenMirrorManager)
        synchronized(lock!!) {
            command(ConnectionService.ACTION_STOP_MIRROR)
            startMirror()
        }
        // Two video connections in total; the one opened by the second start must stay accepted
        // and open with one display, so the deferred teardown did not close it.
        waitUntil(what = "second video handshake, display") { pc.video.connections == 2 && pc.video.accepted && pc.video.open && mirrorDisplays() == 1 }
        assertTrue(ScreenMirrorManager.mirrorActive.value)
    }

    @Test
    fun keyframeRequestReachesEncoderAndVisibilityReachesPc() {
        connectAndWait()
        startAndWaitAccepted()
        pc.send(JSONObject().put("type", "mirror_control").put("action", "request_keyframe"))
        // A request_keyframe frame must reach the encoder as a setParameters bundle holding
        // PARAMETER_KEY_REQUEST_SYNC_FRAME.
        waitUntil(what = "sync frame request") { codecParams.any { it.containsKey(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME) } }

        val from = pc.frameCount
        // The system-side callback reports the captured content hidden; the PC must get a
        // visibility frame with active false, and the manager's flag turns false.
        systemCallback!!.onCapturedContentVisibilityChanged(false)
        awaitPcFrame("mirror_control", from) { it.optString("action") == "visibility" && !it.optBoolean("active") }
        assertFalse(ScreenMirrorManager.isContentVisible)

        // While the shared app is hidden, taps from the mirror window are not dispatched.
        val a11y = Robolectric.buildService(DrabeFenAccessibilityService::class.java).create().apply { get().onServiceConnected() }
        try {
            pc.send(JSONObject().put("type", "mirror_tap").put("normX", 0.5).put("normY", 0.5))
            // The pong to this later ping shows the tap frame was already handled, so zero
            // dispatched gestures means the tap was dropped.
            pc.send(JSONObject().put("type", "ping").put("ts", 7))
            awaitPcFrame("pong", from) { it.optLong("ts") == 7L }
            assertEquals(0, shadowOf(a11y.get()).gesturesDispatched.size)
        } finally {
            // Destroyed in finally so a failed assertion does not leave the service bound.
            a11y.destroy()
        }
    }
}
