/*
 * On "openBrowser", checks the url parameter and opens it with ApkInstaller.openInBrowser. The
 * call's boolean becomes SUCCESS or EXECUTE_FAILED, and a bad url gets PARAM_ERROR.
 */
package com.solviria.app.data.router.action.handler

import android.content.Context
import android.net.Uri
import com.solviria.app.core.utils.ApkInstaller
import com.solviria.app.data.router.RouteResult
import com.solviria.app.data.router.action.ActionRequest

/**
 * 仅校验 url 是否为 http(s) 绝对 URL。
 */
class OpenBrowserActionHandler : ActionHandler {
    override fun canHandle(action: String): Boolean {
        return action == "openBrowser"
    }

    override fun handle(context: Context, request: ActionRequest) {
        val url = request.params["url"]
        if (!isHttpUrl(url)) {
            request.callback?.invoke(RouteResult.PARAM_ERROR)
            return
        }

        // requireNotNull cannot throw here, because isHttpUrl already rejected a null url.
        val openResult = if (ApkInstaller.openInBrowser(context, requireNotNull(url))) {
            RouteResult.SUCCESS
        } else {
            RouteResult.EXECUTE_FAILED
        }
        request.callback?.invoke(openResult)
    }

    private fun isHttpUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val uri = Uri.parse(url)
        if (uri.host.isNullOrBlank()) return false
        return uri.scheme.equals("http", ignoreCase = true) || 
                uri.scheme.equals("https", ignoreCase = true)
    }
}
