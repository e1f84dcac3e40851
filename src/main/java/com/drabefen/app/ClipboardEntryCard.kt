/*
 * Renders one clipboard entry as a card inside a column: a header row with the source device, a
 * kind label and copy, pin and delete buttons, then a body with the text or the image size. Copy
 * writes entry.text to the system clipboard as plain text. Pin and delete go to
 * ClipboardSyncManager by entry id. The card keeps no state of its own, so what it shows changes
 * only when it is given an updated entry.
 */
package com.drabefen.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.drabefen.app.clipboard.ClipboardEntry
import com.drabefen.app.clipboard.ClipboardSyncManager

@Composable
fun ColumnScope.ClipboardEntryCard(entry: ClipboardEntry, context: Context) {
    Column(modifier = Modifier.padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Any kind other than "image" gets the text label here. The body below shows text only
            // when kind is "text" and text is non-null.
            Text(
                text = entry.sourceDevice + " • " + if (entry.kind == "image") "Hình ảnh" else "Văn bản",
                color = Color(0xFF94A3B8),
                style = MaterialTheme.typography.labelSmall
            )
            Row(verticalAlignment = Alignment.Top) {
                // A null entry.text copies an empty string, so copying an image entry sets an
                // empty plain-text clip rather than image data.
                IconButton(onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("clipboard", entry.text ?: ""))
                }) {
                    Icon(Icons.Default.ContentCopy, contentDescription = null)
                }
                // Pinning goes by id, so the star changes only once the entry passed in has
                // changed.
                IconButton(onClick = { ClipboardSyncManager.togglePinned(entry.id) }) {
                    // The icon reflects entry.pinned at composition time.
                    if (entry.pinned) Icon(Icons.Default.Star, contentDescription = null)
                    else Icon(Icons.Default.StarBorder, contentDescription = null)
                }
                // Removal is done by id in the sync manager; this card does not drop itself.
                IconButton(onClick = { ClipboardSyncManager.remove(entry.id) }) {
                    Icon(Icons.Default.Delete, contentDescription = null)
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        // Image entries, and text entries whose text is null, fall to the else branch.
        if (entry.kind == "text" && entry.text != null) {
            Text(entry.text, maxLines = 4)
        } else {
            // Missing dimensions print as 0; for example, width 640 with a null height shows
            // 640x0.
            Text(
                "[Hình ảnh ${entry.width ?: 0}x${entry.height ?: 0}]",
                color = Color(0xFF60A5FA)
            )
        }
    }
}
