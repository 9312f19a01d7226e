/*
 * Maps each upload result to an import state, a step and an overall progress value, merges these
 * into the shared import data, and passes the merged data to the emitter. The shared refs carry
 * the latest import data and the uploaded file id between calls.
 */
package com.solviria.app.data.repository.book.handler.importing

import app.log.ReaderLogger
import com.solviria.app.core.handler.upload.UploadResult
import com.solviria.app.data.model.domain.book.importing.ImportProcessData
import com.solviria.app.data.model.domain.book.importing.ImportState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * 图书导入上传步骤 FlowCollector。
 * 根据 UploadResult 的类型计算进度并发射到下游。
 */
class UploadResultCollector(
    private val handler: BookImportHandler,
    private val fileId: Ref.ObjectRef<String?>,
    private val importProcessData: Ref.ObjectRef<ImportProcessData>,
    private val emitter: suspend (ImportProcessData) -> Unit
) : FlowCollector<UploadResult> {

    override suspend fun emit(value: UploadResult) {
        val state: ImportState
        val currentStep: UploadStep?
        val progress: Int?

        when (value) {
            UploadResult.Idle -> {
                state = ImportState.Importing
                currentStep = UploadStep.Commit
                progress = handler.stepToProgress(currentStep)
            }

            is UploadResult.Uploading -> {
                state = ImportState.Importing
                currentStep = UploadStep.Uploading
                // The handler derives the overall value from both the step and the upload's own
                // progress.
                progress = handler.stepToProgress(currentStep, value.progress)
            }

            is UploadResult.Success -> {
                state = ImportState.Importing
                currentStep = UploadStep.Commit
                progress = handler.stepToProgress(currentStep)
                // The file id is written into the shared ref only on success.
                fileId.element = value.fileId
            }

            UploadResult.Waiting -> {
                state = ImportState.Waiting
                currentStep = UploadStep.Waiting
                progress = handler.stepToProgress(currentStep)
            }

            // Cancellation leaves the state as Importing and sets the progress to that of the Init
            // step.
            UploadResult.Cancelled -> {
                state = ImportState.Importing
                currentStep = UploadStep.Init
                progress = handler.stepToProgress(currentStep)
            }

            is UploadResult.Failed -> {
                val message = value.error.stackTraceToString()
                ReaderLogger.error("ImportBookHandler", "importBook upload failed: t=$message")
                state = ImportState.Failed(message)
                // Failure keeps the current step and leaves progress null, so the merge below
                // changes only the state and keeps the previous progress.
                currentStep = importProcessData.element.currentStep
                progress = null
            }
        }

        // A null step or progress falls back to the existing value, so a result without one never
        // clears what was already set.
        importProcessData.element = importProcessData.element.copy(
            importState = state,
            currentStep = currentStep ?: importProcessData.element.currentStep,
            progress = progress ?: importProcessData.element.progress,
        )
        emitter(importProcessData.element)
    }
}
