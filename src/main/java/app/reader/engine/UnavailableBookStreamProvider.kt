/*
 * Default stream provider whose openStream always throws FileNotFoundException naming the book
 * URL, while openFileDescriptor keeps the interface default of null.
 */
package app.reader.engine

import com.solviria.reader.nativ.legado.data.entities.Book
import java.io.FileNotFoundException
import java.io.InputStream

object UnavailableBookStreamProvider : LocalBookStreamProvider {
    override fun openStream(book: Book): InputStream =
        throw FileNotFoundException(
            "LegadoEngineHost.localBookStream not installed; business module must inject LocalBookStreamProvider before opening: ${book.bookUrl}"
        )
}
