/*
 * Builds a WebViewClient that inspects main-frame navigations and, when the URL's extension maps
 * to a book file type, takes the link away from the WebView and hands it to the caller instead of
 * loading it. Each URL goes through FileNameUtils.getExtension and then
 * BookFileType.fromExtension. An OTHER result lets the page load normally. Importable types go to
 * onDownload, and other book types go to onUnsupported. Load errors are passed through the
 * BrowserWebViewClient base and then reported through onReceiveError.
 */
package com.solviria.app.page.book.detail.thirdparty

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.databinding.ViewDataBinding
import com.solviria.app.core.base.activity.BaseActivity
import com.solviria.app.core.utils.FileNameUtils
import com.solviria.app.data.model.domain.book.BookFileType
import com.solviria.app.page.browser.BrowserWebViewClient
import app.log.ReaderLogger

/**
 * Intercepts WebView navigations for ThirdPartyBook Detail pages.
 */
class WebViewDownloadInterceptor(
    private val baseActivity: BaseActivity<out ViewDataBinding>,
    private val onDownload: (DownloadInfo) -> Unit,
    private val onUnsupported: (url: String, bookFileType: BookFileType) -> Unit,
    private val onReceiveError: () -> Unit,
) {
    companion object {
        private const val TAG = "WebViewDownloadInterceptor"
    }

    /**
     * Payload for onDownload, where the base name comes from FileNameUtils.resolveBaseName applied
     * to the same URL used for the extension.
     */
    data class DownloadInfo(
        val url: String,
        val bookFileType: BookFileType,
        val fileNameWithoutExt: String,
    )

    /**
     * Each call creates a new client object, but every client it returns shares the callbacks
     * given to this interceptor.
     */
    fun createWebViewClient(): WebViewClient {
        return object : BrowserWebViewClient(baseActivity) {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest,
            ): Boolean {
                // Subframe navigations return false before any classification, so the WebView
                // loads them itself and they never trigger a download.
                if (!request.isForMainFrame) {
                    ReaderLogger.debug(TAG, "shouldOverrideUrlLoading: isForMainFrame is false")
                    return false
                }

                val url = request.url.toString()
                ReaderLogger.debug(TAG, "shouldOverrideUrlLoading: url=$url")

                val extension = FileNameUtils.getExtension(url)
                ReaderLogger.debug(TAG, "shouldOverrideUrlLoading: extension=$extension")
                val bookFileType = BookFileType.fromExtension(extension)
                // A non-book URL returns false, so the WebView continues its normal navigation.
                if (bookFileType is BookFileType.OTHER) {
                    return false
                }
                if (BookFileType.isSupportedImportType(bookFileType)) {
                    onDownload.invoke(
                        DownloadInfo(
                            url = url,
                            bookFileType = bookFileType,
                            fileNameWithoutExt = FileNameUtils.resolveBaseName(url),
                        )
                    )
                } else {
                    onUnsupported.invoke(url, bookFileType)
                }
                // Returning true cancels the WebView navigation in both branches, so the current
                // page stays shown while the callback handles the file.
                return true
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                // The base class handles the error first; there is no main-frame check here, so
                // onReceiveError runs for every error this override receives.
                super.onReceivedError(view, request, error)
                ReaderLogger.debug(TAG, "onReceivedError: error=$error")
                onReceiveError.invoke()
            }
        }
    }
}
