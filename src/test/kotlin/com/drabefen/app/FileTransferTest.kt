/*
 * Tests file transfer in both directions between the phone and the PC side, and the PC's browsing
 * and pulling of phone files. Two content providers are registered for this: MediaStandIn under
 * MediaStore's authority media, and TreeStandIn under tree.test. MediaStandIn keeps rows in a list
 * and their bytes in files, and TreeStandIn serves a folder as a document tree keyed by path. Both
 * hand their streams to Robolectric's shadow ContentResolver through streams. setUpProviders
 * connects before each test. Tests then start sends through ConnectionService actions or receives
 * through offers and requests from pc. They check FileTransferManager.transfers, the uploads
 * recorded in pc and the frames sent back.
 */
package com.drabefen.app

import android.app.Application
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract
import android.provider.MediaStore.MediaColumns
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.drabefen.app.network.ConnectionService
import com.drabefen.app.transfer.FileTransferItem
import com.drabefen.app.transfer.FileTransferManager
import com.drabefen.stubs.OutgoingFile
import java.io.File
import javax.net.ssl.SSLContext
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Serves [uri]'s bytes from [file]: a provider's openFile needs ParcelFileDescriptor, which Robolectric can only close
 *  with java.io opened to it (JDK 17), so the streams are registered with the shadow resolver instead. */
private fun streams(uri: Uri, file: File, write: Boolean = false) =
    shadowOf(RuntimeEnvironment.getApplication().contentResolver).run {
        // A supplier is registered, so each open of the URI gets a new stream over the file; with
        // write, output goes to the same file, which is how inserted media rows get their bytes.
        registerInputStreamSupplier(uri) { file.inputStream() }
        if (write) registerOutputStreamSupplier(uri) { file.outputStream() }
    }

/** The host's MediaStore (Robolectric has none), stand-in: rows in memory, bytes in files under the app's files dir. */
class MediaStandIn : ContentProvider() {
    /**
     * collection holds the insert URI as text and is what a collection query compares against;
     * file holds the row's bytes.
     */
    class Row(val id: Long, val collection: String, val name: String, val mime: String, val relPath: String, val file: File)
    val rows = mutableListOf<Row>()
    /**
     * A URI ending in a numeric id selects that row; a collection URI, whose last segment is not a
     * number, gives null.
     */
    private fun row(uri: Uri) = uri.lastPathSegment?.toLongOrNull()?.let { id -> rows.first { it.id == id } }
    override fun onCreate() = true
    /**
     * A missing RELATIVE_PATH is treated as empty. An empty file is created at media/<relative
     * path>/<name> under filesDir.
     */
    override fun insert(uri: Uri, v: ContentValues?): Uri {
        val rel = v!!.getAsString(MediaColumns.RELATIVE_PATH) ?: ""
        val name = v.getAsString(MediaColumns.DISPLAY_NAME)
        val file = File(context!!.filesDir, "media/$rel/$name").apply { parentFile!!.mkdirs(); createNewFile() }
        // The id is rows.size + 1 both in the returned URI and in the new row, since both are
        // computed before the row is added. Ids therefore run 1, 2, 3 in insert order across all
        // collections; for example a second insert into Downloads returns its collection URI with
        // /2 appended.
        return ContentUris.withAppendedId(uri, rows.size + 1L).also {
            rows += Row(rows.size + 1L, uri.toString(), name, v.getAsString(MediaColumns.MIME_TYPE), rel, file)
            streams(it, file, write = true)
        }
    }
    /**
     * A row URI lists that one row, and any other URI lists every row whose collection equals it.
     * Without a projection the columns are only name and size. RowBuilder.add by column name drops
     * values for columns outside the projection, and DATE_MODIFIED is given in seconds.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(p ?: arrayOf(MediaColumns.DISPLAY_NAME, MediaColumns.SIZE)).apply {
            (row(uri)?.let(::listOf) ?: rows.filter { it.collection == uri.toString() }).forEach {
                newRow().add(MediaColumns._ID, it.id).add(MediaColumns.DISPLAY_NAME, it.name).add(MediaColumns.SIZE, it.file.length())
                    .add(MediaColumns.DATE_MODIFIED, it.file.lastModified() / 1000).add(MediaColumns.MIME_TYPE, it.mime)
            }
        }
    /**
     * Gives the mime type stored at insert for a row URI, and null for a collection.
     */
    override fun getType(uri: Uri) = row(uri)?.mime
    /**
     * Reports one row changed without changing anything.
     */
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 1
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}

/** A document tree over a plain folder: the document id is the file's path. */
class TreeStandIn : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(p ?: arrayOf(Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE)).apply {
            // The document id taken from the URI is used directly as a file path.
            val f = File(DocumentsContract.getDocumentId(uri))
            // A URI ending in children lists the folder's files, each with a document URI built
            // under the same tree; any other URI describes the file itself.
            val docs = if (uri.lastPathSegment != "children") listOf(f to uri)
                else f.listFiles()!!.map { it to DocumentsContract.buildDocumentUriUsingTree(uri, it.path) }
            for ((it, docUri) in docs) {
                // Streams are registered during the query, so a document's bytes become readable
                // once a query has returned it.
                streams(docUri, it)
                newRow().add(Document.COLUMN_DOCUMENT_ID, it.path).add(Document.COLUMN_DISPLAY_NAME, it.name).add(Document.COLUMN_SIZE, it.length())
                    .add(Document.COLUMN_MIME_TYPE, if (it.isDirectory) Document.MIME_TYPE_DIR else "text/plain")
            }
        }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class FileTransferTest : PhoneWithPc() {
    @get:Rule val compose = createComposeRule()
    private lateinit var media: MediaStandIn

    @Before
    fun setUpProviders() {
        // The media authority is MediaStore's, so MediaStore content URIs used by the app resolve
        // to this provider; connectAndWait runs after both providers exist.
        media = Robolectric.setupContentProvider(MediaStandIn::class.java, "media")
        Robolectric.setupContentProvider(TreeStandIn::class.java, "tree.test")
        connectAndWait()
    }

    private fun item(pred: (FileTransferItem) -> Boolean) = FileTransferManager.transfers.value.firstOrNull(pred)
    /**
     * Waits up to 20 s for a transfer that matches pred and then returns it.
     */
    private fun awaitItem(what: String, pred: (FileTransferItem) -> Boolean): FileTransferItem {
        waitUntil(20_000, what) { item(pred) != null }
        return item(pred)!!
    }
    private fun file(dir: File, name: String, text: String) = File(dir, name).apply { parentFile!!.mkdirs(); writeText(text) }
    /**
     * Gives the text of the upload whose relativePath is rel, or null if no such upload has
     * arrived.
     */
    private fun uploaded(rel: String) = pc.uploads.firstOrNull { it.relativePath == rel }?.file?.readText()

    @Test
    fun sendsFilesFromClipDataAndUrisExtra() {
        val a = file(ctx.cacheDir, "clip-a.txt", "alpha")
        val b = file(ctx.cacheDir, "list-b.txt", "beta")
        // One file comes through ClipData and one through EXTRA_URIS, and both are sent;
        // EXTRA_COPY_TO_CLIPBOARD appears as copyToClipboard in each upload header.
        command(ConnectionService.ACTION_SEND_URIS) {
            clipData = ClipData.newRawUri("", Uri.fromFile(a))
            putStringArrayListExtra(ConnectionService.EXTRA_URIS, arrayListOf(Uri.fromFile(b).toString()))
            putExtra(ConnectionService.EXTRA_COPY_TO_CLIPBOARD, true)
        }
        waitUntil(20_000, "two uploads") { pc.uploads.size == 2 }
        assertEquals("alpha", uploaded("clip-a.txt"))
        assertEquals("beta", uploaded("list-b.txt"))
        // Each upload must be verified by the PC and must also reach completed with sha256Verified
        // on the phone, matched through the fileId in its header.
        for (up in pc.uploads) {
            assertTrue(up.verified && up.header.getBoolean("copyToClipboard"))
            awaitItem("${up.relativePath} completed") {
                it.fileId == up.header.getString("fileId") && it.status == "completed" && it.sha256Verified
            }
        }
    }

    @Test
    fun sendsFolderTreeUnderItsName() {
        val root = File(ctx.cacheDir, "Album").apply { mkdirs() }
        file(root, "a.txt", "top")
        file(root, "sub/b.txt", "nested")
        command(ConnectionService.ACTION_SEND_FOLDER_URI) {
            // The tree's document id is the folder path that TreeStandIn lists. Relative paths
            // keep the folder name Album as their first segment, down to the nested subfolder.
            putExtra(ConnectionService.EXTRA_TREE_URI, DocumentsContract.buildTreeDocumentUri("tree.test", root.path).toString())
        }
        waitUntil(20_000, "folder uploaded") { pc.uploads.size == 2 }
        assertEquals("top", uploaded("Album/a.txt"))
        assertEquals("nested", uploaded("Album/sub/b.txt"))
    }

    @Test
    fun receivesOfferedFilesIntoMediaStoreAndOpensThem() {
        // One file carries the relative path Docs/note.txt and one has none; the returned offer
        // lists their fileIds in that order.
        val offer = pc.offerFiles(listOf(OutgoingFile("note.txt", "hello".toByteArray(), "Docs/note.txt"),
            OutgoingFile("pic.png", byteArrayOf(1, 2, 3))))
        val ids = (0 until 2).map { offer.getJSONArray("files").getJSONObject(it).getString("fileId") }
        val done = ids.map { id -> awaitItem("$id saved") { it.fileId == id && it.status == "completed" } }
        val (note, pic) = listOf("note.txt", "pic.png").map { n -> media.rows.single { it.name == n } }
        // The text file is saved under Download/DrabeFen with its Docs folder kept, and the .png
        // name goes under Pictures/DrabeFen, even though its three bytes are not a real PNG.
        assertEquals("Download/DrabeFen/Docs" to "hello", note.relPath to note.file.readText())
        assertEquals("Pictures/DrabeFen" to listOf<Byte>(1, 2, 3), pic.relPath to pic.file.readBytes().toList())
        // For each file the phone reports completed back to the PC in a file_progress frame.
        ids.forEach { id -> awaitPcFrame("file_progress") { it.getString("fileId") == id && it.getString("status") == "completed" } }

        compose.setContent { FileTransferCard(done[0], ctx, 1f) }
        // The card's open button starts ACTION_VIEW on the saved URI, with the type that
        // MediaStandIn.getType returns from the row's stored mime.
        compose.onNodeWithText("Mở").performClick()
        val started = shadowOf(ctx as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(done[0].savedUri, started.data)
        assertEquals("text/plain", started.type)
    }

    @Test
    fun failedDownloadsAndRefusedUploadEndFailedWithErrorAndTheRestGoOn() {
        // With trailerSha and corruptSha set, both files are expected to fail. Each ends failed
        // with an error on the phone and in file_progress.
        val offer = pc.offerFiles(listOf(OutgoingFile("bad1.bin", byteArrayOf(7)), OutgoingFile("bad2.bin", byteArrayOf(8))),
            trailerSha = true, corruptSha = true)
        for (i in 0 until 2) {
            val id = offer.getJSONArray("files").getJSONObject(i).getString("fileId")
            assertNotNull(awaitItem("$id failed") { it.fileId == id && it.status == "failed" }.error)
            awaitPcFrame("file_progress") { it.getString("fileId") == id && it.getString("status") == "failed" }
        }
        // MediaStandIn.delete removes nothing, so an empty rows list shows that no row was
        // inserted for the failed files.
        assertTrue(media.rows.isEmpty())

        // With refuseUploads set, the upload item fails with the refusal message and pc records no
        // upload.
        pc.refuseUploads = true
        command(ConnectionService.ACTION_SEND_URIS) { clipData = ClipData.newRawUri("", Uri.fromFile(file(ctx.cacheDir, "refused.txt", "x"))) }
        assertEquals("PC từ chối nhận file", awaitItem("upload refused") { it.fileName == "refused.txt" && it.status == "failed" }.error)
        assertTrue(pc.uploads.isEmpty())
    }

    @Test
    fun concurrentDownloadsMarkEachFailedFileAndGoOn() {
        // activeSslContext is private and is read by reflection so downloadOfferedFiles can be
        // called directly with the service's TLS context.
        val ssl = ConnectionService::class.java.getDeclaredField("activeSslContext").apply { isAccessible = true }.get(service.get())
        // Both fileIds are unknown to the PC, each with size 1.
        val files = JSONArray(listOf("gone-1", "gone-2").map { JSONObject().put("fileId", it).put("fileName", "$it.bin").put("size", 1L) })
        // The list is synchronized because the progress callback may be called from more than one
        // coroutine.
        val sent = java.util.Collections.synchronizedList(ArrayList<JSONObject>())
        runBlocking {
            // runBlocking returns only after the call has ended, so both failure items and both
            // progress frames can be checked right away.
            FileTransferManager.downloadOfferedFiles(ctx, ssl as SSLContext, "127.0.0.1", pc.dataPort, pc.issuedTokens.single(), "t-gone", files) { sent += it }
        }
        for (id in listOf("gone-1", "gone-2")) {
            // Each file is marked failed with the not-found error, and the call still returns
            // normally.
            assertEquals("Không tìm thấy file PC đã gửi", item { it.fileId == id && it.status == "failed" }?.error)
            assertTrue(sent.any { it.getString("fileId") == id && it.getString("status") == "failed" })
        }
    }

    private fun list(path: String): JSONObject {
        // The path doubles as reqId, so each response can be matched to its request.
        pc.send(JSONObject().put("type", "fs_list_req").put("reqId", path).put("path", path))
        return awaitPcFrame("fs_list_resp") { it.getString("reqId") == path }
    }
    private fun JSONObject.entries(key: String) = getJSONArray("entries").let { e -> (0 until e.length()).map { e.getJSONObject(it).getString(key) } }

    @Test
    fun pcBrowsesRootMediaAndFoldersUnderExternalStorageOnly() {
        val ext = Environment.getExternalStorageDirectory()
        file(ext, "Download/a.txt", "a")
        File(ext, "Download/Sub").mkdirs()
        ctx.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaColumns.DISPLAY_NAME, "clip.mp4"); put(MediaColumns.MIME_TYPE, "video/mp4")
        })
        // ROOT lists the media collections as MEDIA: paths, along with real folders such as
        // Download under external storage.
        assertTrue(list("ROOT").entries("path").containsAll(listOf("MEDIA:IMAGES", "MEDIA:VIDEOS", "MEDIA:DOWNLOADS", File(ext, "Download").path)))
        // The video inserted above is listed from MediaStandIn through the Video collection.
        assertEquals(listOf("clip.mp4"), list("MEDIA:VIDEOS").entries("name"))
        assertEquals(setOf("a.txt", "Sub"), list(File(ext, "Download").path).entries("name").toSet())
        // ext/.. lies outside external storage, so the reply carries an error and no entries.
        val outside = list(File(ext, "..").path)
        assertTrue(outside.has("error") && outside.getJSONArray("entries").length() == 0)
    }

    @Test
    fun pcPullsFilesUnderExternalStorageOrMediaOnly() {
        val ext = Environment.getExternalStorageDirectory()
        // secret sits in cacheDir, outside external storage, and both requests for it below must
        // be refused.
        val secret = file(ctx.cacheDir, "secret.txt", "secret")
        val allowed = file(ext, "Documents/pull.txt", "pulled")
        val mediaUri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaColumns.DISPLAY_NAME, "m.bin"); put(MediaColumns.MIME_TYPE, "application/octet-stream")
        })!!
        ctx.contentResolver.openOutputStream(mediaUri)!!.use { it.write("media".toByteArray()) }
        fun pull(path: String = "", contentUri: String = "") =
            pc.send(JSONObject().put("type", "fs_pull_req").put("path", path).put("contentUri", contentUri))
        pull(path = File(ext, secret.relativeTo(ext).path).path) // ext/../..: outside once resolved
        // A document URI for the same secret file, served by the tree provider, is refused too.
        pull(contentUri = DocumentsContract.buildDocumentUri("tree.test", secret.path).toString())
        pull(path = allowed.path)
        pull(contentUri = mediaUri.toString())
        // The wait needs at least two uploads, and the exact count is checked afterwards.
        waitUntil(20_000, "two pulls") { pc.uploads.size >= 2 }
        assertEquals("pulled", uploaded("pull.txt"))
        assertEquals("media", uploaded("m.bin"))
        // The refused requests came first: by now an upload of theirs would have been started.
        assertTrue(pc.uploads.size == 2 && item { it.fileName == secret.name } == null)
    }

    @Test
    fun clearFinishedKeepsOnlyPendingAndTransferring() {
        listOf("pending", "transferring", "completed", "failed").forEach {
            // Four items are added, one for each status, with ids clear-<status>.
            FileTransferManager.upsert(FileTransferItem("clear-$it", "t", "send", "$it.txt", "$it.txt", 0, 1, status = it))
        }
        FileTransferManager.clearFinished()
        assertEquals(setOf("pending", "transferring"), FileTransferManager.transfers.value.map { it.status }.toSet())
        assertTrue(item { it.fileId == "clear-pending" } != null && item { it.fileId == "clear-transferring" } != null)
        // The two survivors are set to failed so that the second clearFinished removes them as
        // well.
        listOf("pending", "transferring").forEach { s -> FileTransferManager.update("clear-$s") { it.copy(status = "failed") } }
        FileTransferManager.clearFinished() // leaves no stray items to later tests
    }
}
