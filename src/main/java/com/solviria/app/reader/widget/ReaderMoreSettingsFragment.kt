/*
 * Shows a reader settings panel with five switches and two rows that open other screens, and keeps
 * those switches in line with stored reading preferences. Each switch change goes one of two ways:
 * for an OnlineReadingSource it is passed to the host through the callback fields, and otherwise
 * it is written into an EpubPreferencesEditor and committed through the preferences view model.
 * The shared updating flag separates switch writes made by code from taps by the user, so that
 * stored values are not saved back when they are shown. onViewCreated wires the listeners, starts
 * the async load of local values and then subscribes to layout changes. onNightModeChanged reloads
 * the switch and arrow drawables from resources built for the requested night mode.
 */
package com.solviria.app.reader.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Switch
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.preference.UserPreferencesViewModel
import app.reader.databinding.FragmentReaderMoreSettingsBinding
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import org.readium.r2.navigator.preferences.TextAlign
import org.readium.r2.navigator.epub.EpubPreferencesEditor
import reader.session.OnlineReadingSource
import com.solviria.reader.nativ.legado.help.config.ReaderStyleConfig

/**
 * 阅读器更多设置 Fragment
 *
 * 通过 Activity 级别共享的 ReaderViewModel 与主容器 Activity 通信。
 *
 * 包含以下设置项：
 * - 阅读显示
 * - 锁屏时间
 * - 两端对齐、首行缩进开关
 * - 点击翻页、单手模式、音量键翻页开关
 *
 * 使用 Activity 级别的 ReaderViewModel（activityViewModels）共享数据，
 * 排版设置变更通过回调通知外部。
 */
class ReaderMoreSettingsFragment : Fragment(), NightModeListener {

    // ========== 视图绑定 ==========

    private lateinit var binding: FragmentReaderMoreSettingsBinding

    // ========== 回调接口 ==========

    /** 返回回调 */
    var onBackClick: (() -> Unit)? = null

    /** 锁屏时间点击回调 */
    var onLockScreenTimeClick: (() -> Unit)? = null

    /** 阅读显示点击回调 */
    var onReadingDisplayClick: (() -> Unit)? = null

    /** 两端对齐变更（仅旧版电子书） */
    var onTextAlignChanged: ((Boolean) -> Unit)? = null

    /** 首行缩进变更（仅旧版电子书） */
    var onFirstLineIndentChanged: ((Boolean) -> Unit)? = null

    /** 点击翻页变更（仅旧版电子书） */
    var onTapPageTurnChanged: ((Boolean) -> Unit)? = null

    /** 单手模式变更（仅旧版电子书） */
    var onOneHandModeChanged: ((Boolean) -> Unit)? = null

    /** Where the first-line indent switch starts from (the host's store); ReaderPreference when unset. */
    var firstLineIndentLoader: (suspend () -> Boolean)? = null

    // ========== ViewModel 引用 ==========

    /** Activity 级别共享的 ReaderViewModel，通过 activityViewModels 获取，与主容器 Activity 共享数据 */
    private val readerViewModel: ReaderViewModel by activityViewModels()

    /** 从 ReaderViewModel 获取的用户偏好设置 ViewModel，用于排版设置变更时的保存 */
    private val preferencesModel: UserPreferencesViewModel<*, *>? by lazy {
        // Evaluated once, on first access, and may be null; when it is null, every non-legacy edit
        // below finds no editor and only logs.
        readerViewModel.getUserPreferencesViewModel()
    }

    // ========== 状态 ==========

    /** 标记是否正在从程序侧更新 Switch 状态，避免触发监听器 */
    private var updating = false

    /** 排版设置提交的协程 Job，用于取消上一次未完成的提交 */
    private var commitJob: kotlinx.coroutines.Job? = null

    companion object {
        /**
         * Tag passed to ReaderLogger by every debug line in this class.
         */
        private const val TAG = "ReaderMoreSettingsFragment"

        /**
         * Takes no arguments, so the host must assign the callback fields on the returned instance
         * itself.
         */
        fun newInstance(): ReaderMoreSettingsFragment = ReaderMoreSettingsFragment()
    }

    // ========== 生命周期 ==========

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        binding = FragmentReaderMoreSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // setupClickListeners must run first so the listeners exist before any switch is written,
        // and so the updating guard has something to suppress.
        super.onViewCreated(view, savedInstanceState)

        // 设置点击事件
        setupClickListeners()

        // 观察排版参数变化，实时更新开关状态
        setupObserver()
    }

    // ========== 夜间模式适配 ==========

    /**
     * 夜间模式变化回调
     *
     * 根据夜间模式切换 Switch 开关的轨道/拇指图标颜色。
     * Switch 拇指需要通过 createThemeResources 获取明确的主题资源以正确切换颜色。
     * 箭头图标同样从该主题资源加载。
     * @param isNight 是否为夜间模式
     */
    override fun onNightModeChanged(isNight: Boolean) {
        // The host may call this while the fragment is detached or has no view; binding and
        // requireContext would then fail, so it returns without doing anything.
        if (!isAdded || view == null || context == null) return
        // The drawables are loaded from a Resources built for the requested mode rather than from
        // the fragment's own, which follow the current configuration.
        val themeRes = createThemeResources(isNight)
        applySwitchDrawables(themeRes)
        applyArrowIcons(themeRes)
    }

    // ========== 设置监听器 ==========

    /**
     * 设置所有点击事件监听器
     *
     * 包括返回按钮、设置项点击、各开关变化监听。
     */
    private fun setupClickListeners() {
        // 返回
        binding.llBack.throttleClick { onBackClick?.invoke() ?: parentFragmentManager.popBackStack() }

        // 阅读显示
        binding.llReadingDisplay.throttleClick { onReadingDisplayClick?.invoke() }

        // 锁屏时间
        binding.llLockScreenTime.throttleClick { onLockScreenTimeClick?.invoke() }

        // Switch 监听
        setupSwitchListeners()

        // 首次加载：从本地 ReaderPreference 读取状态（文章等所有资源类型均适用）
        loadLocalSwitchPreferences()
    }

    /**
     * 设置所有 Switch 开关的监听器
     */
    private fun setupSwitchListeners() {
        // Justify, tap and one-hand go through handlers that may change the layout and each other,
        // while first-line indent and volume key only persist to ReaderPreference through
        // bindPreference.
        binding.switchAlignBothEnds.setOnCheckedChangeListener { buttonView, isChecked ->
            onAlignBothEndsSwitchChanged(buttonView, isChecked)
        }
        // The indent value is always saved locally; the host is told about it only when the source
        // is an OnlineReadingSource.
        bindPreference(binding.switchFirstLineIndent) { checked ->
            ReaderPreference.saveFirstLineIndentEnabled(checked)
            if (isLegacyReader()) {
                onFirstLineIndentChanged?.invoke(checked)
            }
        }
        binding.switchTapPageTurn.setOnCheckedChangeListener { buttonView, isChecked ->
            onTapPageTurnSwitchChanged(buttonView, isChecked)
        }
        binding.switchOneHandMode.setOnCheckedChangeListener { buttonView, isChecked ->
            onOneHandModeSwitchChanged(buttonView, isChecked)
        }
        bindPreference(binding.switchVolumeKeyPageTurn) { checked ->
            ReaderPreference.saveVolumeKeyPageTurnEnabled(checked)
        }
    }

    /**
     * 判断当前是否为旧版电子书阅读场景
     *
     * @return true 表示当前为 OnlineReadingSource（旧版电子书）
     */
    private fun isLegacyReader(): Boolean {
        // Checked again on every call, so each handler follows whatever repository info the view
        // model holds at that moment.
        return readerViewModel.getRepositoryInfo() is OnlineReadingSource
    }

    /**
     * 首次加载：从本地 ReaderPreference 读取设置状态
     *
     * 无论电子书还是文章，本地偏好设置（首行缩进、音量键翻页等）均从 ReaderPreference 读取。
     * 旧版电子书专属设置项（两端对齐、点击翻页、单手模式）仅在旧版电子书时读取。
     */
    private fun loadLocalSwitchPreferences() {
        // The reads run in a coroutine, so they finish after onViewCreated returns, and all of them
        // come before updating is set: while a read is suspended setupObserver's own writes clear the
        // flag, so a switch written after a read would reach its listener as if the user had changed
        // it (undoing a tap made meanwhile).
        lifecycleScope.launch {
            val legacy = isLegacyReader()
            // If firstLineIndentLoader is set, it replaces the ReaderPreference read entirely,
            // even when it returns false.
            val firstLineIndent = firstLineIndentLoader?.invoke() ?: ReaderPreference.getFirstLineIndentEnabled()
            val volumeKeyPageTurn = ReaderPreference.getVolumeKeyPageTurnEnabled()
            // Because && short-circuits, non-legacy sources never read the native tap and one-hand
            // preferences; both values become false and are not applied below.
            val tapPageTurn = legacy && ReaderPreference.getNativeClickToPage()
            val oneHandMode = legacy && ReaderPreference.getNativeOneHandedMode()
            val minutes = ReaderPreference.getLockScreenTimeoutMinutes()
            updating = true

            // 通用设置：从本地 ReaderPreference 读取（文章等所有资源类型均适用）
            setSwitchChecked(binding.switchFirstLineIndent, firstLineIndent)
            setSwitchChecked(binding.switchVolumeKeyPageTurn, volumeKeyPageTurn)

            // 旧版电子书专属设置（两端对齐、点击翻页、单手模式）
            if (legacy) {
                // Justify comes straight from ReaderStyleConfig rather than from ReaderPreference,
                // and the read does not suspend.
                setSwitchChecked(binding.switchAlignBothEnds, ReaderStyleConfig.textJustify)
                setSwitchChecked(binding.switchTapPageTurn, tapPageTurn)
                setSwitchChecked(binding.switchOneHandMode, oneHandMode)
            }

            // 锁屏时间
            binding.tvLockScreenTimeValue.text = formatLockScreenTime(minutes)

            updating = false
        }
    }

    /**
     * 将锁屏时间（分钟）格式化为可读文本
     * @param minutes 保持亮屏时间（分钟）
     * @return 格式化文本
     */
    private fun formatLockScreenTime(minutes: Int): String {
        // -1 and 0 map to their own strings; any other value, for example 5, is passed as the
        // format argument of the minutes string.
        return when (minutes) {
            -1 -> getString(com.solviria.app.resource.R.string.str_reader_lock_screen_follow_system)
            0 -> getString(com.solviria.app.resource.R.string.str_reader_lock_screen_always_on)
            else -> getString(com.solviria.app.resource.R.string.str_reader_lock_screen_minutes, minutes)
        }
    }

    // ========== 开关事件处理 ==========

    /**
     * 两端对齐开关切换处理
     *
     * 更新两端对齐偏好。
     * @param buttonView 开关控件
     * @param isSelected 开关状态
     */
    private fun onAlignBothEndsSwitchChanged(buttonView: CompoundButton, isSelected: Boolean) {
        // Ignores changes made by setSwitchChecked while updating is set, so showing a stored
        // value never writes it back.
        if (updating) return
        updateTextAlignmentPreference(isSelected)
    }

    /**
     * 点击翻页开关切换处理
     *
     * 关闭点击翻页时，同步关闭单手模式（单手模式依赖点击翻页）。
     * @param buttonView 开关控件
     * @param isSelected 开关状态
     */
    private fun onTapPageTurnSwitchChanged(buttonView: CompoundButton, isSelected: Boolean) {
        if (updating) return
        updateTapPageTurnPreference(isSelected)
    }

    /**
     * 单手模式开关切换处理
     *
     * 开启时同步开启点击翻页。
     * @param buttonView 开关控件
     * @param isSelected 开关状态
     */
    private fun onOneHandModeSwitchChanged(buttonView: CompoundButton, isSelected: Boolean) {
        if (updating) return
        updateOneHandModePreference(isSelected)
    }

    // ========== 排版参数处理 ==========

    /**
     * 更新两端对齐设置（汇总入口）
     *
     * 旧版电子书（OnlineReadingSource）：通过回调交由外部处理
     * 新版电子书：通过 Readium 偏好系统保存 TextAlign
     *
     * @param isChecked 是否开启两端对齐
     */
    private fun updateTextAlignmentPreference(isChecked: Boolean) {
        ReaderLogger.debug(TAG, "updateTextAlignmentPreference: 设置两端对齐 = $isChecked")
        // Legacy layout changes are left to the host; this fragment only reports the new value.
        if (isLegacyReader() == true) {
            onTextAlignChanged?.invoke(isChecked)
        } else {
            // Off maps to TextAlign.START, not to an unset value, so turning justify off stores an
            // explicit alignment.
            val textAlign = if (isChecked) TextAlign.JUSTIFY else TextAlign.START
            // Reads the editor's current value once; if it is not an EpubPreferencesEditor,
            // nothing is stored and only a log line is written.
            val editor = (preferencesModel?.editorFlow()?.value) as? EpubPreferencesEditor
            if (editor != null) {
                editor.textAlign.set(textAlign)
                executeCommit()
            } else {
                ReaderLogger.debug(
                    TAG,
                    "updateTextAlignmentPreference: 当前编辑器不支持文本对齐设置"
                )
            }
        }
    }

    /**
     * 更新点击翻页开关（汇总入口）
     *
     * 关闭点击翻页时，同步关闭单手模式。
     *
     * @param isSelected 是否开启点击翻页
     */
    private fun updateTapPageTurnPreference(isSelected: Boolean) {
        ReaderLogger.debug(TAG, "updateTapPageTurnPreference: 设置点击翻页 = $isSelected")
        if (isLegacyReader() == true) {
            onTapPageTurnChanged?.invoke(isSelected)
            if (!isSelected) {
                // The one-hand switch is turned off silently, so its listener does not fire; the
                // callback is then called here instead, so the host still hears about the change.
                updateOneHandModeSwitch(false)
                onOneHandModeChanged?.invoke(false)
            }
        } else {
            val editor = (preferencesModel?.editorFlow()?.value) as? EpubPreferencesEditor
            if (editor != null) {
                editor.clickToPage.set(isSelected)
                // Both values are set on the same editor before a single commit, so turning tap
                // off and clearing one-hand mode are saved together.
                if (!isSelected) {
                    editor.oneHandMode.set(false)
                    updateOneHandModeSwitch(false)
                }
                executeCommit()
            } else {
                ReaderLogger.debug(
                    TAG,
                    "updateTapPageTurnPreference: 当前编辑器不支持点击翻页设置"
                )
            }
        }
    }

    /**
     * 更新单手模式开关（汇总入口）
     *
     * 单手模式依赖点击翻页，开启时自动同步开启点击翻页。
     * @param isSelected 是否开启单手模式
     */
    private fun updateOneHandModePreference(isSelected: Boolean) {
        ReaderLogger.debug(TAG, "updateOneHandModePreference: 设置单手模式 = $isSelected")
        if (isLegacyReader() == true) {
            // 开启单手模式时，同步开启点击翻页（单手模式依赖点击翻页）
            if (isSelected && !binding.switchTapPageTurn.isChecked) {
                updateTapPageTurnSwitch(true)
                onTapPageTurnChanged?.invoke(true)
            }
            onOneHandModeChanged?.invoke(isSelected)
        } else {
            val editor = (preferencesModel?.editorFlow()?.value) as? EpubPreferencesEditor
            if (editor != null) {
                // 开启单手模式时，同步开启点击翻页
                if (isSelected && editor.clickToPage.value == false) {
                    editor.clickToPage.set(true)
                    updateTapPageTurnSwitch(true)
                }
                editor.oneHandMode.set(isSelected)
                executeCommit()
            } else {
                ReaderLogger.debug(
                    TAG,
                    "updateOneHandModePreference: 当前编辑器不支持单手模式设置"
                )
            }
        }
    }

    /**
     * 提交排版设置变更
     *
     * 取消上一次未完成的提交协程（如果有），启动新的协程执行提交。
     */
    private fun executeCommit() {
        // Cancels a commit that is still suspended so that only the newest launch finishes; the
        // editor already holds every set() made before it.
        commitJob?.cancel()
        commitJob = lifecycleScope.launch {
            preferencesModel?.commit()
            ReaderLogger.debug(TAG, "executeCommit: 更多设置提交完成")
        }
    }

    /**
     * 更新文本对齐开关的选中状态（不触发 CheckListener）
     *
     * 在设置页面加载或外部数据变化时调用，防止触发 OnCheckedChangeListener。
     * @param isChecked 是否选中
     */
    private fun updateTextAlignBothEndsSwitch(isChecked: Boolean) {
        // setSwitchChecked writes only on a real change, and the listener then fires synchronously
        // inside it, so setting and clearing the flag around the call covers that listener.
        updating = true
        setSwitchChecked(binding.switchAlignBothEnds, isChecked)
        updating = false
    }

    /**
     * 更新单手模式开关的选中状态（不触发 CheckListener）
     * @param isChecked 是否选中
     */
    private fun updateOneHandModeSwitch(isChecked: Boolean) {
        updating = true
        setSwitchChecked(binding.switchOneHandMode, isChecked)
        updating = false
    }

    /**
     * 更新点击翻页开关的选中状态（不触发 CheckListener）
     *
     * 注意：这只是 UI 状态，不修改用户设置。
     * @param isChecked 是否选中
     */
    private fun updateTapPageTurnSwitch(isChecked: Boolean) {
        updating = true
        setSwitchChecked(binding.switchTapPageTurn, isChecked)
        updating = false
    }

    /**
     * 绑定开关状态并监听变更
     *
     * 简洁版本：仅处理本地开关偏好的保存与切换（首行缩进、音量键翻页等）。
     * 复杂场景（需额外同步排版、mutual exclusion 等）使用专门的汇总方法如 onAlignBothEndsSwitchChanged。
     *
     * @param v 开关控件
     * @param persist 保存开关状态的挂起函数
     */
    private fun bindPreference(v: CompoundButton, persist: suspend (isChecked: Boolean) -> Unit) {
        // Replaces any listener already on the switch; each switch is bound once, from
        // setupSwitchListeners.
        v.setOnCheckedChangeListener { buttonView, isChecked ->
            onPreferenceSwitchChanged(persist, buttonView, isChecked)
        }
    }

    /**
     * 开关偏好变更处理
     * @param persist 保存开关状态的挂起函数
     * @param buttonView 开关控件
     * @param isChecked 开关状态
     */
    private fun onPreferenceSwitchChanged(
        persist: suspend (isChecked: Boolean) -> Unit,
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        // Same guard as the layout handlers: values written by code are not persisted again.
        if (updating) return
        // persist suspends, so it runs in the fragment's lifecycleScope, which is cancelled when
        // the fragment is destroyed.
        lifecycleScope.launch {
            persist(isChecked)
        }
    }

    // ========== 主题适配 ==========

    /**
     * 创建带明确主题的 Resources 对象
     *
     * 用于确保 Switch 等控件能正确切换轨道/拇指的颜色。
     * @param isDarkMode 是否为深色模式
     * @return 对应主题的 Resources 实例
     */
    private fun createThemeResources(isDarkMode: Boolean): android.content.res.Resources {
        val context = requireContext()
        // Copies the current configuration, so locale, density and the other uiMode bits are kept
        // and only the night bits change.
        val config = android.content.res.Configuration(resources.configuration).apply {
            // For example, a uiMode with NIGHT_YES and isDarkMode false first has its night bits
            // cleared by the inverted mask and then gets NIGHT_NO.
            uiMode = (uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK.inv()) or
                if (isDarkMode) android.content.res.Configuration.UI_MODE_NIGHT_YES
                else android.content.res.Configuration.UI_MODE_NIGHT_NO
        }
        return context.createConfigurationContext(config).resources
    }

    /**
     * 应用 Switch 开关的轨道/拇指图标
     *
     * 使用指定主题资源加载自定义 drawable。
     */
    private fun applySwitchDrawables(themeRes: android.content.res.Resources) {
        // Lists every switch in the layout, so all five are restyled together.
        val switches = listOf<Switch>(
            binding.switchAlignBothEnds,
            binding.switchFirstLineIndent,
            binding.switchTapPageTurn,
            binding.switchOneHandMode,
            binding.switchVolumeKeyPageTurn
        )
        val thumbRes = com.solviria.app.reader.R.drawable.custom_switch_thumb
        val trackRes = com.solviria.app.reader.R.drawable.custom_switch_track
        for (sw in switches) {
            // mutate gives each switch its own drawable state, so checked state on one switch does
            // not show on drawables shared with another.
            sw.thumbDrawable = ResourcesCompat.getDrawable(themeRes, thumbRes, null)?.mutate()
            sw.trackDrawable = ResourcesCompat.getDrawable(themeRes, trackRes, null)?.mutate()
            // Makes the new drawables take up the switch's current checked and enabled state
            // straight away.
            sw.refreshDrawableState()
        }
    }

    /**
     * 设置 Switch 开关的选中状态，并同步刷新 drawable 状态
     *
     * 解决 isChecked 变化后 thumb/track drawable 不自动跳转到对应状态的问题。
     */
    private fun setSwitchChecked(switch: CompoundButton, isChecked: Boolean) {
        // Skipping equal values means the listener fires only on a real change.
        if (switch.isChecked != isChecked) {
            switch.isChecked = isChecked
            // Jumps the thumb and track to their final state instead of animating, which matters
            // when stored values are shown on open.
            switch.jumpDrawablesToCurrentState()
        }
    }

    /**
     * 应用指定主题的箭头图标
     *
     * 从指定主题资源加载箭头图标。
     */
    private fun applyArrowIcons(themeRes: android.content.res.Resources) {
        val arrowIcon = ResourcesCompat.getDrawable(themeRes, com.solviria.app.reader.R.drawable.ic_arrow_right, null)
        binding.ivReadingDisplayArrow.setImageDrawable(arrowIcon)
        binding.ivLockScreenTimeArrow.setImageDrawable(arrowIcon)
    }

    // ========== 数据观察 ==========

    /**
     * 订阅数据变化
     *
     * 区分旧版电子书和新版电子书的观察逻辑。
     */
    private fun setupObserver() {
        // For a legacy source the values are applied once, synchronously: justify from
        // ReaderStyleConfig, tap forced on and one-hand off. loadLocalSwitchPreferences overwrites
        // them with stored values when its reads finish.
        if (isLegacyReader() == true) {
            // 旧版电子书（从 ReaderStyleConfig 读取）
            updateTextAlignBothEndsSwitch(ReaderStyleConfig.textJustify)
            updateTapPageTurnSwitch(true)
            updateOneHandModeSwitch(false)
        } else {
            // 新版电子书（通过 Readium 偏好系统观察变化）
            viewLifecycleOwner.lifecycleScope.launch {
                // Collects only while the view is RESUMED; collection is cancelled on pause and
                // starts again from the flow on each resume.
                viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                    // With no preferences view model, this run of the block ends without observing
                    // anything, and it is tried again on the next resume.
                    val editorFlow = preferencesModel?.editorFlow() ?: return@repeatOnLifecycle
                    editorFlow.collect { editor ->
                        val readiumEditor = (editor as? EpubPreferencesEditor)
                        // Editors of other types are skipped, so the switches keep whatever they
                        // showed before.
                        if (readiumEditor != null) {
                            updateTextAlignBothEndsSwitch(
                                readiumEditor.textAlign.value == TextAlign.JUSTIFY
                            )
                            // A null clickToPage shows as on, so only an explicit false turns the
                            // tap switch off.
                            updateTapPageTurnSwitch(readiumEditor.clickToPage.value != false)
                            // A null oneHandMode shows as off.
                            updateOneHandModeSwitch(readiumEditor.oneHandMode.value ?: false)
                        }
                    }
                }
            }
        }
    }

}
