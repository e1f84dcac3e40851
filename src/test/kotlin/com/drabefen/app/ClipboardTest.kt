/*
 * Checks clipboard sync between the phone and a PC peer under Robolectric. Clips set on the phone
 * while connected go out as clipboard_text or clipboard_image frames. Clips that arrive from the
 * PC land on the system clipboard and in history without being echoed back. Service actions and
 * the Quick Settings tile send a clip again on request. ClipboardTest uses the connection helpers
 * of PhoneWithPc, and ClipboardCardTest renders one history card with Compose. Both read
 * ClipboardSyncManager.history, which is reached statically and so is shared by every test; each
 * test therefore tags its texts with a random suffix and filters on it instead of expecting an
 * empty history.
 */
package com.drabefen.app

import android.content.ClipData
import android.content.ClipboardManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.util.Base64
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import com.drabefen.app.clipboard.ClipboardEntry
import com.drabefen.app.clipboard.ClipboardSyncManager
import com.drabefen.app.network.ConnectionService
import com.drabefen.app.network.DrabeFenTileService
import com.drabefen.app.protocol.Protocol
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Proxy
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

private fun cm(ctx: Context) = ctx.getSystemService(ClipboardManager::class.java)
/**
 * Gives the text of the primary clip's first item, or null when there is no clip or that item
 * holds a URI instead of text, as the image clips in these tests do.
 */
private fun clipText(ctx: Context) = cm(ctx).primaryClip?.getItemAt(0)?.text?.toString()
private fun history() = ClipboardSyncManager.history.value

/**
 * Encodes a blank w by h ARGB bitmap as PNG to get real image bytes whose decoded size can be
 * checked; for example png(7, 5) decodes back to a bitmap of width 7 and height 5.
 */
private fun png(w: Int, h: Int): ByteArray = ByteArrayOutputStream().also {
    Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
}.toByteArray()

@RunWith(RobolectricTestRunner::class)
class ClipboardTest : PhoneWithPc() {
    // Eight-character random suffix placed in every text and file name of a test, so entries left
    // by other tests in the shared history and frame list can be told apart with endsWith(u).
    private val u = UUID.randomUUID().toString().take(8)

    private fun setClip(text: String) = cm(ctx).setPrimaryClip(ClipData.newPlainText("t", text))
    // Collects the text of each clipboard_text frame in pc.frames, in order; tests filter these by
    // suffix to count how often one of their clips was sent.
    private fun sentTexts() = pc.frames.filter { it.optString("type") == "clipboard_text" }.map { it.getString("text") }
    // from is a frame index: passing the count taken before an action makes the wait skip an
    // identical earlier frame, so a resend can be told apart from the first send.
    private fun awaitText(text: String, from: Int = 0) = awaitPcFrame("clipboard_text", from) { it.getString("text") == text }

    @Test
    fun clipChangeIsSentOnceWhileConnectedWithImagesAndHistory() {
        // This clip is set before connecting, and the final assertion shows it is never sent, so
        // only changes made while connected go out.
        setClip("offline $u")
        connectAndWait()
        setClip("hello $u")
        awaitText("hello $u")
        assertEquals("hello $u", history().first().text)

        // The PNG is written under cacheDir/clipboard so that getUriForFile with the app's
        // provider authority can map it to a content URI.
        val file = File(ctx.cacheDir, "clipboard/phone_$u.png").apply { parentFile!!.mkdirs(); writeBytes(png(7, 5)) }
        val uri = FileProvider.getUriForFile(ctx, "com.drabefen.app.fileprovider", file)
        cm(ctx).setPrimaryClip(ClipData("img", arrayOf("image/png"), ClipData.Item(uri)))
        val img = awaitPcFrame("clipboard_image")
        assertEquals(7 to 5, img.getInt("width") to img.getInt("height"))
        val bytes = Base64.decode(img.getString("base64Data"), Base64.DEFAULT)
        assertEquals(7, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)
        // The hash is the SHA-256 hex of the decoded PNG bytes, not of the Base64 text carried in
        // the frame.
        assertEquals(Protocol.sha256Hex(bytes), img.getString("hash"))
        assertEquals("image", history().first().kind)

        setClip("next $u")
        awaitText("next $u")
        // Exactly two suffixed texts are expected: the offline clip was not sent, neither text was
        // sent twice, and the image clip produced no text frame.
        assertEquals(listOf("hello $u", "next $u"), sentTexts().filter { it.endsWith(u) })
    }

    @Test
    fun sendOnceRuleAndForce() {
        setClip("once $u")
        // With force = false a clip is returned only on its first read, with its hash being
        // SHA-256 of the UTF-8 text. Reading the unchanged clip again gives null, force = true
        // returns it anyway, and an empty clipboard gives null even when forced.
        val first = ClipboardSyncManager.readCurrentClipboard(ctx, "phone", force = false)
        assertEquals(Protocol.sha256Hex("once $u".toByteArray()), first!!.hash)
        assertEquals(null, ClipboardSyncManager.readCurrentClipboard(ctx, "phone", force = false))
        assertEquals("once $u", ClipboardSyncManager.readCurrentClipboard(ctx, "phone", force = true)?.text)
        cm(ctx).clearPrimaryClip()
        assertEquals(null, ClipboardSyncManager.readCurrentClipboard(ctx, "phone", force = true))
    }

    @Test
    fun sendClipboardActionResendsTheSameClip() {
        connectAndWait()
        setClip("again $u")
        awaitText("again $u")
        // The frame count is taken before the command, so the wait accepts only a clipboard_text
        // frame sent after it.
        val from = pc.frameCount
        command(ConnectionService.ACTION_SEND_CLIPBOARD)
        awaitText("again $u", from)
    }

    @Test
    fun sendTextActionSendsAndCopiesTypedText() {
        connectAndWait()
        // ACTION_SEND_TEXT sends EXTRA_TEXT to the PC and also puts it on the phone's clipboard
        // and at the front of history.
        command(ConnectionService.ACTION_SEND_TEXT) { putExtra(ConnectionService.EXTRA_TEXT, "typed $u") }
        awaitText("typed $u")
        waitUntil(what = "clip set") { clipText(ctx) == "typed $u" }
        assertEquals("typed $u", history().first().text)
    }

    @Test
    fun pcClipsReachClipboardAndHistoryAndAreNotSentBack() {
        connectAndWait()
        // The sourceDevice carried by the PC's frame is kept on the history entry and checked
        // below.
        pc.send(JSONObject().put("type", "clipboard_text").put("text", "from pc $u").put("sourceDevice", "PC-$u"))
        waitUntil(what = "pc text in history") { history().any { it.text == "from pc $u" && it.sourceDevice == "PC-$u" } }
        assertEquals("from pc $u", clipText(ctx))

        val b64 = Base64.encodeToString(png(4, 3), Base64.NO_WRAP)
        // The id, the 4 by 3 size and the source given here are what the history entry and the
        // clipboard image are checked against.
        pc.send(Protocol.clipboardImage("img-$u", b64, 4, 3, "h-$u", 1L, "PC-$u"))
        waitUntil(what = "pc image in history") { history().any { it.id == "img-$u" } }
        // A received image is put on the clipboard as a content URI backed by a saved file, and
        // the history entry records that file's path.
        val uri = cm(ctx).primaryClip!!.getItemAt(0).uri
        assertEquals("content", uri.scheme)
        val bmp = ctx.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        assertEquals(4 to 3, bmp.width to bmp.height)
        val entry = history().first { it.id == "img-$u" }
        assertTrue(File(entry.imageFilePath!!).exists())
        assertEquals("PC-$u", entry.sourceDevice)

        // The sentinel is set after both PC clips. Since it is the only suffixed text sent and no
        // image frame went out, neither PC clip was sent back.
        setClip("sentinel $u")
        awaitText("sentinel $u")
        assertEquals(listOf("sentinel $u"), sentTexts().filter { it.endsWith(u) })
        assertTrue(pc.frames.none { it.optString("type") == "clipboard_image" })
    }

    /** The tile bound as SystemUI binds it; like SystemUI, the fake IQSService starts the PendingIntent it is handed. */
    private fun boundTile(): DrabeFenTileService {
        val iqs = Class.forName("android.service.quicksettings.IQSService")
        // The proxy plays the role SystemUI has when a tile is bound: a startActivity call fires
        // the PendingIntent it is handed, which is how a tile click can open MainActivity below.
        val qs = Proxy.newProxyInstance(iqs.classLoader, arrayOf(iqs)) { _, m, args ->
            if (m.name == "startActivity") (args[1] as PendingIntent).send()
            // Every call returns the default for its return type: false for boolean, 0 for int and
            // null for the rest. A dynamic proxy that returns null from a primitive method throws,
            // so these defaults are needed.
            when (m.returnType) { java.lang.Boolean.TYPE -> false; Integer.TYPE -> 0; else -> null }
        } as IInterface
        // queryLocalInterface returns the proxy, so a Stub.asInterface lookup on this binder
        // yields the proxy directly and no remote stub is built.
        val binder = object : Binder() { override fun queryLocalInterface(d: String) = qs }
        val extras = Bundle().apply { putBinder("service", binder); putBinder("token", Binder()) }
        val intent = Intent(ctx, DrabeFenTileService::class.java).putExtras(extras)
        return Robolectric.buildService(DrabeFenTileService::class.java, intent).create().bind().get()
    }

    @Test
    fun tileFollowsConnectionSendsClipWithForceOrOpensApp() {
        val tile = boundTile()
        tile.onStartListening()
        // Before a connection exists, the tile shows the app name with a connect prompt, and a
        // click starts MainActivity.
        assertEquals("DrabeFen" to "Chạm để kết nối", tile.qsTile.label to tile.qsTile.subtitle)
        tile.onClick()
        assertEquals(MainActivity::class.java.name, shadowOf(ctx as android.app.Application).nextStartedActivity?.component?.className)

        connectAndWait()
        tile.onStartListening()
        // Once connected, the label changes to the send-clip form, and the subtitle names the
        // server with the transport in brackets.
        assertEquals("Gửi Clip → PC" to "${pc.serverName} (USB)", tile.qsTile.label to tile.qsTile.subtitle)
        setClip("tile $u")
        awaitText("tile $u")
        // A click while connected sends the current clip again even though it was already sent, so
        // the wait counts only frames after this index.
        val from = pc.frameCount
        tile.onClick()
        awaitText("tile $u", from)
        // The toast names the server the clip was sent to.
        waitUntil(what = "toast") { ShadowToast.getTextOfLatestToast() == "Đã gửi Clipboard sang ${pc.serverName}" }
    }
}

@RunWith(RobolectricTestRunner::class)
class ClipboardCardTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun historyKeepsPinOnSameHashAndCardCopiesPinsAndDeletes() {
        val ctx = androidx.test.core.app.ApplicationProvider.getApplicationContext<Context>()
        val id = UUID.randomUUID().toString()
        val entry = ClipboardEntry(id, "text", text = "card $id", hash = "h-$id", timestamp = 1, sourceDevice = "PC")
        // A pinned entry with a different id but the same hash is added first.
        ClipboardSyncManager.addOrUpdateHistory(entry.copy(id = "old-$id", pinned = true))
        ClipboardSyncManager.addOrUpdateHistory(entry)
        // Only one entry with that hash remains: it takes the new id, keeps pinned = true from the
        // old entry and sits at the front of history.
        assertEquals(listOf(id to true), history().filter { it.hash == "h-$id" }.map { it.id to it.pinned })
        assertEquals(id, history().first().id)
        compose.setContent { Column { ClipboardEntryCard(entry, ctx) } }
        // The card's clickable nodes are taken in tree order as copy, pin toggle and delete; the
        // destructuring expects at least three of them.
        val (copy, star, delete) = compose.onAllNodes(hasClickAction()).let { n -> List(3) { n[it] } }
        copy.performClick()
        assertEquals("card $id", clipText(ctx))
        // The entry starts out pinned, so the first click unpins it and the second pins it again.
        star.performClick()
        assertTrue(!history().first { it.id == id }.pinned)
        star.performClick()
        assertTrue(history().first { it.id == id }.pinned)
        delete.performClick()
        assertTrue(history().none { it.id == id })
    }
}
