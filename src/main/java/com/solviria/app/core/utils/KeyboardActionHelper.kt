package com.solviria.app.core.utils

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

object KeyboardActionHelper {

    enum class ImeAction(val value: Int) {
        DONE(EditorInfo.IME_ACTION_DONE),
        GO(EditorInfo.IME_ACTION_GO),
        NEXT(EditorInfo.IME_ACTION_NEXT),
        SEARCH(EditorInfo.IME_ACTION_SEARCH),
        SEND(EditorInfo.IME_ACTION_SEND)
    }

    fun attachImeAction(
        editText: EditText,
        imeAction: ImeAction,
        autoHideKeyboard: Boolean = true,
        action: (String) -> Boolean
    ) {
        // Overwrites any imeOptions already set on the field, including flags.
        editText.imeOptions = imeAction.value
        editText.setOnEditorActionListener { _, actionId, event ->
            val handled = when {
                actionId == imeAction.value -> action(editText.text.toString())
                // Hardware Enter reports IME_NULL with a key event, so for DONE it is treated the
                // same as the IME action. It runs on key-down; the key-up that follows a handled
                // key-down is consumed without running it again.
                imeAction == ImeAction.DONE && actionId == EditorInfo.IME_NULL && event != null && event.keyCode == KeyEvent.KEYCODE_ENTER ->
                    event.action != KeyEvent.ACTION_DOWN || action(editText.text.toString())
                else -> false
            }
            // The keyboard is hidden only when the action reports it handled the event.
            if (handled && autoHideKeyboard) {
                hideKeyboard(editText)
            }
            // Returning false lets the system run its default handling, such as moving focus.
            handled
        }
    }

    private fun hideKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
