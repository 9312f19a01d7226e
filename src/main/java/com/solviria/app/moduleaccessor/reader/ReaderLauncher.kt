/*
 * Declares how the reader is opened, from a Context or from a BaseViewModel, with a parameter
 * holding the book id and opening options.
 */
package com.solviria.app.moduleaccessor.reader

import android.content.Context
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.data.model.domain.note.Note
import com.solviria.app.reader.ProgressType

/**
 * Launch defaults are no fade, no TTS autostart, no clicked note and GREATER_PROGRESS.
 */
interface ReaderLauncher {
    /** 通过 Context 启动阅读器。 */
    fun launch(context: Context, param: ReaderLaunchParam)

    /** 从 ViewModel 启动阅读器。 */
    fun launchFromViewModel(viewModel: BaseViewModel, param: ReaderLaunchParam)

    fun dispose()

    /** 阅读器启动参数。 */
    data class ReaderLaunchParam(
        val bookId: String,
        val fadeInOutToReaderPage: Boolean = false,
        val autoStartTts: Boolean = false,
        val clickNote: Note? = null,
        val useProgressType: ProgressType = ProgressType.GREATER_PROGRESS
    )
}
