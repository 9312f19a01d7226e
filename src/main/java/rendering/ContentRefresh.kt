package rendering

import android.view.View
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView

/** Redraw helpers for the reading surface. */
object ContentRefresh {
    object ViewRefresher {
        /** Redraws [view]; a ReadView redraws the text of its page slots too. */
        fun refresh(view: View) {
            (view as? ReadView)?.invalidateContent()
            view.invalidate()
        }
    }
}
