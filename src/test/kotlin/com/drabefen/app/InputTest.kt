/*
 * Checks how frames from the paired PC drive the phone's two input paths, the accessibility
 * service and the input method. Each test sends JSON frames through pc and reads the result back
 * through Robolectric shadows: dispatched gestures and global actions, the overlay window's
 * position, a node's set-text action or an EditText's content. bindA11y and startIme create the
 * services as the system would and record them, and unbindServices destroys whichever were made.
 * sync() puts a ping after earlier frames and waits for its pong, so assertions that follow see
 * those frames handled. pointerRules calls InputBridge directly, without frames, to pin down
 * clamping, edge exits and hidden-pointer behaviour.
 */
package com.drabefen.app

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_RECENTS
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.inputmethodservice.InputMethodService
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.Button
import android.widget.EditText
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations
import com.android.internal.inputmethod.InputMethodPrivilegedOperations
import com.drabefen.app.input.DrabeFenAccessibilityService
import com.drabefen.app.input.DrabeFenInputMethodService
import com.drabefen.app.input.InputBridge
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class InputTest : PhoneWithPc() {
    /**
     * Nullable so unbindServices destroys only what a test actually created;
     * bindingServicesChangesDeviceStatus nulls ime after destroying it so it is not destroyed
     * twice.
     */
    private var a11y: ServiceController<DrabeFenAccessibilityService>? = null
    private var ime: ServiceController<DrabeFenInputMethodService>? = null

    @After
    fun unbindServices() {
        a11y?.destroy()
        ime?.destroy()
    }

    /** The accessibility service as Android binds it once the user enables it. */
    private fun bindA11y() = Robolectric.buildService(DrabeFenAccessibilityService::class.java).create()
        .also { a11y = it; it.get().onServiceConnected() }

    /** The input method as Android creates it when it becomes the keyboard, started on [field] when given. */
    private fun startIme(field: EditText? = null) = Robolectric.buildService(DrabeFenInputMethodService::class.java).create().also {
        ime = it
        if (field != null) {
            // doStartInput is a hidden InputMethodService method, so reflection is used to attach
            // the field's InputConnection and EditorInfo as a focus change would; false marks it
            // as a first start, not a restart.
            val info = EditorInfo()
            InputMethodService::class.java
                .getDeclaredMethod("doStartInput", InputConnection::class.java, EditorInfo::class.java, Boolean::class.javaPrimitiveType)
                .apply { isAccessible = true }.invoke(it.get(), field.onCreateInputConnection(info), info, false)
        }
    }

    /**
     * Each key/value pair is put into one JSON object next to "type", then sent by the PC side.
     */
    private fun frame(type: String, vararg kv: Pair<String, Any>) =
        pc.send(JSONObject().put("type", type).apply { kv.forEach { (k, v) -> put(k, v) } })

    /** Waits until the phone has handled every frame sent before (it answers a ping after them). */
    private fun sync() {
        // nanoTime makes the ts unique, so the pong matched belongs to this ping and not to an
        // earlier one.
        val ts = System.nanoTime()
        frame("ping", "ts" to ts)
        awaitPcFrame("pong") { it.optLong("ts") == ts }
    }

    private val gestures get() = shadowOf(a11y!!.get()).gesturesDispatched
    private val actions get() = shadowOf(a11y!!.get()).globalActionsPerformed

    /** Start and end point [x0, y0, x1, y1] and duration of dispatched gesture [i]'s first stroke. */
    private fun gesture(i: Int): Pair<List<Float>, Long> {
        // Dispatched gestures accumulate over the test, so gesture i is ready once more than i
        // have been dispatched.
        waitUntil(what = "gesture $i") { gestures.size > i }
        val s = gestures[i].description().getStroke(0)
        // Path.approximate returns (fraction, x, y) triples, so indices 1 and 2 are the start
        // point and the last two values are the end point.
        val a = s.path.approximate(0.5f)
        return listOf(a[1], a[2], a[a.size - 2], a[a.size - 1]) to s.duration
    }

    /** Top-left of the pointer dot in the accessibility overlay, or null when none is shown. */
    private fun dot() = Shadow.extract<ShadowWindowManagerImpl>(a11y!!.get().getSystemService(WindowManager::class.java)).views
        .singleOrNull()?.let { (it.layoutParams as WindowManager.LayoutParams).let { lp -> lp.x to lp.y } }

    private fun pointer() = InputBridge.pointer.value.let { Triple(it.x, it.y, it.visible) }

    @Test
    fun pointerMovesAndLeftButtonTapsAtIt() {
        // The screen height is read before connecting; the expected pointer y below is derived
        // from half of it.
        val h = bindA11y().get().screenSize().second
        connectAndWait()
        // Entering at the left edge with ratio 0.5 places the pointer at (0, h/2). A move of (100,
        // -20) then gives (100, h/2 - 20), and the dot's top-left sits 12 px up and left of that,
        // at (88, h/2 - 32).
        frame("input_start", "entryEdge" to "left", "ratio" to 0.5)
        frame("mouse_move", "dx" to 100, "dy" to -20)
        waitUntil(what = "pointer moved") { pointer() == Triple(100f, h / 2f - 20f, true) && dot() == 88 to h / 2 - 32 }
        frame("mouse_button", "button" to "left", "down" to true)
        frame("mouse_button", "button" to "left", "down" to false)
        // A down immediately followed by an up becomes a 50 ms tap whose stroke starts and ends at
        // the pointer.
        assertEquals(listOf(100f, h / 2f - 20f, 100f, h / 2f - 20f) to 50L, gesture(0))
        frame("mouse_button", "button" to "left", "down" to true)
        // sync() makes sure the down is handled before the clock moves; the up 800 ms later then
        // yields a press of exactly 800 ms.
        sync()
        ShadowSystemClock.advanceBy(Duration.ofMillis(800))
        frame("mouse_button", "button" to "left", "down" to false)
        assertEquals(800L, gesture(1).second)
    }

    @Test
    fun leavingByEntryEdgeReturnsToPcWithRatio() {
        bindA11y()
        connectAndWait()
        // Entering at the right edge at ratio 0.25 and moving 40 px further right leaves through
        // the entry edge. The phone reports input_return with the same ratio and hides the pointer
        // and its dot.
        frame("input_start", "entryEdge" to "right", "ratio" to 0.25)
        frame("mouse_move", "dx" to 40, "dy" to 0)
        assertEquals(0.25, awaitPcFrame("input_return").getDouble("ratio"), 1e-3)
        assertFalse(pointer().third)
        waitUntil(what = "pointer hidden") { dot() == null }
    }

    @Test
    fun scrollSwipesAndKeysRunGlobalActions() {
        bindA11y()
        connectAndWait()
        frame("input_start", "entryEdge" to "center")
        // Entry at "center" puts the pointer mid-screen. Here w and h are half the screen size, so
        // a deltaY of 120 becomes a 250 ms swipe from the centre down by min(w, h). On a 1080x2400
        // screen that is (540, 1200) to (540, 1740).
        frame("mouse_scroll", "deltaX" to 0, "deltaY" to 120)
        val (w, h) = a11y!!.get().screenSize().let { it.first / 2f to it.second / 2f }
        assertEquals(listOf(w, h, w, h + minOf(w, h)) to 250L, gesture(0))
        // The four key actions map to BACK, HOME, RECENTS and NOTIFICATIONS in that order. The
        // right-button press adds a fifth BACK, so five actions are awaited before the list is
        // compared.
        listOf("back", "home", "recents", "notifications").forEach { frame("key_action", "action" to it) }
        frame("mouse_button", "button" to "right", "down" to true)
        waitUntil(what = "global actions") { actions.size == 5 }
        assertEquals(listOf(GLOBAL_ACTION_BACK, GLOBAL_ACTION_HOME, GLOBAL_ACTION_RECENTS, GLOBAL_ACTION_NOTIFICATIONS, GLOBAL_ACTION_BACK), actions)
    }

    @Test
    fun textInputReachesFocusedField() {
        // Without the input method, the accessibility service rewrites the focused field.
        val node = AccessibilityNodeInfo().apply { isFocused = true; isEditable = true; text = "hello" }
        shadowOf(bindA11y().get()).setRootInActiveWindow(node)
        connectAndWait()
        frame("text_input", "text" to "p!", "backspaces" to 2)
        waitUntil(what = "text set") { shadowOf(node).performedActionsWithArgs.isNotEmpty() }
        val done = shadowOf(node).performedActionsWithArgs.single()
        val text = done.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)?.toString()
        assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT to "help!", done.first to text)
        // With it, text and editor keys go through the input method.
        val field = EditText(ctx).apply { setText("hello"); setSelection(5) }
        // The activity's window is given focus so the field can take focus and open an input
        // connection.
        Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get().setContentView(field)
        field.requestFocus()
        // With the input method started on the field, the same frame now edits the field through
        // its InputConnection. The cursor is at 5, so the backspaces remove "lo".
        startIme(field)
        frame("text_input", "text" to "p!", "backspaces" to 2)
        sync()
        assertEquals("help!", field.text.toString())
        // A backspace key_action deletes one character through the input method, so "help!"
        // becomes "help".
        frame("key_action", "action" to "backspace")
        sync()
        assertEquals("help", field.text.toString())
    }

    @Test
    fun mirrorTapAndSwipeAtScreenCoordinates() {
        bindA11y()
        connectAndWait()
        // Normalised coordinates are scaled by the screen size: the tap at (0.25, 0.5) lasts the
        // given 60 ms. The swipe, sent with no duration, runs from (w/2, 0.75h) to (w/2, h/4) over
        // 300 ms.
        frame("mirror_tap", "normX" to 0.25, "normY" to 0.5, "durationMs" to 60)
        frame("mirror_swipe", "startX" to 0.5, "startY" to 0.75, "endX" to 0.5, "endY" to 0.25)
        val (w, h) = a11y!!.get().screenSize().let { it.first.toFloat() to it.second.toFloat() }
        assertEquals(listOf(w / 4, h / 2, w / 4, h / 2) to 60L, gesture(0))
        assertEquals(listOf(w / 2, h * 0.75f, w / 2, h / 4) to 300L, gesture(1))
    }

    @Test
    fun bindingServicesChangesDeviceStatus() {
        connectAndWait()
        fun expect(a11yReady: Boolean, imeReady: Boolean, change: () -> Unit) {
            // The frame count is taken before the change, so only a device_status frame sent after
            // it can satisfy the wait.
            val from = pc.frameCount
            change()
            awaitPcFrame("device_status", from) { it.getBoolean("accessibilityReady") == a11yReady && it.getBoolean("imeReady") == imeReady }
        }
        // Each step flips one flag: binding accessibility gives (true, false), starting the IME
        // gives (true, true), unbinding accessibility gives (false, true) and destroying the IME
        // gives (false, false).
        expect(true, false) { bindA11y() }
        expect(true, true) { startIme() }
        expect(false, true) { a11y!!.unbind() }
        expect(false, false) { ime!!.destroy(); ime = null }
    }

    @Test
    fun imeButtonsSendClipboardAndSwitchBack() {
        val svc = startIme().get()
        var switched = false
        // Java proxy for the hidden privileged-operations interface. It handles only
        // switchToPreviousInputMethod, recording the call and completing the future passed as its
        // first argument with true; every other method returns null.
        val ops = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInputMethodPrivilegedOperations::class.java)) { _, m, a ->
            if (m.name == "switchToPreviousInputMethod") { switched = true; @Suppress("UNCHECKED_CAST") (a[0] as CompletableFuture<Any>).complete(true) }
            null
        } as IInputMethodPrivilegedOperations
        (InputMethodService::class.java.getDeclaredField("mPrivOps").apply { isAccessible = true }.get(svc) as InputMethodPrivilegedOperations).set(ops)
        val view = svc.onCreateInputView()
        // Looks the button up by its string resource's text; single() fails if zero or several
        // views match.
        fun button(res: Int) = ArrayList<View>().also { view.findViewsWithText(it, ctx.getString(res), View.FIND_VIEWS_WITH_TEXT) }.single() as Button
        connectAndWait()
        // The clipboard is filled before the click, so the PC should receive a clipboard_text
        // frame with this exact text, followed by a toast naming the PC.
        ctx.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("t", "từ bàn phím"))
        button(R.string.ime_btn_send_clip).performClick()
        awaitPcFrame("clipboard_text") { it.getString("text") == "từ bàn phím" }
        waitUntil(what = "toast") { ShadowToast.getTextOfLatestToast() == "Đã gửi Clipboard sang ${pc.serverName}" }
        button(R.string.ime_btn_switch).performClick()
        assertTrue(switched)
    }

    @Test
    fun pointerRules() {
        // Collects every ratio the return-to-PC callback is given, in order.
        val returned = ArrayList<Float>()
        // With no accessibility service bound, input_start leaves the pointer hidden.
        InputBridge.onInputStart("left", 0.5f) // nothing bound: nothing shown
        assertFalse(pointer().third)
        bindA11y()
        InputBridge.setOnReturnToPc { returned += it }
        // Entering at the bottom edge with ratio 1.7 clamps the ratio to 1, giving (w - 1, h - 1).
        val w = InputBridge.run { onInputStart("bottom", 1.7f); pointer.value.width.toFloat() }
        val h = InputBridge.pointer.value.height.toFloat()
        assertEquals(Triple(w - 1, h - 1, true), pointer()) // ratio clamped, on the bottom edge
        // A huge move up and left clamps to (0, 0). It is not an exit, because only the entry
        // edge, here the bottom, lets the pointer out.
        InputBridge.onMouseMove(-1e5f, -1e5f) // clamped to the opposite corner, not an exit
        assertEquals(Triple(0f, 0f, true), pointer())
        // x becomes w/4, then a huge downward move crosses the bottom edge, so the reported ratio
        // is (w/4)/w = 0.25 and the pointer is hidden.
        InputBridge.onMouseMove(w / 4, 10f) // out by the bottom at a quarter of the width
        InputBridge.onMouseMove(0f, 1e5f)
        assertEquals(listOf(0.25f), returned)
        assertFalse(pointer().third)
        // While the pointer is hidden, a press and release dispatch no gesture.
        InputBridge.onMouseButton("left", true)
        InputBridge.onMouseButton("left", false) // hidden pointer: no tap
        assertEquals(0, gestures.size)
        // An unknown edge name starts at the centre, and that start has no exit edge: a huge move
        // down and left clamps to (0, h - 1).
        InputBridge.onInputStart("diagonal", 0.1f) // unknown edge: center, which has no exit
        assertEquals(Triple(w / 2, h / 2, true), pointer())
        InputBridge.onMouseMove(-1e5f, 1e5f)
        assertEquals(Triple(0f, h - 1, true), pointer())
        // A top entry at ratio 0.5 starts at x = w/2, y = 0. Moving (w/4, -1) puts x at 3w/4 and y
        // above the top, so the exit ratio is 0.75.
        InputBridge.onInputStart("top", 0.5f)
        InputBridge.onMouseMove(w / 4, -1f)
        assertEquals(listOf(0.25f, 0.75f), returned)
    }
}
