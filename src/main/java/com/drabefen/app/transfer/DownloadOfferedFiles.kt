/*
 * Downloads every file a peer offered, one after another. Each JSON entry is first registered with
 * FileTransferManager as a receive item in the transferring state, then fetched with
 * downloadSingleFile. A cancellation marks the item failed and is rethrown, so the loop ends. Any
 * other exception marks only that item failed, logs it and sends a failed progress message through
 * sendControlProgress before the next entry starts.
 */
package com.drabefen.app.transfer

import android.content.Context
import android.util.Log
import com.drabefen.app.protocol.Protocol
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject

/** Download each offered file in turn, reporting a failed file without stopping the rest. */
internal suspend fun downloadOfferedFiles(
    filesArray: JSONArray,
    transferId: String,
    context: Context,
    sslContext: SSLContext,
    hostIp: String,
    dataPort: Int,
    authToken: String,
    sendControlProgress: (JSONObject) -> Unit
) {
    for (i in 0 until filesArray.length()) {
        // Throws once the coroutine is cancelled, so no new entry starts after a cancel; it sits
        // outside the try, so it ends the loop directly.
        coroutineContext.ensureActive()
        // These reads sit outside the try, so an entry missing fileId, fileName or size throws a
        // JSONException out of the function, and the later entries are not processed.
        val fileObj = filesArray.getJSONObject(i)
        val fileId = fileObj.getString("fileId")
        val fileName = fileObj.getString("fileName")
        // When the entry has no relativePath, the plain file name is used as its path.
        val relativePath = fileObj.optString("relativePath", fileName)
        val fileSize = fileObj.getLong("size")
        val expectedSha = fileObj.optString("sha256", "")

        // The item is registered at 0 of size bytes before the download begins.
        FileTransferManager.upsert(
            FileTransferItem(
                fileId = fileId, transferId = transferId, direction = "receive",
                fileName = fileName, relativePath = relativePath,
                bytesTransferred = 0L, totalBytes = fileSize,
                status = "transferring"
            )
        )

        try {
            FileTransferManager.downloadSingleFile(
                context, sslContext, hostIp, dataPort, authToken,
                transferId, fileId, fileName, relativePath, fileSize, expectedSha, sendControlProgress
            )
        } catch (ce: CancellationException) {
            // This catch comes before the general Exception catch, because CancellationException
            // is itself an Exception and would otherwise be caught there.
            FileTransferManager.update(fileId) {
                it.copy(status = "failed", error = "Đã hủy do ngắt kết nối")
            }
            // Rethrowing passes cancellation on to the caller; without it the loop would go on to
            // the next file.
            throw ce
        } catch (e: Exception) {
            Log.e("DrabeFenTransfer", "Download failed for $relativePath: ${e.message}", e)
            FileTransferManager.update(fileId) {
                it.copy(status = "failed", error = e.message ?: "Lỗi tải file")
            }
            // The peer is told this file failed with 0 bytes transferred, and the loop continues
            // with the next entry.
            sendControlProgress(Protocol.fileProgress(transferId, fileId, 0L, fileSize, "failed", error = e.message))
        }
    }
}
