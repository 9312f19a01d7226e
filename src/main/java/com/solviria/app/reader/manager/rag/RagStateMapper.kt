package com.solviria.app.reader.manager.rag

import com.solviria.app.reader.manager.rag.model.RagProcessState
import com.solviria.data.model.conversation.RagStateType
import rag.RagProgress

/**
 * Maps the AI-question preparation state between its forms: the running task's state, the
 * progress the reader shows, and the state stored with a conversation.
 */
object RagStateMapper {

    /** A failed preparation shows as cancelled: it is no longer running and did not complete. */
    fun toTaskState(state: RagProcessState): RagProgress = when (state) {
        RagProcessState.NotStartedState -> RagProgress.Idle
        is RagProcessState.ProcessingState -> RagProgress.Loading(state.progress)
        RagProcessState.SuccessState -> RagProgress.Completed
        is RagProcessState.ErrorState -> RagProgress.Cancelled
    }

    fun toStateType(progress: RagProgress): RagStateType = when (progress) {
        RagProgress.Idle -> RagStateType.OFF
        is RagProgress.Loading -> RagStateType.LOADING
        RagProgress.Completed -> RagStateType.ON
        RagProgress.Cancelled -> RagStateType.ERROR
    }

    /** A stored LOADING state comes back as loading from 0, its progress not being stored. */
    fun fromStateType(type: RagStateType): RagProgress = when (type) {
        RagStateType.OFF -> RagProgress.Idle
        RagStateType.LOADING -> RagProgress.Loading(0)
        RagStateType.ON -> RagProgress.Completed
        RagStateType.ERROR -> RagProgress.Cancelled
    }
}
