package keyboard

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Keeps a bottom panel's inputs above the soft keyboard: each [KeyboardTarget] pairs an input with
 * the view (its anchor) that must stay visible while that input has focus.
 */
class KeyboardHelper {

    /** While [input] has focus, the panel is lifted until [anchor]'s bottom clears the keyboard. */
    class KeyboardTarget(val input: View, val anchor: View)

    private val targets = mutableListOf<KeyboardTarget>()

    fun addTarget(target: KeyboardTarget) {
        targets += target
    }

    /** Whether the IME shows, read from the window insets of the registered inputs. */
    fun isKeyboardVisible(): Boolean = targets.any { target ->
        ViewCompat.getRootWindowInsets(target.input)?.isVisible(WindowInsetsCompat.Type.ime()) == true
    }

    /**
     * Lifts [panel] so the anchor of the target whose input is [focused] ends [marginRes] (a dimen)
     * above a keyboard of [keyboardHeight] px; a height of 0, or no such target, puts it back.
     */
    fun adjustPosition(panel: View, focused: View?, keyboardHeight: Int, marginRes: Int) {
        val target = targets.firstOrNull { it.input === focused }
        if (keyboardHeight <= 0 || target == null) {
            panel.animate().translationY(0f).setDuration(ANIM_MILLIS).start()
            return
        }
        val margin = panel.resources.getDimensionPixelSize(marginRes)
        val location = IntArray(2)
        target.anchor.getLocationOnScreen(location)
        // The anchor's bottom as if the panel were not lifted yet.
        val anchorBottom = location[1] + target.anchor.height - panel.translationY
        val keyboardTop = panel.rootView.height - keyboardHeight
        val lift = (anchorBottom + margin - keyboardTop).coerceAtLeast(0f)
        panel.animate().translationY(-lift).setDuration(ANIM_MILLIS).start()
    }

    private companion object {
        const val ANIM_MILLIS = 200L
    }
}
