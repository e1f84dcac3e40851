/*
 * Immutable clipboard item: text, base64 PNG and image path are all optional, alongside required
 * hash, timestamp and source device.
 */
package com.drabefen.app.clipboard

data class ClipboardEntry(
    val id: String,
    val kind: String,
    val text: String? = null,
    val base64Png: String? = null,
    val imageFilePath: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val hash: String,
    val timestamp: Long,
    val sourceDevice: String,
    val pinned: Boolean = false
)
