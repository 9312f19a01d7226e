/*
 * Shows a confirm dialog through the host activity whenever the WebView reports an SSL error, and
 * proceeds or cancels the load from the user's choice. It also logs page start, finish and error
 * events, runs the optional callback on each page start, and turns automatic image loading back on
 * once a page finishes.
 */
package com.solviria.app.page.browser

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.databinding.ViewDataBinding
import com.solviria.app.core.base.activity.BaseActivity
import com.solviria.app.resource.R
import app.log.ReaderLogger
import app.image.source.ButtonState
import app.image.source.DialogUiState
import app.image.source.TextSpec
import app.image.source.TextStyle

open class BrowserWebViewClient(
    private val baseActivity: BaseActivity<out ViewDataBinding>,
    private val onMainFrameNavigationStarted: (() -> Unit)? = null
) : WebViewClient() {

    companion object {
        const val TAG = "CustomWebViewClient"
    }

    /**
     * SSL error -> let the user decide whether to continue
     * */
    private fun showSslErrorDialog(handler: SslErrorHandler) {
        // The handler is captured by both button lambdas, so the pending request stays open until
        // the user taps one of them; the continue button calls proceed and the cancel button calls
        // cancel.
        baseActivity.handleDialogState(
            DialogUiState.ShowDialogUiState(
                dialogId = "SSLErrorDialog",
                title = TextStyle.primaryStyle.copy(
                    text = TextSpec.FromResource(R.string.str_notification)
                ),
                description = TextStyle.secondaryStyle.copy(
                    text = TextSpec.FromResource(R.string.str_error_ssl_cert_invalid)
                ),
                positiveBtnUiState = ButtonState.primary.copy(
                    text = TextSpec.FromResource(R.string.str_continue),
                    onClick = {
                        proceedSslError(handler)
                    }
                ),
                negativeBtnUiState = ButtonState.secondary.copy(
                    text = TextSpec.FromResource(R.string.str_cancel),
                    onClick = {
                        cancelSslError(handler)
                    }
                )
            )
        )
    }

    private fun proceedSslError(handler: SslErrorHandler) {
        handler.proceed()
    }

    private fun cancelSslError(handler: SslErrorHandler) {
        handler.cancel()
    }

    /**
     * super is not called because the default WebViewClient cancels the load at once, which would
     * leave the dialog nothing to decide; a null handler shows no dialog.
     */
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        handler?.let {
            showSslErrorDialog(it)
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        ReaderLogger.debug(TAG, "onPageFinished url=$url")
        // The setting is written only when it is currently off, so a page that already loads
        // images is left untouched.
        view?.let {
            // Make sure images are loaded
            it.settings?.let {
                if (!it.loadsImagesAutomatically) {
                    it.loadsImagesAutomatically = true
                }
            }
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // The callback runs before logging on every onPageStarted call, and does nothing when no
        // callback was given.
        onMainFrameNavigationStarted?.invoke()
        ReaderLogger.debug(TAG, "onPageStarted url=$url")
    }

    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {
        // This older error overload only logs; it does not change what the WebView shows.
        super.onReceivedError(view, errorCode, description, failingUrl)
        ReaderLogger.debug(TAG, "onReceivedError: $errorCode, description=$description, failingUrl=$failingUrl")
    }

}
