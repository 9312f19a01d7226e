/*
 * Turns upload task results into share dialog events on the view model: progress updates the
 * dialog, while success or failure also ends the loading state.
 */
package com.solviria.app.reader.page

import com.blankj.utilcode.util.ToastUtils
import book.transfer.TaskResult
import app.livedata.Event
import com.solviria.app.resource.R
import app.share.ui.ShowGenerateShareDialogUiState
import kotlinx.coroutines.flow.FlowCollector

/**
 * 根据上传进度、成功或失败更新分享弹窗状态
 */
internal class UploadStateCollector(
    private val viewModel: ReaderViewModel
) : FlowCollector<TaskResult<String>> {

    override suspend fun emit(value: TaskResult<String>) {
        when (value) {
            is TaskResult.Progress -> {
                // Each progress result posts a new Event carrying that result's percent unchanged.
                viewModel.showGenerateShareDialogEvent.value =
                    Event(ShowGenerateShareDialogUiState(true, 1, 0, 0, value.percent))
            }

            is TaskResult.Success -> {
                // Success posts a final state at 100, hides loading, then loads the book state
                // using the returned string data.
                viewModel.showGenerateShareDialogEvent.value =
                    Event(ShowGenerateShareDialogUiState(false, 1, 0, 0, 100))
                viewModel.hideLoading()
                viewModel.loadBookStateAsync(value.data)
            }

            is TaskResult.Failure -> {
                // Failure also posts 100 but differs from success in the fourth argument, then
                // hides loading and shows an upload-failed toast.
                viewModel.showGenerateShareDialogEvent.value =
                    Event(ShowGenerateShareDialogUiState(false, 1, 0, 1, 100))
                viewModel.hideLoading()
                ToastUtils.showShort(R.string.str_upload_failed)
            }
        }
    }
}
