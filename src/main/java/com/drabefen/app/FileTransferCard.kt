/*
 * Draws one file-transfer entry as a Compose card and lets the user open a completed received
 * file. The card shows a direction icon, the path, and a status line built from formatBytes plus
 * optional speed and SHA-256 markers. It also shows an open button, a progress bar, and an error
 * or saved-path line. The button calls startSavedFile, which hands the file's URI to another app
 * through a view intent.
 */
package com.drabefen.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.drabefen.app.transfer.FileTransferItem
import com.drabefen.app.ui.AppIcons
import java.util.Locale

/**
 * The bar shows the caller's progress value as given; it is not derived from the item's byte
 * counts.
 */
@Composable
fun FileTransferCard(
        item: FileTransferItem,
        context: Context,
        progress: Float
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Row(
                    Modifier.weight(1f),
                    Arrangement.spacedBy(6.dp),
                    Alignment.CenterVertically
            ) {
                Icon(
                        imageVector =
                                if (item.direction == "send") {
                                    AppIcons.arrowUpward
                                } else {
                                    AppIcons.arrowDownward
                                },
                        contentDescription = null,
                        tint =
                                if (item.direction == "send") {
                                    Color(0xFF60A5FA)
                                } else {
                                    Color(0xFF4ADE80)
                                }
                )
                Column {
                    Text(item.relativePath, fontWeight = FontWeight.Medium, maxLines = 1)
                    // The speed stays empty unless speedMbps is positive; 12.345 becomes " • 12.3
                    // MB/s", and Locale.US keeps the dot as decimal separator.
                    val speedText =
                            if (item.speedMbps > 0) {
                                String.format(Locale.US, " • %.1f MB/s", item.speedMbps)
                            } else {
                                ""
                            }
                    val verifiedText = if (item.sha256Verified) " • SHA-256 OK" else ""
                    // The text stays the same when an error exists; only its tint switches to the
                    // error color.
                    Text(
                            "${formatBytes(item.bytesTransferred)} / ${formatBytes(item.totalBytes)}$speedText$verifiedText",
                            color =
                                    if (item.error != null) Color(0xFFFCA5A5)
                                    else Color(0xFF94A3B8),
                            style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            // The button appears only for completed items with a URI; startSavedFile also returns
            // early if the URI is null.
            if (item.status == "completed" && item.savedUri != null) {
                OutlinedButton(onClick = { context.startSavedFile(item) }) {
                    Text("Mở")
                }
            }
        }
        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
        // An error takes precedence, so a completed item with an error never shows its saved path.
        if (item.error != null) {
            Text("Lỗi: ${item.error}", color = Color(0xFFFCA5A5), style = MaterialTheme.typography.bodySmall)
        } else if (item.savedDisplayPath != null && item.status == "completed") {
            Text(
                    "Đã lưu: ${item.savedDisplayPath}",
                    color = Color(0xFF86EFAC),
                    style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/** Human-readable size in B, KB, MB or GB (Locale.US, like the speed text). */
fun formatBytes(bytes: Long): String = when {
    // Each tier uses the next power of 1024: 1023 gives "1023 B", 1536 gives "1.5 KB", and
    // negative values fall into this first branch.
    bytes < 1024 -> "$bytes B"
    bytes < 1024L * 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
    bytes < 1024L * 1024 * 1024 -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024))
    else -> String.format(Locale.US, "%.2f GB", bytes / (1024.0 * 1024 * 1024))
}

/** Opens a received file with whatever app handles its MIME type. */
fun Context.startSavedFile(item: FileTransferItem) {
    val uri = item.savedUri ?: return
    val intent = Intent(Intent.ACTION_VIEW).apply {
        // If the resolver reports no MIME type, the wildcard lets any viewer offer to handle the
        // URI.
        setDataAndType(uri, contentResolver.getType(uri) ?: "*/*")
        // The read grant lets the receiving app open the content URI, and NEW_TASK lets the launch
        // work when this Context is not an Activity.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // If no installed app can handle the intent, a short toast appears instead of the exception
    // escaping.
    try {
        startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(this, "Không có ứng dụng nào mở được tệp này", Toast.LENGTH_SHORT).show()
    }
}
