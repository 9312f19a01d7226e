/*
 * Gesture-dismiss settings, defaulting to disabled, a root id of -1 and empty id lists.
 */
package app.gesture

data class GestureDismissData(
    val enabled: Boolean = false,
    val gestureRootViewResId: Int = -1,
    val scrollableViewIdRes: List<Int> = emptyList(),
    val gestureHandleViewIdRes: List<Int> = emptyList()
)
