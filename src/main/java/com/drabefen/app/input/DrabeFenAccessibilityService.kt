package com.drabefen.app.input

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Color
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

import kotlin.math.roundToInt

/**
 * Accessibility service that carries out the PC's input for InputBridge: gestures, global actions, setting the
 * focused field's text, and the pointer (a plain solid dot in an accessibility overlay).
 */
class DrabeFenAccessibilityService : AccessibilityService() {

    companion object {
        private const val TAG = "DrabeFenA11y"
        private const val POINTER_DP = 24
        private val POINTER_COLOR = Color.argb(0xE6, 0x3B, 0x82, 0xF6)
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    private var windowManager: WindowManager? = null

    @Volatile
    private var destroyed = false

    // Main thread only.
    private var pointerView: View? = null
    private var pointerParams: WindowManager.LayoutParams? = null

    public override fun onServiceConnected() {
        super.onServiceConnected()
        destroyed = false
        windowManager = getSystemService(WINDOW_SERVICE) as? WindowManager
        InputBridge.attachAccessibility(this)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
    }

    override fun onInterrupt() {
    }

    override fun onUnbind(intent: Intent?): Boolean {
        InputBridge.detachAccessibility(this)
        destroyed = true
        removePointerView()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        InputBridge.detachAccessibility(this)
        destroyed = true
        removePointerView()
        super.onDestroy()
    }

    /** Full screen size in pixels (the space gestures are dispatched in). */
    fun screenSize(): Pair<Int, Int> {
        val wm = windowManager ?: getSystemService(WINDOW_SERVICE) as? WindowManager
        try {
            if (wm != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val b = wm.maximumWindowMetrics.bounds
                    if (b.width() > 0 && b.height() > 0) return b.width() to b.height()
                } else {
                    val dm = DisplayMetrics()
                    @Suppress("DEPRECATION")
                    wm.defaultDisplay.getRealMetrics(dm)
                    if (dm.widthPixels > 0 && dm.heightPixels > 0) return dm.widthPixels to dm.heightPixels
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Window metrics failed: ${e.message}")
        }
        val dm = resources.displayMetrics
        return dm.widthPixels.coerceAtLeast(1) to dm.heightPixels.coerceAtLeast(1)
    }

    // ── Gestures and actions ──

    /** Dispatches one stroke per path, all starting together and lasting durationMs. Coordinates must be >= 0. */
    fun dispatchStrokes(paths: List<Path>, durationMs: Long): Boolean {
        if (paths.isEmpty()) return false
        return try {
            val d = durationMs.coerceIn(1L, GestureDescription.getMaxGestureDuration())
            val builder = GestureDescription.Builder()
            for (p in paths) builder.addStroke(GestureDescription.StrokeDescription(p, 0L, d))
            dispatchGesture(builder.build(), null, null)
        } catch (e: Exception) {
            Log.w(TAG, "dispatchGesture failed: ${e.message}")
            false
        }
    }

    /** A tap, or a long-press when durationMs is long. */
    fun tap(x: Float, y: Float, durationMs: Long): Boolean =
        dispatchStrokes(listOf(Path().apply { moveTo(x, y) }), durationMs)

    fun swipe(x1: Float, y1: Float, x2: Float, y2: Float, durationMs: Long): Boolean =
        dispatchStrokes(listOf(Path().apply { moveTo(x1, y1); lineTo(x2, y2) }), durationMs)

    fun globalAction(action: Int): Boolean = try {
        performGlobalAction(action)
    } catch (e: Exception) {
        Log.w(TAG, "performGlobalAction($action) failed: ${e.message}")
        false
    }

    /** Replaces the focused field's text with its current text minus `backspaces` chars, plus `text`. */
    fun setFocusedText(text: String, backspaces: Int): Boolean {
        val node = focusedInput() ?: return false
        return try {
            val current = if (node.isShowingHintText) "" else node.text?.toString().orEmpty()
            val args = Bundle().apply {
                putCharSequence(
                    AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                    current.dropLast(backspaces.coerceAtLeast(0)) + text
                )
            }
            node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
        } catch (e: Exception) {
            Log.w(TAG, "Set focused text failed: ${e.message}")
            false
        }
    }

    /** Enter on the focused field without the input method (the field's IME action, Android 11+). */
    fun pressEnterOnFocused(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        val node = focusedInput() ?: return false
        return try {
            node.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.id)
        } catch (e: Exception) {
            false
        }
    }

    private fun focusedInput(): AccessibilityNodeInfo? = try {
        findFocus(AccessibilityNodeInfo.FOCUS_INPUT) ?: rootInActiveWindow?.let { findFocusedEditable(it, 0) }
    } catch (e: Exception) {
        Log.w(TAG, "findFocus failed: ${e.message}")
        null
    }

    private fun findFocusedEditable(node: AccessibilityNodeInfo, depth: Int): AccessibilityNodeInfo? {
        if (node.isFocused && node.isEditable) return node
        if (depth > 30) return null
        for (i in 0 until node.childCount) {
            val child = node.getChild(i) ?: continue
            findFocusedEditable(child, depth + 1)?.let { return it }
        }
        return null
    }

    // ── Pointer overlay ──

    /** Shows the pointer dot centred on (x, y), or moves it there. */
    fun showPointer(x: Float, y: Float) = onMain {
        if (destroyed) return@onMain
        val wm = windowManager ?: return@onMain
        val size = (POINTER_DP * resources.displayMetrics.density).roundToInt().coerceAtLeast(1)
        val lp = pointerParams ?: newPointerParams(size)
        lp.x = (x - size / 2f).roundToInt()
        lp.y = (y - size / 2f).roundToInt()
        try {
            val v = pointerView
            if (v == null) {
                val dot = View(this).apply {
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(POINTER_COLOR)
                    }
                }
                wm.addView(dot, lp)
                pointerView = dot
                pointerParams = lp
            } else {
                wm.updateViewLayout(v, lp)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Pointer overlay failed: ${e.message}")
        }
    }

    fun hidePointer() = onMain { removePointerView() }

    private fun newPointerParams(size: Int) = WindowManager.LayoutParams(
        size,
        size,
        WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT
    ).apply {
        gravity = Gravity.TOP or Gravity.START
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    }

    private fun removePointerView() {
        val v = pointerView ?: return
        pointerView = null
        try {
            windowManager?.removeView(v)
        } catch (e: Exception) {
            Log.w(TAG, "Pointer remove failed: ${e.message}")
        }
    }

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }
}
