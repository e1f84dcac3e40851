package com.drabefen.app

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.os.Process
import android.service.notification.StatusBarNotification
import com.drabefen.app.notification.DrabeFenNotificationListener
import com.drabefen.app.notification.DrabeFenNotificationListener.Companion.extractOtp
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationTest : PhoneWithPc() {
    /**
     * Created and connected only on first use. bindingListenerSendsNotificationReady depends on
     * this, because it records the PC's frame count before the listener exists.
     */
    private val listener by lazy {
        Robolectric.buildService(DrabeFenNotificationListener::class.java).create().get().also { it.onListenerConnected() }
    }

    @After
    fun unbindListener() = listener.onDestroy()

    /**
     * The post time 1234L becomes the "timestamp" the PC is expected to receive. The package
     * defaults to one other than the app's, so the notification counts as foreign.
     */
    private fun sbn(id: Int, title: String, text: String, pkg: String = "com.other.chat", action: Notification.Action? = null) =
        Notification.Builder(ctx, "c").setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title).setContentText(text).apply { action?.let { addAction(it) } }.build()
            .let { StatusBarNotification(pkg, pkg, id, null, 10001, 0, it, Process.myUserHandle(), null, 1234L) }

    /**
     * Waits for a notification_event frame carrying this notification's key, with the given
     * removed flag, so posts and removals of one notification can be told apart.
     */
    private fun event(key: String, removed: Boolean) =
        awaitPcFrame("notification_event") { it.getString("key") == key && it.getBoolean("removed") == removed }

    @Test
    fun postedAndRemovedNotificationsReachPcButOwnAreNotSent() {
        connectAndWait()
        // This own-package post comes before the foreign one, whose frame is awaited first, so the
        // final check runs only after the listener has had this one too.
        listener.onNotificationPosted(sbn(1, "Own", "mine", pkg = ctx.packageName))
        val n = sbn(2, "Lan", "Tối nay đi ăn không?")
        listener.onNotificationPosted(n)
        val posted = event(n.key, removed = false)
        // The fields go into one list so that a failure shows all of them at once. canReply is
        // false because this notification has no action with a RemoteInput.
        assertEquals(listOf("com.other.chat", "Lan", "Tối nay đi ăn không?", 1234L, false),
            listOf(posted["packageName"], posted["title"], posted["text"], posted.getLong("timestamp"), posted["canReply"]))
        listener.onNotificationRemoved(n)
        event(n.key, removed = true)
        assertTrue(pc.frames.none { it.optString("packageName") == ctx.packageName })
    }

    @Test
    fun otpMessageReachesPcAsOtpCode() {
        connectAndWait()
        listener.onNotificationPosted(sbn(3, "Ngân hàng", "Mã OTP của bạn là 482913, hiệu lực 5 phút"))
        val otp = awaitPcFrame("otp_code")
        assertEquals(listOf("482913", "Ngân hàng"), listOf(otp["code"], otp["sender"]))
    }

    @Test
    fun pcReplyFillsRemoteInputAndSendsTheAction() {
        connectAndWait()
        // A mutable PendingIntent is needed so that RemoteInput results can be added to its intent
        // when the reply is sent.
        val pi = PendingIntent.getBroadcast(ctx, 7, Intent("com.other.chat.REPLY"), PendingIntent.FLAG_MUTABLE)
        val action = Notification.Action.Builder(null, "Trả lời", pi)
            .addRemoteInput(RemoteInput.Builder("reply_text").build()).build()
        val n = sbn(4, "Lan", "Ở đâu?", action = action)
        // Registered on the shadow as active, so the notification is among the listener's active
        // notifications when the PC's reply names its key.
        shadowOf(listener).addActiveNotification(n)
        listener.onNotificationPosted(n)
        assertEquals(true, event(n.key, removed = false)["canReply"])
        pc.send(JSONObject().put("type", "notification_reply").put("key", n.key).put("replyText", "Đang về"))
        waitUntil(what = "reply broadcast") {
            shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.any {
                it.action == "com.other.chat.REPLY" &&
                    RemoteInput.getResultsFromIntent(it)?.getCharSequence("reply_text") == "Đang về"
            }
        }
    }

    @Test
    fun pcDismissCancelsTheNotification() {
        connectAndWait()
        val n = sbn(5, "Tin", "Khuyến mãi")
        shadowOf(listener).addActiveNotification(n)
        pc.send(JSONObject().put("type", "notification_dismiss").put("key", n.key))
        waitUntil(what = "dismissed") { listener.activeNotifications.none { it.key == n.key } }
    }

    @Test
    fun bindingListenerSendsNotificationReady() {
        connectAndWait()
        // Before the listener exists, the status the PC gets reports notificationReady as false.
        assertEquals(false, awaitPcFrame("device_status")["notificationReady"])
        // Frames up to this index are skipped below, so the earlier false status cannot satisfy
        // the later wait.
        val from = pc.frameCount
        // This bare reference forces the lazy creation and onListenerConnected.
        listener
        assertTrue(DrabeFenNotificationListener.listenerReady.value)
        awaitPcFrame("device_status", from) { it.getBoolean("notificationReady") }
    }

    @Test
    fun otpRule() {
        // NFD splits the Vietnamese letters into base letters plus combining marks. This case
        // expects the rule to find its keyword in that form too.
        val nfd = java.text.Normalizer.normalize("Mã xác thực của bạn: 99887766", java.text.Normalizer.Form.NFD)
        // These cases expect the number near a keyword: "Your OTP: 4321" wins over the order
        // number 9876. They also expect nothing from a number with no keyword, from a bare date,
        // from 3 or 9 digits, from digits inside a word, or from the empty string.
        val cases = mapOf(
            "Your verification code is 1234." to "1234",
            nfd to "99887766",
            "MA XAC THUC 2468" to "2468",
            "Đơn 9876 đã giao. Your OTP: 4321" to "4321",
            "Use code 5555 before 12/05/2024 10:30" to "5555",
            "Đơn hàng 123456 đã giao" to null,
            "Your code expires 12/05/2024" to null,
            "code 123 or 123456789" to null,
            "Mã xác thực abc1234x" to null,
            "" to null,
        )
        // Mapping the whole table gives one assertion whose failure shows every case that differs.
        assertEquals(cases, cases.mapValues { extractOtp(it.key) })
    }
}
