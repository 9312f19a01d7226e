package com.solviria.app.page.book.loading

import androidx.core.os.bundleOf
import app.binding3.BookLoadingBaseBinding
import app.image.source.NavigationUiState
import app.livedata.Event
import app.log.ReaderLogger
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.data.model.domain.book.Book

/**
 * Screen that waits for one book to finish downloading and hands it to the caller through a static
 * callback.
 */
class BookLoadingActivity : BaseVMActivity<BookLoadingBaseBinding, BookLoadingViewModel>(R.layout.activity_book_loading) {

    companion object {
        private const val EXTRA_BOOK_ID = "book_id"
        /**
         * Held in the companion, so it outlives any single activity instance; the last caller to
         * set it wins.
         */
        private var resultCallback: ((Book) -> Unit)? = null

        /**
         * Creates the navigation state that opens this screen.
         * @param bookId id of the book to load
         * @param block result callback, book is not null and localFilePath exists in storage
         */
        fun createIntent(bookId: String, block: (Book) -> Unit, ): NavigationUiState {
            // Stored before navigation so the callback is in place by the time a loaded book is
            // delivered.
            setResultCallback(block)
            return NavigationUiState(
                activityClass = BookLoadingActivity::class.java,
                bundle = bundleOf(EXTRA_BOOK_ID to bookId)
            )
        }

        fun setResultCallback(block: ((Book)->Unit)?) {
            resultCallback = block
        }
    }

    override fun getBindingVariableId(): Int {
        return 13
    }

    override fun initViews() {
    }

    override fun setupListeners() {
        // get initData
        intent.extras?.let { bundle->
            val bookId = bundle.getString(EXTRA_BOOK_ID)
            // A missing or empty id closes the screen at once; loading never starts.
            if (bookId.isNullOrEmpty()) {
                ReaderLogger.error(logTag, "initVMData: bookId is empty")
                finish()
                return
            }else {
                viewModel.loadPageData(bookId)
            }
        }
        // Observed even when the extras bundle is null, in which case nothing is ever posted.
        viewModel.bookState.observe(this) {
           onBookLoaded(it)
        }
    }

    private fun onBookLoaded(event: Event<Book?>) {
        // Content is taken only once, so a redelivered event after recreation does not invoke the
        // callback again with the same book.
        val book = event.getContentIfNotHandled()
        book?.let {
            resultCallback?.invoke(book)
        }
    }
}
