/*
 * Turns a URI into an openable publication file and its detected format. retrieve obtains a local
 * file and owns cleanup of copies, while retrieveFromStorage identifies that file through the
 * AssetRetriever. If identification fails on a duplicate ZIP entry, the file is reopened through a
 * last-entry-wins resource, and that still-open asset is handed out as preparedAsset; on other
 * success paths the identified asset is closed before returning. LCP license files are read into
 * memory and exchanged through LcpService for an acquired local file, which replaces the input
 * file in the result. Failures come back as RetrieveOutcome values rather than exceptions.
 */
package com.solviria.app.reader.domain

import android.content.Context
import android.net.Uri
import app.log.ReaderLogger
import com.solviria.app.reader.utils.extensions.toFileOrCopy
import java.io.File
import java.util.zip.ZipException
import org.readium.r2.lcp.LcpService
import org.readium.r2.shared.util.AbsoluteUrl
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.asset.AssetRetriever
import org.readium.r2.shared.util.asset.Asset
import org.readium.r2.shared.util.asset.ResourceAsset
import org.readium.r2.shared.util.DebugError
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.file.FileResource
import org.readium.r2.shared.util.format.Specification
import org.readium.r2.shared.util.format.FormatHints
import org.readium.r2.shared.util.format.Format
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.ThrowableError
import org.readium.r2.shared.util.zip.ZipDuplicateEntryPolicy
import org.readium.r2.shared.util.zip.withDuplicateZipEntries

/**
 * 从本地 URI 取得待打开的出版物文件。
 *
 *   1. URI → 本地文件（必要时复制到临时目录）
 *   2. 识别文件；ZIP entry 重名时改用末条优先的流式读取（仅支持 EPUB）
 *   3. 若为 LCP 许可文件，用 LCP 服务获取出版物
 *
 * 本类**不做用户提示**。
 */
internal class LocalPublicationRetriever(
    private var context: Context,
    private val tempDir: File,
    private val assetRetriever: AssetRetriever,
    private val lcpService: LcpService?,
) {

    /** 检查 exception 是否由 ZIP entry 重名导致 */
    private fun isDuplicateEntryError(error: Error?): Boolean {
        // Walks the whole cause chain because the ZipException may be wrapped several levels deep.
        // Only errors castable to ThrowableError are inspected.
        var current = error
        while (current != null) {
            val throwable = (current as? ThrowableError<*>)?.throwable
            // Detection depends on the exception message containing exactly "Duplicate entry
            // name:"; any other wording is treated as an ordinary failure.
            if (throwable is ZipException && throwable.message?.contains("Duplicate entry name:") == true) return true
            current = current.cause
        }
        return false
    }

    /**
     * tempFile is the input file for plain assets, or the LCP-acquired local file after a license
     * exchange.
     */
    data class Result(
        val tempFile: File,
        val format: Format?,
        val preparedAsset: Asset? = null, // null=普通打开成功；非null=流式兼容模式(末条优先)
        val coverUrl: AbsoluteUrl?, // 封面 URL
    )

    private suspend fun retrieveFromStorage(
        tempFile: File,
        mediaType: MediaType? = null,
        coverUrl: AbsoluteUrl? = null,
    ): Try<Result, RetrieveOutcome> {
        /**
         * Set only when the duplicate-entry fallback succeeds; later steps use it as the flag for
         * streaming compatibility mode.
         */
        var preparedAsset: Asset? = null
        val asset = when (
            val retrieved = assetRetriever
                .retrieve(tempFile, FormatHints(mediaType = mediaType))
        ) {
            is Try.Success -> retrieved.value
            is Try.Failure -> {
                val error = retrieved.value
                // Any non-duplicate failure is mapped straight to Failed without a retry.
                if (!isDuplicateEntryError(error)) {
                    return Try.failure(RetrieveOutcome.Failed(ReaderDomainError.from(error)))
                }

                // ZIP entry 重名：以末条优先的方式重新读取
                val resource = FileResource(tempFile).withDuplicateZipEntries(
                    ZipDuplicateEntryPolicy.Last,
                )
                when (
                    val fallback = assetRetriever
                        .retrieve(resource, FormatHints(mediaType = mediaType))
                ) {
                    is Try.Success -> {
                        preparedAsset = fallback.value
                        fallback.value
                    }
                    is Try.Failure -> {
                        // No asset took ownership of the wrapping resource, so it is closed here.
                        resource.close()
                        return Try.failure(RetrieveOutcome.Failed(ReaderDomainError.from(fallback.value)))
                    }
                }
            }
        }

        /**
         * The fallback is accepted only for EPUB; any other format is closed and rejected with the
         * shared duplicate-entry error.
         */
        if (preparedAsset != null && !asset.format.conformsTo(Specification.Epub)) {
            asset.close()
            return Try.failure(
                RetrieveOutcome.Failed(ReaderDomainError.InvalidEpub(duplicateZipError)),
            )
        }

        val lcpAsset = asset as? ResourceAsset
        /**
         * Only a ResourceAsset whose format conforms to LCP goes on to the license exchange;
         * everything else returns here.
         */
        if (lcpAsset == null || !lcpAsset.format.conformsTo(Specification.Lcp)) {
            // A normally opened asset is closed because the result carries only the file and
            // format; the fallback asset stays open as preparedAsset.
            if (preparedAsset == null) {
                asset.close()
            } else {
                ReaderLogger.warn("PublicationRetriever", "检测到 EPUB ZIP entry 重名，启用流式兼容读取（末条优先）：${tempFile.name}")
            }
            return Try.success(
                Result(
                    tempFile = tempFile,
                    format = asset.format,
                    preparedAsset = preparedAsset,
                    coverUrl = coverUrl,
                ),
            )
        }

        // LCP 许可文件：读取内容后交给 LCP 服务获取出版物
        val service = lcpService
        /**
         * Without an LCP service a license file cannot be processed, so it is reported as
         * Unsupported after closing the asset.
         */
        if (service == null) {
            lcpAsset.close()
            return Try.failure(RetrieveOutcome.Unsupported)
        }
        val resource = lcpAsset.resource
        /**
         * The whole license resource is read into memory before being handed to the LCP service.
         */
        val bytes = when (val read = resource.read()) {
            is Try.Success -> read.value
            is Try.Failure -> {
                lcpAsset.close()
                return Try.failure(
                    RetrieveOutcome.Failed(ReaderDomainError.DataFailure(read.value)),
                )
            }
        }
        // 释放封装 Asset
        lcpAsset.close()

        /**
         * By this point the asset is already closed, so a failed acquisition only needs to map the
         * LCP error to LcpFailed.
         */
        val acquired = when (val acquisition = service.acquirePublication(bytes)) {
            is Try.Success -> acquisition.value
            is Try.Failure -> return Try.failure(RetrieveOutcome.LcpFailed(acquisition.value))
        }
        // The acquired file replaces tempFile in the result; retrieve deletes tempFile if it was a copy.
        return Try.success(
            Result(
                tempFile = acquired.localFile,
                format = acquired.format,
                coverUrl = coverUrl,
            ),
        )
    }

    suspend fun retrieve(uri: Uri): Try<Result, RetrieveOutcome> {
        // toFileOrCopy yields the local file and whether it is a copy; a failure here becomes
        // ContentFailed.
        val result = when (val copied = uri.toFileOrCopy(context = context, tempDir = tempDir)) {
            is Try.Success -> copied.value
            is Try.Failure -> return Try.failure(RetrieveOutcome.ContentFailed(copied.value))
        }
        val (file, isCopy) = result
        // On success the file is kept while the result still refers to it.
        val retrieveResult = retrieveFromStorage(file, coverUrl = null)
        // Cleanup rules: a copied file is deleted on failure, and on success only when the result
        // points at a different file, as in the LCP case; a non-copied input file is never
        // deleted.
        if( retrieveResult is Try.Failure){
            if(isCopy) { // 解析失败且文件为复制出的临时文件时删除
                try {
                    file.delete()
                } catch (e: Exception) {
                    ReaderLogger.error("Exception", e.message)
                }
            }
        } else if (isCopy && retrieveResult.getOrNull()?.tempFile != file) {
            // 删除临时文件（结果已改用获取到的文件）
            try {
                file.delete()
            } catch (e: Exception) {
                ReaderLogger.error("Exception", e.message)
            }
        }
        return retrieveResult
    }

    private companion object {
        /**
         * A single shared error instance, reused for every non-EPUB duplicate-entry rejection.
         */
        private val duplicateZipError = DebugError(
            "重复 ZIP entry 仅支持 EPUB 格式",
        )
    }
}
