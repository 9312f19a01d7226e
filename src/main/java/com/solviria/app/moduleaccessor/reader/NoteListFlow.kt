/*
 * Same guard as the bookmark flow: a null or blank bookId emits one empty note list instead of
 * calling noteRepository.
 */
package com.solviria.app.moduleaccessor.reader

import com.solviria.app.data.model.domain.note.Note
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

internal fun ReaderModuleAccessor.noteListFlowFor(bookId: String?): Flow<List<Note>> {
    return if (bookId.isNullOrBlank()) flowOf(emptyList()) else noteRepository.getNoteListFlow(bookId)
}
