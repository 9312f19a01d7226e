/*
 * Maps each data-layer upload progress event to exactly one reader upload progress event.
 */
package com.solviria.app.moduleaccessor.reader

import book.transfer.ReaderUploadProgressEvent
import com.solviria.app.data.model.domain.book.importing.UploadProgressEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Path, progress and uploaded book id pass through unchanged; only importState goes through
 * toReaderImportState.
 */
internal fun ReaderModuleAccessor.readerUploadProgressFlow(source: Flow<UploadProgressEvent>): Flow<ReaderUploadProgressEvent> =
    source.map { event ->
        ReaderUploadProgressEvent(
            localFilePath = event.localFilePath,
            importState = toReaderImportState(event.importState),
            progress = event.progress,
            uploadedBookId = event.uploadedBookId
        )
    }
