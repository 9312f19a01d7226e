/*
 * Declares the contract through which the reader reads and changes a book's highlights. It offers
 * a live flow and a one-shot suspend list, single edits, clearing, and a combined add-and-delete.
 * It also takes a hook, installed through setLocatorProvider, that turns stored CFIs back into
 * locators of the open publication.
 */
package app.reader.service

import android.content.Context
import app.reader.highlight.Highlight
import com.solviria.app.reader.page.note.enums.HighlightStyle
import kotlinx.coroutines.flow.Flow
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.cfi.CFIUtil

/** The reader's highlights (notes), kept by the app per book. */
interface HighlightRepository {
    /** Turns a stored CFI into a locator of the open publication. */
    fun interface LocatorProvider {
        /**
         * A null result means the CFI has no locator in the open publication.
         */
        fun toLocator(cfi: CFIUtil.ParsedCfi): Locator?
    }

    fun setLocatorProvider(provider: LocatorProvider)

    fun getHighlightsFlow(): Flow<List<Highlight>>

    suspend fun syncGetLocalHighlightList(): List<Highlight>

    fun addHighlight(highlight: Highlight)

    fun clearHighlights()

    fun deleteHighlight(highlight: Highlight)

    fun updateHighlight(highlight: Highlight)

    fun replaceHighlights(addHighlight: Highlight, deletedHighlightList: List<Highlight>)

    fun refreshHighlights()

    fun isHighlightEnabled(): Boolean

    fun guestLogin(context: Context, actionAfterLoggedIn: () -> Unit)

    fun generateId(style: HighlightStyle): String
}
