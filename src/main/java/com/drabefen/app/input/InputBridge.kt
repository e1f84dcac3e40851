package com.drabefen.app.input

import android.accessibilityservice.AccessibilityService
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent

import kotlin.math.abs
import kotlin.math.sign

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Lets the PC drive the phone: the PC's mouse becomes an on-screen pointer, its buttons taps, its wheel swipes,
 * its keys global actions / editor keys, its text goes to the focused field.
 * Works through DrabeFenAccessibilityService (gestures, global actions, pointer overlay) and
 * DrabeFenInputMethodService (text and editor keys). With no service bound every call does nothing.
 */
object InputBridge {

    private const val TAG = "DrabeFenInput"

    private const val TAP_MS = 50L
    private const val LONG_PRESS_MS = 500L
    private const val MAX_GESTURE_MS = 59_000L      // GestureDescription.getMaxGestureDuration() is 60 s
    private const val MIRROR_SWIPE_MS = 300L

    private const val WHEEL_NOTCH = 120f            // Windows WHEEL_DELTA
    private const val SCROLL_PX_PER_NOTCH = 240f
    private const val SCROLL_MIN_PX = 80f
    private const val SCROLL_MS = 250L

    private val EDGES = setOf("left", "right", "top", "bottom", "center")

    /** Pointer position in screen pixels, whether it is shown, and the screen size it was computed for. */
    data class PointerState(
        val x: Float = 0f,
        val y: Float = 0f,
        val visible: Boolean = false,
        val width: Int = 0,
        val height: Int = 0
    )

    @Volatile
    private var accessibility: DrabeFenAccessibilityService? = null

    @Volatile
    private var ime: DrabeFenInputMethodService? = null

    @Volatile
    private var onReturnToPc: ((Float) -> Unit)? = null

    @Volatile
    private var onCapabilitiesChanged: (() -> Unit)? = null

    private val _accessibilityReady = MutableStateFlow(false)
    val accessibilityReady: StateFlow<Boolean> = _accessibilityReady.asStateFlow()

    private val _imeReady = MutableStateFlow(false)
    val imeReady: StateFlow<Boolean> = _imeReady.asStateFlow()

    private val _pointer = MutableStateFlow(PointerState())
    val pointer: StateFlow<PointerState> = _pointer.asStateFlow()

    // Guards the pointer state below and _pointer updates.
    private val lock = Any()
    private var entryEdge = "center"
    private var leftDownAt = 0L          // uptime of the left press; 0 = not held
    private var leftDownX = 0f
    private var leftDownY = 0f

    fun setOnReturnToPc(cb: ((Float) -> Unit)?) {
        onReturnToPc = cb
    }

    fun setOnCapabilitiesChanged(cb: (() -> Unit)?) {
        onCapabilitiesChanged = cb
    }

    // ── Service registration ──

    fun attachAccessibility(service: DrabeFenAccessibilityService) {
        accessibility = service
        _accessibilityReady.value = true
        Log.i(TAG, "Accessibility service attached")
        fireCapabilitiesChanged()
    }

    fun detachAccessibility(service: DrabeFenAccessibilityService) {
        if (accessibility !== service) return
        accessibility = null
        synchronized(lock) {
            leftDownAt = 0L
            _pointer.value = _pointer.value.copy(visible = false)
        }
        _accessibilityReady.value = false
        Log.i(TAG, "Accessibility service detached")
        fireCapabilitiesChanged()
    }

    fun attachIme(service: DrabeFenInputMethodService) {
        ime = service
        _imeReady.value = true
        Log.i(TAG, "Input method attached")
        fireCapabilitiesChanged()
    }

    fun detachIme(service: DrabeFenInputMethodService) {
        if (ime !== service) return
        ime = null
        _imeReady.value = false
        Log.i(TAG, "Input method detached")
        fireCapabilitiesChanged()
    }

    // ── Pointer ──

    fun onInputStart(edge: String, ratio: Float) {
        val svc = accessibility ?: return
        val (w, h) = svc.screenSize()
        val r = if (ratio.isNaN()) 0.5f else ratio.coerceIn(0f, 1f)
        val e = edge.lowercase().let { if (it in EDGES) it else "center" }
        val (x, y) = when (e) {
            "left" -> 0f to r * h
            "right" -> (w - 1f) to r * h
            "top" -> r * w to 0f
            "bottom" -> r * w to (h - 1f)
            else -> w / 2f to h / 2f
        }
        val p = PointerState(x.coerceIn(0f, w - 1f), y.coerceIn(0f, h - 1f), true, w, h)
        synchronized(lock) {
            entryEdge = e
            leftDownAt = 0L
            _pointer.value = p
        }
        Log.i(TAG, "Input start: edge=$e ratio=$r -> (${p.x}, ${p.y}) on ${w}x$h")
        svc.showPointer(p.x, p.y)
    }

    fun onInputStop() {
        val wasVisible = synchronized(lock) {
            leftDownAt = 0L
            val cur = _pointer.value
            _pointer.value = cur.copy(visible = false)
            cur.visible
        }
        if (wasVisible) accessibility?.hidePointer()
    }

    fun onMouseMove(dx: Float, dy: Float) {
        val svc = accessibility ?: return
        val (w, h) = svc.screenSize()
        var exitRatio = -1f
        val p: PointerState
        synchronized(lock) {
            val cur = _pointer.value
            if (!cur.visible) return
            val nx = cur.x + dx
            val ny = cur.y + dy
            val cx = nx.coerceIn(0f, w - 1f)
            val cy = ny.coerceIn(0f, h - 1f)
            // Leaving across the edge the pointer came in by hands control back to the PC; center has no exit.
            val exited = when (entryEdge) {
                "left" -> nx < 0f
                "right" -> nx > w - 1f
                "top" -> ny < 0f
                "bottom" -> ny > h - 1f
                else -> false
            }
            if (exited) {
                exitRatio = (if (entryEdge == "left" || entryEdge == "right") cy / h else cx / w).coerceIn(0f, 1f)
                leftDownAt = 0L
            }
            p = PointerState(cx, cy, !exited, w, h)
            _pointer.value = p
        }
        if (exitRatio >= 0f) {
            Log.i(TAG, "Pointer left by the $entryEdge edge at ratio $exitRatio, returning to PC")
            svc.hidePointer()
            try {
                onReturnToPc?.invoke(exitRatio)
            } catch (e: Exception) {
                Log.w(TAG, "Return-to-PC callback failed: ${e.message}")
            }
        } else {
            svc.showPointer(p.x, p.y)
        }
    }

    fun onMouseButton(button: String, down: Boolean) {
        val svc = accessibility ?: return
        when (button.lowercase()) {
            "left" -> if (down) {
                synchronized(lock) {
                    val cur = _pointer.value
                    if (!cur.visible) return
                    leftDownAt = SystemClock.uptimeMillis().coerceAtLeast(1L)
                    leftDownX = cur.x
                    leftDownY = cur.y
                }
            } else {
                val held: Long
                val fx: Float
                val fy: Float
                synchronized(lock) {
                    if (leftDownAt == 0L) return
                    held = SystemClock.uptimeMillis() - leftDownAt
                    leftDownAt = 0L
                    fx = leftDownX
                    fy = leftDownY
                }
                // Held long: a press of the held duration (long-press).
                if (held >= LONG_PRESS_MS) svc.tap(fx, fy, held.coerceAtMost(MAX_GESTURE_MS)) else svc.tap(fx, fy, TAP_MS)
            }
            "right" -> if (down && _pointer.value.visible) {
                svc.globalAction(AccessibilityService.GLOBAL_ACTION_BACK)
            }
        }
    }

    fun onMouseScroll(dx: Float, dy: Float, ctrl: Boolean) {
        val svc = accessibility ?: return
        val p = _pointer.value
        if (!p.visible || (dx == 0f && dy == 0f)) return
        val w = p.width.toFloat()
        val h = p.height.toFloat()
        val maxDist = maxOf(SCROLL_MIN_PX, minOf(w, h) / 2f)
        fun dist(d: Float) = if (d == 0f) 0f else (abs(d) / WHEEL_NOTCH * SCROLL_PX_PER_NOTCH).coerceIn(SCROLL_MIN_PX, maxDist)

        // Wheel units as Windows sends them (120 a notch): deltaY > 0 is the wheel turned away from the user (scroll up),
        // so the finger drags the content down (along +dy), as natural scrolling on a touchpad does; deltaX > 0 is a
        // tilt to the right (scroll right), so the finger drags the content left (against +dx).
        val ex = cx(p.x - sign(dx) * dist(dx), w)
        val ey = cy(p.y + sign(dy) * dist(dy), h)
        svc.swipe(p.x, p.y, ex, ey, SCROLL_MS)
    }

    // ── Keys and text ──

    fun onKeyAction(action: String) {
        val a11y = accessibility
        val editor = ime
        when (action.lowercase()) {
            "back" -> a11y?.globalAction(AccessibilityService.GLOBAL_ACTION_BACK)
            "home" -> a11y?.globalAction(AccessibilityService.GLOBAL_ACTION_HOME)
            "recents" -> a11y?.globalAction(AccessibilityService.GLOBAL_ACTION_RECENTS)
            "notifications" -> a11y?.globalAction(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS)
            "enter" -> if (editor?.sendKey(KeyEvent.KEYCODE_ENTER) != true) a11y?.pressEnterOnFocused()
            "backspace" -> if (editor?.sendKey(KeyEvent.KEYCODE_DEL) != true) a11y?.setFocusedText("", 1)
            "tab" -> editor?.sendKey(KeyEvent.KEYCODE_TAB)
            else -> Log.d(TAG, "Unknown key_action: $action")
        }
    }

    fun onTextInput(text: String, backspaces: Int) {
        val n = backspaces.coerceAtLeast(0)
        // The input method types into the focused field; without it (or without a field bound to it) the
        // accessibility service rewrites the focused field's text.
        if (ime?.commitText(text, n) == true) return
        accessibility?.setFocusedText(text, n)
    }

    // ── Mirror input (normalised coordinates of the mirrored screen) ──

    fun onMirrorTap(nx: Float, ny: Float, durationMs: Long) {
        val svc = accessibility ?: return
        val (w, h) = svc.screenSize()
        svc.tap(norm(nx, w), norm(ny, h), durationMs.coerceIn(1L, MAX_GESTURE_MS))
    }

    fun onMirrorSwipe(sx: Float, sy: Float, ex: Float, ey: Float) {
        val svc = accessibility ?: return
        val (w, h) = svc.screenSize()
        svc.swipe(norm(sx, w), norm(sy, h), norm(ex, w), norm(ey, h), MIRROR_SWIPE_MS)
    }

    private fun norm(n: Float, size: Int): Float =
        ((if (n.isNaN()) 0.5f else n.coerceIn(0f, 1f)) * size).coerceIn(0f, size - 1f)

    private fun cx(x: Float, w: Float) = x.coerceIn(0f, w - 1f)
    private fun cy(y: Float, h: Float) = y.coerceIn(0f, h - 1f)

    private fun fireCapabilitiesChanged() {
        try {
            onCapabilitiesChanged?.invoke()
        } catch (e: Exception) {
            Log.w(TAG, "Capabilities callback failed: ${e.message}")
        }
    }
}
