/*
 * Sends the clipboard and, if a callback is given, posts the result to mainHandler.
 */
package com.drabefen.app.network

internal suspend fun ConnectionService.triggerClipboardSyncFromExtension(
    force: Boolean,
    onResult: ((Boolean) -> Unit)? = null
) {
    val sent = sendCurrentClipboard(force)
    onResult?.let { report -> mainHandler.post { report(sent) } }
}
