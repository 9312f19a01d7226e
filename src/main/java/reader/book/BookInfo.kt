/*
 * Display model for one book entry in which every field has a default. The mutable click callback
 * lets a list item hand this instance back through performItemClick.
 */
package reader.book

import app.image.source.TextSpec
import app.ui.binding.ImageResData

data class BookInfo(
    val bookId: String = "",
    val title: TextSpec = TextSpec.FromString(""),
    val author: TextSpec = TextSpec.FromString(""),
    val matchType: Int = 0,
    val matchText: TextSpec = TextSpec.FromString(""),
    val lastReadAtMillis: Long = 0L,
    val createdAtMillis: Long = 0L,
    val cover: ImageResData = ImageResData(),
    var onItemClickAction: (BookInfo) -> Unit = { }
) {
    fun performItemClick() = onItemClickAction(this)
}
