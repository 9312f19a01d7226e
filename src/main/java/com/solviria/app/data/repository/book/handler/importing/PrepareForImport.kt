/*
 * Prepares one book import and reports progress by emitting the same mutable
 * ImportPrepareProcessData to the collector after each change, so its state and result data fill
 * in over time. It first reads the URI metadata, normalizes the extension and counts 1 MiB upload
 * parts. For user imports it then checks and reserves the md5 under userImportReservationMutex, so
 * the same file is not prepared twice at once. Next it copies user imports into the app directory
 * and, when the format allows, parses the file with the reader module to fill title, author and
 * cover. Apart from cancellation, each run ends by emitting Complete, AlreadyImported or Failure,
 * and the finally block releases any md5 this call reserved.
 */
package com.solviria.app.data.repository.book.handler.importing

import android.content.Context
import android.util.Log
import app.log.ReaderLogger
import com.solviria.app.core.utils.BitmapUtils
import utils.ImportFileUtils
import com.solviria.app.data.model.domain.book.BookFileType
import com.solviria.app.data.model.domain.book.importing.prepare.ImportPrepareProcessData
import com.solviria.app.data.model.domain.book.importing.prepare.ImportPrepareResultData
import com.solviria.app.data.model.domain.book.importing.prepare.ImportPrepareState
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.moduleaccessor.reader.ReaderModuleAccessor
import com.solviria.data.model.book.BookSource
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock
import org.readium.r2.shared.publication.services.coverFitting

internal suspend fun BookImportHandler.prepareForImport(
    importBookParams: IBookRepository.ImportBookParams,
    context: Context,
    collector: FlowCollector<ImportPrepareProcessData>
) {

    val importBookSource = importBookParams.bookSource
    val importBookUri = importBookParams.uri
    val thirdPartyBookUrlMd5 = importBookParams.thirdPartyBookUrlMd5

    val stepTag = "ImportBookHandler"

    ReaderLogger.debug(
        stepTag,
        "prepareForImport: uri=${importBookParams.uri}" +
                ", thirdPartyBookUrlMd5 =$thirdPartyBookUrlMd5"
    )

    // One instance is changed and re-emitted at every step, so a collector that keeps the
    // reference sees later changes as well.
    val importPrepareProcessData = ImportPrepareProcessData(importBookUri)
    // Holds the md5 only after this call has added it to preparingUserImportMd5Set. Because
    // finally removes just this value, a run that stops before reserving leaves other runs'
    // reservations in place.
    val reservedUserImportMd5 = Ref.ObjectRef<String?>()
    try {

        ReaderLogger.debug(
            stepTag,
            "========== prepareForImport start =========="
        )

        /// 1、初始化
        importPrepareProcessData.importPrepareState = ImportPrepareState.Preparing
        collector.emit(importPrepareProcessData)

        ReaderLogger.debug(
            stepTag,
            "prepareForImport step 1: getUriMetadata uri=${importBookUri}"
        )
        // URI 元信息，md5 用于文件唯一性标识。
        // 优先复用 prefetchedMetadata，没有时再读取
        val uriMetadata = importBookParams.prefetchedMetadata
            ?: bookFileLocalSource.resolveUriMetadata(context, importBookUri)

        val fileName = uriMetadata.fileName
        val supportedImportType = BookFileType.resolveSupportedImportType(
            mimeType = uriMetadata.mimeType,
            extension = uriMetadata.extension
        )
        // A type resolved from the mime type wins over the name's extension; the copied file uses
        // the normalized extension, while fileName stays as given. A file of no supported type
        // fails the import (the catch below reports it).
        val localExtension = supportedImportType?.extension
            ?: throw IllegalArgumentException("Unsupported import file type: ${uriMetadata.extension}")
        val localMetadata = if (localExtension == uriMetadata.extension) {
            uriMetadata
        } else {
            ReaderLogger.debug(
                stepTag,
                "prepareForImport: normalize extension ${uriMetadata.extension} -> $localExtension by mimeType=${uriMetadata.mimeType}"
            )
            uriMetadata.copy(extension = localExtension)
        }

        val fileSize = uriMetadata.size
        val md5 = uriMetadata.md5

        // 按 1MB 切片计算分片数，文件大小无效时为 null
        val uploadPartSize = 1048576L
        val totalParts = ImportFileUtils.chunkCount(fileSize, uploadPartSize)
        // A null count means ImportFileUtils rejected the size. This exit comes before any
        // reservation, so the finally block has nothing to release.
        if (totalParts == null) {
            val throwable = IllegalArgumentException("Invalid import file size: $fileSize")
            ReaderLogger.error(
                stepTag,
                "prepareForImport: invalid file upload params, fileSize=$fileSize, chunkSize=$uploadPartSize"
            )
            importPrepareProcessData.importPrepareState = ImportPrepareState.Failure(throwable)
            collector.emit(importPrepareProcessData)
            return
        }
        // Missing title, author and cover become empty strings, which lets the parse step below
        // test them with isBlank.
        importPrepareProcessData.importPrepareResultData = ImportPrepareResultData(
            bookSource = importBookSource,
            fileName = fileName,
            extension = localExtension,
            fileSize = fileSize,
            md5 = md5,
            chunkSize = uploadPartSize,
            chunkCount = totalParts,
            title = importBookParams.title ?: "",
            author = importBookParams.author ?: "",
            coverFilePath = importBookParams.cover ?: "",
            thirdPartyBookUrlMd5 = thirdPartyBookUrlMd5
        )
        collector.emit(importPrepareProcessData)

        ReaderLogger.debug(stepTag, "prepareForImport step 1 completed: uriMetadata=$uriMetadata")

        ReaderLogger.debug(stepTag, "prepareForImport step 2: check file exists md5=$md5")
        // 使用 uri 的 md5 判断是否已导入或正在准备导入
        if (importBookSource == BookSource.UserImport) {
            // Checking stored imports, checking the in-flight set and adding to that set all
            // happen under one lock. Of two concurrent imports with the same md5, only the first
            // can pass; the second sees isPreparing.
            val checkedAlready = userImportReservationMutex.withLock {
                val alreadyImported = delegate.existsBookBeenImported(md5)
                val isPreparing = preparingUserImportMd5Set.contains(md5)
                val checked = alreadyImported || isPreparing
                if (!checked) {
                    preparingUserImportMd5Set.add(md5)
                    reservedUserImportMd5.element = md5
                }
                checked
            }
            // A finished import and one still in preparation are both reported as AlreadyImported.
            // Nothing was reserved on this path, so the finally block removes nothing.
            if (checkedAlready) {
                ReaderLogger.debug(
                    stepTag,
                    "prepareForImport step 2 completed: already exists same file uri=$importBookUri"
                )
                importPrepareProcessData.importPrepareState = ImportPrepareState.AlreadyImported
                collector.emit(importPrepareProcessData)
                return
            }

            ReaderLogger.debug(stepTag, "prepareForImport step 2 completed: no exists file")

        } else {

            ReaderLogger.debug(
                stepTag,
                "prepareForImport step 2 canceled: no need to check md5 importBookSource=$importBookSource"
            )

        }

        ReaderLogger.debug(stepTag, "prepareForImport step 3: copy uri to app dir")

        // 仅用户导入需要把文件复制到应用目录
        val isNeedCopy = importBookSource == BookSource.UserImport

        // 非用户导入直接使用 uri 路径
        val absolutePath = if (importBookSource!=BookSource.UserImport) {
            // Other sources read the file in place from the URI's path, or get an empty string
            // when the URI has no path.
            importBookUri.path ?: ""
        } else {
            // Copies with localMetadata so that the stored file carries the normalized extension
            // rather than the one from the original name.
            bookFileLocalSource.copyUriToAppDir(context, localMetadata).absolutePath
        }

        importPrepareProcessData.importPrepareResultData.localFilePath = absolutePath
        collector.emit(importPrepareProcessData)

        if (isNeedCopy) {

            ReaderLogger.debug(stepTag, "prepareForImport step 3 completed: copied success")

        } else {

            ReaderLogger.debug(
                stepTag,
                "prepareForImport step 3 canceled: no need to copied importBookSource=$importBookSource"
            )
        }


        ReaderLogger.debug(stepTag, "prepareForImport step 4: reader parse book related info")

        // 阅读器不支持的格式不解析
        if (bookFileLocalSource.shouldConvertExtension(localExtension)) {

            ReaderLogger.debug(
                stepTag,
                "prepareForImport step 4 completed: reader unsupported book format, no need to parse"
            )

        } else {

            // When this returns null, the result data stays as it is and no extra emit is made.
            val publication = ReaderModuleAccessor.getPublication(absolutePath)

            if (publication == null) {

                ReaderLogger.debug(
                    stepTag,
                    "prepareForImport step 4 completed: parse success"
                )

            } else {
                // book 相关的全部信息都在 publication

                val parsedTitle = publication.metadata.title ?: ""

                // 多作者用逗号分隔
                val parsedAuthor = publication.metadata.authors.joinToString(separator = ", ") { it.name }

                val maxSize = importBookParams.coverMaxSize

                // This absolutePath shadows the book path above and holds the saved cover's path.
                // It is empty when no fitted cover comes back or saving throws; a cover failure is
                // only logged and does not fail the import.
                val absolutePath = publication.coverFitting(maxSize)
                    ?.let {
                        try {
                            val directory = appDirectoryManager.getCoverDirectory(context)
                            // The cover file name is derived from both the source file name and
                            // its md5.
                            val coverName = ImportFileUtils.buildCoverName(fileName, md5)
                            val file = File(directory, coverName)
                            BitmapUtils.saveBitmap(it, file)
                            file.absolutePath
                        } catch (e: Exception) {
                            ReaderLogger.error(
                                stepTag,
                                "prepareForImport: handle cover e=${Log.getStackTraceString(e)}"
                            )
                            ""
                        }
                    } ?: ""

                val data = importPrepareProcessData.importPrepareResultData


                // A parsed title is used only when the caller gave no title and the parsed one is
                // not a placeholder, so a title passed in importBookParams always wins.
                if (parsedTitle.isNotBlank() &&
                    !ImportFileUtils.isPlaceholderTitle(parsedTitle) &&
                    data.title.isBlank()
                ) {
                    data.title = parsedTitle
                } else {
                    ReaderLogger.debug(
                        stepTag,
                        "prepareForImport: keep original title, parsedTitle=$parsedTitle, currentTitle=${data.title}, importBookSource=$importBookSource"
                    )
                }

                // Unlike the title, a non-blank parsed author replaces any author the caller
                // passed in.
                if (parsedAuthor.isNotBlank()) {
                    data.author = parsedAuthor
                }

                // A successfully saved cover likewise replaces the caller's cover path.
                if (absolutePath.isNotBlank()) {
                    data.coverFilePath = absolutePath
                }

                // Emitted only when parsing produced a publication, so collectors get the merged
                // title, author and cover before Complete.
                collector.emit(importPrepareProcessData)

                ReaderLogger.debug(
                    stepTag,
                    "prepareForImport step 4 completed: parse success"
                )
            }

        }

        importPrepareProcessData.importPrepareState = ImportPrepareState.Complete

        collector.emit(importPrepareProcessData)

    } catch (throwable: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of being emitted as a
        // Failure. The finally block still runs and releases the reservation.
        throw throwable
    } catch (e: Exception) {

        ReaderLogger.error(
            stepTag,
            "prepareForImport: e=${Log.getStackTraceString(e)}"
        )
        // Any other exception ends here as Failure. This includes the unsupported type, the copy,
        // the publication lookup and a failing emit.
        importPrepareProcessData.importPrepareState = ImportPrepareState.Failure(e)
        collector.emit(importPrepareProcessData)

    } finally {
        // Runs on every exit, including the early returns and cancellation, so an md5 this call
        // reserved does not stay in the set after it finishes.
        reservedUserImportMd5.element?.let {
            preparingUserImportMd5Set.remove(it)
            ReaderLogger.debug(
                stepTag,
                "prepareForImport: release user import reservation md5=$it"
            )
        }

        ReaderLogger.debug(
            stepTag,
            "========== prepareForImport end =========="
        )
    }

}
