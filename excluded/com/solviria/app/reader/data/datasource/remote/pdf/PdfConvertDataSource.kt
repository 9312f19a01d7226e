/*
 * Wraps a remote PDF-to-EPUB conversion service and stores the resulting EPUB beside the source
 * PDF in app storage. A caller requests conversion with convertToEpub, then calls downloadEpub,
 * which queries getConversionStatus and downloads the file into the PDF's parent directory once
 * that request succeeds. toEpubUri derives the sibling EPUB URI and is shared by the existence
 * check and the download, so both refer to the same location. The API service and downloader are
 * created lazily from the injected Retrofit client on first use.
 */
package com.solviria.app.reader.data.datasource.remote.pdf

import app.log.ReaderLogger
import android.content.Context
import android.net.Uri
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.handler.download.DownloadHandler
import com.solviria.app.core.handler.download.Downloader
import com.solviria.app.core.model.Result
import network.RetrofitClient
import java.io.File
import kotlinx.coroutines.delay
import pdfconvert.ApiService
import pdfconvert.ConversionStatus
import pdfconvert.ConvertRequest

class PdfConvertDataSource(
    private val retrofitClient: RetrofitClient
) {
    /**
     * Built lazily, so the HTTP client is fetched only when a download is first started.
     */
    private val downloadHandler: Downloader by lazy {
        DownloadHandler(retrofitClient.getHttpClient())
    }
    private val apiService by lazy {
        retrofitClient.create(ApiService::class.java)
    }

    /**
     * Check if EPUB file exists in local storage (same parent folder as PDF).
     */
    fun checkEpubFileExists(context: Context, pdfUri: Uri): Boolean {
        val epubUri = toEpubUri(pdfUri)
        return try {
            // use closes the stream at once; a null stream or any exception counts as "not
            // present" and returns false instead of propagating.
            context.contentResolver.openInputStream(epubUri)?.use { true } ?: false
        } catch (e: SecurityException) {
            ReaderLogger.error(TAG, "checkEpubFileExists permission denied: ${e.message}")
            false
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "checkEpubFileExists error: ${e.message}")
            false
        }
    }

    /**
     * Convert PDF file to EPUB.
     *
     * @param bookId ID of the book to convert
     * @return Result.Success with an empty string when the request was accepted
     */
    suspend fun convertToEpub(
        bookId: String,
    ): Result<Any> {
        return try {
            val request = ConvertRequest(
                bookId = bookId,
            )
            val response = apiService.convertToEpub(request)
            // A code of 0 means the server accepted the request; any other code becomes an Error
            // carrying the server's message.
            if (response.code == 0) {
                Result.Success("")
            } else {
                Result.Error(Exception(response.message))
            }
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "convertToEpub error: ${e.message}")
            Result.Error(e)
        }
    }

    suspend fun downloadEpub(
        bookId: String,
        originalUri: Uri,
        fileUrl: String,
    ): Result<Uri> {
        return try {
            // Only whether the status request succeeded is checked here; the returned
            // ConversionStatus value itself is not inspected.
            val convertResult = getConversionStatus(bookId)
            if (convertResult is Result.Success) {
                // Falls back to "<bookId>.epub" when the derived URI has no last path segment.
                val fileName = toEpubUri(originalUri).lastPathSegment ?: "$bookId.epub"
                // A URI without a path stops the method with an error before any download is
                // started.
                val parentDir = resolveParentDir(BaseApp.getContext(), originalUri) ?: return Result.Error(
                    Throwable("download params error")
                )
                val downloadParams = Downloader.DownloadParams(
                    resourceId = bookId,
                    url = fileUrl,
                    destPath = parentDir,
                    fileName = fileName,
                    overwrite = true
                )
                // Filled in by the download callbacks, because completion is reported through them
                // rather than by a return value; the loop below polls it every 100 ms, suspending
                // rather than blocking the thread.
                var downloadResult: Result<Uri>? = null
                downloadHandler.download(
                    params = downloadParams,
                    onProgress = { _, _, _ -> },
                    onSuccess = { _, _ ->
                        downloadResult = Result.Success(toEpubUri(originalUri))
                    },
                    onError = { _, errorMsg ->
                        downloadResult = Result.Error(Exception(errorMsg))
                    }
                )

                // Wait until one of the download callbacks has set the result
                while (downloadResult == null) {
                    delay(100)
                }

                ReaderLogger.debug(TAG, "download result:$downloadResult")
                downloadResult ?: Result.Error(Exception("Download failed"))
            } else {
                Result.Error(Exception("Failed to get conversion status"))
            }
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "downloadEpub error: ${e.message}"); Result.Error(e)
        }
    }

    /**
     * Get conversion status of a book.
     *
     * @param bookId ID of the book passed to convertToEpub
     * @return Result with the conversion status
     */
    suspend fun getConversionStatus(
        bookId: String,
    ): Result<ConversionStatus> {
        return try {
            val response = apiService.getConversionStatus(bookId)
            if (response.code == 0) {
                // A success code with no data is turned into an Error by the catch below.
                val data = response.data ?: throw Exception("Empty conversion status")
                Result.Success(data)
            } else {
                Result.Error(Exception(response.message))
            }
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "getConversionStatus error: ${e.message}")
            Result.Error(e)
        }
    }

    /**
     * Resolve the parent directory of the content URI.
     */
    private fun resolveParentDir(context: Context, contentUri: Uri): File? {
        val filesDir = context.filesDir
        // Everything after "/files_path/" is taken as relative to filesDir, e.g.
        // "/files_path/books/a.pdf" gives filesDir/books/a.pdf, whose parent filesDir/books is
        // returned; if the marker is absent, substringAfter returns the whole path.
        val relativePath = contentUri.path?.substringAfter("/files_path/") ?: return null
        return File(filesDir, relativePath).parentFile
    }

    fun toEpubUri(pdfUri: Uri): Uri {
        val pdfPath = pdfUri.path ?: throw IllegalArgumentException("Invalid PDF Uri")
        // Matching ignores case and covers every ".pdf" in the path, so "/docs/Book.PDF" becomes
        // "/docs/Book.epub".
        val epubPath = pdfPath.replace(".pdf", ".epub", ignoreCase = true)
        // Scheme and authority are copied, so the EPUB URI points into the same provider as the
        // PDF.
        return Uri.Builder().scheme(pdfUri.scheme).encodedAuthority(pdfUri.encodedAuthority).path(epubPath).build()
    }

    companion object {
        private const val TAG = "PdfConvertDataSource"
    }
}
