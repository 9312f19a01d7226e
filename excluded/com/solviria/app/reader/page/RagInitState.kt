/*
 * Maps a collected RAG processing state to a task state and publishes it through the view model's
 * state flow.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.manager.rag.RagStateMapper
import com.solviria.app.reader.manager.rag.model.RagProcessState

/**
 * ragInit 中收集到的 RAG 处理状态，转换后同步到 ViewModel
 */
private suspend fun ragInitState(viewModel: ReaderViewModel, state: RagProcessState) {
    viewModel.stateFlow.value = RagStateMapper.toTaskState(state)
}
