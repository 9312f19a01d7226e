/*
 * Routes a URL request by scheme and host. App-scheme URLs go to page navigation or action
 * execution, listed share hosts on http(s) go to actions, other web URLs open in the in-app
 * browser, and anything else is reported as unsupported. Most branches report a RouteResult
 * through the request's optional callback. Action branches report PARAM_ERROR themselves only for
 * an empty path; otherwise they hand the callback to the action executor. Any exception during
 * dispatch reports EXECUTE_FAILED.
 */
package com.solviria.app.data.router

import android.content.Context
import android.net.Uri
import android.util.Log
import com.solviria.app.data.router.action.ActionExecutor
import com.solviria.app.data.router.action.ActionRequest
import com.solviria.app.page.browser.BrowserActivity
import app.image.source.NavigationLauncher
import app.log.ReaderLogger
import app.router.PageRouter

class DefaultRouteDispatcher(
    private val pageRouter: PageRouter,
    private val actionRouter: ActionExecutor
) : RouteDispatcher {
    private companion object {
        private const val TAG = "ReadinRouter"
    }

    /**
     * The callback is optional; when none is set, results are dropped.
     */
    private fun notifyResult(request: RouteRequest, code: RouteResult) {
        request.callback?.invoke(code)
    }

    private fun handleReadinUrl(context: Context, uri: Uri, request: RouteRequest) {
        when (uri.host) {
            "page" -> handleNavigation(context, uri, request)
            "action" -> handleAction(context, uri, request)
            else -> {
                ReaderLogger.warn(TAG, "handleReadinUrl: unsupported path=${uri.host}")
                notifyResult(request, RouteResult.UNSUPPORTED)
            }
        }
    }

    private fun handleNavigation(context: Context, uri: Uri, request: RouteRequest) {
        // Only one leading slash is removed, so /a/b becomes a/b; a URL with no path yields null
        // or empty and PARAM_ERROR.
        val path = uri.path?.removePrefix("/")
        if (path.isNullOrEmpty()) {
            ReaderLogger.error(TAG, "handleNavigation: path is null or empty")
            notifyResult(request, RouteResult.PARAM_ERROR)
            return
        }

        // Each query name maps to getQueryParameter's first value, so repeated names lose their
        // later values.
        val params = uri.queryParameterNames.associateWith(uri::getQueryParameter)
        pageRouter.navigate(context, path, params)
        // SUCCESS is reported once navigate returns; failures surface only as exceptions caught in
        // dispatch.
        notifyResult(request, RouteResult.SUCCESS)
    }

    private fun handleAction(context: Context, uri: Uri, request: RouteRequest) {
        val path = uri.path?.removePrefix("/")
        if (path.isNullOrEmpty()) {
            ReaderLogger.error(TAG, "handleAction: path is null or empty")
            notifyResult(request, RouteResult.PARAM_ERROR)
            return
        }

        val params = uri.queryParameterNames.associateWith(uri::getQueryParameter)
        // The callback is wrapped rather than invoked here, so the action executor decides which
        // result reaches the caller.
        val actionRequest = ActionRequest(
            action = path,
            source = request.source,
            params = params,
            callback = request.callback?.let { callback ->
                { actionResult -> callback(actionResult) }
            }
        )
        actionRouter.execute(context, actionRequest)
    }

    private fun openInBrowser(context: Context, url: String) {
        val intent = BrowserActivity.buildIntent(url)
        NavigationLauncher.startActivity(intent, context)
    }

    override fun dispatch(context: Context, request: RouteRequest) {
        ReaderLogger.debug(TAG, "dispatch: request=$request")
        try {
            val uri = Uri.parse(request.url)
            val scheme = uri.scheme
            // Schemes are compared exactly as parsed; a null scheme reaches the unsupported branch
            // below.
            when (scheme) {
                "readin", "ralravex" -> {
                    handleReadinUrl(context, uri, request)
                    return
                }
            }

            when (scheme) {
                "http", "https" -> {}
                else -> {
                    ReaderLogger.warn(TAG, "handleUrl: unsupported scheme=$scheme")
                    notifyResult(request, RouteResult.UNSUPPORTED)
                    return
                }
            }

            // Share links are handled as actions; every other web link opens in the in-app browser.
            when (uri.host) {
                "share.example", "mirror.example" -> {
                    handleAction(context, uri, request)
                    return
                }
            }

            // SUCCESS here means the browser launch was requested; the original URL string, not
            // the parsed Uri, is passed on.
            openInBrowser(context, request.url)
            notifyResult(request, RouteResult.SUCCESS)
        } catch (e: Exception) {
            // A throwing callback also lands here, so it can be called a second time with
            // EXECUTE_FAILED.
            ReaderLogger.error(TAG, Log.getStackTraceString(e))
            notifyResult(request, RouteResult.EXECUTE_FAILED)
        }
    }
}
