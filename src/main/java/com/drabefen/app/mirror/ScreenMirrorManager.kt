/*
 * Mirrors the screen, and internal playback audio where allowed, to a host as length-prefixed
 * binary packets over one TLS socket. start() obtains a MediaProjection and queues connection,
 * handshake and pipeline setup on a dedicated HandlerThread, which also runs projection and resize
 * callbacks in order. A hardware H.264 encoder, or a JPEG ImageReader when no profile starts,
 * receives the VirtualDisplay; the drain, audio and keepalive threads all send through
 * writeBinaryPacket under sendLock. The running flag gates every loop, stop() closes the socket
 * before stopSync() tears down under lifecycleLock, and the stopped callback fires at most once
 * per session.
 */
package com.drabefen.app.mirror

import android.Manifest
import android.annotation.SuppressLint
import android.content.ComponentCallbacks
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.Image
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.Surface
import android.view.WindowManager

import androidx.core.content.ContextCompat

import com.drabefen.app.network.NetworkUtils
import com.drabefen.app.protocol.Protocol

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONObject

/**
 * Screen mirror engine.
 *
 * Streams the screen over a TLS video socket as hardware H.264 (trying the profiles in
 * [H264_PROFILES] in order) with a JPEG fallback, plus internal playback audio as PCM.
 * On orientation or captured-content size changes the encoder (or ImageReader) is re-created
 * and swapped into the existing VirtualDisplay without closing the MediaProjection or the socket.
 */
object ScreenMirrorManager {

    private const val TAG = "DrabeFenMirror"

    /**
     * Upper bound in pixels for the longer side of any stream size; computeTargetDimensions lowers
     * its scale so the long edge does not go past it.
     */
    private const val MAX_LONG_EDGE = 1440
    /**
     * Target shorter side for the JPEG fallback, smaller than the short edge of every H.264
     * profile.
     */
    private const val JPEG_SHORT_EDGE = 480
    /**
     * Minimum gap between JPEG frames; at 65 ms no more than about 15 frames go out per second,
     * and images that arrive sooner are dropped.
     */
    private const val JPEG_MIN_INTERVAL_MS = 65L

    /**
     * One encoder attempt: target shorter side in pixels, frame rate, bitrate in bits per second,
     * and whether KEY_LOW_LATENCY is requested, which is applied only on Android R and later.
     */
    private data class H264Profile(
        val shortEdge: Int,
        val fps: Int,
        val bitrate: Int,
        val lowLatency: Boolean
    )

    /**
     * Ordered from most to least demanding; prepareH264Encoder walks forward from a start index
     * and keeps the first profile the device encoder accepts.
     */
    private val H264_PROFILES = listOf(
        H264Profile(720, 60, 3500000, true),  // 720p60 low-latency
        H264Profile(720, 30, 2500000, false), // 720p30
        H264Profile(540, 30, 1800000, false)  // 540p30 fallback
    )

    /**
     * Idle time after which an empty packet is sent; the keepalive thread checks every half
     * interval, so a quiet stream gets one after 5 to 7.5 seconds.
     */
    private const val KEEPALIVE_INTERVAL_MS = 5000L
    /**
     * Bit flags for the packet's flag byte; they use separate bits so one packet can carry
     * several, e.g. a config buffer that is also a key frame gives 0x03.
     */
    private const val FLAG_CONFIG = 0x02
    private const val FLAG_KEYFRAME = 0x01
    private const val FLAG_JPEG_FALLBACK = 0x04
    private const val FLAG_KEEPALIVE = 0x10
    private const val FLAG_AUDIO_PCM = 0x08

    /**
     * Audio is 16-bit stereo at 48 kHz, so one 3840-byte read holds 3840 / (2 channels × 2 bytes)
     * = 960 sample frames, which is 20 ms of sound.
     */
    private const val AUDIO_SAMPLE_RATE = 48000
    private const val AUDIO_CHANNELS = 2
    private const val AUDIO_FRAME_BYTES = 3840

    /**
     * Set true once the projection and worker exist, before the socket is even connected, and
     * false at the start of every stop.
     */
    private val _mirrorActive = MutableStateFlow(false)
    val mirrorActive: StateFlow<Boolean> = _mirrorActive.asStateFlow()

    /**
     * True while the capture thread runs; cleared by stop(), by capture setup failure and when the
     * read loop ends.
     */
    private val _audioStreaming = MutableStateFlow(false)
    val audioStreaming: StateFlow<Boolean> = _audioStreaming.asStateFlow()

    // Whether the captured content is currently visible, as reported by MediaProjection.
    private val _contentVisible = MutableStateFlow(true)
    val contentVisible: StateFlow<Boolean> = _contentVisible.asStateFlow()

    /**
     * Volatile copy of the visibility flow for synchronous reads; only the projection callback,
     * start() and stopSync() write it.
     */
    @Volatile var isContentVisible: Boolean = true
        private set

    /**
     * Gate checked by every loop and callback; stop() and stopSync() clear it first so worker
     * threads wind down before resources are released.
     */
    private val running = AtomicBoolean(false)
    /**
     * Lets invokeStoppedOnce fire the stop callback a single time however many failure paths call
     * it; start() resets it for each new session.
     */
    private val stoppedNotified = AtomicBoolean(false)
    /**
     * sendLock serializes packet writes from the drain, JPEG, audio and keepalive threads and
     * guards swapping videoOut; lifecycleLock makes teardowns run one at a time.
     */
    private val sendLock = Any()
    private val lifecycleLock = Any()
    // Counts start() calls, so that a stop deferred to a thread leaves a session started after it alone.
    private val sessionGen = AtomicInteger(0)

    /**
     * Session resources created by start() and its worker task and released in stopSync(); the
     * VirtualDisplay outlives encoder swaps during resizes.
     */
    private var projection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    /**
     * Volatile because each drain thread compares its own codec against this reference to learn
     * that it has been replaced or released.
     */
    @Volatile private var mediaCodec: MediaCodec? = null
    private var inputSurface: Surface? = null
    private var drainThread: Thread? = null

    /**
     * JPEG fallback state; the bitmap is reused between frames while its size still matches the
     * reader's row layout.
     */
    private var imageReader: ImageReader? = null
    private var reusableFullBmp: Bitmap? = null
    /**
     * Wall-clock time of the last JPEG sent, read and written only by the reader listener on the
     * worker handler.
     */
    private var lastJpegSentMs = 0L

    /**
     * The audio thread loops only while this still refers to its own recorder, so nulling it in
     * stopSync ends that loop.
     */
    @Volatile private var audioRecord: AudioRecord? = null
    private var audioThread: Thread? = null

    /**
     * Null before the handshake and after teardown, in which case writeBinaryPacket drops packets
     * without error.
     */
    @Volatile private var videoOut: DataOutputStream? = null
    /**
     * Atomic so stop() and stopSync() can each take and close the socket exactly once from any
     * thread.
     */
    private val videoSocketRef = AtomicReference<SSLSocket?>(null)
    private var keepaliveThread: Thread? = null
    /**
     * Updated after every write; the keepalive loop compares against it so it sends only during
     * idle periods.
     */
    @Volatile private var lastPacketSentMs = 0L

    /**
     * Single worker thread that runs connection setup, projection callbacks, resize tasks and the
     * JPEG listener one after another.
     */
    private var workerThread: HandlerThread? = null
    private var workerHandler: Handler? = null

    private var appContext: Context? = null
    @Volatile private var stoppedCallback: (() -> Unit)? = null

    @Volatile
    private var visibilityChangedCallback: ((Boolean) -> Unit)? = null

    /**
     * Size of the active encoder or reader; handleResize skips work when a new target equals it,
     * and keepalive packets report it.
     */
    private var currentWidth = 0
    private var currentHeight = 0

    /**
     * Index into H264_PROFILES of the encoder in use; a resize restarts the search here, so a
     * session never moves back to a more demanding profile.
     */
    private var activeProfileIdx = 0

    private var configCallback: ComponentCallbacks? = null
    /**
     * Becomes false for the rest of the session when no profile can be prepared, either at start
     * or during a resize.
     */
    private var usingH264: Boolean = true

    /**
     * Captured-content size from onCapturedContentResize, used instead of window metrics when both
     * sides are at least 160; zero means unset.
     */
    @Volatile private var capturedOverrideWidth = 0
    @Volatile private var capturedOverrideHeight = 0

    /**
     * JPEG output buffer reset for each frame; only the reader listener on the worker thread uses
     * it.
     */
    private val reusableBaos = ByteArrayOutputStream(65536)

    /**
     * Called on every terminal path; compareAndSet allows one invocation per session, and the
     * field is cleared before the callback runs so the session no longer holds it.
     */
    internal fun invokeStoppedOnce() {
        if (stoppedNotified.compareAndSet(false, true)) {
            val cb = stoppedCallback
            stoppedCallback = null
            cb?.invoke()
        }
    }

    /**
     * Returns true once the projection exists and setup is queued; connect, handshake and
     * pipelines run later on the worker thread, so failures there reach the caller only through
     * onStopped. False means the projection could not be created or synchronous setup threw.
     */
    fun start(
        context: Context,
        resultCode: Int,
        data: Intent,
        sslContext: SSLContext,
        hostIp: String,
        videoPort: Int,
        authToken: String,
        onStopped: () -> Unit,
        onContentVisibilityChanged: (Boolean) -> Unit = {}
    ): Boolean {
        // Bumped before stopSync so any deferred stop thread from an earlier stop() sees a newer
        // generation and leaves this session alone.
        sessionGen.incrementAndGet()
        // Tears down any earlier session synchronously on the caller's thread before its fields
        // are reused.
        stopSync()

        val appCtx = context.applicationContext
        appContext = appCtx
        stoppedCallback = onStopped
        visibilityChangedCallback = onContentVisibilityChanged
        stoppedNotified.set(false)

        isContentVisible = true
        _contentVisible.value = true
        capturedOverrideWidth = 0
        capturedOverrideHeight = 0

        return try {
            val mpm = appCtx.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            // A null projection returns false before any callback or thread is set up.
            val mp = mpm.getMediaProjection(resultCode, data) ?: return false
            projection = mp

            val ht = HandlerThread("DrabeFenMirrorThread")
            ht.start()
            workerThread = ht
            val handler = Handler(ht.looper)
            workerHandler = handler

            // Projection stop, captured-content resize and visibility callbacks
            mp.registerCallback(object : MediaProjection.Callback() {
                // Runs on the worker thread, which is not the main looper, so stop() tears down
                // synchronously before the owner is notified.
                override fun onStop() {
                    stop()
                    invokeStoppedOnce()
                }

                override fun onCapturedContentResize(width: Int, height: Int) {
                    if (!running.get()) return
                    // Sizes under 160 on either side are not stored, so computeTargetDimensions
                    // keeps its previous source, but a resize is still attempted.
                    if (width >= 160 && height >= 160) {
                        capturedOverrideWidth = width
                        capturedOverrideHeight = height
                    }
                    // Posted rather than run inline so resizes are serialized with the other
                    // worker tasks and the JPEG listener.
                    handler.post { handleResize(appCtx, mp, handler) }
                }

                override fun onCapturedContentVisibilityChanged(isVisible: Boolean) {
                    if (!running.get()) return
                    val prev = isContentVisible
                    isContentVisible = isVisible
                    _contentVisible.value = isVisible
                    // The owner is notified only on real transitions; repeated reports of the same
                    // value just refresh the flow.
                    if (prev != isVisible) {
                        Log.i(TAG, "Captured content visibility changed (Single-App shield): isVisible=$isVisible")
                        visibilityChangedCallback?.invoke(isVisible)
                    }
                }
            }, handler)

            // Set before the worker task is queued, since that task and every loop check the flag.
            running.set(true)
            _mirrorActive.value = true

            handler.post {
                try {
                    // Disables Nagle so small packets go out at once, uses an 8-second connect
                    // timeout and a 15-second read timeout, and finishes the TLS handshake before
                    // sending anything.
                    val localSock = sslContext.socketFactory.createSocket() as SSLSocket
                    localSock.tcpNoDelay = true
                    localSock.soTimeout = 15_000
                    NetworkUtils.bindSocketToWifiIfLan(appCtx, localSock, hostIp)
                    localSock.connect(InetSocketAddress(hostIp, videoPort), 8000)
                    localSock.startHandshake()

                    // stop() may have run during the blocking connect; this socket was never
                    // published, so it is closed here.
                    if (!running.get()) {
                        try { localSock.close() } catch (_: Exception) { }
                        return@post
                    }

                    // Published only after the running check; from the moment videoOut is set,
                    // writeBinaryPacket starts sending.
                    videoSocketRef.set(localSock)
                    val out = DataOutputStream(BufferedOutputStream(localSock.outputStream, 65536))
                    val inp = DataInputStream(BufferedInputStream(localSock.inputStream))
                    synchronized(sendLock) { videoOut = out }

                    // Probe encoder profiles from the first one; fall back to JPEG if none works
                    val prepared = prepareH264Encoder(appCtx)
                    // The encoder is prepared before the handshake so the size announced to the
                    // server is the size it really produces; with no working profile the JPEG size
                    // is announced instead.
                    val (negotiatedCodec, negotiatedWidth, negotiatedHeight) = if (prepared != null) {
                        Triple("h264", prepared.width, prepared.height)
                    } else {
                        val (jw, jh) = computeTargetDimensions(appCtx, JPEG_SHORT_EDGE)
                        Triple("jpeg", jw, jh)
                    }
                    usingH264 = (prepared != null)

                    // The handshake is one JSON frame out and one read back through Protocol; the
                    // answer must carry ok=true or the task fails with the given reason.
                    val hs = JSONObject().apply {
                        put("authToken", authToken)
                        put("codec", negotiatedCodec)
                        put("width", negotiatedWidth)
                        put("height", negotiatedHeight)
                    }
                    // If the server closes or times out here, the prepared encoder is released, as on a refusal.
                    val resp = try {
                        Protocol.writeFrame(out, hs)
                        Protocol.readFrame(inp)
                    } catch (e: Exception) {
                        prepared?.release()
                        throw e
                    }
                    // A refusal releases the unused encoder and throws into the catch at the end
                    // of this task, which ends the session.
                    if (!resp.optBoolean("ok", false)) {
                        prepared?.release()
                        throw IllegalStateException(resp.optString("reason", "Video server rejected handshake"))
                    }

                    // Checked again because the handshake round trip can outlast a stop().
                    if (!running.get()) {
                        prepared?.release()
                        return@post
                    }

                    // Only now is the VirtualDisplay created, so no frames are produced before the
                    // server has accepted the session.
                    if (prepared != null) {
                        attachPreparedH264(appCtx, mp, handler, prepared)
                    } else {
                        startJpegPipeline(appCtx, mp, handler, negotiatedWidth, negotiatedHeight)
                    }

                    // Audio, the configuration watcher and keepalives start after video is
                    // attached; audio setup failing leaves video running.
                    tryStartAudioCapture(appCtx, mp)
                    registerOrientationWatcher(appCtx, mp, handler)
                    startKeepaliveLoop()

                    val activeProf = H264_PROFILES.getOrNull(activeProfileIdx)
                    val codecTitle = if (usingH264) "H.264 ${activeProf?.fps}fps" else "JPEG"
                    Log.i(TAG, "Video channel active ($codecTitle ${currentWidth}x$currentHeight, audio=${_audioStreaming.value})")
                } catch (e: Exception) {
                    Log.e(TAG, "Video pipeline startup failed: ${e.message}", e)
                    stop()
                    invokeStoppedOnce()
                }
            }
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start screen mirroring: ${e.message}", e)
            stop()
            invokeStoppedOnce()
            false
        }
    }

    /**
     * Source size is the captured-content override when set, otherwise the maximum window bounds
     * on Android R and later, falling back to display metrics, each side at least 320.
     */
    private fun computeTargetDimensions(ctx: Context, shortEdgeTarget: Int): Pair<Int, Int> {
        var rawW: Int
        var rawH: Int
        val ovW = capturedOverrideWidth
        val ovH = capturedOverrideHeight
        if (ovW >= 160 && ovH >= 160) {
            rawW = ovW
            rawH = ovH
        } else {
            val bounds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                (ctx.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.maximumWindowMetrics?.bounds
            } else {
                null
            }

            if (bounds != null) {
                rawW = bounds.width().coerceAtLeast(320)
                rawH = bounds.height().coerceAtLeast(320)
            } else {
                val m = ctx.resources.displayMetrics
                rawW = m.widthPixels.coerceAtLeast(320)
                rawH = m.heightPixels.coerceAtLeast(320)
            }
        }

        // Scale never exceeds 1, so the stream is never larger than the source; e.g. a 1080x2400
        // source at target 720 gives 0.667, but 2400 × 0.667 = 1600 is over 1440, so scale becomes
        // 0.6.
        val smallerDim = min(rawW, rawH).toFloat()
        val largerDim = max(rawW, rawH).toFloat()
        var scale = (shortEdgeTarget.toFloat() / smallerDim).coerceAtMost(1.0f)
        if (largerDim * scale > MAX_LONG_EDGE) {
            scale = MAX_LONG_EDGE.toFloat() / largerDim
        }

        // Each side is kept at 320 or more before and after rounding.
        var outW = (rawW * scale).toInt().coerceAtLeast(320)
        var outH = (rawH * scale).toInt().coerceAtLeast(320)
        // Rounds to the nearest multiple of 16 by adding 8 and clearing the low four bits: 648
        // becomes 656 and 1440 stays 1440, giving 656x1440. With target 480 the same source gives
        // 480x1066, rounded to 480x1072.
        outW = (outW + 8) and (15.inv())
        outH = (outH + 8) and (15.inv())

        return Pair(outW.coerceAtLeast(320), outH.coerceAtLeast(320))
    }

    /**
     * Tries each profile from startProfileIdx onward, configuring and starting an encoder with
     * surface input; returns the first that starts and records its index in activeProfileIdx, or
     * null when all fail.
     */
    private fun prepareH264Encoder(ctx: Context, startProfileIdx: Int = 0): PreparedH264? {
        var idx = startProfileIdx
        while (idx < H264_PROFILES.size) {
            val profile = H264_PROFILES[idx]
            val (w, h) = computeTargetDimensions(ctx, profile.shortEdge)
            var localCodec: MediaCodec? = null
            var localSurface: Surface? = null
            try {
                val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h).apply {
                    setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                    setInteger(MediaFormat.KEY_BIT_RATE, profile.bitrate)
                    setInteger(MediaFormat.KEY_FRAME_RATE, profile.fps)
                    // One key frame per second, and the last frame is repeated after 500 ms
                    // without new input, so a still screen keeps producing output.
                    setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
                    setInteger(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 500000)
                    if (profile.lowLatency && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
                    }
                }
                localCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
                localCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                localSurface = localCodec.createInputSurface()
                localCodec.start()
                activeProfileIdx = idx
                return PreparedH264(localCodec, localSurface, w, h, idx)
            } catch (e: Exception) {
                Log.w(TAG, "H.264 profile[$idx] (${profile.shortEdge}p@${profile.fps}fps) failed: ${e.message}")
                if (localCodec != null) {
                    try { localCodec.stop() } catch (_: Exception) {}
                }
                if (localCodec != null) {
                    try { localCodec.release() } catch (_: Exception) {}
                }
                if (localSurface != null) {
                    try { localSurface.release() } catch (_: Exception) {}
                }
                idx++
            }
        }
        return null
    }

    /**
     * Publishes the prepared encoder as current, then points the VirtualDisplay at its input
     * surface: created on the first attach, resized and re-targeted on later ones so the
     * projection is reused.
     */
    private fun attachPreparedH264(ctx: Context, mp: MediaProjection, handler: Handler, prepared: PreparedH264) {
        mediaCodec = prepared.codec
        inputSurface = prepared.surface
        currentWidth = prepared.width
        currentHeight = prepared.height

        val dpi = ctx.resources.displayMetrics.densityDpi
        val existingVd = virtualDisplay
        if (existingVd == null) {
            virtualDisplay = mp.createVirtualDisplay(
                "DesktoPhoneH264",
                prepared.width, prepared.height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                prepared.surface,
                null,
                handler
            )
        } else {
            existingVd.resize(prepared.width, prepared.height, dpi)
            existingVd.setSurface(prepared.surface)
        }

        // The new drain thread captures this codec and size, so its packets keep these dimensions
        // until a replacement thread takes over.
        drainThread = Thread({ drainH264Loop(prepared.codec, prepared.width, prepared.height) }, "DesktoPhoneH264Drain").also { it.start() }
    }

    /**
     * Polls encoder output every 25 ms and forwards each buffer as a packet; negative indices such
     * as try-again or format-changed are ignored. Exits when the session stops or mediaCodec no
     * longer refers to this codec.
     */
    private fun drainH264Loop(codec: MediaCodec, width: Int, height: Int) {
        val info = MediaCodec.BufferInfo()
        try {
            while (running.get() && mediaCodec === codec) {
                val outIdx = codec.dequeueOutputBuffer(info, 25_000L) // 25ms polling
                if (outIdx >= 0) {
                    try {
                        val buf = codec.getOutputBuffer(outIdx)
                        if (buf != null && info.size > 0) {
                            buf.position(info.offset)
                            buf.limit(info.offset + info.size)
                            // Bytes are copied out because the buffer goes back to the encoder in
                            // the finally block right after the write.
                            val bytes = ByteArray(info.size)
                            buf.get(bytes)
                            var flags = 0
                            if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                flags = flags or FLAG_CONFIG
                            }
                            if ((info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                                flags = flags or FLAG_KEYFRAME
                            }
                            writeBinaryPacket(flags, width, height, info.presentationTimeUs, bytes)
                        }
                    } finally {
                        codec.releaseOutputBuffer(outIdx, false)
                    }
                }
            }
        } catch (e: Exception) {
            // Errors caused by this codec being released during a resize or stop are ignored; only
            // a failure of the current codec in a live session ends it.
            if (running.get() && mediaCodec === codec) {
                Log.w(TAG, "H.264 drain loop ended: ${e.message}")
                stop()
                invokeStoppedOnce()
            }
        }
    }

    /**
     * Fallback path: an RGBA ImageReader with two buffers receives the VirtualDisplay, and its
     * listener on the worker handler compresses frames to JPEG at quality 70.
     */
    private fun startJpegPipeline(ctx: Context, mp: MediaProjection, handler: Handler, width: Int, height: Int) {
        currentWidth = width
        currentHeight = height

        val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
        imageReader = reader

        reader.setOnImageAvailableListener({ r ->
            if (!running.get() || imageReader !== r) return@setOnImageAvailableListener

            // acquireLatestImage skips older queued frames; a null or failed acquire simply ends
            // this callback.
            val image: Image = try {
                r.acquireLatestImage()
            } catch (_: Exception) {
                null
            } ?: return@setOnImageAvailableListener

            try {
                val now = System.currentTimeMillis()
                // Throttled images are still closed by the finally block, which frees the reader's
                // buffers.
                if (now - lastJpegSentMs < JPEG_MIN_INTERVAL_MS) return@setOnImageAvailableListener
                lastJpegSentMs = now

                val plane = image.planes[0]
                val buffer = plane.buffer
                val pixelStride = plane.pixelStride
                val rowStride = plane.rowStride
                // Rows can be padded; e.g. width 480 with pixel stride 4 and row stride 1984
                // leaves 64 bytes, so the bitmap must be 496 pixels wide to take the buffer and is
                // then cropped back to 480.
                val rowPadding = rowStride - pixelStride * width
                val bitmapWidth = width + rowPadding / pixelStride

                var fullBmp = reusableFullBmp
                // A new bitmap is made only when none exists, a release recycled it, or its size
                // no longer matches.
                if (fullBmp == null || fullBmp.isRecycled || fullBmp.width != bitmapWidth || fullBmp.height != height) {
                    fullBmp?.recycle()
                    fullBmp = Bitmap.createBitmap(bitmapWidth, height, Bitmap.Config.ARGB_8888)
                    reusableFullBmp = fullBmp
                }

                fullBmp.copyPixelsFromBuffer(buffer)

                reusableBaos.reset()
                if (bitmapWidth != width) {
                    val cropped = Bitmap.createBitmap(fullBmp, 0, 0, width, height)
                    try {
                        cropped.compress(Bitmap.CompressFormat.JPEG, 70, reusableBaos)
                    } finally {
                        cropped.recycle()
                    }
                } else {
                    fullBmp.compress(Bitmap.CompressFormat.JPEG, 70, reusableBaos)
                }
                
                val bs = reusableBaos.toByteArray()
                // The timestamp is wall-clock milliseconds turned into microseconds, unlike the
                // encoder's presentation times.
                writeBinaryPacket(FLAG_JPEG_FALLBACK, width, height, now * 1000L, bs)
            } catch (e: Exception) {
                if (running.get()) {
                    Log.w(TAG, "JPEG video stream error: ${e.message}")
                    stop()
                    invokeStoppedOnce()
                }
            } finally {
                image.close()
            }
        }, handler)

        val dpi = ctx.resources.displayMetrics.densityDpi
        val existingVd = virtualDisplay
        if (existingVd == null) {
            virtualDisplay = mp.createVirtualDisplay(
                "DrabeFenJpeg",
                width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                reader.surface,
                null,
                handler
            )
        } else {
            existingVd.resize(width, height, dpi)
            existingVd.setSurface(reader.surface)
        }
    }

    /**
     * Packet layout, big-endian as DataOutputStream writes it: 4-byte payload length, 1 flag byte,
     * 4-byte width, 4-byte height, 8-byte microsecond timestamp, then the payload, so the header
     * is 21 bytes. Audio packets reuse width and height for sample rate and channel count. Write
     * errors reach the caller, whose loop then ends the session.
     */
    private fun writeBinaryPacket(flags: Int, width: Int, height: Int, timestampUs: Long, payload: ByteArray) {
        synchronized(sendLock) {
            val out = videoOut ?: return
            out.writeInt(payload.size)
            out.writeByte(flags)
            out.writeInt(width)
            out.writeInt(height)
            out.writeLong(timestampUs)
            if (payload.isNotEmpty()) out.write(payload)
            // Flushed per packet because the 64 KB buffer would otherwise hold small packets back.
            out.flush()
            lastPacketSentMs = System.currentTimeMillis()
        }
    }

    /**
     * Asks the H.264 encoder to emit an IDR sync frame immediately.
     * Does nothing when not streaming or when using the JPEG fallback.
     */
    fun requestKeyFrame() {
        // The JPEG path has no codec to ask, so the call returns without effect there.
        if (!running.get() || !usingH264) return
        val codec = mediaCodec ?: return
        try {
            val params = Bundle()
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
            codec.setParameters(params)
            Log.i(TAG, "Requested immediate H.264 IDR sync frame from encoder")
        } catch (e: Exception) {
            Log.w(TAG, "requestKeyFrame failed: ${e.message}")
        }
    }

    /**
     * Wakes every 2.5 s and sends an empty keepalive with the current size when nothing was
     * written for 5 s; the timer is reset first so no keepalive goes out immediately.
     */
    private fun startKeepaliveLoop() {
        lastPacketSentMs = System.currentTimeMillis()
        val emptyPayload = ByteArray(0)
        keepaliveThread = Thread({
            try {
                while (running.get()) {
                    Thread.sleep(KEEPALIVE_INTERVAL_MS / 2)
                    if (!running.get()) return@Thread
                    val now = System.currentTimeMillis()
                    if (now - lastPacketSentMs >= KEEPALIVE_INTERVAL_MS) {
                        writeBinaryPacket(FLAG_KEEPALIVE, currentWidth, currentHeight, System.nanoTime() / 1000L, emptyPayload)
                    }
                }
            } catch (_: InterruptedException) {
            } catch (e: Exception) {
                // Interruption from stopSync ends the thread quietly; a write failure while
                // running is treated as a lost peer and ends the session.
                if (running.get()) {
                    Log.w(TAG, "Video keepalive failed (peer closed or network lost): ${e.message}")
                    stop()
                    invokeStoppedOnce()
                }
            }
        }, "DrabeFenMirrorKeepalive").also { it.start() }
    }

    /**
     * Any configuration change, not only rotation, clears the captured-content override and posts
     * a resize; handleResize returns early when the computed size is unchanged.
     */
    private fun registerOrientationWatcher(ctx: Context, mp: MediaProjection, handler: Handler) {
        val callback = object : ComponentCallbacks {
            override fun onConfigurationChanged(newConfig: Configuration) {
                if (!running.get()) return
                capturedOverrideWidth = 0
                capturedOverrideHeight = 0
                handler.post { handleResize(ctx, mp, handler) }
            }
            override fun onLowMemory() {}
        }
        ctx.registerComponentCallbacks(callback)
        configCallback = callback
    }

    /**
     * Resizes the stream after a rotation or captured-content size change.
     *
     * Re-creates the MediaCodec encoder (or the ImageReader) at the new target size and
     * swaps its surface into the existing VirtualDisplay, WITHOUT stopping [MediaProjection].
     * Falls back to JPEG if no H.264 profile can be prepared.
     */
    private fun handleResize(ctx: Context, mp: MediaProjection, handler: Handler) {
        // Runs on the worker thread and keeps the current mode's short edge, so the profile
        // changes only when encoder creation fails. The old surface is detached from the
        // VirtualDisplay before the old encoder and its surface are released, then the new one is
        // attached.
        if (!running.get()) return
        try {
            val targetShortEdge = if (usingH264) {
                H264_PROFILES.getOrNull(activeProfileIdx)?.shortEdge ?: 720
            } else {
                JPEG_SHORT_EDGE
            }

            val (newW, newH) = computeTargetDimensions(ctx, targetShortEdge)
            // Same size means nothing to do, e.g. a configuration change that did not rotate the
            // screen.
            if (newW == currentWidth && newH == currentHeight) return

            Log.i(TAG, "Orientation changed -> resizing encoder in-place to ${newW}x${newH} (preserving VirtualDisplay)")

            // 1. Detach the current surface from the VirtualDisplay
            try { virtualDisplay?.setSurface(null) } catch (_: Exception) {}

            // 2. Stop any active encoding or readers attached to the outgoing surface
            releaseEncoderAndReaderOnly()

            // 3. Create a new encoder or reader for the new resolution
            if (usingH264) {
                val prepared = prepareH264Encoder(ctx, activeProfileIdx)
                if (prepared != null) {
                    attachPreparedH264(ctx, mp, handler, prepared)
                } else {
                    // Later packets carry FLAG_JPEG_FALLBACK instead of H.264 flags; no new
                    // handshake is sent.
                    usingH264 = false
                    val (fw, fh) = computeTargetDimensions(ctx, JPEG_SHORT_EDGE)
                    startJpegPipeline(ctx, mp, handler, fw, fh)
                }
            } else {
                startJpegPipeline(ctx, mp, handler, newW, newH)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Mirror orientation resize error: ${e.message}", e)
        }
    }

    /**
     * Nulls mediaCodec before stopping it so the drain loop sees it was replaced, and waits up to
     * 500 ms for that thread unless called from it, since a thread cannot join itself. Then
     * releases codec, input surface, reader and bitmap; the VirtualDisplay is left alone.
     */
    private fun releaseEncoderAndReaderOnly() {
        val c = mediaCodec
        mediaCodec = null
        val dt = drainThread
        drainThread = null
        if (dt != null && dt !== Thread.currentThread()) {
            try { dt.interrupt(); dt.join(500) } catch (_: Exception) {}
        }
        if (c != null) { try { c.stop() } catch (_: Exception) {} }
        if (c != null) { try { c.release() } catch (_: Exception) {} }
        try { inputSurface?.release() } catch (_: Exception) {}
        inputSurface = null

        val reader = imageReader
        imageReader = null
        try {
            reader?.setOnImageAvailableListener(null, null)
            reader?.close()
        } catch (_: Exception) {}
        reusableFullBmp?.recycle()
        reusableFullBmp = null
    }

    /**
     * Reads little-endian signed 16-bit samples; the high byte keeps its sign through toInt before
     * the shift. Returns true only if every sample lies in -2..2, ignoring a trailing odd byte:
     * bytes FE FF form -2 and count as silent, while 03 00 is 3 and does not.
     */
    private fun isPcmSilent(buf: ByteArray, length: Int): Boolean {
        var i = 0
        while (i + 1 < length) {
            val s = (buf[i].toInt() and 0xFF) or (buf[i+1].toInt() shl 8)
            if (s > 2 || s < -2) return false
            i += 2
        }
        return true
    }

    /**
     * Playback capture needs Android Q and RECORD_AUDIO; without either the method returns and
     * video streams alone. Only media, game and unknown-usage playback is captured.
     */
    @SuppressLint("MissingPermission")
    private fun tryStartAudioCapture(ctx: Context, mp: MediaProjection) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "RECORD_AUDIO not granted — streaming video without internal audio")
            return
        }

        try {
            val captureCfg = AudioPlaybackCaptureConfiguration.Builder(mp)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build()

            val audioFormat = AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(AUDIO_SAMPLE_RATE)
                .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                .build()

            // At least two 20 ms reads (7680 bytes), then doubled for the recorder's own buffer.
            val minBuf = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT)
                .coerceAtLeast(AUDIO_FRAME_BYTES * 2)

            val rec = AudioRecord.Builder()
                .setAudioFormat(audioFormat)
                .setBufferSizeInBytes(minBuf * 2)
                .setAudioPlaybackCaptureConfig(captureCfg)
                .build()

            // A recorder that failed to initialize is released and audio is skipped without
            // affecting video.
            if (rec.state != AudioRecord.STATE_INITIALIZED) {
                rec.release()
                return
            }
            rec.startRecording()
            audioRecord = rec
            _audioStreaming.value = true

            // Reads continue while the session is live and this recorder is still the current one.
            audioThread = Thread({
                val pcmBuf = ByteArray(AUDIO_FRAME_BYTES)
                try {
                    while (running.get() && audioRecord === rec) {
                        val read = rec.read(pcmBuf, 0, pcmBuf.size)

                        if (read > 0) {
                            // Silent chunks are not sent at all, so during silence the stream has
                            // gaps rather than zero-filled packets.
                            if (!isPcmSilent(pcmBuf, read)) {
                                // A full read sends the shared buffer as is, which works because
                                // writeBinaryPacket writes it into the output stream before
                                // returning; partial reads are trimmed with copyOf.
                                val payload = if (read == pcmBuf.size) pcmBuf else pcmBuf.copyOf(read)
                                writeBinaryPacket(FLAG_AUDIO_PCM, AUDIO_SAMPLE_RATE, AUDIO_CHANNELS, System.nanoTime() / 1000L, payload)
                            }
                        } else if (read < 0) {
                            // A negative result is an AudioRecord error code; the thread ends and
                            // audioStreaming drops to false while video continues.
                            Log.w(TAG, "AudioRecord.read returned error code $read — exiting loop cleanly")
                            break
                        }
                    }
                } catch (e: Exception) {
                    if (running.get()) {
                        Log.w(TAG, "Audio playback capture loop ended: ${e.message}")
                    }
                } finally {
                    _audioStreaming.value = false
                }
            }, "DrabeFenAudioCapture").also { it.start() }

            Log.i(TAG, "Internal phone audio streaming started (48kHz Stereo PCM16 w/ silence gating)")
        } catch (e: Exception) {
            Log.w(TAG, "AudioPlaybackCapture unavailable on this device: ${e.message}")
            _audioStreaming.value = false
        }
    }

    /**
     * The socket is closed before anything else so that blocked writes on other threads fail fast.
     * On the main thread the joins, up to 500 ms each, are moved off to a separate thread, which
     * skips the teardown when start() has begun a new session in the meantime.
     */
    fun stop() {
        // Clearing running and closing the socket happen at once in the caller's thread so loops
        // and blocked writes end; the rest of the teardown happens in stopSync.
        running.set(false)
        _mirrorActive.value = false
        _audioStreaming.value = false
        try { videoSocketRef.getAndSet(null)?.close() } catch (_: Exception) {}

        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The generation check runs inside lifecycleLock, so it and the teardown cannot
            // interleave with start()'s own stopSync.
            val gen = sessionGen.get()
            Thread({ synchronized(lifecycleLock) { if (sessionGen.get() == gen) stopSync() } }, "DrabeFenMirrorStop").start()
        } else {
            stopSync()
        }
    }

    /**
     * Order: socket, keepalive and audio threads (each joined up to 500 ms unless it is the
     * calling thread), the VirtualDisplay before the encoder it feeds, videoOut, the projection,
     * the worker thread. Each step swallows its own errors so one failure does not skip the rest,
     * and a second call finds the fields null and only resets state.
     */
    private fun stopSync() = synchronized(lifecycleLock) {
        running.set(false)
        _mirrorActive.value = false
        _audioStreaming.value = false

        try { videoSocketRef.getAndSet(null)?.close() } catch (_: Exception) {}

        keepaliveThread?.let { if (it !== Thread.currentThread()) { try { it.interrupt(); it.join(500) } catch (_: Exception) {} } }
        keepaliveThread = null

        val oldAudio = audioRecord
        audioRecord = null
        // The recorder is stopped before its thread is joined and released only after the join,
        // giving the loop up to 500 ms to leave read().
        oldAudio?.let { try { it.stop() } catch (_: Exception) {} }
        audioThread?.let { if (it !== Thread.currentThread()) { try { it.interrupt(); it.join(500) } catch (_: Exception) {} } }
        audioThread = null
        oldAudio?.let { try { it.release() } catch (_: Exception) {} }

        configCallback?.let { try { appContext?.unregisterComponentCallbacks(it) } catch (_: Exception) {} }
        configCallback = null

        // The VirtualDisplay is released first so it stops drawing into the encoder surface
        // released next.
        try { virtualDisplay?.release() } catch (_: Exception) {}
        virtualDisplay = null
        releaseEncoderAndReaderOnly()

        // Under sendLock so a writer in the middle of a packet finishes or fails before the stream
        // is dropped.
        synchronized(sendLock) { videoOut = null }

        try { projection?.stop() } catch (_: Exception) {}
        projection = null

        try { workerThread?.quitSafely() } catch (_: Exception) {}
        workerThread = null
        workerHandler = null

        currentWidth = 0
        currentHeight = 0
        capturedOverrideWidth = 0
        capturedOverrideHeight = 0

        // Visibility returns to true and callbacks are dropped so the next session starts from the
        // default state.
        isContentVisible = true
        _contentVisible.value = true
        visibilityChangedCallback = null
    }

    /**
     * A started encoder and its input surface not yet attached to the display; release() frees
     * them when the handshake fails or the session stopped in between.
     */
    private data class PreparedH264(
        val codec: MediaCodec,
        val surface: Surface,
        val width: Int,
        val height: Int,
        val profileIdx: Int
    ) {
        fun release() {
            try { codec.stop() } catch (_: Exception) {}
            try { codec.release() } catch (_: Exception) {}
            try { surface.release() } catch (_: Exception) {}
        }
    }
}
