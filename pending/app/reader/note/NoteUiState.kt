package app.reader.note

import callback.Provider

data class NoteUiState(
    var noteText: String = "",
    var quote: String = "",
    var updateTimeFormat: String = "",
    var updatedAt: Long = 0L,
    var bookTitle: String ="",
    var chapter: String = "",
    val onClickDeleteAction: Provider<Unit> = Provider { },
    val onClickItemAction: Provider<Unit> = Provider { }
) : BaseNoteItem() {
    // View type 3 selects the note card branch in NoteListAdapter.bindData and must stay unique.
    private val viewType: Int = 3

    override fun getItemType(): Int = viewType
}
