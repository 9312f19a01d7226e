/*
 * Models the stages of submitting a voice: an upload step carrying its UploadResult, a create-task
 * step that is running or succeeded with the CloneVoice, and an error holding the throwable.
 */
package com.solviria.feature.valnetro.impl.data.model.domain

import com.solviria.app.core.handler.upload.UploadResult
import com.solviria.feature.valnetro.api.model.CloneVoice

sealed class VoiceSubmitProcessState {
    data class UploadStep(val uploadTaskState: UploadResult) : VoiceSubmitProcessState()
    sealed class CreateTaskStep : VoiceSubmitProcessState() {
        object Running : CreateTaskStep()
        data class Success(val cloneVoice: CloneVoice) : CreateTaskStep()
    }
    data class Error(val throwable: Throwable) : VoiceSubmitProcessState()
}
