/*
 * Wraps a downstream note-item collector so that each highlight list it receives is turned into
 * note items and forwarded.
 */
package com.solviria.app.reader.page

import app.reader.highlight.Highlight
import app.reader.note.BaseNoteItem
import com.solviria.app.reader.widget.note.buildNoteItems
import kotlinx.coroutines.flow.FlowCollector

internal class MappedNoteCollector(
    private val collector: FlowCollector<List<BaseNoteItem>>,
    private val viewModel: ReaderViewModel
) : FlowCollector<List<Highlight>> {

    override suspend fun emit(value: List<Highlight>) {
        // The publication title is read from the view model on every emission, falling back to an
        // empty string when null, alongside its highlight add and remove callbacks.
        collector.emit(
            value.buildNoteItems(
                viewModel.getRepositoryInfo().publication.metadata.title.orEmpty(),
                viewModel.onHighlightAdded,
                viewModel.onHighlightRemoved
            )
        )
    }
}
