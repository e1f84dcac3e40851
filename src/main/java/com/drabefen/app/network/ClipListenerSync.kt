/*
 * Pushes the current clipboard to the peer with force turned off.
 */
package com.drabefen.app.network

internal suspend fun ConnectionService.syncClipboardOnListen() {
    sendCurrentClipboard(false)
}
