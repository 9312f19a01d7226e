package readview

import android.view.MotionEvent
import touch.TouchInfo

/**
 * What the reading surface tells its host about touches: every raw event (for drags), taps that
 * are not page turns, long presses on empty space, and when the text-selection menu is to be
 * shown or hidden.
 */
interface ScrollTriggerState {
    fun onTouch(event: MotionEvent)

    /** A tap the page did not consume; [touchInfo] says what text lies under it. True when handled. */
    fun onClick(event: MotionEvent, touchInfo: TouchInfo?): Boolean

    fun onLongPressEmpty()

    fun hideTextActionMenu()

    fun showTextActionMenu()
}
