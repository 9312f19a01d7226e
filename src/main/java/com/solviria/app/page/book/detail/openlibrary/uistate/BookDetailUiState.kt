/*
 * Holds the display state of one book detail page, joining search-result fields with fields copied
 * from a local library book. The bookStatus and progress fields are var, so they can change in
 * place; notifyListener then hands the same instance to uiStateListener. The expanded flag is an
 * ObservableBoolean for data binding and is flipped by toggleExpanded.
 */
package com.solviria.app.page.book.detail.openlibrary.uistate

import androidx.databinding.ObservableBoolean
import app.ui.state3.BookInfoItemUiState
import com.solviria.app.data.model.enums.BookStatus
import app.ui.binding.ImageResData
import app.image.source.TextSpec

data class BookDetailUiState(
    val cover: ImageResData,
    val title: TextSpec,
    val author: TextSpec,
    val fileTypeLabelList: List<TextSpec>,
    val showIntroduction: Boolean,
    val introduction: TextSpec,
    val bookInfoItemList: List<BookInfoItemUiState>,
    val s3Id: String,
    // Filled from the local library copy; null when the book is not in the library
    val bookId: String?,
    var bookStatus: BookStatus?,
    val bookFileUrl: String?,
    val localFilePath: String?,
    var progress: String?,
    val addState: AddState = AddState.IDLE,
) {
    /**
     * These body properties sit outside the primary constructor, so data-class copy, equals and
     * hashCode ignore them, and a copy starts with no listener or retry action.
     */
    var uiStateListener: ((BookDetailUiState) -> Unit)? = null

    fun notifyListener() {
        uiStateListener?.invoke(this)
    }
    var retryAction: (() -> Unit)? = null
    val expanded = ObservableBoolean(false)

    fun toggleExpanded() {
        expanded.set(!expanded.get())
    }
    /**
     * Merges the add request's progress with the local copy's conversion status; toAddState in the
     * mapper picks the value.
     */
    enum class AddState {
        IDLE,
        ADDING_TO_BOOKSHELF,
        ADD_FAILED,
        ADDED_CONVERTING,
        ADDED_CONVERT_SUCCESS,
        ADDED_DELETED,
        ADDED_CONVERT_FAILED,
        ;

        companion object
    }
}
