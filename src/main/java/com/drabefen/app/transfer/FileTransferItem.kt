/*
 * Describes one file's transfer progress and outcome as an immutable value.
 */
package com.drabefen.app.transfer

import android.net.Uri

/**
 * Every field is a val, so changes need copy(), which keeps the original timestamp.
 */
data class FileTransferItem(
    val fileId: String,
    val transferId: String,
    val direction: String,
    val fileName: String,
    val relativePath: String,
    val bytesTransferred: Long,
    val totalBytes: Long,
    val speedMbps: Float = 0f,
    val status: String = "pending",
    val sha256Verified: Boolean = false,
    val savedUri: Uri? = null,
    val savedDisplayPath: String? = null,
    val error: String? = null,
    val timestamp: Long = System.currentTimeMillis()
)
