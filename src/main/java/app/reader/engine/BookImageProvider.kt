/*
 * Declares how images for a book are obtained from a source string: a synchronous Bitmap load at a
 * given width and optional height, plus suspending lookups of image size and local file, each
 * nullable.
 */
package app.reader.engine

import android.graphics.Bitmap
import android.util.Size
import com.solviria.reader.nativ.legado.data.entities.Book
import java.io.File

interface BookImageProvider {

    /**
     * 加载图片到 Bitmap
     */
    fun loadBitmap(
        book: Book,
        src: String,
        width: Int,
        height: Int?
    ): Bitmap?

    /**
     * 获取图片尺寸
     * @return Size(width, height) 或 null
     */
    suspend fun getImageSize(book: Book, src: String): Size?

    /**
     * 获取图片文件
     */
    suspend fun fetchImageFile(book: Book, src: String): File?
}
