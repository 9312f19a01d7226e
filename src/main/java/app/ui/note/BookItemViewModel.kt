package app.ui.note

import app.image.source.ImageResource
import app.image.source.TextSpec
import app.ui.binding.ImageResData
import com.solviria.app.data.model.domain.note.BookWithNote
import com.solviria.app.reader.utils.defaultCoverFor

/**
 * One book row of the reading-notes page: cover, title, the number of notes, and a badge while the
 * book has none synced yet.
 */
data class BookItemViewModel(
    val bookId: String,
    val title: TextSpec,
    val subtitle: TextSpec,
    val cover: ImageResData,
    val isBadgeVisible: Boolean,
    val totalCount: Int,
    val publisher: String = "",
    val author: String = "",
    private val onItemClickAction: (BookItemViewModel) -> Unit = {},
) {
    fun onItemClick() {
        onItemClickAction(this)
    }
}

fun BookWithNote.toBookItemViewModel(onItemClick: (BookItemViewModel) -> Unit): BookItemViewModel {
    val defaultCover = title.defaultCoverFor()
    return BookItemViewModel(
        bookId = bookId,
        title = TextSpec.FromString(title),
        subtitle = if (totalCount == 0) {
            TextSpec.FromResource(com.solviria.app.resource.R.string.str_no_notes)
        } else {
            TextSpec.FromString(totalCount.toString())
        },
        cover = ImageResData(
            imageRes = ImageResource.DrawablePath(cover),
            placeholder = ImageResource.ColorSource(defaultCover),
            error = ImageResource.ColorSource(defaultCover),
        ),
        isBadgeVisible = totalCount == 0,
        totalCount = totalCount,
        onItemClickAction = onItemClick,
    )
}
