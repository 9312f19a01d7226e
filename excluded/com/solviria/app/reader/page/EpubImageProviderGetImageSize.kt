/*
 * Reads an EPUB image's pixel width and height without decoding the pixels. It returns Size(0, 0)
 * when no stream can be opened or when any step throws.
 */
package com.solviria.app.reader.page

import android.graphics.BitmapFactory
import android.util.Size
import app.log.ReaderLogger
import com.solviria.reader.nativ.legado.data.entities.Book

internal suspend fun getImageSize(src: String, book: Book): Size = try {
    val p = ReaderRepository.EpubImageProvider
    val stream = if (p.accessIsRemote(src)) {
        p.accessRemoteFile(src)
        p.accessImageStream(book, src)
    } else {
        p.accessImageStream(book, src)
    }
    if (stream == null) {
        ReaderLogger.warn("NativeBoot", "EpubImageProvider.getImageSize: stream null src=$src")
        return Size(0, 0)
    }
    stream.use { input ->
        // Only the bounds are decoded, no bitmap is allocated
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeStream(input, null, opts)
        // BitmapFactory reports -1 for both bounds when it can't read the image, so an unreadable
        // image comes back as 0x0 instead of a negative size.
        val result = Size(opts.outWidth.coerceAtLeast(0), opts.outHeight.coerceAtLeast(0))
        ReaderLogger.debug("NativeBoot", "EpubImageProvider.getImageSize src=$src size=${result.width}x${result.height}")
        result
    }
} catch (t: Throwable) {
    ReaderLogger.error("NativeBoot", "EpubImageProvider.getImageSize failed src=$src", t)
    Size(0, 0)
}
