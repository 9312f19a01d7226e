package skeletonview

/** Swaps a list between its placeholder rows (show) and its real content (hide). */
interface AdapterSwitcher {
    fun show()
    fun hide()
}
