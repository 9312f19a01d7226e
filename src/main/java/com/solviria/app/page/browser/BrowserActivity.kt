/*
 * Hosts a web page inside the app. The launch bundle supplies the address, the title and the
 * progress and cache flags; initViews copies them into fields, and initViewModel uses them to
 * configure the WebView, inject the JS bridge and load the address. Page events come back through
 * BrowserWebViewClient and CustomWebChromeClient into this activity's progress, title and
 * file-chooser methods. A file input request stores the page's callback in filePathCallback and
 * launches one of four registered pickers, and every picker result funnels into
 * deliverFileChooserResult. A query parameter immersive=1 hides the title bar and pads the layout
 * for the keyboard, and onDestroy cancels any pending file request before tearing the WebView
 * down.
 */
package com.solviria.app.page.browser

import android.net.Uri
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import actionbutton.ActionButton
import app.binding4.ProgressWebViewBinding
import app.log.ReaderLogger
import com.solviria.app.core.R
import com.solviria.app.core.base.activity.BaseActivity
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.uicommon.titlebar.actionbtn.ActionDirection
import com.solviria.app.core.utils.NightModeHelper
import com.solviria.app.data.jsbridge.RalravexJSBridge
import com.solviria.app.di.AppContainer
import java.util.Locale
import app.image.source.NavigationUiState

/**
 * 在 App 内部显示 WebView 页面
 */
class BrowserActivity : BaseActivity<ProgressWebViewBinding>(R.layout.core_activity_browser) {

    companion object {
        /**
         * The bundle keys here must match the ones initViews reads back, and the defaults
         * initViews uses equal these, so a missing extra behaves like the default argument.
         */
        fun buildIntent(
            url: String,
            title: String = "",
            showProgressBar: Boolean = true,
            enableCache: Boolean = false
        ) : NavigationUiState {
            return NavigationUiState(
                activityClass = BrowserActivity::class.java,
                bundle = bundleOf(
                    "url" to url,
                    "title" to title,
                    "show_progress_bar" to showProgressBar,
                    "enable_cache" to enableCache
                )
            )
        }

        /**
         * Only the bottom padding changes: it takes the keyboard height while the keyboard is
         * visible and 0 otherwise, so a 900 px keyboard gives a bottom padding of 900. Left, top
         * and right keep their current values, and the insets are returned unconsumed.
         */
        private fun applyImePadding(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
            // 输入法可见时，以输入法高度作为底部内边距
            val imeLift = if (insets.isVisible(WindowInsetsCompat.Type.ime())) {
                imeInsets.bottom
            } else {
                0
            }

            view.setPadding(
                view.paddingLeft,
                view.paddingTop,
                view.paddingRight,
                imeLift,
            )

            return insets
        }
    }

    // 网页地址
    private var url: String = ""

    // HTML 页面标题
    private var title: String = ""

    // 标记是否显示进度条
    private var showProgressBar: Boolean = true

    // 标记是否缓存 WebView 数据
    private var enableCache: Boolean = false

    // WebView 实例
    private var webView: WebView? = null

    // JS Bridge 引用
    private var jsBridge: RalravexJSBridge? = null

    /**
     * Pending page callback for a file input request. It must receive exactly one value, so
     * showFileChooser sets it and deliverFileChooserResult clears it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * The launchers are field initializers because the activity result API requires registration
     * before the activity starts. Each result, including a cancelled null or empty one, ends in
     * deliverFileChooserResult.
     */
    private val chooserLauncher = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        deliverSingleChooserResult(uri)
    }

    private val multiChooserLauncher = registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia()
    ) { uris ->
        deliverMultipleChooserResult(uris)
    }

    private val fileLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        deliverSingleFileResult(uri)
    }

    private val multiFileLauncher = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        deliverMultipleFilesResult(uris)
    }

    override fun isTitleBarBackEnabled(): Boolean = false

    /**
     * Reads the address straight from the intent extras instead of the url field, so it answers
     * from the launch bundle alone; only the exact value immersive=1 counts.
     */
    override fun isImmersiveMode(): Boolean {
        val webUrl = intent.extras?.getString("url") ?: ""
        return Uri.parse(webUrl).getQueryParameter("immersive") == "1"
    }

    /**
     * Steps back through the page history when there is any. Returning false lets the normal back
     * handling run, which also happens before the WebView exists.
     */
    override fun isBackIntercepted(): Boolean {
        val localWebView = webView ?: return false
        if (localWebView.canGoBack()) {
            localWebView.goBack()
            return true
        }
        return false
    }

    override fun initViewModel() {
        // url is filled from the extras in initViews; an empty value leaves nothing to load, so
        // the activity closes.
        if (url.isEmpty()) {
            finish()
            return
        }

        // 配置 WebView
        val localWebView = binding.webView
        WebViewSettings().applySettings(this, localWebView, enableCache)
        this.webView = localWebView

        // 注入 JS Bridge
        this.jsBridge = (BaseApp.getInstance().container as? AppContainer)
            ?.provideJsBridge()
            ?.also { it.inject(localWebView) }

        // 设置 WebViewClient
        localWebView.webViewClient = BrowserWebViewClient(
            baseActivity = this,
            onMainFrameNavigationStarted = ::notifyMainFrameNavigationStarted,
        )

        // 设置 WebChromeClient
        localWebView.webChromeClient = CustomWebChromeClient(
            baseActivity = this,
            onProgressChanged = ::updateProgress,
            onReceivedTitle = ::updateTitle,
            onShowFileChooser = ::showFileChooser,
        )

        // 加载 H5 网页
        ReaderLogger.debug(logTag, "initData: webUrl=$url")
        localWebView.loadUrl(url)
    }

    /**
     * Without extras the fields keep their defaults; an empty url then makes initViewModel finish
     * the activity.
     */
    override fun initViews() {
        intent.extras?.let { extras ->
            this.url = extras.getString("url") ?: ""
            this.title = extras.getString("title") ?: ""
            this.showProgressBar = extras.getBoolean("show_progress_bar", true)
            this.enableCache = extras.getBoolean("enable_cache", false)
        }

        // A bar hidden here stays GONE for the whole page, because updateProgress only touches it
        // when showProgressBar is true.
        binding.progressBar.visibility = if (this.showProgressBar) View.VISIBLE else View.GONE

        if (isImmersiveUrl()) {
            // 沉浸式页面隐藏标题栏，并按输入法高度调整底部边距
            titleBar.visibility = View.GONE
            setupWindowInsets()
        } else {
            titleBar.visibility = View.VISIBLE
            titleBar.setTitleText(title)
        }



        // setForceDarkAllowed exists only from Android 10. Turning it off stops the system from
        // recoloring the title bar, whose back icon is chosen below by the app's own dark-mode
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            titleBar.setForceDarkAllowed(false)
        }
        val isDarkModeEnabled = NightModeHelper.isDarkModeEnabled(this)
        val drawableId =
            if (isDarkModeEnabled) R.drawable.core_ic_title_bar_back_white else R.drawable.core_ic_title_bar_back_black
        ReaderLogger.debug(logTag, "initView: isDarkModeEnabled=$isDarkModeEnabled drawableId=$drawableId")
        titleBar.addAction(
            ActionDirection.LEFT,
            object : ActionButton(
                this@BrowserActivity,
                drawableId,
                getString(R.string.str_a11y_back)
            ) {
                override fun onClick(view: View) {
                    ReaderLogger.debug(logTag, "initView: isDarkModeEnabled=$isDarkModeEnabled performAction!")
                    // Goes through the back dispatcher instead of finishing directly, so any
                    // registered back handling still applies.
                    onBackPressedDispatcher.onBackPressed()
                }
            })
    }

    private fun setupWindowInsets() {
        // The listener reapplies the keyboard padding on every insets change, and
        // requestApplyInsets triggers a first pass right away.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, insets ->
            applyImePadding(view, insets)
            insets
        }
        ViewCompat.requestApplyInsets(binding.root)
    }

    /**
     * Clearing the field after answering makes later calls no-ops, so the cancel in onDestroy or
     * before a new request cannot answer the same callback twice. A null value tells the page the
     * choice was cancelled.
     */
    private fun deliverFileChooserResult(uris: Array<Uri>?) {
        filePathCallback?.onReceiveValue(uris)
        filePathCallback = null
    }

    private fun notifyMainFrameNavigationStarted() {
        jsBridge?.onMainFrameNavigationStarted()
    }

    private fun updateProgress(progress: Int) {
        if (showProgressBar) {
            binding.progressBar.progress = progress
            // Progress 100 marks the load finished and hides the bar; a later load reporting less
            // than 100 shows it again.
            binding.progressBar.visibility = if (progress < 100) View.VISIBLE else View.GONE
        }
    }

    private fun updateTitle(newTitle: String) {
        // Immersive pages have no visible title bar, so page titles are dropped.
        if(!isImmersiveUrl()) {
            titleBar.setTitleText(newTitle)
        }
    }

    private fun isImmersiveUrl(): Boolean {
        // A parsing failure counts as not immersive.
        return try { Uri.parse(url).getQueryParameter("immersive") == "1" } catch (e: Exception) { false }
    }

    private fun deliverSingleFileResult(uri: Uri?) {
        deliverFileChooserResult(uri?.let { arrayOf(it) })
    }

    private fun deliverMultipleFilesResult(uris: List<Uri>) {
        // An empty selection becomes null, the same cancel signal a single picker gives when it
        // returns no Uri.
        deliverFileChooserResult(uris.takeIf { it.isNotEmpty() }?.toTypedArray())
    }

    private fun deliverSingleChooserResult(uri: Uri?) {
        deliverFileChooserResult(uri?.let { arrayOf(it) })
    }

    private fun deliverMultipleChooserResult(uris: List<Uri>) {
        deliverFileChooserResult(uris.takeIf { it.isNotEmpty() }?.toTypedArray())
    }

    private fun chooserContractFor(
        mimeTypes: Array<String>
    ): ActivityResultContracts.PickVisualMedia.VisualMediaType {
        val isImageOnly = mimeTypes.isNotEmpty() && mimeTypes.all { it.startsWith("image/") }
        if (isImageOnly) return ActivityResultContracts.PickVisualMedia.ImageOnly

        val isVideoOnly = mimeTypes.isNotEmpty() && mimeTypes.all { it.startsWith("video/") }
        if (isVideoOnly) return ActivityResultContracts.PickVisualMedia.VideoOnly

        return ActivityResultContracts.PickVisualMedia.ImageAndVideo
    }

    // 将 accept 属性（MIME 类型或文件扩展名）统一转换为 MIME 类型列表
    private fun normalizeAcceptTypes(acceptTypes: Array<String>): Array<String> {
        val normalized = acceptTypes
            .flatMap { accept -> accept.split(",") }
            .map { it.trim().lowercase(Locale.ROOT) }
            .filter { it.isNotEmpty() }
            .map { accept ->
                when {
                    accept.startsWith(".") -> {
                        MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(accept.removePrefix("."))
                            ?: "*/*"
                    }

                    accept.contains("/") -> accept
                    else -> "*/*"
                }
            }
            .distinct()

        if (normalized.isEmpty() || normalized.contains("*/*")) {
            return arrayOf("*/*")
        }

        return normalized.toTypedArray()
    }

    private fun showFileChooser(
        callback: ValueCallback<Array<Uri>>,
        params: WebChromeClient.FileChooserParams,
    ): Boolean {
        // A new request first cancels any callback still pending from an earlier one, then takes
        // over the slot.
        deliverFileChooserResult(null)
        filePathCallback = callback

        try {
            val mimeTypes = normalizeAcceptTypes(params.acceptTypes)
            val allowsMultiple = params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
            val canUseVisualPicker = mimeTypes.all { mimeType ->
                mimeType.startsWith("image/") || mimeType.startsWith("video/")
            }
            if (canUseVisualPicker) {
                val request = PickVisualMediaRequest(chooserContractFor(mimeTypes))
                when {
                    allowsMultiple -> multiChooserLauncher.launch(request)
                    else -> chooserLauncher.launch(request)
                }
            } else {
                when {
                    allowsMultiple -> multiFileLauncher.launch(mimeTypes)
                    else -> fileLauncher.launch(mimeTypes)
                }
            }
        } catch (throwable: Exception) {
            ReaderLogger.error(logTag, "showFileChooser failed", throwable)
            // If launching fails, the page is told the choice was cancelled, so its input is not
            // left waiting.
            deliverFileChooserResult(null)
        }
        // Returning true tells the WebView the app will answer the callback, which the picker
        // results, the catch block or onDestroy then do.
        return true
    }

    override fun onDestroy() {
        // The pending file request is cancelled before teardown so the page's callback is not left
        // unanswered.
        deliverFileChooserResult(null)
        jsBridge?.detach()
        jsBridge = null
        // Loading a blank page and stopping first halt page activity. The cache is cleared only
        // when caching was off, so cached sessions keep their data. The empty clients keep late
        // WebView events from reaching this finishing activity, and the view leaves its parent
        // before destroy.
        webView?.apply {
            loadUrl("about:blank")
            stopLoading()
            clearHistory()
            if (!enableCache) {
                clearCache(true)
            }
            removeAllViews()
            webChromeClient = object : WebChromeClient() {}
            webViewClient = object : WebViewClient() {}
            (parent as? ViewGroup)?.removeView(this)
            destroy()
        }
        webView = null
        super.onDestroy()
    }
}
