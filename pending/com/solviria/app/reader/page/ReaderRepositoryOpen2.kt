package com.solviria.app.reader.page

import android.net.Uri
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.PublicationOpenException
import app.log.ReaderLogger
import org.readium.r2.shared.util.Try
import reader.session.PublicationHolder

suspend fun openWithPerfTracking(openConfig: OpenConfig?, uri: Uri, pdfPassword: String?): Try<PublicationHolder, PublicationOpenException> {
    // Opening must wait for repository initialization; tracking starts only after, so the wait is
    // not timed.
    ReaderRepository.awaitInitialized()
    OpenPerfTracker.startSession(openConfig?.bookFilePath)
    // Wall-clock milliseconds, e.g. start 1000 and end 1350 logs "open time:350".
    val startTime = System.currentTimeMillis()

    val result = openPublicationWithConfig(uri, openConfig, pdfPassword)

    // Duration is logged only on success; a failure logs its message instead.
    if(result is Try.Success) {
        val endTime = System.currentTimeMillis()
        ReaderLogger.info("ReaderRepository","open time:" + (endTime - startTime))
    }

    if(result is Try.Failure) {
        ReaderLogger.info("ReaderRepository","open failed ${result.exception.message}")
    }

    return result
}
