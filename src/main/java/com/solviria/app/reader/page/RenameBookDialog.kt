/*
 * Renames a book through the media controller's repository, with a loading indicator shown during
 * the update.
 */
package com.solviria.app.reader.page

import app.image.source.HideDialogState
import com.solviria.app.core.model.Result
import com.solviria.app.reader.Reader
import com.solviria.app.resource.R

/**
 * Input dialog use cases
 */
internal suspend fun VisualReaderFragment.renameBook(
    bookId: String,
    newTitle: String,
    author: String,
) {
    readerViewModel.showLoading()
    val result = Reader.getMediaController()
        ?.bookRepository
        ?.updateBookInfo(bookId, newTitle, author)
    readerViewModel.hideLoading()

    // Success hides the dialog, while any other result shows a failure toast, including null from
    // a missing controller or repository.
    when (result) {
        is Result.Success<*> -> {
            readerViewModel.postDialog(HideDialogState())
        }

        else -> {
            readerViewModel.showToastResource(R.string.str_rename_failed)
        }
    }
}
