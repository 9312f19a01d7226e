/*
 * Tracks a server-side PDF-to-EPUB conversion by polling the repository and turning each reported
 * status into a ConversionState. Nothing runs locally to start it: restoreInitialProgress and
 * createProgress only supply the starting stage. observeStatus then polls every three seconds
 * until a terminal status arrives or the collector cancels. Polling runs on the IO dispatcher, and
 * the object keeps no state between calls.
 */
package com.solviria.app.reader.manager.conversion.coordinator.converter

import android.net.Uri
import app.log.ReaderLogger
import app.model.ConversionState
import book.transfer.ConversionStage
import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.network.api.EpubConversionStatus
import com.solviria.app.reader.manager.conversion.model.ConversionUploadMessage
import com.solviria.app.reader.manager.conversion.model.PdfConversionProcessingStatus
import com.solviria.app.reader.page.ReaderRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn

object PdfConversionStrategy : ConversionStrategy {

    override val uploadMessage = ConversionUploadMessage.Pdf

    override suspend fun startConversion(uri: Uri) {
        // PDF 无需预处理
    }

    /**
     * Returns 0 only when the server has not started or is still converting, so a resumed session
     * shows progress from the start; any other remote status yields null.
     */
    override suspend fun restoreInitialProgress(uri: Uri, remoteStatus: EpubConversionStatus): Int? {
        if (remoteStatus == EpubConversionStatus.NotStarted || remoteStatus == EpubConversionStatus.Converting) {
            return 0
        }
        return null
    }

    /**
     * The progress argument is not read. The stage always starts as WaitingParse with null counts;
     * current and total counts appear only later, in the Converting branch of observeStatus.
     */
    override fun createProgress(progress: Int): ConversionStage.PdfConversionProcessing {
        return ConversionStage.PdfConversionProcessing(
            PdfConversionProcessingStatus.WaitingParse,
            null,
            null
        )
    }

    /**
     * Each pass polls once, emits at most one state, then waits 3 s. Success, both failure kinds
     * and TxtContentIllegal send a final state and break, which completes the flow. Converting,
     * NotStarted, Unknown and failed polls keep looping.
     */
    override fun observeStatus(bookId: String, initialProgress: Int): Flow<ConversionState> = channelFlow {
        while (true) {
            if (isActive.not()) break
            val result = ReaderRepository.getEpubConversionStatus(bookId)
            if (result is Result.Success) {
                val status = result.data
                when (status.epubConversionStatus) {
                    EpubConversionStatus.Success -> {
                        val finalUrl = status.epubUrl
                        // A Success without a usable URL is sent as Fail, so a null or blank URL
                        // never reaches ConversionState.Success.
                        if (!finalUrl.isNullOrBlank()) {
                            send(ConversionState.Success(finalUrl)); break
                        } else {
                            send(ConversionState.Fail("Conversion success but url is empty")); break
                        }
                    }

                    EpubConversionStatus.RetryableFailure -> { send(ConversionState.Fail("Server conversion failed")); break }
                    EpubConversionStatus.NonRetryableFailure -> { send(ConversionState.Forbid("Conversion forbidden")); break }
                    EpubConversionStatus.TxtContentIllegal -> { send(ConversionState.Illegal("Content illegal")); break }
                    EpubConversionStatus.Converting -> {
                        // PDF→EPUB：用 processingStatus 映射
                        // 枚举未识别
                        val epubTrack = PdfConversionProcessingStatus.fromServerValue(status.status)
                        // An unrecognised processing value is still sent as Unknown, so the UI
                        // keeps receiving counts; the warning only records the raw server value.
                        if (epubTrack == PdfConversionProcessingStatus.Unknown) {
                            ReaderLogger.warn(
                                "PdfConversionStrategy",
                                "Unknown processing status: bookId=$bookId, status=${status.status}"
                            )
                        }

                        val cur = status.current
                        val total = status.total
                        // Counts pass through unchanged and may be null; for example, current 12
                        // and total 300 become PdfConversionProcessing(track, 12, 300).
                        send(ConversionState.PdfConversionProcessing(epubTrack, cur, total))
                    }
                    EpubConversionStatus.NotStarted -> {
                        send(ConversionState.PdfConversionProcessing(PdfConversionProcessingStatus.WaitingParse, null, null))
                    }
                    // 枚举未识别
                    EpubConversionStatus.Unknown -> {
                        ReaderLogger.error(
                            "PdfConversionStrategy",
                            "Unknown conversion status: bookId=$bookId, epubStatus=${status.epubStatus}"
                        )
                    }
                }
            } else {
                // A failed poll emits nothing and is retried after the same delay; polling goes on
                // until a terminal status or cancellation.
                ReaderLogger.error("PdfConversionStrategy", "Poll failed: bookId=$bookId, result=$result")
            }
            delay(3_000)
            if (isActive.not()) break
        }
    }.flowOn(Dispatchers.IO)

    override fun createFullProgress(): ConversionStage? {
        // PDF has no extra adaptation stage.
        return null
    }
}
