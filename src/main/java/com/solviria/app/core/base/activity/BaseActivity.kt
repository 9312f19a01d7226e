package com.solviria.app.core.base.activity

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.EditText
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.R
import com.solviria.app.core.base.activity.pagestate.PageState
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.extensions.setNightMode
import com.solviria.app.core.uicommon.dialog.vipdialog.DialogAction
import com.solviria.app.core.uicommon.dialog.vipdialog.dismissDialog
import com.solviria.app.core.uicommon.dialog.vipdialog.dismissLoadingDialog
import com.solviria.app.core.uicommon.dialog.vipdialog.showCommonDialog
import com.solviria.app.core.uicommon.dialog.vipdialog.showLoadingDialog
import com.solviria.app.core.uicommon.titlebar.TitleBar
import com.solviria.app.core.uicommon.titlebar.actionbtn.ActionDirection
import com.solviria.app.core.utils.ActivityTracker
import com.solviria.app.core.utils.IconStyle
import com.solviria.app.core.utils.SystemBarsUtils
import actionbutton.ActionButton
import app.feature.Availability
import app.keyboard.KeyboardHeightProvider
import app.log.ReaderLogger
import app.navigation.FragmentNavigator
import app.navigation.NavCommand
import titlebar.TitleBarConfig
import app.image.source.DialogState
import app.image.source.DialogUiState
import app.image.source.HideDialogState
import app.image.source.ToastMessage
import app.image.source.NavigationLauncher
import app.image.source.NavigationUiState

/**
 * Base activity that wraps the subclass layout in a shared shell with title bar, page-state
 * containers, back handling and system-bar setup.
 */
@Suppress("UNUSED")
abstract class BaseActivity<VB : ViewDataBinding>(@LayoutRes private val layoutId: Int = 0) :
    AppCompatActivity() {

    protected lateinit var binding: VB
    protected val logTag by lazy { this::class.java.simpleName }

    /** Root layout view for Insets management */
    protected val rootView: View by lazy { findViewById(R.id.rootView) }
    /** Title bar view for unified operations */
    protected val titleBar: TitleBar by lazy { findViewById(R.id.titleBar) }

    /** Loading page container */
    private val loadingLayout by lazy { findViewById<FrameLayout>(R.id.loadingLayout) }

    /** Empty data page container */
    private val emptyLayout by lazy { findViewById<FrameLayout>(R.id.emptyLayout) }

    /** Error page container */
    private val errorLayout by lazy { findViewById<FrameLayout>(R.id.errorLayout) }

    /** Base child page container */
    private val baseChildContainer by lazy { findViewById<FrameLayout>(R.id.baseChildContainer) }

    // Keyboard height listener
    private var keyboardWatcher: KeyboardHeightProvider? = null

    /**
     * Accessibility (TalkBack) adjustments.
     *
     * While touch exploration is enabled, the activity window title is replaced with a single ZWSP;
     * otherwise the original title is shown.
     */
    private var accessibilityManager: AccessibilityManager? = null
    private var originalTitle: CharSequence? = null
    private val accessibilityStateListener = AccessibilityManager.AccessibilityStateChangeListener {
        refreshAccessibilityTitle()
    }
    private val touchExplorationListener = AccessibilityManager.TouchExplorationStateChangeListener {
        refreshAccessibilityTitle()
    }
    private val touchExemptViews = mutableListOf<View>()

    private fun refreshAccessibilityTitle() {
        // Null manager or any disabled flag counts as not enabled.
        val enabled = accessibilityManager?.let { it.isEnabled && it.isTouchExplorationEnabled } == true
        // Use ZWSP (U+200B).
        val desired: CharSequence = if (enabled) "\u200B" else (originalTitle ?: "")
        // Assigning only on change avoids redundant title updates on every listener callback.
        if (title != desired) title = desired
    }

    private fun setupAccessibility() {
        // Must run before refreshAccessibilityTitle, or the ZWSP could be cached as the original
        // title and never restored.
        originalTitle = title
        accessibilityManager = getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        accessibilityManager?.addAccessibilityStateChangeListener(accessibilityStateListener)
        accessibilityManager?.addTouchExplorationStateChangeListener(touchExplorationListener)
        refreshAccessibilityTitle()
    }

    /**
     * Check if current fragment can handle backpress
     * @return true to intercept backpress, false to continue with other logic
     */
    private fun fragmentHandlesBack(): Boolean {
        // Only the topmost fragment that is both visible and user-visible is asked; others never
        // see the back event.
        val lastVisibleFragment =
            supportFragmentManager.fragments.lastOrNull {
                it.isVisible && it.userVisibleHint
            }

        // Fragments not implementing Availability never consume back.
        return (lastVisibleFragment as? Availability)?.isAvailable() ?: false
    }

    open fun getFragmentContainerId(): Int {
        // -1 means no fragment container; handleFragmentNavigation then ignores every NavCommand.
        return -1
    }

    open fun isBackIntercepted(): Boolean {
        return false
    }

    /**
     * Returns false by default.
     * When true, [setNightMode] is called with false before super.onCreate.
     * */
    protected open fun isTransparentStatusBar(): Boolean = false

    /**
     * Common flow pre-check before BaseActivity initialization. When this returns false,
     * BaseActivity stops after invoking `super.onCreate(savedInstanceState)` so it does not
     * treat this activity as initialized.
     */
    protected open fun isPreCheckPassed(): Boolean = true

    /**
     * Determines whether BaseActivity initialization continues after the pre-check.
     *
     * Return false to stop initialization right after `super.onCreate(savedInstanceState)`.
     */
    protected open fun isReadyToInitialize(): Boolean = true

    /**
     * Allows the activity root background to render behind system bars.
     *
     * Subclasses that own the root background should override to true and provide content under both bars.
     */
    protected open fun isImmersiveMode(): Boolean = false

    /**
     * Determines whether keyboard height adjustments are required.
     *
     * Subclasses that need to adjust their layout for the keyboard should override to true
     * and implement onKeyboardHeightChanged() accordingly.
     */
    protected open fun needsKeyboardAdjust(): Boolean = false

    /**
     * Called when keyboard height changes.
     *
     * Override to adjust layout offset or scroll behavior. Only invoked when needsKeyboardAdjust() returns true.
     */
    protected open fun onKeyboardHeightChanged(keyboardHeight: Int) {
    }

    /**
     * Defines the appearance of the status bar icons
     *
     * Note: This only takes effect when [isImmersiveMode] returns true.
     *
     * @return Status bar appearance configuration
     */
    protected open fun getStatusBarIconStyle(): IconStyle = IconStyle.Dark

    /**
     * Defines the background color of the status bar
     *
     * Default color is dynamically loaded from [StatusBarConfig.colorRes] configuration.
     *
     * Note: This only takes effect when [isImmersiveMode] returns false.
     *
     * @return The color value for the status bar background
     */
    protected open fun getStatusBarColor(): Int {
        val statusBarConfig = BaseApp.instance.container.appConfig.statusBarConfig
        return resources.getColor(statusBarConfig.colorRes)
    }

    /**
     * Defines the appearance of the navigation bar (bottom bar) icons
     *
     * Note: This only takes effect when [isImmersiveMode] returns true.
     *
     * @return Navigation bar appearance configuration
     */
    protected open fun getNavBarIconStyle(): IconStyle = IconStyle.Dark

    /**
     * Defines the background color of the navigation bar (bottom bar)
     *
     * Default color is dynamically loaded from [NavBarConfig.colorRes] configuration.
     *
     * Note: This only takes effect when [isImmersiveMode] returns false.
     *
     * @return The color value for the navigation bar background
     */
    protected open fun getNavBarColor(): Int {
        val navBarConfig = BaseApp.instance.container.appConfig.navigationBarConfig
        return resources.getColor(navBarConfig.colorRes)
    }

    /**
     * On touch down outside a focused EditText, hides the keyboard and clears focus before normal
     * dispatch.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val currentFocus = currentFocus
            if (currentFocus is EditText) {
                val focusedRect = Rect()
                currentFocus.getGlobalVisibleRect(focusedRect)
                // Raw screen coordinates match the global rects computed from
                // getGlobalVisibleRect.
                val x = ev.rawX.toInt()
                val y = ev.rawY.toInt()
                // Do not clear focus when touching explicitly registered views
                val inPopup = touchExemptViews.any { view ->
                    val rect = Rect()
                    view.getGlobalVisibleRect(rect)
                    rect.contains(x, y)
                }
                // Clear focus only if touch is outside focused view and outside exempted areas
                if (!focusedRect.contains(x, y) && !inPopup) {
                    KeyboardUtils.hideSoftInput(currentFocus)
                    currentFocus.clearFocus()
                }
            }
        }
        // The event is always passed on, so clearing focus never swallows the touch.
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Subclasses should call this to register views (e.g., suggestion dropdown)
     * that should not trigger EditText focus clearing when touched.
     */
    protected fun addTouchExemptView(view: View) {
        // Views are never removed from this list, so each registered view stays exempt for the
        // activity's lifetime.
        touchExemptViews += view
    }

    /**
     * Handle fragment navigation events
     *
     * @param fragmentNavigation The navigation states to process
     */
    fun handleFragmentNavigation(fragmentNavigation: NavCommand) {
        val containerId = getFragmentContainerId()
        // Silently dropped when the subclass has no fragment container.
        if (containerId == -1) return

        FragmentNavigator.navigate(
            activity = this,
            navigation = fragmentNavigation,
            containerId = containerId,
        )
    }

    /**
     * Handle activity navigation events
     *
     * @param activityNavigationUiState The navigation states to process
     */
    fun handleActivityNavigation(activityNavigationUiState: NavigationUiState) {
        NavigationLauncher.startActivity(
            activityNavigationUiState,
            this,
        )
    }

    /**
     * Handle dialog state changes
     *
     * @param dialogUiState The dialog states to process
     */
    fun handleDialogState(dialogUiState: DialogState) {
        ReaderLogger.debug(logTag, "showHideDialog dialogData:" + dialogUiState)

        when (dialogUiState) {
            is DialogUiState -> showCommonDialog(this, dialogUiState)
            is HideDialogState -> {
                dismissDialog()
            }
        }
    }

    /**
     * Handle loading state changes
     *
     * @param action Loading dialog action
     */
    fun handleLoadingState(action: DialogAction) {
        ReaderLogger.debug(logTag, "showHideLoading : action=$action")
        when (action) {
            is DialogAction.ShowLoadingAction -> showLoadingDialog(action)
            else -> dismissLoadingDialog()
        }
    }

    /**
     * Determines whether the title bar back button is enabled
     *
     * When enabled, a back navigation button will be automatically added
     * to the left action area of the title bar
     *
     * @return true to enable automatic back navigation, false to disable
     */
    protected open fun isTitleBarBackEnabled(): Boolean {
        return true
    }

    /**
     * Set title bar configuration with optional back navigation button
     *
     * If isTitleBarBackEnabled() returns true, automatically adds a back
     * navigation button to the left action area
     *
     * @param config Title bar configuration
     */
    private fun setupTitleBar(config: TitleBarConfig) {
        titleBar.setTitleBarConfig(config)
        if (isTitleBarBackEnabled()) {
            titleBar.addAction(
                ActionDirection.LEFT,
                object : ActionButton(
                    context = this,
                    iconRes = R.drawable.core_ic_title_bar_back_black,
                    contentDescription = getString(com.solviria.app.resource.R.string.str_a11y_back)
                ) {
                    override fun onClick(view: View) {
                        // Routes through the dispatcher so the back button follows the same path
                        // as the system back gesture.
                        onBackPressedDispatcher.onBackPressed()
                    }
                }
            )
        }
    }

    /**
     * Show toast messages
     *
     * @param message The message to display
     */
    fun showToastMessage(message: ToastMessage) {
        when (message) {
            is ToastMessage.StringMessage -> {
                // A duration of 1 selects one ToastUtils variant; any other value selects the
                // other.
                if (message.duration == 1) {
                    ToastUtils.showLong(message.message)
                } else {
                    ToastUtils.showShort(message.message)
                }
            }

            is ToastMessage.ResourceMessage -> {
                if (message.duration == 1) {
                    ToastUtils.showLong(message.resId)
                } else {
                    ToastUtils.showShort(message.resId)
                }
            }
        }
    }

    /**
     * Kept so onCreate can apply the state chosen before the layout existed.
     */
    private var pageState: PageState = PageState.NORMAL

    /**
     * Show page state
     *
     * @param state Page state
     */
    open fun showPageState(state: PageState) {
        // Exactly one of the four containers is visible after every call.
        pageState = state
        when (state) {
            PageState.LOADING -> {
                loadingLayout.visibility = View.VISIBLE
                emptyLayout.visibility = View.GONE
                errorLayout.visibility = View.GONE
                baseChildContainer.visibility = View.GONE
            }

            PageState.EMPTY -> {
                loadingLayout.visibility = View.GONE
                emptyLayout.visibility = View.VISIBLE
                errorLayout.visibility = View.GONE
                baseChildContainer.visibility = View.GONE
            }

            PageState.ERROR -> {
                loadingLayout.visibility = View.GONE
                emptyLayout.visibility = View.GONE
                errorLayout.visibility = View.VISIBLE
                baseChildContainer.visibility = View.GONE
            }

            PageState.NORMAL -> {
                loadingLayout.visibility = View.GONE
                emptyLayout.visibility = View.GONE
                errorLayout.visibility = View.GONE
                baseChildContainer.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Set empty view
     *
     * @param view Empty view
     */
    open fun setEmptyView(view: View) {
        // Replaces any previous view so the container always holds a single child.
        emptyLayout.removeAllViews()
        emptyLayout.addView(view)
    }

    /**
     * Set error view
     *
     * @param view Error view
     */
    open fun setErrorView(view: View) {
        errorLayout.removeAllViews()
        errorLayout.addView(view)
    }

    /**
     * Set loading view
     *
     * @param view Loading view
     */
    open fun setLoadingView(view: View) {
        loadingLayout.removeAllViews()
        loadingLayout.addView(view)
    }

    /**
     * Final so the pre-check, accessibility and back-handler order cannot be changed by
     * subclasses.
     */
    final override fun onCreate(savedInstanceState: Bundle?) {
        if (isTransparentStatusBar()) {
            // Must happen before super.onCreate so the mode applies to this activity's first
            // configuration.
            setNightMode(false)
        }
        // Evaluated before super.onCreate, but acted on only after it, since the activity must
        // always call super.
        val preCheckPassed = isPreCheckPassed()
        super.onCreate(savedInstanceState)
        // Cache default title once and update when TalkBack state changes.
        setupAccessibility()
        setupBackPressHandler()
        if (!preCheckPassed) {
            ReaderLogger.debug(
                logTag,
                "stop continue after invoke super.onCreate by pre-check"
            )
            // Returns with no content view; binding stays uninitialized and
            // initViews/initViewModel never run.
            return
        }
        ReaderLogger.debug(logTag, "onCreate")
        if (!isReadyToInitialize()) {
            ReaderLogger.debug(
                logTag,
                "stop continue after invoke super.onCreate"
            )
            return
        }

        // Registered only after both checks pass; removal in onDestroy runs regardless.
        ActivityTracker.addActivity(this)
        // Configure system bars first which means color and appearance.
        val immersiveMode = isImmersiveMode()
        // System-bar styling precedes setContentView so the window is configured before content is
        // laid out.
        if (immersiveMode) {
            // Immersive mode: Root view draws behind system bars
            SystemBarsUtils.setEdgeToEdge(this, getStatusBarIconStyle(), getNavBarIconStyle())
        } else {
            SystemBarsUtils.setSystemBarsColors(this, navigationBarColor = getNavBarColor(), statusBarColor = getStatusBarColor())
        }

        // Setup title bar with back button
        val titleBarConfig = BaseApp.instance.container.appConfig.titleBarConfig
        // The shared shell is inflated here; all lazy findViewById properties resolve against it,
        // so none may be read earlier.
        setContentView(R.layout.core_activity_base)
        if (immersiveMode) {
            // Immersive content draws under the bars; otherwise the root is padded to fit them.
            rootView.setFitsSystemWindows(false)
        } else {
            rootView.setFitsSystemWindows(true)
        }

        // Initialize base view components
        setupTitleBar(titleBarConfig)
        // Inflate child content layout
        val childView = layoutInflater.inflate(layoutId, null /* not to attach */)
        baseChildContainer.addView(childView)
        // Throws if the child layout is not a data-binding layout.
        binding = DataBindingUtil.bind<VB>(childView)!!

        // Initialize keyboard height listener for layout adjustments
        if (needsKeyboardAdjust()) {
            // The second argument is the inverse of immersive mode.
            keyboardWatcher = KeyboardHeightProvider(this, !immersiveMode)
            keyboardWatcher?.addListener(object : KeyboardHeightProvider.KeyboardHeightListener {
                override fun onKeyboardHeightChanged(imeVisible: Boolean, keyboardHeight: Int) {
                    this@BaseActivity.onKeyboardHeightChanged(keyboardHeight)
                }
            })
        }
        // Applies the current state; a subclass that set it before this point keeps its choice.
        showPageState(pageState)
        // initViews runs before initViewModel, so views exist when the ViewModel is bound.
        initViews()
        initViewModel()
    }

    private fun setupBackPressHandler() {
        // Fragments and isBackIntercepted() get the back event first.
        // When the activity dispatcher is called again, this callback is disabled meanwhile
        // so it is not invoked recursively.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Order: fragment first, then the activity hook, then task-root handling, then
                    // default back.
                    if (fragmentHandlesBack()) return
                    if (isBackIntercepted()) return

                    if (isTaskRoot) {
                        // A root activity is sent to the background instead of being finished.
                        moveTaskToBack(true)
                        return
                    }
                    // Disabled so the re-dispatch reaches the next callback or default behavior
                    // instead of this one again.
                    isEnabled = false
                    try {
                        onBackPressedDispatcher.onBackPressed()
                    } finally {
                        // Restored in finally so a throwing callback does not leave back handling
                        // off.
                        isEnabled = true
                    }
                }
            },
        )
    }

    override fun onDestroy() {
        // Remove accessibility listeners
        accessibilityManager?.removeAccessibilityStateChangeListener(accessibilityStateListener)
        accessibilityManager?.removeTouchExplorationStateChangeListener(touchExplorationListener)
        // Cleared so refreshAccessibilityTitle treats accessibility as off after destroy.
        accessibilityManager = null
        super.onDestroy()
        ReaderLogger.debug(logTag, "onDestroy")
        // Called even when initialization stopped early and the activity was never added.
        ActivityTracker.removeActivity(this)
    }

    override fun onPause() {
        super.onPause()
        ReaderLogger.debug(logTag, "onPause")
        // Checked again because keyboardWatcher exists only when needsKeyboardAdjust was true at
        // creation.
        if (needsKeyboardAdjust()) {
            keyboardWatcher?.onPause()
        }
    }

    override fun onResume() {
        super.onResume()
        ReaderLogger.debug(logTag, "onResume")
        if (needsKeyboardAdjust()) {
            keyboardWatcher?.onResume()
        }
    }

    override fun onStart() {
        super.onStart()
        ReaderLogger.debug(logTag, "onStart")
    }

    override fun onStop() {
        super.onStop()
        ReaderLogger.debug(logTag, "onStop")
    }

    /**
     * Initialize views. Subclasses should implement this method to initialize and set up
     * all necessary views and their interactions.
     */
    protected abstract fun initViews()

    /**
     * Initialize ViewModel and observe necessary data.
     * Subclasses should implement this method to create ViewModel instance and set up observers.
     */
    protected abstract fun initViewModel()
}
