/*
 * Sends every file under a chosen folder tree. The tree is walked once, then each file is uploaded
 * in walk order under one new transfer id, with its index and the total count passed along.
 */
package com.drabefen.app.transfer

import android.content.Context
import android.net.Uri
import java.util.UUID
import javax.net.ssl.SSLContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/** Walk the folder tree, then upload each file under one transfer id. */
internal suspend fun uploadFolderTree(
    context: Context,
    treeUri: Uri,
    sslContext: SSLContext,
    hostIp: String,
    dataPort: Int,
    authToken: String
) {
    val walkedItems = FileTransferManager.walkFolderFast(context, treeUri)
    val transferId = UUID.randomUUID().toString()
    val total = walkedItems.size

    for ((index, item) in walkedItems.withIndex()) {
        coroutineContext.ensureActive()
        // A negative walked size means the size is unknown, so it is looked up from the URI
        // instead.
        val size = if (item.size >= 0) item.size else FileTransferManager.queryUriNameAndSize(context, item.uri).second
        FileTransferManager.uploadSingleUri(
            context, sslContext, hostIp, dataPort, authToken,
            transferId, item.uri, item.name, item.relPath, size, false, index, total
        )
    }
}
