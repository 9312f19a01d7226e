/*
 * Shows one web page passed in through intent extras inside a WebView whose main-frame navigation
 * is limited by a RaldeVanNavigationPolicy. initViews reads the url, original url and title
 * extras, builds the policy from them and calls finish() when the url is not http or https.
 * initViewModel then configures the WebView and loads the url, but only when the activity is not
 * finishing. The same policy instance goes to RaldeVanSafeWebViewClient, so its origin and
 * redirect state are shared by every navigation during this activity's life. Back presses walk
 * WebView history first, and onDestroy tears the WebView down before calling super.onDestroy.
 */
package com.solviria.app.raldevan.originalpage

import actionbutton.ActionButton
import android.annotation.SuppressLint
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.core.os.bundleOf
import com.solviria.app.core.R
import com.solviria.app.core.base.activity.BaseActivity
import com.solviria.app.core.uicommon.titlebar.actionbtn.ActionDirection
import com.solviria.app.core.utils.NightModeHelper
import app.binding4.ProgressWebViewBinding
import app.image.source.NavigationUiState
import com.solviria.app.page.browser.CustomWebChromeClient

/**
 * 自制书原网页容器页。
 *
 * ```text
 * createIntent(url, originalUrl, title)
 *          |
 *          v
 * onCreate -> initViews() -> initViewModel()
 *          |                    |
 *          |              isSupportedUrl(url)?
 *          |                    |        |
 *          |                   Yes       No
 *          |                    |        |
 *          |             configureWebView()  finish()
 *          |                    |
 *          |               webView.loadUrl(url)
 *          |                    |
 *          |            WebView <-> RaldeVanSafeWebViewClient
 *          |                    |
 *          |          导航决策由 RaldeVanNavigationPolicy 统一输出
 *          v
 * isBackIntercepted() -> webView.canGoBack() ? goBack() : 交由默认处理
 * onDestroy() -> policy 无需释放；WebView 按 stop->blank->clear->remove->destroy 顺序清理
 * ```
 *
 * 职责划分：
 * - Activity：页面生命周期、返回键拦截、WebView 配置与销毁清理、标题栏管理
 * - [RaldeVanNavigationPolicy]：集中维护导航安全状态机
 * - [RaldeVanSafeWebViewClient]：在 WebViewClient 里消费 policy，并接入 onBlocked/onMainFrameError 回调
 * - ProgressChromeClient：进度/标题事件转发
 *
 * ## 安全策略
 *
 * - 外链默认阻止跳转，顶层框架仅允许 HTTP/HTTPS
 * - 跨 origin 跳转直接拦截
 * - 首次落地前无 gesture 重定向受次数上限约束
 * - SSL 错误显示错误态；禁止文件/内容访问、第三方 cookie、自动打开新窗口、媒体自动播放、混合内容
 * - Safe Browsing 命中时显示错误态
 * - onDestroy 时彻底清理 WebView（stopLoading -> loadUrl(blank) -> clearHistory -> clearCache -> clearFormData -> removeView -> destroy）
 */
class RaldeVanOriginalPageActivity : BaseActivity<ProgressWebViewBinding>(R.layout.core_activity_browser) {

    // ==================== 实例状态 ====================

    /** 当前 Intent 携带的原网页 URL。 */
    private var url: String = ""

    /** 为首次页面提交和跳转校验维护的导航策略状态。 */
    private lateinit var navigationPolicy: RaldeVanNavigationPolicy

    // ==================== 生命周期 ====================

    /**
     * 读取页面参数并初始化页面边界。
     *
     * url 是最终顶层页面；originalUrl 是书源主链 origin，未传时回退到 url。
     */
    override fun initViews() {
        // A missing extra becomes an empty url, which fails isSupportedUrl, so the activity
        // finishes instead of loading.
        url = intent.getStringExtra(KEY_URL).orEmpty()
        // When original_url is missing or blank, the page url itself becomes the policy's initial
        // domain.
        val resolvedOriginalUrl = intent.getStringExtra(KEY_ORIGINAL_URL).orEmpty().ifBlank { url }
        val trustedResolvedUrl = url.takeUnless { it == resolvedOriginalUrl }
        navigationPolicy = RaldeVanNavigationPolicy(
            initialUrl = resolvedOriginalUrl,
            trustedResolvedUrl = trustedResolvedUrl,
        )
        // A blank or missing title falls back to the default string resource. The WebView's own
        // page title never replaces it.
        titleBar.setTitleText(intent.getStringExtra(KEY_TITLE).orEmpty().ifBlank {
            getString(com.solviria.app.resource.R.string.str_reader_original_web_page)
        })
        setupTitleBar()
        // 入口层拒绝非法 URL，避免打开空白页。
        if (!navigationPolicy.isSupportedUrl(url)) finish()
    }

    override fun initViewModel() {
        // Guards against loading after initViews has called finish() for an unsupported url. The
        // isSupportedUrl check below repeats that same test.
        if (isFinishing) return
        if (navigationPolicy.isSupportedUrl(url)) {
            configureWebView()
            // Settings and the policy-backed client are installed before this first load, so later
            // redirects and link clicks all pass through shouldOverrideUrlLoading.
            binding.webView.loadUrl(url)
        }
    }

    fun enableSwipeBack(): Boolean = false

    /** 返回键优先按 WebView 历史回退，不能回退时交由默认处理。 */
    override fun isBackIntercepted(): Boolean {
        // Returning true consumes the back press after stepping back one history entry. Returning
        // false leaves the press to the base class.
        if (binding.webView.canGoBack()) {
            binding.webView.goBack()
            return true
        }
        return false
    }

    override fun onDestroy() {
        // Stopping the load and swapping in a blank page ends page activity before the WebView is
        // cleared.
        binding.webView.stopLoading()
        binding.webView.loadUrl("about:blank")
        binding.webView.clearHistory()
        binding.webView.clearCache(true)
        binding.webView.clearFormData()
        // Plain clients replace the policy-backed client and the chrome client that holds this
        // activity, so callbacks arriving during teardown no longer touch the binding or show
        // toasts.
        binding.webView.webChromeClient = WebChromeClient()
        binding.webView.webViewClient = WebViewClient()
        (binding.webView.parent as? ViewGroup)?.removeView(binding.webView)
        // The WebView is removed from its parent before destroy(), and super.onDestroy runs last
        // so the binding is still usable for all of these steps.
        binding.webView.destroy()
        super.onDestroy()
    }

    // ==================== 标题栏 ====================

    /**
     * 配置标题栏返回按钮；夜间模式使用白色返回图标。
     */
    private fun setupTitleBar() {
        // isForceDarkAllowed exists only from API 29, hence the version gate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            titleBar.isForceDarkAllowed = false
        }
        // The icon is chosen once, from the dark-mode state at setup time.
        val defaultBackIconId = if (NightModeHelper.isDarkModeEnabled(this)) {
            R.drawable.core_ic_title_bar_back_white
        } else {
            R.drawable.core_ic_title_bar_back
        }
        // This left button finishes the activity directly, unlike the system back press, which
        // walks WebView history first.
        titleBar.addAction(ActionDirection.LEFT, object : ActionButton(
            this,
            defaultBackIconId,
            getString(R.string.str_a11y_back),
        ) {
            override fun onClick(view: View) {
                finish()
            }
        })
    }

    // ==================== WebView 配置 ====================

    /**
     * 配置自制书专用 WebView。
     *
     * ```text
     * 关键设置:
     * javaScriptEnabled=true
     * domStorageEnabled=true
     * allowFileAccess/ContentAccess=false
     * javaScriptCanOpenWindowsAutomatically=false
     * supportMultipleWindows=false
     * builtInZoomControls=true, displayZoomControls=false
     * SafeBrowsing=true (API 26+)
     * mixedContentMode=MIXED_CONTENT_NEVER_ALLOW
     * mediaPlaybackRequiresUserGesture=true
     * DownloadListener=忽略下载请求
     * WebViewClient=RaldeVanSafeWebViewClient
     * WebChromeClient=ProgressChromeClient
     * ```
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        binding.webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            // Together with the multiple-window setting below, scripts cannot open new windows.
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            builtInZoomControls = true
            displayZoomControls = false
            // 原网页页面需要加载图片
            loadsImagesAutomatically = true
            // 不使用 HTTP 缓存
            cacheMode = WebSettings.LOAD_NO_CACHE
            // API 26+ 开启 Safe Browsing 防护。
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                safeBrowsingEnabled = true
            }
            // HTTPS 页面中不加载 HTTP 资源。
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            mediaPlaybackRequiresUserGesture = true
        }
        // Third-party cookies are refused for this WebView only. The empty download listener makes
        // download responses do nothing.
        CookieManager.getInstance().setAcceptThirdPartyCookies(binding.webView, false)
        // 不支持下载，忽略下载请求。
        binding.webView.setDownloadListener { _, _, _, _, _ -> }
        // onBlocked is a no-op, so a blocked navigation simply does not happen. SSL errors, Safe
        // Browsing hits and main-frame load errors all end in showLoadError.
        binding.webView.webViewClient = RaldeVanSafeWebViewClient(
            navigationPolicy = navigationPolicy,
            // 拦截后不额外提示。
            onBlocked = { },
            onMainFrameError = { showLoadError() },
        )
        // Progress 40 shows the bar at 40, and progress 100 hides it. The empty title callback
        // keeps the intent title in the title bar.
        binding.webView.webChromeClient = CustomWebChromeClient(
            baseActivity = this,
            onProgressChanged = { newProgress ->
                binding.progressBar.progress = newProgress
                binding.progressBar.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
            },
            // 页面标题不覆盖标题栏。
            onReceivedTitle = { },
        )
    }

    /** 主框架加载失败：隐藏进度条并提示，不把底层 URL 或 WebView 错误暴露给读者。 */
    private fun showLoadError() {
        // The bar is hidden whatever progress was last reported, and a toast with a fixed string
        // is shown.
        binding.progressBar.visibility = View.GONE
        Toast.makeText(this, R.string.str_a11y_load_fail, Toast.LENGTH_SHORT).show()
    }

    // ==================== 组件 ====================

    companion object {
        /**
         * initViews reads the extras back with these same keys, so the keys must match on both
         * sides.
         */
        private const val KEY_URL = "url"
        private const val KEY_ORIGINAL_URL = "original_url"
        private const val KEY_TITLE = "title"

        /**
         * 创建容器页导航参数。
         *
         * - url：当前要打开的页面
         * - originalUrl：原始导入 URL，用于同站初始重定向 origin 判断
         * - title：标题，为空时使用默认文案
         */
        fun createIntent(url: String, originalUrl: String, title: String): NavigationUiState {
            // Passing url equal to originalUrl leaves the allowed domain to be learned at first
            // commit. A different url pins it to url's domain before loading starts.
            val intent = bundleOf(
                KEY_URL to url,
                KEY_ORIGINAL_URL to originalUrl,
                KEY_TITLE to title,
            )
            return NavigationUiState(RaldeVanOriginalPageActivity::class.java, intent)
        }
    }
}
