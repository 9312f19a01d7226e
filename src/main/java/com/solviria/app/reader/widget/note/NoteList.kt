/*
 * Turns a book's highlights into one flat list for the note screen. Highlights are ordered by
 * spine position and then offset, grouped by chapter, and converted into underline or note UI
 * items. Each chapter that keeps items and has a nonblank name is preceded by a header item.
 */
package com.solviria.app.reader.widget.note

import app.reader.highlight.Highlight
import app.reader.note.BaseNoteItem
import app.reader.note.NoteChapterUiState
import app.reader.note.toNoteUiState
import app.reader.note.toUnderlineUiState
import com.solviria.app.reader.page.note.enums.HighlightStyle

/**
 * Spine index decides first and the range start breaks ties; sortedWith is stable, so equal
 * highlights keep their input order.
 */
fun sortHighlights(highlightList: List<Highlight>): List<Highlight> {
    return highlightList.sortedWith(
        compareBy(
            { it.parsedCfi.packagePath.spineCFIIndex },
            { it.parsedCfi.partialRange.start },
        )
    )
}

internal fun List<Highlight>.buildNoteItems(
    bookTitle: String,
    onClickDeleteAction: (Highlight) -> Unit,
    onClickItemAction: (Highlight) -> Unit,
): List<BaseNoteItem> {
    // 先对数组进行排序
    val sortedList = sortHighlights(this)

    // 将笔记按照章节分类
    val grouped = LinkedHashMap<String, MutableList<Highlight>>()
    for (h in sortedList) {
        // LinkedHashMap keeps chapters in the order their first sorted highlight appears, so
        // sections follow reading order.
        grouped.getOrPut(h.chapter) { mutableListOf() }.add(h)
    }

    // 构造多种类型的数组
    val data = ArrayList<BaseNoteItem>()
    grouped.forEach { (chapter, list) ->
        val items = list.mapNotNull {
            val itemUiState = when (it.style) {
                // UNKNOWN highlights are dropped, so a chapter with only UNKNOWN highlights
                // produces no header.
                HighlightStyle.UNKNOWN -> null
                HighlightStyle.UNDERLINE -> it.toUnderlineUiState(
                    bookTitle = bookTitle,
                    onClickDeleteAction = { onClickDeleteAction(it) },
                    onClickItemAction = { onClickItemAction(it) },
                )

                HighlightStyle.NOTE -> it.toNoteUiState(
                    bookTitle = bookTitle,
                    onClickDeleteAction = { onClickDeleteAction(it) },
                    onClickItemAction = { onClickItemAction(it) },
                )
            }
            if (itemUiState != null) {
                return@mapNotNull itemUiState
            } else {
                return@mapNotNull null
            }
        }
        // Skipping here keeps empty chapters from adding a lone header.
        if (items.isEmpty()) return@forEach
        // Highlights with a blank chapter name are listed without a header.
        val section = if (chapter.isNotBlank()) {
            listOf(NoteChapterUiState(chapter = chapter)) + items
        } else {
            items
        }
        data.addAll(section)
    }
    return data
}
