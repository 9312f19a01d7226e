/*
 * Runs the voice-sample recording page. initListeners wires the record button and creates a
 * language selector view. initObservers collects view-model flows that drive the sample sentences,
 * the waveform, the record button state, whether the selector sits in the host's center slot, and
 * whether the language sheet is open. The language sheet is a VipDialog that is shown and
 * dismissed under one tag. It gets its list from a flow whose collection is kept in sheetJob.
 * Picking a language reports it to the view model and closes the sheet, and closing the sheet
 * collapses the selector.
 */
package com.solviria.feature.valnetro.impl.page.cloneflow.fragment.record

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import com.solviria.app.core.R as CoreR
import app.binding.LayoutBindingAdapter
import app.log.ReaderLogger
import app.voice.LangSelectItemUIState
import app.voice.LanguageItem
import app.voice.RecordUiState
import com.solviria.app.core.extensions.collectFlow
import com.solviria.app.core.extensions.dpToPxInt
import com.solviria.app.core.extensions.scrollToPositionCentered
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialog
import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialogHelper
import com.solviria.app.core.utils.ViewMarginUtils
import com.solviria.feature.valnetro.impl.BR
import com.solviria.feature.valnetro.impl.R
import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.BaseValneTroVMFragment
import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.record.presentation.SentenceType
import com.solviria.feature.valnetro.impl.widget.LanguageSelectView
import androidx.recyclerview.widget.LinearLayoutManager
import com.synerel.list.util.addColorDivider
import kotlinx.coroutines.Job
import valnetro.databinding.AbstractTextBinding
import valnetro.databinding.AbstractTextImageBinding
import valnetro.databinding.BaseLanguageSheetBinding
import valnetro.databinding.VoiceSampleRecordBinding
import androidx.core.content.res.ResourcesCompat

/**
 * 录音选样页面 Fragment。
 */
internal class VoiceSampleRecordFragment :
    BaseValneTroVMFragment<VoiceSampleRecordBinding, VoiceSampleRecordViewModel>(R.layout.fragment_voice_sample_record) {

    /**
     * Collection of the sheet's language items; cancelled and replaced on each sheet binding so
     * only one collector feeds a list adapter at a time.
     */
    private var sheetJob: Job? = null

    override fun getBindingVariableId(): Int = BR.voiceSampleViewModel

    /**
     * Assigned in initListeners; the language and visibility collectors and onLangSheetDismiss
     * read it, so touching it before assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var languageSelectorView: LanguageSelectView

    /**
     * 重写initListeners,重写父函数时优先执行父回调内的内容
     */
    override fun initListeners() {
        super.initListeners()
        // The click only notifies the view model; the button's look changes later through
        // recordStateFlow.
        viewBinding.recordBtn.throttleClick { onRecordClick(it) }
        // 创建语言选择器并设置回调
        languageSelectorView = LanguageSelectView(requireContext()).apply {
            setOnLangClickListener { onLangSwitchChanged(it) }
        }
    }

    /**
     * 重写initObservers,重写父函数时优先执行父观察者内容
     */
    override fun initObservers() {
        super.initObservers()
        collectFlow(viewModel.currentSampleLanguageFlow) { language ->
            language?.let {
                languageSelectorView.setLanguageText(it.displayName)
                languageSelectorView.setArrowVisible(true)
            }
        }
        // The sheet is opened and closed only through this event stream: true shows it, false
        // dismisses it by tag.
        collectFlow(viewModel.sheetEventsFlow) { shouldShow ->
            if (shouldShow) showLangSelectSheet() else hideLangSelectSheet()
        }
        // Every emission rebuilds all sentence views from the full list.
        collectFlow(viewModel.languageSelectItemsFlow) {
            renderSentences(it)
        }
        collectFlow(viewModel.volumeHistoryFlow) { volumeHistory ->
            viewBinding.waveformSeekBar.setSample(volumeHistory)
        }
        collectFlow(viewModel.recordStateFlow) { uiState ->
            val recordBtn = viewBinding.recordBtn
            // Each branch hands the button the state's own state value; only Countdown also pushes
            // progress and a label.
            when (uiState) {
                RecordUiState.Idle -> {
                    recordBtn.setState(uiState.state)
                }

                RecordUiState.Recording -> {
                    recordBtn.setState(uiState.state)
                }

                is RecordUiState.Countdown -> {
                    recordBtn.setState(uiState.state)
                    recordBtn.setCountdownProgress(uiState.progress, uiState.label)
                }
            }
        }
        collectFlow(viewModel.languageSelectorVisibleFlow) { isVisible ->
            if (isVisible) {
                // With no host attached the safe call skips this, so the selector is not shown
                // anywhere.
                cloneFlowHost?.setCenterView(languageSelectorView)
            } else {
                cloneFlowHost?.setCenterView(null)
            }
        }
    }

    // ---------------------------------------------------------------------------
    // 事件回调
    // ---------------------------------------------------------------------------

    /**
     * 句子状态视图创建
     */
    private fun createSentenceView(container: ViewGroup, model: LanguageItem): TextView {
        val binding: AbstractTextBinding = DataBindingUtil.inflate(
            layoutInflater,
            R.layout.layout_sample_text_tv,
            container,
            false
        )
        val textView = binding.titleText
        textView.text = model.text
        val destMargin = textView.context.dpToPxInt(22)
        // Only FIRST gets no top margin; MIDDLE and LAST get 22dp. Three sentences therefore sit
        // with gaps of 0, 22 and 22dp above them.
        when (model.type) {
            SentenceType.FIRST -> {
                ViewMarginUtils.setMargins(textView, 0, 0, 0, 0)
            }

            SentenceType.MIDDLE -> {
                ViewMarginUtils.setMargins(textView, 0, destMargin, 0, 0)
            }

            SentenceType.LAST -> {
                ViewMarginUtils.setMargins(textView, 0, destMargin, 0, 0)
            }
        }
        return textView
    }

    /**
     * 隐藏
     */
    private fun hideLangSelectSheet() {
        ReaderLogger.debug(logTag, "hideLangSelectSheet")
        // Uses the same tag as showLangSelectSheet; reached from the blank area, the down arrow,
        // an item click and a false sheet event.
        VipDialogHelper.dismissVipDialog(this, "LangSelectSheet")
    }

    private fun onRecordClick(view: View) {
        viewModel.handleClickRecordBtn()
    }

    private fun onLangSwitchChanged(expanded: Boolean) {
        viewModel.handleClickLanguageSelectView(expanded)
    }

    // ---------------------------------------------------------------------------
    // 私有辅助方法
    // ---------------------------------------------------------------------------

    /**
     * 将给定的示例句渲染到 UI。
     */
    private fun renderSentences(currentLanguages: List<LanguageItem>) {
        val container = viewBinding.sampleTextContainer
        // Clearing first keeps repeated emissions from stacking duplicate sentences; an empty list
        // leaves the container blank.
        container.removeAllViews()
        currentLanguages.forEach { model ->
            container.addView(
                createSentenceView(container, model)
            )
        }
    }

    /**
     * 显示语言选择弹窗。
     */
    private fun showLangSelectSheet() {
        ReaderLogger.debug(logTag, "showLangSelectSheet")
        // The tag is what lets hideLangSelectSheet find and dismiss this dialog.
        VipDialogHelper.showVipDialog(this, "LangSelectSheet") {
            configureLangSheet(this)
        }.doOnDismiss {
            // Collapses the selector once the sheet closes, keeping its expanded state in step
            // with the sheet.
            onLangSheetDismiss()
        }
    }

    /**
     * 配置语言选择弹窗（布局、手势、窗口外观、数据绑定、显示回调）。
     */
    private fun configureLangSheet(sheet: VipDialog) {
        sheet.setLayoutRes(R.layout.dialog_lang_select_sheet)
        sheet.onBindView<BaseLanguageSheetBinding> { binding ->
            bindLangSheet(sheet, binding)
        }
        // Window styling is deferred to the init callback; if dialog or window is still null, the
        // safe-call chain makes it a no-op.
        sheet.doOnInit { applyBottomSheetWindow(sheet) }
    }

    /**
     * 设置底部弹窗的窗口样式（重力、动画）。
     */
    private fun applyBottomSheetWindow(sheet: VipDialog) = sheet.dialog?.window?.apply {
        // Gravity.BOTTOM anchors the dialog to the screen's bottom edge, with the core
        // bottom-sheet animation.
        setGravity(Gravity.BOTTOM)
        setWindowAnimations(CoreR.style.BottomSheetDialogAnimation)
    }

    /**
     * 绑定语言选择弹窗的 ViewBinding，初始化列表和点击事件。
     */
    private fun bindLangSheet(sheet: VipDialog, binding: BaseLanguageSheetBinding) {
        binding.blankView.throttleClick {
            hideLangSelectSheet()
        }
        binding.draggableDownArrowLayout.throttleClick {
            hideLangSelectSheet()
        }
        val recyclerView = binding.langRecyclerView.apply { layoutManager = LinearLayoutManager(context) }
        val dividerColor = ContextCompat.getColor(sheet.requireContext(), CoreR.color.reader_common_color_dialog_divider)
        val dividerThickness = sheet.resources.getDimensionPixelSize(CoreR.dimen.dp_1)
        // Each divider is inset 24dp at both ends. hideLast = false keeps a divider after the
        // final item too.
        val dividerPaddingStartEnd = sheet.requireContext().dpToPxInt(24)
        val listAdapter = LayoutBindingAdapter<LangSelectItemUIState>().also { configureLangList(it) }
        // The adapter is set on the value addColorDivider returns, which must be the RecyclerView
        // for this assignment to compile.
        recyclerView.addColorDivider(
            dividerColor,
            orientation = LinearLayoutManager.VERTICAL,
            hideLast = false,
            lineWidth = dividerThickness,
            margin = dividerPaddingStartEnd
        ).adapter = listAdapter
        // Cancelling first stops a collector from an earlier binding from still writing to an old
        // adapter.
        sheetJob?.cancel()
        // Collected through the sheet rather than the fragment; each emission replaces the
        // adapter's whole item list with a mutable copy.
        sheetJob = sheet.collectFlow(viewModel.langSelectItemUiStatesFlow) { items ->
            listAdapter.setItems(items.toMutableList())
            // indexOfFirst gives -1 when nothing is selected, and then no scroll happens. If the
            // third item is selected, index 2 is centered.
            val selectedIndex = items.indexOfFirst { it.isSelected }
            if (selectedIndex >= 0) {
                binding.langRecyclerView.scrollToPositionCentered(selectedIndex)
            }
        }
    }

    /**
     * 配置语言列表的布局、变量和点击回调。
     */
    private fun configureLangList(listAdapter: LayoutBindingAdapter<LangSelectItemUIState>) {
        // Each row inflates the item layout and receives its state through the BR.item binding
        // variable.
        listAdapter.configure(R.layout.item_voice_sample_record_lang, BR.item)
        listAdapter.setOnConvert { item ->
            val itemBinding = getBinding<AbstractTextImageBinding>()
            itemBinding?.let {
                // Both the selected and unselected colors are set explicitly, so a reused row
                // never keeps an earlier highlight.
                val background = if (item.isSelected) {
                    ResourcesCompat.getColor(
                        it.root.context.resources,
                        R.color.voice_clone_record__sample_lang_item_selected_bg,
                        null
                    )
                } else {
                    ResourcesCompat.getColor(
                        it.root.context.resources,
                        CoreR.color.core_color_transparent,
                        null
                    )
                }
                it.container.setBackgroundColor(background)
                // Text color follows the same selection flag as the background.
                val textColor = if (item.isSelected) {
                    ContextCompat.getColor(
                        it.titleText.context,
                        CoreR.color.reader_common_color_primary_text_selected
                    )
                } else {
                    ContextCompat.getColor(
                        it.titleText.context,
                        CoreR.color.reader_common_text_color_1
                    )
                }
                it.titleText.setTextColor(textColor)
                it.container.throttleClick {
                    // The selection reaches the view model before the sheet is dismissed.
                    viewModel.onLangSelectSheetItemSelected(item)
                    hideLangSelectSheet()
                }
            }
        }
    }

    /**
     * 语言选择弹窗关闭回调：收起选择器。
     */
    private fun onLangSheetDismiss() {
        ReaderLogger.debug(logTag, "onDismiss")
        languageSelectorView.setExpanded(false)
    }

    companion object {
        /**
         * Each call creates a new fragment with no arguments.
         */
        fun newInstance(): VoiceSampleRecordFragment = VoiceSampleRecordFragment()
    }
}
