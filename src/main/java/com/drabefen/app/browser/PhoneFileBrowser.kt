/*
 * Builds JSON listings for a phone file browser that mixes virtual MediaStore collections with
 * real folders under external storage. listDirectory is the entry point: it maps a requested path
 * to the root menu, a MediaStore query or a filesystem listing. It returns the resolved path with
 * a JSONArray whose entries all share the keys name, path, isDir, size, modifiedMs and mime. Image
 * entries may also carry a base64 JPEG thumbnail, made from a content URI or from a file.
 * Free-form paths must pass isPathAllowed before listing, and the object keeps no mutable state
 * between calls.
 */
package com.drabefen.app.browser

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Size
import android.webkit.MimeTypeMap
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Trình duyệt file trên điện thoại: MediaStore (ảnh/video) + hệ thống file.
 *
 * **Bảo mật:** Với đường dẫn hệ thống file, chỉ cho phép trong vùng [Environment.getExternalStorageDirectory].
 */
object PhoneFileBrowser {

    /**
     * Thumbnail budget per listing call, counted apart from entries, so of 60 newest images only
     * the first 24 get thumbnails.
     */
    private const val MAX_THUMBS = 24
    /**
     * Row cap for MediaStore results; the filesystem listing takes twice this (120) children
     * before hidden names are dropped.
     */
    private const val MAX_MEDIA_ITEMS = 60

    /**
     * Đường dẫn phải nằm trong bộ nhớ ngoài.
     */
    fun isPathAllowed(rawPath: String): Boolean {
        return try {
            val allowedRoot = Environment.getExternalStorageDirectory().canonicalFile
            // canonicalFile resolves symlinks and "..", so a path like root/../../data
            // canonicalizes outside the root and is rejected.
            val target = File(rawPath).canonicalFile
            val rootPath = allowedRoot.path.trimEnd('/')
            // Matching on "$rootPath/" rather than a bare prefix keeps a sibling such as
            // "/storage/emulated/0abc" from passing for root "/storage/emulated/0"; trimEnd avoids
            // a doubled slash.
            target.path == rootPath || target.path.startsWith("$rootPath/")
        } catch (_: Exception) {
            // Any failure while resolving the path counts as not allowed.
            false
        }
    }

    /**
     * Liệt kê thư mục hoặc mục ảo: ROOT, MEDIA:IMAGES, MEDIA:VIDEOS, MEDIA:DOWNLOADS.
     */
    fun listDirectory(context: Context, requestedPath: String): Pair<String, JSONArray> {
        // Blank input falls back to the root menu. The pair's first value is the path the caller
        // should treat as current: the virtual key for MEDIA entries, otherwise an absolute path.
        val path = requestedPath.trim().ifEmpty { "ROOT" }
        when (path) {
            "ROOT" -> {
                // Trả về danh sách các mục chính
                return "ROOT" to buildRootEntries()
            }
            "MEDIA:IMAGES" -> {
                val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                // Only the image collection asks for thumbnails; the default MIME fills in rows
                // whose MIME_TYPE is null.
                return "MEDIA:IMAGES" to queryMediaStore(context, uri, "image/jpeg", true)
            }
            "MEDIA:VIDEOS" -> {
                val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                return "MEDIA:VIDEOS" to queryMediaStore(context, uri, "video/mp4", false)
            }
            "MEDIA:DOWNLOADS" -> {
                // MediaStore.Downloads needs Android Q; older versions list the public Downloads
                // folder directly, so a real absolute path is returned instead of the virtual key.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI
                    return "MEDIA:DOWNLOADS" to queryMediaStore(context, uri, "application/octet-stream", false)
                } else {
                    @Suppress("DEPRECATION")
                    val dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    return dl.absolutePath to listFileSystem(dl)
                }
            }
            else -> {
                if (!isPathAllowed(path)) {
                    throw SecurityException("Truy cập bị từ chối: đường dẫn nằm ngoài bộ nhớ lưu trữ được phép")
                }
                // Listing the canonical file means the returned path is already resolved, even if
                // the request held symlinks or "..".
                val dir = File(path).canonicalFile
                return dir.absolutePath to listFileSystem(dir)
            }
        }
    }

    /**
     * Three virtual entries come first, then only those of the six named folders that exist as
     * directories.
     */
    private fun buildRootEntries(): JSONArray {
        val arr = JSONArray()

        // Thêm các thư mục ảo (MediaStore)
        addVirtual(arr, "📸 Ảnh & Camera (Gallery)", "MEDIA:IMAGES")
        addVirtual(arr, "🎬 Video (Gallery)", "MEDIA:VIDEOS")
        addVirtual(arr, "📥 Tải xuống (Downloads)", "MEDIA:DOWNLOADS")

        // Thêm các thư mục thực trên thẻ nhớ
        val sdcard = Environment.getExternalStorageDirectory()
        val realDirs = listOf("Download", "DCIM", "Pictures", "Documents", "Movies", "Music")
        realDirs.forEach { name ->
            val f = File(sdcard, name)
            if (f.exists() && f.isDirectory) {
                val obj = JSONObject().apply {
                    put("name", "📁 $name")
                    put("path", f.absolutePath)
                    put("isDir", true)
                    put("size", 0)
                    put("modifiedMs", f.lastModified())
                    put("mime", "inode/directory")
                }
                arr.put(obj)
            }
        }
        return arr
    }

    private fun addVirtual(arr: JSONArray, name: String, path: String) {
        val obj = JSONObject().apply {
            put("name", name)
            put("path", path)
            put("isDir", true)
            put("size", 0)
            // Virtual entries have no real timestamp, so modifiedMs is the time of the call.
            put("modifiedMs", System.currentTimeMillis())
            put("mime", "inode/directory")
        }
        arr.put(obj)
    }

    private fun queryMediaStore(
        context: Context,
        collection: Uri,
        defaultMime: String,
        withThumbs: Boolean
    ): JSONArray {
        val arr = JSONArray()
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.MIME_TYPE
        )

        // On R and later the Bundle applies limit and newest-first sort; older versions only sort,
        // and the loop's count check enforces the limit. A thrown query or null cursor yields an
        // empty array.
        val cursor: Cursor = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val args = Bundle().apply {
                    putInt(ContentResolver.QUERY_ARG_LIMIT, MAX_MEDIA_ITEMS)
                    putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, arrayOf(MediaStore.MediaColumns.DATE_MODIFIED))
                    putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING)
                }
                context.contentResolver.query(collection, projection, args, null)
            } else {
                context.contentResolver.query(
                    collection,
                    projection,
                    null,
                    null,
                    "${MediaStore.MediaColumns.DATE_MODIFIED} DESC"
                )
            }
        } catch (_: Exception) {
            null
        } ?: return arr

        // Lỗi khi đọc cursor: trả về những mục đã đọc được
        try {
            // use closes the cursor even if reading fails; the outer catch then returns the rows
            // already added.
            cursor.use { c ->
                val idCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                val nameCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                val sizeCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
                val modCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
                val mimeCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
                var thumbCount = 0
                var count = 0
                while (c.moveToNext() && count < MAX_MEDIA_ITEMS) {
                    val id = c.getLong(idCol)
                    val name = c.getString(nameCol) ?: "file_$id"
                    val size = c.getLong(sizeCol)
                    // DATE_MODIFIED is in seconds; 1700000000 becomes 1700000000000 ms, matching
                    // File.lastModified in filesystem entries.
                    val modMs = c.getLong(modCol) * 1000L
                    val mime = c.getString(mimeCol) ?: defaultMime
                    val contentUri = ContentUris.withAppendedId(collection, id)
                    var thumb: String? = null
                    if (withThumbs && thumbCount < MAX_THUMBS) {
                        thumb = createThumbBase64(context, contentUri)
                        // The counter rises even when no thumbnail comes back, so failed decodes
                        // still use up the budget.
                        thumbCount++
                    }
                    val obj = JSONObject().apply {
                        put("name", name)
                        // path holds the display name, not a filesystem path; contentUri is what
                        // identifies the item.
                        put("path", name)
                        put("isDir", false)
                        put("size", size)
                        put("modifiedMs", modMs)
                        put("mime", mime)
                        put("contentUri", contentUri.toString())
                        if (thumb != null) put("thumbBase64", thumb)
                    }
                    arr.put(obj)
                    count++
                }
            }
        } catch (_: Exception) {
        }
        return arr
    }

    private fun listFileSystem(dir: File): JSONArray {
        val arr = JSONArray()
        // Directories sort first, then newest first within each group. listFiles gives null for an
        // unreadable or non-directory path, which returns an empty array.
        val children = dir.listFiles()?.sortedWith(
            compareByDescending<File> { it.isDirectory }.thenByDescending { it.lastModified() }
        ) ?: return arr

        var thumbCount = 0
        for (f in children.take(MAX_MEDIA_ITEMS * 2)) {
            // Hidden names are skipped after the take, so they still use up the 120 slots.
            if (f.name.startsWith(".")) continue

            val ext = f.extension.lowercase()
            val mime = if (f.isDirectory) {
                "inode/directory"
            } else {
                // Missing or unknown extensions fall back to application/octet-stream.
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
            }

            var thumb: String? = null
            // As with MediaStore rows, a failed decode still counts toward MAX_THUMBS.
            if (!f.isDirectory && mime.startsWith("image/") && thumbCount < MAX_THUMBS) {
                thumb = createFileThumbBase64(f)
                thumbCount++
            }

            val obj = JSONObject().apply {
                put("name", f.name)
                put("path", f.absolutePath)
                put("isDir", f.isDirectory)
                put("size", if (f.isDirectory) 0L else f.length())
                put("modifiedMs", f.lastModified())
                put("mime", mime)
                if (!f.isDirectory) put("contentUri", Uri.fromFile(f).toString())
                if (thumb != null) put("thumbBase64", thumb)
            }
            arr.put(obj)
        }
        return arr
    }

    private fun createThumbBase64(context: Context, uri: Uri): String? {
        return try {
            val bitmap: Bitmap? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    // Any failure of the system thumbnail loader falls back to decoding the stream
                    // by hand.
                    context.contentResolver.loadThumbnail(uri, Size(128, 128), null)
                } catch (_: Exception) {
                    decodeSampledStreamThumb(context, uri)
                }
            } else {
                decodeSampledStreamThumb(context, uri)
            }
            // This return leaves the whole function with null, so the entry simply has no
            // thumbnail.
            if (bitmap == null) return null
            val baos = ByteArrayOutputStream()
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 65, baos)
            } finally {
                // The bitmap is used only for this encode, so it is recycled right away, even if
                // compress throws.
                bitmap.recycle()
            }
            Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
        } catch (_: Throwable) {
            null
        }
    }

    private fun decodeSampledStreamThumb(context: Context, uri: Uri): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The first pass reads only dimensions and uses up the stream, so a second stream is
        // opened for the real decode.
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
        // The sample size aims for about 128 px on the long side: 4000x3000 gives 31, which
        // BitmapFactory rounds down to 16, giving 250x187; images under 128 px use 1.
        opts.inSampleSize = (maxOf(opts.outWidth, opts.outHeight) / 128).coerceAtLeast(1)
        opts.inJustDecodeBounds = false
        return context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
    }

    /**
     * Same two-pass sampled decode as decodeSampledStreamThumb, but read from a file path, with
     * the JPEG and base64 encoding done here.
     */
    private fun createFileThumbBase64(file: File): String? {
        return try {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, opts)
            if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
            opts.inSampleSize = (maxOf(opts.outWidth, opts.outHeight) / 128).coerceAtLeast(1)
            opts.inJustDecodeBounds = false
            val bmp = BitmapFactory.decodeFile(file.absolutePath, opts) ?: return null
            val baos = ByteArrayOutputStream()
            try {
                bmp.compress(Bitmap.CompressFormat.JPEG, 65, baos)
            } finally {
                bmp.recycle()
            }
            Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
        } catch (_: Throwable) {
            null
        }
    }
}
