/*
 * Uploads a list of URIs in order under one new transfer id. The copyToClipboard flag is passed to
 * every upload.
 */
package com.drabefen.app.transfer

import android.content.Context
import android.net.Uri
import java.util.UUID
import javax.net.ssl.SSLContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun uploadUris(
    uris: List<Uri>,
    context: Context,
    sslContext: SSLContext,
    hostIp: String,
    dataPort: Int,
    authToken: String,
    copyToClipboard: Boolean
) {
    val transferId = UUID.randomUUID().toString()
    val total = uris.size
    for ((index, uri) in uris.withIndex()) {
        coroutineContext.ensureActive()
        val (name, size) = FileTransferManager.queryUriNameAndSize(context, uri)
        // The display name is passed as the relative path too, so every file is sent at the top
        // level.
        FileTransferManager.uploadSingleUri(
            context, sslContext, hostIp, dataPort, authToken,
            transferId, uri, name, name, size, copyToClipboard, index, total
        )
    }
}
