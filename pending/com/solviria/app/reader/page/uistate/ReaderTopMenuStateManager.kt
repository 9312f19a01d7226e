package com.solviria.app.reader.page.uistate

import android.net.Uri
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.Reader
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.resource.R
import app.event.ClickEvent
import app.event.ShowEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import app.model.MediaType2

/**
 * Tracks the document currently open in the reader and handles confirmations for converting it or
 * switching its layout; every switch ends by reloading the reader through reloadReader.
 */
class ReaderTopMenuStateManager(
    private val coroutineScope: CoroutineScope,
    private val reloadReader: (OpenConfig) -> Unit
) {

    private var currentUri: Uri? = null

    private fun showConfirmDialog(titleRes: Int, tipRes: Int, confirm: Function0<Unit>, confirm2: Function0<Unit>) {
    }

    private fun startConversion(type: MediaType2, uri: Uri, openConfig: OpenConfig) {
    }

    /**
     * 观察转换状态变化
     */
    private fun observeConversionState(openConfig: OpenConfig, originType: MediaType2, uri: Uri) {
        coroutineScope.launch {
            val conversionRepository = Reader.getConversionRepository()

            val state = conversionRepository.observeConversionState(openConfig)
            // Collection runs for as long as coroutineScope stays active.
            state.collect { state ->

            }
        }
    }

    /**
     * 启动转换
     */
    private fun onAiLayoutConvertConfirm(dontRemind: Boolean, openConfig: OpenConfig) {
        coroutineScope.launch {
            // The don't-remind flag is written even when no uri is set, so it applies to later
            // prompts either way.
            if (dontRemind) {
                ReaderPreference.setAiLayoutDontRemind(true)
            }
            // With no current uri there is nothing to convert, so confirming does nothing beyond
            // saving the don't-remind choice.
            currentUri?.let { uri ->
                startConversion(MediaType2.AiLayout, uri, openConfig)
            }
        }
    }

    /**
     * 启动转换
     */
    private fun onConvertConfirm(dontRemind: Boolean, openConfig: OpenConfig) {
        coroutineScope.launch {
            if (dontRemind) {
                ReaderPreference.setPdfConvertDontRemind(true)
            }
            // Same as the AI layout path, but starts a Converted conversion and saves the PDF
            // don't-remind flag.
            currentUri?.let { uri ->
                startConversion(MediaType2.Converted, uri, openConfig)
            }
        }
    }

    /**
     * 处理切换到智能版确认
     */
    private fun onSwitch2AiLayoutConfirm(dontRemind: Boolean, openConfig: OpenConfig) {
        coroutineScope.launch {
            if (dontRemind) {
                ReaderPreference.setSwitchToAiDontRemind(true)
            }
            currentUri?.let { uri ->
                ReaderPreference.setLayoutForUri(currentUri.toString(), true)
                reloadReader(openConfig)
            }
        }
    }

    /**
     * 处理切换到原始版确认
     */
    private fun onSwitch2OrigLayoutConfirm(dontRemind: Boolean, openConfig: OpenConfig) {
        coroutineScope.launch {
            if (dontRemind) {
                ReaderPreference.setSwitchToOrigDontRemind(true)
            }
            currentUri?.let { uri ->
                ReaderPreference.setLayoutForUri(currentUri.toString(), false)
                reloadReader(openConfig)
            }
        }
    }

    /**
     * 显示使用AI布局的转换成功提示
     */
    private fun showAiLayoutFinishTip(uri: Uri, openConfig: OpenConfig) {
        coroutineScope.launch {
            val uriString = uri.toString()
            ReaderLogger.debug(
                "ReaderTopMenuStateManager",
                "Check AI layout finish tip: uri=$uriString"
            )

            // Each uri gets this tip at most once; a uri already marked as handled returns here
            // with no event tracked and no dialog.
            if (ReaderPreference.isAiLayoutTipHandled(uriString)) {
                ReaderLogger.debug(
                    "ReaderTopMenuStateManager",
                    "Skip AI layout finish tip: already handled, uri=$uriString"
                )
                return@launch
            } else {
                ReaderLogger.info(
                    "ReaderTopMenuStateManager",
                    "Show AI layout finish tip: uri=$uriString"
                )
                Reader.track(ShowEvent("Reader_Show_AILayoutComplete"))
                // The tip is recorded as shown before the dialog appears, so it is not offered
                // again for this uri even if the user dismisses it without choosing either button.
                ReaderPreference.setAiLayoutTipShown(uriString, true)

                showConfirmDialog(
                    titleRes = R.string.str_ai_layout_completed,
                    tipRes = R.string.str_ai_layout_completed_tip,
                    confirm = {
                        ReaderLogger.info(
                            "ReaderTopMenuStateManager",
                            "Open AI layout from finish tip: uri=$uriString"
                        )
                        Reader.track(ClickEvent("Reader_Click_ViewAILayout"))
                        AnalyticsUtil.logEvent("rdify_ainvest_reader_aiOptimizationDialog_viewNowBtn")
                        coroutineScope.launch {
                            // The layout choice is stored per uri before the reload, so the
                            // reloaded reader can open this document in the AI layout.
                            ReaderPreference.setLayoutForUri(uriString, true)
                            reloadReader(openConfig)
                        }
                    },
                    confirm2 = {
                        ReaderLogger.info(
                            "ReaderTopMenuStateManager",
                            "Defer AI layout from finish tip: uri=$uriString"
                        )
                        Reader.track(ClickEvent("Reader_Click_LaterAILayout"))
                        AnalyticsUtil.logEvent("rdify_ainvest_reader_aiOptimizationDialog_laterBtn")
                    })
            }
        }
    }
}
