/*
 * Orders book-to-notes entries by each entry's newest note updatedAt, latest first.
 */
package com.solviria.app.data.usecase

import com.solviria.app.data.model.domain.note.Note

/**
 * 按照笔记的更新时间进行从新到旧的排序
 */
internal class BookUpdatedAtComparator :
    Comparator<Map.Entry<String, List<Note>>> {
    override fun compare(
        left: Map.Entry<String, List<Note>>,
        right: Map.Entry<String, List<Note>>
    ): Int {
        val firstNoteUpdatedAt = right.value.maxOfOrNull { it.updatedAt }
        val secondNoteUpdatedAt = left.value.maxOfOrNull { it.updatedAt }
        // Arguments are swapped to sort descending: left max 5 and right max 9 give
        // compareValues(9, 5) > 0, so 9 goes first; an empty list yields null and sorts last.
        return compareValues(firstNoteUpdatedAt, secondNoteUpdatedAt)
    }
}
