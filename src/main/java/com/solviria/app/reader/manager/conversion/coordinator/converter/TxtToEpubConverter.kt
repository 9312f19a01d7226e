/*
 * Binds the TXT strategy to server calls. convert asks the repository to convert a book by id.
 * checkEnvironment checks size, then network, then seats, and returns the first TransferError
 * found or null.
 */
package com.solviria.app.reader.manager.conversion.coordinator.converter

import android.content.Context
import android.net.Uri
import app.log.ReaderLogger
import book.transfer.TransferError
import com.solviria.app.core.model.Result
import com.solviria.app.core.utils.NetworkChecker
import com.solviria.app.reader.page.ReaderRepository
import com.solviria.app.reader.utils.DocumentUriUtils

internal class TxtToEpubConverter : Converter {

    override val strategy: ConversionStrategy = TxtConversionStrategy

    override suspend fun convert(
        bookId: String,
        localFilePath: String
    ): Result<Any> {
        ReaderLogger.debug("TxtToEpubConverter", "convert: bookId=$bookId, localFilePath=$localFilePath")
        // localFilePath is only logged; the request uses bookId alone.
        return ReaderRepository.convertToEpub(bookId)
    }

    /**
     * TXT 上传需要前置检测文件大小、网络以及座位数
     */
    override suspend fun checkEnvironment(context: Context, uri: Uri): TransferError? {
        // A file over the 50 MB limit is rejected before any network check, even when offline.
        if (DocumentUriUtils.exceedsSizeMb(uri, context, maxSizeMB = 50)) {
            return TransferError.FileTooLarge
        }
        if (!NetworkChecker.isNetworkAvailable(context)) {
            return TransferError.NetworkUnavailable
        }
        // A failed seat query returns null and passes the check; only a successful response with
        // isFull gives NoSeat.
        return when (val statusResult = ReaderRepository.getSeatStatus()) {
            is Result.Success -> if (statusResult.data.isFull) TransferError.NoSeat else null
            else -> null
        }
    }

    companion object
}
