/*
 * Gives the reader engine access to local book files, treating bookUrl as a plain filesystem path.
 * Both methods log whether the file exists and its size before opening it. A missing file makes
 * openStream throw FileNotFoundException, while openFileDescriptor logs a warning and returns
 * null.
 */
package com.solviria.app.reader.page

import android.os.ParcelFileDescriptor
import app.log.ReaderLogger
import app.reader.engine.LocalBookStreamProvider
import com.solviria.reader.nativ.legado.data.entities.Book
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

class LocalBookProvider internal constructor() : LocalBookStreamProvider {
    override fun openStream(book: Book): InputStream {
        val f = File(book.bookUrl)
        // The size is logged as -1 when the file doesn't exist, so that case stands apart from a
        // real empty file of length 0.
        ReaderLogger.debug("NativeBoot", "LocalBookStreamProvider.open bookUrl=${book.bookUrl} exists=${f.exists()} size=${if (f.exists()) f.length() else -1L}")
        if (!f.exists()) throw FileNotFoundException("local book missing: ${book.bookUrl}")
        return f.inputStream()
    }

    override fun openFileDescriptor(book: Book): ParcelFileDescriptor? {
        val f = File(book.bookUrl)
        ReaderLogger.debug("NativeBoot", "LocalBookStreamProvider.openPFD bookUrl=${book.bookUrl} exists=${f.exists()} size=${if (f.exists()) f.length() else -1L}")
        if (!f.exists()) {
            ReaderLogger.warn("NativeBoot", "LocalBookStreamProvider.openPFD returns null because file missing: ${book.bookUrl}")
            return null
        }
        // The descriptor is opened read-only, and the caller owns it and must close it, just like
        // the stream from openStream.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
    }
}
