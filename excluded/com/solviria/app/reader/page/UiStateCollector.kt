/*
 * Binds reading-mode button state to the fragment's view. Each emission sets visibility, icon and
 * accessibility text, and installs a throttled click listener that captures that emission's state.
 * A click runs the state's onClick, which is handed a callback. Playback and analytics side
 * effects run only when onClick invokes that callback with a target mode. The nested ErrorBar
 * collector expands the menu whenever the error bar is visible.
 */
package com.solviria.app.reader.page

import android.view.View
import com.solviria.app.core.extensions.setThrottledClick
import com.solviria.app.reader.Reader
import com.solviria.app.reader.page.bean.ReadingMode
import com.solviria.app.reader.page.uistate.ReadingModeBtnUiState
import com.solviria.app.resource.R
import app.event.ClickEvent
import com.solviria.app.core.cbas.AnalyticsUtil
import app.log.ReaderLogger
import com.solviria.app.reader.page.uistate.ErrorBarUiState
import kotlinx.coroutines.flow.FlowCollector

/**
 * 监听阅读模式按钮 UI 状态变化的 Flow 收集器。
 */
internal class UiStateCollector(
    private val fragment: VisualReaderFragment
) : FlowCollector<ReadingModeBtnUiState> {
    override suspend fun emit(value: ReadingModeBtnUiState) {
        val button = fragment.binding.readingModeIv
        button.visibility = if (value.isVisible) View.VISIBLE else View.GONE
        // A null icon id leaves the previously set image in place.
        value.iconResId?.let { button.setImageResource(it) }

        // The text follows the view model's current reading mode, not the emitted state. READ
        // offers switching to listening, and any other mode offers switching to reading.
        val contentDesc = fragment.getString(
            if (fragment.viewModel.readingModeState.value == ReadingMode.READ) {
                R.string.str_a11y_switch_to_listening
            } else {
                R.string.str_a11y_switch_to_reading
            }
        )
        button.contentDescription = contentDesc

        // 设置点击事件
        button.setThrottledClick {
            // Each emission replaces the listener, so a click uses the most recently emitted
            // state.
            onButtonClick(
                state = value,
                fragment = fragment,
                view = it
            )
        }

    }

    // 按钮点击事件处理
    private fun onButtonClick(
        state: ReadingModeBtnUiState,
        fragment: VisualReaderFragment,
        view: View?
    ) {
        // 执行状态对象里的点击回调
        state.onClick?.invoke { targetMode ->
            applyReadingMode(fragment, targetMode)
        }
    }

    // 应用阅读模式的具体副作用
    private fun applyReadingMode(agent: VisualReaderFragment, targetMode: ReadingMode) {
        // LISTEN starts playback from the current page and READ stops it. Each branch reports its
        // own analytics events.
        when (targetMode) {
            ReadingMode.LISTEN -> {
                ReaderLogger.debug("VisualReaderFragment", "switch to listen mode, auto play from current page")
                agent.playFromCurrentPage()
                // 开始收听事件上报
                Reader.emitAnalytics(
                    ClickEvent("Reader_Click_PlayAudio")
                )
            }

            ReadingMode.READ -> {
                ReaderLogger.debug("VisualReaderFragment", "switch to read mode, auto stop play")
                agent.viewModel.stopTtsPlayback(true)
                // 结束收听事件上报
                Reader.emitAnalytics(
                    ClickEvent("Reader_Click_StopAudio")
                )
                AnalyticsUtil.trackClick("rdify_ainvest_reader_floatActionBar_stopAudio")
            }
        }
    }

    internal class ErrorBar(
        private val viewModel: ReaderViewModel,
    ) : FlowCollector<ErrorBarUiState> {
        override suspend fun emit(value: ErrorBarUiState) {
            // A hidden error bar leaves the menu state unchanged rather than collapsing it.
            if (value.isVisible) viewModel.setMenuExpand(true)
        }
    }
}
