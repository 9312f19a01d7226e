/*
 * Reacts to each new book-list snapshot from the view model. It reports whether any list version
 * has arrived and opens the reader for a book whose id matches the pending keyword. It hands a
 * pending system file to the importer on first resume, sends a home-show analytics event for
 * version 1, and finally stores the books and reselects the display mode. All state lives in the
 * view model passed in.
 */
package com.solviria.app.page.home

import app.log.ReaderLogger
import com.solviria.app.cbas.home.CbasUserType
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.data.model.domain.book.BookListWrapper
import com.solviria.app.moduleaccessor.reader.ReaderLauncher

class AllBookListFlowAction(private val viewModel: HomeViewModel) {
    suspend operator fun invoke(value: BookListWrapper) {
        // allBooksJob receives true once the version is above zero, so a version-0 wrapper passes
        // false.
        viewModel.allBooksJob(value.version > 0)
        ReaderLogger.debug(
            viewModel.logTag,
            "allDisplayBookListFlow:version:${value.version}  homeId=$viewModel navigateBookId=${viewModel.keyword}"
        )
        viewModel.keyword?.let { bookId ->
            if (value.books.any { it.bookId == viewModel.keyword }) {
                ReaderLogger.debug(viewModel.logTag, "allDisplayBookListFlow:hasBook");
                // Reached only when the emitted list already contains the keyword id; otherwise
                // the keyword is left as it is and is checked again on the next emission.
                viewModel.readerModuleAccessor.launchFromViewModel(
                    viewModel = viewModel,
                    param = ReaderLauncher.ReaderLaunchParam(
                        bookId = bookId,
                        fadeInOutToReaderPage = true,
                    )
                )
                viewModel.setSearchText(null)
            }
        }
        if (viewModel.isFirstResume) {
            viewModel.uri?.let {
                viewModel.selectFileFromSystem(it)
                viewModel.setPendingImportUri(null)
            }
        }

        // The event fires only when the version is exactly 1. A logged-out member gets the GUEST
        // type, and a missing email becomes an empty regisId.
        if (value.version == 1) {
            val state: String =
                if (viewModel.userRepository.loginInfo.isMemberLogin) CbasUserType.FREE.value else CbasUserType.GUEST.value
            val regisId = viewModel.userRepository.userInfo?.email ?: ""
            AnalyticsUtil.trackShow(
                "rdify_ainvest_ralravexHome", mutableMapOf<String, Any>(
                    "type" to state,
                    "regisId" to regisId,
                    "num" to value.books.size,
                    "state" to "voiceoverclose"
                )
            )
        }

        // The books are stored only after the reader launch and analytics steps, and selectMode
        // runs last.
        viewModel.updateAllBooks(value.books)
        viewModel.selectMode()
    }
}
