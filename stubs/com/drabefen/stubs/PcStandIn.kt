// Stand-in for the PC companion app (DrabeFen on Windows), used because the real one can't be had here.
// A small working PC side of the protocol, written from what the phone's code sends and expects: the control
// server, the data server (one TLS connection per file), the video server and the UDP discovery beacons.
// Plain JVM code (no android.* classes): tests use it in-process, and main() runs it as its own process.
package com.drabefen.stubs

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

/** A file the stand-in offers to the phone with [PcStandIn.offerFiles]. */
class OutgoingFile(val fileName: String, val bytes: ByteArray, val relativePath: String = fileName) {
    constructor(file: File, relativePath: String = file.name) : this(file.name, file.readBytes(), relativePath)
}

/** A file the phone uploaded on the data channel, stored under [PcStandIn.receiveDir] at [relativePath]
 *  (the header's relativePath with "." and ".." segments dropped). */
data class ReceivedFile(
    val relativePath: String,
    val file: File,
    val size: Long,
    val sha256: String,
    val verified: Boolean,
    val header: JSONObject,
)

/** What the video server saw; counts are per flag bit, so one packet can count under two flags. */
data class VideoStats(
    val handshake: JSONObject? = null,
    val accepted: Boolean = false,
    val connections: Int = 0,
    val open: Boolean = false,
    val packets: Int = 0,
    val config: Int = 0,
    val keyframe: Int = 0,
    val jpeg: Int = 0,
    val audio: Int = 0,
    val keepalive: Int = 0,
    /** Payload size of the last packet that was not a keepalive. */
    val lastPayloadSize: Int = 0,
    val lastWidth: Int = 0,
    val lastHeight: Int = 0,
    val lastTimestampUs: Long = 0,
)

private fun randomPin(): String = (100000 + random.nextInt(900000)).toString()

class PcStandIn(
    val pin: String = randomPin(),
    val bindHost: String = "0.0.0.0",
    controlPort: Int = 45871,
    dataPort: Int = 45872,
    videoPort: Int = 45873,
    /** The "ip" of the beacons and the QR payload; the UDP socket answering probes binds to it. */
    val advertisedIp: String = "127.0.0.2",
    val beaconTarget: String = "127.0.0.1",
    val beaconTargetPort: Int = 45870,
    val discoveryPort: Int = 45870,
    /** Period of the unsolicited beacons; 0 sends none (probes are still answered). */
    val beaconIntervalMs: Long = 2000,
    val receiveDir: File = Files.createTempDirectory("pc-standin-").toFile(),
    val serverName: String = "DrabeFen PC (stand-in)",
    val serverDeviceId: String = "pc-" + randomToken(6),
    /** The Google account `sub` the PC is signed into, or null. */
    @Volatile var accountSub: String? = null,
) : Closeable {
    companion object {
        const val FLAG_KEYFRAME = 0x01
        const val FLAG_CONFIG = 0x02
        const val FLAG_JPEG_FALLBACK = 0x04
        const val FLAG_AUDIO_PCM = 0x08
        const val FLAG_KEEPALIVE = 0x10

        /** Settings as key=value arguments or system properties pc.<key>: pin, ip, bind, controlPort, dataPort,
         *  videoPort, dir, accountSub, name, beaconTarget. Runs until the process is killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            fun opt(key: String) = args.firstOrNull { it.startsWith("$key=") }?.substringAfter('=') ?: System.getProperty("pc.$key")
            val pc = PcStandIn(
                pin = opt("pin") ?: randomPin(),
                bindHost = opt("bind") ?: "0.0.0.0",
                controlPort = opt("controlPort")?.toInt() ?: 45871,
                dataPort = opt("dataPort")?.toInt() ?: 45872,
                videoPort = opt("videoPort")?.toInt() ?: 45873,
                advertisedIp = opt("ip") ?: "127.0.0.2",
                beaconTarget = opt("beaconTarget") ?: "127.0.0.1",
                receiveDir = opt("dir")?.let { File(it).apply { mkdirs() } } ?: Files.createTempDirectory("pc-standin-").toFile(),
                serverName = opt("name") ?: "DrabeFen PC (stand-in)",
                accountSub = opt("accountSub"),
            )
            pc.onFrame = { if (it.optString("type") != "ping") println("<- $it") }
            pc.start()
            Runtime.getRuntime().addShutdownHook(Thread { pc.close() })
            println("PC stand-in '${pc.serverName}' control ${pc.bindHost}:${pc.controlPort}, data ${pc.dataPort}, video ${pc.videoPort}")
            println("PIN: ${pc.pin}")
            println("Fingerprint: ${pc.fingerprint}")
            println("QR: ${pc.qrPayload()}")
            println("Account tag: ${pc.accountTag.ifEmpty { "(none)" }}")
            println("Received files go to: ${pc.receiveDir}")
            System.out.flush()
            while (true) Thread.sleep(60_000)
        }
    }

    var controlPort: Int = controlPort
        private set
    var dataPort: Int = dataPort
        private set
    var videoPort: Int = videoPort
        private set

    val tls = SelfSignedTls("DrabeFen PC stand-in")
    val fingerprint: String get() = tls.fingerprint
    val accountTag: String get() = accountSub?.takeIf { it.isNotBlank() }?.let(::accountTagOf) ?: ""

    @Volatile var refuseUploads = false
    @Volatile var refuseVideoHandshake = false
    /** Called with every frame received on the control channel (on the session's thread). */
    @Volatile var onFrame: ((JSONObject) -> Unit)? = null

    private val lock = ReentrantLock()
    @Volatile private var running = false
    private val openResources = ConcurrentHashMap.newKeySet<Closeable>()
    private val issued = ConcurrentHashMap.newKeySet<String>()
    private val offered = ConcurrentHashMap<String, Pair<OutgoingFile, OfferMode>>()
    private val receivedFrames = ArrayList<JSONObject>()
    private val receivedUploads = ArrayList<ReceivedFile>()
    private var current: Session? = null

    private data class OfferMode(val advertisedSha: String, val trailerSha: Boolean)

    private inner class Session(val socket: SSLSocket) {
        private val out = DataOutputStream(BufferedOutputStream(socket.outputStream))
        fun send(frame: JSONObject) = synchronized(this) { writeFrame(out, frame) }
    }

    private class Refusal(reason: String) : Exception(reason)

    val issuedTokens: Set<String> get() = issued.toSet()
    val frames: List<JSONObject> get() = lock.withLock { receivedFrames.toList() }
    val frameCount: Int get() = lock.withLock { receivedFrames.size }
    val uploads: List<ReceivedFile> get() = lock.withLock { receivedUploads.toList() }
    @Volatile var lastPairRequest: JSONObject? = null
        private set
    /** Control connections whose pair_request was accepted, and how many of those have since closed. */
    @Volatile var acceptedSessions = 0
        private set
    @Volatile var closedSessions = 0
        private set
    @Volatile var video = VideoStats()
        private set
    val connected: Boolean get() = lock.withLock { current != null }

    init {
        require(InetAddress.getByName(beaconTarget).isLoopbackAddress) { "Beacon target must be a loopback address" }
    }

    fun start(): PcStandIn {
        check(!running) { "Already started" }
        running = true
        try {
            receiveDir.mkdirs()
            val control = listen(controlPort).also { controlPort = it.localPort }
            val data = listen(dataPort).also { dataPort = it.localPort }
            val videoServer = listen(videoPort).also { videoPort = it.localPort }
            serve(control, "control", ::serveControl)
            serve(data, "data", ::serveData)
            serve(videoServer, "video", ::serveVideo)
            startDiscovery()
        } catch (e: Exception) {
            close()
            throw e
        }
        return this
    }

    override fun close() {
        running = false
        openResources.toList().forEach(::closeQuietly)
        openResources.clear()
    }

    fun qrPayload(): JSONObject = JSONObject()
        .put("ip", advertisedIp).put("port", controlPort).put("pin", pin).put("name", serverName).put("fp", fingerprint)

    fun beacon(): JSONObject = JSONObject()
        .put("type", "beacon").put("app", "DrabeFen").put("deviceId", serverDeviceId).put("deviceName", serverName)
        .put("ip", advertisedIp).put("controlPort", controlPort).put("tlsFingerprint", fingerprint)
        .put("accountTag", accountTag)

    /** A new token that a later pair_request (or data/video channel) may present. */
    fun issueToken(): String = randomToken().also { issued += it }

    /** Sends a frame to the phone on the current control connection. */
    fun send(frame: JSONObject) {
        val session = lock.withLock { current } ?: throw IllegalStateException("No phone connected")
        session.send(frame)
    }

    /** Closes the current control connection, as a lost link would. */
    fun kick() {
        lock.withLock { current }?.let { closeQuietly(it.socket) }
    }

    /** Offers files to the phone with a file_offer frame; [corruptSha] advertises a wrong SHA-256, [trailerSha]
     *  sends it after the bytes instead of in the download answer. Returns the frame sent. */
    fun offerFiles(files: List<OutgoingFile>, trailerSha: Boolean = false, corruptSha: Boolean = false): JSONObject {
        val list = JSONArray()
        for (f in files) {
            val fileId = UUID.randomUUID().toString()
            val sha = sha256Hex(if (corruptSha) f.bytes + 0x5a.toByte() else f.bytes)
            offered[fileId] = f to OfferMode(sha, trailerSha)
            list.put(
                JSONObject().put("fileId", fileId).put("fileName", f.fileName).put("relativePath", f.relativePath)
                    .put("size", f.bytes.size.toLong()).put("sha256", if (trailerSha) "" else sha)
            )
        }
        val frame = JSONObject().put("type", "file_offer").put("transferId", UUID.randomUUID().toString())
            .put("dataPort", dataPort).put("files", list)
        send(frame)
        return frame
    }

    // ── internals ─────────────────────────────────────────────────────────

    private fun changed(block: () -> Unit) = lock.withLock { block() }

    private fun record(frame: JSONObject) {
        changed { receivedFrames += frame }
        onFrame?.invoke(frame)
    }

    private fun listen(port: Int): SSLServerSocket =
        (tls.sslContext.serverSocketFactory.createServerSocket() as SSLServerSocket).apply {
            reuseAddress = true
            bind(InetSocketAddress(bindHost, port), 50)
            openResources += this
        }

    private fun serve(server: SSLServerSocket, name: String, handler: (SSLSocket) -> Unit) = daemon("pc-$name-accept") {
        while (running) {
            val socket = try { server.accept() as SSLSocket } catch (_: IOException) { break }
            openResources += socket
            daemon("pc-$name") {
                try { handler(socket) } catch (_: Exception) {
                } finally { closeQuietly(socket); openResources -= socket }
            }
        }
    }

    private fun serveControl(socket: SSLSocket) {
        socket.soTimeout = 20_000
        val input = DataInputStream(BufferedInputStream(socket.inputStream))
        val session = Session(socket)
        val request = readFrame(input)
        lastPairRequest = request
        record(request)
        val token = try {
            pair(request)
        } catch (r: Refusal) {
            session.send(JSONObject().put("accepted", false).put("reason", r.message))
            return
        }
        changed { current = session; acceptedSessions++ }
        try {
            session.send(
                JSONObject().put("accepted", true).put("authToken", token)
                    .put("serverDeviceId", serverDeviceId).put("serverName", serverName)
            )
            socket.soTimeout = 0
            while (running) {
                val frame = readFrame(input)
                record(frame)
                if (frame.optString("type") == "ping") {
                    session.send(JSONObject().put("type", "pong").put("ts", frame.optLong("ts")))
                }
            }
        } finally {
            closeQuietly(socket)
            changed { closedSessions++; if (current === session) current = null }
        }
    }

    /** The token to answer with, or a [Refusal] with the reason the phone shows. */
    private fun pair(request: JSONObject): String {
        val pin = request.str("pin")
        val token = request.str("authToken")
        val idToken = request.str("googleIdToken")
        return when {
            pin.isNotEmpty() && pin == this.pin -> issueToken()
            token.isNotEmpty() && token in issued -> token
            idToken.isNotEmpty() -> { checkGoogleIdToken(idToken); issueToken() }
            pin.isNotEmpty() -> throw Refusal("Sai mã PIN")
            token.isNotEmpty() -> throw Refusal("Mã xác thực không hợp lệ, hãy ghép nối lại bằng mã PIN")
            else -> throw Refusal("Cần mã PIN để ghép nối")
        }
    }

    private fun checkGoogleIdToken(idToken: String) {
        val claims = try {
            JSONObject(String(Base64.getUrlDecoder().decode(idToken.split(".")[1]), Charsets.UTF_8))
        } catch (_: Exception) {
            throw Refusal("Mã Google không hợp lệ")
        }
        val mine = accountSub?.takeIf { it.isNotBlank() } ?: throw Refusal("PC chưa đăng nhập tài khoản Google")
        if (accountTagOf(claims.str("sub")) != accountTagOf(mine)) throw Refusal("Tài khoản Google không khớp với PC")
        if (claims.optLong("exp", 0L) <= System.currentTimeMillis() / 1000) throw Refusal("Mã Google đã hết hạn")
    }

    private fun ok() = JSONObject().put("ok", true)

    private fun refuse(out: DataOutputStream, reason: String) =
        writeFrame(out, JSONObject().put("ok", false).put("reason", reason))

    private fun serveData(socket: SSLSocket) {
        socket.soTimeout = 30_000
        val input = DataInputStream(BufferedInputStream(socket.inputStream))
        val out = DataOutputStream(BufferedOutputStream(socket.outputStream))
        val header = readFrame(input)
        if (header.str("authToken") !in issued) return refuse(out, "Mã xác thực không hợp lệ")
        when (header.optString("type")) {
            "upload" -> receiveUpload(header, input, out)
            "download" -> sendDownload(header, input, out)
            else -> refuse(out, "Yêu cầu không hợp lệ")
        }
    }

    private fun receiveUpload(header: JSONObject, input: DataInputStream, out: DataOutputStream) {
        if (refuseUploads) return refuse(out, "PC từ chối nhận file")
        val size = header.optLong("size", -1L)
        if (size < 0) return refuse(out, "Thiếu kích thước file")
        val target = safeTarget(header.str("relativePath").ifBlank { header.str("fileName") })
        val relativePath = target.relativeTo(receiveDir.canonicalFile).invariantSeparatorsPath
        writeFrame(out, ok().put("resumeOffset", 0L))
        val digest = MessageDigest.getInstance("SHA-256")
        try {
            target.parentFile.mkdirs()
            FileOutputStream(target).use { fos ->
                val buf = ByteArray(64 * 1024)
                var left = size
                while (left > 0) {
                    val n = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                    if (n < 0) throw EOFException("Upload ended at ${size - left}/$size")
                    fos.write(buf, 0, n)
                    digest.update(buf, 0, n)
                    left -= n
                }
            }
        } catch (e: Exception) {
            target.delete()
            throw e
        }
        val expected = header.str("sha256").ifEmpty { readFrame(input).str("sha256") }
        val actual = hex(digest.digest())
        if (expected.isNotEmpty() && !expected.equals(actual, ignoreCase = true)) {
            target.delete()
            return refuse(out, "Sai mã SHA-256, file bị hỏng khi truyền")
        }
        val verified = expected.isNotEmpty()
        changed { receivedUploads += ReceivedFile(relativePath, target, size, actual, verified, header) }
        writeFrame(out, ok().put("verified", verified).put("savedPath", target.path))
    }

    private fun safeTarget(relativePath: String): File {
        val parts = relativePath.replace('\\', '/').split('/').filter { it.isNotBlank() && it != "." && it != ".." }
        val base = receiveDir.canonicalFile
        val target = File(base, parts.ifEmpty { listOf("file-" + randomToken(4)) }.joinToString(File.separator)).canonicalFile
        require(target.path.startsWith(base.path + File.separator)) { "Path escapes the receive folder" }
        return target
    }

    private fun sendDownload(header: JSONObject, input: DataInputStream, out: DataOutputStream) {
        val (file, mode) = offered[header.str("fileId")] ?: return refuse(out, "Không tìm thấy file PC đã gửi")
        val offset = header.optLong("offset", 0L).coerceIn(0L, file.bytes.size.toLong()).toInt()
        writeFrame(out, ok().put("sha256", if (mode.trailerSha) "" else mode.advertisedSha).put("resumeOffset", offset.toLong()))
        out.write(file.bytes, offset, file.bytes.size - offset)
        out.flush()
        if (mode.trailerSha) writeFrame(out, JSONObject().put("sha256", mode.advertisedSha))
        // Wait for the phone to close its end, so closing here does not cut off bytes still in flight.
        try { while (input.read() >= 0) Unit } catch (_: IOException) {}
    }

    private fun serveVideo(socket: SSLSocket) {
        socket.soTimeout = 30_000
        val input = DataInputStream(BufferedInputStream(socket.inputStream))
        val out = DataOutputStream(BufferedOutputStream(socket.outputStream))
        val handshake = readFrame(input)
        val accepted = handshake.str("authToken") in issued && !refuseVideoHandshake
        changed { video = video.copy(handshake = handshake, accepted = accepted, connections = video.connections + 1, open = accepted) }
        if (!accepted) {
            val reason = if (refuseVideoHandshake) "PC từ chối phản chiếu màn hình" else "Mã xác thực không hợp lệ"
            return writeFrame(out, JSONObject().put("ok", false).put("reason", reason))
        }
        writeFrame(out, ok())
        socket.soTimeout = 0
        try {
            while (running) {
                val length = input.readInt()
                val flags = input.readUnsignedByte()
                val width = input.readInt()
                val height = input.readInt()
                val timestampUs = input.readLong()
                if (length < 0 || length > 64 * 1024 * 1024) error("Bad video packet length $length")
                input.skipNBytes(length.toLong())
                fun bit(flag: Int) = if (flags and flag != 0) 1 else 0
                changed {
                    val v = video
                    video = v.copy(
                        packets = v.packets + 1, config = v.config + bit(FLAG_CONFIG), keyframe = v.keyframe + bit(FLAG_KEYFRAME),
                        jpeg = v.jpeg + bit(FLAG_JPEG_FALLBACK), audio = v.audio + bit(FLAG_AUDIO_PCM),
                        keepalive = v.keepalive + bit(FLAG_KEEPALIVE),
                        lastPayloadSize = if (flags and FLAG_KEEPALIVE != 0) v.lastPayloadSize else length,
                        lastWidth = width, lastHeight = height, lastTimestampUs = timestampUs,
                    )
                }
            }
        } finally {
            changed { video = video.copy(open = false) }
        }
    }

    private fun startDiscovery() {
        val udp = DatagramSocket(null).apply { reuseAddress = true }
        try {
            udp.bind(InetSocketAddress(advertisedIp, discoveryPort))
        } catch (e: IOException) {
            // The advertised address is not local (or the port is taken): beacons still go out from an
            // ephemeral loopback port, but probes to the advertised address are not received.
            udp.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
        }
        openResources += udp
        daemon("pc-discovery-probes") {
            val buf = ByteArray(2048)
            while (running) {
                val packet = DatagramPacket(buf, buf.size)
                try { udp.receive(packet) } catch (e: IOException) { if (udp.isClosed) break else continue }
                val probe = try { JSONObject(String(packet.data, 0, packet.length, Charsets.UTF_8)) } catch (_: Exception) { continue }
                if (probe.optString("type") == "discover" && packet.address.isLoopbackAddress) {
                    sendBeacon(udp, InetSocketAddress(packet.address, packet.port))
                }
            }
        }
        if (beaconIntervalMs > 0) daemon("pc-discovery-beacons") {
            val target = InetSocketAddress(InetAddress.getByName(beaconTarget), beaconTargetPort)
            while (running) {
                sendBeacon(udp, target)
                Thread.sleep(beaconIntervalMs)
            }
        }
    }

    private fun sendBeacon(udp: DatagramSocket, to: InetSocketAddress) {
        val bytes = beacon().toString().toByteArray(Charsets.UTF_8)
        try { udp.send(DatagramPacket(bytes, bytes.size, to)) } catch (_: IOException) {}
    }
}
