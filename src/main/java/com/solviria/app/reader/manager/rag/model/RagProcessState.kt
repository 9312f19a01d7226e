package com.solviria.app.reader.manager.rag.model

import rag.RagFailure

/** Where preparing a book for AI questions (upload, then index build) stands. */
sealed class RagProcessState {
    /** The steps of the preparation, in order. */
    enum class Stage { UPLOADING, UPLOAD_SUCCESS, BUILDING }

    data object NotStartedState : RagProcessState()

    /** [progress] is a percentage within [stage]. */
    data class ProcessingState(val stage: Stage, val progress: Int) : RagProcessState()

    data object SuccessState : RagProcessState()

    data class ErrorState(val failure: RagFailure) : RagProcessState()
}
