/*
 * Turns each emitted note list into highlights with convertNotesToHighlights and emits them on
 * highlightListFlow; both steps run on Dispatchers.IO, and the upstream collector waits until they
 * finish.
 */
package com.solviria.app.moduleaccessor.reader

import com.solviria.app.data.model.domain.note.Note
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/**
 * 收集笔记列表 Flow，映射为 Highlight 并 emit 供 Reader 使用
 */
internal class NoteListCollector(private val accessor: ReaderModuleAccessor) : FlowCollector<List<Note>> {
    override suspend fun emit(value: List<Note>) {
        withContext(Dispatchers.IO) {
            val mapped = accessor.convertNotesToHighlights(value)
            accessor.highlightListFlow.emit(mapped)
        }
    }
}
