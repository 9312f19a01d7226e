/*
 * Shows the books that have reading notes. Each emission of the ViewModel's bookWithNotes LiveData
 * replaces all adapter items. A click event from the ViewModel opens OutNoteListActivity for that
 * book. initViews creates the adapter through setupBookList, and the observers in setupListeners
 * use it, so setupListeners must not run before initViews.
 */
package com.solviria.app.page.note

import app.binding.LayoutBindingAdapter
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseVMActivity
import com.synerel.list.util.addColorDivider
import com.synerel.list.util.setLinearLayoutManagerWithScrollControl
import com.synerel.list.util.setupHeaderFooterAdapter
import app.binding3.NoteListBinding
import app.log.ReaderLogger
import app.image.source.NavigationUiState
import app.ui.note.BookItemViewModel

/**
 * 阅读笔记主页面
 */
class ReadNoteActivity : BaseVMActivity<NoteListBinding, ReadNoteViewModel>(R.layout.activity_read_note) {

    /**
     * Assigned only in setupBookList; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bookWithNotesAdapter: LayoutBindingAdapter<BookItemViewModel>

    /**
     * Gives callers a navigation config that targets this activity class.
     */
    companion object Launcher {
        /**
         * 主页面启动
         */
        fun getLaunchConfig(): NavigationUiState {
            return NavigationUiState(ReadNoteActivity::class.java)
        }
    }

    override fun getStatusBarColor(): Int = resources.getColor(com.solviria.app.core.R.color.core_color_page_bg2)

    // data binding variable id of the page
    override fun getBindingVariableId(): Int = 46

    override fun initViews() {
        titleBar.setTitleText(com.solviria.app.resource.R.string.str_reading_notes)
        setupBookList()
    }

    override fun setupListeners() {
        // Each emission is copied into a mutable list and replaces the adapter's items wholesale.
        viewModel.bookWithNotes.observe(this) { items ->
            bookWithNotesAdapter.setItems(items.toMutableList())
        }
        // The event's content is unwrapped through getContentIfNotHandled, and nothing opens when
        // that returns null.
        viewModel.noteItemClick.observe(this) { event ->
            event.getContentIfNotHandled()?.let { item ->
                openNoteList(item)
            }
        }
    }

    private fun setupBookList() {
        binding.bookWithNotesRecyclerView.apply {
            // With the item animator disabled, whole-list replacements redraw without change
            // animations.
            itemAnimator = null
        }
        val context = binding.bookWithNotesRecyclerView.context
        // The divider is transparent, 1 pixel wide with a 10dp margin, so it acts only as spacing.
        // Because hideLast is false, it is also drawn after the last row.
        bookWithNotesAdapter = binding.bookWithNotesRecyclerView.setLinearLayoutManagerWithScrollControl().addColorDivider(
            context.resources.getColor(com.solviria.app.core.R.color.core_color_transparent),
            lineWidth = 1,
            hideLast = false,
            margin = resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_10)
        ).setupHeaderFooterAdapter<BookItemViewModel> {
            // 17 is the data binding variable id of the item layout
            configure(R.layout.item_book_with_notes, 17)
        }
    }

    private fun openNoteList(item: BookItemViewModel) {
        ReaderLogger.debug(logTag, "showNoteListDialog")
        // The item's title is resolved against this context into a plain string, and
        // showBookDeleted is always passed as false from this screen.
        startActivity(
            OutNoteListActivity.createIntent(
                context = this,
                bookId = item.bookId,
                bookTitle = item.title.resolve(this).toString(),
                showBookDeleted = false,
                cover = item.cover,
            )
        )
    }
}
