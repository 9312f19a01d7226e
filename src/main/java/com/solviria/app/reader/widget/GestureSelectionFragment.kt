/*
 * Shows two gesture switches, click-to-page and one-hand mode, plus a back row. A user toggle goes
 * one of two ways. If the shared preferences view model holds an EpubPreferencesEditor, the value
 * is written to that editor and committed. Otherwise it goes to the native listeners given through
 * setNativeListeners. While the view is RESUMED, the fragment first applies the pair returned by
 * settingsSource, then mirrors every editor emission onto the switches. The
 * updatingFromPreferences flag keeps programmatic switch changes from being written back, and
 * onNightModeChanged reapplies colours and drawables.
 */
package com.solviria.app.reader.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.solviria.app.reader.R
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.preference.UserPreferencesViewModel
import app.reader.databinding.GestureSelectionBinding
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import org.readium.r2.navigator.epub.EpubPreferencesEditor

/**
 * 手势设置片段
 */
class GestureSelectionFragment : Fragment(), NightModeListener {

    /**
     * Assigned in onCreateView; reading it before then throws, which is why onNightModeChanged
     * checks view first.
     */
    private lateinit var binding: GestureSelectionBinding
    /**
     * While true, both switch listeners ignore checked changes and applyPreferences returns at
     * once; it is raised only around the native click-to-page UI refresh.
     */
    private var updatingFromPreferences = false

    private val readerViewModel: ReaderViewModel by activityViewModels()
    /**
     * Resolved on first use from the activity-scoped ReaderViewModel; when it is null, every
     * toggle falls through to the native listeners.
     */
    private val preferencesViewModel: UserPreferencesViewModel<*, *>? by lazy {
        readerViewModel.getUserPreferencesViewModel()
    }
    private var onBackClick: (() -> Unit)? = null
    private var clickToPageListener: ((Boolean) -> Unit)? = null
    private var oneHandModeListener: ((Boolean) -> Unit)? = null
    /**
     * The first value of the pair is click-to-page and the second is one-hand mode, matching the
     * order applied in setupObserver.
     */
    private var settingsSource: (suspend () -> Pair<Boolean, Boolean>)? = null

    companion object {
        private const val TAG = "GestureSelectionFragment"
    }

    // region 初始化流程

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = GestureSelectionBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ReaderLogger.debug(TAG, "onViewCreated: 开始初始化手势设置视图")
        setupViews()
        setupObserver()
        ReaderLogger.debug(TAG, "onViewCreated: 手势设置视图初始化完成")
    }

    // endregion

    // region 视图初始化

    /** 初始化视图与交互 */
    private fun setupViews() {
        setupBackButton()
        setupClickToPageSwitch()
        setupOneHandSwitch()
    }

    /** 设置返回按钮点击事件 */
    private fun setupBackButton() {
        binding.rowOne.setOnClickListener {
            ReaderLogger.debug(TAG, "setupBackButton: 返回按钮被点击")
            // With no back callback set, the fragment pops itself off the parent back stack.
            onBackClick?.invoke() ?: parentFragmentManager.popBackStack()
        }
    }

    /** 在 RESUMED 状态下先同步外部提供的设置，再持续监听偏好编辑器的变化 */
    private fun setupObserver() {
        viewLifecycleOwner.lifecycleScope.launch {
            // The block restarts on every resume and is cancelled on pause, so settingsSource is
            // re-read and the flow re-collected after each return to the screen.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // Runs before collection starts, so native values are on screen before any editor
                // emission; a null source or null result skips this step.
                settingsSource?.invoke()?.let { settings ->
                    applyClickToPageUi(settings.first)
                    applyOneHandModeUi(settings.second)
                }
                // collect suspends until the lifecycle leaves RESUMED; each emitted editor is
                // passed to applyPreferences.
                preferencesViewModel?.editorFlow()?.collect { prefs ->
                    applyPreferences(prefs)
                }
            }
        }
    }

    /** 设置点击翻页开关 */
    private fun setupClickToPageSwitch() {
        binding.switchTwo.setOnCheckedChangeListener { _, isChecked ->
            if (!updatingFromPreferences) {
                ReaderLogger.debug(TAG, "setupSwitchClickToPage: 点击翻页开关被点击，isChecked = $isChecked")
                updateClickToPagePreference(isChecked)
            }
        }
    }

    /** 设置单手模式开关 */
    private fun setupOneHandSwitch() {
        binding.switchOne.setOnCheckedChangeListener { _, isChecked ->
            if (!updatingFromPreferences) {
                ReaderLogger.debug(TAG, "setupSwitchOneHandMode: 单手模式开关被点击，isChecked = $isChecked")
                updateOneHandModePreference(isChecked)
            }
        }
    }

    /** 应用开关的贴图资源 */
    private fun applySwitchDrawables() {
        // Each switch gets its own thumb and track drawable instances.
        val thumb = ResourcesCompat.getDrawable(resources, R.drawable.custom_switch_thumb, null)
        val track = ResourcesCompat.getDrawable(resources, R.drawable.custom_switch_track, null)
        
        binding.switchTwo.thumbDrawable = thumb
        binding.switchTwo.trackDrawable = track
        // Makes the newly set drawables pick up the switch's current checked state.
        binding.switchTwo.refreshDrawableState()

        binding.switchOne.thumbDrawable = ResourcesCompat.getDrawable(resources, R.drawable.custom_switch_thumb, null)
        binding.switchOne.trackDrawable = ResourcesCompat.getDrawable(resources, R.drawable.custom_switch_track, null)
        binding.switchOne.refreshDrawableState()
    }

    // endregion

    // region Preferences 更新流程

    /** 更新点击翻页偏好设置 */
    private fun updateClickToPagePreference(enabled: Boolean) {
        ReaderLogger.debug(TAG, "updateClickToPagePreference: 设置点击翻页 = $enabled")

        // Only an EpubPreferencesEditor is written directly; any other value, or none, takes the
        // native listener path.
        val boolValue = preferencesViewModel?.editorFlow()?.value
        if (boolValue is EpubPreferencesEditor) {
            boolValue.clickToPage.set(enabled)
            // The set value only takes effect once committed through the view model.
            preferencesViewModel?.commit()
            ReaderLogger.debug(TAG, "updateClickToPagePreference: 点击翻页设置完成")
        } else {
            clickToPageListener?.invoke(enabled)
            if (clickToPageListener == null) {
                ReaderLogger.debug(TAG, "updateClickToPagePreference: 当前编辑器不支持点击翻页设置")
            } else {
                // The flag stops the re-check from calling back into this method, while the
                // refresh still syncs rowFour's visibility with the new value.
                updatingFromPreferences = true
                applyClickToPageUi(enabled)
                updatingFromPreferences = false
            }
        }
    }

    /** 更新点击翻页UI显示状态 */
    private fun applyClickToPageUi(enabled: Boolean) {
        ReaderLogger.debug(TAG, "updateClickToPageUI: 更新点击翻页UI = $enabled")
        binding.switchTwo.isChecked = enabled
        // rowFour is visible only while click-to-page is on, e.g. enabled=false gives GONE.
        binding.rowFour.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    /** 更新单手模式偏好设置 */
    private fun updateOneHandModePreference(enabled: Boolean) {
        ReaderLogger.debug(TAG, "updateOneHandModePreference: 设置单手模式 = $enabled")

        val boolValue = preferencesViewModel?.editorFlow()?.value
        if (boolValue is EpubPreferencesEditor) {
            boolValue.oneHandMode.set(enabled)
            preferencesViewModel?.commit()
            ReaderLogger.debug(TAG, "updateOneHandModePreference: 单手模式设置完成")
        } else {
            // Unlike click-to-page, this path does not refresh the UI, because the switch the user
            // moved already shows the value.
            oneHandModeListener?.invoke(enabled)
            if (oneHandModeListener == null) {
                ReaderLogger.debug(TAG, "updateOneHandModePreference: 当前编辑器不支持单手模式设置")
            }
        }
    }

    /** 更新单手模式UI显示状态 */
    private fun applyOneHandModeUi(enabled: Boolean) {
        ReaderLogger.debug(TAG, "updateOneHandModeUI: 更新单手模式UI = $enabled")
        binding.switchOne.isChecked = enabled
    }

    /** 根据偏好设置更新视图 */
    private fun applyPreferences(prefs: Any?) {
        // Prevents editor emissions from overwriting the switches during a flagged programmatic
        // update.
        if (updatingFromPreferences) {
            return
        }
        if (prefs is EpubPreferencesEditor) {
            // A missing value counts as enabled: clickToPage.value null gives a checked switch and
            // a visible rowFour.
            val clickToPageSupported = prefs.clickToPage.value ?: true
            ReaderLogger.debug(TAG, "updateUIFromPreferences: clickToPageSupported value=${prefs.clickToPage.value}")
            applyClickToPageUi(clickToPageSupported)

            // A missing one-hand value counts as off.
            val isOneHandMode = prefs.oneHandMode.value ?: false
            applyOneHandModeUi(isOneHandMode)
        } else {
            ReaderLogger.debug(TAG, "updateUIFromPreferences: 当前编辑器不支持手势设置")
        }
    }

    // endregion

    // region 日夜间模式

    /** 根据当前模式设置视图资源 */
    override fun onNightModeChanged(isNight: Boolean) {
        ReaderLogger.debug(TAG, "onDayNightModeChange: 日夜模式切换，isNight = $isNight")
        // The callback can arrive while the fragment is detached or has no view, when binding and
        // resources cannot be used.
        if (!isAdded || view == null || context == null) {
            return
        }

        // Drawables and colours are re-read from resources, so whatever the current configuration
        // resolves to is applied.
        binding.rowTwo.background = ResourcesCompat.getDrawable(resources, R.drawable.bg_reader_dialog, null)

        val textColor1 = ResourcesCompat.getColor(resources, R.color.reader_color_text_1, null)
        val textColor2 = ResourcesCompat.getColor(resources, R.color.reader_color_font_slide_text, null)

        binding.iconHeader.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.reader_drawable_back, null))

        binding.labelFour.setTextColor(textColor1)
        binding.labelTitle.setTextColor(textColor1)
        binding.labelOne.setTextColor(textColor2)
        binding.labelTwo.setTextColor(textColor1)
        binding.labelThree.setTextColor(textColor2)

        // The switches get fresh thumb and track drawables as well, so they follow the same
        // resource lookup as the labels.
        applySwitchDrawables()

        ReaderLogger.debug(TAG, "onDayNightModeChange: 手势设置资源设置完成")
    }

    // endregion

    /**
     * Native reader (no EPUB editor): the switches go to these listeners and start from [source]
     * (clickToPage, oneHandMode).
     */
    fun setNativeListeners(
        clickToPage: ((Boolean) -> Unit)?,
        oneHandMode: ((Boolean) -> Unit)?,
        source: (suspend () -> Pair<Boolean, Boolean>)?,
    ) {
        // The source is read in setupObserver on each resume, so calling this before the view
        // resumes makes the first display use it; a later call takes effect on the next resume.
        clickToPageListener = clickToPage
        oneHandModeListener = oneHandMode
        settingsSource = source
    }

    /**
     * Returns the current back callback, null when none has been set.
     */
    fun getOnBackClick(): (() -> Unit)? = onBackClick

    /**
     * Returns the source set by setNativeListeners, or null when none was given.
     */
    fun getSettingsSource(): (suspend () -> Pair<Boolean, Boolean>)? = settingsSource
}
