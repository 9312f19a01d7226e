/*
 * Holds flags for the debug window, floating icon, collecting and auto-scroll.
 */
package app.window2

data class WindowState(
    val shouldShowDebugWindow: Boolean = false,
    val shouldShowFloatingIcon: Boolean = false,
    val isCollecting: Boolean = true,
    val isAutoScroll: Boolean = true,
)
