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
    // The loading dialog is hidden before the result is examined, so it closes on both outcomes.
    readerViewModel.showLoadingDialog()
    // Missing dependencies give a null result, which falls into the failure branch.
    val result = Reader.getReaderDependencies()
        ?.bookRepository
        ?.updateBookInfo(bookId, newTitle, author)
    readerViewModel.hideLoadingDialog()

    when (result) {
        is Result.Success<*> -> {
            readerViewModel.postDialog(HideDialogState())
        }

        else -> {
            readerViewModel.showToastResource(R.string.str_rename_failed)
        }
    }
}
