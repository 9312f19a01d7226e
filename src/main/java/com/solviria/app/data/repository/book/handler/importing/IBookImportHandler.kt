/*
 * Contract for bringing a local book into the library: prepareForImport streams preparation
 * progress, createImportBook builds a Book from an ImportPrepareResultData, and importBook streams
 * import progress for a book id from the same kind of result data. Upload progress goes out
 * separately on a shared flow, and cancelAllImportJobs stops running imports.
 */
package com.solviria.app.data.repository.book.handler.importing

import android.content.Context
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.importing.ImportProcessData
import com.solviria.app.data.model.domain.book.importing.UploadProgressEvent
import com.solviria.app.data.model.domain.book.importing.prepare.ImportPrepareProcessData
import com.solviria.app.data.model.domain.book.importing.prepare.ImportPrepareResultData
import com.solviria.app.data.repository.book.IBookRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow

interface IBookImportHandler {
    fun containsImportingJobs(bookId: String): Boolean
    /**
     * A SharedFlow, so several collectors can observe the same upload events at once.
     */
    val uploadProgressEventFlow: SharedFlow<UploadProgressEvent>
    fun getImportPrepareResultDataByPath(book: Book): ImportPrepareResultData?
    fun isBookImportingByMd5(sourceFileMd5: String?): Boolean

    suspend fun createImportBook(
        resultData: ImportPrepareResultData,
        isNotMemberLogin: Boolean
    ): Book

    suspend fun prepareForImport(
        context: Context,
        importBookParams: IBookRepository.ImportBookParams
    ): Flow<ImportPrepareProcessData>

    suspend fun importBook(
        bookId: String,
        resultData: ImportPrepareResultData
    ): Flow<ImportProcessData>

    fun cancelAllImportJobs()

}
