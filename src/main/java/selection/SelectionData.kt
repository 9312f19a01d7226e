/*
 * Text selection: first and last line rectangles, text with context, partial CFI;
 * absoluteCoordinates defaults to false.
 */
package selection

import android.graphics.RectF
import org.readium.r2.shared.publication.Locator

data class SelectionData (
    val firstLineRect: RectF,
    val lastLineRect: RectF,
    val absoluteCoordinates: Boolean = false,
    val textWithBeforeAfter: Locator.Text,
    val partialCfi: String,
    val selectStartNearestSentenceLocator: Locator? = null
)
