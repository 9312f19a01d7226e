package delegate

import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView

/**
 * The paged delegate: the view holds a window of [WINDOW_SIZE] pages from the current one
 * (current, next, the one after), so a target inside it is reached by turning page by page.
 */
class WindowedPageDelegate(readView: ReadView) : PageDelegate(readView) {

    /** Page of the window shown (0 = the window's first page). */
    var windowPageIndex: Int = 0

    /**
     * Turns [offset] pages forward inside the window to reach char [targetChapterPos]; false when
     * the offset lies outside the window or a turn fails (the caller then turns another way).
     */
    fun turnWithinWindow(offset: Int, targetChapterPos: Int, animationSpeed: Int): Boolean {
        if (offset !in 0 until WINDOW_SIZE || targetChapterPos < 0) return false
        repeat(offset) {
            if (!turn(1, animationSpeed)) return false
        }
        windowPageIndex = 0
        return true
    }

    companion object {
        const val WINDOW_SIZE = 3
    }
}
