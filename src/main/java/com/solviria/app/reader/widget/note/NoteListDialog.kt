/*
 * Note list dialog fed by the activity-scoped ReaderViewModel. initContent observes noteItems for
 * the view's lifetime, then launches initNote to load the notes.
 */
package com.solviria.app.reader.widget.note

import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import com.solviria.app.reader.page.ReaderViewModel

/**
 * 笔记列表弹窗
 */
class NoteListDialog : BaseNoteListDialog() {
    
    companion object {
        fun newInstance(): NoteListDialog {
            return NoteListDialog()
        }
    }

    val viewModel by activityViewModels<ReaderViewModel>()

    override fun initContent() {
        val notes = viewModel.noteItems
        notes.observe(viewLifecycleOwner) { showNotes(it) }
        // Loading runs in the view lifecycle scope, so leaving the view cancels it.
        viewLifecycleOwner.lifecycleScope.launch { viewModel.initNote() }
    }
}
