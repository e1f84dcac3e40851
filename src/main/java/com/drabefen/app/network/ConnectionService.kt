/*
 * Runs the phone side of a TLS control connection to a PC as a foreground Android service: it
 * pairs with the PC, keeps one session alive with reconnects, and routes frames in both
 * directions. Intents reach onStartCommand, which connects, disconnects, starts or stops mirroring
 * and launches uploads; startConnection runs one coroutine loop that connects, handshakes, sends a
 * pair request, feeds each incoming frame to handleIncoming, and on loss retries with backoff,
 * fails over from USB (loopback) to Wi-Fi, or hot-swaps when the PC asks. After pairing, outgoing
 * messages from any thread go through enqueueControl into a per-session channel that writeLoop
 * drains onto the socket. A generation counter bumped by disconnectNow lets a superseded loop
 * notice and leave, and the active IP, token and SSLContext are published only while a session is
 * accepted, so mirroring and file transfers reuse them. UI state, pending camera or mirror
 * requests and the macro list are exposed as companion StateFlows.
 */
package com.drabefen.app.network

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import com.drabefen.app.MainActivity
import com.drabefen.app.auth.GoogleAuthManager
import com.drabefen.app.browser.PhoneFileBrowser
import com.drabefen.app.clipboard.ClipboardEntry
import com.drabefen.app.clipboard.ClipboardSyncManager
import com.drabefen.app.input.InputBridge
import com.drabefen.app.mirror.ScreenMirrorManager
import com.drabefen.app.notification.DrabeFenNotificationListener
import com.drabefen.app.protocol.CustomMacroItem
import com.drabefen.app.protocol.Protocol
import com.drabefen.app.transfer.FileTransferManager
import com.drabefen.app.transfer.downloadOfferedFiles

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import kotlin.text.Charsets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONArray
import org.json.JSONObject

/**
 * The running object is published through the companion's instance, so static entry points reach
 * it; onCreate sets it and onDestroy clears it only if it still points here.
 */
class ConnectionService : Service() {

    /**
     * Everything here is process-wide rather than per service object, so the StateFlows keep their
     * last values while the service is stopped and restarted.
     */
    companion object {
        /**
         * Intent actions dispatched by the when in onStartCommand, one branch each;
         * ACTION_SEND_CLIPBOARD is also what the notification's send button fires.
         */
        const val ACTION_CONNECT = "com.drabefen.action.CONNECT"
        const val ACTION_DISCONNECT = "com.drabefen.action.DISCONNECT"
        const val ACTION_SEND_CLIPBOARD = "com.drabefen.action.SEND_CLIPBOARD"
        const val ACTION_SEND_TEXT = "com.drabefen.action.SEND_TEXT"
        const val ACTION_SEND_URIS = "com.drabefen.action.SEND_URIS"
        const val ACTION_SEND_FOLDER_URI = "com.drabefen.action.SEND_FOLDER_URI"
        const val ACTION_START_MIRROR = "com.drabefen.action.START_MIRROR"
        const val ACTION_STOP_MIRROR = "com.drabefen.action.STOP_MIRROR"

        /**
         * Extras read by the connect and send branches; EXTRA_URIS is a string list read in
         * addition to the intent's clipData.
         */
        const val EXTRA_IP = "ip"
        const val EXTRA_PORT = "port"
        const val EXTRA_PIN = "pin"
        const val EXTRA_FP = "fp"
        const val EXTRA_URIS = "uris"
        const val EXTRA_TREE_URI = "tree_uri"
        const val EXTRA_TEXT = "text"
        const val EXTRA_COPY_TO_CLIPBOARD = "copy_to_clipboard"

        /**
         * Media projection result code and data Intent, passed through ACTION_START_MIRROR
         * unchanged to ScreenMirrorManager.start.
         */
        const val EXTRA_MP_RESULT_CODE = "mp_result_code"
        const val EXTRA_MP_DATA = "mp_data"

        /**
         * The ongoing status notification uses NOTIF_ID, so startForegroundSafe and
         * updateNotification each replace the previous one instead of adding another.
         */
        const val NOTIF_ID = 1001
        const val CHANNEL_ID = "drabefen_sync_channel"
        const val CHANNEL_ALERTS = "drabefen_alerts_channel"

        /**
         * Fixed ids for mirror and camera request alerts, so a repeated request replaces its
         * earlier alert; all other alerts take ids from alertNotifSeq.
         */
        const val NOTIF_ID_MIRROR_REQ = 2001
        const val NOTIF_ID_CAMERA_REQ = 2002

        private const val TAG = "DrabeFenConn"

        /**
         * Read timeout of the control socket: a blocking read that sees no data for 55 s throws,
         * and the catch in startConnection treats that as a lost connection. The heartbeat
         * intervals of 8 s with the screen on and 20 s off are both well under this timeout.
         */
        private const val CONTROL_SO_TIMEOUT_MS = 55000
        internal const val HEARTBEAT_SCREEN_ON_MS = 8000L
        internal const val HEARTBEAT_SCREEN_OFF_MS = 20000L

        /**
         * The live service or null; companion helpers reach the service through it and do nothing
         * when it is null. Volatile because main, binder and IO threads read it.
         */
        @Volatile
        private var instance: ConnectionService? = null

        /**
         * Set through setMainActivityResumed; decides whether a PC request opens an activity
         * directly or posts a tappable alert notification instead.
         */
        @Volatile
        private var isMainActivityResumed: Boolean = false

        fun isMainActivityResumed(): Boolean = isMainActivityResumed

        fun setMainActivityResumed(resumed: Boolean) {
            isMainActivityResumed = resumed
        }

        /**
         * Connection status for the UI. The connection loop replaces it with a fresh
         * ConnectionUiState at each phase, so any field not passed goes back to its default rather
         * than keeping the old value.
         */
        private val _uiState = MutableStateFlow(ConnectionUiState())
        val uiState: StateFlow<ConnectionUiState> = _uiState.asStateFlow()

        /**
         * Holds the time of the latest camera_capture_req, or 0 when none is pending;
         * consumeCameraRequest puts it back to 0. A timestamp makes each request a new value, so a
         * StateFlow collector sees a second request too, unless two land in the same millisecond.
         */
        private val _cameraRequestTick = MutableStateFlow(0L)
        val cameraRequestTick: StateFlow<Long> = _cameraRequestTick.asStateFlow()
        fun consumeCameraRequest() {
            _cameraRequestTick.value = 0L
        }

        /**
         * Same scheme as cameraRequestTick, raised by a mirror_control start and reset by
         * consumeMirrorRequest.
         */
        private val _mirrorRequestTick = MutableStateFlow(0L)
        val mirrorRequestTick: StateFlow<Long> = _mirrorRequestTick.asStateFlow()
        fun consumeMirrorRequest() {
            _mirrorRequestTick.value = 0L
        }

        /**
         * Sequence for alert ids that are not fixed; the first one handed out is 2101, clear of
         * NOTIF_ID and the fixed ids 2001 and 2002. Each value is used both as notification id and
         * PendingIntent request code.
         */
        private val alertNotifSeq = AtomicInteger(2100)

        /**
         * Removes an alert by id; any exception from the notification manager is swallowed, so
         * callers need no error handling.
         */
        fun cancelAlertNotification(context: Context, notifId: Int) {
            try {
                val nm = context.getSystemService(NotificationManager::class.java)
                nm?.cancel(notifId)
            } catch (e: Exception) {
            }
        }

        /**
         * Macro deck for the UI; it starts with the built-in list and is replaced wholesale by a
         * non-empty macro_deck_sync from the PC.
         */
        private val _customMacros = MutableStateFlow(defaultMacros())
        val customMacros: StateFlow<List<CustomMacroItem>> = _customMacros.asStateFlow()

        /**
         * Each entry gives an id, a label, an icon, a hex colour and the key names that make up
         * the chord.
         */
        private fun defaultMacros() = listOf(
            CustomMacroItem("vscode_palette", "VS Code Cmd", "⚡", "#3b82f6", listOf("ctrl", "shift", "p")),
            CustomMacroItem("screenshot", "Chụp MH", "📸", "#8b5cf6", listOf("win", "shift", "s")),
            CustomMacroItem("media_play", "Phát / Dừng", "⏯️", "#10b981", listOf("media_play_pause")),
            CustomMacroItem("vol_mute", "Tắt tiếng", "🔇", "#ef4444", listOf("vol_mute")),
            CustomMacroItem("quick_save", "Lưu nhanh", "💾", "#06b6d4", listOf("ctrl", "s")),
            CustomMacroItem("undo", "Hoàn tác", "↩️", "#f59e0b", listOf("ctrl", "z")),
            CustomMacroItem("alt_tab", "Đổi cửa sổ", "🪟", "#6366f1", listOf("alt", "tab")),
            CustomMacroItem("lock_pc", "Khóa PC", "🔒", "#ec4899", listOf("lock_pc"))
        )

        /**
         * Clears only the manuallyDisconnected flag and keeps every other field; does nothing when
         * the flag is already false.
         */
        fun clearManualDisconnect() {
            if (_uiState.value.manuallyDisconnected) {
                _uiState.value = _uiState.value.copy(manuallyDisconnected = false)
            }
        }

        /**
         * Queues a frame for the PC on the current session; it is dropped without error when there
         * is no service, no session, or the queue is full or closed.
         */
        fun sendControlMessage(json: JSONObject) {
            instance?.enqueueControl(json)
        }

        /**
         * The return value says whether a send was started; onResult later says whether a frame
         * was actually queued. The early failure paths post the callback to the main looper, and
         * the success path posts through mainHandler, so onResult runs on the main thread in every
         * branch.
         */
        fun triggerClipboardSyncFromExtension(
            force: Boolean = false,
            onResult: ((Boolean) -> Unit)? = null
        ): Boolean {
            // No service: report false through the callback and return false; also lets the post
            // happen inside the elvis expression.
            val svc = instance ?: return false.also { onResult?.let { cb -> Handler(Looper.getMainLooper()).post { cb(false) } } }
            if (!_uiState.value.connected) {
                onResult?.let { cb -> Handler(Looper.getMainLooper()).post { cb(false) } }
                return false
            }
            // Reading the clipboard runs on the IO scope, and its outcome is posted back to the
            // main thread.
            svc.scope.launch {
                val sent = svc.sendCurrentClipboard(force)
                onResult?.let { cb -> svc.mainHandler.post { cb(sent) } }
            }
            return true
        }
    }

    /**
     * All background work of the service. SupervisorJob keeps a failed child, such as an upload,
     * from cancelling the connection loop; onDestroy cancels the whole scope, ending every job.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The reconnect loop launched by startConnection; disconnectNow cancels it and sets it to
     * null.
     */
    private var connectionJob: Job? = null

    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Cached battery percent and charging flag, seeded from the sticky broadcast in onCreate and
     * updated by batteryReceiver; sendBatteryStatus reports these cached values instead of
     * querying the system.
     */
    @Volatile
    private var lastBatteryLevel: Int = 100

    @Volatile
    private var lastIsCharging: Boolean = false

    /**
     * Raised whenever the cached battery values change; it starts true and nothing in this class
     * clears it.
     */
    @Volatile
    internal var batteryDirty: Boolean = true

    /**
     * Last lock state seen, so screenStateReceiver sends a status only on a real change.
     */
    @Volatile
    private var lastScreenLocked: Boolean = false

    /**
     * Last Wi-Fi IP connected to, persisted as last_lan_ip. It is the failover target when a USB
     * session drops and one of the places getSavedToken looks for a token.
     */
    @Volatile
    private var lastKnownLanIp: String? = null

    /**
     * activeToken, activeIp and activeSslContext are set together only after the PC accepts a pair
     * request, and cleared by disconnectNow or when a session ends without a hot-swap. Mirroring,
     * uploads, folder uploads and offered downloads read all three and do nothing when any of them
     * is null.
     */
    @Volatile
    private var activeToken: String? = null

    @Volatile
    private var activeIp: String? = null

    /**
     * True after a user disconnect; the reconnect loop checks it on each pass and stops retrying
     * once it is set.
     */
    @Volatile
    private var manualDisconnect: Boolean = false

    /**
     * Outgoing queue of the current session, or null between sessions; enqueueControl drops
     * messages while it is null.
     */
    @Volatile
    private var activeOutgoing: Channel<JSONObject>? = null

    /**
     * Socket of the accepted session, kept so disconnectNow can close it from another thread,
     * which also ends the loop's blocking read.
     */
    @Volatile
    private var activeSocket: SSLSocket? = null

    @Volatile
    private var activeSslContext: SSLContext? = null

    /**
     * Tracks registration so onDestroy unregisters only what onCreate managed to register.
     */
    private var batteryReceiverRegistered = false

    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            intent ?: return
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
            val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            // Percent is level scaled to 0–100 with integer division, for example level 45 of
            // scale 50 gives 90; a negative level or a scale of 0 keeps the previous percent.
            val pct = if (level >= 0 && scale > 0) (level * 100 / scale) else lastBatteryLevel
            // A full battery counts as charging, matching how onCreate seeds the flag.
            val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL
            // Only a change in percent or charging state updates the cache and sends a status, so
            // repeated broadcasts with the same values cost nothing on the wire.
            if (pct != lastBatteryLevel || charging != lastIsCharging) {
                lastBatteryLevel = pct
                lastIsCharging = charging
                batteryDirty = true
                if (_uiState.value.connected) sendBatteryStatus()
            }
        }
    }

    /**
     * Locked means the screen is not interactive or a keyguard is showing. If either system
     * service is missing, the defaults are screen on and no keyguard, giving false.
     */
    private fun isDeviceScreenLocked(): Boolean {
        val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager
        val km = getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        val isScreenOn = pm?.isInteractive ?: true
        val isKeyguardActive = km?.isKeyguardLocked ?: false
        return !isScreenOn || isKeyguardActive
    }

    private var screenStateReceiverRegistered = false
    private val screenStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            val action = intent?.action ?: return
            // SCREEN_OFF counts as locked without a query; SCREEN_ON can still show the keyguard,
            // so it queries; USER_PRESENT follows an unlock, so it counts as unlocked.
            val locked = when (action) {
                Intent.ACTION_SCREEN_OFF -> true
                Intent.ACTION_SCREEN_ON -> isDeviceScreenLocked()
                Intent.ACTION_USER_PRESENT -> false
                else -> isDeviceScreenLocked()
            }
            if (locked != lastScreenLocked) {
                lastScreenLocked = locked
                Log.i(TAG, "Phone screen lock state changed: locked=$locked (action=$action)")
                if (_uiState.value.connected) {
                    sendBatteryStatus()
                }
            }
        }
    }

    /**
     * Non-suspending send into the session channel of 256 slots; a full or closed channel, or no
     * session, drops the message without error.
     */
    internal fun enqueueControl(json: JSONObject) {
        activeOutgoing?.trySend(json)
    }

    /**
     * Each local clipboard change is forwarded from the IO scope; sendCurrentClipboard itself
     * returns early when not connected.
     */
    private val clipListener = ClipboardManager.OnPrimaryClipChangedListener {
        scope.launch {
            sendCurrentClipboard()
        }
    }

    /**
     * Assigned in onCreate before the listener is added; onDestroy wraps its use in try.
     */
    private lateinit var clipboardManager: ClipboardManager

    /**
     * Sets instance before anything else, then restores last_lan_ip, creates the channels and
     * hooks clipboard, battery, screen and bridge callbacks. The receivers, clipboard listener and
     * bridge callbacks are removed again in onDestroy.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this
        GoogleAuthManager.init(applicationContext)
        val prefs = getSharedPreferences("drabefen", MODE_PRIVATE)
        lastKnownLanIp = prefs.getString("last_lan_ip", null)

        createNotificationChannels()

        clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager.addPrimaryClipChangedListener(clipListener)

        // Register battery broadcast (seed last values from sticky broadcast)
        try {
            // Registering for ACTION_BATTERY_CHANGED returns the last sticky broadcast, so current
            // values are known before any change event arrives.
            val sticky = registerReceiver(
                batteryReceiver,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )
            batteryReceiverRegistered = true
            if (sticky != null) {
                val level = sticky.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = sticky.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
                val status = sticky.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                if (level >= 0 && scale > 0) lastBatteryLevel = level * 100 / scale
                lastIsCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL
            }
        } catch (e: Exception) {
            Log.w(TAG, "Battery receiver register failed: ${e.message}")
        }

        try {
            // Seed the lock state before registering, so the first broadcast is compared against
            // the real state rather than the default false.
            lastScreenLocked = isDeviceScreenLocked()
            val screenFilter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_USER_PRESENT)
            }
            registerReceiver(screenStateReceiver, screenFilter)
            screenStateReceiverRegistered = true
        } catch (e: Exception) {
            Log.w(TAG, "Screen state receiver register failed: ${e.message}")
        }

        // The bridge and listener callbacks send through enqueueControl and are reset to null in
        // onDestroy. Capability and listener-state changes resend the status so the PC sees the
        // readiness flags change.
        InputBridge.setOnReturnToPc { ratio ->
            enqueueControl(Protocol.inputReturn(ratio))
        }
        InputBridge.setOnCapabilitiesChanged {
            if (_uiState.value.connected) sendBatteryStatus()
        }
        // Outgoing notification messages are dropped while not connected.
        DrabeFenNotificationListener.setOnOutgoingMessage { msg ->
            if (_uiState.value.connected) enqueueControl(msg)
        }
        DrabeFenNotificationListener.setOnListenerStateChanged {
            if (_uiState.value.connected) sendBatteryStatus()
        }
    }

    /**
     * Called by the system when a foreground service type has used up its allowed time. Mirroring
     * and the session stop without marking a manual disconnect, so auto_resume and
     * manualDisconnect keep their values.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        Log.w(TAG, "Foreground service timeout reached (fgsType=$fgsType) — stopping cleanly")
        ScreenMirrorManager.stop()
        disconnectNow(resetManual = false)
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Exception) {}
        stopSelf(startId)
    }

    /**
     * Dispatches by intent action. START_STICKY is returned except where the service stops itself,
     * so the system may later restart it with a null intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent is a system restart of the sticky service. It reconnects to the saved
        // target only when auto_resume is true, which ACTION_CONNECT sets and ACTION_DISCONNECT
        // clears; no PIN is passed, so pairing relies on saved tokens, a Google token or the saved
        // fingerprint.
        if (intent == null) {
            val prefs = getSharedPreferences("drabefen", MODE_PRIVATE)
            val lastIp = prefs.getString("last_ip", null)
            val lastPort = prefs.getInt("last_port", Protocol.CONTROL_PORT)
            val lastFp = prefs.getString("last_fp", "") ?: ""
            val autoResume = prefs.getBoolean("auto_resume", false)

            if (autoResume && !lastIp.isNullOrBlank()) {
                // Enter the foreground before the connection coroutine starts.
                startForegroundSafe("Đang tự động kết nối lại $lastIp...", includeMediaProjection = false)
                startConnection(lastIp, lastPort, null, lastFp)
            } else {
                stopSelf()
                return Service.START_NOT_STICKY
            }
            return Service.START_STICKY
        }

        when (intent.action) {
            ACTION_CONNECT -> {
                val ip = intent.getStringExtra(EXTRA_IP)?.trim()
                // Enter the foreground before any early return
                startForegroundSafe(
                    if (ip.isNullOrBlank()) "Đang khởi tạo kết nối..." else "Đang kết nối tới $ip...",
                    includeMediaProjection = false
                )
                // With no IP there is nothing to connect to: the notification is removed and the
                // service stops without a sticky restart.
                if (ip.isNullOrBlank()) {
                    try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Exception) {}
                    stopSelf()
                    return Service.START_NOT_STICKY
                }
                val port = intent.getIntExtra(EXTRA_PORT, Protocol.CONTROL_PORT)
                val pin = intent.getStringExtra(EXTRA_PIN)
                val fp = intent.getStringExtra(EXTRA_FP) ?: ""
                // A new connect request clears an earlier user disconnect so the new loop may run.
                manualDisconnect = false

                // Persist the target and turn on auto_resume, so a system restart with a null
                // intent reconnects to this same target.
                val prefs = getSharedPreferences("drabefen", MODE_PRIVATE)
                val editor = prefs.edit()
                    .putString("last_ip", ip)
                    .putInt("last_port", port)
                    .putString("last_fp", fp)
                    .putBoolean("auto_resume", true)

                // Loopback targets are USB tunnels; only other addresses become the Wi-Fi fallback
                // used when USB drops.
                if (ip != "127.0.0.1" && ip != "localhost") {
                    lastKnownLanIp = ip
                    editor.putString("last_lan_ip", ip)
                }
                editor.apply()
                startConnection(ip, port, pin, fp)
            }
            // auto_resume is cleared before stopping so a sticky restart does not reconnect;
            // disconnectNow(true) marks the UI state manuallyDisconnected.
            ACTION_DISCONNECT -> {
                manualDisconnect = true
                getSharedPreferences("drabefen", MODE_PRIVATE)
                    .edit().putBoolean("auto_resume", false).apply()
                ScreenMirrorManager.stop()
                disconnectNow(resetManual = true)
                try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Exception) {}
                stopSelf()
                return Service.START_NOT_STICKY
            }
            ACTION_START_MIRROR -> {
                val resultCode = intent.getIntExtra(EXTRA_MP_RESULT_CODE, 0)
                // The typed getParcelableExtra overload exists from API 33; older releases use the
                // deprecated untyped one.
                val data: Intent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(EXTRA_MP_DATA, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(EXTRA_MP_DATA)
                }
                // Read each volatile session field once, so the checks and the start call all use
                // the same values.
                val ip = activeIp
                val token = activeToken
                val ssl = activeSslContext
                // Mirroring needs the projection data and an accepted session; otherwise the PC is
                // told mirroring is off and a toast is shown on the main thread.
                if (data != null && ip != null && token != null && ssl != null) {
                    // Upgrade the foreground type to include media projection before the mirror starts
                    startForegroundSafe(
                        "Đang phản chiếu H.264 lên PC...",
                        includeMediaProjection = true
                    )

                    // onStopped reports false to the PC and drops the media projection type from
                    // the foreground service; visibility changes are forwarded so the PC knows
                    // when the shared content is hidden.
                    val started = ScreenMirrorManager.start(
                        context = applicationContext,
                        resultCode = resultCode,
                        data = data,
                        sslContext = ssl,
                        hostIp = ip,
                        videoPort = Protocol.VIDEO_PORT,
                        authToken = token,
                        onStopped = {
                            enqueueControl(Protocol.mirrorStatus(false))
                            // downgrade foreground type back once projection ends
                            downgradeFromMirrorNotification()
                        },
                        onContentVisibilityChanged = { visible ->
                            enqueueControl(Protocol.mirrorVisibility(visible))
                        }
                    )

                    // A failed start also reverts the foreground type; the PC gets the real
                    // outcome in both cases.
                    if (!started) {
                        downgradeFromMirrorNotification()
                    }
                    enqueueControl(Protocol.mirrorStatus(started))
                } else {
                    Log.w(TAG, "ACTION_START_MIRROR ignored: data=${data != null}, ip=${ip != null}, token=${token != null}, ssl=${ssl != null}")
                    enqueueControl(Protocol.mirrorStatus(false))
                    mainHandler.post {
                        Toast.makeText(applicationContext, "Không thể bắt đầu phản chiếu: kết nối PC đang khởi tạo lại, vui lòng thử lại!", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            ACTION_STOP_MIRROR -> {
                ScreenMirrorManager.stop()
                enqueueControl(Protocol.mirrorStatus(false))
                downgradeFromMirrorNotification()
            }
            // force = true sends the clip even when its hash equals the last one received from the
            // PC.
            ACTION_SEND_CLIPBOARD -> scope.launch {
                sendCurrentClipboard(force = true)
            }
            ACTION_SEND_TEXT -> {
                val text = intent.getStringExtra(EXTRA_TEXT)
                if (!text.isNullOrBlank()) {
                    scope.launch { sendTextManual(text) }
                }
            }
            ACTION_SEND_URIS -> {
                // LinkedHashSet drops a URI given both in clipData and in the string extra, and
                // keeps the order they came in.
                val uris = LinkedHashSet<Uri>()
                val clipData = intent.clipData
                if (clipData != null) {
                    for (i in 0 until clipData.itemCount) {
                        clipData.getItemAt(i)?.uri?.let { uris.add(it) }
                    }
                }
                val legacy = intent.getStringArrayListExtra(EXTRA_URIS)
                if (legacy != null) {
                    for (s in legacy) {
                        // Strings that fail to parse are skipped without aborting the rest.
                        try { uris.add(Uri.parse(s)) } catch (_: Exception) {}
                    }
                }
                // Nothing to send, or no accepted session: return without starting an upload.
                if (uris.isEmpty()) return Service.START_STICKY
                val copyToClipboard = intent.getBooleanExtra(EXTRA_COPY_TO_CLIPBOARD, false)
                val ip = activeIp ?: return Service.START_STICKY
                val token = activeToken ?: return Service.START_STICKY
                val ssl = activeSslContext ?: return Service.START_STICKY
                scope.launch {
                    FileTransferManager.uploadUris(
                        context = applicationContext,
                        sslContext = ssl,
                        hostIp = ip,
                        dataPort = Protocol.DATA_PORT,
                        authToken = token,
                        uris = uris.toList(),
                        copyToClipboard = copyToClipboard
                    )
                }
            }
            // Uploads a whole document tree; like the URI branch it returns early unless a session
            // is accepted.
            ACTION_SEND_FOLDER_URI -> {
                val treeUriStr = intent.getStringExtra(EXTRA_TREE_URI) ?: return Service.START_STICKY
                val ip = activeIp ?: return Service.START_STICKY
                val token = activeToken ?: return Service.START_STICKY
                val ssl = activeSslContext ?: return Service.START_STICKY
                scope.launch {
                    val treeUri = Uri.parse(treeUriStr)
                    FileTransferManager.uploadFolderTree(
                        context = applicationContext,
                        sslContext = ssl,
                        hostIp = ip,
                        dataPort = Protocol.DATA_PORT,
                        authToken = token,
                        treeUri = treeUri
                    )
                }
            }
        }

        return Service.START_STICKY
    }

    /**
     * Reposts the plain connected notification with the data-sync type only, dropping media
     * projection. When not connected it does nothing and the current notification stays.
     */
    private fun downgradeFromMirrorNotification() {
        val state = _uiState.value
        if (state.connected) {
            val name = state.serverName ?: state.serverIp ?: "PC"
            val modeIcon = if (state.transport == "usb") "⚡ USB" else "📶 Wi-Fi"
            startForegroundSafe("Đã kết nối với $name ($modeIcon)", includeMediaProjection = false)
        }
    }

    /**
     * Clears instance only if it still points here, so a newer instance is not unpublished.
     * Receivers are unregistered only if registered, callbacks are nulled, the session is torn
     * down as a manual disconnect, and the scope is cancelled last.
     */
    override fun onDestroy() {
        if (instance === this) {
            instance = null
        }
        if (batteryReceiverRegistered) {
            try { unregisterReceiver(batteryReceiver) } catch (_: Exception) {}
            batteryReceiverRegistered = false
        }
        if (screenStateReceiverRegistered) {
            try { unregisterReceiver(screenStateReceiver) } catch (_: Exception) {}
            screenStateReceiverRegistered = false
        }
        ScreenMirrorManager.stop()
        InputBridge.setOnReturnToPc(null)
        InputBridge.setOnCapabilitiesChanged(null)
        DrabeFenNotificationListener.setOnOutgoingMessage(null)
        DrabeFenNotificationListener.setOnListenerStateChanged(null)
        InputBridge.onInputStop()
        try { clipboardManager.removePrimaryClipChangedListener(clipListener) } catch (_: Exception) {}
        disconnectNow(resetManual = true)
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Not bindable; other components reach the service through intents and the companion.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Starts the service in the foreground; if that fails, only the notification is updated.
     */
    private fun startForegroundSafe(text: String, includeMediaProjection: Boolean) {
        val notification = buildNotification(text)
        try {
            // From API 29 the foreground call takes a service type: data sync is included on every
            // call, media projection only while mirroring.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val fgsType = if (includeMediaProjection) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                } else {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                }
                ServiceCompat.startForeground(this, NOTIF_ID, notification, fgsType)
            } else {
                startForeground(NOTIF_ID, notification)
            }
        } catch (e: Exception) {
            Log.w(TAG, "startForegroundSafe failed (includeMP=$includeMediaProjection): ${e.message}")
            updateNotification(text)
        }
    }

    /**
     * Cancels any previous session, then launches one coroutine that loops connect, handshake,
     * pair and read until it is stopped, superseded or hits a final failure. targetIp, targetPort,
     * currentPin and currentExpectedFp live outside the loop, so failover, hot-swap, pin clearing
     * and fingerprint pinning carry over to later attempts.
     */
    private fun startConnection(initialIp: String, port: Int, initialPin: String?, initialExpectedFp: String) {
        // Gen increment and connectionJob canceled under disconnectNow
        disconnectNow(resetManual = false)

        var targetIp = initialIp
        var targetPort = port
        var currentPin = initialPin
        var currentExpectedFp = initialExpectedFp

        // Trust on first use: without a QR fingerprint or pairing PIN, pin the certificate
        // fingerprint saved for this IP after an earlier successful pairing.
        if (currentExpectedFp.isBlank() && currentPin.isNullOrBlank() && targetIp != "127.0.0.1" && targetIp != "localhost") {
            val prefs = getSharedPreferences("drabefen", MODE_PRIVATE)
            currentExpectedFp = prefs.getString("tofu_fp_$targetIp", "") ?: ""
        }

        // myGen identifies this loop. A loop with myGen 3 that is still handshaking when a new
        // connect arrives sees disconnectNow raise the counter to 4 and the new loop take 5, so at
        // its next check it closes its socket and breaks without touching the newer state.
        val myGen = connectionGen.incrementAndGet()

        connectionJob = scope.launch {
            // backoff starts at 1.5 s; retriedGoogleToken allows one token refresh until the next
            // successful pairing; usbCooldownUntil blocks USB hot-swap requests for 15 s after a
            // USB drop.
            var backoff = 1500L
            var retriedGoogleToken = false
            var consecutiveUsbFails = 0
            var usbCooldownUntil = 0L

            while (isActive && !manualDisconnect && connectionGen.get() == myGen) {
                // Loopback means a USB tunnel; it gets a shorter connect timeout and its own
                // status text.
                val isUsb = targetIp == "127.0.0.1" || targetIp == "localhost"
                val currentTransport = if (isUsb) "usb" else "wifi"

                // Publish the connecting state only while this loop is current, so a superseded
                // loop cannot overwrite newer state.
                if (connectionGen.get() == myGen) {
                    _uiState.value = ConnectionUiState(
                        connected = false,
                        connecting = true,
                        serverIp = targetIp,
                        transport = currentTransport,
                        statusMessage = if (isUsb) "Đang kết nối qua cáp USB..." else "Đang kết nối Wi-Fi tới $targetIp:$targetPort..."
                    )
                }

                // A fresh queue each pass; messages queued for an earlier socket are not replayed
                // on the new one.
                val outgoing = Channel<JSONObject>(256)
                if (connectionGen.get() != myGen) {
                    outgoing.close()
                    break
                }
                activeOutgoing = outgoing

                var localSocket: SSLSocket? = null
                var shouldStopLoop = false
                var useNextReconnectImmediately = false
                var hotSwapTarget: Pair<String, Int>? = null
                // Filled by the trust manager during the handshake with the fingerprint of the
                // PC's certificate.
                val observedPeerFp = AtomicReference("")

                try {
                    // A new SSLContext per attempt, bound to the fingerprint expected at that
                    // moment.
                    val sslContext = buildSslContext(currentExpectedFp, observedPeerFp)
                    val socket = sslContext.socketFactory.createSocket() as SSLSocket
                    localSocket = socket
                    socket.tcpNoDelay = true
                    socket.soTimeout = CONTROL_SO_TIMEOUT_MS
                    NetworkUtils.bindSocketToWifiIfLan(applicationContext, socket, targetIp)
                    // Connect timeout is 3.5 s over USB and 7 s over Wi-Fi. The handshake runs
                    // checkServerTrusted, whose CertificateException on a mismatch lands in the
                    // catch below.
                    socket.connect(InetSocketAddress(targetIp, targetPort), if (isUsb) 3500 else 7000)
                    socket.startHandshake()

                    // A newer loop may have started during the blocking connect and handshake.
                    if (connectionGen.get() != myGen) {
                        socket.close()
                        break
                    }

                    activeSocket = socket
                    // Prefer the fingerprint just observed; use the expected one if nothing was
                    // recorded.
                    val certFpHex = observedPeerFp.get().ifBlank { currentExpectedFp }

                    val input = DataInputStream(socket.getInputStream())
                    val output = DataOutputStream(socket.getOutputStream())

                    val deviceId = getOrCreateDeviceId()
                    // Other hosts' saved tokens and the Google ID token go only to a pinned certificate, or over USB
                    val peerPinned = isUsb || currentExpectedFp.isNotBlank()
                    val storedToken = getSavedToken(targetIp, certFpHex, peerPinned)
                    // A Google ID token is fetched only when no PIN is given and the peer is
                    // pinned or on USB.
                    val googleIdToken = if (currentPin.isNullOrBlank() && peerPinned) GoogleAuthManager.getFreshIdToken(applicationContext) else null
                    // A PIN means a fresh pairing, so no stored token is sent with it.
                    val tokenToUse = if (currentPin.isNullOrBlank()) storedToken else null

                    Protocol.writeFrame(
                        output,
                        Protocol.pairRequest(deviceId, deviceDisplayName(), currentPin, tokenToUse, currentTransport, googleIdToken)
                    )

                    // The first frame back is the pairing answer; a missing accepted field counts
                    // as rejected.
                    val ack = Protocol.readFrame(input)
                    val accepted = ack.optBoolean("accepted", false)
                    if (!accepted) {
                        val reason = ack.optString("reason", "Bị từ chối kết nối")
                        socket.close()
                        // One refresh and retry is allowed when a Google token was sent and the
                        // reason mentions expiry or HTTP 400. The retry then runs at once through
                        // useNextReconnectImmediately, skipping the backoff delay.
                        if (!retriedGoogleToken &&
                            !googleIdToken.isNullOrBlank() &&
                            (reason.contains("hết hạn", ignoreCase = true) || reason.contains("HTTP 400"))
                        ) {
                            val fresh = GoogleAuthManager.forceRefreshIdToken(applicationContext)
                            if (!fresh.isNullOrBlank()) {
                                retriedGoogleToken = true
                                backoff = 200L
                                Log.i(TAG, "Refreshed Google ID token, retrying auto-pair once...")
                                useNextReconnectImmediately = true
                            } else {
                                // Refresh gave no token: show the reason and stop the loop, which
                                // then stops the service.
                                _uiState.value = ConnectionUiState(
                                    connected = false,
                                    connecting = false,
                                    serverIp = targetIp,
                                    transport = currentTransport,
                                    statusMessage = "Lỗi ghép nối: $reason",
                                    manuallyDisconnected = false
                                )
                                updateNotification("Lỗi ghép nối: $reason")
                                shouldStopLoop = true
                            }
                        } else {
                            // Any other rejection is final for this loop: the status shows the
                            // PC's reason and the service stops.
                            _uiState.value = ConnectionUiState(
                                connected = false,
                                connecting = false,
                                serverIp = targetIp,
                                transport = currentTransport,
                                statusMessage = "Lỗi ghép nối: $reason",
                                manuallyDisconnected = false
                            )
                            updateNotification("Lỗi ghép nối: $reason")
                            shouldStopLoop = true
                        }
                    } else {
                        // Keep the newly issued token, or the stored one if the PC issued none; an
                        // empty result is not saved.
                        val issuedToken = ack.optString("authToken", "")
                        val responseServerDeviceId = ack.optString("serverDeviceId", "")
                        val finalToken = issuedToken.ifEmpty { storedToken ?: "" }
                        if (finalToken.isNotEmpty()) {
                            saveToken(targetIp, certFpHex, responseServerDeviceId, finalToken)
                        }

                        if (!isUsb) {
                            LanDiscovery.recordKnownPcIp(applicationContext, targetIp)
                        }

                        // Pin the verified fingerprint for the following reconnects
                        if (certFpHex.isNotBlank()) {
                            currentExpectedFp = certFpHex
                        }

                        // Prevent pairing code reuse on backoff reconnects loop
                        currentPin = null
                        // A successful pairing resets the retry state: a token refresh is allowed
                        // again and backoff returns to 1.5 s.
                        retriedGoogleToken = false
                        backoff = 1500L
                        consecutiveUsbFails = 0

                        if (connectionGen.get() != myGen) {
                            socket.close()
                            break
                        }

                        // From here on, mirroring and file transfers can use this session.
                        activeIp = targetIp
                        activeToken = finalToken
                        activeSslContext = sslContext

                        val serverName = ack.optString("serverName", targetIp)
                        val typeLabel = if (isUsb) "⚡ USB" else "📶 Wi-Fi"
                        val successMessage = "Đã kết nối với $serverName ($typeLabel)"

                        _uiState.value = ConnectionUiState(
                            connected = true,
                            connecting = false,
                            serverName = serverName,
                            serverIp = targetIp,
                            transport = currentTransport,
                            statusMessage = successMessage
                        )
                        updateNotification(successMessage)

                        // Writer and heartbeat run as child coroutines while this coroutine blocks
                        // reading; both are cancelled in the finally once the read loop ends.
                        val writeJob = launch { writeLoop(outgoing, output, socket) }
                        val heartbeatJob = launch { heartbeatLoop() }

                        try {
                            while (isActive) {
                                // Blocks until a frame arrives; a timeout, closed socket or read
                                // error throws to the outer catch.
                                val incoming = Protocol.readFrame(input)
                                if (incoming.optString("type") == "transport_switch") {
                                    val newMode = incoming.optString("mode", "usb")
                                    val newIp = incoming.optString("ip", "127.0.0.1")
                                    val newPort = incoming.optInt("port", Protocol.CONTROL_PORT)

                                    val inCooldown = (newMode == "usb" && System.currentTimeMillis() < usbCooldownUntil)
                                    if (!inCooldown && newIp.isNotBlank() && (newIp != targetIp || newPort != targetPort)) {
                                        val reachable = if (newMode == "usb") NetworkUtils.canReachLocalhostPort(newPort, timeoutMs = 400) else true
                                        if (reachable) {
                                            Log.i(TAG, "Seamless hot-swap verified: $targetIp:$targetPort -> $newIp:$newPort")
                                            hotSwapTarget = newIp to newPort
                                            break
                                        } else {
                                            Log.d(TAG, "Ignoring USB transport_switch: no local ADB tunnel on 127.0.0.1:$newPort")
                                            continue
                                        }
                                    }
                                    continue
                                }
                                handleIncoming(incoming)
                            }
                        } finally {
                            writeJob.cancel()
                            heartbeatJob.cancel()
                        }
                    }
                } catch (e: Exception) {
                    // Network lost unexpectedly — schedule retries
                    if (!manualDisconnect && isActive && connectionGen.get() == myGen) {
                        // Only a current loop reacts; a superseded or user-stopped loop falls
                        // through without changing state. Mirroring and remote input are stopped
                        // because they depend on this session.
                        Log.w(TAG, "Connection lost on $targetIp ($currentTransport): ${e.message}")
                        ScreenMirrorManager.stop()
                        InputBridge.onInputStop()

                        // A fingerprint mismatch can arrive wrapped by the TLS layer, so the cause
                        // is checked too; it stops the loop instead of retrying.
                        val isCertError = e is CertificateException || e.cause is CertificateException
                        if (isCertError) {
                            _uiState.value = ConnectionUiState(
                                connected = false,
                                connecting = false,
                                serverIp = targetIp,
                                transport = currentTransport,
                                statusMessage = "Cảnh báo bảo mật TLS: Vân tay chứng chỉ PC đã thay đổi! Hãy quét lại QR.",
                                manuallyDisconnected = false
                            )
                            updateNotification("Cảnh báo TLS: Vân tay PC thay đổi")
                            shouldStopLoop = true
                        } else {
                            // A USB drop with a known Wi-Fi IP fails over: the target becomes that
                            // IP on the default control port, its saved fingerprint is pinned if
                            // none is set, USB switches are refused for 15 s and the next attempt
                            // waits only 400 ms.
                            val fallbackWifiIp = lastKnownLanIp
                            if (isUsb && !fallbackWifiIp.isNullOrBlank()) {
                                consecutiveUsbFails++
                                Log.i(TAG, "USB dropped -> failing over seamlessly to Wi-Fi ($fallbackWifiIp)")
                                usbCooldownUntil = System.currentTimeMillis() + 15000L
                                targetIp = fallbackWifiIp
                                targetPort = Protocol.CONTROL_PORT
                                // Pin the fingerprint saved for that IP, as a direct connect to it does
                                if (currentExpectedFp.isBlank()) {
                                    currentExpectedFp = getSharedPreferences("drabefen", MODE_PRIVATE).getString("tofu_fp_$fallbackWifiIp", "") ?: ""
                                }
                                backoff = 400L
                            } else if (!isUsb) {
                                _uiState.value = ConnectionUiState(
                                    connected = false,
                                    connecting = true,
                                    serverIp = targetIp,
                                    transport = "wifi",
                                    statusMessage = "Mất kết nối — tự động thử lại sau ${backoff / 1000}s...",
                                    manuallyDisconnected = false
                                )
                                updateNotification("Đang chờ kết nối lại tới $targetIp...")
                            }
                        }
                    }
                } finally {
                    // Runs on every pass: closes this pass's queue and socket and clears a shared
                    // field only if it still points at them, so a newer session's values survive.
                    // The active IP, token and context are kept across a hot-swap and cleared
                    // otherwise, unless a newer loop owns them.
                    outgoing.close()
                    if (activeOutgoing === outgoing) activeOutgoing = null
                    try { localSocket?.close() } catch (_: Exception) {}
                    if (activeSocket === localSocket) activeSocket = null

                    if (hotSwapTarget == null && connectionGen.get() == myGen) {
                        activeIp = null
                        activeToken = null
                        activeSslContext = null
                    }
                }

                // Immediate retry after a token refresh: no delay and no doubling of backoff.
                if (useNextReconnectImmediately) continue

                // Loop again only if nothing asked to stop; a hot-swap reconnects at once with
                // backoff reset, any other failure waits first.
                if (!shouldStopLoop && !manualDisconnect && isActive && connectionGen.get() == myGen) {
                    if (hotSwapTarget != null) {
                        targetIp = hotSwapTarget.first
                        targetPort = hotSwapTarget.second
                        backoff = 1500L
                        continue // Seamless immediate hot-swap connect!
                    }
                    // Doubling with a cap gives waits of 1.5, 3, 6 and 12 s, then 12 s for each
                    // further failure.
                    delay(backoff)
                    backoff = (backoff * 2).coerceAtMost(12_000L)
                } else {
                    // A final failure (pair rejected, refresh failed, fingerprint changed) removes
                    // the foreground notification and stops the service on the main thread; a
                    // superseded or user-stopped loop just ends.
                    if (shouldStopLoop) {
                        mainHandler.post {
                            try {
                                stopForeground(STOP_FOREGROUND_REMOVE)
                            } catch (_: Exception) {}
                            stopSelf()
                        }
                    }
                    break
                }
            }
        }
    }

    /**
     * Bumped once by each disconnectNow and once by each startConnection; a loop counts as current
     * only while its captured value matches.
     */
    private val connectionGen = AtomicLong(0L)

    /**
     * Teardown callable from any thread: the generation is bumped first so the running loop treats
     * itself as stale, then input and transfers stop, the loop is cancelled, the queue closed,
     * session fields cleared and a disconnected state published. The socket is closed on the IO
     * scope, so the caller, possibly the main thread, does no network work; closing it also ends
     * the loop's pending read.
     */
    private fun disconnectNow(resetManual: Boolean = true) {
        connectionGen.incrementAndGet()
        // resetManual true also stops any loop still checking manualDisconnect; startConnection
        // and onTimeout pass false and leave the flag alone.
        if (resetManual) manualDisconnect = true
        InputBridge.onInputStop()
        FileTransferManager.cancelAll()
        connectionJob?.cancel()
        connectionJob = null
        activeOutgoing?.close()
        activeOutgoing = null
        val socketToClose = activeSocket
        activeSocket = null
        activeIp = null
        activeToken = null
        activeSslContext = null
        if (socketToClose != null) {
            scope.launch {
                try { socketToClose.close() } catch (_: Exception) {}
            }
        }
        // The state is replaced whole, clearing server name, IP and transport;
        // manuallyDisconnected tells the UI whether the user caused it.
        _uiState.value = ConnectionUiState(
            connected = false,
            connecting = false,
            statusMessage = "Đã ngắt kết nối",
            manuallyDisconnected = resetManual
        )
    }

    /**
     * With the app in front the activity opens directly; if that throws, or the app is in the
     * background, a tappable high-priority alert carrying the same intent is posted instead.
     */
    private fun launchActivityOrNotify(intent: Intent, title: String, body: String, fixedNotifId: Int? = null) {
        if (isMainActivityResumed) {
            try {
                startActivity(intent)
                return
            } catch (e: Exception) {
                Log.w(TAG, "Foreground activity launch failed ($title): ${e.message}")
            }
        } else {
            Log.i(TAG, "App in background -> posting high-priority alert notification ($title)")
        }
        postActionFallbackNotification(intent, title, body, fixedNotifId)
    }

    /**
     * reqCode is both the PendingIntent request code and the notification id, so a fixed id
     * replaces its earlier alert and, through FLAG_UPDATE_CURRENT, its intent, while sequence ids
     * give each alert its own. Auto-cancel removes the alert once tapped.
     */
    private fun postActionFallbackNotification(intent: Intent, title: String, body: String, fixedNotifId: Int? = null) {
        try {
            val reqCode = fixedNotifId ?: alertNotifSeq.incrementAndGet()
            val pi = PendingIntent.getActivity(
                this,
                reqCode,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val notif = NotificationCompat.Builder(this, CHANNEL_ALERTS)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build()
            getSystemService(NotificationManager::class.java).notify(reqCode, notif)
        } catch (e: Exception) {
            Log.w(TAG, "Fallback alert notification failed: ${e.message}")
        }
    }

    /**
     * Dispatches one frame from the PC by type; unknown types are ignored. It runs on the
     * connection coroutine between reads, so listing and transfers are launched on the scope and
     * reading continues meanwhile.
     */
    private fun handleIncoming(frame: JSONObject) {
        when (frame.optString("type")) {
            "ping" -> {
                // The reply echoes the ping's ts, or 0 if it is missing.
                enqueueControl(Protocol.pong(frame.optLong("ts")))
            }
            "pong" -> {
            }
            "input_start" -> {
                // A missing edge defaults to center and a missing ratio to 0.5.
                val edge = frame.optString("entryEdge", "center")
                val ratio = frame.optDouble("ratio", 0.5).toFloat()
                InputBridge.onInputStart(edge, ratio)
            }
            "input_stop" -> InputBridge.onInputStop()
            "mouse_move" -> {
                InputBridge.onMouseMove(frame.optDouble("dx", 0.0).toFloat(), frame.optDouble("dy", 0.0).toFloat())
            }
            "mouse_button" -> {
                val btn = frame.optString("button", "left")
                val isDown = frame.optBoolean("down", false)
                InputBridge.onMouseButton(btn, isDown)
            }
            "mouse_scroll" -> {
                InputBridge.onMouseScroll(
                    frame.optDouble("deltaX", 0.0).toFloat(),
                    frame.optDouble("deltaY", 0.0).toFloat(),
                    frame.optBoolean("ctrl", false)
                )
            }
            "key_action" -> {
                // Empty actions are ignored.
                val action = frame.optString("action", "")
                if (action.isNotEmpty()) {
                    InputBridge.onKeyAction(action)
                }
            }
            "text_input" -> {
                val text = frame.optString("text", "")
                val backspaces = frame.optInt("backspaces", 0)
                // Forwarded only when there is text or at least one backspace.
                if (text.isNotEmpty() || backspaces > 0) {
                    InputBridge.onTextInput(text, backspaces)
                }
            }
            "notification_reply" -> {
                val key = frame.optString("key", "")
                val replyText = frame.optString("replyText", "")
                if (key.isNotEmpty() && replyText.isNotEmpty()) {
                    DrabeFenNotificationListener.sendQuickReply(key, replyText)
                }
            }
            "macro_deck_sync" -> {
                // A missing array ends handling; non-object entries are skipped, blank key names
                // dropped and missing fields defaulted, so a third entry without an id becomes
                // m_2. An empty result leaves the current macros unchanged.
                val arr = frame.optJSONArray("macros") ?: return
                val list = mutableListOf<CustomMacroItem>()
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    val keysArr = obj.optJSONArray("keys")
                    val keysList = mutableListOf<String>()
                    if (keysArr != null) {
                        for (k in 0 until keysArr.length()) {
                            val key = keysArr.optString(k, "")
                            if (key.isNotEmpty()) keysList.add(key)
                        }
                    }
                    list.add(
                        CustomMacroItem(
                            id = obj.optString("id", "m_$i"),
                            label = obj.optString("label", "Macro"),
                            icon = obj.optString("icon", "⚡"),
                            color = obj.optString("color", "#3b82f6"),
                            keys = keysList
                        )
                    )
                }
                if (list.isNotEmpty()) {
                    _customMacros.value = list
                    Log.i(TAG, "Synced ${list.size} Stream Deck macros from PC")
                }
            }
            "dial_number" -> {
                // Keeps only digits and + * #, so "+1 (555) 01-23" becomes "+15550123"; fewer than
                // 3 kept characters is ignored. ACTION_DIAL opens the dialer with the number
                // filled in; the user places the call.
                val number = frame.optString("number", "")
                val safeNum = number.filter { it.isDigit() || it == '+' || it == '*' || it == '#' }
                if (safeNum.length >= 3) {
                    val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", safeNum, null)).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    launchActivityOrNotify(intent, "Gọi số từ PC", "Chạm để gọi $safeNum")
                }
            }
            "open_url" -> {
                val url = frame.optString("url", "")
                // Only http and https URLs are opened; any other scheme is dropped.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    launchActivityOrNotify(intent, "PC gửi liên kết", "Chạm để mở: $url")
                }
            }
            "notification_dismiss" -> {
                val key = frame.optString("key", "")
                if (key.isNotEmpty()) DrabeFenNotificationListener.dismiss(key)
            }

            // ── Mirror input; ignored while the shared single app is hidden ──
            "mirror_tap" -> {
                if (ScreenMirrorManager.mirrorActive.value && !ScreenMirrorManager.isContentVisible) {
                    Log.i(TAG, "Blocked mirror_tap while shared single app is hidden (click-leakage shield)")
                    return
                }
                // Missing coordinates default to the centre (0.5) and a missing tap duration to 55
                // ms.
                val nx = frame.optDouble("normX", 0.5).toFloat()
                val ny = frame.optDouble("normY", 0.5).toFloat()
                val dur = frame.optLong("durationMs", 55L)
                InputBridge.onMirrorTap(nx, ny, dur)
            }
            "mirror_swipe" -> {
                if (ScreenMirrorManager.mirrorActive.value && !ScreenMirrorManager.isContentVisible) {
                    Log.i(TAG, "Blocked mirror_swipe while shared single app is hidden (click-leakage shield)")
                    return
                }
                val sx = frame.optDouble("startX", 0.5).toFloat()
                val sy = frame.optDouble("startY", 0.5).toFloat()
                val ex = frame.optDouble("endX", 0.5).toFloat()
                val ey = frame.optDouble("endY", 0.5).toFloat()
                InputBridge.onMirrorSwipe(sx, sy, ex, ey)
            }

            // ── Remote camera capture request from PC ──
            "camera_capture_req" -> {
                // Records the request for the UI; when the activity is not in front, the fixed-id
                // alert opening MainActivity is posted, and SINGLE_TOP reuses an instance already
                // on top.
                _cameraRequestTick.value = System.currentTimeMillis()
                if (!isMainActivityResumed) {
                    val intent = Intent(this, MainActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    }
                    postActionFallbackNotification(
                        intent,
                        "PC yêu cầu chụp ảnh",
                        "Chạm để mở Camera gửi ảnh vào Clipboard PC",
                        NOTIF_ID_CAMERA_REQ
                    )
                }
            }

            // ── Remote screen mirror control from PC ──
            "mirror_control" -> {
                // stop ends mirroring and tells the PC. start only records the request and, in the
                // background, posts an alert; mirroring itself begins with ACTION_START_MIRROR,
                // which carries the projection result.
                when (frame.optString("action")) {
                    "stop" -> {
                        ScreenMirrorManager.stop()
                        enqueueControl(Protocol.mirrorStatus(false))
                        downgradeFromMirrorNotification()
                    }
                    "start" -> {
                        _mirrorRequestTick.value = System.currentTimeMillis()
                        if (!isMainActivityResumed) {
                            val intent = Intent(this, MainActivity::class.java).apply {
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            }
                            postActionFallbackNotification(
                                intent,
                                "PC yêu cầu phản chiếu màn hình",
                                "Chạm để xác nhận chia sẻ màn hình lên PC",
                                NOTIF_ID_MIRROR_REQ
                            )
                        }
                    }
                    "request_keyframe" -> {
                        ScreenMirrorManager.requestKeyFrame()
                    }
                }
            }
            "fs_list_req" -> {
                // Listing runs on the IO scope; on an exception the reply for this reqId carries
                // an empty array and the error message, so the PC still gets an answer.
                val reqId = frame.optString("reqId", "")
                val path = frame.optString("path", "ROOT")
                scope.launch {
                    try {
                        val result = PhoneFileBrowser.listDirectory(applicationContext, path)
                        enqueueControl(Protocol.fsListResp(reqId, result.first, result.second))
                    } catch (e: Exception) {
                        enqueueControl(Protocol.fsListResp(reqId, path, JSONArray(), e.message))
                    }
                }
            }

            "fs_pull_req" -> {
                val path = frame.optString("path", "")
                val uriStr = frame.optString("contentUri", "")
                val copyToClip = frame.optBoolean("copyToClipboard", false)

                // Without an accepted session the request is dropped.
                val ip = activeIp ?: return
                val token = activeToken ?: return
                val ssl = activeSslContext ?: return

                val validatedUri: Uri = if (uriStr.startsWith("content://")) {
                    val uri = Uri.parse(uriStr)
                    if (uri.authority != "media") {
                        Log.w(TAG, "Blocked unauthorized fs_pull_req content authority: ${uri.authority}")
                        return
                    }
                    uri
                } else {
                    val fsPath = when {
                        uriStr.startsWith("file://") -> Uri.parse(uriStr).path ?: ""
                        else -> path
                    }
                    if (!PhoneFileBrowser.isPathAllowed(fsPath)) {
                        Log.w(TAG, "Blocked unauthorized fs_pull_req path: $fsPath")
                        return
                    }
                    Uri.fromFile(File(fsPath).canonicalFile)
                }

                scope.launch {
                    FileTransferManager.uploadUris(
                        context = applicationContext,
                        sslContext = ssl,
                        hostIp = ip,
                        dataPort = Protocol.DATA_PORT,
                        authToken = token,
                        uris = listOf(validatedUri),
                        copyToClipboard = copyToClip
                    )
                }
            }
            "file_offer" -> {
                // A missing transferId gets a random one and the PC may name its own data port;
                // download progress goes back through enqueueControl.
                val transferId = frame.optString("transferId", UUID.randomUUID().toString())
                val dataPort = frame.optInt("dataPort", Protocol.DATA_PORT)
                val filesArr = frame.optJSONArray("files") ?: return

                val ip = activeIp ?: return
                val token = activeToken ?: return
                val ssl = activeSslContext ?: return

                scope.launch {
                    downloadOfferedFiles(
                        context = applicationContext,
                        sslContext = ssl,
                        hostIp = ip,
                        dataPort = dataPort,
                        authToken = token,
                        transferId = transferId,
                        filesArray = filesArr,
                        sendControlProgress = { offerMsg -> enqueueControl(offerMsg) }
                    )
                }
            }
            "clipboard_text" -> {
                // Missing fields are filled in: a random id, the SHA-256 hex of the UTF-8 text as
                // hash, the current time and PC as source. The text is applied to the phone
                // clipboard and then added to history.
                val id = frame.optString("id", UUID.randomUUID().toString())
                val text = frame.optString("text", "")
                val hash = frame.optString("hash", Protocol.sha256Hex(text.toByteArray(Charsets.UTF_8)))
                val ts = frame.optLong("timestamp", System.currentTimeMillis())
                val sourceDevice = frame.optString("sourceDevice", "PC")
                ClipboardSyncManager.applyRemoteText(this, text, hash)
                ClipboardSyncManager.addOrUpdateHistory(
                    ClipboardEntry(
                        id = id,
                        kind = "text",
                        text = text,
                        hash = hash,
                        timestamp = ts,
                        sourceDevice = sourceDevice
                    )
                )
            }
            "clipboard_image" -> {
                // Missing width and height default to 0 and hash to empty; history stores the file
                // path returned by applyRemoteImage instead of the image data.
                val id = frame.optString("id", UUID.randomUUID().toString())
                val b64 = frame.optString("base64Data", "")
                val w = frame.optInt("width", 0)
                val h = frame.optInt("height", 0)
                val hash = frame.optString("hash", "")
                val ts = frame.optLong("timestamp", System.currentTimeMillis())
                val sourceDevice = frame.optString("sourceDevice", "PC")
                val imagePath = ClipboardSyncManager.applyRemoteImage(this, b64, hash)
                ClipboardSyncManager.addOrUpdateHistory(
                    ClipboardEntry(
                        id = id,
                        kind = "image",
                        imageFilePath = imagePath,
                        width = w,
                        height = h,
                        hash = hash,
                        timestamp = ts,
                        sourceDevice = sourceDevice
                    )
                )
            }
        }
    }

    /**
     * The only socket writer after pairing: sends queued frames in order, suspending while the
     * queue is empty, and ends when the channel is closed.
     */
    private suspend fun writeLoop(
        outgoing: Channel<JSONObject>,
        output: DataOutputStream,
        socket: SSLSocket
    ) {
        try {
            for (msg in outgoing) {
                // Stop at a closed socket instead of attempting a write.
                if (socket.isClosed) break
                Protocol.writeFrame(output, msg)
            }
        } catch (_: Exception) {
            // A failed write closes the socket so the read loop reconnects
            try { socket.close() } catch (_: Exception) {}
        }
    }

    /**
     * Returns whether a frame was queued. Without force, a clip whose hash equals
     * ClipboardSyncManager.lastRemoteHash is not sent. The entry is added to history before the
     * kind check, so a clip that is neither text nor image is recorded but returns false.
     */
    internal fun sendCurrentClipboard(force: Boolean = false): Boolean {
        val connected = _uiState.value.connected
        if (!connected) return false

        val entry = ClipboardSyncManager.readCurrentClipboard(this, deviceDisplayName(), force) ?: return false
        if (!force && entry.hash == ClipboardSyncManager.lastRemoteHash) return false

        ClipboardSyncManager.addOrUpdateHistory(entry)

        val outgoing = when {
            entry.kind == "text" && entry.text != null -> Protocol.clipboardText(
                id = entry.id,
                text = entry.text,
                hash = entry.hash,
                timestamp = entry.timestamp,
                sourceDevice = entry.sourceDevice
            )
            entry.kind == "image" && entry.base64Png != null -> Protocol.clipboardImage(
                id = entry.id,
                base64Png = entry.base64Png,
                width = entry.width ?: 0,
                height = entry.height ?: 0,
                hash = entry.hash,
                timestamp = entry.timestamp,
                sourceDevice = entry.sourceDevice
            )
            else -> return false
        }

        enqueueControl(outgoing)
        return true
    }

    /**
     * Sends typed text as a phone clip: it is applied to the local clipboard, added to history and
     * queued for the PC, all under one SHA-256 hash.
     */
    private fun sendTextManual(text: String) {
        if (!_uiState.value.connected) return
        val hash = Protocol.sha256Hex(text.toByteArray(Charsets.UTF_8))
        val entry = ClipboardEntry(
            id = UUID.randomUUID().toString(),
            kind = "text",
            text = text,
            hash = hash,
            timestamp = System.currentTimeMillis(),
            sourceDevice = deviceDisplayName()
        )
        ClipboardSyncManager.applyRemoteText(this, text, hash)
        ClipboardSyncManager.addOrUpdateHistory(entry)
        enqueueControl(
            Protocol.clipboardText(
                id = entry.id,
                text = text,
                hash = hash,
                timestamp = entry.timestamp,
                sourceDevice = entry.sourceDevice
            )
        )
    }

    /** Sends the phone status (battery, input/notification readiness, lock state) to the PC. */
    internal fun sendBatteryStatus() {
        // The lock state is queried fresh rather than read from the cache, and the cache is
        // updated.
        val locked = isDeviceScreenLocked()
        lastScreenLocked = locked
        enqueueControl(
            Protocol.deviceStatus(
                batteryLevel = lastBatteryLevel,
                isCharging = lastIsCharging,
                deviceName = deviceDisplayName(),
                accessibilityReady = InputBridge.accessibilityReady.value,
                imeReady = InputBridge.imeReady.value,
                notificationReady = DrabeFenNotificationListener.listenerReady.value,
                screenLocked = locked
            )
        )
    }

    /**
     * The chain is not checked against any CA; the decision rests on the leaf certificate alone.
     * With a blank expected fingerprint any leaf passes and its fingerprint is recorded, which the
     * loop then pins after a successful pairing.
     */
    private fun buildSslContext(expectedFingerprint: String, observedFingerprintOut: AtomicReference<String>): SSLContext {
        // Records the server certificate fingerprint and rejects it when a pinned one differs
        val trustManager = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                val leaf = chain?.firstOrNull() ?: throw CertificateException("Empty certificate chain")
                val fingerprint = Protocol.sha256Hex(leaf.encoded)
                // Recorded before the comparison, so the observed value is available even when the
                // check throws.
                observedFingerprintOut.set(fingerprint)
                if (expectedFingerprint.isNotBlank() && !fingerprint.equals(expectedFingerprint, ignoreCase = true)) {
                    throw CertificateException("Certificate fingerprint mismatch")
                }
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        val context = SSLContext.getInstance("TLS")
        context.init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
        return context
    }

    /**
     * Created on first use and persisted, so later connections send the same id.
     */
    private fun getOrCreateDeviceId(): String {
        val prefs = getSharedPreferences("drabefen", MODE_PRIVATE)
        return prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("device_id", it).apply()
        }
    }

    private fun getSavedToken(ip: String, fp: String, otherHosts: Boolean): String? {
        val prefs = getSharedPreferences("drabefen", MODE_PRIVATE)
        if (fp.isNotBlank()) {
            val fromFp = prefs.getString("token_fp_$fp", null)
            if (fromFp != null) return fromFp
        }
        return prefs.getString("token_$ip", null)
            ?: lastKnownLanIp?.takeIf { otherHosts }?.let { prefs.getString("token_$it", null) }
            ?: prefs.getString("token_127.0.0.1", null)?.takeIf { otherHosts }
    }

    /**
     * Stores the token under the IP and, when present, under the fingerprint and server device id.
     * A non-blank fingerprint is also saved as this IP's pinned fingerprint and as last_fp, which
     * a sticky restart reconnects with.
     */
    private fun saveToken(ip: String, fp: String, serverDeviceId: String, token: String) {
        val prefs = getSharedPreferences("drabefen", MODE_PRIVATE)
        val editor = prefs.edit()
            .putString("token_$ip", token)
        if (fp.isNotBlank()) {
            editor.putString("token_fp_$fp", token)
            editor.putString("tofu_fp_$ip", fp)
            editor.putString("last_fp", fp)
        }
        if (serverDeviceId.isNotBlank()) {
            editor.putString("token_dev_$serverDeviceId", token)
        }
        editor.apply()
    }

    /**
     * trim drops the space left over when manufacturer or model is empty.
     */
    private fun deviceDisplayName(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    /**
     * Low importance for the ongoing status, high for PC requests so they can appear as heads-up
     * alerts; creating an existing channel again keeps the user's settings for it.
     */
    private fun createNotificationChannels() {
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "DrabeFen Sync",
            NotificationManager.IMPORTANCE_LOW
        )
        manager.createNotificationChannel(channel)

        val alertChannel = NotificationChannel(
            CHANNEL_ALERTS,
            "Yêu cầu từ PC",
            NotificationManager.IMPORTANCE_HIGH
        )
        manager.createNotificationChannel(alertChannel)
    }

    /**
     * Request codes 0 and 1 keep the open and send PendingIntents apart; the send action starts
     * this service with ACTION_SEND_CLIPBOARD, which forces a clipboard send.
     */
    private fun buildNotification(text: String): Notification {
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )

        val sendIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, ConnectionService::class.java).apply { action = ACTION_SEND_CLIPBOARD },
            PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("DrabeFen")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentIntent(openIntent)
            .addAction(android.R.drawable.ic_menu_send, "Gửi Clipboard", sendIntent)
            .setOngoing(true)
            .build()
    }

    /**
     * Reposting under NOTIF_ID changes the foreground notification's text without changing its
     * service type; any error is ignored.
     */
    private fun updateNotification(text: String) {
        try {
            val manager = getSystemService(NotificationManager::class.java)
            manager.notify(NOTIF_ID, buildNotification(text))
        } catch (_: Exception) {
        }
    }
}
