package com.solviria.app.data.model.domain.book.importing

import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.importing.prepare.ImportPrepareResultData
import com.solviria.app.data.repository.book.handler.importing.UploadStep

/**
 * One progress event of a book import: the state, the pipeline step reached, the progress in
 * percent and, once the metadata is on the server, the book that was added.
 */
data class ImportProcessData(
    val bookId: String,
    val importPrepareResultData: ImportPrepareResultData,
    var importState: ImportState = ImportState.Idle,
    var progress: Int = 0,
    var currentStep: UploadStep? = null,
    var addedBook: Book? = null,
)
