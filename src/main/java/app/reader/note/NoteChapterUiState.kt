/*
 * Chapter heading row in the note list, with item type 1.
 */
package app.reader.note

data class NoteChapterUiState(
    var chapter: String = ""
) : BaseNoteItem() {
    private val viewType: Int = 1

    override val itemType: Int get() = viewType
}
