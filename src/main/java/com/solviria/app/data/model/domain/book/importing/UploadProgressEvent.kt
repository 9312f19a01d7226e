package com.solviria.app.data.model.domain.book.importing

import com.solviria.app.data.repository.book.handler.importing.UploadStep

/**
 * Progress of one imported file, broadcast to every screen that shows uploads (shelf, reader):
 * the local file, the import state and step, the progress in percent and, once the book exists
 * on the server, its id.
 */
data class UploadProgressEvent(
    val localFilePath: String,
    val importState: ImportState,
    val currentStep: UploadStep?,
    val progress: Int,
    val uploadedBookId: String? = null,
)
