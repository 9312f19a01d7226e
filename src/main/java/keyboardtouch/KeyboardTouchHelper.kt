package keyboardtouch

import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

/**
 * Hides the soft keyboard when a touch goes down outside the focused text field of [root] and
 * outside every view in [excludeViews]; the field loses focus too.
 */
class KeyboardTouchHelper(
    private val root: ViewGroup,
    private val excludeViews: List<View>?,
) {
    private val rect = Rect()

    /** Always returns false: the event is only watched, never consumed. */
    fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked != MotionEvent.ACTION_DOWN) return false
        val focused = root.findFocus() as? EditText ?: return false
        val x = ev.rawX.toInt()
        val y = ev.rawY.toInt()
        if (contains(focused, x, y) || excludeViews.orEmpty().any { contains(it, x, y) }) return false
        val imm = root.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(focused.windowToken, 0)
        focused.clearFocus()
        return false
    }

    private fun contains(view: View, x: Int, y: Int): Boolean {
        if (!view.isShown) return false
        view.getGlobalVisibleRect(rect)
        return rect.contains(x, y)
    }
}
