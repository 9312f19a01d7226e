/*
 * Runs one book import as a chain of steps and pushes each ImportProcessData snapshot into the
 * caller's producer channel. It first registers metadata unless resultData says that is already
 * done. It then collects the file-upload flow through UploadResultCollector, which hands back the
 * uploaded file id and the latest event through Ref holders, and finally binds that file id to the
 * book. A failed step sends one Failed event and ends the run, while coroutine cancellation is
 * rethrown unchanged.
 */
package com.solviria.app.data.repository.book.handler.importing

import com.solviria.app.data.model.domain.book.importing.ImportProcessData
import com.solviria.app.data.model.domain.book.importing.ImportState
import com.solviria.app.data.model.domain.book.importing.prepare.ImportPrepareResultData
import app.log.ReaderLogger
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope

suspend fun BookImportHandler.importBookFlow(
    bookId: String,
    resultData: ImportPrepareResultData,
    producer: ProducerScope<ImportProcessData>
) {
    ReaderLogger.debug("ImportBookHandler", "importBook bookId=$bookId,resultData=$resultData")

    var currentEvent = createInitImportProcessData(
        bookId,
        resultData
    )

    try {
        if (!resultData.metadataSynced) {
            ReaderLogger.debug("ImportBookHandler", "importBook !metadataSynced")
            try {
                val bookData = addBookMetadata(
                    bookId = bookId,
                    importPrepareResultData = resultData
                )
                // Sets the flag on the shared resultData object, so a later call with the same
                // object skips this step at the check above.
                resultData.metadataSynced = true
                currentEvent = currentEvent.copy(
                    importState = ImportState.Importing,
                    addedBook = bookData,
                    currentStep = UploadStep.Metadata,
                    progress = stepToProgress(UploadStep.Metadata)
                )
                producer.send(currentEvent)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                val errMsg = e.stackTraceToString()
                ReaderLogger.error("ImportBookHandler", "importBook add metadata failed: t=$errMsg")
                currentEvent = currentEvent.copy(
                    importState = ImportState.Failed(errMsg),
                    currentStep = UploadStep.Metadata
                )
                producer.send(currentEvent)
                return
            }

        }

        var finalFileId: String? = null

        // Mutable holders let the separate collector class write back the file id and the latest
        // event it produced; the event is seeded so upload events build on the state left by the
        // metadata step.
        val fileIdRef = Ref.ObjectRef<String?>()
        val eventRef = Ref.ObjectRef<ImportProcessData>().apply { element = currentEvent }
        fileUploadBus
            .observeUpload(
                params = createUploadParams(
                    bookId,
                    resultData
                )
            ).collect(UploadResultCollector(this, fileIdRef, eventRef) { producer.send(it) })
        currentEvent = eventRef.element
        finalFileId = fileIdRef.element
        // An upload that produced no id, whether null or "", cannot be bound, so the run stops
        // with a Failed event and bindBookFile is never called.
        if (finalFileId.isNullOrEmpty()) {
            ReaderLogger.error("ImportBookHandler", "importBook bind file failed: fileId is null or empty")
            currentEvent = currentEvent.copy(
                importState = ImportState.Failed("fileId is null or empty")
            )
            producer.send(currentEvent)
            return
        }

        try {
            val bookData = bindBookFile(
                bookId = bookId,
                fileId = finalFileId!!,
                importPrepareResultData = resultData
            )
            ReaderLogger.debug(
                "ImportBookHandler",
                "bindBookFile: book=$bookData"
            )
            // This is the only place in this flow that sets Complete.
            currentEvent = currentEvent.copy(
                importState = ImportState.Complete,
                addedBook = bookData,
                currentStep = UploadStep.BindFile,
                progress = stepToProgress(UploadStep.BindFile)
            )
            producer.send(currentEvent)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            val errMsg = e.stackTraceToString()

            ReaderLogger.error("ImportBookHandler", "importBook bind file failed: t=$errMsg")
            currentEvent = currentEvent.copy(
                importState = ImportState.Failed(errMsg),
                currentStep = UploadStep.BindFile
            )
            producer.send(currentEvent)
            return
        }

    } catch (ce: CancellationException) {
        throw ce
    } catch (e: Exception) {
        val errMsg = e.stackTraceToString()
        ReaderLogger.error("ImportBookHandler", "importBook upload flow crashed", e)
        currentEvent = currentEvent.copy(importState = ImportState.Failed(errMsg))
        producer.send(currentEvent)
    }
}
