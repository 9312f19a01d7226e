/*
 * Presents a highlight flow as a note-item flow; collecting it collects the source through
 * MappedNoteCollector, so mapping happens once per emission.
 */
package com.solviria.app.reader.page

import app.reader.highlight.Highlight
import app.reader.note.BaseNoteItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 笔记列表
 */
private class NoteListFlow(
    private val source: Flow<List<Highlight>>,
    private val viewModel: ReaderViewModel
) : Flow<List<BaseNoteItem>> {

    override suspend fun collect(collector: FlowCollector<List<BaseNoteItem>>) {
        source.collect(MappedNoteCollector(collector, viewModel))
    }
}
