/*
 * Hosts the book reader: it reads an OpenConfig from the intent, loads the publication through
 * ReaderViewModel, and places a format-specific reader fragment under a single tag in the activity
 * container. A PDF that needs a password is retried after prompting the user, and online books
 * stay behind a loading spinner until their first content is ready. A shared-element cover
 * animation bridges the opening. Keep-screen-on follows a stored timeout preference, restarts on
 * touches and keys, and is cleared when the TTS timer signals screen-off. As ReadView and
 * ContentTextView callback, the activity forwards calls to the active native navigator or to
 * default callback objects.
 */
package com.solviria.app.reader.page

import android.animation.ObjectAnimator
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.provider.Settings
import android.text.InputType
import android.transition.ChangeBounds
import android.transition.ChangeImageTransform
import android.transition.Transition
import android.transition.TransitionSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.withStateAtLeast
import app.theme.isSystemNightMode
import com.solviria.app.core.extensions.collectOnLifecycle
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.utils.ImageLoader
import com.solviria.app.core.utils.ParcelUtils
import com.blankj.utilcode.util.ScreenUtils
import com.solviria.app.reader.BR
import com.solviria.app.reader.LocatorSource
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import com.solviria.app.reader.base.ReaderBaseVMActivity
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.tts.NativeSourceGate
import com.solviria.reader.nativ.legado.data.entities.BookProgress
import com.solviria.reader.nativ.legado.ui.book.read.page.ContentTextView
import com.solviria.reader.nativ.legado.ui.book.read.page.NoOpContentTextCallback as DefaultContentTextCallback
import com.solviria.reader.nativ.legado.ui.book.read.page.NoOpReadViewCallback as DefaultReadViewCallback
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.PageProvider
import com.solviria.reader.nativ.navigator.NativeNavigatorFragment
import app.reader.databinding.BaseReaderPageBinding
import delegate.PageDelegate
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import app.log.ReaderLogger
import com.solviria.reader.nativ.legado.help.config.ReaderStyleConfig
import com.solviria.reader.nativ.legado.model.ReadBook
import reader.session.EpubReaderState
import reader.session.PlaceholderReaderState
import reader.session.OnlineReadingSource
import reader.session.PdfReaderState
import reader.session.PublicationHolder
import reader.session.TxtReaderState
import app.image.source.DialogUiState
import app.image.source.HideDialogState
import app.image.source.ButtonState
import app.image.source.ColorSpec
import app.image.source.TextSpec
import app.image.source.TextStyle
import app.image.source.TextSupplier
import com.blankj.utilcode.util.ToastUtils
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlin.coroutines.resume
import com.solviria.app.resource.R as ResR

class ReaderActivity : ReaderBaseVMActivity<BaseReaderPageBinding, ReaderViewModel>(R.layout.activity_reader),
    ReadView.ReadViewCallback,
    ContentTextView.ContentTextCallback {
    /**
     * Set from the intent in initViews; initVMData reads it to decide whether to load the cover
     * image for the shared-element animation.
     */
    private var sharedElementOpen = false
    /**
     * Pending delay that clears FLAG_KEEP_SCREEN_ON for positive timeouts; every path that changes
     * the timeout cancels it first so only one such delay is live.
     */
    private var screenLockJob: Job? = null
    /**
     * Assigned only once a reader fragment exists, so readers of this field check isInitialized
     * first.
     */
    private lateinit var readerFragment: BaseReaderFragment

    private val pageListener: DefaultReadViewCallback = DefaultReadViewCallback
    private val touchListener: DefaultContentTextCallback = DefaultContentTextCallback

    private val lockScreenAllowed = true
    private var pdfPasswordPending = false

    /**
     * -1 follows the system timeout, 0 keeps the screen on, and any positive value is minutes; the
     * value is cached so onResume and user interaction can re-apply it without re-reading the
     * preference.
     */
    private var screenTimeoutMinutes = -1  // 熄屏时间（分钟）

    /**
     * Posted to bookCover2 after the enter transition ends, so the temporary cover view is removed
     * from layout once the shared element has landed.
     */
    private inner class HideBookCoverRunnable(private val activity: ReaderActivity) :
        Runnable {
        override fun run() {
            activity.binding.bookCover2.visibility = View.GONE
        }

    }

    /**
     * Collection restarts on every resume and stops on pause; each restart delivers the current
     * preference again, which re-applies the timeout with a fresh delay.
     */
    private fun observeLockScreenTimeout() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                ReaderPreference.getLockScreenTimeoutMinutesFlow().distinctUntilChanged().collect { minutes ->
                    screenTimeoutMinutes = minutes
                    applyLockScreenTimeout(minutes)
                }
            }
        }
    }

    private fun reapplyScreenTimeout() {
        applyLockScreenTimeout(screenTimeoutMinutes)
    }


    /**
     * Installs the shared-element transitions: the enter set fades and resizes the cover and hides
     * bookCover2 when done, and the return set runs the reverse fade. The window feature must be
     * requested before the content view is set.
     */
    override fun isPreCheckPassed(): Boolean {

        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)

        val ts = TransitionSet().apply {
            addTransition(CoverFadeTransition(false).apply {
                targetIds.add(R.id.book_cover_iv)
            })
            addTransition(
                ChangeBounds().apply {
                    targetIds.add(R.id.book_cover_2)
                })
            addTransition(ChangeImageTransform().apply {
                targetIds.add(R.id.book_cover_iv)
            })
            // Matches the 350 ms alpha fade started on bookCover2 in initViews, so both effects
            // finish together.
            duration = 350
            interpolator = AccelerateDecelerateInterpolator()
            addListener(object : Transition.TransitionListener {
                override fun onTransitionStart(transition: Transition) {}

                override fun onTransitionEnd(transition: Transition) {
                    ReaderLogger.debug(logTag, "enterTransition onEnd")
                    // Posting defers the hide until after the current frame, so the view is not
                    // removed while the transition is still finishing its last draw.
                    binding.bookCover2.post(HideBookCoverRunnable(this@ReaderActivity))
                }

                override fun onTransitionCancel(transition: Transition) {

                }

                override fun onTransitionPause(transition: Transition) {

                }

                override fun onTransitionResume(transition: Transition) {

                }

            })
        }

        // Return transition: same targets and timing as the enter set, but
        // CoverFadeTransition(true) reverses the fade; it needs no listener because the activity
        // is leaving.
        val ts0 = TransitionSet().apply {
            addTransition(
                CoverFadeTransition(true).apply {
                    targetIds.add(R.id.book_cover_iv)
                }
            )
            addTransition(ChangeBounds().apply {
                targetIds.add(R.id.book_cover_2)
            })

            addTransition(ChangeImageTransform().apply {
                targetIds.add(R.id.book_cover_iv)
            })

            duration = 350
            interpolator = AccelerateDecelerateInterpolator()
        }
        window.sharedElementEnterTransition = ts
        window.sharedElementReturnTransition = ts0
        return super.isPreCheckPassed()
    }

    /**
     * Counterpart of the loading state set in initVMDataBody: reveals the container that was made
     * INVISIBLE and hides the spinner, but only for online sessions.
     */
    fun showOnlineLoading() {
        if (isOnlineBookSession()) {
            binding.activityContainer.visibility = View.VISIBLE
            binding.loadingLayout.visibility = View.GONE
        }
    }

    fun cancelOnlineSession() {
        // Does nothing when there is no session id or no registered session for it.
        Reader.getOnlineBookSession(viewModel.openConfig?.onlineBookSessionId)?.close()
    }

    override fun getBindingVariableId(): Int = BR.model

    override fun needsKeyboardAdjust(): Boolean = true

    override fun initVMData() {

        ReaderLogger.debug(logTag, "act view model:${viewModel.hashCode()}")
        // Native Source 功能开关默认关，启动时同步
        NativeSourceGate.setAvailable(false)
        lifecycleScope.launch {
            val enabled = ReaderPreference.isNativeSourceEnabled()
            // 安全门控：debug 构建 或 注册了 Native Source 令牌时允许打开开关
            val debugBuild = Reader.analytics.isDebugBuild()
            NativeSourceGate.setAvailable(debugBuild || Reader.analytics.nativeSourceToken() != null)
            NativeSourceGate.setEnabled(enabled)
        }
        if (sharedElementOpen) {
            viewModel.getSharedElementInfo()?.let { sharedElement ->
                ImageLoader.load(
                    this,
                    sharedElement.url,
                    binding.bookCoverIv,
                    sharedElement.height,
                    sharedElement.width
                )
            }
        }
        // The opening flow suspends for loading and password prompts, so it runs in lifecycleScope
        // and is cancelled with the activity.
        lifecycleScope.launch {
            initVMDataBody()
        }

    }

    /** 当前打开配置是否带有在线书籍会话 */
    private fun isOnlineBookSession(): Boolean {
        val vb = viewModel.openConfig
        // A null config or a null id yields isNullOrBlank true, so both count as not online.
        return !vb?.onlineBookSessionId.isNullOrBlank()
    }

    /**
     * Sets up full-screen, short-edge cutout layout, the timeout observer and the cancel button;
     * the cover fade here runs alongside the window transition.
     */
    override fun initViews() {

        sharedElementOpen = intent.getBooleanExtra("isSharedElementOpen", false)
        binding.bookCover2.visibility = (if (sharedElementOpen) View.VISIBLE else View.GONE)
        if (sharedElementOpen) {
            val animator = ObjectAnimator.ofFloat(
                binding.bookCover2,
                "alpha",
                0.99f,
                0f
            )
            animator.duration = 350
            animator.start()
        }

        ScreenUtils.setFullScreen(this)
        titleBar.visibility = View.GONE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        observeLockScreenTimeout()
        binding.btnCancel.throttleClick {
            onCancelClicked(it)
        }

    }

    /**
     * Decides how to open the reader. Without intent data the view model's existing state is
     * reused, or the activity finishes if that state is a placeholder. With data, a restored
     * native reader is reused when possible; otherwise the publication is loaded, looping through
     * password prompts until it opens, fails, or the user cancels.
     */
    private suspend fun initVMDataBody() {

        val config = try {
            val bytes = intent.getByteArrayExtra("key_open_config")
            // A missing extra or a failed unmarshall both fall back to a default OpenConfig, so
            // the view model always gets a non-null config.
            if (bytes != null) ParcelUtils.unmarshall(bytes, OpenConfig::class.java) else OpenConfig()
        } catch (e: Exception) {
            ReaderLogger.error(logTag, "unmarshall open config error", e)
            OpenConfig()
        }
        viewModel.setOpenConfig(config)
        if (intent.data == null) {
            if (viewModel.getRepositoryInfo() !is PlaceholderReaderState) {
                initReaderWhenResumed(viewModel.getRepositoryInfo())
                startScreenOffListener()
            } else {
                finish()
            }
            return
        }

        // The id is kept only while Reader still has a live session for it; otherwise the config
        // is left as it was.
        val sessionId = viewModel.openConfig?.onlineBookSessionId?.takeIf { Reader.getOnlineBookSession(it) != null }
        if (sessionId != null) {
            viewModel.setOpenConfig(viewModel.openConfig?.copy(onlineBookSessionId = sessionId))
        }
        // After recreation the tagged native fragment, the online source and the TTS view model
        // all survive, so reloading from the intent would reset the position; all three must hold
        // to reuse them.
        val reuseNativeReader = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) is NativeReaderFragment
            && viewModel.getRepositoryInfo() is OnlineReadingSource
            && viewModel.ttsViewModel != null
        if (reuseNativeReader) {
            ReaderLogger.debug(logTag, "restore Native reader: reuse session, skip initial Intent locator")
            initReaderWhenResumed(viewModel.getRepositoryInfo())
            startScreenOffListener()
            return
        }
        val uri: Uri = intent.data ?: return
        // 构造阶段：决定加载圈显隐 + 关键 View 状态
        val showLoading = shouldShowLoading()
        binding.loadingLayout.visibility = if (showLoading) View.VISIBLE else View.GONE
        if (showLoading) {
            // INVISIBLE rather than GONE keeps the container laid out so the fragment can measure
            // while the spinner covers it.
            binding.activityContainer.visibility = View.INVISIBLE
        }
        var isRetry = false
        var password: String? = null
        // Each pass tries one load; on the first failure that needs a password, isRetry is false,
        // so the dialog shows the normal title, and later passes show the incorrect-password
        // title.
        while (true) {
            val result = viewModel.loadReaderInitData(uri, password)
            val holder = result.getOrNull()
            if (holder != null) {
                initReaderWhenResumed(holder)
                break
            }
            binding.loadingLayout.visibility = View.GONE
            // 打开 Publication 没成功；需要密码时弹出密码框后重试
            val error = result.failureOrNull()
            // A failure with no error, or one that is not a password error, ends the opening with
            // a toast chosen by whether this is an online session.
            if (error == null || !error.requiresPassword()) {
                val errorText = getString(
                    if (isOnlineBookSession()) ResR.string.str_online_book_open_failed
                    else ResR.string.str_parse_error_unable_to_open
                )
                ToastUtils.showShort(errorText)
                finish()
                return
            }
            // Null means the dialog was dismissed without confirming, which closes the reader.
            password = promptPdfPassword(isRetry) ?: run {
                finish()
                return
            }
            isRetry = true
        }

        ReaderLogger.debug(logTag, "fragmentInitOK")
        // For online books the spinner stays until showOnlineLoading is called; other loads hide
        // it here.
        if (!shouldShowLoading()) {
            binding.loadingLayout.visibility = View.GONE
        }
        startScreenOffListener()
    }

    /**
     * 本次打开是否需要显示“加载中”：
     * 在线书籍且首屏内容尚未就绪时显示加载圈。
     */
    private fun shouldShowLoading(): Boolean =
        isOnlineBookSession() && viewModel.openConfig?.onlineBookInitialContentReady != true

    /** 弹出 PDF 密码输入框，取消时返回 null */
    private suspend fun promptPdfPassword(isRetry: Boolean): String? {
        // Waits until the activity is resumed so the dialog is posted to a visible screen.
        lifecycle.withStateAtLeast(Lifecycle.State.RESUMED) {}
        return suspendCancellableCoroutine { continuation ->
            val inputState = TextSupplier()
            // Stays null unless confirm runs before the dialog closes, so every other dismissal
            // resumes the caller with null.
            var password: String? = null
            viewModel.postDialog(
                DialogUiState.ShowEditDialogUiState(
                    title = TextStyle(
                        text = TextSpec.FromResource(
                            if (isRetry) ResR.string.str_pdf_password_incorrect
                            else ResR.string.str_pdf_password_title
                        )
                    ),
                    hint = TextSpec.FromResource(ResR.string.str_pdf_password_hint),
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
                    inputTextHandle = inputState,
                    positiveBtnUiState = ButtonState(
                        backgroundTint = ColorSpec.FromResource(R.color.reader_color_dialog_positive_btn_bg),
                        text = TextSpec.FromResource(ResR.string.str_confirm),
                        onClick = {
                            password = inputState.getText()
                            viewModel.postDialog(HideDialogState())
                        }
                    ),
                    negativeBtnUiState = ButtonState(
                        backgroundTint = ColorSpec.FromResource(R.color.reader_color_dialog_positive_btn_bg),
                        text = TextSpec.FromResource(ResR.string.str_cancel),
                    ),
                    cancelOnTouchOutside = false,
                    onDismiss = {
                        if (continuation.isActive) {
                            // The isActive check stops a second resume if dismiss fires after
                            // cancellation or more than once.
                            continuation.resume(password)
                        }
                    },
                )
            )
            // If the waiting coroutine is cancelled, for example when lifecycleScope ends, the
            // dialog is hidden so it does not outlive the request.
            continuation.invokeOnCancellation {
                viewModel.postDialog(HideDialogState())
            }
        }
    }


    /**
     * Listens for the TTS timer's screen-off signal; nothing is collected when there is no TTS
     * view model or the timer manager exposes no flow.
     */
    private fun startScreenOffListener() {
        lifecycleScope.launch {

            // 确保 TtsViewModel 存在
            val ttsViewModel = viewModel.ttsViewModel ?: return@launch

            val timerManager = ttsViewModel.timerManager

            timerManager.getScreenOffFlow()?.collect { shouldScreenOff ->
                if (shouldScreenOff) {
                    // 清除屏幕锁定
                    ReaderLogger.debug(logTag, "收到熄屏事件，执行熄屏操作")
                    releaseScreenLock()

                    // Notifies the timer only after the flag is cleared, so its own bookkeeping
                    // follows the actual screen state.
                    viewModel.ttsViewModel?.timerManager?.onScreenOff()
                }
            }
        }

    }

    private fun releaseScreenLock() {
        ReaderLogger.debug(logTag, "执行熄屏操作")

        // Cancelling first stops a pending delay from running after the flag has already been
        // cleared.
        screenLockJob?.cancel()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onPause() {
        super.onPause()
        // Stops the pending delay while the activity is in the background; onResume re-applies the
        // timeout and starts a fresh full delay.
        screenLockJob?.cancel()
    }


    override fun onResume() {
        super<ReaderBaseVMActivity>.onResume()
        if (::readerFragment.isInitialized) {
            // Re-syncs the reader's theme with the system night mode, which may have changed while
            // paused.
            Reader.updateNightMode(readerFragment, isSystemNightMode(this), true)
        }
        reapplyScreenTimeout()
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)
        ReaderLogger.debug(logTag, "onSaveInstanceState")
    }

    /**
     * Sets FLAG_KEEP_SCREEN_ON for the chosen mode. For a positive value the flag is held for the
     * chosen time minus the system screen-off timeout (30 s if unset), then cleared so the
     * system's own timeout ends the total. Example: 5 minutes with a 30 s system timeout holds the
     * flag for 270000 ms. With 1 minute and a 2-minute system timeout the difference is negative,
     * so it clamps to 0 and the system timeout applies.
     */
    private fun applyLockScreenTimeout(minutes: Int) {
        // 取消之前的锁定任务
        screenLockJob?.cancel()

        // 根据选择的时间设置锁定
        when (minutes) {
            -1 -> {
                // 跟随系统默认设置
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            0 -> {
                // 不息屏
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            else -> {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                val followSystemClosingTimeMillis: Long =
                    (minutes.toLong() * 60000 - Settings.System.getInt(
                        contentResolver,
                        Settings.System.SCREEN_OFF_TIMEOUT,
                        30 * 1000
                    )).coerceAtLeast(0)
                screenLockJob = lifecycleScope.launch {
                    delay(followSystemClosingTimeMillis)
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
        }
    }

    /** 按阅读数据类型创建对应的阅读 Fragment */
    private fun createReaderFragment(readerInitData: PublicationHolder): Fragment? {
        // PlaceholderReaderState and unknown types create no fragment, so the result is whatever already holds
        // the tag, possibly null.
        val fragmentClass = when (readerInitData) {
            is EpubReaderState -> EpubReaderFragment::class.java
            is PdfReaderState -> PdfReaderFragment::class.java
            is TxtReaderState -> TxtReaderFragment::class.java
            is OnlineReadingSource -> NativeReaderFragment::class.java
            is PlaceholderReaderState -> null
            else -> null
        }
        // commitNow makes the fragment findable by tag straight away, which the lookup below
        // depends on.
        if (fragmentClass != null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.activity_container, fragmentClass, Bundle(), FRAGMENT_TAG)
            transaction.commitNow()
            OpenPerfTracker.markStage("reader_fragment_committed", "type=" + fragmentClass.simpleName)
        }
        return supportFragmentManager.findFragmentByTag(FRAGMENT_TAG)
    }

    /**
     * Fragment transactions cannot be committed after state is saved, so in that case
     * initialisation waits until the activity is resumed again.
     */
    private suspend fun initReaderWhenResumed(b: PublicationHolder) {
        if (supportFragmentManager.isStateSaved) {
            ReaderLogger.warn(logTag, "fragment state saved, wait for activity resumed before init")
            lifecycle.withStateAtLeast(Lifecycle.State.RESUMED) {
                initReaderFragmentNow(b)
            }
        } else {
            initReaderFragmentNow(b)
        }
    }

    /**
     * Reuses a fragment already under the tag, which must be a BaseReaderFragment, or creates one
     * for the data type. It then applies night mode and watches the view model's state for reload
     * requests.
     */
    private fun initReaderFragmentNow(b: PublicationHolder) {

        val f = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG)
        var f0: Fragment? = null
        if (f != null) {
            ReaderLogger.debug(logTag, "fragment not null")
            f0 = f as BaseReaderFragment
        } else {
            ReaderLogger.debug(logTag, "createFragment")
            f0 = createReaderFragment(b)
        }

        f0?.let {
            val fragment = it as BaseReaderFragment
            readerFragment = fragment
            Reader.updateNightMode(fragment, isSystemNightMode(this), true)
            // A non-null emission is a reload request: this activity restarts itself with the
            // emitted uri and config, then finishes.
            collectOnLifecycle(viewModel.getStateFlow()) { c ->
                if (c != null) {
                    val intent = Intent(this, ReaderActivity::class.java)
                    intent.data = c.uri
                    // 重开时优先用 fragment 当前 locator 的总进度
                    val currentLocator = fragment.currentLocatorOrNull()
                    // Example: a locator at totalProgression 0.42 produces
                    // {"locations":{"totalProgression":0.42}}, so the new instance opens at the
                    // same overall position.
                    val finalOpenConfig = if (currentLocator != null) {
                        c.openConfig.copy(
                            initLocatorSource = LocatorSource.ProgressJson(
                                """{"locations":{"totalProgression":${currentLocator.locations.totalProgression}}}"""
                            )
                        )
                    } else {
                        // navigator 未就绪时退用原 config
                        ReaderLogger.warn(logTag, "reload reader without current locator because navigator is not ready")
                        c.openConfig
                    }
                    intent.putExtra("key_open_config", ParcelUtils.marshall(finalOpenConfig))
                    // CLEAR_TOP removes this instance from the stack, and finish below ends it in
                    // any case, leaving only the new reader.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    finish()
                }
            }
        }
    }

    /** 用户交互时重置计时器并重新应用熄屏超时 */
    private fun onReaderUserInteraction() {
        // Only positive timeouts have a delay to restart; -1 and 0 do not depend on activity, so
        // they are not re-applied.
        viewModel.ttsViewModel?.timerManager?.resetTimer()
        if (screenTimeoutMinutes > 0) {
            reapplyScreenTimeout()
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only ACTION_DOWN counts, so each gesture resets the timers once instead of on every move
        // event.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) onReaderUserInteraction()
        val v = Reader.getMediaController()
        v?.bookRepository?.getBookId().takeIf { !it.isNullOrBlank() }?.let { Reader.analytics.getReadTimeTracker().onUserActive(it) }
        return super.dispatchTouchEvent(ev) // Just report, never consume
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Key handling is only offered to the fragment for online sources when the view model is
        // not blocking keys; keys the fragment consumes also count as user interaction.
        if (!viewModel.isKeyEventBlocked() && viewModel.getRepositoryInfo() is OnlineReadingSource) {
            if (::readerFragment.isInitialized) {
                (readerFragment as? VisualReaderFragment)?.let {
                    if (it.handleKeyEvent(event)) {
                        onReaderUserInteraction()
                        return true
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /** 取消按钮：退出阅读器 */
    private fun onCancelClicked(view: View) {
        finish()
    }

    override fun onImageClick(
        f: Float,
        top: Float,
        src: String
    ) {
        touchListener.onImageClick(f, top, src)
    }

    /**
     * Returns null while no native navigator has an active read view.
     */
    override fun getPageDelegate(): PageDelegate? = NativeNavigatorFragment.activeReadView?.pageDelegate

    override fun onCancelSelect() {
        NativeNavigatorFragment.activeSelectionController?.onCancelSelect()
    }

    /**
     * Falls back to the default callback's page factory so callers always get a provider.
     */
    override fun getPageFactory(): PageProvider =
        NativeNavigatorFragment.activeReadView?.pageFactory ?: DefaultContentTextCallback.getPageFactory()

    override fun upSelectedStart(f: Float, top: Float, charIndex: Float) {
        NativeNavigatorFragment.activeSelectionController?.upSelectedStart(f, top, charIndex)
    }

    override fun isScroll(): Boolean = ReaderStyleConfig.isScroll

    /**
     * super.finish runs first so the activity is always finished; releasing the view model is
     * guarded because finish can run before the view model exists, and errors are only logged.
     */
    override fun finish() {
        super.finish()
        try {
            if (viewModelOrNull != null) {
                viewModel.release()
            }
        } catch (e: Exception) {
            ReaderLogger.error(logTag, "finish error", e)
        }
    }

    override fun showTextActionMenu() {
        NativeNavigatorFragment.activeSelectionController?.showTextActionMenu()
    }

    override fun showMenu() {
        pageListener.showMenu()
    }

    /**
     * Returns 0 while no native page is showing.
     */
    override fun getHeaderHeight(): Int = NativeNavigatorFragment.activeReadView?.curPage?.headerHeight ?: 0

    /**
     * Touches are handed to the default callback object; this activity does not consume them
     * itself.
     */
    override fun handleContentTouch(event: MotionEvent): Boolean = touchListener.handleContentTouch(event)

    override fun stopAutoPage() {
        pageListener.stopAutoPage()
    }

    override fun openChapters() {
        pageListener.openChapters()
    }

    override fun isLockScreenAllowed(): Boolean = lockScreenAllowed

    override fun addBookmark() {
        pageListener.addBookmark()
    }

    override fun isPdfPasswordPending(): Boolean = pdfPasswordPending

    /**
     * Content changes are reported to the view model rather than to the default callback object.
     */
    override fun onPageContentChanged() {
        viewModel.onPageContentChanged()
    }

    override fun upSelectedEnd(f: Float, top: Float) {
        NativeNavigatorFragment.activeSelectionController?.upSelectedEnd(f, top)
    }

    override fun openSearch(searchWord: String) {
        pageListener.openSearch(searchWord)
    }

    override fun startScreenOffTimer() {
        pageListener.startScreenOffTimer()
    }

    override fun refreshSystemUi() {
        pageListener.refreshSystemUi()
    }

    override fun syncProgress(progress: BookProgress) {
        pageListener.syncProgress(progress)
    }

    companion object {
        /**
         * Single tag shared by creation, reuse and lookup of the reader fragment.
         */
        private const val FRAGMENT_TAG = "reader_fragment"
    }
}
