package com.solviria.app.raldevan.originalpage

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * 自制书原网页页面的导航安全策略。
 *
 * ```text
 * shouldOverrideUrlLoading()
 *               |
 *               v
 *   decideNavigation(request) -> Allow / Block
 *                                     |
 *                                     v
 *                              onBlocked(reason)
 *
 * allowedOrigin 初始为 trustedResolvedUrl 的 origin（未传入时为 null）
 *               |
 *               v
 * allowedOrigin 为 null 时，首个 commit 成功后调用 recordLandingUrl()
 * 把 landingUrl 的 origin 写入 allowedOrigin
 *
 * 非 HTTP/HTTPS 或无法解析的 URL => Block(UNSUPPORTED_URL)
 * 子资源导航 => Allow
 * allowedOrigin 已确定：同 origin 主框架导航 => Allow，跨 origin => Block(CROSS_SITE)
 * allowedOrigin 未确定：与 initialOrigin 相同 => Allow
 *
 * allowedOrigin 未确定时无 user gesture 的重定向容差:
 * - 使用实例内 redirectCount 统计
 * - 每次 MAIN_FRAME + !hasGesture + isRedirect 递增
 * - redirectCount <= HTML_BOOK_MAX_REDIRECTS => Allow
 * - redirectCount > HTML_BOOK_MAX_REDIRECTS => Block(TOO_MANY_REDIRECTS)
 * - 其余情况 => Block(CROSS_SITE)
 * ```
 *
 */
internal class RaldeVanNavigationPolicy(
    initialUrl: String,
    trustedResolvedUrl: String? = null,
) {

    sealed interface NavigationDecision {
        data object Allow : NavigationDecision
        data class Block(val reason: BlockReason) : NavigationDecision
    }

    enum class BlockReason {
        UNSUPPORTED_URL,
        CROSS_SITE,
        TOO_MANY_REDIRECTS,
    }

    data class NavigationRequest(
        val url: String,
        val isForMainFrame: Boolean,
        val hasGesture: Boolean,
        val isRedirect: Boolean,
    )

    /** 页面链路天然允许的主站 origin，用于识别首跳站内初始重定向。 */
    private val initialOrigin = extractHost(initialUrl)

    /** 打开前已可信的 landing origin；空值表示必须等真实加载结果才确认。 */
    private val trustedOrigin = trustedResolvedUrl?.let(::extractHost)

    /** WebView 实际落地后的"允许 origin"。null 表示 WebView 还处于首次 commit 前。 */
    private var allowedOrigin: String? = trustedOrigin

    /** 无 gesture 重定向预算的专用计数。 */
    private var redirectCount = 0

    /** 允许加载的 URL 只接受真正的 HTTP/HTTPS origin。 */
    fun isSupportedUrl(url: String): Boolean = extractHost(url) != null

    /** 首次真实 commit 成功后，把最终落地 URL 的 origin 持久化为 allowedOrigin。 */
    fun recordLandingUrl(resolvedUrl: String) {
        if (allowedOrigin == null) {
            // Only the first commit sets the origin; later commits never move it, so a page that
            // navigates elsewhere cannot widen what is allowed.
            allowedOrigin = extractHost(resolvedUrl)
        }
    }

    /**
     * 按当前阶段决定导航动作。
     *
     * 优先级为：无效 URL -> 子资源放行 -> 已确定 origin 时同 origin 放行/跨 origin 封禁 ->
     * 首次 commit 前与 initialOrigin 同站放行。
     * 首次 commit 前的无 gesture 重定向进入独立计数分支。
     */
    fun decideNavigation(request: NavigationRequest): NavigationDecision {
        // Subframe requests are still checked for scheme here, so a non-HTTP subframe URL is
        // blocked even though other subframe navigations are allowed.
        val host = extractHost(request.url)
        // 非 HTTP/HTTPS 或无法解析的 URL，不论哪种场景都立即拒绝。
        if (host == null) return NavigationDecision.Block(BlockReason.UNSUPPORTED_URL)
        // 非主框架导航不切换顶层 URL，容器层不做跳转限制。
        if (!request.isForMainFrame) return NavigationDecision.Allow

        // Scheme and port are not compared, so an http page and an https page on the same domain
        // count as the same origin.
        return when (val allowed = allowedOrigin) {
            // commit 前：与初始 origin 同站放行，无 gesture 重定向按预算放行，其余拒绝。
            null -> when {
                // Same-site navigations before commit skip the redirect counter entirely, so only
                // off-site redirects use up the budget.
                host == initialOrigin -> NavigationDecision.Allow
                !request.hasGesture && request.isRedirect -> {
                    // The counter is never reset and only grows while no origin is recorded, so
                    // the budget covers the whole pre-commit phase, not one redirect chain: the
                    // sixth such redirect is blocked.
                    redirectCount++
                    when {
                        redirectCount <= HTML_BOOK_MAX_REDIRECTS -> NavigationDecision.Allow
                        else -> NavigationDecision.Block(BlockReason.TOO_MANY_REDIRECTS)
                    }
                }
                else -> NavigationDecision.Block(BlockReason.CROSS_SITE)
            }
            // commit 后严格按同 origin 判定。
            else -> if (host == allowed) NavigationDecision.Allow else NavigationDecision.Block(BlockReason.CROSS_SITE)
        }
    }

    /**
     * 从 URL 中提取归一化 host。
     *
     * 使用 okhttp HttpUrl 解析，优先取可注册域名，没有时取 host；null 表示协议不支持或格式非法。
     */
    private fun extractHost(url: String): String? {
        val httpUrl = url.toHttpUrlOrNull() ?: return null
        if (httpUrl.scheme != "http" && httpUrl.scheme != "https") return null
        return httpUrl.topPrivateDomain() ?: httpUrl.host
    }

    private companion object {
        private const val HTML_BOOK_MAX_REDIRECTS = 5
    }
}
