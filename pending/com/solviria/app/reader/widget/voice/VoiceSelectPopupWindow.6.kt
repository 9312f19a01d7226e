package com.solviria.app.reader.widget.voice

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.core.view.ViewCompat
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.asFlow
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.reader.R
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.tts.TtsViewModel
import com.solviria.app.reader.tts.multirole.CalveViaEvent
import com.solviria.app.reader.tts.offline.OfflineTtsDownloadCoordinator
import com.solviria.app.reader.tts.offline.OfflineTtsDownloadRun
import com.solviria.app.reader.tts.offline.OfflineVoiceAssetStore
import com.solviria.app.reader.tts.offline.guideShownKey
import com.solviria.app.reader.tts.offline.offlineTtsDataStore
import com.solviria.app.reader.widget.BasePopupWindow
import com.solviria.app.reader.widget.GroupHeaderDecoration
import com.solviria.app.reader.widget.NightModeListener
import com.solviria.app.reader.widget.MultiRoleDialogueVoiceItem
import com.solviria.app.resource.R as ResourceR
import com.skydoves.balloon.Balloon
import app.reader.databinding.VoiceFilterBinding
import app.tts.filter.VoiceFilterSelection
import logging.Log
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.min
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@SuppressLint("ClickableViewAccessibility")
class VoiceSelectPopupWindow(
    private var activity: Activity,
    private val readerViewModel: ReaderViewModel,
    private val intentLauncher: ActivityResultLauncher<Intent>,
    ttsViewModelLazy: Lazy<TtsViewModel?>,
    coordinatorLazy: Lazy<OfflineTtsDownloadCoordinator>,
    assetStoreLazy: Lazy<OfflineVoiceAssetStore>,
    private val voiceSelectListener: OnVoiceSelectListener
) : BasePopupWindow(), NightModeListener {

    companion object

    interface OnVoiceSelectListener {
        fun onVoiceSelected(voiceItem: VoiceItem)
    }

    // ---------------- Popup state ----------------
    private var dialog: Dialog? = null
    private lateinit var voiceAdapter: VoiceAdapter
    private var filterView: GroupHeaderDecoration? = null

    private var tipBalloon: Balloon? = null
    private var binding: VoiceFilterBinding? = null
    private var filterSheet: VoiceFilterBottomSheet? = null
    private var downloadScope: LanguageFilterBottomSheet? = null
    private var downloadRun: OfflineTtsDownloadRun? = null
    private var offlineMode = false
    private var contentTab: VoiceAdapter.ContentTab? = null

    // Guard against duplicate auto-show
    private var guideShown = false
    private var configJob: Job? = null
    private var filterJob: Job? = null
    private var downloadJob: Job? = null
    private var offlinePanelJob: Job? = null
    private var offlineModelJob: Job? = null

    // Download coordination collaborators.
    private val coordinator: OfflineTtsDownloadCoordinator by coordinatorLazy
    private var refreshJob: Job? = null
    private val assetStore: OfflineVoiceAssetStore by assetStoreLazy
    private val ttsViewModel: TtsViewModel? by ttsViewModelLazy
    private var downloadedPlaybackIds: Set<String>? = null
    private var favoriteVoiceIds: Set<String> = emptySet()
    private var guideJob: Job? = null

    private fun showOfflineModelFailedToast() {
        ToastUtils.o().setGravity(Gravity.CENTER, 0, 0).s(ResourceR.string.str_offline_tts_model_failed)
    }

    private fun showOfflineResourceUnavailableToast() {
        Log.i("VoiceSelectPopupWindow", "Offline TTS action blocked: PDF resource restriction")
        ToastUtils.x(ResourceR.string.str_offline_tts_resource_unavailable)
    }

    private fun dismissTipBalloon() {
        tipBalloon?.dismiss()
    }

    private fun showOfflineGuideIfNeeded() {
        // Cheap in-memory check first, so repeat calls skip the coroutine and the DataStore read
        // entirely.
        if (!checkOfflineAvailability() || guideShown) return
        lifecycleScope.launch {
            try {
                // Reads the persisted flag once, so a guide acknowledged in an earlier popup
                // session is not shown again after the in-memory flag resets.
                val alreadyShown = getHostActivity()
                    .offlineTtsDataStore
                    .data
                    .first()[guideShownKey] == true
                // The popup may have closed or another launch may have shown the guide while the
                // DataStore read suspended, so every condition is checked again before any dialog
                // is created.
                if (alreadyShown || !isPopupShowing() || guideShown) {
                    return@launch
                }

                val guideDialog = Dialog(getHostActivity())
                guideDialog.setContentView(R.layout.dialog_offline_tts_guide)
                guideDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
                guideDialog.findViewById<View>(R.id.btn_offline_tts_guide_acknowledge).setOnClickListener {
                    guideDialog.dismiss()
                }
                // Keeps a reference to the guide dialog so the popup can reach it later.
                dialog = guideDialog
                // The layout is set after show(), because the dialog window applies its own size
                // when shown and would replace an earlier setLayout.
                guideDialog.show()
                val metrics = getHostActivity().resources.displayMetrics
                // Sized from the shorter screen side so the width stays the same in both
                // orientations, e.g. 1080x2400 gives 810 px.
                val target = (min(metrics.widthPixels, metrics.heightPixels) * 0.75f).toInt()
                guideDialog.window?.setLayout(target, ViewGroup.LayoutParams.WRAP_CONTENT)
                // The in-memory flag is set before the suspending edit, so a second launch that
                // resumes meanwhile already sees it.
                guideShown = true
                getHostActivity().offlineTtsDataStore.edit { it[guideShownKey] = true }
                Log.i("VoiceSelectPopupWindow", "Offline voice introduction shown")
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                Log.e("VoiceSelectPopupWindow", "Offline voice introduction failed: ${cause.javaClass.simpleName}", cause)
            }
        }
    }

    private fun initView() {
        val binding = this.binding ?: return
        binding.ivClose.throttleClick { onDismissClick(it) }
        registerCloseView(binding.ivClose)
        binding.btnLanguage.throttleClick { onLanguageSelectorClick(it) }
        binding.moreFilters.throttleClick { onSettingsClick(it) }
        // Assumes the host activity is a LifecycleOwner; the cast throws otherwise.
        val adapter = VoiceAdapter(ttsViewModel, getHostActivity() as LifecycleOwner, readerViewModel)
        // In native mode the adapter starts with offline voices restricted.
        adapter.setOfflineRestricted(ttsViewModel?.isNativeMode() == true)
        adapter.setRestrictedClickListener(::onRestrictedVoiceClick)
        adapter.setPopupListener(voiceSelectListener)
        adapter.setActionClickListener(::handleVoiceItemClick)
        adapter.setOfflineVoiceClickListener(::setOfflineVoice)
        adapter.setPreviewListener(::onVoicePreview)
        adapter.setVoiceClickListener { item -> toggleFavoriteVoice(item) }
        adapter.setPanelListener(object : VoiceAdapter.MultiRoleListener {
            override fun onMoreClick(item: MultiRoleDialogueVoiceItem, anchor: View) {
                dispatchItemClick(anchor, item)
            }

            override fun onEvent(event: CalveViaEvent) {
                Log.i("VoiceSelectPopupWindow", "onEvent: ${event::class.simpleName}")
                ttsViewModel?.handleVoicePanelEvent(event)
                if (event is CalveViaEvent.OpenConfigClick) {
                    handleOpenConfigClick(event)
                }
            }
        })
        voiceAdapter = adapter
        binding.recyclerVoices.layoutManager = LinearLayoutManager(getHostActivity())
        binding.recyclerVoices.adapter = voiceAdapter
        binding.tabRecent.throttleClick { setContentTab(VoiceAdapter.ContentTab.RECENT) }
        binding.tabFavorite.throttleClick { setContentTab(VoiceAdapter.ContentTab.FAVORITE) }
        binding.tabClone.throttleClick { setContentTab(VoiceAdapter.ContentTab.CLONE) }
        binding.tabMultiRole.throttleClick { onMultiRoleTabClick(it) }
        listOf(
            binding.btnPro,
            binding.tabRecent,
            binding.tabFavorite,
            binding.tabClone,
            binding.tabMultiRole,
            binding.btnBasic,
            binding.btnLanguage,
            binding.moreFilters
        ).forEach { installAccessibilityDelegate(it) }

        // Filters button
        binding.moreFilters.contentDescription = getHostActivity().getString(R.string.str_a11y_more_voice_filters)
        ViewCompat.setAccessibilityDelegate(binding.recyclerVoices, VoiceListAccessibilityDelegate(binding.recyclerVoices))

        // Entry visibility depends on scene tags being present and enabled; a missing view model
        // or value counts as not enabled.
        val hasSceneTags = ttsViewModel?.getSceneTagIds()?.value?.isEnabled() == true
        updateEntryVisibility(hasSceneTags)
        (binding.recyclerVoices.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
        // The group-header decoration reads from the same adapter that backs the list.
        filterView = GroupHeaderDecoration(voiceAdapter)
        binding.recyclerVoices.addItemDecoration(filterView!!)
        binding.btnInstallVoice.throttleClick { onSingleRoleTabClick(it) }
    }

    private fun showVoiceFilterBottomSheet() {
        val ttsViewModel = this.ttsViewModel ?: return
        // Only one filter sheet is kept open; a previous one is dismissed before the new one is
        // built.
        filterSheet?.dismiss()
        val tags = ttsViewModel.getRemoteVoiceTags()
        // Declared before the sheet exists so the dismiss lambda can capture it; it is assigned
        // right after construction.
        var newFilterSheet: VoiceFilterBottomSheet? = null
        val sheet = VoiceFilterBottomSheet(
            activity = getHostActivity(),
            selection = ttsViewModel.getCurrentSelection().value,
            voiceTags = tags.textureTags,
            sceneTags = tags.sceneTags,
            onTextureTagIdChanged = { ttsViewModel.updateTextureTagIdFilter(it) },
            onSceneTagsChanged = { ttsViewModel.updateSceneTagsFilter(it) },
            onDismissListener = {
                if (filterSheet === newFilterSheet) {
                    filterSheet = null
                }
            }
        )
        newFilterSheet = sheet
        filterSheet = sheet
        sheet.show()
    }

    private fun showVoiceLanguageFilterBottomSheet() {
        val ttsViewModel = this.ttsViewModel ?: return
        downloadScope?.dismiss()
        // Any collector from an earlier sheet is stopped before the new sheet starts its own.
        configJob?.cancel()
        var languageSheet: LanguageFilterBottomSheet? = null
        val sheet = LanguageFilterBottomSheet(
            activity = getHostActivity(),
            languages = emptyList(),
            currentLanguage = ttsViewModel.getLocaleFlow().value,
            onLanguageSelected = { locale ->
                val previous = ttsViewModel.getLocaleFlow().value
                val languageChanged = previous?.language.equals(locale.language, ignoreCase = true).not()
                ttsViewModel.selectLocale(locale)
                if (languageChanged) {
                    // Filter choices made for one language are reset to defaults when the language
                    // changes.
                    ttsViewModel.updateSelection(VoiceFilterSelection())
                }
            },
            onDismissListener = {
                if (downloadScope === languageSheet) {
                    downloadScope = null
                    configJob?.cancel()
                    configJob = null
                }
            }
        )
        languageSheet = sheet
        downloadScope = sheet
        sheet.show()
        // collectLatest drops an unfinished update when a newer locale list or selection arrives,
        // so the sheet shows only the latest pair.
        configJob = lifecycleScope.launch {
            combine(
                ttsViewModel.getLocalesByFilter()
                    .asFlow()
                    .filterNotNull(),
                ttsViewModel.getLocaleFlow(), ::Pair
            ).collectLatest { (locales, selected) ->
                sheet.update(locales ?: return@collectLatest, selected)
            }
        }
    }

    /**
     * An already-favorited voice asks for confirmation before removal; adding a favorite happens
     * directly.
     */
    private fun toggleFavoriteVoice(voiceItem: VoiceItem.BaseVoiceItem) {
        val voiceId = voiceItem.voiceId
        if (favoriteVoiceIds.contains(voiceId)) {
            showUnfavoriteConfirmDialog(voiceItem)
        } else {
            updateFavorite(voiceItem, true)
        }
    }
}
