/*
 * Supplies the list of ReaderFont entries that the reader can offer.
 */
package app.reader.font

import com.solviria.app.reader.data.model.ReaderFont

interface FontProvider {
    fun getFonts(): List<ReaderFont>
}
