/*
 * Fallback image provider that answers every bitmap request with one 1×1 ARGB_8888 bitmap,
 * ignoring book, source and requested size, while the suspend size and file lookups throw
 * UnsupportedOperationException.
 */
package app.reader.engine

import android.graphics.Bitmap
import android.util.Size
import com.solviria.reader.nativ.legado.data.entities.Book
import java.io.File

object PlaceholderBookImageProvider : BookImageProvider {
    /**
     * Created on first access and then returned by every loadBitmap call, so all callers share the
     * same Bitmap instance.
     */
    val placeholderBitmap: Bitmap by lazy { createPlaceholderBitmap() }

    private fun createPlaceholderBitmap(): Bitmap =
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    override fun loadBitmap(book: Book, src: String, width: Int, height: Int?): Bitmap =
        placeholderBitmap

    override suspend fun getImageSize(book: Book, src: String): Size =
        throw UnsupportedOperationException(
            "LegadoEngineHost.imageProvider not installed; business must inject BookImageProvider"
        )

    override suspend fun fetchImageFile(book: Book, src: String): File =
        throw UnsupportedOperationException(
            "LegadoEngineHost.imageProvider not installed; business must inject BookImageProvider"
        )
}
