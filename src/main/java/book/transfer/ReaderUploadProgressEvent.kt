package book.transfer

import com.solviria.app.reader.ImportState2

/**
 * uploadedBookId stays null unless the upload yields a book id.
 */
data class ReaderUploadProgressEvent(
    val localFilePath: String,
    val importState: ImportState2,
    val progress: Int,
    val uploadedBookId: String? = null
)
