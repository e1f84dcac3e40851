package com.drabefen.app.input

import android.inputmethodservice.InputMethodService
import android.os.Build
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.drabefen.app.R
import com.drabefen.app.network.ConnectionService

import kotlin.math.roundToInt

/**
 * DrabeFen keyboard: text and editor keys from the PC go into the focused field through it. Its small view has a
 * status line, a button that sends the clipboard to the PC and one that goes back to the previous keyboard.
 */
class DrabeFenInputMethodService : InputMethodService() {

    companion object {
        private const val TAG = "DrabeFenIme"
    }

    // The system creates (binds) an input method only while it is the selected keyboard and destroys it when the
    // user switches to another one, so onCreate/onDestroy bracket "while it is the active keyboard".
    override fun onCreate() {
        super.onCreate()
        InputBridge.attachIme(this)
    }

    override fun onDestroy() {
        InputBridge.detachIme(this)
        super.onDestroy()
    }

    override fun onEvaluateFullscreenMode(): Boolean = false

    override fun onCreateInputView(): View {
        val pad = (8 * resources.displayMetrics.density).roundToInt()
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(pad, pad, pad, pad)
        val status = TextView(this)
        status.text = getString(R.string.ime_status_bar)
        status.setPadding(0, 0, 0, pad)
        val sendClip = Button(this)
        sendClip.text = getString(R.string.ime_btn_send_clip)
        sendClip.setOnClickListener { onSendClipClicked() }
        val switchBack = Button(this)
        switchBack.text = getString(R.string.ime_btn_switch)
        switchBack.setOnClickListener { onSwitchClicked() }
        fun lp() = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        root.addView(status, lp())
        root.addView(sendClip, lp())
        root.addView(switchBack, lp())
        return root
    }

    /** Send-clip button: the clipboard goes to the PC (the active keyboard may read it in the background). */
    fun onSendClipClicked(): Boolean =
        ConnectionService.triggerClipboardSyncFromExtension(force = true) { sent ->
            val msg = if (sent) {
                "Đã gửi Clipboard sang ${ConnectionService.uiState.value.serverName ?: "PC"}"
            } else {
                "Clipboard trống hoặc chưa kết nối PC"
            }
            Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
        }

    /** Switch button: back to the previous keyboard; with none to go back to, the keyboard picker opens. */
    @Suppress("DEPRECATION")
    fun onSwitchClicked(): Boolean {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (switchToPreviousInputMethod()) return true
            } else {
                val token = window?.window?.attributes?.token
                val imm = getSystemService(InputMethodManager::class.java)
                if (token != null && imm != null && imm.switchToLastInputMethod(token)) return true
            }
        } catch (e: Exception) {
            Log.w(TAG, "Switch to previous keyboard failed: ${e.message}")
        }
        try {
            getSystemService(InputMethodManager::class.java)?.showInputMethodPicker()
        } catch (e: Exception) {
            Log.w(TAG, "Input method picker failed: ${e.message}")
        }
        return false
    }

    /** Deletes `backspaces` chars before the cursor, then types `text`. False when no field is bound. */
    fun commitText(text: String, backspaces: Int): Boolean {
        val ic = currentInputConnection ?: return false
        if (backspaces > 0) ic.deleteSurroundingText(backspaces, 0)
        if (text.isNotEmpty()) ic.commitText(text, 1)
        return true
    }

    /** A key press in the focused field; Enter runs the field's own action (search, send...) when it has one. */
    fun sendKey(keyCode: Int): Boolean {
        val ic = currentInputConnection ?: return false
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            val opts = currentInputEditorInfo?.imeOptions ?: 0
            val action = opts and EditorInfo.IME_MASK_ACTION
            if ((opts and EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0 &&
                action != EditorInfo.IME_ACTION_NONE && action != EditorInfo.IME_ACTION_UNSPECIFIED
            ) {
                ic.performEditorAction(action)
                return true
            }
        }
        sendDownUpKeyEvents(keyCode)
        return true
    }
}
