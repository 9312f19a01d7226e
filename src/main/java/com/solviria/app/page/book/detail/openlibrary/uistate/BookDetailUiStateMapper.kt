/*
 * Builds a BookDetailUiState from a search result, an optional local library book and the current
 * add-to-shelf request state. toUiState fills display fields from the search result and copies
 * identity, file and progress fields from the local book, which stay null when there is none.
 * toAddState decides the add state, and buildBookInfoItems produces the key-value rows, falling
 * back to a localized unknown text.
 */
package com.solviria.app.page.book.detail.openlibrary.uistate

import android.content.Context
import app.ui.state3.BookInfoItemUiState
import com.solviria.app.core.extensions.orDefault
import com.solviria.app.core.utils.FileSizeUtils
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.search.SearchBookInfo
import com.solviria.app.data.model.enums.BookStatus
import com.solviria.app.extensions.toFileTypeItems
import com.solviria.app.page.book.detail.openlibrary.uistate.BookDetailUiState.AddState
import com.solviria.app.reader.utils.defaultCoverFor
import com.solviria.app.resource.R
import app.ui.binding.ImageResData
import app.image.source.ImageResource
import app.image.source.TextSpec

/**
 * Maps [SearchBookInfo] (search result) and [Book?] (local library) to [BookDetailUiState].
 */
fun SearchBookInfo.toUiState(
    context: Context,
    localBook: Book?,
    state: AddToBookShelfState,
): BookDetailUiState {
    // The same fallback colour serves as placeholder and as error image, so a cover that fails to
    // load looks like one still loading.
    val coverFallbackColor = (this.title).defaultCoverFor()
    val fileTypeLabelList = this.toFileTypeItems()

    // A null s3Id becomes an empty string, while a missing local book leaves bookId, bookStatus,
    // bookFileUrl, localFilePath and progress null.
    return BookDetailUiState(
        cover = ImageResData(
            imageRes = ImageResource.DrawablePath(this.cover),
            placeholder = ImageResource.ColorSource(coverFallbackColor),
            error = ImageResource.ColorSource(coverFallbackColor),
        ),
        title = TextSpec.FromString(this.title),
        author = TextSpec.FromString(this.author),
        fileTypeLabelList = fileTypeLabelList,
        showIntroduction = description.isNotEmpty(),
        introduction = TextSpec.FromString(this.description),
        bookInfoItemList = buildBookInfoItems(context),
        s3Id = this.s3Id ?: "",
        bookId = localBook?.bookId,
        bookStatus = localBook?.bookStatus,
        bookFileUrl = localBook?.bookFileUrl,
        localFilePath = localBook?.localFilePath,
        progress = localBook?.progress,
        addState = toAddState(localBook, state),
    )
}

/**
 * The request state takes priority over the stored status: ADDING or ADD_FAILED win regardless of
 * the local book, and only IDLE or ADD_SUCCESS fall through to it. For example, ADD_SUCCESS with a
 * book in CONVERTING gives ADDED_CONVERTING, and ADD_SUCCESS with no local book gives IDLE.
 */
fun toAddState(localBook: Book?, state: AddToBookShelfState): AddState = when {
    state == AddToBookShelfState.ADDING -> AddState.ADDING_TO_BOOKSHELF
    state == AddToBookShelfState.ADD_FAILED -> AddState.ADD_FAILED
    localBook == null -> AddState.IDLE
    else -> when (localBook.bookStatus) {
        // Both the pending and running conversion statuses show as converting.
        BookStatus.PENDING_CONVERSION -> AddState.ADDED_CONVERTING
        BookStatus.CONVERTING -> AddState.ADDED_CONVERTING
        BookStatus.NORMAL -> AddState.ADDED_CONVERT_SUCCESS
        BookStatus.CONVERT_FAILED -> AddState.ADDED_CONVERT_FAILED
        BookStatus.DELETED -> AddState.ADDED_DELETED
    }
}

fun SearchBookInfo.buildBookInfoItems(
    context: Context,
): List<BookInfoItemUiState> {
    // Looked up once and handed to orDefault for every value row, including format and file size.
    val unknown = context.resources.getString(R.string.str_unknown)
    // Extensions are joined with a bare comma, so epub and pdf give "epub,pdf"; an empty list
    // joins to an empty string before orDefault is applied.
    val fileTypeText = this
        .bookFileTypeList
        .joinToString(",") { it.extension }
        .orDefault(unknown)
    val fileSizeText = FileSizeUtils
        .formatFileSize(this.fileSize)
        .orDefault(unknown)

    // The seven rows always come in this order: title, author, publisher, year, language, format,
    // file size, each labelled by a string resource.
    return listOf(
        BookInfoItemUiState(
            key = TextSpec.FromString(context.resources.getString(R.string.str_title)),
            value = TextSpec.FromString(this.title.orDefault(unknown)),
        ),
        BookInfoItemUiState(
            key = TextSpec.FromString(context.resources.getString(R.string.str_author)),
            value = TextSpec.FromString(this.author.orDefault(unknown)),
        ),
        BookInfoItemUiState(
            key = TextSpec.FromString(context.resources.getString(R.string.str_publisher)),
            value = TextSpec.FromString(this.publisher.orDefault(unknown)),
        ),
        BookInfoItemUiState(
            key = TextSpec.FromString(context.resources.getString(R.string.str_year)),
            value = TextSpec.FromString(this.year.orDefault(unknown)),
        ),
        BookInfoItemUiState(
            key = TextSpec.FromString(context.resources.getString(R.string.str_language)),
            value = TextSpec.FromString(this.language.orDefault(unknown)),
        ),
        BookInfoItemUiState(
            key = TextSpec.FromString(context.resources.getString(R.string.str_format)),
            value = TextSpec.FromString(fileTypeText),
        ),
        BookInfoItemUiState(
            key = TextSpec.FromString(context.resources.getString(R.string.str_file_size)),
            value = TextSpec.FromString(fileSizeText),
        ),
    )
}
