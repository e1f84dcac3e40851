/*
 * Quick Settings tile that reads ConnectionService.uiState each time it starts listening or is
 * tapped. When connected, a tap asks the service to send the clipboard with force on and shows a
 * toast with the outcome. When not connected, a tap opens MainActivity and collapses the panel.
 * refreshTile maps the state onto the tile's state and label, and on Android Q and later its
 * subtitle.
 */
package com.drabefen.app.network

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.widget.Toast
import com.drabefen.app.MainActivity

/**
 * QS tile: gửi clipboard hiện tại lên PC khi đã kết nối; khi chưa kết nối thì mở app.
 */
class DrabeFenTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        refreshTile()
    }

    override fun onClick() {
        super.onClick()
        val st = ConnectionService.uiState.value
        if (st.connected) {
            // The callback gets whether anything was sent. The toast uses the server name captured
            // at tap time, with "PC" as the fallback.
            ConnectionService.triggerClipboardSyncFromExtension(force = true) { sent ->
                val msg = if (sent) {
                    "Đã gửi Clipboard sang ${st.serverName ?: "PC"}"
                } else {
                    "Clipboard trống hoặc Android chặn đọc nền — hãy mở DrabeFen để gửi"
                }
                Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
            }
            // Runs right away, before the send result comes back.
            refreshTile()
        } else {
            val activityIntent = Intent(this, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // From Android 14 the Intent overload is deprecated, so a PendingIntent is passed, and
            // it must be marked immutable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val pi = PendingIntent.getActivity(this, 10, activityIntent, PendingIntent.FLAG_IMMUTABLE)
                startActivityAndCollapse(pi)
            } else {
                @Suppress("DEPRECATION")
                startActivityAndCollapse(activityIntent)
            }
        }
    }

    private fun refreshTile() {
        // qsTile is null when the tile isn't bound, so there is nothing to update.
        val tile = qsTile ?: return
        val st = ConnectionService.uiState.value
        if (st.connected) {
            tile.state = Tile.STATE_ACTIVE
            tile.label = "Gửi Clip → PC"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Any transport other than "usb" is shown as Wi-Fi.
                val via = if (st.transport == "usb") "USB" else "Wi-Fi"
                tile.subtitle = (st.serverName ?: "PC") + " ($via)"
            }
        } else {
            tile.state = Tile.STATE_INACTIVE
            tile.label = "DrabeFen"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                tile.subtitle = "Chạm để kết nối"
            }
        }
        tile.updateTile()
    }
}
