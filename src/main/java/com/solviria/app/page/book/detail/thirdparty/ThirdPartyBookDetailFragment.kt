/*
 * Displays a third-party book page in a WebView and animates a bottom bar that holds the
 * download-add view and an optional more-editions button. The WebView clients installed in
 * initListeners forward download clicks, unsupported file types and errors to the view model, and
 * they set the pageLoaded and pageFailed flags. The pageUiState observer resets those flags for
 * each new URL and reads them when a timeout state arrives. addDownloadUiState drives one of two
 * 300 ms animations, chosen by params.showMoreEditions, each guarded by its own ViewState.
 * onDestroyView cancels both animators and tears down the WebView.
 */
package com.solviria.app.page.book.detail.thirdparty

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.webkit.WebView
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import app.binding3.ThirdPartyBookDetailBinding
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseActivity
import com.solviria.app.core.extensions.setLinearWeight
import com.solviria.app.core.extensions.setMargins
import com.solviria.app.data.repository.search.handler.search.strategy.SearchKey
import com.solviria.app.page.book.detail.BaseBookDetailFragment
import com.solviria.app.page.book.detail.BaseBookDetailParam
import com.solviria.app.page.browser.CustomWebChromeClient
import com.solviria.app.page.browser.WebViewSettings
import com.solviria.data.model.book.BookSource
import kotlinx.parcelize.Parcelize
import app.log.ReaderLogger
import app.navigation.FragmentDestination
import app.navigation.FragmentNavigator
import app.navigation.NavCommand
import app.ui.state4.ContentUiState
import app.ui.state4.ThirdPartyDownloadAddBtnUiState

/**
 * 第三方图书详情页面
 *
 * 页面通过[WebView]加载[Params.webUrl]展示第三方图书详情信息，
 * 页面中的下载链接被拦截后交由ViewModel处理。
 * 当加载安娜图书源时，会删除页面中的快速下载面板。
 */
class ThirdPartyBookDetailFragment :
    BaseBookDetailFragment<ThirdPartyBookDetailBinding, ThirdPartyBookDetailViewModel>(
        R.layout.fragment_third_party_book_detail
    ) {

    companion object Factory {

        private const val TAG = "ThirdPartyBookDetailFragment"

        /**
         * Stores the Params under the "params" key, the same key the lazy params property reads
         * back. Any other key would leave params null, and initObservers would then navigate back.
         */
        fun createRoute(params: Params): FragmentDestination {
            return FragmentDestination(
                fragmentClass = ThirdPartyBookDetailFragment::class,
                args = bundleOf("params" to params)
            )
        }
    }

    /**
     * 页面入参
     * @property nativeUUID 书籍的本地UUID
     * @property searchKey 搜索源信息
     * @property webUrl 第三方书籍详情页面URL
     * @property title 书籍标题
     * @property author 书籍作者
     * @property cover 书籍封面链接
     * @property thirdPartySource 第三方搜索源信息
     * @property showMoreEditions 是否展示更多版本视图
     */
    @Parcelize
    data class Params(
        override var nativeUUID: String,
        override val searchKey: SearchKey,
        val webUrl: String,
        val title: String,
        val author: String,
        val cover: String,
        val thirdPartySource: BookSource.ThirdPartySource,
        val showMoreEditions: Boolean = false
    ) : BaseBookDetailParam(nativeUUID, searchKey), Parcelable

    /**
     * 控件状态，用于判断视图当前状态
     */
    private enum class ViewState {
        /** 隐藏 */
        HIDDEN,

        /** 正在动画 */
        ANIMATING,

        /** 可见 */
        VISIBLE
    }

    /** 底部容器隐藏时的Y轴偏移量，用于动画过渡 */
    private var bottomOffset = 0f

    /** 记录页面是否加载完成，webView到达100进度后为true */
    private var pageLoaded = false

    /** 记录页面是否加载失败，由错误回调设置 */
    private var pageFailed = false

    /** 控制按钮宽度动画  */
    private var btnWeightAnimator: ValueAnimator? = null

    /** 控制下载按钮容器位移动画  */
    private var bottomAnimator: ObjectAnimator? = null

    /** 页面入参 */
    private val params: Params? by lazy { arguments?.getParcelable("params") }

    /** 底部容器可见状态，默认隐藏状态 */
    private var bottomViewState = ViewState.HIDDEN

    /** 下载按钮可见状态，默认隐藏 */
    private var btnViewState = ViewState.HIDDEN

    override fun getBindingVariableId() = 72

    /**
     * When the WebView has history, this steps back one entry and returns true, consuming the
     * request. Only when there is no history does isAutoRecreate() decide. Calling it therefore
     * navigates rather than just querying.
     */
    override fun isAvailable(): Boolean {
        // 如果webView可以返回上一级页面，优先级比viewModel的配置高
        return if (viewBinding.webView.canGoBack()) {
            viewBinding.webView.goBack()
            true
        } else {
            viewModel.isAutoRecreate()
        }
    }

    override fun initListeners() {
        // Read before the activity check so the hidden offset is set even on an early return. It
        // is stored as a Float because translationY and the animators work in floats.
        bottomOffset = resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_76) * 1.0f
        // Without a BaseActivity, neither client is installed. The progress bar is then never
        // updated, and pageLoaded and pageFailed are never set by callbacks.
        val baseActivity = activity as? BaseActivity<*>
        if (baseActivity == null) {
            ReaderLogger.error(TAG, "initView: baseActivity is null")
            return
        }
        //设置webView
        val webView = viewBinding.webView
        WebViewSettings().applyDefaultSettings(activity, webView)

        // 设置 WebViewClient
        val webViewClient = WebViewDownloadInterceptor(
            baseActivity,
            { downloadInfo ->
                // 处理下载链接点击事件
                viewModel.handleClickDownloadLink(downloadInfo)
            },
            { url, fileType ->
                // 不受支持的文件类型
                viewModel.showUnSupportedFileTypeDialog(fileType)
            },
            {
                ReaderLogger.warn(TAG, "onReceiveError: url=${webView.url}")
                // Only records the failure. The EmptyContentState branch reads it to show the
                // timeout view even when progress had reached 100.
                pageFailed = true
            },
        ).createWebViewClient()
        webView.webViewClient = webViewClient

        // 设置 WebChromeClient
        val webChromeClient = CustomWebChromeClient(
            baseActivity,
            onProgressChanged = { newProgress ->
                ReaderLogger.error(TAG, "initView: webChromeClient:newProgress=$newProgress")
                viewBinding.progressBar.apply {
                    progress = newProgress
                    // The bar stays visible below 100 and is removed from layout at 100, so it
                    // takes no space once the page is loaded.
                    visibility = if (newProgress < 100) View.VISIBLE else View.GONE
                }
                if (newProgress == 100) {
                    // 这里认为webView已经加载完毕
                    pageLoaded = true
                    viewModel.onWebViewLoaded()
                    // 特殊处理安娜图书源
                    executeAnnasSpecificActions()
                }
            },
            onReceivedTitle = { _ -> })
        webView.webChromeClient = webChromeClient
    }

    /**
     * 特殊处理安娜图书源
     */
    private fun executeAnnasSpecificActions() {
        ReaderLogger.debug(TAG, "executeAnnasSpecificActions")

        // Non-Annas sources skip the panel removal entirely.
        if (!viewModel.isAnnasBookSource()) return

        ReaderLogger.debug(TAG, "executeAnnasSpecificActions: 需要删除安娜书库快速下载面板")
        removeFastDownloadPanel()
    }

    /**
     * 删除安娜图书源页面中的快速下载面板
     */
    private fun removeFastDownloadPanel() {
        ReaderLogger.debug(TAG, "removeAnnasFastDownloadPanel")

        // 投递到WebView的消息队列中执行
        viewBinding.webView.postDelayed({
            // Any exception while building or evaluating the script is logged and swallowed, and
            // the page stays as loaded.
            try {
                val script = RemovePanelScript.getScript()

                ReaderLogger.debug(TAG, "removeAnnasFastDownloadPanel: 执行 JavaScript 代码")
                // The script returns nothing, so the logged result does not say whether the panel
                // was found or removed.
                viewBinding.webView.evaluateJavascript(script) { result ->
                    ReaderLogger.debug(TAG, "removeAnnasFastDownloadPanel: JavaScript 执行结果: $result")
                }
            } catch (e: Exception) {
                ReaderLogger.error(TAG, "removeAnnasFastDownloadPanel: 执行 JavaScript 出错", e)
            }
        }, 0L)
    }

    override fun initObservers() {
        // Without a BaseActivity, no observers are registered and no data is loaded.
        val baseActivity = activity as? BaseActivity<*>
        if (baseActivity == null) {
            ReaderLogger.error(TAG, "initVMData: baseActivity is null")
            return
        }
        //页面入参是必须的，没有的话页面无法正常使用，直接退出
        if (params == null) {
            ReaderLogger.error(TAG, "initVMData: params is null")
            FragmentNavigator.navigate(baseActivity, NavCommand.Back)
            return
        }
        super.initObservers()
        //设置下载按钮文案
        viewModel.addDownloadUiState.observe(viewLifecycleOwner) { addBtnUiState ->
            updateDownloadAddView(addBtnUiState)
            // params is non-null here because of the check above. The flag fixed at navigation
            // time, not bottomContainerVisibleLiveData, picks the animation path.
            if (params?.showMoreEditions == true) {
                //展示更多版本，那么下载按钮的宽度需要变化
                updateBtnWeightInBottomContainer(addBtnUiState)
            } else {
                //不展示更多版本，根据按钮显隐动画平移整个底部容器
                updateBottomContainerTranslation(addBtnUiState)
            }
        }
        //更新页面展示逻辑
        viewModel.pageUiState.observe(viewLifecycleOwner) { pageLoadUiState ->
            when (pageLoadUiState) {
                is ContentUiState.WebContentState -> {
                    // Shows the web container and resets both flags, so a later timeout is judged
                    // only against this new load.
                    updateContentAndTimeoutVisible(true)
                    pageLoaded = false
                    pageFailed = false
                    val webUrl = pageLoadUiState.webUrl
                    ReaderLogger.debug(TAG, "observe pageLoadUiState: webUrl=${webUrl}")
                    viewBinding.webView.loadUrl(webUrl)
                }

                // Worked cases: if the page loaded and did not fail, the content stays. If it
                // loaded but failed, or has not loaded yet, the timeout view replaces it.
                ContentUiState.EmptyContentState -> {
                    //页面加载未成功才走超时逻辑
                    if (pageLoaded && !pageFailed) {
                        ReaderLogger.debug(
                            TAG, "observe pageLoadUiState->TimeoutUiState: but success already!"
                        )
                    } else {
                        updateContentAndTimeoutVisible(false)
                    }
                }
            }
        }
        // 初始化时，显隐更多版本按钮视图
        viewModel.bottomContainerVisibleLiveData.observe(viewLifecycleOwner) { isShowMoreEditions ->
            updateMoreEditionsVisibility(isShowMoreEditions)
        }
        // 加载数据
        viewModel.loadPageData(params!!)
    }

    /**
     * The animators are cancelled first because their callbacks write to fields and viewBinding.
     * The WebView is torn down while viewBinding is still valid, which is why
     * super.onDestroyView() comes last.
     */
    override fun onDestroyView() {
        btnWeightAnimator?.cancel()
        btnWeightAnimator = null
        bottomAnimator?.cancel()
        bottomAnimator = null
        val webView = viewBinding.webView
        // The blank page replaces the third-party content before loading is stopped. History and
        // cache are then cleared, with true including cached disk files.
        webView.loadUrl("about:blank")
        webView.stopLoading()
        webView.clearHistory()
        webView.clearCache(true)
        webView.removeAllViews()

        // Replacing the clients drops references to this fragment's callbacks, so late WebView
        // events cannot touch a destroyed viewBinding.
        webView.webChromeClient = EmptyWebChromeClient()
        webView.webViewClient = EmptyWebViewClient()

        // 从父容器中移除WebView
        val parent = webView.parent as? ViewGroup
        // destroy() is called only after the WebView is detached from its parent. A parent that is
        // not a ViewGroup is left in place.
        parent?.removeView(webView)

        webView.destroy()
        super.onDestroyView()
    }

    /**
     * 更新更多版本按钮及底部容器的展示状态
     * @param showMoreEditions 是否展示更多版本
     */
    private fun updateMoreEditionsVisibility(showMoreEditions: Boolean) {
        // Sets the starting state that each animation path expects, driven by
        // bottomContainerVisibleLiveData.
        if (showMoreEditions) {
            //当前需要展示更多版本
            //reset bottom container' translationY
            viewBinding.layout.translationY = 0f
            // Marking the bar VISIBLE makes updateBottomContainerTranslation ignore later show
            // requests. Weights 316 and 0 give the more-editions button the full row, and the
            // weight animation later grows the download-add view up to 192.
            bottomViewState = ViewState.VISIBLE
            //set more editions button weight to 316, and download add view weight to 0 with margin
            viewBinding.downloadButton.setLinearWeight(316f)
            viewBinding.downloadAddView.apply {
                setLinearWeight(0f)
                setMargins(this@ThirdPartyBookDetailFragment.resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_10))
            }
        } else {
            //当前不需要展示更多版本
            //translation bottom size
            viewBinding.layout.translationY = bottomOffset
            // Marking the bar HIDDEN at offset bottomOffset lets a later show request slide it
            // from bottomOffset up to 0. The download-add view takes weight 192 with no margin.
            bottomViewState = ViewState.HIDDEN
            //hide more editions button, and set download add view weight to 192
            viewBinding.downloadButton.isVisible = false
            viewBinding.downloadAddView.apply {
                setLinearWeight(192f)
                setMargins(0)
            }
        }
    }

    /**
     * 显隐WebViewContainer
     * @param visible 是否展示
     */
    private fun updateContentAndTimeoutVisible(visible: Boolean) {
        // The web container and the download/timeout layout are shown exclusively: exactly one of
        // them is visible.
        ReaderLogger.debug(TAG, "updateContentAndTimeoutLayoutVisible: showContent=$visible")
        viewBinding.container.isVisible = visible
        viewBinding.downloadBinding.root.isVisible = !visible
    }

    /**
     * 更新按钮文案
     * @param state [ThirdPartyDownloadAddBtnUiState]
     */
    private fun updateDownloadAddView(state: ThirdPartyDownloadAddBtnUiState) {
        viewBinding.downloadAddView.setState(state.thirdPartyDownloadAddState)
    }

    /**
     * 调整BottomContainer视图整体y轴位移
     * @param uiState [ThirdPartyDownloadAddBtnUiState]
     */
    private fun updateBottomContainerTranslation(uiState: ThirdPartyDownloadAddBtnUiState) {
        // A hide request is accepted unless the bar is already HIDDEN, so it can interrupt a
        // running animation. A show request is accepted only from HIDDEN and is ignored while
        // ANIMATING or VISIBLE.
        ReaderLogger.debug(TAG, "updateBottomContainerTranslationY: uiState=$uiState")
        // 请求隐藏且已经隐藏就返回
        if (!uiState.show && bottomViewState == ViewState.HIDDEN) return
        // 请求显示且当前不是隐藏状态就返回
        if (uiState.show && bottomViewState != ViewState.HIDDEN) return

        // The animation starts from a fixed value rather than the current translationY. Show runs
        // from bottomOffset to 0, which slides the bar up into view, and hide runs from 0 to
        // bottomOffset.
        val fromValue = if (uiState.show) bottomOffset else 0f
        val toValue = if (uiState.show) 0f else bottomOffset

        // 取消当前动画（如果存在）
        bottomAnimator?.cancel()

        bottomAnimator = ObjectAnimator.ofFloat(viewBinding.layout, "translationY", fromValue, toValue).apply {
            duration = 300
            interpolator = AccelerateDecelerateInterpolator()
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    // ANIMATING makes the guard above drop show requests while the bar moves.
                    bottomViewState = ViewState.ANIMATING
                }

                override fun onAnimationEnd(animation: Animator) {
                    // Uses the show flag captured for this request. cancel() also fires
                    // onAnimationEnd, so a cancelled animator writes its own target state before
                    // its replacement's onAnimationStart sets ANIMATING again.
                    bottomViewState = if (uiState.show) ViewState.VISIBLE else ViewState.HIDDEN
                }
            })
            start()
        }
    }

    /**
     * 通过宽度权重动画更新底部容器内下载按钮与更多版本按钮的宽度。
     */
    private fun updateBtnWeightInBottomContainer(uiState: ThirdPartyDownloadAddBtnUiState) {
        // Applies the same guard rules as the translation method, but to btnViewState: hides may
        // interrupt, and shows start only from HIDDEN.
        ReaderLogger.debug(TAG, "updateBtnWeightInBottomContainer: uiState=$uiState")
        // 请求隐藏且已经隐藏就返回
        if (!uiState.show && btnViewState == ViewState.HIDDEN) return
        // 请求显示且当前不是隐藏状态就返回
        if (uiState.show && btnViewState != ViewState.HIDDEN) return

        // 创建动画
        btnWeightAnimator?.cancel()
        // Animates a 0 to 1 value and maps it to weights in the update listener, so one animator
        // serves both directions. It always starts from the fully collapsed or fully expanded
        // weights.
        btnWeightAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 300

            addUpdateListener { animator ->
                val fraction = if (uiState.show) {
                    (animator.animatedValue as Float)
                } else {
                    (1f - (animator.animatedValue as Float))
                }
                // Worked numbers: showing at value 0.5 gives weights 96 and 220. Hiding at value
                // 0.25 gives fraction 0.75, so weights 144 and 172. The two weights always sum to
                // 316.
                val downloadAddBtnWeight = fraction * 192f
                val moreEditionsBtnWeight = 316f - downloadAddBtnWeight
                // 设置按钮宽度权重
                viewBinding.downloadAddView.setLinearWeight(downloadAddBtnWeight)
                viewBinding.downloadButton.setLinearWeight(moreEditionsBtnWeight)
            }

            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    btnViewState = ViewState.ANIMATING
                }

                override fun onAnimationEnd(animation: Animator) {
                    // As with the translation, a cancelled animator writes its own target state
                    // before a replacement starts.
                    btnViewState = if (uiState.show) ViewState.VISIBLE else ViewState.HIDDEN
                }
            })

            start()
        }
    }

}
