package com.solviria.app.reader.widget

import analytics.ClickEvent
import analytics.ShowEvent
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.solviria.app.core.R as CoreR
import com.solviria.app.reader.Reader
import com.solviria.app.reader.R
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.page.language.LanguageSelectActivity
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.tts.TtsViewModel
import com.solviria.app.resource.R as ResourceR
import databinding.VoiceSelectDialogBinding
import ext.onSingleClick
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import log.Logger
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import voice.VoiceItem
import java.util.Locale

@SuppressLint("ClickableViewAccessibility")
class VoiceSelectPopupWindow(
    private val activity: Activity,
    private val readerViewModel: ReaderViewModel,
    override val lifecycle: Lifecycle,
    private val parentView: ViewGroup,
    private val languageResultLauncher: ActivityResultLauncher<Intent>,
) : BasePopupWindow(activity, lifecycle, parentView), DayNightModeListener {

    private var binding: VoiceSelectDialogBinding? = null
    private lateinit var voiceAdapter: VoiceAdapter
    private var spacingDecoration: SpacingItemDecoration? = null
    private var dividerDecoration: VoiceDividerItemDecoration? = null
    /**
     * Lazy and nullable. When the reader has no TTS view model, every observer and selection below
     * becomes a no-op.
     */
    private val ttsViewModel: TtsViewModel? by lazy { readerViewModel.ttsViewModelOrNull() }

    /**
     * Tracks the click before handing the voice to the TTS view model. An item without a locale is
     * reported with the language "unknown".
     */
    private val onVoiceSelectedListener = OnVoiceSelectListener { voiceItem ->
        val voiceType = if (voiceItem.isBuiltin) "builtin" else "ai_model"
        val language = voiceItem.locale?.language ?: "unknown"
        Reader.track(
            ClickEvent(
                "Voice_Click_Voice",
                mapOf(
                    "voice_type" to voiceType,
                    "voice_name" to voiceItem.name,
                    "language" to language
                )
            )
        )
        ttsViewModel?.selectVoice(voiceItem)
    }

    /**
     * The order matters here. Views and the adapter must exist before setupObservers, because the
     * collectors write into voiceAdapter.
     */
    init {
        setContentView(R.layout.voice_select_dialog)
        binding = DataBindingUtil.bind(contentView)
        setupViews()
        setupObservers()
        val measuredHeight = contentView.measuredHeight.toFloat()
        Logger.d(TAG, "init popup window height: $measuredHeight")
        // Starts the content shifted down by its own measured height, so it sits below its final
        // position until shown. If the view has not been measured yet, the offset is 0.
        contentView.translationY = measuredHeight
    }

    override fun getActivity(): Activity = activity

    override fun onDismiss() {
    }

    override fun show(anchor: View) {
        super.show(anchor)
        Reader.track(ShowEvent("Listener_Show_Timbre"))
        Reader.track(ShowEvent("Voice_Show_Voice"))
    }


    override fun applyDayNightMode(isNightMode: Boolean) {
        Logger.d(TAG, "onDayNightModeChange")
        //更新背景
        binding?.bgView?.background = ContextCompat.getDrawable(getActivity(), R.drawable.bg_reader_dialog)
        binding?.divider?.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.reader_color_dialog_divider))
        binding?.btnLanguage?.background = ContextCompat.getDrawable(getActivity(), R.drawable.bg_dialog_filter_btn)
        binding?.btnLanguage?.setTextColor(ContextCompat.getColor(getActivity(), R.color.reader_color_text_1))
        binding?.btnProFilter?.background = ContextCompat.getDrawable(getActivity(), R.drawable.bg_dialog_filter_btn)
        binding?.btnProFilter?.setTextColor(ContextCompat.getColor(getActivity(), R.color.reader_color_text_1))
        binding?.btnBasicFilter?.background = ContextCompat.getDrawable(getActivity(), R.drawable.bg_dialog_filter_btn)
        binding?.btnBasicFilter?.setTextColor(ContextCompat.getColor(getActivity(), R.color.reader_color_text_1))
        binding?.ivReset?.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_reset))
        // Rebinds every visible row so the items pick up the new theme colors.
        voiceAdapter.notifyDataSetChanged()
        // Remove the old decoration before adding the new one. Otherwise each day/night switch
        // stacks another divider and spacing, and the item offsets add up.
        dividerDecoration?.let { binding?.rvVoices?.removeItemDecoration(it) }
        dividerDecoration = VoiceDividerItemDecoration(voiceAdapter)
        // The non-null assertion holds because the property was assigned on the line above.
        binding?.rvVoices?.addItemDecoration(dividerDecoration!!)
        spacingDecoration?.let { binding?.rvVoices?.removeItemDecoration(it) }
        spacingDecoration = SpacingItemDecoration(
            voiceAdapter,
            getActivity().resources.getDimensionPixelSize(CoreR.dimen.dp_30)
        )
        binding?.rvVoices?.addItemDecoration(spacingDecoration!!)
    }

    private fun installVoice() {
        // Without a TTS view model the install prompt is never shown.
        readerViewModel.ttsViewModelOrNull() ?: return
        AndroidTtsEngine.requestInstallVoice(getActivity())
    }

    /**
     * Returns an empty list when there is no TTS view model or no voice list yet.
     */
    private fun getRecentVoices(recentIds: List<String>): Flow<List<VoiceItem>> {
        val tts = getTtsViewModel() ?: return flowOf(emptyList())
        // Takes the current snapshot of the voice list once and does not follow later updates. Ids
        // missing from it are dropped, and the result keeps the order of recentIds.
        val all = tts.voices?.value ?: return flowOf(emptyList())

        // With duplicate ids, associateBy keeps the last voice for each id.
        val map = all.associateBy { it.id }
        return flowOf(recentIds.mapNotNull { id -> map[id] })
    }

    private fun getTtsViewModel(): TtsViewModel? = ttsViewModel

    private fun setupViews() {
        val bind = binding ?: return
        bind.ivClose.onSingleClick {
            handleCloseClick()
        }
        bind.btnLanguage.onSingleClick {
            bindLanguageButton()
        }
        // The activity must implement LifecycleOwner, or this cast throws a ClassCastException.
        voiceAdapter = VoiceAdapter(getTtsViewModel(), getActivity() as LifecycleOwner)
        voiceAdapter.setOnVoiceSelectListener(onVoiceSelectedListener)
        bind.rvVoices.layoutManager = LinearLayoutManager(getActivity())
        bind.rvVoices.adapter = voiceAdapter
        dividerDecoration = VoiceDividerItemDecoration(voiceAdapter)
        bind.rvVoices.addItemDecoration(dividerDecoration!!)
        spacingDecoration = SpacingItemDecoration(
            voiceAdapter,
            getActivity().resources.getDimensionPixelSize(CoreR.dimen.dp_30)
        )
        bind.rvVoices.addItemDecoration(spacingDecoration!!)
        bind.btnInstallVoice.onSingleClick {
            onInstallVoiceClick()
        }
    }

    private fun handleCloseClick() {
        this.dismiss()
    }

    private fun bindLanguageButton() {
        binding?.btnLanguage?.onSingleClick {
            launchLanguageSelect()
        }
    }

    private fun launchLanguageSelect() {
        Reader.track(ClickEvent("Voice_Click_Language"))
        val locale =
            readerViewModel.ttsViewModelOrNull()?.selectedLanguage?.value
        val intent = LanguageSelectActivity.createIntent(getActivity(), locale)
        languageResultLauncher.launch(intent)
    }

    private fun onInstallVoiceClick() {
        installVoice()
    }

    /**
     * 当界面从语言选择界面返回时, 回调这个方法
     */
    fun onActivityResult(locale: Locale?) {
        // The locale is null when no language was picked. The name is then logged as "null" and
        // null is passed on to the view model.
        Logger.d(TAG, "onActivityResult:" + locale?.getDisplayName(locale))
        ttsViewModel?.updateLanguage(locale)
    }

    private fun updateLanguageLabel(locale: Locale?) {
        //用于更新默认的语言的选中的标签
        voiceAdapter.setLanguageSelected(locale == null)
        val btn = binding?.btnLanguage ?: return
        // Each locale's name is shown in that locale's own language.
        btn.text = locale?.getDisplayName(locale)
            ?: ContextCompat.getString(getActivity(), ResourceR.string.str_reader_language)
    }

    /**
     * Does nothing when the button is absent. Otherwise it swaps both the background and the text
     * color between the selected and unselected styles.
     */
    private fun applyFilterStyle(btn: TextView?, selected: Boolean) {
        if (null == btn) {
            return
        }
        btn.background = AppCompatResources.getDrawable(
            getActivity(),
            if (selected) R.drawable.bg_dialog_filter_btn_sel else R.drawable.bg_dialog_filter_btn
        )
        btn.setTextColor(
            AppCompatResources.getColorStateList(
                getActivity(),
                if (selected) R.color.reader_text_color_dialog_btn_sel else R.color.reader_color_text_1
            )
        )
    }

    private fun setupObservers() {
        // 当语言改变的时候回调
        lifecycleScope.launch {
            // This collection is cancelled when the lifecycle drops below RESUMED and restarts on
            // resume, so the label is only updated while the screen is in the foreground.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                ttsViewModel?.selectedLanguage?.collect { selectedLanguage ->
                    //展示指定的语言
                    updateLanguageLabel(selectedLanguage)
                }
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                ttsViewModel?.resetState?.collect { isReset ->
                    binding?.ivReset?.visibility = if (isReset.visible) View.VISIBLE else View.GONE
                    // The listener is replaced on every emission, so a click always calls the
                    // onClick of the latest reset state.
                    binding?.ivReset?.onSingleClick {
                        // Scrolls back to the top before the reset runs, so the list starts from
                        // its first item.
                        binding?.rvVoices?.scrollToPosition(0)
                        isReset.onClick()
                    }
                }
            }
        }


        // 配置声音
        lifecycleScope.launch {
            // Collected from CREATED rather than RESUMED, so voice updates still reach the adapter
            // while the screen is paused.
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                ttsViewModel?.voicesUpdates?.collect { voiceItem ->
                    voiceAdapter.updateVoice(voiceItem)
                }
            }
        }

        //Pro 定制
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                ttsViewModel?.proFilterState?.collect { isPro ->
                    //更新界面
                    binding?.btnProFilter?.visibility = if (isPro.visible) View.VISIBLE else View.GONE
                    // Rebinds the listener for each emitted state so the tracked click and onClick
                    // match the current state. The style is applied afterwards from the same
                    // state.
                    binding?.btnProFilter?.onSingleClick {
                        Reader.track(ClickEvent("Voice_Click_Filter", mapOf("filter_type" to "pro")))
                        isPro.onClick()
                    }
                    applyFilterStyle(binding?.btnProFilter, isPro.selected)
                }
            }
        }//Basic 定制
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                ttsViewModel?.basicFilterState?.collect { isBasic ->
                    //更新界面
                    binding?.btnBasicFilter?.visibility = if (isBasic.visible) View.VISIBLE else View.GONE
                    // Same as the pro filter: the listener and style follow the most recent basic
                    // filter state.
                    binding?.btnBasicFilter?.onSingleClick {
                        Reader.track(ClickEvent("Voice_Click_Filter", mapOf("filter_type" to "basic")))
                        isBasic.onClick()
                    }
                    applyFilterStyle(binding?.btnBasicFilter, isBasic.selected)
                }
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                ttsViewModel?.recentVoiceIds?.collect { voices ->
                    voiceAdapter.setVoices(voices)
                    voiceAdapter.notifyDataSetChanged()
                }
            }
        }
        // 声音应该过滤
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                ttsViewModel?.filteredVoices?.collect { filteredList ->
                    voiceAdapter.setFilteredVoices(filteredList)
                    voiceAdapter.refresh()
                }
            }
        }

        //听过的角色
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // flatMapLatest drops the lookup for an older id list when a newer one arrives, so
                // only the latest recent list reaches the adapter.
                ReaderPreference.recentVoiceIds().flatMapLatest { recentIds ->
                        if (recentIds.isEmpty()) flowOf(emptyList()) else getRecentVoices(recentIds)
                    }.collect { recentVoices ->
                        voiceAdapter.setRecentVoices(recentVoices)
                        voiceAdapter.refreshRecent()
                    }
            }
        }
    }

    fun interface OnVoiceSelectListener {
        fun onVoiceSelected(voiceItem: VoiceItem)
    }

    companion object {
        private const val TAG = "VoiceSelectPopupWindow"
    }
}
