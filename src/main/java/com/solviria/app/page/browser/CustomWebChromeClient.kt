/*
 * Forwards WebView page events to the owning activity: progress and usable titles go to the
 * constructor callbacks, and file input requests go to onShowFileChooser. JavaScript alerts become
 * app dialogs, geolocation requests are refused, and videos without a poster get a blank 1x1
 * bitmap. Without an onShowFileChooser argument, file requests are declined by returning false.
 */
package com.solviria.app.page.browser

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.log.ReaderLogger
import com.solviria.app.core.base.activity.BaseActivity
import com.solviria.app.resource.R
import app.image.source.DialogUiState
import app.image.source.TextSpec
import app.image.source.TextStyle
import app.image.source.ButtonState

class CustomWebChromeClient(
    private val baseActivity: BaseActivity<*>,
    private val onProgressChanged: (Int) -> Unit,
    private val onReceivedTitle: (String) -> Unit,
    private val onShowFileChooser: (
        ValueCallback<Array<Uri>>,
        WebChromeClient.FileChooserParams,
    ) -> Boolean = ::rejectFileChooser,
) : WebChromeClient() {

    companion object {
        private const val TAG = "CustomWebChromeClient"

        /**
         * Returning false tells the WebView the app is not handling the request, so nothing waits
         * on the callback.
         */
        private fun rejectFileChooser(
            callback: ValueCallback<Array<Uri>>,
            params: WebChromeClient.FileChooserParams,
        ): Boolean = false

        /**
         * Ends the page's blocked alert call; a null result is skipped.
         */
        private fun cancelJsResult(result: JsResult?) {
            result?.cancel()
        }
    }

    override fun getDefaultVideoPoster(): Bitmap {
        // 使用 1x1 的空白位图作为默认视频封面
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }

    /**
     * The third argument, false, means the refusal is not remembered, so the origin can prompt
     * again later.
     */
    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        // 不向网页提供定位信息
        callback?.invoke(origin, false, false)
        super.onGeolocationPermissionsShowPrompt(origin, callback)
    }

    /**
     * A non-blank message is shown in an app dialog, and returning true tells the WebView the
     * alert is handled; the page's alert call stays blocked until the OK button releases the
     * result. A null or blank message returns false, so the WebView's own handling applies.
     */
    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        if(!message.isNullOrBlank()) {
            baseActivity.handleDialogState(
                        DialogUiState.ShowDialogUiState(
                            dialogId = "JsAlertDialog",
                            title = TextStyle.Companion.primaryStyle.copy(TextSpec.FromResource(R.string.str_notification)),
                            description = TextStyle.Companion.secondaryStyle.copy(TextSpec.FromString(message)),
                            positiveBtnUiState = ButtonState.primary.copy(text = TextSpec.FromResource(R.string.str_ok), onClick = { cancelJsResult(result) }),
                        )
            )
            return true
        } else {
            ReaderLogger.warn(TAG, "onJsAlert: message is $message")
            return false
        }
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        onProgressChanged.invoke(newProgress)
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        ReaderLogger.debug(TAG, "onReceivedTitle: title=$title")
        // Null or empty titles are ignored, and any title beginning with http is taken as an
        // address rather than a page title.
        if(!title.isNullOrEmpty()) {
            if(title.startsWith("http")) {
                // title 为 url 时，不显示标题
                ReaderLogger.warn(TAG, "onReceivedTitle: title is url, no need to show in titleBar")
                return
            }
            // 显示 html title
            onReceivedTitle.invoke(title)
        }
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
    ): Boolean = onShowFileChooser.invoke(filePathCallback, fileChooserParams)
}
