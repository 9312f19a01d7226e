package delegate

import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView

/** Turns the pages of a [ReadView] with its page-turn animation (taps, page keys). */
open class PageDelegate(protected val readView: ReadView) {
    open fun nextPage(): Boolean = readView.moveToPage(1, animate = true)
    open fun prevPage(): Boolean = readView.moveToPage(-1, animate = true)
}
