/*
 * Holds one stored book highlight and turns it into Readium navigator decorations for drawing.
 * getDecorations picks a locator, resolves the tint for the style and builds a matching decoration
 * style. toDecoration then wraps that style, using the highlight id both as the decoration id and
 * in its extra data. An UNKNOWN style yields an empty list, so such highlights are not drawn.
 */
package app.reader.highlight

import android.content.Context
import com.solviria.app.reader.page.note.enums.HighlightStyle
import org.readium.r2.navigator.Decoration
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.cfi.CFIUtil

data class Highlight(
    val id: String,
    val noteIdFromServer: String,
    val bookId: String,
    val completeCfi: String,
    val originalText: String,
    val chapter: String,
    val style: HighlightStyle,
    val synced: Boolean,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
    val note: String?,
    val parsedCfi: CFIUtil.ParsedCfi,
    val locator: Locator,
) {
    /**
     * UNKNOWN falls back to the underline color, but getDecorations never uses it because that
     * style yields no decoration.
     */
    private fun colorFor(context: Context, style: HighlightStyle): Int {
        return when(style){
            HighlightStyle.UNDERLINE -> context.resources.getColor(com.solviria.app.reader.R.color.reader_underline_color)
            HighlightStyle.NOTE -> context.resources.getColor (com.solviria.app.reader.R.color.reader_note_color)
            HighlightStyle.UNKNOWN -> context.resources.getColor(com.solviria.app.reader.R.color.reader_underline_color)
        }
    }

    /**
     * A null style means there is nothing to draw, so no decoration is built.
     */
    private fun toDecoration(locator: Locator, style: Decoration.Style?): Decoration? {
        return if (style == null)
            null
        else
            Decoration(id, locator, style, mapOf("id" to id))
    }

    fun getDecorations(context: Context, isActive: Boolean): List<Decoration> {
        // Use the original text as the highlight when the locator carries no highlighted text.
        val loc: Locator =
                if (locator.text.highlight.isNullOrEmpty() && originalText.isNotEmpty()) {
                    locator.copy(text = Locator.Text(highlight = originalText))
                } else {
                    locator
                }
        val color = colorFor(context, style)
        val decorationStyle = when (style) {
            HighlightStyle.UNDERLINE -> Decoration.Style.Underline(tint = color, isActive = isActive)
            HighlightStyle.NOTE -> Decoration.Style.Note(tint = color, isActive = isActive)
            // No drawable style, so the list returned below is empty.
            HighlightStyle.UNKNOWN -> null
        }
        // Holds at most one decoration, or none for UNKNOWN.
        return listOfNotNull(toDecoration(loc, decorationStyle))
    }
}
