/*
 * Closes the given TLS socket, ignoring any exception the close throws.
 */
package com.drabefen.app.network

import javax.net.ssl.SSLSocket

internal suspend fun closeSocketQuietly(oldSock: SSLSocket) {
    try { oldSock.close() } catch (_: Exception) { /* ignored */ }
}
