package delegate

import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView

/** Turns the pages of a [ReadView] with its page-turn animation (taps, page keys). */
open class PageDelegate(protected val readView: ReadView) {

    /** True while a page turn runs; a second turn is refused until it ends. */
    var isRunning: Boolean = false
        protected set

    open fun nextPage(): Boolean = readView.turnPages(1, animate = true)
    open fun prevPage(): Boolean = readView.turnPages(-1, animate = true)

    /** Turns one page forward, animated over [animationSpeed] ms (0: no animation). */
    fun turnNextWithAnimation(animationSpeed: Int): Boolean = turn(1, animationSpeed)

    /** Turns one page back, animated over [animationSpeed] ms (0: no animation). */
    fun turnPrevWithAnimation(animationSpeed: Int): Boolean = turn(-1, animationSpeed)

    protected fun turn(direction: Int, animationSpeed: Int): Boolean {
        if (isRunning) return false
        isRunning = true
        try {
            return readView.turnPages(direction, animate = animationSpeed > 0)
        } finally {
            isRunning = false
        }
    }
}
