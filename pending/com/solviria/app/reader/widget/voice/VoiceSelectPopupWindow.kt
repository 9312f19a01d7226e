package com.solviria.app.reader.widget.voice

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.doOnAttach
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.preference.ReaderPreference
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class VoiceSelectPopupWindow @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr, defStyleRes) {

    override fun onFinishInflate() {
        applyInsets()
        // Each observer collects a never-ending flow, so each runs in its own coroutine
        doOnAttach { view ->
            val scope = view.findViewTreeLifecycleOwner()?.lifecycleScope ?: return@doOnAttach
            scope.launch { observeRecentVoices() }
            scope.launch { observeAllVoices() }
            scope.launch { observeVoices() }
            scope.launch { observeVoiceList() }
            scope.launch { observeTtsSettings() }
        }
        // The super call runs after the observers are registered; doOnAttach may run its block at
        // once if the view is already attached.
        super.onFinishInflate()
    }

    /**
     * 监听 TTS 设置变化，并同步到 Prefs 的 ttsSettings。
     */
    private suspend fun observeTtsSettings() {
        // A null view model leaves this observer finished at once, and settings are never copied
        // into Prefs.
        ttsViewModel?.ttsSettingsState?.collect { settings ->
            Prefs.ttsSettings = settings
        }
    }

    private suspend fun observeVoiceList() {
        ttsViewModel?.voiceListFlow?.collect { voiceList ->
            voiceAdapter.setVoices(voiceList)
            // The whole list is redrawn, since setVoices may replace every item.
            voiceAdapter.notifyDataSetChanged()
            refreshLayout()
        }
    }

    private suspend fun observeVoices() {
        ttsViewModel?.voices?.collect { voiceList ->
            voiceAdapter.setRecommendedVoices(voiceList)
            voiceAdapter.notifyRecentHeader()
        }
    }

    private suspend fun observeRecentVoices() {
        val model = ttsViewModel ?: return
        val favoriteVoices =
            combine(
                ReaderPreference.recentVoiceIdsFlow(),
                model.allVoices,
                model.offlineVoices
            ) { voiceIds, allVoices, offlineVoices ->
                val mergedVoices = allVoices + offlineVoices
                // An id present in both lists maps to the offline entry, because associateBy keeps
                // the last match and offline voices come after the online ones.
                val voiceMap = mergedVoices.filterIsInstance<VoiceItem.BaseVoiceItem>()
                    .associateBy { it.voiceId }
                // Keeps the order of the stored recent ids; ids with no matching base voice in
                // either list are dropped.
                voiceIds.mapNotNull { id -> voiceMap[id] }
            }

        // The combined flow re-emits whenever any of its three sources changes, so downloads are
        // started only when the resulting id set actually differs, not on every emission.
        favoriteVoices.collect { voiceList ->
            val newFavoriteIds = voiceList.mapTo(LinkedHashSet()) { it.voiceId }
            val favoriteIdsChanged = selectedVoiceIds != newFavoriteIds

            if (favoriteIdsChanged) {
                selectedVoiceIds = newFavoriteIds
                if (offlineModeEnabled) {
                    downloadSelectedVoices()
                }
            }

            voiceAdapter.setRecentVoices(voiceList)
            voiceAdapter.notifyTabChanged(VoiceAdapter.ContentTab.RECENT)
            refreshPanelAfterPrefetch()
            refreshLayout()
        }
    }

    private suspend fun observeAllVoices() {
        ttsViewModel?.allVoices?.collect { voiceList ->
            voiceAdapter.setPlanVoices(voiceList)
        }
    }
}
