/*
 * Saves the don't-remind choice only when it is checked, so an unchecked box never clears a choice
 * saved earlier, then shares.
 */
package com.solviria.app.page.home

import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.reader.preference.ReaderPreference

/** Home 分享免责：按勾选持久化不再提醒，再启动分享。 */
internal suspend fun shareAfterDisclaimer(
    viewModel: HomeViewModel,
    dontRemind: Boolean,
    books: List<Book>,
) {
    if (dontRemind) ReaderPreference.saveShareDisclaimerRemind(true)
    viewModel.shareBooks(books)
}
