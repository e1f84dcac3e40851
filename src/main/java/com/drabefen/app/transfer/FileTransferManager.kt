/*
 * Moves files between the device and a PC over TLS sockets on a separate data port, and publishes
 * per-file progress as a StateFlow list. Each download or upload opens its own socket, sends one
 * JSON request frame and reads a JSON reply that can carry a resume offset. It then streams raw
 * bytes and checks a SHA-256, either against a header value or against a trailing frame. Downloads
 * land in a .part file in the cache directory and are then copied into MediaStore on API 29+ or
 * into a Downloads folder on older versions; uploads read from content URIs, including SAF folder
 * trees that are walked in full first. Every open socket is tracked in activeSockets so cancelAll
 * can break blocking I/O, and all progress changes go through upsert and update on the shared
 * flow.
 */
package com.drabefen.app.transfer

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import com.drabefen.app.network.NetworkUtils
import com.drabefen.app.protocol.Protocol
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object FileTransferManager {

    private const val TAG = "DrabeFenTransfer"
    /**
     * Each socket read and write moves at most 256 KiB, and the same size is used for file copies
     * and hashing buffers.
     */
    private const val CHUNK_SIZE = 256 * 1024
    /**
     * Read timeout on data sockets, so a stalled peer raises an exception after 30 seconds instead
     * of blocking forever.
     */
    private const val DATA_SO_TIMEOUT_MS = 30_000

    // Files larger than this are hashed while streaming instead of in a
    // separate pre-read.
    private const val PREHASH_THRESHOLD_BYTES = 16L * 1024 * 1024

    // .part files older than this are treated as abandoned and deleted on the
    // next download.
    private const val STALE_PART_MAX_AGE_MS = 24L * 60 * 60 * 1000

    /**
     * Newest-first list of transfers, capped at 100 entries by upsert; it is replaced as a whole
     * on every change, so collectors always see complete snapshots.
     */
    private val _transfers = MutableStateFlow<List<FileTransferItem>>(emptyList())
    val transfers: StateFlow<List<FileTransferItem>> = _transfers.asStateFlow()

    /**
     * Copy-on-write because sockets are added and removed from several IO threads while cancelAll
     * may be iterating.
     */
    private val activeSockets = CopyOnWriteArrayList<SSLSocket>()

    /**
     * Closing a socket makes its pending read or write throw, so each running transfer ends
     * through its own error path and finally block.
     */
    fun cancelAll() {
        // Works on a copied list so the close loop has a fixed set; each transfer's finally later
        // removes its socket again, which is then a no-op.
        val snap = activeSockets.toList()
        activeSockets.clear()
        snap.forEach { try { it.close() } catch (_: Exception) {} }
    }

    /**
     * Replaces the entry with the same fileId in place, or inserts a new one at the front; with
     * 100 entries already present, inserting another drops the oldest one at the end.
     */
    internal fun upsert(item: FileTransferItem) {
        // MutableStateFlow.update may rerun its lambda under contention, so these lambdas only
        // build a new list and have no side effects.
        _transfers.update { prev ->
            val idx = prev.indexOfFirst { it.fileId == item.fileId }
            val next = prev.toMutableList()
            if (idx >= 0) next[idx] = item else { next.add(0, item); if (next.size > 100) next.removeAt(next.lastIndex) }
            next
        }
    }

    /**
     * Applies transform only to the matching entry; an unknown fileId leaves the list unchanged
     * and adds nothing.
     */
    internal fun update(fileId: String, transform: (FileTransferItem) -> FileTransferItem) {
        _transfers.update { prev ->
            prev.map { if (it.fileId == fileId) transform(it) else it }
        }
    }

    fun clearFinished() {
        // Keeps in-flight entries and removes completed and failed ones.
        _transfers.update { prev -> prev.filter { it.status == "transferring" || it.status == "pending" } }
    }

    // Drop abandoned .part files.
    private fun pruneStalePartFiles(partDir: File) {
        // Example: with the clock at T, any .part file last modified before T minus 24 hours is
        // deleted.
        val cutoff = System.currentTimeMillis() - STALE_PART_MAX_AGE_MS
        // listFiles returns null when the directory cannot be read, and in that case nothing is
        // pruned.
        partDir.listFiles()?.forEach { f ->
            if (f.name.endsWith(".part") && f.lastModified() < cutoff) {
                try { f.delete() } catch (_: Exception) {}
            }
        }
    }

    /**
     * Downloads every file of one offer, at most two at a time, and returns only when all launched
     * downloads have finished, because coroutineScope waits for its children.
     */
    suspend fun downloadOfferedFiles(
        context: Context,
        sslContext: SSLContext,
        hostIp: String,
        dataPort: Int,
        authToken: String,
        transferId: String,
        filesArray: JSONArray,
        sendControlProgress: (JSONObject) -> Unit
    ) = withContext(Dispatchers.IO) {
        // Download at most 2 files concurrently.
        val sem = Semaphore(2)

        // Children launched here share this scope, so cancelling the caller cancels all of them.
        coroutineScope {
            for (i in 0 until filesArray.length()) {
                val fo = filesArray.getJSONObject(i)
                // Entries missing fileId or fileName are skipped with no list entry and no
                // progress message; relativePath defaults to fileName and size defaults to 0.
                val fileId = fo.optString("fileId", "")
                val fileName = fo.optString("fileName", "")
                val relativePath = fo.optString("relativePath", fileName)
                val totalSize = fo.optLong("size", 0L)
                val expectedSha = fo.optString("sha256", "")
                if (fileId.isBlank() || fileName.isBlank()) continue

                // The entry is added before the download waits for a semaphore permit, so queued
                // files show up at once.
                upsert(FileTransferItem(
                    fileId = fileId,
                    transferId = transferId,
                    direction = "receive",
                    fileName = fileName,
                    relativePath = relativePath,
                    bytesTransferred = 0L,
                    totalBytes = totalSize
                ))

                launch {
                    sem.withPermit {
                        // A failed file is marked and reported failed; the other downloads go on.
                        try {
                            downloadSingleFile(
                                context, sslContext, hostIp, dataPort, authToken,
                                transferId, fileId, fileName, relativePath, totalSize, expectedSha,
                                sendControlProgress
                            )
                        } catch (ce: CancellationException) {
                            // Cancellation is rethrown so the scope can stop; it is not reported
                            // to the PC as a failure.
                            throw ce
                        } catch (e: Exception) {
                            update(fileId) { it.copy(status = "failed", error = e.message ?: "Lỗi tải file") }
                            // The failure report carries 0 bytes transferred, however far the
                            // download got.
                            sendControlProgress(Protocol.fileProgress(transferId, fileId, 0L, totalSize, "failed", error = e.message))
                        }
                    }
                }
            }
        }
    }

    /**
     * Downloads one file into cacheDir/transfers/<fileId>.part, resuming from the part's length,
     * then verifies its SHA-256, copies it to public storage and deletes the part. It throws on
     * refusal, short stream, hash mismatch or storage errors, and the caller turns that into a
     * failed entry.
     */
    internal suspend fun downloadSingleFile(
        context: Context,
        sslContext: SSLContext,
        hostIp: String,
        dataPort: Int,
        authToken: String,
        transferId: String,
        fileId: String,
        fileName: String,
        relativePath: String,
        totalSize: Long,
        expectedSha: String,
        sendControlProgress: (JSONObject) -> Unit
    ) {
        val partDir = File(context.cacheDir, "transfers").apply { mkdirs() }
        // Runs before each download, so abandoned parts are cleaned up lazily and not on a
        // schedule.
        pruneStalePartFiles(partDir)
        // requireDirectChild rejects a fileId that would resolve outside partDir, for example one
        // containing a path separator or "..".
        val partFile = requireDirectChild(partDir, File(partDir, "$fileId.part"))
        var existingOffset = 0L
        // Example: totalSize 1000 with a 400-byte part gives offset 400; a 1000-byte part, or a
        // size of 0, deletes the part and starts at 0.
        if (totalSize > 0 && partFile.exists() && partFile.length() < totalSize) {
            existingOffset = partFile.length()
        } else {
            partFile.delete()
        }

        // Registered right after creation so cancelAll can close it even while connect or the
        // handshake is still blocking.
        val socket = (sslContext.socketFactory.createSocket() as SSLSocket).also {
            activeSockets += it
        }
        try {
            socket.tcpNoDelay = true
            socket.soTimeout = DATA_SO_TIMEOUT_MS
            // Pin to the Wi-Fi interface when the host is on the LAN.
            NetworkUtils.bindSocketToWifiIfLan(context, socket, hostIp)
            // The connect timeout is 10 seconds, separate from the 30-second read timeout.
            socket.connect(InetSocketAddress(hostIp, dataPort), 10_000)
            // The explicit handshake makes TLS errors surface here and not on the first frame
            // write.
            socket.startHandshake()

            val out = DataOutputStream(BufferedOutputStream(socket.outputStream))
            val input = DataInputStream(BufferedInputStream(socket.inputStream))

            // The offset asks the PC to skip the bytes already in the part file; the PC answers
            // with the offset it will actually use.
            val req = JSONObject().apply {
                put("type", "download")
                put("authToken", authToken)
                put("transferId", transferId)
                put("fileId", fileId)
                put("offset", existingOffset)
            }
            Protocol.writeFrame(out, req)

            val resp = Protocol.readFrame(input)
            // A reply without ok=true aborts before the part file is opened.
            if (!resp.optBoolean("ok", false)) {
                throw IllegalStateException(resp.optString("reason", "PC từ chối tải file"))
            }
            // The sha256 may be blank, in which case the PC sends it after the
            // data as a trailing frame.
            val serverHeaderSha = resp.optString("sha256", expectedSha)
            val streamHashMode = serverHeaderSha.isBlank()
            // If the reply omits resumeOffset, the requested offset is assumed; coerceIn keeps it
            // within the file, so 1200 against a size of 1000 becomes 1000.
            val resumeOffset = resp.optLong("resumeOffset", existingOffset)
            val actualOffset = resumeOffset.coerceIn(0L, totalSize)

            val buf = ByteArray(CHUNK_SIZE)
            var received = actualOffset

            val startedMs = System.currentTimeMillis()
            var lastEmitMs = startedMs
            // Hash while streaming only when starting from zero; a resumed
            // download hashes the part file afterwards.
            val onlineDigest: MessageDigest? =
                if (actualOffset == 0L) MessageDigest.getInstance("SHA-256") else null

            // setLength truncates the part to the agreed offset, so bytes beyond the point where
            // the PC resumes are dropped before writing continues there.
            RandomAccessFile(partFile, "rw").use { raf ->
                raf.setLength(actualOffset)
                raf.seek(actualOffset)

                // The loop stops exactly at totalSize; with a size of 0 no data is read.
                while (received < totalSize) {
                    // Cancellation is checked once per chunk, between blocking reads.
                    coroutineContext.ensureActive()
                    // Each read is capped at the remaining byte count so it never consumes the
                    // trailing sha256 frame that follows the data on the same stream.
                    val n = input.read(buf, 0, minOf(CHUNK_SIZE.toLong(), totalSize - received).toInt())
                    // An end of stream before totalSize fails the download, and the part keeps the
                    // bytes already written, so a later attempt can resume from them.
                    if (n <= 0) throw IllegalStateException("$received/$totalSize)")
                    raf.write(buf, 0, n)
                    onlineDigest?.update(buf, 0, n)
                    received += n

                    // Throttle progress updates to one every 180 ms, plus the
                    // final chunk.
                    val now = System.currentTimeMillis()
                    if (now - lastEmitMs >= 180 || received >= totalSize) {
                        lastEmitMs = now
                        // Elapsed time is floored at 1 ms to avoid dividing by zero.
                        val elapsedSec = (now - startedMs).coerceAtLeast(1L) / 1000.0
                        // Speed counts only the bytes received in this session, in MiB per second;
                        // for example, 10 MiB received 2000 ms after the start gives 5.0.
                        val mb = (received - actualOffset) / (1024.0 * 1024.0)
                        val speed = (mb / elapsedSec).toFloat()
                        update(fileId) {
                            it.copy(bytesTransferred = received, speedMbps = speed, status = "transferring")
                        }
                        // The PC gets the same throttled progress as the local list.
                        sendControlProgress(Protocol.fileProgress(transferId, fileId, received, totalSize, "transferring"))
                    }
                }
            }

            // Streaming-hash mode: the PC sends the sha256 trailer after the data.
            val expectedShaFinal = if (streamHashMode) {
                // This is read only after the loop consumed exactly totalSize bytes, so the next
                // frame on the stream is the trailer.
                val trailer = Protocol.readFrame(input)
                trailer.optString("sha256", "")
            } else {
                serverHeaderSha
            }

            // Verify integrity.
            val actualSha = onlineDigest?.digest()?.joinToString("") { String.format(Locale.US, "%02x", it) }
                ?: computeFileSha256(partFile)
            // An empty expected hash skips verification; the comparison ignores the case of hex
            // letters.
            val verified = expectedShaFinal.isBlank() || actualSha.equals(expectedShaFinal, true)
            if (!verified) {
                // A mismatching part is deleted so the next attempt starts from zero and does not
                // resume corrupt data.
                partFile.delete()
                throw IllegalStateException("")
            }

            // Save to public shared storage.
            val (savedUri, displayPath) = saveCompletedToPublicStorage(context, partFile, fileName, relativePath)
            // The part is removed only after the copy succeeded; if saving throws, the verified
            // part stays in the cache.
            partFile.delete()

            val elapsedSec = (System.currentTimeMillis() - startedMs).coerceAtLeast(1L) / 1000.0
            val mb = (received - actualOffset).coerceAtLeast(0L) / (1024.0 * 1024.0)
            val finalSpeed = (mb / elapsedSec).toFloat()

            // sha256Verified is true only when a non-empty hash was compared; a download with no
            // hash from either side completes unverified.
            update(fileId) {
                it.copy(
                    bytesTransferred = totalSize,
                    speedMbps = finalSpeed,
                    status = "completed",
                    sha256Verified = expectedShaFinal.isNotBlank(),
                    savedUri = savedUri,
                    savedDisplayPath = displayPath
                )
            }
            sendControlProgress(Protocol.fileProgress(transferId, fileId, totalSize, totalSize, "completed", displayPath))
            Log.i(TAG, "Downloaded '$relativePath' ($totalSize bytes, sha256 verified: ${expectedShaFinal.isNotBlank()}) -> $displayPath")
        } finally {
            // This runs on success, failure and cancellation alike, so the socket never stays in
            // activeSockets.
            activeSockets -= socket
            try { socket.close() } catch (_: Exception) {}
        }
    }

    /**
     * Uploads the chosen URIs under one fresh transferId, and each file gets its own socket and
     * list entry. The resolver's display name is used both as file name and as relative path.
     */
    suspend fun uploadUris(
        context: Context,
        sslContext: SSLContext,
        hostIp: String,
        dataPort: Int,
        authToken: String,
        uris: List<Uri>,
        copyToClipboard: Boolean
    ) = withContext(Dispatchers.IO) {
        val transferId = UUID.randomUUID().toString()
        val total = uris.size

        // Upload at most 2 files concurrently; batches of 2 or fewer files run
        // sequentially.
        val sem = Semaphore(2)
        coroutineScope {
            // Metadata is queried on the calling coroutine before each upload is started or
            // launched.
            uris.forEachIndexed { index, uri ->
                val (name, size) = queryUriNameAndSize(context, uri)
                // With one or two URIs the uploads run one after another in this coroutine; with
                // more, each file is launched and the semaphore lets two run at once. batchIndex
                // and batchTotal give the position in the original list either way.
                if (total <= 2) {
                    uploadSingleUri(
                        context, sslContext, hostIp, dataPort, authToken,
                        transferId, uri, name, name, size, copyToClipboard, index, total
                    )
                } else {
                    launch {
                        sem.withPermit {
                            // uploadSingleUri catches its own errors other than cancellation, so
                            // one failed file does not cancel the others.
                            uploadSingleUri(
                                context, sslContext, hostIp, dataPort, authToken,
                                transferId, uri, name, name, size, copyToClipboard, index, total
                            )
                        }
                    }
                }
            }
        }
    }

    // Folder upload walks the SAF tree via child-document queries (one query
    // per directory); all entries are collected first, then uploaded.

    internal data class TreeFileEntry(
        val uri: Uri,
        val name: String,
        val relPath: String,
        val size: Long
    )

    /**
     * Returns every file under the tree with a relPath starting at the root folder's name, for
     * example "Camera/sub/a.jpg". Any exception during the walk discards the partial results and
     * restarts with the DocumentFile walk.
     */
    internal fun walkFolderFast(context: Context, treeUri: Uri): List<TreeFileEntry> {
        val results = mutableListOf<TreeFileEntry>()
        val rootDocId = try {
            DocumentsContract.getTreeDocumentId(treeUri)
        } catch (e: Exception) {
            // Fall back to DocumentFile walking.
            return walkFolderFallback(context, treeUri)
        }
        /**
         * "AndroidFolder" is used when the root has no display name.
         */
        val rootName = DocumentFile.fromTreeUri(context, treeUri)?.name ?: "AndroidFolder"

        val projection = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE
        )
        try {
            walkDocId(treeUri, context, projection, results, rootDocId, rootName)
        } catch (e: Exception) {
            return walkFolderFallback(context, treeUri)
        }
        return results
    }

    private fun walkDocId(
        treeUri: Uri,
        context: Context,
        projection: Array<String>,
        results: MutableList<TreeFileEntry>,
        docId: String,
        prefix: String
    ) {
        // Lists one directory's children; recursing into subfolders makes the walk depth-first,
        // with one query per directory.
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId)
        // A null cursor is treated as an empty directory.
        context.contentResolver.query(childrenUri, projection, null, null, null)?.use { c ->
            val idIdx = c.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
            val nameIdx = c.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
            val mimeIdx = c.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE)
            val sizeIdx = c.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE)
            while (c.moveToNext()) {
                // Rows without the id or name columns, or with null values in them, are skipped.
                if (idIdx < 0 || nameIdx < 0) continue
                val childId = c.getString(idIdx) ?: continue
                val childName = c.getString(nameIdx) ?: continue
                val mime = if (mimeIdx >= 0) c.getString(mimeIdx) else null
                // Size is -1 when the provider gives none, and uploadSingleUri then reads the file
                // to learn its exact size.
                val size = if (sizeIdx >= 0 && !c.isNull(sizeIdx)) c.getLong(sizeIdx) else -1L

                // Only the directory MIME type triggers recursion; a null MIME type is treated as
                // a file.
                if (mime == DocumentsContract.Document.MIME_TYPE_DIR) {
                    walkDocId(treeUri, context, projection, results, childId, "$prefix/$childName")
                } else {
                    val docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, childId)
                    results.add(TreeFileEntry(docUri, childName, "$prefix/$childName", size))
                }
            }
        }
    }

    /**
     * Builds the same entries as walkFolderFast through DocumentFile and returns an empty list if
     * the tree cannot be opened; children without a name, and entries that are neither file nor
     * directory, are skipped.
     */
    private fun walkFolderFallback(context: Context, treeUri: Uri): List<TreeFileEntry> {
        val rootDoc = DocumentFile.fromTreeUri(context, treeUri) ?: return emptyList()
        val rootName = rootDoc.name ?: "AndroidFolder"
        val items = mutableListOf<TreeFileEntry>()

        fun walk(doc: DocumentFile, prefix: String) {
            for (c in doc.listFiles()) {
                val cname = c.name ?: continue
                if (c.isDirectory) walk(c, "$prefix/$cname")
                else if (c.isFile) items.add(TreeFileEntry(c.uri, cname, "$prefix/$cname", c.length()))
            }
        }
        walk(rootDoc, rootName)
        return items
    }

    /**
     * Walks the whole tree first, then uploads every file under one transferId with its
     * folder-relative path; clipboard copying is always off for folder uploads.
     */
    suspend fun uploadFolderTree(
        context: Context,
        sslContext: SSLContext,
        hostIp: String,
        dataPort: Int,
        authToken: String,
        treeUri: Uri
    ) = withContext(Dispatchers.IO) {
        val transferId = UUID.randomUUID().toString()
        val files = walkFolderFast(context, treeUri)
        val total = files.size

        // Upload at most 2 files concurrently; folders with 2 or fewer files
        // run sequentially.
        val sem = Semaphore(2)
        coroutineScope {
            files.forEachIndexed { index, f ->
                if (total <= 2) {
                    uploadSingleUri(
                        context, sslContext, hostIp, dataPort, authToken,
                        transferId, f.uri, f.name, f.relPath, f.size, false, index, total
                    )
                } else {
                    launch {
                        sem.withPermit {
                            uploadSingleUri(
                                context, sslContext, hostIp, dataPort, authToken,
                                transferId, f.uri, f.name, f.relPath, f.size, false, index, total
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Uploads one URI: it registers a "send" entry, chooses between hashing up front and hashing
     * while streaming, and exchanges header and ack frames. It then streams from the ack's resume
     * offset and waits for a final frame. Errors are recorded on the entry and not rethrown,
     * except cancellation.
     */
    internal suspend fun uploadSingleUri(
        context: Context,
        sslContext: SSLContext,
        hostIp: String,
        dataPort: Int,
        authToken: String,
        transferId: String,
        uri: Uri,
        fileName: String,
        relativePath: String,
        knownSize: Long,
        copyToClipboard: Boolean,
        batchIndex: Int = 0,
        batchTotal: Int = 1
    ) {
        // A new random id for each call keeps entries distinct even when the same URI is sent
        // twice.
        val fileId = UUID.randomUUID().toString()

        // An unknown size (-1) shows as a total of 0 until the exact size is computed.
        upsert(FileTransferItem(
            fileId = fileId,
            transferId = transferId,
            direction = "send",
            fileName = fileName,
            relativePath = relativePath,
            bytesTransferred = 0L,
            totalBytes = knownSize.coerceAtLeast(0),
            status = "transferring"
        ))

        // Large files are hashed during the transfer stream; small files send
        // the exact size and sha256 in the header before streaming.
        val streamHash = knownSize > PREHASH_THRESHOLD_BYTES
        try {
            // Example: a 20 MiB file of known size streams with an empty header hash; a 5 MiB
            // file, or one of unknown size -1, is read once up front for its exact size and hash,
            // and that size replaces knownSize.
            val (size, preSha) = if (streamHash) {
                knownSize to ""
            } else {
                computeUriSizeAndSha256(context, uri)
            }
            // The list switches to the measured size before connecting.
            update(fileId) { it.copy(totalBytes = size) }

            val socket = (sslContext.socketFactory.createSocket() as SSLSocket).also {
                activeSockets += it
            }
            try {
                socket.tcpNoDelay = true
                socket.soTimeout = DATA_SO_TIMEOUT_MS
                // Pin to the Wi-Fi interface when the host is on the LAN.
                NetworkUtils.bindSocketToWifiIfLan(context, socket, hostIp)
                socket.connect(InetSocketAddress(hostIp, dataPort), 10_000)
                socket.startHandshake()

                val out = DataOutputStream(BufferedOutputStream(socket.outputStream))
                val input = DataInputStream(BufferedInputStream(socket.inputStream))

                val header = JSONObject().apply {
                    put("type", "upload")
                    put("authToken", authToken)
                    put("transferId", transferId)
                    put("fileId", fileId)
                    put("fileName", fileName)
                    put("relativePath", relativePath)
                    put("size", size)
                    put("sha256", preSha) // empty in streaming-hash mode
                    put("copyToClipboard", copyToClipboard)
                    put("batchIndex", batchIndex)
                    put("batchTotal", batchTotal)
                }
                Protocol.writeFrame(out, header)

                val ack = Protocol.readFrame(input)
                if (!ack.optBoolean("ok", false)) {
                    throw IllegalStateException(ack.optString("reason", "PC từ chối nhận file"))
                }
                // Clamped to the file size; a missing value means starting from 0.
                val resumeOffset = ack.optLong("resumeOffset", 0L).coerceIn(0L, size)

                val buf = ByteArray(CHUNK_SIZE)
                var sent = resumeOffset
                val startedMs = System.currentTimeMillis()
                var lastEmitMs = startedMs

                val streamDigest: MessageDigest? =
                    if (streamHash) MessageDigest.getInstance("SHA-256") else null

                (context.contentResolver.openInputStream(uri)
                    ?: throw IllegalStateException("Không mở được tệp nguồn")).use { stream ->
                    // Skip the already-sent prefix of the source stream. Hash it
                    // ONLY in streaming-hash mode so the final digest covers the
                    // whole file; otherwise skip without hashing.
                    if (resumeOffset > 0) {
                        var toSkip = resumeOffset
                        while (toSkip > 0) {
                            coroutineContext.ensureActive()
                            val n = stream.read(buf, 0, minOf(CHUNK_SIZE.toLong(), toSkip).toInt())
                            // A source shorter than the resume offset fails the upload before any
                            // data is sent.
                            if (n <= 0) throw IllegalStateException("Không thể tua tệp nguồn tới offset $resumeOffset")
                            streamDigest?.update(buf, 0, n)
                            toSkip -= n
                        }
                    }

                    // Bounded by size, so exactly the advertised byte count is written and the
                    // digest frame, if any, follows right after it.
                    while (sent < size) {
                        coroutineContext.ensureActive()
                        val n = stream.read(buf, 0, minOf(CHUNK_SIZE.toLong(), size - sent).toInt())
                        // A source that ends early fails the upload; with the up-front hash, this
                        // happens when the file shrank after it was hashed.
                        if (n <= 0) throw IllegalStateException("$sent/$size)")
                        streamDigest?.update(buf, 0, n)
                        out.write(buf, 0, n)
                        sent += n

                        val now = System.currentTimeMillis()
                        // Same 180 ms throttle as downloads, but upload progress only goes into
                        // the local list and is not sent as a control message.
                        if (now - lastEmitMs >= 180 || sent >= size) {
                            lastEmitMs = now
                            val elapsedSec = (now - startedMs).coerceAtLeast(1L) / 1000.0
                            val mb = (sent - resumeOffset) / (1024.0 * 1024.0)
                            val speed = (mb / elapsedSec).toFloat()
                            update(fileId) {
                                it.copy(bytesTransferred = sent, speedMbps = speed, status = "transferring")
                            }
                        }
                    }
                    // Pushes buffered data out before the digest frame or the final read, so the
                    // PC is not left waiting on bytes held in the buffer.
                    out.flush()
                }

                // Streaming-hash mode: append the digest as a trailing frame.
                if (streamDigest != null) {
                    val sha = streamDigest.digest().joinToString("") { "%02x".format(Locale.US, it) }
                    Protocol.writeFrame(out, JSONObject().put("sha256", sha))
                }

                // The PC's final reply; ok=false becomes a failed entry through the catch below.
                val done = Protocol.readFrame(input)
                if (!done.optBoolean("ok", false)) {
                    throw IllegalStateException(done.optString("reason", ""))
                }
                // A reply that omits "verified" counts as verified.
                val verified = done.optBoolean("verified", true)
                val elapsedSec = (System.currentTimeMillis() - startedMs).coerceAtLeast(1L) / 1000.0
                val mb = (sent - resumeOffset).coerceAtLeast(0L) / (1024.0 * 1024.0)
                val finalSpeed = (mb / elapsedSec).toFloat()
                // The PC's savedPath is shown as the entry's location, and it is empty if absent.
                update(fileId) {
                    it.copy(status = "completed", sha256Verified = verified, speedMbps = finalSpeed, bytesTransferred = size, savedDisplayPath = done.optString("savedPath", ""))
                }
                Log.i(TAG, "Uploaded '$relativePath' ($size bytes, streamHash=$streamHash, verified=$verified)")
            } finally {
                activeSockets -= socket
                try { socket.close() } catch (_: Exception) {}
            }
        } catch (ce: CancellationException) {
            // Cancellation still marks the entry failed before propagating, so it does not stay
            // "transferring".
            update(fileId) { it.copy(status = "failed", error = "") }
            throw ce
        } catch (e: Exception) {
            Log.e(TAG, "Upload failed for $relativePath: ${e.message}", e)
            // Other errors are swallowed after the entry is marked, which lets sibling uploads in
            // the same scope go on.
            update(fileId) { it.copy(status = "failed", error = e.message ?: "") }
        }
    }

    /**
     * Copies a verified part file to shared storage and returns a content URI (or null) plus a
     * display path; the folder part of relativePath is recreated under a DrabeFen directory.
     */
    private fun saveCompletedToPublicStorage(context: Context, partFile: File, fileName: String, relativePath: String): Pair<Uri?, String> {
        // Example: "\Trip\..\sub\img.jpg" becomes "/Trip/../sub/img.jpg", then
        // "Trip/../sub/img.jpg"; cutting at the last slash keeps "Trip/../sub", and dropping the
        // ".." segment yields "Trip/sub". A bare "img.jpg" yields "".
        val parentSub = relativePath.replace('\\', '/').trimStart('/').substringBeforeLast('/', "").split('/').filter { it.isNotBlank() && it != "." && it != ".." }.joinToString("/")

        val extension = fileName.substringAfterLast('.', "").lowercase(Locale.US)
        // A missing or unknown extension falls back to application/octet-stream, which routes the
        // file to Downloads.
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"

        // From API 29 the file goes through MediaStore with a RELATIVE_PATH instead of a direct
        // file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Route images to Pictures/ and videos to Movies/; everything else
            // goes to Downloads.
            val isImage = mime.startsWith("image/")
            val isVideo = mime.startsWith("video/")
            val (preferred, preferredDir) = when {
                isImage -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_PICTURES
                isVideo -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_MOVIES
                else -> MediaStore.Downloads.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_DOWNLOADS
            }
            return try {
                // Only an IllegalArgumentException triggers the retry in Downloads; other errors
                // propagate and fail the download.
                tryInsertToMediaStore(parentSub, context, fileName, mime, partFile, preferred, preferredDir)
            } catch (e: IllegalArgumentException) {
                // Fall back to Downloads if the preferred collection rejects the file.
                Log.w(TAG, "Preferred MediaStore collection rejected '$fileName' (${e.message}); falling back to Downloads")
                tryInsertToMediaStore(parentSub, context, fileName, mime, partFile, MediaStore.Downloads.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_DOWNLOADS)
            }
        }

        // Before API 29: write into the public Downloads directory, or into
        // app-specific storage if that fails.
        val publicBase = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // Used when writing to the public directory throws; getExternalFilesDir may return null,
        // hence the fallback to filesDir.
        val safeFallbackBase = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: File(context.filesDir, "downloads")
        val outFile = try {
            writeToBaseDir(parentSub, fileName, partFile, publicBase)
        } catch (e: Exception) {
            Log.w(TAG, "Public Downloads write failed on API ${Build.VERSION.SDK_INT}: ${e.message}; using app Downloads")
            writeToBaseDir(parentSub, fileName, partFile, safeFallbackBase)
        }
        // Asks the media scanner to index the new file so other apps can see it; no completion
        // callback is used.
        MediaScannerConnection.scanFile(context, arrayOf(outFile.absolutePath), arrayOf(mime), null)
        // The returned URI is null when getUriForFile throws for this path.
        val safeUri = try { FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", outFile) } catch (_: Exception) { null }
        return Pair(safeUri, outFile.absolutePath)
    }

    /**
     * Inserts a pending MediaStore row under baseDir/DrabeFen, plus parentSub when present, copies
     * the bytes and then clears IS_PENDING; it returns the row URI and that relative path joined
     * with the file name.
     */
    private fun tryInsertToMediaStore(parentSub: String, context: Context, fileName: String, mime: String, partFile: File, collection: Uri, baseDir: String): Pair<Uri, String> {
        val relDir = if (parentSub.isNotEmpty()) "$baseDir/DrabeFen/$parentSub" else "$baseDir/DrabeFen"
        // IS_PENDING=1 keeps the half-written item hidden from other apps until the update below
        // sets it to 0.
        val values = ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, fileName); put(MediaStore.MediaColumns.MIME_TYPE, mime); put(MediaStore.MediaColumns.RELATIVE_PATH, relDir); put(MediaStore.MediaColumns.IS_PENDING, 1) }
        val resolver = context.contentResolver
        val itemUri = resolver.insert(collection, values) ?: throw IllegalStateException("Không tạo được mục MediaStore cho $fileName")

        try {
            // Copy the part file into the new MediaStore entry, then clear the
            // pending flag; on failure the entry is deleted.
            val out = resolver.openOutputStream(itemUri) ?: throw IllegalStateException("Không mở được luồng ghi MediaStore cho $fileName")
            out.use {
                partFile.inputStream().use { input ->
                    input.copyTo(out, bufferSize = CHUNK_SIZE)
                }
            }
            values.clear(); values.put(MediaStore.MediaColumns.IS_PENDING, 0); resolver.update(itemUri, values, null, null)
            return Pair(itemUri, "$relDir/$fileName")
        } catch (e: Exception) {
            // Deleting the row on any failure avoids leaving an empty pending entry; the original
            // exception is then rethrown.
            try { resolver.delete(itemUri, null, null) } catch (_: Exception) {}
            throw e
        }
    }

    /**
     * Creates DrabeFen, plus parentSub when present, under base and copies the part file there,
     * overwriting any file with the same name.
     */
    private fun writeToBaseDir(parentSub: String, fileName: String, partFile: File, base: File): File {
        val targetDir = if (parentSub.isNotEmpty()) File(base, "DrabeFen/$parentSub") else File(base, "DrabeFen")
        // The mkdirs result is not checked; a failure shows up when the output stream is opened.
        targetDir.mkdirs()
        // Rejects a fileName that contains separators or resolves to "..", because the canonical
        // parent must equal targetDir.
        val outFile = requireDirectChild(targetDir, File(targetDir, fileName))
        partFile.inputStream().use { input ->
            FileOutputStream(outFile).use { output ->
                input.copyTo(output, bufferSize = CHUNK_SIZE)
            }
        }
        return outFile
    }

    // Ensures the resolved file sits directly inside the given directory.
    private fun requireDirectChild(dir: File, child: File): File {
        val base = dir.canonicalFile
        val target = child.canonicalFile
        // Example: dir "/c/transfers" and child name "a/b" resolve to the parent "/c/transfers/a",
        // which differs, so this throws; canonical paths also resolve symlinks before the
        // comparison.
        if (target.parentFile != base || target.name.isEmpty()) {
            throw IllegalStateException("Invalid file name: ${child.name}")
        }
        // Returns the child as given, not its canonical form.
        return child
    }

    /**
     * Gives a best-effort display name and size: file URIs that exist are read through File, and
     * others are queried for OpenableColumns. Size stays -1 when unknown, and the name falls back
     * to the last path segment, then to a timestamped name.
     */
    internal fun queryUriNameAndSize(context: Context, uri: Uri): Pair<String, Long> {
        var name = uri.lastPathSegment?.substringAfterLast('/') ?: "file_${System.currentTimeMillis()}"
        var size = -1L
        // A file URI whose path does not exist falls through to the resolver query.
        if (uri.scheme == "file") { val f = File(uri.path ?: ""); if (f.exists()) { return Pair(f.name, f.length()) } }
        context.contentResolver.query(uri, null, null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                val nameIdx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME); val sizeIdx = c.getColumnIndex(OpenableColumns.SIZE)
                if (nameIdx >= 0) { name = c.getString(nameIdx) ?: name }; if (sizeIdx >= 0 && !c.isNull(sizeIdx)) { size = c.getLong(sizeIdx) }
            }
        }
        return Pair(name, size)
    }

    // Single pass over the content:// stream: the digest and the exact byte count
    // are computed together.
    private fun computeUriSizeAndSha256(context: Context, uri: Uri): Pair<Long, String> {
        // Used for files up to 16 MiB or of unknown size; reading to the end gives the true size
        // even when the provider reported none. If openInputStream returns null, the result is
        // size 0 with the hash of empty input.
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(CHUNK_SIZE)
        var total = 0L
        context.contentResolver.openInputStream(uri)?.use { stream ->
            while (true) {
                val n = stream.read(buf)
                // The loop ends at end of stream (-1), and a zero-length read also ends it.
                if (n <= 0) break
                md.update(buf, 0, n)
                total += n
            }
        }
        return total to md.digest().joinToString("") { "%02x".format(Locale.US, it) }
    }

    /**
     * Hashes the whole part file of a resumed download after the transfer, since only downloads
     * that begin at offset 0 have a streaming digest; the result is lowercase hex like the other
     * digests.
     */
    private fun computeFileSha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(CHUNK_SIZE)
        file.inputStream().use { stream ->
            while (true) {
                val n = stream.read(buf)
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(Locale.US, it) }
    }
}
