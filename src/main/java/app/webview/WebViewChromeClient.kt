/*
 * Forwards page load progress and titles to callbacks while refusing every interactive request a
 * page makes here: alerts, geolocation, device permissions, new windows and file pickers. Each
 * request is answered at once, so the page is not left waiting.
 */
package app.webview

import android.net.Uri
import android.os.Message
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class WebViewChromeClient(
    private val progressCallback: (Int) -> Unit,
    private val titleCallback: (String) -> Unit,
) :
    WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        progressCallback(newProgress)
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        // Null titles are dropped rather than passed on.
        title?.let(titleCallback)
    }

    // 不显示 JS 弹窗
    override fun onJsAlert(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {
        // Cancelling the result and returning true tells WebView the alert was handled, so no
        // dialog appears and the script continues.
        result?.cancel()
        return true
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?
    ) {
        // Denies the origin and asks WebView not to retain the answer, so the page can ask again
        // later.
        callback?.invoke(origin, false, false)
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        request?.deny()
    }

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        // Returning false refuses the new window, and resultMsg is never sent.
        return false
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // Passing null ends the chooser request with no files, and returning true tells WebView
        // the callback was handled here.
        filePathCallback?.onReceiveValue(null)
        return true
    }
}
