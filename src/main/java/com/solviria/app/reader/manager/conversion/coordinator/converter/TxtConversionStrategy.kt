/*
 * Tracks a TXT-to-EPUB conversion. It stores when a conversion began for each Uri, estimates
 * progress from that time while the server still reports converting, and reports server status as
 * a flow. observeStatus runs a progress ticker coroutine alongside a server poll loop on
 * Dispatchers.IO. Any terminal server status cancels the ticker and emits one final state.
 * startConversion should run before restoreInitialProgress; otherwise no begin time is found and
 * progress restores from 0.
 */
package com.solviria.app.reader.manager.conversion.coordinator.converter

import android.net.Uri
import app.log.ReaderLogger
import app.model.ConversionState
import book.transfer.ConversionStage
import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.network.api.EpubConversionStatus
import com.solviria.app.reader.manager.conversion.model.ConversionUploadMessage
import com.solviria.app.reader.page.ReaderRepository
import com.solviria.app.reader.preference.ReaderPreference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn

/**
 * TXT 转换策略
 */
object TxtConversionStrategy : ConversionStrategy {

    override val uploadMessage = ConversionUploadMessage.Book

    /**
     * Only the begin time is saved, keyed by uri.toString(); restoreInitialProgress reads the same
     * key, so both must use the same Uri string.
     */
    override suspend fun startConversion(uri: Uri) {
        val uriString = uri.toString()
        ReaderPreference.saveBookConvertBeginTime(uriString, System.currentTimeMillis())
    }

    /**
     * 恢复初始进度
     * @param remoteStatus 远程 EPUB 转换状态（通常用于判断是否在转换中）
     * @param uri 本地文件 Uri
     * @return 恢复后的进度（如果需要恢复）
     */
    override suspend fun restoreInitialProgress(uri: Uri, remoteStatus: EpubConversionStatus): Int? {
        // Only a conversion still in progress on the server is restored; any other status returns
        // null.
        if (remoteStatus != EpubConversionStatus.Converting) {
            return null
        }
        val uriString = uri.toString()
        val savedStartTime = ReaderPreference.getBookConvertBeginTime(uriString)
        return when (savedStartTime) {
            0L -> 0
            else -> {
                val deltaT = System.currentTimeMillis() - savedStartTime
                // One percent per 2000 ms, the same rate as the ticker in observeStatus. For
                // example, 60000 ms elapsed gives 30, 200000 ms gives 100 and is capped at 90, and
                // a negative elapsed time is raised to 0.
                val estimatedProgress = (deltaT / 2000).toInt()
                estimatedProgress.coerceIn(0, 90)
            }
        }
    }

    override fun createProgress(progress: Int): ConversionStage.Converting {
        return ConversionStage.Converting(progress)
    }

    /**
     * The return type is narrowed to a non-null Converting, although the interface allows null.
     */
    override fun createFullProgress(): ConversionStage.Converting {
        return ConversionStage.Converting(100)
    }

    override fun observeStatus(
        bookId: String,
        initialProgress: Int
    ): Flow<ConversionState> = channelFlow {

        // Clamping keeps the ticker from starting above its 90 cap.
        val initial = initialProgress.coerceIn(0, 90)
        var progress = initial

        // Each pass sends the current value, waits 2 s, then adds one. Traced from 89, it sends
        // 89, moves to 90 and stops, so 90 is only ever sent when the initial value is already 90.
        val progressJob = launch {
            while (isActive) {
                send(ConversionState.Converting(progress))
                delay(2000)
                progress = (progress + 1).coerceAtMost(90)
                if (progress >= 90) break
            }
        }
        try {
            // Polls every 3 s. NotStarted, Converting, Unknown and failed requests all keep the
            // loop going while the ticker keeps advancing.
            while (isActive) {
                val result = ReaderRepository.getEpubConversionStatus(bookId)
                when (result) {
                    is Result.Success -> {
                        val status = result.data
                        when (status.epubConversionStatus) {
                            EpubConversionStatus.NotStarted,
                            EpubConversionStatus.Converting -> Unit
                            EpubConversionStatus.Success -> {
                                // The ticker is cancelled before the terminal state is sent, so no
                                // Converting value can follow it.
                                progressJob.cancel()  // 取消进度循环
                                val url = status.epubUrl
                                if (url.isNullOrBlank()) {
                                    send(
                                        ConversionState.Fail(
                                            "Conversion success but url is empty"
                                        )
                                    )
                                    // break leaves the loop, the finally block runs, and the flow
                                    // completes after the Fail.
                                    break
                                }
                                // Jumps past the ticker's 90 cap just before Success is sent.
                                send(ConversionState.Converting(95))
                                send(ConversionState.Success(url))
                                // Ending the block lets channelFlow close once its child ticker
                                // has finished, and the ticker is already cancelled at this point.
                                return@channelFlow
                            }
                            EpubConversionStatus.RetryableFailure -> {
                                progressJob.cancel()  // 取消进度循环
                                send(ConversionState.Fail("Server conversion failed"))
                                return@channelFlow
                            }
                            EpubConversionStatus.NonRetryableFailure -> {
                                progressJob.cancel()  // 取消进度循环
                                send(ConversionState.Forbid("Conversion forbidden"))
                                return@channelFlow
                            }
                            EpubConversionStatus.TxtContentIllegal -> {
                                progressJob.cancel()  // 取消进度循环
                                send(ConversionState.Illegal("Content illegal"))
                                return@channelFlow
                            }
                            // The raw epubStatus is logged and polling continues.
                            EpubConversionStatus.Unknown -> {
                                ReaderLogger.error(
                                    "TxtConversionStrategy",
                                    "Unknown conversion status=${status.epubStatus}"
                                )
                            }
                        }
                    }
                    else -> {
                        ReaderLogger.error(
                            "TxtConversionStrategy",
                            "Poll failed: $result"
                        )
                    }
                }
                delay(3000)
            }
        } finally {
            // channelFlow waits for its child coroutines, so without this cancel the flow could
            // not close until the ticker reached 90. It also runs on collector cancellation and on
            // repository exceptions.
            progressJob.cancel()
        }

    }.flowOn(Dispatchers.IO)
}
