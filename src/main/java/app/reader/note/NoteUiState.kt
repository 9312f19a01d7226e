/*
 * Note row: the user's note text, the quoted passage, its time as a display string and as raw
 * millis, book and chapter, plus delete and open callbacks; item type 3.
 */
package app.reader.note


data class NoteUiState(
    var noteText: String = "",
    var quote: String = "",
    var updateTimeFormat: String = "",
    var updatedAt: Long = 0L,
    var bookTitle: String ="",
    var chapter: String = "",
    val onClickDeleteAction: () -> Unit = { },
    val onClickItemAction: () -> Unit = { }
) : BaseNoteItem() {
    private val viewType: Int = 3

    override val itemType: Int get() = viewType
}
