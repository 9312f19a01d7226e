package touch

import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPos

/** What lies under a touch on the reading surface: the page, the text position, and whether it was a long press. */
data class TouchInfo(
    val isLongPress: Boolean = false,
    val textPage: TextPage? = null,
    val textPos: TextPos? = null,
)
