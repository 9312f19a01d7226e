package com.solviria.app.reader.page.uistate

import android.net.Uri
import com.solviria.app.core.cbas.AnalyticsUtil
import app.event.ClickEvent
import app.log.ReaderLogger
import app.model.MediaType2
import book.transfer.OpenResult
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.Reader
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.resource.R
import kotlinx.coroutines.launch

/**
 * Holds the top-menu conversion flow for one reader: starting a format conversion, reacting to
 * each OpenResult, and the one-time finish tip for a converted PDF.
 */
class ReaderTopMenuStateManager {

    // 记录本进程内已展示过的转换完成提示，避免重复弹出。
    private val seenTips = mutableSetOf<String>()

    private suspend fun hideErrorBar(uri: Uri, openConfig: OpenConfig) {
        ReaderPreference.setPdfConvertedFlag(uri.toString(), true)
        errorBarUiStateFlow.value = errorBarUiStateFlow.value.copy(isVisible = false)
        Reader.bookFormatConversionManager.hideConversionUi(openConfig)
    }

    private fun openConvertedEpub(uriString: String, openConfig: OpenConfig) {
        ReaderLogger.info(TAG, "Open converted EPUB from finish tip: uri=$uriString")
        coroutineScope.launch {
            // Both choices mark the tip as shown; only confirming also sets the reload flag before
            // reloading.
            ReaderPreference.setFinishTipShown(uriString, true)
            ReaderPreference.setReloadFlag(uriString, true)
            reloadReader(openConfig)
        }
    }

    private fun deferConvertedEpub(uriString: String) {
        ReaderLogger.info(TAG, "Defer converted EPUB from finish tip: uri=$uriString")
        coroutineScope.launch {
            ReaderPreference.setFinishTipShown(uriString, true)
        }
    }

    // 示例书、已处理过或本进程内已展示过的提示不再显示；
    // 否则弹出转换完成提示：确认则打开转换后的 EPUB，取消则延后处理。
    fun showPdfConvertFinishTip(uri: Uri, openConfig: OpenConfig) {
        coroutineScope.launch {
            val uriString = uri.toString()
            ReaderLogger.debug(TAG, "Check PDF conversion finish tip: uri=$uriString")

            // 示例书判断：通过 bookId 查询
            val bookRepository = Reader.readerDependencies?.bookRepository
            // A null repository makes this comparison false, so the tip is then still shown rather
            // than skipped.
            if (bookRepository?.isExampleBook(openConfig.bookId) == true) {
                ReaderLogger.debug(TAG, "Skip PDF conversion finish tip: example book, bookId=${openConfig.bookId}, uri=$uriString")
                return@launch
            }

            // The persisted flag is checked before the in-memory set, so a tip handled in an
            // earlier process stays hidden without taking a slot in seenTips.
            if (ReaderPreference.isFinishTipHandled(uriString)) {
                ReaderLogger.debug(TAG, "Skip PDF conversion finish tip: already handled, uri=$uriString")
                return@launch
            }

            // Set.add returns false when the uri is already present, so a second call in this
            // process is dropped even if the preference was never written because the dialog was
            // left without choosing.
            if (!seenTips.add(uriString)) {
                ReaderLogger.debug(TAG, "Skip duplicate PDF conversion finish tip: uri=$uriString")
                return@launch
            }

            ReaderLogger.info(TAG, "Show PDF conversion finish tip: uri=$uriString")
            showConfirmDialog(
                titleRes = R.string.str_pdf_convert_completed,
                messageRes = R.string.str_pdf_convert_completed_message,
                confirmAction = { openConvertedEpub(uriString, openConfig) },
                dismissAction = { deferConvertedEpub(uriString) },
            )
        }
    }

    fun startConversion(uri: Uri, openConfig: OpenConfig, originType: MediaType2) {
        coroutineScope.launch {
            // The converted flag is cleared before conversion starts; hideErrorBar is what sets it
            // back to true.
            ReaderPreference.setPdfConvertedFlag(uri.toString(), false)
            val result = Reader.bookFormatConversionManager.convert(uri, openConfig)
            ReaderLogger.debug(TAG, "startConversion: result=$result,uri=$uri")

            // 先记录 AInvest 点击埋点，再处理转换结果。
            if (originType == MediaType2.Txt) {
                // Tracking happens before the result is inspected, so a press is recorded even
                // when conversion fails or is still pending.
                AnalyticsUtil.trackPress(cbasName = "rdify_ainvest_reader_topBar_aiLayout")
            } else {
                AnalyticsUtil.trackPress(cbasName = "rdify_ainvest_reader_topBar_switchToEPUB")
            }

            when (result) {
                is OpenResult.DirectOpen -> {
                    // Work here runs in a nested coroutine, so the when block finishes without
                    // waiting for the reload.
                    coroutineScope.launch {
                        // PDF 直接跳转转换后的 EPUB，不展示 TXT 的 AI 排版提示弹窗。
                        if (originType != MediaType2.Txt) {
                            Reader.track(
                                ClickEvent(name = "Reader_Click_SwitchToPDF")
                            )
                            ReaderLogger.debug(TAG, "startConversion: pdf converted epub exists, reload reader")
                            // The reload flag is written before reloadReader, so the reload can
                            // see that this uri should open its converted copy.
                            ReaderPreference.setReloadFlag(uri.toString(), true)
                            reloadReader(openConfig)
                        } else {
                            // TXT：根据偏好决定是先弹出 AI 排版确认框还是直接重新加载。
                            ReaderLogger.debug(TAG, "txt converted epub exists, reload reader")
                            val readerPreference = ReaderPreference
                            val isConvertedEpubExists = readerPreference.isTxtConvertedEpubExists()
                            Reader.track(
                                ClickEvent(
                                    name = "Reader_Click_SwitchAILayout",
                                    properties = mapOf("popup" to if (isConvertedEpubExists) "0" else "1")
                                )
                            )
                            if (!isConvertedEpubExists) {
                                showSwitch2AiLayoutConfirmDialog()
                            } else {
                                ReaderPreference.setReloadFlag(uri.toString(), true)
                                reloadReader(openConfig)
                            }
                        }
                    }
                }
                // The same pending result leads to a size dialog for TXT and to the over-200 MB
                // dialog for every other type.
                OpenResult.IndirectOpen.PendingOpen -> {
                    if (originType == MediaType2.Txt) {
                        showFileTooLargeDialog()
                    } else {
                        showPdfOver200MbDialog()
                    }
                }

                OpenResult.IndirectOpen.SkippedOpen -> {
                    showToast(R.string.str_network_error)
                }

                OpenResult.IndirectOpen.RetriedOpen -> {
                    showNoSeatDialog()
                }

                OpenResult.IndirectOpen.FallbackOpen -> {
                    // 无需处理
                }

                // Only PDF shows the converting toast; other types get no feedback for this
                // result.
                OpenResult.UnavailableOpen -> {
                    if (originType == MediaType2.Pdf) {
                        showToast(R.string.str_converting)
                    }
                }
            }
        }
    }
}
