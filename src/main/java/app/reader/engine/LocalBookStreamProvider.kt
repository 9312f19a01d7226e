/*
 * Contract for reading a local book's bytes: openStream must return a stream, while
 * openFileDescriptor returns null unless an implementation overrides it.
 */
package app.reader.engine

import android.os.ParcelFileDescriptor
import com.solviria.reader.nativ.legado.data.entities.Book
import java.io.FileNotFoundException
import java.io.InputStream

interface LocalBookStreamProvider {
    fun openStream(book: Book): InputStream

    @Throws(FileNotFoundException::class)
    fun openFileDescriptor(book: Book): ParcelFileDescriptor? = null
}
