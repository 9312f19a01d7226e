/*
 * Drives the voice picker list: one RecyclerView adapter whose rows are a cached list of header
 * view types (fixedViewTypes), then the current tab's voice rows, with an optional offline system
 * header inserted among the voice-list rows. getItemCount, getItemViewType, toVoiceIndex and
 * indexOfVoice all rely on that same layout, so updateHeaderRows must run before any notify that
 * follows a change to the tab, the offline flags, the clone voices or the multi-role state.
 * Setters store shared state and then refresh either the whole list or single rows. Offline
 * preview updates use a private payload so that only progress rings redraw. Clicks and panel
 * events leave through listeners the host registers.
 */
package com.solviria.app.reader.widget.voice

import app.event.ClickEvent
import app.event.ShowEvent
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.isVisible
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.utils.GlideImageLoader
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.network.response.RemoteVoice
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.model.ui.VoiceItemType
import com.solviria.app.reader.data.multirole.model.MultiRoleParseStatus
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import com.solviria.app.reader.tts.multirole.CalveViaEvent
import com.solviria.app.reader.tts.multirole.CalveViaParsingStage
import com.solviria.app.reader.tts.offline.OfflineVoiceManager
import com.solviria.app.reader.utils.LocaleCoverHelper
import com.solviria.app.reader.widget.MultiRoleDialogueVoiceAdapter
import com.solviria.app.reader.widget.MultiRoleDialogueVoiceItem
import com.solviria.app.reader.widget.MyVoicesAdapter
import com.solviria.app.reader.widget.RecentVoiceAdapter
import com.solviria.app.reader.widget.RecommendVoiceAdapter
import com.solviria.app.reader.widget.SpacingItemDecoration
import com.solviria.feature.valnetro.api.ValneTroParams
import app.image.source.ImageResource
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import calvevia.PanelState
import calvevia.MultiRoleSelection
import app.service.locator.ServiceLocator
import app.valnetro.myvoice.ValneTroService
import java.util.Locale

/**
 * stateProvider may be null, and every use goes through a safe call, so in that case a voice row
 * never counts as playing. lifecycleOwner provides the scope for the playing collectors launched
 * in VoiceViewHolder.bind, and it is also handed to the nested adapters and to the clone dialog.
 */
internal class VoiceAdapter(
    private val stateProvider: TtsMenuStateListener?,
    private val lifecycleOwner: LifecycleOwner,
    private val baseViewModel: BaseViewModel
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Voices for the VOICE_LIST tab. currentVoices puts the offline voices ahead of them, and
     * offlineSectionRow inserts its header only when this list holds at least one LocalVoiceItem.
     */
    private var voices: List<VoiceItem> = emptyList()
    internal var recentVoices: List<VoiceItem> = emptyList()
    /**
     * Kept in display order. updateFavorite puts a newly favorited voice first.
     */
    internal var favoriteVoices: List<VoiceItem> = emptyList()
    /**
     * Never rendered as top-level rows. In the CLONE tab they feed the nested list in
     * CloneVoiceViewHolder, and an empty list makes the tab show the guide header instead.
     */
    private var cloneVoices: List<VoiceItem> = emptyList()
    /**
     * Picks both the source list in currentVoices and the header set in updateHeaderRows.
     */
    private var contentTab: ContentTab = ContentTab.VOICE_LIST
    /**
     * Toggled by setOfflineSectionSelected. It gates the offline model header, the offline voice
     * rows and the offline system header, all only in VOICE_LIST.
     */
    private var offlineEnabled: Boolean = false
    /**
     * Equality of this data class lets setOfflineModelRow skip identical updates. Its layout also
     * decides whether offline voices are listed at all.
     */
    internal var offlineModelRow: OfflineModelRow? = null
    private var offlineVoices: List<VoiceItem.OfflineVoiceItem> = emptyList()
    /**
     * Keyed by offline voice id. A voice without an entry is treated as not selectable and gets no
     * action button.
     */
    private var offlineVoiceStates: Map<String, OfflineVoiceRowState> = emptyMap()
    private var recommendedVoices: List<VoiceItem> = emptyList()
    /**
     * Header view types that fill positions 0 until size, ahead of all voice rows. This is derived
     * state: it is rebuilt only by updateHeaderRows.
     */
    private var fixedViewTypes: List<Int> = emptyList()
    /**
     * Only read by toPlanItem, so setPlanVoices refreshes just the multi-role plan row.
     */
    private var planVoices: List<VoiceItem> = emptyList()
    /**
     * One-shot flag. CloneVoiceGuideViewHolder.bindGuide clears it after posting accessibility
     * focus to the empty-state description.
     */
    private var focusCreateButton = false

    /**
     * A SingleVoice value marks voice rows as selected by id. A MultiRolePlan value marks plans as
     * selected in the dialogue row.
     */
    private var selection: MultiRoleSelection = MultiRoleSelection.None

    fun getCloneVoices(): List<VoiceItem> {
        return cloneVoices
    }

    fun getVoices(): List<VoiceItem> = voices

    /** Any voice row of the current tab, or the offline model row, is there to show. */
    fun hasAnyVoice(): Boolean = currentVoices().isNotEmpty() || offlineModelRow != null

    /**
     * The early return avoids a full rebind when the same tab is chosen again.
     */
    fun setContentTab(tab: ContentTab) {
        if (contentTab == tab) return
        contentTab = tab
        //克隆音色为空时焦点跳转到空克隆引导
        focusCreateButton =
            tab == ContentTab.CLONE && cloneVoices.isEmpty()
        // Headers are rebuilt before notifying, so getItemCount and getItemViewType already see
        // the new tab's layout when the list rebinds.
        updateHeaderRows()
        notifyDataSetChanged()
    }

    /**
     * 当前标签页为 [tab] 时刷新列表
     */
    fun refreshTab(tab: ContentTab) {
        // Other tabs are not shown, so their rows are rebuilt on the next setContentTab anyway.
        if (contentTab == tab) {
            notifyDataSetChanged()
        }
    }

    fun setSelection(selection: MultiRoleSelection) {
        // Equal selections are skipped, because any change triggers a full rebind of every row.
        if (this.selection == selection) {
            return
        }
        this.selection = selection
        notifyDataSetChanged()
    }

    fun setPlanVoices(voices: List<VoiceItem>) {
        planVoices = voices
        // multiRoleDialogueRow is -1 outside the MULTI_ROLE tab or while the panel is disabled,
        // and then no row is notified.
        val planRow = multiRoleDialogueRow()
        if (planRow >= 0) notifyItemChanged(planRow)
    }

    /**
     * 我的克隆音色
     */
    fun setCloneVoices(value: List<VoiceItem>) {
        // updateHeaderRows switches the CLONE tab between the guide and the list header, but
        // nothing is notified here. Visible rows pick up the new list on the next bind.
        cloneVoices = value
        updateHeaderRows()
    }

    /**
     * 更新最近音色
     */
    fun setRecentVoices(value: List<VoiceItem>) {
        // Only stored. RecentViewHolder reads it when it binds, so the caller needs a later
        // notify, for example notifyRecentHeaderChanged, before it shows.
        recentVoices = value
    }

    /**
     * 更新推荐音色
     */
    fun setRecommendedVoices(value: List<VoiceItem>) {
        recommendedVoices = value
    }

    private var recommendVisible = true

    /**
     * 推荐音色显示控制
     */
    fun setRecommendVisible(show: Boolean) {
        // Read by RecentViewHolder.bindRecent together with the emptiness of recommendedVoices.
        recommendVisible = show
        notifyRecentChanged()
    }

    private fun notifyRecentChanged() {
        // A full refresh happens only while the RECENT tab is shown. Other tabs re-read the flag
        // when they are next bound.
        if (contentTab == ContentTab.RECENT) {
            notifyDataSetChanged()
        }
    }

    fun notifyRecentHeaderChanged() {
        // recentHeaderRow is -1 whenever fixedViewTypes holds no RECENT entry, and then nothing is
        // notified.
        val recentRow = recentHeaderRow()
        if (recentRow >= 0) notifyItemChanged(recentRow)
    }

    private var panelVisible = true

    /**
     * 无障碍描述中是否包含性别和标签
     */
    fun setPanelVisible(visible: Boolean) {
        // buildContentDescription reads this flag, so every voice row is rebound to rebuild its
        // spoken text.
        if (panelVisible == visible) return
        panelVisible = visible
        notifyDataSetChanged()
    }

    /**
     * 更新已选音色
     */
    fun setSelectedVoice(voiceItem: VoiceItem?) {
        // The previous row is looked up before selectedVoice is replaced. Otherwise the old row
        // could no longer be found and would keep its selected look.
        val previousPosition = indexOfVoice(selectedVoice)
        selectedVoice = voiceItem
        when (contentTab) {
            // These tabs are refreshed wholesale instead of row by row.
            ContentTab.RECENT, ContentTab.FAVORITE -> notifyDataSetChanged()
            else -> {
                val position = indexOfVoice(voiceItem)
                // Both the new and the old positions are refreshed. Either can be NO_POSITION when
                // the voice is not in the current tab.
                if (position != RecyclerView.NO_POSITION) notifyItemChanged(position)
                if (previousPosition != RecyclerView.NO_POSITION) notifyItemChanged(
                    previousPosition
                )
                // Header rows that embed nested lists (recent, clone) are also refreshed, because
                // they pass selectedVoiceItem() to their inner adapters when they bind.
                val recentRow = recentHeaderRow()
                if (recentRow >= 0) notifyItemChanged(recentRow)
                val cloneVoiceRow = cloneVoiceRow()
                if (cloneVoiceRow >= 0) notifyItemChanged(cloneVoiceRow)
            }
        }
    }

    /**
     * 更新音色列表
     */
    fun setVoices(value: List<VoiceItem>) {
        voices = value
        updateHeaderRows()
    }

    /**
     * @param favoriteIds 更新我已收藏音色状态
     * @param voices 我的收藏
     */
    fun setFavorites(
        favoriteIds: Set<String>,
        voices: List<VoiceItem>
    ) {
        // Replaces both the id set that drives the heart icons and the list the FAVORITE tab
        // shows, then rebinds everything.
        this.favoriteIds = favoriteIds
        favoriteVoices = voices

        notifyDataSetChanged()
    }

    /**
     * 收藏或取消收藏单个音色，收藏的音色放在列表最前
     */
    fun updateFavorite(voiceItem: VoiceItem.BaseVoiceItem, isFavorite: Boolean) {
        // Example: with favorites [A, B], favoriting C gives [C, A, B]. Favoriting A again first
        // removes A from others, giving [A, B]. Unfavoriting B gives [A]. Items that are not
        // BaseVoiceItem have a null id, so they are never filtered out.
        val voiceId = voiceItem.voiceId
        favoriteIds = if (isFavorite) favoriteIds + voiceId else favoriteIds - voiceId
        val others = favoriteVoices.filter {
            (it as? VoiceItem.BaseVoiceItem)?.voiceId != voiceId
        }
        favoriteVoices = if (isFavorite) listOf(voiceItem) + others else others
        notifyDataSetChanged()
    }

    /**
     * In VOICE_LIST, offline voices come first only while the installed-header layout is active.
     * CLONE and MULTI_ROLE contribute no voice rows, because their content lives in header rows.
     */
    private fun currentVoices(): List<VoiceItem> = when (contentTab) {
        ContentTab.VOICE_LIST -> offlineVoicesForTab() + voices
        ContentTab.RECENT -> recentVoices
        ContentTab.FAVORITE -> favoriteVoices
        ContentTab.CLONE, ContentTab.MULTI_ROLE -> emptyList()
    }

    /**
     * Maps a voice to its adapter position. Example: 1 header, 2 offline voices and the offline
     * header at row 3: the third current voice (index 2) gives 2 + 1 = 3, and since 3 lies in 0..3
     * it shifts to 4. Index 1 gives 2 and stays 2.
     */
    private fun indexOfVoice(item: VoiceItem?): Int {
        val index = currentVoices().indexOf(item)
        // indexOf uses equals, so an equal but different item resolves to the same row. A null or
        // missing item yields NO_POSITION.
        if (index < 0) return RecyclerView.NO_POSITION
        val position = index + fixedViewTypes.size
        // The range is inclusive, so a voice whose unshifted position equals the header row lands
        // just after the header. toVoiceIndex reverses this with an exclusive range.
        return position + if (offlineSectionRow() in 0..position) 1 else 0
    }

    /**
     * Each of these lookups returns -1 when that header type is absent from fixedViewTypes.
     * Callers check for >= 0 before notifying.
     */
    private fun recentHeaderRow(): Int {
        return fixedViewTypes.indexOf(ViewTypes.RECENT)
    }

    private fun cloneVoiceRow(): Int {
        return fixedViewTypes.indexOf(ViewTypes.CLONE_VOICE)
    }

    private fun multiRoleDialogueRow(): Int {
        return fixedViewTypes.indexOf(ViewTypes.MULTI_ROLE_DIALOGUE)
    }

    /**
     * The offline system header sits right after the headers and the listed offline voices.
     * Example: 1 header and 2 offline voices put it at row 3. It exists only in VOICE_LIST with
     * offline enabled and at least one LocalVoiceItem among voices.
     */
    private fun offlineSectionRow(): Int {
        if (contentTab != ContentTab.VOICE_LIST || !offlineEnabled) return RecyclerView.NO_POSITION
        return if (voices.any { it is VoiceItem.LocalVoiceItem }) fixedViewTypes.size + offlineVoicesForTab().size else RecyclerView.NO_POSITION
    }

    private fun offlineVoicesForTab(): List<VoiceItem.OfflineVoiceItem> {
        // Offline voices are listed as rows only when the model row uses the installed-header
        // layout. In the card layout, previews show inside the model row instead.
        return if (contentTab == ContentTab.VOICE_LIST && offlineEnabled && offlineModelRow?.layout == OfflineModelLayout.INSTALLED_HEADER) {
            offlineVoices
        } else {
            emptyList()
        }
    }

    /**
     * Rebuilds the cached header list from the tab, offlineEnabled, offlineModelRow, cloneVoices
     * and multiRoleUiState. It must run after any of these change and before the matching notify,
     * or positions drift.
     */
    private fun updateHeaderRows() {
        fixedViewTypes = when (contentTab) {
            ContentTab.VOICE_LIST -> when {
                // The model header appears only when offline is enabled and a row is present.
                // Either layout uses the same OFFLINE_MODEL view type.
                offlineEnabled && offlineModelRow != null -> listOf(ViewTypes.OFFLINE_MODEL)
                else -> emptyList()
            }

            ContentTab.RECENT, ContentTab.FAVORITE -> emptyList()
            // Exactly one CLONE header: the guide when there are no clone voices, otherwise the
            // list.
            ContentTab.CLONE -> when {
                cloneVoices.isEmpty() -> listOf(ViewTypes.CLONE_VOICE_GUIDE)
                else -> listOf(ViewTypes.CLONE_VOICE)
            }

            // The plan row exists only while the multi-role state reports isEnabled.
            // setCalveViaUiState rebuilds this when the flag flips.
            ContentTab.MULTI_ROLE -> if (multiRoleUiState.isEnabled) {
                listOf(ViewTypes.MULTI_ROLE_DIALOGUE)
            } else {
                emptyList()
            }
        }
    }

    /**
     * A voice shown in the model card's preview strip. A null previewSource leaves it without a
     * preview action.
     */
    data class OfflinePreviewVoice(
        val voiceId: String, val name: String, val avatarUrl: String?, val previewSource: String?
    )

    /**
     * Drives the heart icon on voice rows and is copied into the clone list adapter on each bind.
     */
    private var favoriteIds = setOf<String>()
    /**
     * Kept separately from selection. selectedVoiceItem returns it only while a SingleVoice
     * selection has the same id.
     */
    private var selectedVoice: VoiceItem? = null
    private var popupListener: VoiceSelectPopupWindow.VoiceItemListener? = null
    private var panelListener: MultiRoleListener? = null
    /**
     * Starts Hidden. isEnabled on this state decides whether the multi-role header row exists.
     */
    private var multiRoleUiState: PanelState = PanelState.Hidden()

    /**
     * While true, offline voice rows, the favorite button and the model actions route taps to
     * offlineModeListener instead of their normal actions.
     */
    private var offlineRestricted = false

    //离线资源受限时的回调
    private var offlineModeListener: (() -> Unit)? = null
    private var offlineActionListener: (() -> Unit)? = null
    private var offlineClickListener: ((String) -> Unit)? = null

    /**
     * Shared preview state, read by voice rows, the model card and the preview strip. Only
     * onPreviewStateChanged and selectOfflineVoice write it.
     */
    private var previewVoiceId: String? = null
    private var previewPlaying = false
    private var previewProgress = 0f
    private var previewListener: ((String, String) -> Unit)? = null

    /**
     * Compared by identity, so only payloads posted by this adapter trigger the progress-only
     * partial bind.
     */
    private val payloadToken = Any()

    /**
     * Nothing is notified here. Rows reflect the flag the next time they are bound.
     */
    fun setOfflineRestricted(restricted: Boolean) {
        offlineRestricted = restricted
    }

    /**
     * Records the new preview state, then refreshes only affected rows. A change of voice or of
     * playing state triggers full rebinds; a progress-only change triggers payload binds that
     * update just the ring.
     */
    fun onPreviewStateChanged(
        voiceId: String?, playing: Boolean, progress: Float
    ) {
        val oldVoiceId = previewVoiceId
        val idChanged = oldVoiceId != voiceId
        val playingChanged = idChanged || previewPlaying != playing
        val progressChanged = previewProgress != progress
        // Nothing is refreshed when neither the id, the playing state nor the progress differs.
        if (!playingChanged && !progressChanged) return
        // Progress is bucketed into tenths for logging. Example: 0.34 to 0.41 crosses from step 3
        // to step 4 and is logged, while 0.34 to 0.39 is not.
        val oldProgressStep = (previewProgress * 10).toInt()
        val newProgressStep = (progress * 10).toInt()
        val largeProgressChanged = oldProgressStep != newProgressStep
        previewVoiceId = voiceId
        previewPlaying = playing
        previewProgress = progress
        if (playingChanged || (playing && largeProgressChanged)) {
            ReaderLogger.debug(
                TAG,
                "Offline preview state: id=$voiceId, playing=$playing, progress=$progress"
            )
        }

        // Offline preview rows appear only in FAVORITE or in VOICE_LIST with offline enabled. In
        // other tabs the state is stored but no row is touched.
        if (contentTab != ContentTab.FAVORITE && !(offlineEnabled && contentTab == ContentTab.VOICE_LIST)) {
            return
        }
        // In the card layout the preview strip lives inside the model row, so that row is
        // refreshed too. A payload reaches OfflineModelViewHolder.refreshPreview.
        if (offlineModelRow?.layout == OfflineModelLayout.CARD) {
            val modelRow = fixedViewTypes.indexOf(ViewTypes.OFFLINE_MODEL)
            if (modelRow >= 0) notifyItemSafely(playingChanged, modelRow)
        }
        val selectedVoiceId = (selection as? MultiRoleSelection.SingleVoice)?.voiceId
        // The old and new ids are refreshed so that both rows redraw. When playing starts or
        // stops, the single selected voice is added, because its row also reflects playing.
        val changedIds = listOfNotNull(oldVoiceId, voiceId).distinct().let {
            if (playingChanged) it + listOfNotNull(selectedVoiceId) else it
        }.distinct()
        // Only offline voices in the current tab are matched. An unmatched id resolves through
        // indexOfVoice(null) to NO_POSITION and is skipped.
        changedIds.forEach { changedVoiceId ->
            val position = indexOfVoice(
                currentVoices().filterIsInstance<VoiceItem.OfflineVoiceItem>()
                    .firstOrNull { it.voiceId == changedVoiceId })
            if (position >= 0) notifyItemSafely(playingChanged, position)
        }
    }

    /**
     * 选中离线音色并重置试听状态
     */
    fun selectOfflineVoice(voiceId: String) {
        // Uses the same tab guard as onPreviewStateChanged. In other tabs neither the selection
        // nor the preview state changes.
        if (contentTab != ContentTab.FAVORITE && !(offlineEnabled && contentTab == ContentTab.VOICE_LIST)) {
            return
        }
        // Selecting an offline voice also makes it the preview target with playback stopped and
        // progress at zero, then rebinds every row.
        selection = MultiRoleSelection.SingleVoice(voiceId)
        previewVoiceId = voiceId
        previewPlaying = false
        previewProgress = 0f
        notifyDataSetChanged()
    }

    /**
     * true means a full rebind, used when playing state changed. false posts payloadToken, so the
     * payload overload updates only the progress.
     */
    private fun notifyItemSafely(canChangeItem: Boolean, position: Int) {
        if (canChangeItem) {
            notifyItemChanged(position)
        } else {
            notifyItemChanged(position, payloadToken)
        }
    }

    /**
     * Returns the stored voice only when it matches the current SingleVoice selection by id.
     * Otherwise it returns null, so nested lists show nothing as selected.
     */
    private fun selectedVoiceItem(): VoiceItem? {
        val selectedVoiceId = (selection as? MultiRoleSelection.SingleVoice)?.voiceId ?: return null
        val voiceItem = selectedVoice as? VoiceItem.BaseVoiceItem ?: return null
        return voiceItem.takeIf { it.voiceId == selectedVoiceId }
    }

    private var clickListener: ((VoiceItem.BaseVoiceItem) -> Unit)? = null

    /**
     * CloneVoiceViewHolder hands the value it sees at creation to its MyVoicesAdapter, so holders
     * built earlier keep the earlier listener.
     */
    fun setClickListener(listener: ((VoiceItem.BaseVoiceItem) -> Unit)?) {
        this.clickListener = listener
    }

    fun getVoiceClickListener(): ((VoiceItem.BaseVoiceItem) -> Unit)? = clickListener

    /**
     * 我的收藏音色
     */
    fun getFavoriteVoices(): List<VoiceItem> = favoriteVoices

    fun getPopupListener(): VoiceSelectPopupWindow.VoiceItemListener? = popupListener
    fun getPanelListener(): MultiRoleListener? = panelListener
    fun getOfflineActionListener(): (() -> Unit)? = offlineActionListener
    fun isOfflineRestricted(): Boolean = offlineRestricted
    fun getOfflineModeListener(): (() -> Unit)? = offlineModeListener
    fun getOfflineVoiceClickListener(): ((String) -> Unit)? = offlineClickListener
    fun getPreviewListener(): ((String, String) -> Unit)? = previewListener

    /**
     * 最近音色
     */
    fun getRecentVoices(): List<VoiceItem> = recentVoices

    /**
     * 推荐音色
     */
    fun getRecommendedVoices(): List<VoiceItem> = recommendedVoices

    /**
     * Unlike offlineSectionRow, this does not check offlineEnabled.
     */
    fun isOfflineSectionVisible(): Boolean =
        contentTab == ContentTab.VOICE_LIST && offlineModelRow != null

    fun setPopupListener(listener: VoiceSelectPopupWindow.VoiceItemListener?) {
        popupListener = listener
    }

    fun setPanelListener(listener: MultiRoleListener?) {
        panelListener = listener
    }

    /**
     * Only a flip of isEnabled changes the header set and needs a full refresh. Any other state
     * change just rebinds the existing plan row.
     */
    fun setCalveViaUiState(uiState: PanelState) {
        val oldVisible = multiRoleUiState.isEnabled
        ReaderLogger.debug(
            TAG,
            "setCalveViaUiState: state=${uiState::class.simpleName}, entryVisible=${uiState.isEnabled}, oldVisible=$oldVisible"
        )
        multiRoleUiState = uiState
        if (oldVisible != uiState.isEnabled) {
            updateHeaderRows()
            notifyDataSetChanged()
        } else {
            val planRow = fixedViewTypes.indexOf(ViewTypes.MULTI_ROLE_DIALOGUE)
            if (planRow >= 0) notifyItemChanged(planRow)
        }
    }

    fun setOfflineActionListener(listener: (() -> Unit)?) {
        offlineActionListener = listener
    }

    /**
     * Equal rows are ignored. A change rebuilds the headers, because a null row removes the header
     * and the layout decides whether offline voices are listed.
     */
    fun setOfflineModelRow(row: OfflineModelRow?) {
        if (offlineModelRow == row) return
        val oldLayout = offlineModelRow?.layout
        val newLayout = row?.layout
        if (oldLayout != newLayout) {
            ReaderLogger.debug(TAG, "Offline model layout changed: $oldLayout -> $newLayout")
        }
        offlineModelRow = row
        updateHeaderRows()
        notifyDataSetChanged()
    }

    fun setOfflineVoices(
        voices: List<VoiceItem.OfflineVoiceItem>,
        states: Map<String, OfflineVoiceRowState>
    ) {
        // Both the list and the state map are compared by equals, so repeated identical updates
        // cause no rebind.
        if (offlineVoices == voices && offlineVoiceStates == states) return
        offlineVoices = voices
        offlineVoiceStates = states
        notifyDataSetChanged()
    }

    fun setOfflineSectionSelected(selected: Boolean) {
        // This flag affects the headers, the offline rows and the offline system header, so
        // headers are rebuilt before the full refresh.
        if (offlineEnabled == selected) return
        offlineEnabled = selected
        updateHeaderRows()
        notifyDataSetChanged()
    }

    fun setOfflineModeListener(listener: (() -> Unit)?) {
        offlineModeListener = listener
    }

    fun setOfflineVoiceClickListener(listener: ((String) -> Unit)?) {
        offlineClickListener = listener
    }

    fun setPreviewListener(listener: ((String, String) -> Unit)?) {
        previewListener = listener
    }


    /**
     * Example: 1 header, 2 offline voices, 5 other voices with a local one, and offline enabled
     * give 1 + 7 + 1 = 9 rows.
     */
    override fun getItemCount(): Int =
        fixedViewTypes.size + currentVoices().size + if (offlineSectionRow() >= 0) 1 else 0

    override fun getItemViewType(position: Int): Int {
        // Checked first, because the offline header's position lies inside the voice range and
        // would otherwise resolve to a voice.
        if (position == offlineSectionRow()) return ViewTypes.OFFLINE_SYSTEM_HEADER
        if (position < fixedViewTypes.size) return fixedViewTypes[position]
        // Voice rows use the item's own type value. onCreateViewHolder maps LANG_LABEL to a label
        // holder and everything unmatched to VoiceViewHolder.
        return currentVoices()[toVoiceIndex(position)].voiceItemType.value
    }

    /**
     * Converts a position back into a currentVoices index. The exclusive range skips the offline
     * header only for positions after it. Example: with the header at 3, position 4 gives 4 - 1 -
     * 1 = 2, and position 2 gives 1.
     */
    private fun toVoiceIndex(
        position: Int
    ) = position - fixedViewTypes.size - if (offlineSectionRow() in 0 until position) 1 else 0

    /**
     * Each header type gets its own holder. Any unmatched type, including the voice item types,
     * becomes a VoiceViewHolder that keeps the popupListener set at creation time.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val viewHolder = when (viewType) {
            ViewTypes.CLONE_VOICE_GUIDE -> CloneVoiceGuideViewHolder(
                inflater.inflate(
                    R.layout.item_voice_select__clone_voice_guide, parent, false
                )
            )

            ViewTypes.RECENT -> RecentViewHolder(
                inflater.inflate(
                    R.layout.header_recent_voice, parent, false
                )
            )

            ViewTypes.CLONE_VOICE -> CloneVoiceViewHolder(
                inflater.inflate(
                    R.layout.item_voice_select__clone_voice, parent, false
                )
            )

            ViewTypes.MULTI_ROLE_DIALOGUE -> MultiRoleDialogueViewHolder(
                inflater.inflate(
                    R.layout.item_voice_multi_role_dialogue, parent, false
                )
            )

            ViewTypes.OFFLINE_MODEL -> OfflineModelViewHolder(
                inflater.inflate(
                    R.layout.item_offline_tts_model, parent, false
                )
            )

            ViewTypes.OFFLINE_SYSTEM_HEADER -> OfflineSystemHeaderViewHolder(
                inflater.inflate(
                    R.layout.item_offline_tts_system_header, parent, false
                )
            )

            VoiceItemType.LANG_LABEL.value -> LangLabelViewHolder(
                inflater.inflate(
                    R.layout.item_lang, parent, false
                )
            )

            else -> VoiceViewHolder(
                inflater.inflate(R.layout.item_voice, parent, false), popupListener
            )
        }
        // Only VoiceViewHolder rows are reported as selectable buttons. Other rows keep the
        // default node info.
        setItemAccessibilityDelegate(viewHolder.itemView, viewHolder is VoiceViewHolder)
        return viewHolder
    }

    /**
     * getOrNull and the type casts guard positions that no longer match the data. A mismatched row
     * is left unbound instead of crashing.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is RecentViewHolder -> holder.bindRecent()
            is CloneVoiceGuideViewHolder -> holder.bindGuide()
            is CloneVoiceViewHolder -> holder.bindClone()
            is MultiRoleDialogueViewHolder -> holder.bindDialogue(multiRoleUiState)
            is VoiceViewHolder -> (currentVoices().getOrNull(toVoiceIndex(position)) as? VoiceItem.BaseVoiceItem)?.let {
                holder.bind(it)
            }

            is LangLabelViewHolder -> (currentVoices().getOrNull(toVoiceIndex(position)) as? VoiceItem.LangLabelItem)?.let {
                holder.bindLocale(it.locale)
            }

            is OfflineSystemHeaderViewHolder -> holder.bindHeader()
            is OfflineModelViewHolder -> offlineModelRow?.let { holder.bindModel(it) }
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // A payload holding payloadToken updates only the preview progress. Any other holder, or
        // any other payload, falls back to the full bind through the base implementation.
        if (payloads.contains(payloadToken)) {
            when (holder) {
                is VoiceViewHolder -> holder.updateProgress(previewProgress)

                is OfflineModelViewHolder -> holder.refreshPreview()

                else -> super.onBindViewHolder(holder, position, payloads)
            }
            return
        }
        super.onBindViewHolder(holder, position, payloads)
    }

    /**
     * Makes voice rows read as buttons and mirrors host.isSelected, which VoiceViewHolder.bind
     * sets on every bind.
     */
    private fun setItemAccessibilityDelegate(view: View, isVoiceItem: Boolean) {
        ViewCompat.setAccessibilityDelegate(view, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                if (isVoiceItem) {
                    info.className = Button::class.java.name
                    info.isSelected = host.isSelected
                }
            }
        })
    }

    /**
     * Clearing the collection info stops nested horizontal or grid lists from being reported as
     * separate collections inside the outer list.
     */
    private fun setRecyclerAccessibilityDelegate(recyclerView: RecyclerView) {
        ViewCompat.setAccessibilityDelegate(recyclerView, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // 嵌套列表不作为独立集合播报
                info.setCollectionInfo(null)
            }
        })
    }

    /**
     * Shows the recent strip and the recommended grid. Each section hides itself when its list is
     * empty, and the recommended grid also hides when recommendVisible is false.
     */
    inner class RecentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val rvRecent = itemView.findViewById<RecyclerView>(R.id.recycler_recent)
        private val layoutRecent = itemView.findViewById<View>(R.id.ll_recent)
        private val rvRecommend = itemView.findViewById<RecyclerView>(R.id.recycler_recommend)
        private val layoutRecommend = itemView.findViewById<View>(R.id.ll_recommend)
        fun bindRecent() {
            if (recentVoices.isEmpty()) {
                layoutRecent.isVisible = false
            } else {
                layoutRecent.isVisible = true
                // A new adapter is built on every bind, so the nested list always reflects the
                // current recentVoices and selection without tracking diffs.
                rvRecent.adapter =
                    RecentVoiceAdapter(stateProvider, lifecycleOwner, popupListener, recentVoices)
                        .apply { setSelectedVoice(selectedVoiceItem()) }
            }

            if (recommendedVoices.isEmpty() || !recommendVisible) {
                layoutRecommend.isVisible = false
            } else {
                layoutRecommend.isVisible = true
                rvRecommend.adapter =
                    RecommendVoiceAdapter(
                        stateProvider, lifecycleOwner, popupListener, recommendedVoices
                    ).apply { setSelectedVoice(selectedVoiceItem()) }
            }
        }

        /**
         * Layout managers and decorations are set once per holder, while adapters are swapped on
         * each bind. Adding the spacing decoration in bind would stack it.
         */
        init {
            rvRecent.addItemDecoration(
                SpacingItemDecoration(
                    itemView.resources.getDimensionPixelSize(
                        com.solviria.app.core.R.dimen.dp_10
                    ), 0
                )
            )
            rvRecent.layoutManager =
                LinearLayoutManager(itemView.context).apply { orientation = LinearLayoutManager.HORIZONTAL }
            setRecyclerAccessibilityDelegate(rvRecent)
            rvRecommend.layoutManager =
                GridLayoutManager(itemView.context, 3, GridLayoutManager.VERTICAL, false)
            setRecyclerAccessibilityDelegate(rvRecommend)
        }
    }

    inner class CloneVoiceGuideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The views are looked up on each bind and the click handler is reattached. The isBanner
         * flag set to true tags the analytics event as coming from this guide.
         */
        fun bindGuide() {
            val emptyDesc = itemView.findViewById<View>(R.id.tv_clone_empty_desc)
            val button = itemView.findViewById<View>(R.id.btn_create_clone_voice)
            setCreateButtonAccessibility(button)
            button.throttleClick { openCreateVoice(itemView.context, true) }
            // The flag is consumed once. post lets the view attach and lay out before focus moves
            // to the empty description.
            if (focusCreateButton) {
                focusCreateButton = false
                emptyDesc.post { emptyDesc.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null) }
            }
        }
    }

    /**
     * Hosts the clone voice list, the create button and the clone count. One MyVoicesAdapter is
     * created per holder and refreshed on each bind.
     */
    inner class CloneVoiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var rvCloneVoices = itemView.findViewById<RecyclerView>(R.id.myVoicesRecyclerView)
        private var addCloneVoiceLayout = itemView.findViewById<View>(R.id.addCloneVoiceLayout)
        private var cloneVoiceCountLayout = itemView.findViewById<View>(R.id.clone_voice_count_layout)
        private var cloneVoiceCountTv = itemView.findViewById<TextView>(R.id.cloneVoiceCountTv)
        /**
         * Starts empty and captures popupListener and clickListener as they are when the holder is
         * created.
         */
        private var myVoicesAdapter: MyVoicesAdapter = MyVoicesAdapter(
            stateProvider, baseViewModel, lifecycleOwner, popupListener, listOf(), clickListener
        )

        fun bindClone() {
            addCloneVoiceLayout.throttleClick { openCreateVoice(itemView.context, false) }
            val maxCloneVoiceCount = ServiceLocator.getService(ValneTroService::class.java).getCloneLimit()
            ReaderLogger.debug(TAG, "bind: maxCloneVoiceCount=${maxCloneVoiceCount}")
            // Int.MAX_VALUE from the service hides the count. Any other limit shows it.
            val showCountItem = maxCloneVoiceCount != Int.MAX_VALUE
            cloneVoiceCountTv.isVisible = showCountItem
            if (showCountItem) {
                val cloneVoiceCount = itemView.context.getString(
                    com.solviria.app.resource.R.string.str_my_voice__clone_count,
                    cloneVoices.size,
                    maxCloneVoiceCount
                )
                cloneVoiceCountTv.text = cloneVoiceCount
                cloneVoiceCountLayout.contentDescription = itemView.context.getString(R.string.str_a11y_cloned_voice_count, cloneVoices.size, maxCloneVoiceCount)
            } else {
                cloneVoiceCountLayout.contentDescription = itemView.context.getString(com.solviria.app.resource.R.string.str_my_voice__my_voices)
            }
            addCloneVoiceLayout.contentDescription =
                itemView.context.getString(com.solviria.app.resource.R.string.str_my_voice__create_clone_voice)
            // Example: a limit of 3 with 2 clones keeps the create button enabled, while 3 clones
            // disable it. With the unlimited value it stays enabled.
            addCloneVoiceLayout.isEnabled =
                cloneVoices.size < maxCloneVoiceCount

            // The nested adapter is rebuilt in full with the current clones, the matching
            // selection and the favorite ids.
            myVoicesAdapter.voices = cloneVoices
            myVoicesAdapter.selectedVoice = selectedVoiceItem()
            myVoicesAdapter.favoriteIds = favoriteIds
            myVoicesAdapter.notifyDataSetChanged()
        }

        init {
            rvCloneVoices.layoutManager =
                LinearLayoutManager(itemView.context).apply { orientation = RecyclerView.VERTICAL }
            setRecyclerAccessibilityDelegate(rvCloneVoices)
            setCreateButtonAccessibility(addCloneVoiceLayout)
            rvCloneVoices.adapter = myVoicesAdapter
        }
    }

    /**
     * Logs the click as banner or list, then opens the clone method dialog with the current night
     * mode. The lambda passed to the dialog emits the limit-reached show event.
     */
    private fun openCreateVoice(context: Context, isBanner: Boolean) {
        Reader.emitAnalytics(
            ClickEvent("Voice_Click_CreateVoice", mapOf("type" to if (isBanner) "banner" else "list"))
        )
        ServiceLocator.getService(ValneTroService::class.java)
            .showCloneMethodSelectDialog(lifecycleOwner, context, ValneTroParams(isNightMode = Reader.nightModeState.value)) {
                Reader.emitAnalytics(ShowEvent("Voice_Show_VoiceLimitReached"))
            }
    }

    /**
     * Reports the view as a button. When it gains accessibility focus, it asks
     * scrollViewportToShow to scroll it clear of the list's bottom edge.
     */
    private fun setCreateButtonAccessibility(view: View) {
        ViewCompat.setAccessibilityDelegate(view, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.className = Button::class.java.name
            }

            override fun sendAccessibilityEvent(host: View, eventType: Int) {
                super.sendAccessibilityEvent(host, eventType)
                if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                    scrollViewportToShow(host)
                }
            }
        })
    }

    /**
     * 获得无障碍焦点的按钮离列表底部不足 120dp 时向上滚动
     */
    private fun scrollViewportToShow(host: View) {
        // Posted so the host's bounds are final. The loop stops at the first ancestor RecyclerView
        // that can still scroll down; if none can, nothing happens.
        host.post {
            var parent = host.parent
            var recyclerView: RecyclerView? = null
            while (parent is View) {
                if (parent is RecyclerView && parent.canScrollVertically(1)) {
                    recyclerView = parent
                    break
                }
                parent = parent.parent
            }
            recyclerView ?: return@post

            val targetBounds = Rect(0, 0, host.width, host.height)
            recyclerView.offsetDescendantRectToMyCoords(host, targetBounds)
            // Example: at density 3 the inset is 360 px. In a 2000 px list with no bottom padding,
            // visibleBottom is 1640, and a button ending at 1800 scrolls the list by 160.
            val bottomInset = (120 * host.resources.displayMetrics.density).toInt()
            val visibleBottom = recyclerView.height - recyclerView.paddingBottom - bottomInset
            val distance = targetBounds.bottom - visibleBottom
            if (distance > 0) recyclerView.scrollBy(0, distance)
        }
    }

    /**
     * Static holder for the offline system header. Binding only applies the secondary text color.
     */
    class OfflineSystemHeaderViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val title = itemView.findViewById<TextView>(R.id.tv_offline_system_header)

        fun bindHeader() {
            title.setTextColor(
                ContextCompat.getColor(
                    itemView.context, R.color.reader_color_text_2
                )
            )
        }
    }

    /**
     * Describes the offline model header. A non-null progressPercent shows the progress bar and
     * hides the card action. downloadSizeText is shown next to the action label.
     */
    data class OfflineModelRow(
        val layout: OfflineModelLayout,
        val actionText: String?,
        val actionEnabled: Boolean,
        val progressPercent: Int? = null,
        val previewVoices: List<OfflinePreviewVoice> = emptyList(),
        val downloadSizeText: String? = null
    )

    enum class OfflineModelLayout { CARD, INSTALLED_HEADER }

    /**
     * Renders either the download card or the installed header from one layout, toggling the two
     * containers by OfflineModelRow.layout.
     */
    inner class OfflineModelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val card = itemView.findViewById<View>(R.id.offline_model_card)
        private val header = itemView.findViewById<View>(R.id.offline_model_installed_header)
        private val title = itemView.findViewById<TextView>(R.id.tv_offline_model_title)
        private val installedTitle =
            itemView.findViewById<TextView>(R.id.tv_offline_model_installed_title)
        private val description = itemView.findViewById<TextView>(R.id.tv_offline_model_status)
        private val action = itemView.findViewById<View>(R.id.btn_offline_model_action)
        private val actionText = itemView.findViewById<TextView>(R.id.tv_offline_model_action)
        private val downloadSize = itemView.findViewById<TextView>(R.id.tv_offline_model_size)
        private val downloadIcon =
            itemView.findViewById<ImageView>(R.id.iv_offline_model_download)
        private val update = itemView.findViewById<TextView>(R.id.btn_offline_model_update)
        private val progress = itemView.findViewById<ProgressBar>(R.id.progress_offline_model)
        private val previewList =
            itemView.findViewById<RecyclerView>(R.id.offline_model_preview_voices)
        private val previewAdapter = OfflinePreviewAdapter()
        private var progressAnimator: ValueAnimator? = null

        init {
            previewList.layoutManager = LinearLayoutManager(
                itemView.context, LinearLayoutManager.HORIZONTAL, false
            )
            previewList.adapter = previewAdapter
            // The preview strip's width is fed to its adapter so items can be split into four
            // columns. Widths of zero or less are ignored there.
            previewList.addOnLayoutChangeListener { _, left, _, right, _, _, _, _, _ ->
                previewAdapter.setWidth(right - left)
            }
        }

        /**
         * Colors are applied first, then the container visibility, and any running progress
         * animation is cancelled before a new one may start.
         */
        fun bindModel(row: OfflineModelRow) {
            applyColors()
            val installed = row.layout == OfflineModelLayout.INSTALLED_HEADER
            card.isVisible = !installed
            header.isVisible = installed
            progressAnimator?.cancel()
            when (row.layout) {
                OfflineModelLayout.INSTALLED_HEADER -> bindButton(
                    update,
                    row.actionText,
                    row.actionEnabled,
                    true
                )

                OfflineModelLayout.CARD -> {
                    description.setText(com.solviria.app.resource.R.string.str_offline_tts_model_description)
                    // The bar animates only when it was already visible and the new value is
                    // higher. A first appearance or a drop jumps straight to the value. Example:
                    // 45 percent gives a target of 450.
                    val animate = progress.isVisible
                    progress.isVisible = row.progressPercent != null
                    val targetProgress = (row.progressPercent ?: 0) * 10
                    if (animate && row.progressPercent != null && targetProgress > progress.progress) {
                        progressAnimator = ValueAnimator.ofInt(
                            progress.progress,
                            targetProgress
                        ).apply {
                            duration = 800
                            interpolator = DecelerateInterpolator()
                            addUpdateListener {
                                progress.progress = it.animatedValue as Int
                            }
                            start()
                        }
                    } else {
                        progress.progress = targetProgress
                    }
                    progress.contentDescription =
                        row.progressPercent?.let {
                            itemView.context.getString(
                                com.solviria.app.resource.R.string.str_offline_tts_model_progress,
                                it
                            )
                        }
                    // The card action stays hidden while a download is in progress, that is while
                    // progressPercent is non-null.
                    bindAction(
                        row.actionText,
                        row.downloadSizeText,
                        row.actionEnabled,
                        row.progressPercent == null
                    )
                    previewList.isVisible = row.previewVoices.isNotEmpty()
                    previewAdapter.setVoices(
                        row.previewVoices,
                        ContextCompat.getColor(itemView.context, R.color.reader_color_text_1)
                    )
                    // Rebinds only the previews whose selected or playing state changed since the
                    // last refresh.
                    previewAdapter.refresh()
                }
            }
        }

        /**
         * Used for the installed header's update button, which is visible only with a label. The
         * restricted flag and both listeners are passed to bindRestrictedAction.
         */
        private fun bindButton(
            view: TextView, label: String?, enabled: Boolean, visible: Boolean
        ) {
            view.isVisible = visible && label != null
            view.text = label
            view.bindRestrictedAction(
                enabled,
                offlineRestricted,
                { offlineModeListener?.invoke() },
                { offlineActionListener?.invoke() })
        }

        /**
         * The spoken description joins the label and the size with a space, leaving out whichever
         * is null.
         */
        private fun bindAction(
            label: String?, sizeLabel: String?, enabled: Boolean, visible: Boolean
        ) {
            action.isVisible = visible && label != null
            actionText.text = label
            downloadSize.isVisible = sizeLabel != null
            downloadSize.text = sizeLabel
            action.contentDescription = listOfNotNull(label, sizeLabel).joinToString(" ")
            action.bindRestrictedAction(
                enabled,
                offlineRestricted,
                { offlineModeListener?.invoke() },
                { offlineActionListener?.invoke() })
        }

        /**
         * All colors and backgrounds are resolved from resources on every bind rather than once in
         * init.
         */
        private fun applyColors() {
            val context = itemView.context
            val primaryText =
                ContextCompat.getColor(context, R.color.reader_color_text_1)
            val secondaryText =
                ContextCompat.getColor(context, R.color.reader_color_text_2)
            val actionColor = ContextCompat.getColor(context, R.color.reader_text_color_dialog_btn_sel)
            card.background =
                ContextCompat.getDrawable(context, R.drawable.bg_offline_tts_model_card)
            action.background =
                ContextCompat.getDrawable(
                    context,
                    R.drawable.bg_offline_tts_download_button
                )
            downloadIcon.imageTintList =
                ColorStateList.valueOf(
                    ContextCompat.getColor(context, R.color.reader_text_color_dialog_btn_sel)
                )
            update.background =
                ContextCompat.getDrawable(context, R.drawable.bg_dialog_filter_btn)
            title.setTextColor(primaryText)
            installedTitle.setTextColor(secondaryText)
            description.setTextColor(secondaryText)
            actionText.setTextColor(actionColor)
            downloadSize.setTextColor(actionColor)
            update.setTextColor(primaryText)
            progress.progressTintList = ColorStateList.valueOf(
                ContextCompat.getColor(
                    context, R.color.reader_multi_role_parse_progress_value
                )
            )
            progress.progressBackgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(
                    context, R.color.reader_multi_role_parse_progress_track
                )
            )
        }

        /**
         * Called from the payload path. It forwards progress to the preview item being played
         * without a full rebind.
         */
        fun refreshPreview() = previewAdapter.updateProgress()
    }

    /**
     * Preview strip inside the model card. It reads previewVoiceId, previewPlaying,
     * previewProgress, previewListener and the offline restriction straight from the outer
     * adapter.
     */
    private inner class OfflinePreviewAdapter :
        RecyclerView.Adapter<OfflinePreviewViewHolder>() {
        private var voices: List<OfflinePreviewVoice> = emptyList()
        private var newTextColor = 0
        private var width = 0
        private var oldSelectedId: String? = null
        private var oldPreviewPlaying = false

        fun setVoices(newVoices: List<OfflinePreviewVoice>, newTextColor: Int) {
            // The list is copied, so later changes to the caller's list do not reach the adapter.
            // Equal voices with the same color are skipped.
            if (voices == newVoices && this.newTextColor == newTextColor) return
            voices = newVoices.toList()
            this.newTextColor = newTextColor
            notifyDataSetChanged()
        }

        fun setWidth(width: Int) {
            if (width <= 0 || this.width == width) return
            this.width = width
            notifyDataSetChanged()
        }

        fun updateProgress() {
            // Only the current preview voice gets the payload. If it is not in the strip, nothing
            // happens.
            val position = voices.indexOfFirst { it.voiceId == previewVoiceId }
            if (position >= 0) notifyItemChanged(position, payloadToken)
        }

        fun refresh() {
            // Tracks the last preview id and playing flag it notified for. When both are unchanged
            // the call does nothing, and otherwise the old and new voices are rebound.
            if (oldSelectedId == previewVoiceId && oldPreviewPlaying == previewPlaying) return
            listOfNotNull(oldSelectedId, previewVoiceId).distinct().forEach { voiceId ->
                val position = voices.indexOfFirst { it.voiceId == voiceId }
                if (position >= 0) notifyItemChanged(position)
            }
            oldSelectedId = previewVoiceId
            oldPreviewPlaying = previewPlaying
        }

        override fun getItemCount(): Int = voices.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OfflinePreviewViewHolder =
            OfflinePreviewViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_offline_tts_preview_voice, parent, false
                )
            )

        /**
         * Example: a width of 1003 gives columns of 250. Positions 3, 7 and so on take the
         * remainder and become 253. Before a width arrives, itemWidth is 0 and the layout params
         * are left alone.
         */
        override fun onBindViewHolder(holder: OfflinePreviewViewHolder, position: Int) {
            // 四列平分宽度，余数给每行最后一列
            val columnWidth = width / 4
            val extraWidth = if (position % 4 == 3) width % 4 else 0
            val itemWidth = columnWidth + extraWidth
            if (itemWidth > 0 && holder.itemView.layoutParams.width != itemWidth) {
                holder.itemView.layoutParams = holder.itemView.layoutParams.apply {
                    this.width = itemWidth
                }
            }
            val voice = voices[position]
            // Only the voice being previewed shows playing and progress. The others show 0.
            val selected = previewVoiceId == voice.voiceId
            holder.bind(
                voice = voice,
                textColor = newTextColor,
                playing = previewPlaying && selected,
                progress = if (selected) previewProgress else 0f,
                previewListener = previewListener,
                resourceRestricted = offlineRestricted,
                restrictedListener = offlineModeListener
            )
        }

        override fun onBindViewHolder(
            holder: OfflinePreviewViewHolder, position: Int, payloads: MutableList<Any>
        ) {

            // Payloads from updateProgress touch only the avatar ring. Everything else gets a full
            // bind.
            if (payloads.contains(payloadToken)) {
                holder.updateProgress(previewProgress)
                return
            }
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    /**
     * Each preview item is reported as a button for accessibility.
     */
    private class OfflinePreviewViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val name = itemView.findViewById<TextView>(R.id.tv_offline_preview_name)
        private val avatar = itemView.findViewById<VoiceAvatar>(R.id.iv_offline_preview_avatar)

        init {
            ViewCompat.setAccessibilityDelegate(itemView, object : AccessibilityDelegateCompat() {
                override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    info.className = Button::class.java.name
                }
            })
        }

        fun bind(
            voice: OfflinePreviewVoice, textColor: Int, playing: Boolean, progress: Float,
            previewListener: ((String, String) -> Unit)?, resourceRestricted: Boolean,
            restrictedListener: (() -> Unit)?
        ) {
            name.text = voice.name
            val downloaded = OfflineVoiceManager.isVoiceDownloaded(voice.voiceId)
            // Downloaded voices allow two lines for the name. Other voices allow one.
            name.maxLines = if (downloaded) 2 else 1
            name.setTextColor(textColor)
            val hasPreview = voice.previewSource != null
            itemView.contentDescription = if (hasPreview) {
                itemView.context.getString(
                    com.solviria.app.resource.R.string.str_offline_tts_voice_preview, voice.name
                )
            } else {
                voice.name
            }
            // The item is enabled only with a preview source. The action passes the voice id and
            // source to previewListener and does nothing if the listener is null.
            itemView.bindRestrictedAction(
                enabled = hasPreview,
                restricted = resourceRestricted,
                modeListener = { restrictedListener?.invoke() },
                action = {
                    voice.previewSource?.takeIf { _ -> previewListener != null }
                        ?.let { previewListener?.invoke(voice.voiceId, it) }
                })
            // Voices without a preview never show playing or progress, even when they are the
            // current preview id.
            avatar.setPlaying(hasPreview && playing)
            avatar.setProgress(if (hasPreview) progress else 0f)
            GlideImageLoader.loadImage(
                itemView.context,
                ImageResource.DrawablePath(voice.avatarUrl.orEmpty()),
                avatar.getAvatarView(),
                ImageResource.ColorSource(com.solviria.app.core.R.drawable.core_ic_default_placeholder)
            )
        }

        fun updateProgress(progress: Float) {
            avatar.setProgress(progress)
        }
    }

    /**
     * Binds one voice row: name, tags, avatar, selected and playing state, favorite toggle and
     * optional offline action. Taps go to the popup listener, click listener or offline listeners.
     */
    inner class VoiceViewHolder(
        itemView: View, private var listener: VoiceSelectPopupWindow.VoiceItemListener?
    ) : RecyclerView.ViewHolder(itemView) {
        private var voiceName: TextView = itemView.findViewById(R.id.tv_name)
        private val tagLayout = itemView.findViewById<View>(R.id.voice_tag_container)
        private val voiceTagNameList = listOf<TextView>(
            itemView.findViewById<TextView>(R.id.tv_voice_tag_first),
            itemView.findViewById<TextView>(R.id.tv_voice_tag_second),
            itemView.findViewById<TextView>(R.id.tv_voice_tag_third)
        )
        private var avatarIv: VoiceAvatar = itemView.findViewById(R.id.iv_country)
        private var selectIv = itemView.findViewById<ImageView>(R.id.iv_voice_selected)
        private var ivFavorite = itemView.findViewById<ImageView>(R.id.iv_voice_favorite)
        private val offlineAction = itemView.findViewById<TextView>(R.id.btn_offline_voice_action)

        /**
         * Jobs started while the row is selected. They run in lifecycleOwner's scope, so bind
         * cancels them to keep a recycled holder from following a previous voice.
         */
        private var playingJob: Job? = null

        private var progressJob: Job? = null
        /**
         * The last logged tenth of progress. -1 forces the first updateProgress after a bind to
         * log.
         */
        private var lastProgressStep: Int = -1

        init {
            setCreateButtonAccessibility(offlineAction)
            ivFavorite.throttleClick {
                // The item is resolved at tap time from bindingAdapterPosition. An unbound holder
                // gives NO_POSITION, and getOrNull then returns null so the tap is ignored.
                val item = currentVoices().getOrNull(toVoiceIndex(bindingAdapterPosition)) as? VoiceItem.BaseVoiceItem
                if (offlineRestricted && item is VoiceItem.OfflineVoiceItem) {
                    offlineModeListener?.invoke()
                } else if (item != null) {
                    clickListener?.invoke(item)
                }
            }
            ViewCompat.setAccessibilityDelegate(ivFavorite, object : AccessibilityDelegateCompat() {
                override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    info.className = Button::class.java.name
                }
            })
        }

        fun bind(voiceItem: VoiceItem.BaseVoiceItem) {
            // The old collectors are cancelled and the progress log step is reset before anything
            // is rebound.
            playingJob?.cancel()
            progressJob?.cancel()
            lastProgressStep = -1
            voiceName.text = voiceItem.voiceName
            val offlineVoiceItem = voiceItem as? VoiceItem.OfflineVoiceItem
            val downloaded = offlineVoiceItem?.offlineVoice?.voiceId?.let { voiceId ->
                OfflineVoiceManager.isVoiceDownloaded(voiceId)
            } == true
            voiceName.maxLines = if (downloaded) 2 else 1
            bindTags(voiceItem)
            //当前音色是否可切换
            val selectable = offlineVoiceItem?.let {
                // An offline voice is selectable only when its state entry says so, and a missing
                // entry counts as not selectable. Non-offline voices fall through to true.
                offlineVoiceStates[it.offlineVoice.voiceId]?.selectable ?: false
            }
                ?: true
            val restrictedOfflineVoice = offlineRestricted && voiceItem is VoiceItem.OfflineVoiceItem
            val enabled = !restrictedOfflineVoice && selectable
            // Only offline voices dim when disabled. The name and tags follow the avatar's alpha.
            avatarIv.alpha = if (voiceItem is VoiceItem.OfflineVoiceItem && !enabled) 0.5f else 1f
            voiceName.alpha = avatarIv.alpha
            tagLayout.alpha = avatarIv.alpha
            // Restricted offline voices open the offline mode listener. Enabled voices notify the
            // popup listener. A disabled row ignores the tap.
            itemView.throttleClick {
                when {
                    restrictedOfflineVoice -> offlineModeListener?.invoke()
                    enabled -> listener?.onVoiceSelected(voiceItem)
                }
            }
            // The action button appears only for offline voices whose state carries actionText.
            // actionEnabled defaults to false when there is no state.
            offlineAction.isVisible =
                offlineVoiceItem != null && offlineVoiceStates[offlineVoiceItem.offlineVoice.voiceId]?.actionText != null
            offlineAction.text =
                offlineVoiceItem?.let { offlineVoiceStates[it.offlineVoice.voiceId]?.actionText }
            val actionEnabled =
                offlineVoiceItem?.let { offlineVoiceStates[it.offlineVoice.voiceId]?.actionEnabled }
                    ?: false
            offlineAction.bindRestrictedAction(
                enabled = actionEnabled,
                restricted = restrictedOfflineVoice,
                modeListener = { offlineModeListener?.invoke() },
                action = {
                    offlineVoiceItem?.offlineVoice?.voiceId?.let { offlineClickListener?.invoke(it) }
                })
            // A row shows as selected only when it is enabled and its id matches the SingleVoice
            // selection. A restricted or unselectable offline voice never shows as selected.
            val selected = enabled &&
                    (selection as? MultiRoleSelection.SingleVoice)?.voiceId == voiceItem.voiceId
            itemView.isSelected = selected
            itemView.contentDescription = buildContentDescription(voiceItem)

            // Reads the current playing value once for the initial state. The collectors below
            // follow later changes.
            val playing = selected && (stateProvider?.observeVoicePlaying(voiceItem)?.value == true)
            updatePlayingState(playing, voiceItem)
            // An offline voice that is the current preview target shows the preview state on its
            // avatar instead of the selection ring.
            val voiceAvatarVisible =
                voiceItem is VoiceItem.OfflineVoiceItem && previewVoiceId == voiceItem.voiceId
            avatarIv.isSelected = selected && !voiceAvatarVisible
            selectIv.isVisible = selected
            ivFavorite.alpha = if (restrictedOfflineVoice) 0.5f else 1f
            // The heart is hidden whenever the offline action button is visible. It is only
            // offered for remote, clone and offline voices.
            ivFavorite.isVisible =
                offlineAction.visibility != View.VISIBLE && (voiceItem is VoiceItem.RemoteVoiceItem || voiceItem is VoiceItem.CloneVoiceItem || voiceItem is VoiceItem.OfflineVoiceItem)
            val isSelectedFavorite = favoriteIds.contains(voiceItem.voiceId)
            ivFavorite.contentDescription =
                itemView.context.getString(
                    if (isSelectedFavorite) R.string.str_a11y_unfavorite_voice
                    else R.string.str_a11y_favorite_voice
                )
            ivFavorite.setImageResource(if (isSelectedFavorite) R.drawable.ic_voice_favorite_selected else R.drawable.ic_voice_favorite)
            // There are three cases: the preview target shows preview playing and progress; a
            // selected row starts two collectors on observeVoicePlaying, the second of which sets
            // the avatar's playing state; any other row is reset to idle.
            if (voiceAvatarVisible) avatarIv.setPlaying(previewPlaying, previewProgress) else if (selected) {
                playingJob = lifecycleOwner.lifecycleScope.launch {
                    stateProvider?.observeVoicePlaying(voiceItem)?.collect { isPlaying ->
                        updatePlayingState(isPlaying, voiceItem)
                    }
                }
                progressJob = lifecycleOwner.lifecycleScope.launch {
                    stateProvider?.observeVoicePlaying(voiceItem)?.collect { isPlaying ->
                        avatarIv.setPlaying(isPlaying)
                    }
                }
            } else {
                playingJob?.cancel()
                progressJob?.cancel()
                avatarIv.setPlaying(false)
                avatarIv.isSelected = selected
                avatarIv.setProgress(0f)
            }

            // 展示头像
            if (voiceItem is VoiceItem.LocalVoiceItem) {
                // Local voices use a cover drawable resolved from their locale and fall back to
                // the placeholder when none exists. Other voices load remoteAvatarUrl, or an empty
                // path when it is null, with the same placeholder.
                val locale = voiceItem.locale
                val resId =
                    LocaleCoverHelper.resolveCoverRes(avatarIv.context, locale)
                if (LocaleCoverHelper.hasDrawable(avatarIv.context, resId)) {
                    avatarIv.getAvatarView().setImageDrawable(
                        ContextCompat.getDrawable(avatarIv.context, resId)
                    )
                } else {
                    avatarIv.getAvatarView().setImageResource(com.solviria.app.core.R.drawable.core_ic_default_placeholder)
                }
            } else {
                GlideImageLoader.loadImage(
                    itemView.context,
                    ImageResource.DrawablePath(voiceItem.remoteAvatarUrl.orEmpty()),
                    avatarIv.getAvatarView(),
                    ImageResource.ColorSource(com.solviria.app.core.R.drawable.core_ic_default_placeholder)
                )
            }
        }

        /**
         * Up to three tags: the first scene tag and the first two texture tags, in the three fixed
         * text views. Blank or missing tags are hidden, and the container hides when all are
         * blank.
         */
        private fun bindTags(voiceItem: VoiceItem.BaseVoiceItem) {
            val tags = if (voiceItem is VoiceItem.RemoteVoiceItem) {
                listOf(
                    voiceItem.remoteVoice.sceneTags.firstOrNull()?.tagName,
                    voiceItem.remoteVoice.textureTags.getOrNull(0)?.tagName,
                    voiceItem.remoteVoice.textureTags.getOrNull(1)?.tagName
                )
            } else {
                emptyList()
            }
            tagLayout.isVisible = tags.any { it.isNullOrBlank().not() }
            voiceTagNameList.forEachIndexed { index, textView ->
                val tagName = tags.getOrNull(index)
                textView.isVisible = tagName.isNullOrBlank().not()
                if (tagName.isNullOrBlank().not()) textView.text = tagName
            }
        }

        /**
         * Example: a remote voice with gender "female", two texture tags and one scene tag reads
         * as the name, the localized female label, both texture tags and the scene tag, joined by
         * ", ". Extra details are added only while panelVisible is true, and blank parts are
         * dropped.
         */
        private fun buildContentDescription(voiceItem: VoiceItem.BaseVoiceItem): String {
            val parts = mutableListOf(voiceItem.voiceName)
            if (panelVisible && voiceItem is VoiceItem.RemoteVoiceItem) {
                val remoteVoice: RemoteVoice = voiceItem.remoteVoice
                val gender = when {
                    // Gender is matched case-insensitively. Values other than male and female are
                    // spoken as given.
                    remoteVoice.gender.equals("male", ignoreCase = true) -> itemView.context.getString(com.solviria.app.resource.R.string.str_reader_male)
                    remoteVoice.gender.equals("female", ignoreCase = true) -> itemView.context.getString(
                        com.solviria.app.resource.R.string.str_reader_female
                    )

                    else -> remoteVoice.gender
                }
                parts.add(gender)
                parts.addAll(remoteVoice.textureTags.take(2).map { it.tagName.orEmpty() })
                remoteVoice.sceneTags.firstOrNull()?.tagName?.let { parts.add(it) }
            }
            return parts.filter { !it.isBlank() }.joinToString(", ")
        }

        private fun updatePlayingState(
            isPlaying: Boolean, voiceItem: VoiceItem.BaseVoiceItem
        ) {

        }

        /**
         * Always updates the ring, but logs only when progress enters a new tenth.
         */
        fun updateProgress(progress: Float) {
            val currentStep = (progress * 10).toInt()
            if (currentStep != lastProgressStep) {
                lastProgressStep = currentStep
                ReaderLogger.debug(
                    TAG, "Offline preview ring: position=$bindingAdapterPosition, progress=$progress"
                )
            }
            avatarIv.setProgress(progress)
        }

    }

    /**
     * Shows the locale's name in its own language. A null locale leaves the previous text in
     * place.
     */
    class LangLabelViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        private val tvLang: TextView = itemView.findViewById(R.id.tv_lang)

        fun bindLocale(locale: Locale?) {
            locale?.let {
                tvLang.text = it.getDisplayName(it)
            }
        }
    }

    /**
     * Renders the multi-role panel: either the enable or retry card, or the plan list with its
     * count and add-role entry. During parsing it shows animated progress and coordinates
     * accessibility focus and announcements.
     */
    inner class MultiRoleDialogueViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val layoutAddRole = itemView.findViewById<View>(R.id.addRoleVoiceLayout)

        private val multiRoleDialogueCountLayout =
            itemView.findViewById<View>(R.id.multi_role_dialogue_count_layout)
        private val cardLayout = itemView.findViewById<View>(R.id.multi_role_dialogue_card)
        private val tvAvailableHeader =
            itemView.findViewById<View>(R.id.multi_role_dialogue_available_header)
        private val tvSystemVoiceListRv =
            itemView.findViewById<RecyclerView>(R.id.multi_role_dialogue_voice_list)
        private val tvPlanCount =
            itemView.findViewById<TextView>(R.id.tv_multi_role_dialogue_plan_count)
        private val tvDesc = itemView.findViewById<TextView>(R.id.tv_multi_role_dialogue_desc)
        private val tvLoading =
            itemView.findViewById<TextView>(R.id.tv_multi_role_dialogue_loading)
        private val btnStart =
            itemView.findViewById<TextView>(R.id.btn_multi_role_dialogue_start)
        private val progressRing =
            itemView.findViewById<ContentLoadingProgressBar>(R.id.pb_multi_role_dialogue_loading)
        /**
         * The apply block wires the RecyclerView while the property is initialised, so
         * tvSystemVoiceListRv must stay declared above this property.
         */
        private val voicePlanAdapter =
            MultiRoleDialogueVoiceAdapter(emptyList(), stateProvider, lifecycleOwner,
                    { item -> onPlanSelected(item) },
                    { item, anchor -> onPlanMore(item, anchor) }).apply {
            tvSystemVoiceListRv.layoutManager =
                LinearLayoutManager(itemView.context, RecyclerView.VERTICAL, false)
            tvSystemVoiceListRv.adapter = this
        }
        /**
         * displayedProgress is the value the text, the ring and the accessibility state report.
         * progressEndAnnouncedValue remembers that 100 was announced, so completion is spoken once
         * per focus.
         */
        private var progressAnimator: ValueAnimator? = null
        private var displayedProgress = 0
        private var progressEndAnnouncedValue: Int? = null

        private fun onPlanSelected(item: MultiRoleDialogueVoiceItem) {
            val planType = item.planType
            val planId = item.planId
            // Plans without a type, or with a blank id, are ignored instead of sending a
            // SelectPlan event.
            if (planType != null && !planId.isNullOrBlank()) {
                panelListener?.onEvent(
                    CalveViaEvent.SelectPlan(
                        planType, planId
                    )
                )
            }
        }

        private fun onPlanMore(item: MultiRoleDialogueVoiceItem, anchor: View) {
            panelListener?.onPlanMore(item, anchor)
        }

        init {
            setButtonAccessibility(btnStart)
            setButtonAccessibility(layoutAddRole)
            ViewCompat.setAccessibilityDelegate(progressRing, object : AccessibilityDelegateCompat() {
                override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    // The ring reports the displayed percentage as its state, so screen readers
                    // read the animated value.
                    info.stateDescription = itemView.context.getString(
                        com.solviria.app.resource.R.string.str_voice_multi_role_dialogue_loading, displayedProgress
                    )
                }

                override fun sendAccessibilityEvent(host: View, eventType: Int) {
                    super.sendAccessibilityEvent(host, eventType)
                    if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                        // Regaining focus clears the announced marker, allowing the completion
                        // message to be spoken again.
                        progressEndAnnouncedValue = null
                    }
                }
            })
            layoutAddRole.throttleClick {
                panelListener?.onEvent(
                    CalveViaEvent.OpenConfigClick(
                        CalveViaEvent.ConfigMode.CREATE, MultiRolePlanType.ROLES
                    )
                )
            }
        }

        fun bindDialogue(uiState: PanelState) {
            val stateName = uiState::class.simpleName
            val selectedId = (selection as? MultiRoleSelection.MultiRolePlan)?.planId
            ReaderLogger.debug(
                TAG,
                "MultiRoleDialogueViewHolder.bind: state=$stateName, selectedPlan=$selectedId, smart=${uiState.smartPlan != null}, customCount=${uiState.customPlans.size}"
            )
            val plans = buildVoicePlanItems(uiState)
            // The plan adapter is replaced and rebound only when the rebuilt list differs by
            // equals.
            if (voicePlanAdapter.items != plans) {
                voicePlanAdapter.items = plans
                voicePlanAdapter.notifyDataSetChanged()
            }
            applyState(uiState)
            // The handler is reattached on each bind and captures this bind's state: an Error
            // state sends RetryClick, and any other state sends EnableClick.
            btnStart.throttleClick {
                val event = when (uiState) {
                    is PanelState.Error -> CalveViaEvent.RetryClick
                    else -> CalveViaEvent.EnableClick
                }
                ReaderLogger.info(
                    TAG,
                    "multi role start/retry clicked: event=${event::class.simpleName}"
                )
                panelListener?.onEvent(event)
            }
        }

        private fun buildVoicePlanItems(uiState: PanelState): List<MultiRoleDialogueVoiceItem> {
            val selectedId = (selection as? MultiRoleSelection.MultiRolePlan)?.planId
            val items = buildList {
                // The smart plan, when present, comes first, followed by the custom plans in
                // order. Each is marked selected when its id matches the MultiRolePlan selection.
                uiState.smartPlan?.let { add(it.toPlanItem(selectedId)) }
                uiState.customPlans.forEach { add(it.toPlanItem(selectedId)) }
            }
            ReaderLogger.debug(
                TAG,
                "buildVoicePlanItems: selectedId=$selectedId, itemCount=${items.size}"
            )
            return items
        }

        /**
         * The last flag marks custom plans. The avatar sources come from VoiceAvatarResolver with
         * the current planVoices.
         */
        private fun MultiRoleVoicePlanSummary.toPlanItem(selectedId: String?): MultiRoleDialogueVoiceItem =
            MultiRoleDialogueVoiceItem(
                planType,
                planId,
                name,
                VoiceAvatarResolver.resolveSources(this, planVoices),
                selectedId == planId,
                planType == MultiRolePlanType.CUSTOM
            )

        private fun setButtonAccessibility(view: View) {
            ViewCompat.setAccessibilityDelegate(view, object : AccessibilityDelegateCompat() {
                override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    info.className = Button::class.java.name
                }
            })
        }

        private fun applyState(uiState: PanelState) {
            val loading = uiState is PanelState.Parsing
            val smartAvailable = uiState is PanelState.SmartAvailable
            val fullAvailable = uiState is PanelState.FullAvailable
            // This local panelVisible means a plan list is available. It shadows the adapter's
            // accessibility panelVisible field.
            val panelVisible = smartAvailable || fullAvailable
            // Read before tvLoading's visibility is updated below, so it reflects whether the
            // previous bind was already loading.
            val wasLoading = tvLoading.isVisible
            // The label switches to retry when the source status is FAILED. The content
            // description uses that label only in the Error state.
            val primaryActionRes =
                if (uiState.sourceStatus == MultiRoleParseStatus.FAILED) com.solviria.app.resource.R.string.str_multi_role_retry else com.solviria.app.resource.R.string.str_voice_multi_role_dialogue_start
            multiRoleDialogueCountLayout.isVisible = panelVisible
            cardLayout.isVisible = !panelVisible
            tvSystemVoiceListRv.isVisible = panelVisible
            // A negative limit counts as 0. Example: a limit of 3, 2 custom plans and a smart plan
            // show a count of 3 out of 4, with the add entry visible because 2 < 3.
            val maxSelectableVoices = uiState.customPlanLimit.coerceAtLeast(0)
            tvAvailableHeader.isVisible =
                panelVisible && uiState.customPlans.size < maxSelectableVoices
            val totalPlanCount = uiState.customPlans.size + if (uiState.smartPlan != null) 1 else 0
            val totalPlanLimit = maxSelectableVoices + if (uiState.smartPlan != null) 1 else 0
            tvPlanCount.isVisible = panelVisible
            if (panelVisible) {
                tvPlanCount.text = itemView.context.getString(
                    com.solviria.app.resource.R.string.str_voice_multi_role_dialogue_plan_count, totalPlanCount, totalPlanLimit
                )
            }
            layoutAddRole.isVisible = panelVisible && uiState.customPlans.size < maxSelectableVoices
            tvDesc.isVisible = !loading
            btnStart.isVisible = !loading
            btnStart.text = itemView.context.getString(primaryActionRes)
            btnStart.contentDescription = itemView.context.getString(
                when (uiState) {
                    is PanelState.Error -> primaryActionRes
                    else -> R.string.str_a11y_enable_multi_role_dialogue
                }
            )
            tvLoading.isVisible = loading
            progressRing.isVisible = loading
            // Leaving the loading state resets the animation, the displayed value and the
            // announced marker, so the next parse starts from 0.
            if (!loading) {
                progressAnimator?.cancel()
                progressAnimator = null
                displayedProgress = 0
                progressEndAnnouncedValue = null
                setProgressText(0)
                progressRing.hide()
            } else {
                progressRing.contentDescription =
                    itemView.context.getString(R.string.str_a11y_enabling_multi_role_session)
                val parsing = uiState as PanelState.Parsing
                val progress = parsing.progressPercent?.coerceIn(0, 100) ?: 0
                // Only a first loading bind that already sits at 100 during RefreshingPlans skips
                // the animation.
                val alreadyInTarget = !wasLoading &&
                        parsing.parsingStage == CalveViaParsingStage.RefreshingPlans &&
                        progress == 100
                when {
                    // User focused this ring: freeze animation and let TTS read exact current value.
                    progressRing.isAccessibilityFocused -> {
                        progressAnimator?.cancel()
                        progressAnimator = null
                        setProgressText(progress)
                        // While the ring has accessibility focus, no animation runs and the exact
                        // value is shown, so the spoken value matches the text.
                        announceProgressFocusTarget(progress)
                    }
                    // Initial appearance at 100%: jump directly without animation.
                    alreadyInTarget -> {
                        progressAnimator?.cancel()
                        progressAnimator = null
                        setProgressText(progress)
                    }
                    else -> {
                        animateProgressTo(progress)
                    }
                }
                progressRing.show()
                // Only on the first loading bind, after show: the post jumps to the current value,
                // moves accessibility focus to the ring and may announce completion.
                if (!wasLoading) {
                    progressRing.post { fastForwardProgress(progress) }
                }
            }
            tvDesc.text = itemView.context.getString(
                com.solviria.app.resource.R.string.str_voice_multi_role_dialogue_empty_desc
            )
            tvDesc.contentDescription =
                itemView.context.getString(R.string.str_a11y_multi_role_description)

            // When loading ends with the plan list visible, focus moves to the add-role entry. The
            // post re-checks visibility because a later bind may have hidden it.
            if (wasLoading && panelVisible && layoutAddRole.isVisible) {
                layoutAddRole.post {
                    if (layoutAddRole.isVisible) {
                        layoutAddRole.performAccessibilityAction(
                            AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null
                        )
                    }
                }
            }
        }

        /**
         * Progress only moves forward. A target at or below the displayed value just re-applies
         * the current text.
         */
        private fun animateProgressTo(targetProgress: Int) {
            val target = targetProgress.coerceIn(0, 100)
            if (target <= displayedProgress) {
                setProgressText(displayedProgress)
                return
            }
            progressAnimator?.cancel()
            progressAnimator = ValueAnimator.ofInt(displayedProgress, target).apply {
                // 25 ms per percent, clamped to 180 through 800. Example: 20 to 60 would take 1000
                // and is clamped to 800, while 50 to 55 would take 125 and becomes 180.
                duration = ((target - displayedProgress) * 25L).coerceIn(180L, 800L)
                interpolator = DecelerateInterpolator()
                addUpdateListener {
                    setProgressText(it.animatedValue as Int)
                }
                start()
            }
        }

        private fun fastForwardProgress(progress: Int) {
            // Skipped if the ring was hidden before the posted call ran.
            if (progressRing.isVisible) {
                progressAnimator?.cancel()
                progressAnimator = null
                // After the jump the marker is cleared only at 100, so the announce that follows
                // can speak completion. Any other value stores that value.
                setProgressText(progress)
                //进度已到100%时置为null，以便播报完成
                progressEndAnnouncedValue = if (displayedProgress == 100) null else displayedProgress
                progressRing.performAccessibilityAction(
                    AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null
                )
                announceProgressFocusTarget(progress)
            }
        }

        private fun announceProgressFocusTarget(progress: Int) {
            // Speaks the enabled message only while the ring has accessibility focus, the value is
            // 100, and 100 has not been announced since the marker was last cleared.
            if (progressRing.isAccessibilityFocused && progress == 100) {
                if (progressEndAnnouncedValue == null || progressEndAnnouncedValue != progress) {
                    progressEndAnnouncedValue = progress
                    progressRing.announceForAccessibility(
                        itemView.context.getString(R.string.str_a11y_multi_role_dialogue_enabled)
                    )
                }
            }
        }

        private fun setProgressText(progress: Int) {
            // Keeps the text, the ring and the accessibility state in step, with the value clamped
            // to 0 through 100.
            displayedProgress = progress.coerceIn(0, 100)
            tvLoading.text = itemView.context.getString(
                com.solviria.app.resource.R.string.str_voice_multi_role_dialogue_loading, displayedProgress
            )
            progressRing.progress = displayedProgress
        }
    }

    /**
     * The host's side of the multi-role panel. It receives plan selection, configuration, enable
     * and retry events, plus the anchor view for a plan's more menu.
     */
    interface MultiRoleListener {
        fun onEvent(event: CalveViaEvent)
        fun onPlanMore(item: MultiRoleDialogueVoiceItem, anchor: View)
    }

    /**
     * CLONE and MULTI_ROLE show no voice rows. Their content lives entirely in header rows.
     */
    enum class ContentTab {
        VOICE_LIST, RECENT, FAVORITE, CLONE, MULTI_ROLE
    }

    /**
     * Per-offline-voice row state. VoiceViewHolder reads selectable, actionText and actionEnabled
     * from it.
     */
    data class OfflineVoiceRowState(
        val selectable: Boolean,
        val previewPath: String?,
        val actionText: String?,
        val actionEnabled: Boolean
    )

    companion object {
        private const val TAG = "VoiceAdapter"
    }

}

/**
 * View types for header rows, returned by getItemViewType for positions inside fixedViewTypes and
 * for the offline system header.
 */
private object ViewTypes {
    const val CLONE_VOICE_GUIDE = 1
    const val RECENT = 2
    const val CLONE_VOICE = 3
    const val MULTI_ROLE_DIALOGUE = 4
    const val OFFLINE_MODEL = 5
    const val OFFLINE_SYSTEM_HEADER = 6
}
