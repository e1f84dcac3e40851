package com.drabefen.app.clipboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.core.content.FileProvider
import com.drabefen.app.protocol.Protocol
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Clipboard engine: reads the phone's primary clip as a [ClipboardEntry], applies clips that
 * arrive from the PC, and keeps the clipboard history shown in the app.
 */
object ClipboardSyncManager {

    private const val TAG = "DrabeFenClip"
    private const val MAX_HISTORY = 50
    private const val CLIP_DIR = "clipboard"

    private val _history = MutableStateFlow<List<ClipboardEntry>>(emptyList())
    val history: StateFlow<List<ClipboardEntry>> = _history.asStateFlow()

    /** Hash of the last clip applied from the PC, so the clip listener doesn't send it back. */
    @Volatile
    var lastRemoteHash: String? = null
        private set

    // Hash of the clip readCurrentClipboard returned last time (send-once rule).
    @Volatile
    private var lastReadHash: String? = null

    // Content URI of the last image applied from the PC; reading it back gives the PC's hash.
    @Volatile
    private var lastRemoteImageUri: Uri? = null

    /**
     * The primary clip as an entry, or null when the clipboard is empty or unreadable. Without
     * [force] a clip already returned last time gives null.
     */
    fun readCurrentClipboard(context: Context, sourceDevice: String, force: Boolean): ClipboardEntry? {
        return try {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = cm.primaryClip ?: return null
            if (clip.itemCount == 0) return null
            val item = clip.getItemAt(0)
            val uri = item.uri
            val descIsImage = clip.description?.hasMimeType("image/*") == true
            val entry = if (uri != null && (descIsImage || isImageUri(context, uri))) {
                readImage(context, uri, sourceDevice)
            } else {
                readText(item.text?.toString(), sourceDevice)
            }
            if (entry == null) return null
            val previous = lastReadHash
            lastReadHash = entry.hash
            if (!force && entry.hash == previous) null else entry
        } catch (e: Exception) {
            Log.w(TAG, "Read clipboard failed: ${e.message}")
            null
        }
    }

    private fun readText(text: String?, sourceDevice: String): ClipboardEntry? {
        if (text.isNullOrEmpty()) return null
        return ClipboardEntry(
            id = UUID.randomUUID().toString(),
            kind = "text",
            text = text,
            hash = Protocol.sha256Hex(text.toByteArray(Charsets.UTF_8)),
            timestamp = System.currentTimeMillis(),
            sourceDevice = sourceDevice
        )
    }

    private fun isImageUri(context: Context, uri: Uri): Boolean =
        try {
            context.contentResolver.getType(uri)?.startsWith("image/") == true
        } catch (_: Exception) {
            false
        }

    private fun readImage(context: Context, uri: Uri, sourceDevice: String): ClipboardEntry? {
        val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            ?: return null
        val width = bitmap.width
        val height = bitmap.height
        val png = try {
            ByteArrayOutputStream().use { out ->
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) return null
                out.toByteArray()
            }
        } finally {
            bitmap.recycle()
        }
        val base64 = Base64.encodeToString(png, Base64.NO_WRAP)
        // Our own copy of a PC image re-encodes to other bytes; keep the PC's hash for it.
        val remote = lastRemoteHash
        val hash = if (uri == lastRemoteImageUri && !remote.isNullOrBlank()) remote else Protocol.sha256Hex(png)
        return ClipboardEntry(
            id = UUID.randomUUID().toString(),
            kind = "image",
            base64Png = base64,
            width = width,
            height = height,
            hash = hash,
            timestamp = System.currentTimeMillis(),
            sourceDevice = sourceDevice
        )
    }

    /** Puts text from the PC on the phone's clipboard. */
    fun applyRemoteText(context: Context, text: String, hash: String) {
        // Set before the clip: some hosts fire the clip listener synchronously.
        lastRemoteHash = hash
        try {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("DrabeFen", text))
        } catch (e: Exception) {
            Log.w(TAG, "Apply remote text failed: ${e.message}")
        }
    }

    /**
     * Writes a PNG from the PC to the app's cache and puts its FileProvider URI on the clipboard.
     * Returns the file's path, or null on failure.
     */
    fun applyRemoteImage(context: Context, base64: String, hash: String): String? {
        return try {
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            if (bytes.isEmpty()) return null
            val effectiveHash = hash.ifBlank { Protocol.sha256Hex(bytes) }
            val dir = File(context.cacheDir, CLIP_DIR).apply { mkdirs() }
            // Only hex-like characters of the PC's hash go into the file name.
            val tag = effectiveHash.filter { it.isLetterOrDigit() }.take(16)
                .ifEmpty { System.currentTimeMillis().toString() }
            val file = File(dir, "clip_$tag.png")
            file.writeBytes(bytes)
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            lastRemoteHash = effectiveHash
            lastRemoteImageUri = uri
            val clip = try {
                ClipData.newUri(context.contentResolver, "image", uri)
            } catch (_: Exception) {
                ClipData("image", arrayOf("image/png"), ClipData.Item(uri))
            }
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(clip)
            file.absolutePath
        } catch (e: Exception) {
            Log.w(TAG, "Apply remote image failed: ${e.message}")
            null
        }
    }

    /**
     * Adds an entry at the top of the history. An older entry with the same hash is replaced and
     * its pinned flag kept; past [MAX_HISTORY] the oldest unpinned entries are dropped.
     */
    fun addOrUpdateHistory(entry: ClipboardEntry) {
        _history.update { prev ->
            val old = if (entry.hash.isBlank()) null else prev.firstOrNull { it.hash == entry.hash }
            val next = prev.filterNot { it === old }.toMutableList()
            next.add(0, if (old != null) entry.copy(pinned = old.pinned) else entry)
            while (next.size > MAX_HISTORY) {
                val idx = next.indexOfLast { !it.pinned }
                next.removeAt(if (idx > 0) idx else next.lastIndex)
            }
            next
        }
    }

    fun togglePinned(id: String) {
        _history.update { prev -> prev.map { if (it.id == id) it.copy(pinned = !it.pinned) else it } }
    }

    fun remove(id: String) {
        _history.update { prev -> prev.filterNot { it.id == id } }
    }
}
