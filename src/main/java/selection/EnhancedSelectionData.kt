/*
 * Pairs a raw selection with its complete CFI, parsed CFI and locator; getText returns the raw
 * selection's text.
 */
package selection

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.cfi.CFIUtil

data class EnhancedSelectionData (
    val original: SelectionData,
    val completeCfi: String,
    val parsedCfi: CFIUtil.ParsedCfi,
    val locator: Locator
) {
    fun getText(): Locator.Text {
        return original.textWithBeforeAfter
    }
}
