/*
 * Reports an import state and progress for one local file path; the uploaded book id is optional.
 */
package book.transfer

import com.solviria.app.reader.ReaderImportState

data class ReaderUploadProgressEvent(
    val localFilePath: String,
    val importState: ReaderImportState,
    val progress: Int,
    val uploadedBookId: String? = null
)
