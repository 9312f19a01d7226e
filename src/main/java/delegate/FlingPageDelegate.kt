package delegate

import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView

/** The scroll-mode delegate: a fling by the user moves the content page by page. */
class FlingPageDelegate(readView: ReadView) : PageDelegate(readView) {

    /** True while a fling the user started is moving the content. */
    var isUserFling: Boolean = false
        private set

    /** A user fling with vertical [velocityY] (negative: upwards, to the next page). */
    fun onUserFling(velocityY: Float): Boolean {
        if (velocityY == 0f) return false
        isUserFling = true
        try {
            return if (velocityY < 0) nextPage() else prevPage()
        } finally {
            isUserFling = false
        }
    }
}
