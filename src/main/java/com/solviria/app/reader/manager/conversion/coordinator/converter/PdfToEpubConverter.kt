/*
 * Checks that a PDF may be sent for server conversion, then requests that conversion by book ID
 * and leaves status tracking to PdfConversionStrategy. checkEnvironment returns the error from the
 * first failing check, or null when all pass. The order is size, then page count, then network, so
 * an oversized file is reported even when offline. convert uses the local path only for logging.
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
import org.readium.r2.shared.publication.services.positions

/**
 * PDF -> EPUB：请求服务端按书籍 ID 转换
 *
 * 内含对 PDF 的环境检查：200MB 文件限制 + 超过 10000 页视为过大。
 */
class PdfToEpubConverter : Converter {

    override val strategy: ConversionStrategy = PdfConversionStrategy

    override suspend fun checkEnvironment(context: Context, uri: Uri): TransferError? {
        // 文件大小检查
        if (DocumentUriUtils.exceedsSizeMb(uri, context, 200)) return TransferError.FileTooLarge

        // 尝试用 Readium 获取总页数
        val pageCount = ReaderRepository.getPublication()?.publication?.let { publication ->
            val pagesFromExtensions = publication.manifest?.metadata?.numberOfPages
            // Reads the publication currently held by ReaderRepository, not the given uri.
            // Manifest numberOfPages is preferred, with the positions list size as fallback; with
            // no loaded publication the count is null and the page check is skipped.
            pagesFromExtensions ?: publication.positions().size
        }
        ReaderLogger.debug("PdfToEpubConverter", "checkEnvironment: pdf pageCount=$pageCount")

        if (pageCount != null && pageCount > 10000) {
            return TransferError.FileTooLarge
        }

        // 网络
        if (NetworkChecker.isNetworkAvailable(context).not()) return TransferError.NetworkUnavailable

        return null
    }

    override suspend fun convert(bookId: String, localFilePath: String): Result<Any> {
        ReaderLogger.debug("PdfToEpubConverter", "convert: bookId=$bookId, localFilePath=$localFilePath")
        return ReaderRepository.convertToEpub(bookId)
    }

    companion object
}
