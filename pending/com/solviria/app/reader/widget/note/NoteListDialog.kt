package com.solviria.app.reader.widget.note

import androidx.fragment.app.activityViewModels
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

    override fun observeViewModel() {
        // Observe before loading so the result of loadNoteList reaches showNotes;
        // viewLifecycleOwner stops updates once the dialog's view is destroyed.
        val notes = viewModel.getNoteList()
        notes.observe(viewLifecycleOwner) { showNotes(it) }
        viewModel.loadNoteList()
    }
}
