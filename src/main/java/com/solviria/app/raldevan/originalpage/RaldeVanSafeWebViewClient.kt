/*
 * Connects WebView callbacks to a RaldeVanNavigationPolicy and to two callbacks supplied by the
 * owner. Both shouldOverrideUrlLoading overloads build a NavigationRequest and pass it to
 * blockIfDisallowed, where a Block decision returns true and cancels the navigation.
 * onPageCommitVisible feeds the committed url back into the policy, so later main-frame
 * navigations are checked against that domain. SSL errors, Safe Browsing hits and main-frame load
 * errors all end in onMainFrameError, while redirectChain only collects started URLs for debug
 * logs.
 */
package com.solviria.app.raldevan.originalpage

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.webkit.SafeBrowsingResponse
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.log.ReaderLogger

/**
 * 自制书原网页 WebViewClient。
 *
 * ```text
 * shouldOverrideUrlLoading()
 *              |
 *              v
 *   构造 NavigationRequest 透传字段
 *              |
 *              v
 * blockIfDisallowed(request) -> 调用 policy.decideNavigation(request)
 *              |                       |
 *              |              ┌────────┴────────┐
 *              |              v                 v
 *              |            Allow          Block(reason)
 *              |            false     onBlocked(reason) -> true
 *              v
 * onPageCommitVisible(resolvedUrl)
 *              |
 *              v
 * navigationPolicy.recordLandingUrl(resolvedUrl)
 * 首次真实落地 URL 成为允许 origin
 *
 * 关键差异:
 * - SSL 错误直接 cancel，不把底层 URL 暴露给用户
 * - Safe Browsing 命中时回退安全页并回调错误态
 * - onReceivedError 区分主框架 vs 子资源
 * ```
 */
internal class RaldeVanSafeWebViewClient(
    private val navigationPolicy: RaldeVanNavigationPolicy,
    private val onBlocked: (RaldeVanNavigationPolicy.BlockReason) -> Unit,
    private val onMainFrameError: () -> Unit,
) : WebViewClient() {

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        super.onPageCommitVisible(view, url)
        url?.let { navigationPolicy.recordLandingUrl(it) }
        ReaderLogger.debug(TAG, "onPageCommitVisible landingUrl=$url redirectChain=$redirectChain")
    }

    /** 记录页面开始加载的 URL 链路，便于排查重定向。 */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // The chain includes the first url, so size minus one is logged as the redirect count.
        // This count is separate from the policy's own redirect budget.
        url?.let { redirectChain.add(it) }
        ReaderLogger.debug(TAG, "onPageStarted url=$url redirectCount=${redirectChain.size - 1}")
    }

    /** 主框架加载失败时只展示统一错误态，不展示底层 URL 或 WebView 错误码。 */
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // Failures of sub-resources such as images or scripts are ignored. Only a main-frame
        // failure switches to the error state.
        if (request?.isForMainFrame == true) {
            ReaderLogger.error(TAG, "main frame load failed url=${request.url} code=${error?.errorCode}")
            onMainFrameError()
        }
    }

    /** SSL 错误一律取消加载，不继续加载不可信页面。 */
    @SuppressLint("WebViewClientOnReceivedSslError")
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // Cancelling without ever calling proceed stops the load. onMainFrameError is raised for
        // every SSL error, whatever frame it came from.
        handler?.cancel()
        ReaderLogger.error(TAG, "SSL error blocked url=${error?.url} primaryError=${error?.primaryError}")
        onMainFrameError()
    }

    /** Safe Browsing 命中时先退回安全状态，再更新错误态。 */
    override fun onSafeBrowsingHit(
        view: WebView?,
        request: WebResourceRequest?,
        threatType: Int,
        callback: SafeBrowsingResponse?,
    ) {
        // backToSafety exists only from API 27. Passing true also reports the hit to Safe
        // Browsing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && callback != null) {
            callback.backToSafety(true)
        }
        ReaderLogger.error(TAG, "Safe Browsing blocked url=${request?.url} threatType=$threatType")
        onMainFrameError()
    }

    /** request 字段映射到 policy 的数据类。 */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
        // Each WebView request field is copied into the policy's request type, so the policy never
        // sees the WebView object.
        val navigationRequest = RaldeVanNavigationPolicy.NavigationRequest(
            url = request.url.toString(),
            isForMainFrame = request.isForMainFrame,
            hasGesture = request.hasGesture(),
            isRedirect = request.isRedirect,
        )
        return blockIfDisallowed(navigationRequest)
    }

    /** 旧版回调，无 request 上下文，统一按主框架、无 gesture、非重定向判定。 */
    @Suppress("OVERRIDE_DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // A null url returns true, which cancels the load.
        if (url == null) return true
        // Because isRedirect is false, a non-matching domain before the first commit gets
        // CROSS_SITE and never uses the redirect budget.
        return blockIfDisallowed(
            RaldeVanNavigationPolicy.NavigationRequest(
                url = url,
                isForMainFrame = true,
                hasGesture = false,
                isRedirect = false,
            ),
        )
    }

    /** 将 policy 决策落到 WebView 动作：Allow 放行，Block 回调并拦截。 */
    private fun blockIfDisallowed(request: RaldeVanNavigationPolicy.NavigationRequest): Boolean {
        // Returning false lets WebView continue. Returning true cancels the navigation, and
        // onBlocked runs once per blocked attempt.
        val decision = navigationPolicy.decideNavigation(request)
        return when (decision) {
            RaldeVanNavigationPolicy.NavigationDecision.Allow -> false
            is RaldeVanNavigationPolicy.NavigationDecision.Block -> {
                ReaderLogger.warn(TAG, "navigation blocked url=${request.url} reason=${decision.reason}")
                onBlocked(decision.reason)
                true
            }
        }
    }

    private companion object {
        private const val TAG = "RaldeVanSafeWebView"
    }

    /** 诊断日志only：记录每次 page 开始的 URL 链路 */
    private val redirectChain = mutableListOf<String>()
}
