package com.drabefen.app.notification

import android.app.Notification
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import com.drabefen.app.protocol.Protocol
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Forwards other apps' notifications (and the one-time codes in them) to the PC, and carries out
 * the PC's quick replies and dismissals on the bound listener.
 */
class DrabeFenNotificationListener : NotificationListenerService() {

    override fun onListenerConnected() {
        super.onListenerConnected()
        instance = this
        setReady(true)
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        unbindInstance()
    }

    override fun onDestroy() {
        unbindInstance()
        super.onDestroy()
    }

    private fun unbindInstance() {
        if (instance === this) {
            instance = null
            setReady(false)
        }
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        if (sbn == null || sbn.packageName == packageName) return
        val event = buildEvent(sbn, removed = false) ?: return
        emit(event)
        val text = event.optString("text", "")
        val code = extractOtp(text) ?: return
        emit(
            Protocol.otpCode(
                code = code,
                sender = event.optString("title", ""),
                message = text,
                timestamp = sbn.postTime
            )
        )
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        if (sbn == null || sbn.packageName == packageName) return
        buildEvent(sbn, removed = true)?.let { emit(it) }
    }

    private fun buildEvent(sbn: StatusBarNotification, removed: Boolean): JSONObject? {
        return try {
            val pkg = sbn.packageName
            val extras = sbn.notification.extras
            val title = extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: ""
            val text = (extras?.getCharSequence(Notification.EXTRA_BIG_TEXT)
                ?: extras?.getCharSequence(Notification.EXTRA_TEXT))?.toString() ?: ""
            val canReply = sbn.notification.actions?.any { !it.remoteInputs.isNullOrEmpty() } == true
            Protocol.notificationEvent(
                key = sbn.key,
                appName = appLabel(pkg),
                packageName = pkg,
                title = title,
                text = text,
                timestamp = sbn.postTime,
                canReply = canReply,
                removed = removed
            )
        } catch (e: Exception) {
            Log.w(TAG, "Notification event failed: ${e.message}")
            null
        }
    }

    private fun appLabel(pkg: String): String =
        try {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
        } catch (_: Exception) {
            pkg
        }

    companion object {
        private const val TAG = "DrabeFenNotif"

        @Volatile
        private var instance: DrabeFenNotificationListener? = null

        @Volatile
        private var onOutgoingMessage: ((JSONObject) -> Unit)? = null

        @Volatile
        private var onListenerStateChanged: (() -> Unit)? = null

        private val _listenerReady = MutableStateFlow(false)
        val listenerReady: StateFlow<Boolean> = _listenerReady.asStateFlow()

        // Words that mark a message as carrying a one-time code (compared lowercased, NFC).
        private val OTP_KEYWORDS = listOf(
            "code", "otp", "passcode", "verification",
            "mã xác thực", "mã otp", "mã xác minh", "ma xac thuc", "ma xac minh"
        )

        // 4 to 8 digits, not inside a word or a longer digit run, and not a piece of a date,
        // time, amount or phone number (digits joined by / . , : -).
        private val OTP_CODE = Regex("""(?<![\p{L}\p{N}])(?<!\d[/.,:\-])\d{4,8}(?![\p{L}\p{N}])(?![/.,:\-]\d)""")

        fun setOnOutgoingMessage(cb: ((JSONObject) -> Unit)?) {
            onOutgoingMessage = cb
        }

        fun setOnListenerStateChanged(cb: (() -> Unit)?) {
            onListenerStateChanged = cb
        }

        private fun setReady(ready: Boolean) {
            _listenerReady.value = ready
            try { onListenerStateChanged?.invoke() } catch (e: Exception) {
                Log.w(TAG, "Listener state callback failed: ${e.message}")
            }
        }

        private fun emit(msg: JSONObject) {
            try { onOutgoingMessage?.invoke(msg) } catch (e: Exception) {
                Log.w(TAG, "Outgoing notification callback failed: ${e.message}")
            }
        }

        /**
         * The one-time code in [text], or null when the message doesn't speak of a code or holds
         * no 4–8 digit number. The first number after the keyword wins, else the first one.
         */
        fun extractOtp(text: String): String? {
            if (text.isBlank()) return null
            val normalized = Normalizer.normalize(text, Normalizer.Form.NFC)
            val lower = normalized.lowercase(Locale.ROOT)
            val keywordAt = OTP_KEYWORDS.mapNotNull { k -> lower.indexOf(k).takeIf { it >= 0 } }.minOrNull()
                ?: return null
            val codes = OTP_CODE.findAll(normalized).toList()
            if (codes.isEmpty()) return null
            return (codes.firstOrNull { it.range.first >= keywordAt } ?: codes.first()).value
        }

        /** Replies through the notification's first RemoteInput action. */
        fun sendQuickReply(key: String, text: String) {
            val svc = instance ?: return
            try {
                val sbn = svc.activeNotifications?.firstOrNull { it.key == key }
                if (sbn == null) {
                    Log.w(TAG, "Quick reply: no active notification $key")
                    return
                }
                val action = sbn.notification.actions?.firstOrNull { !it.remoteInputs.isNullOrEmpty() }
                if (action == null) {
                    Log.w(TAG, "Quick reply: notification $key has no reply action")
                    return
                }
                val inputs = action.remoteInputs
                val results = Bundle().apply {
                    inputs.forEach { putCharSequence(it.resultKey, text) }
                }
                val intent = Intent()
                RemoteInput.addResultsToIntent(inputs, intent, results)
                action.actionIntent.send(svc, 0, intent)
                Log.i(TAG, "Quick reply sent to $key")
            } catch (e: Exception) {
                Log.w(TAG, "Quick reply failed: ${e.message}")
            }
        }

        /** Cancels the notification with [key] on the phone. */
        fun dismiss(key: String) {
            val svc = instance ?: return
            try {
                svc.cancelNotification(key)
            } catch (e: Exception) {
                Log.w(TAG, "Dismiss failed: ${e.message}")
            }
        }
    }
}
