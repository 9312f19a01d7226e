/*
 * Holds failed and successful share book lists, plus an optional callback that takes a book list
 * and is null by default.
 */
package app.share.ui

import com.solviria.app.reader.data.model.share.ShareBook

data class ShowSensitiveCheckDialogUiState(
    val failedBooks: List<ShareBook>,
    val successBooks: List<ShareBook>,
    val actionAfterClickShareBtn: ((List<ShareBook>) -> Unit)? = null
)
