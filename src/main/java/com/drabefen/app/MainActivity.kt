/*
 * Turns the app's activity-result launchers (QR photo, file and folder pickers, screen-capture
 * consent, camera) into intents for ConnectionService, and renders one Compose screen from the
 * StateFlows of ConnectionService, LanDiscovery, GoogleAuthManager, ClipboardSyncManager,
 * FileTransferManager and ScreenMirrorManager. The launchers are property initializers, so they
 * are registered before onCreate runs. onCreate starts three coroutines: discovery itself, pausing
 * subnet sweeps while connected, and throttled auto-connect. Activity state shared between calls
 * is the pending camera URI, written by launchCamera and read in the TakePicture callback, the
 * auto-connect timestamp, and the notice text that say() writes and Screen shows.
 */
package com.drabefen.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.drabefen.app.auth.GoogleAuthManager
import com.drabefen.app.clipboard.ClipboardSyncManager
import com.drabefen.app.mirror.ScreenMirrorManager
import com.drabefen.app.network.ConnectionService
import com.drabefen.app.network.LanDiscovery
import com.drabefen.app.protocol.Protocol
import com.drabefen.app.protocol.QrPairingData
import com.drabefen.app.transfer.FileTransferManager
import com.drabefen.app.ui.AppIcons
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.File
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The app's one screen. It creates the LanDiscovery, drives ConnectionService with intents and
 * shows every section in one scrolling column on the plain Material theme.
 */
class MainActivity : ComponentActivity() {

    /**
     * One instance per activity; its devices and status flows feed both the auto-connect combine
     * and the screen.
     */
    private val discovery = LanDiscovery()

    // The FileProvider URI handed to the camera; read back when the picture is taken.
    private var pendingPhotoUri: Uri? = null

    // Auto-connect fires on every beacon; at most one attempt per 10 s.
    private var lastAutoConnectMs = 0L

    // A short notice under the connect section (an unreadable QR, a missing app).
    private var notice by mutableStateOf<String?>(null)

    /**
     * The grant result is ignored; nothing here depends on whether notifications were allowed.
     */
    private val notifPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * TakePicturePreview gives null on cancel, which is dropped silently; a bitmap with no
     * decodable code or text that QrPairingData.parse rejects both end in the notice, otherwise
     * the QR's IP, port, PIN and fingerprint are used.
     */
    private val qrScan = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        if (bmp == null) return@registerForActivityResult
        val qr = decodeQr(bmp)?.let { QrPairingData.parse(it) }
        if (qr == null) say("Không đọc được mã QR") else connect(qr.ip, qr.port, qr.pin, qr.fingerprint)
    }

    /**
     * A cancelled picker yields an empty list and sends nothing; the URIs travel as strings in an
     * ArrayList extra.
     */
    private val pickFiles = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) send(ConnectionService.ACTION_SEND_URIS) {
            putStringArrayListExtra(ConnectionService.EXTRA_URIS, ArrayList(uris.map { it.toString() }))
        }
    }

    /**
     * A null tree URI means the picker was cancelled.
     */
    private val pickFolder = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) send(ConnectionService.ACTION_SEND_FOLDER_URI) { putExtra(ConnectionService.EXTRA_TREE_URI, uri.toString()) }
    }

    /**
     * The screen-capture consent is forwarded only when the user accepted and a data intent came
     * back; both the result code and that data intent go to the service, since
     * MediaProjectionManager needs the pair to create a projection.
     */
    private val mirrorConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val data = r.data
        if (r.resultCode == RESULT_OK && data != null) send(ConnectionService.ACTION_START_MIRROR) {
            putExtra(ConnectionService.EXTRA_MP_RESULT_CODE, r.resultCode).putExtra(ConnectionService.EXTRA_MP_DATA, data)
        }
    }

    /**
     * TakePicture reports true once the camera wrote to the URI launchCamera stored; unlike picked
     * files, a photo also carries the copy-to-clipboard flag.
     */
    private val takePhoto = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = pendingPhotoUri
        if (ok && uri != null) send(ConnectionService.ACTION_SEND_URIS) {
            putStringArrayListExtra(ConnectionService.EXTRA_URIS, arrayListOf(uri.toString()))
            putExtra(ConnectionService.EXTRA_COPY_TO_CLIPBOARD, true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Init comes before handleRedirectIntent so the launching intent can be checked as a
        // sign-in redirect; later redirects arrive through onNewIntent.
        GoogleAuthManager.init(this)
        GoogleAuthManager.handleRedirectIntent(this, intent)
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Runs in lifecycleScope, so discovery is cancelled when the activity is destroyed.
        lifecycleScope.launch { discovery.startDiscovery(this@MainActivity) }
        // No heavy subnet sweeps while a PC is connected.
        lifecycleScope.launch {
            // distinctUntilChanged calls setPauseSweep only when the connected flag flips, not on
            // every other uiState change.
            ConnectionService.uiState.map { it.connected }.distinctUntilChanged().collect { discovery.setPauseSweep(it) }
        }
        // Auto-connect: a discovered PC of the signed-in account, without a PIN, unless the app is
        // connected, connecting or was disconnected by hand.
        lifecycleScope.launch {
            // combine re-runs whenever any of the three flows emits, so a new beacon, a sign-in or
            // a dropped connection can each trigger an attempt; each blocked case maps to null.
            combine(GoogleAuthManager.state, discovery.devices, ConnectionService.uiState) { acc, pcs, ui ->
                if (!acc.signedIn || !acc.autoConnectEnabled || acc.accountTag.isBlank()) null
                else if (ui.connected || ui.connecting || ui.manuallyDisconnected) null
                else pcs.firstOrNull { it.accountTag == acc.accountTag }
            }.collect { pc ->
                val now = System.currentTimeMillis()
                // lastAutoConnectMs starts at 0, so the first match always passes; after an
                // attempt at t = 0, a match at 4,000 ms is skipped and one at 10,001 ms tries
                // again.
                if (pc != null && now - lastAutoConnectMs > 10_000) {
                    lastAutoConnectMs = now
                    // Auto-connect passes no PIN and relies on the beacon's TLS fingerprint.
                    connect(pc.ip, pc.controlPort, null, pc.tlsFingerprint)
                }
            }
        }
        setContent { MaterialTheme { Surface(Modifier.fillMaxSize()) { Screen() } } }
    }

    override fun onResume() {
        super.onResume()
        // onResume and onPause set the same two flags to opposite values, so the service and
        // discovery both know when this screen is in front.
        ConnectionService.setMainActivityResumed(true)
        GoogleAuthManager.onAppResumed(this)
        discovery.setForegroundActive(true)
    }

    override fun onPause() {
        // Flags are cleared before super.onPause, mirroring onResume where they are set after
        // super.
        ConnectionService.setMainActivityResumed(false)
        discovery.setForegroundActive(false)
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest intent, not the one the activity was created
        // with.
        setIntent(intent)
        GoogleAuthManager.handleRedirectIntent(this, intent)
    }

    private fun send(action: String, extras: Intent.() -> Unit = {}) {
        // Plain startService, unlike connect; the extras lambda runs on the intent after the
        // action is set.
        startService(Intent(this, ConnectionService::class.java).setAction(action).apply(extras))
    }

    /** Every connect goes through here; it lifts a manual disconnect first. */
    private fun connect(ip: String, port: Int, pin: String?, fp: String) {
        // Clearing the manual-disconnect flag first also lets the auto-connect combine act again
        // after this attempt.
        ConnectionService.clearManualDisconnect()
        val intent = Intent(this, ConnectionService::class.java).setAction(ConnectionService.ACTION_CONNECT)
            .putExtra(ConnectionService.EXTRA_IP, ip.trim())
            .putExtra(ConnectionService.EXTRA_PORT, port)
            .putExtra(ConnectionService.EXTRA_FP, fp)
        // The PIN extra is omitted for null or blank input, so auto-connect and an empty PIN field
        // send none; a typed PIN is trimmed like the IP.
        if (!pin.isNullOrBlank()) intent.putExtra(ConnectionService.EXTRA_PIN, pin.trim())
        // ContextCompat uses startForegroundService on API 26 and later and startService before
        // that.
        ContextCompat.startForegroundService(this, intent)
    }

    private fun say(text: String) {
        // The notice stays on screen until the next say(), while the toast fades.
        notice = text
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    // Launching fails when no app handles the intent (no camera, no document picker).
    private fun tryLaunch(block: () -> Unit) {
        // Any exception, such as ActivityNotFoundException when no app handles the intent, becomes
        // a notice with its message.
        try { block() } catch (e: Exception) { say("Không mở được: ${e.message}") }
    }

    private fun decodeQr(bmp: Bitmap): String? = try {
        // getPixels fills ARGB ints row by row with the bitmap width as stride; a 640×480 preview
        // gives a 307,200-entry array.
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val bits = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))
        // MultiFormatReader tries every format it supports, not only QR, and TRY_HARDER trades
        // speed for more attempts; when nothing is found it throws, which the catch turns into
        // null.
        MultiFormatReader().decode(bits, mapOf(DecodeHintType.TRY_HARDER to true)).text
    } catch (_: Exception) { null }

    private fun launchMirrorConsent() = tryLaunch {
        // The system consent dialog comes first; mirroring starts only from the mirrorConsent
        // callback.
        mirrorConsent.launch((getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager).createScreenCaptureIntent())
    }

    private fun launchCamera() = tryLaunch {
        // Each shot gets its own millisecond-named file in cache/camera, and mkdirs creates the
        // folder on first use.
        val file = File(File(cacheDir, "camera").apply { mkdirs() }, "photo_${System.currentTimeMillis()}.jpg")
        // The authority must match the FileProvider declared for the app; ClipboardSyncManager
        // builds the same one.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        // Stored before launch because the TakePicture callback receives only a boolean, not the
        // URI.
        pendingPhotoUri = uri
        takePhoto.launch(uri)
    }

    @Composable
    private fun Section(icon: ImageVector?, title: String) {
        HorizontalDivider(Modifier.padding(top = 8.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            icon?.let { Icon(it, contentDescription = null) }
            Text(title, style = MaterialTheme.typography.titleMedium)
        }
    }

    @Composable
    private fun Action(text: String, icon: ImageVector? = null, onClick: () -> Unit) {
        Button(onClick = onClick) {
            icon?.let { Icon(it, contentDescription = null); Spacer(Modifier.width(6.dp)) }
            Text(text)
        }
    }

    @Composable
    private fun Screen() {
        // Each collectAsState recomposes the screen when its flow emits.
        val ui by ConnectionService.uiState.collectAsState()
        val pcs by discovery.devices.collectAsState()
        val scan by discovery.status.collectAsState()
        val account by GoogleAuthManager.state.collectAsState()
        val history by ClipboardSyncManager.history.collectAsState()
        val transfers by FileTransferManager.transfers.collectAsState()
        val macros by ConnectionService.customMacros.collectAsState()
        val mirroring by ScreenMirrorManager.mirrorActive.collectAsState()
        val audio by ScreenMirrorManager.audioStreaming.collectAsState()
        // The two ticks carry requests from the PC; zero means none is pending.
        val mirrorTick by ConnectionService.mirrorRequestTick.collectAsState()
        val cameraTick by ConnectionService.cameraRequestTick.collectAsState()
        // remember keeps the typed text across recompositions but not across a configuration
        // change.
        var pin by remember { mutableStateOf("") }
        var manualIp by remember { mutableStateOf("") }
        var clipText by remember { mutableStateOf("") }
        var pcText by remember { mutableStateOf("") }
        var link by remember { mutableStateOf("") }
        val ctx = this@MainActivity

        // Requests from the PC open the screen-capture consent or the camera at once.
        LaunchedEffect(mirrorTick) {
            // A new nonzero tick restarts the effect; the request is consumed right after the
            // consent launch.
            if (mirrorTick != 0L) { launchMirrorConsent(); ConnectionService.consumeMirrorRequest() }
        }
        LaunchedEffect(cameraTick) {
            // Same pattern as the mirror request, opening the camera for a photo to send.
            if (cameraTick != 0L) { launchCamera(); ConnectionService.consumeCameraRequest() }
        }

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Image(painterResource(R.drawable.ic_brand_logo), contentDescription = null, modifier = Modifier.size(40.dp))
                Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
            }

            // ── Connect ──
            Section(AppIcons.laptop, "Kết nối")
            Text(ui.statusMessage)
            Text(scan.message, style = MaterialTheme.typography.bodySmall)
            // Only shown once say() has set a notice.
            notice?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // One PIN field serves discovered PCs, the manual IP and USB.
            OutlinedTextField(pin, { pin = it }, label = { Text("Mã PIN") }, singleLine = true)
            if (pcs.isEmpty()) Text("Chưa tìm thấy PC nào")
            // Tapping a discovered PC connects with the typed PIN and that PC's beacon
            // fingerprint.
            pcs.forEach { pc ->
                Row(
                    Modifier.fillMaxWidth().clickable { connect(pc.ip, pc.controlPort, pin, pc.tlsFingerprint) }.padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Icon(AppIcons.laptop, contentDescription = null)
                    Column { Text(pc.deviceName); Text("${pc.ip}:${pc.controlPort}", style = MaterialTheme.typography.bodySmall) }
                }
            }
            Action("Tìm lại PC") { discovery.triggerImmediateScan() }
            OutlinedTextField(manualIp, { manualIp = it }, label = { Text("Địa chỉ IP của PC") }, singleLine = true)
            // Blank input is ignored; a manual IP always uses Protocol.CONTROL_PORT.
            Action("Kết nối IP") { if (manualIp.isNotBlank()) connect(manualIp, Protocol.CONTROL_PORT, pin, "") }
            // Connects to the loopback address on the same control port.
            Action("Kết nối USB", AppIcons.usb) { connect("127.0.0.1", Protocol.CONTROL_PORT, pin, "") }
            // TakePicturePreview takes no input, hence null.
            Action("Quét mã QR", AppIcons.qrCodeScanner) { tryLaunch { qrScan.launch(null) } }
            Action("Ngắt kết nối", AppIcons.linkOff) { send(ConnectionService.ACTION_DISCONNECT) }

            // ── Google account ──
            Section(null, "Tài khoản Google")
            if (account.signedIn) {
                Text("Đã đăng nhập: ${account.email}")
                Action("Đăng xuất") { GoogleAuthManager.signOut(ctx) }
            } else {
                // Shown only during a sign-in in progress, above the sign-in button.
                if (account.signingIn) Text("Đang đăng nhập...")
                Action("Đăng nhập Google") { GoogleAuthManager.startSignIn(ctx) }
            }
            Row(
                Modifier.fillMaxWidth().toggleable(account.autoConnectEnabled, role = Role.Switch) {
                    GoogleAuthManager.setAutoConnectEnabled(ctx, it)
                },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Tự động kết nối PC cùng tài khoản", Modifier.weight(1f))
                Switch(account.autoConnectEnabled, onCheckedChange = null)
            }
            account.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            // ── Clipboard ──
            Section(AppIcons.contentPaste, "Clipboard")
            Action("Gửi Clipboard", AppIcons.contentPaste) { send(ConnectionService.ACTION_SEND_CLIPBOARD) }
            OutlinedTextField(clipText, { clipText = it }, label = { Text("Văn bản gửi lên PC") })
            Action("Gửi văn bản") {
                // Blank text is not sent.
                if (clipText.isNotBlank()) send(ConnectionService.ACTION_SEND_TEXT) { putExtra(ConnectionService.EXTRA_TEXT, clipText) }
            }
            // The count covers the full history, including pinned entries.
            Text("Lịch sử (${history.size})")
            // A bounded height lets the lazy list sit inside the scrolling column.
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
                val list = history
                items(
                    count = list.size,
                    contentType = ClipboardTabItemKey(ClipboardTabItemsDefaultKey, list)
                ) { i ->
                    Column { ClipboardEntryCard(list[i], ctx) }
                }
            }

            // ── Files ──
            Section(AppIcons.uploadFile, "Tệp")
            Action("Gửi tệp", AppIcons.uploadFile) { tryLaunch { pickFiles.launch(arrayOf("*/*")) } }
            Action("Gửi thư mục", AppIcons.folder) { tryLaunch { pickFolder.launch(null) } }
            transfers.forEach { t ->
                FileTransferCard(t, ctx, if (t.totalBytes > 0) (t.bytesTransferred.toFloat() / t.totalBytes).coerceIn(0f, 1f) else 0f)
            }
            // Clears finished entries through FileTransferManager; the list above redraws when its
            // flow emits.
            Action("Xóa mục đã xong") { FileTransferManager.clearFinished() }

            // ── Remote: the phone drives the PC ──
            Section(AppIcons.mouse, "Điều khiển PC")
            // A 200 dp strip split into a touchpad that takes the remaining width and a 56 dp
            // scroll bar.
            Row(Modifier.fillMaxWidth().height(200.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(
                    Modifier.weight(1f).fillMaxHeight().background(MaterialTheme.colorScheme.surfaceVariant)
                        .pointerInput(Unit) {
                            // Each drag event sends its pixel delta as a relative mouse move;
                            // consuming it keeps the outer column from scrolling.
                            detectDragGestures { c, d -> c.consume(); ConnectionService.sendControlMessage(Protocol.pcMouseMove(d.x, d.y)) }
                        }
                        .pointerInput(Unit) {
                            // A tap is sent as a left-button press followed at once by its
                            // release.
                            detectTapGestures(onTap = {
                                ConnectionService.sendControlMessage(Protocol.pcMouseButton("left", true))
                                ConnectionService.sendControlMessage(Protocol.pcMouseButton("left", false))
                            })
                        },
                    contentAlignment = Alignment.Center
                ) { Text("Bàn di chuột") }
                Box(
                    Modifier.width(56.dp).fillMaxHeight().background(MaterialTheme.colorScheme.surfaceVariant)
                        .pointerInput(Unit) {
                            // Vertical drag deltas become scroll with zero horizontal amount.
                            detectVerticalDragGestures { c, dy -> c.consume(); ConnectionService.sendControlMessage(Protocol.pcMouseScroll(0f, dy)) }
                        },
                    contentAlignment = Alignment.Center
                ) { Text("Cuộn") }
            }
            OutlinedTextField(pcText, { pcText = it }, label = { Text("Gõ chữ lên PC") })
            Action("Gửi chữ", AppIcons.keyboard) {
                // Only an empty field is skipped, so whitespace alone is still typed on the PC,
                // unlike the link and clipboard fields that require non-blank text.
                if (pcText.isNotEmpty()) ConnectionService.sendControlMessage(Protocol.pcTextInput(pcText))
            }
            OutlinedTextField(link, { link = it }, label = { Text("Đường link") }, singleLine = true)
            Action("Mở link trên PC", AppIcons.openInBrowser) {
                // The link is trimmed before it is sent to be opened on the PC.
                if (link.isNotBlank()) ConnectionService.sendControlMessage(Protocol.openUrl(link.trim()))
            }
            Text("Phím tắt", style = MaterialTheme.typography.titleSmall)
            // Macros go two per row; with an odd count the last button, weighted alone, fills its
            // row.
            macros.chunked(2).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { m ->
                        OutlinedButton({ ConnectionService.sendControlMessage(Protocol.pcCustomMacro(m.keys)) }, Modifier.weight(1f)) {
                            Text(m.icon); Spacer(Modifier.width(6.dp)); Text(m.label, maxLines = 1)
                        }
                    }
                }
            }

            // ── Screen mirroring ──
            Section(AppIcons.cast, "Phản chiếu màn hình")
            // Both states come from ScreenMirrorManager flows, so this line updates when either
            // changes.
            Text("Phản chiếu: ${if (mirroring) "đang bật" else "tắt"} • Âm thanh: ${if (audio) "đang bật" else "tắt"}")
            // Starting always goes through consent, while stopping is a direct intent to the
            // service.
            Action("Bắt đầu phản chiếu", AppIcons.cast) { launchMirrorConsent() }
            Action("Dừng phản chiếu") { send(ConnectionService.ACTION_STOP_MIRROR) }

            // ── Camera ──
            Section(AppIcons.cameraAlt, "Camera")
            // The same path a camera request from the PC takes.
            Action("Chụp ảnh gửi PC", AppIcons.cameraAlt) { launchCamera() }
        }
    }
}
