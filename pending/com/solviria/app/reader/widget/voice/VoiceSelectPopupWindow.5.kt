package com.solviria.app.reader.widget.voice

import android.annotation.SuppressLint
import android.view.View
import androidx.annotation.StringRes
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.model.Result
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.tts.multirole.CalveViaEvent
import com.solviria.app.reader.tts.offline.OfflineModelUpdateAction
import com.solviria.app.reader.tts.offline.OfflineTtsDownloadCoordinator
import com.solviria.app.reader.tts.uistates.VoiceGenderFilter
import com.solviria.app.reader.widget.BasePopupWindow
import com.solviria.app.reader.widget.MultiRoleDialogueVoiceItem
import com.solviria.app.reader.widget.NightModeListener
import com.solviria.app.resource.R
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import app.reader.databinding.VoiceFilterBinding
import app.image.source.ButtonState
import dialog.DialogSpec
import app.image.source.TextSpec
import app.image.source.TextStyle
import app.tts.filter.VoiceFilterSelection
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import calvevia.MultiRoleSelection

/**
 * Popup for choosing a TTS voice; its helpers build filter summaries, confirm unfavoriting and
 * delete custom multi-role plans.
 */
@SuppressLint("ClickableViewAccessibility")
class VoiceSelectPopupWindow(
    private val readerViewModel: ReaderViewModel,
) : BasePopupWindow(), NightModeListener {

    companion object {
        private const val TAG = "VoiceSelectPopupWindow"
    }

    interface VoiceItemListener {
        fun onVoiceSelected(voiceItem: VoiceItem)
    }

    private lateinit var binding: VoiceFilterBinding
    private var modelUpdateAction: OfflineModelUpdateAction? = null
    /**
     * Built lazily on top of assetStore, so constructing the popup never touches the store.
     */
    private val downloadCoordinator: OfflineTtsDownloadCoordinator by lazy {
        OfflineTtsDownloadCoordinator(assetStore)
    }
    /**
     * Resolved on first use; throws if no provider is registered or it returns null, so any first
     * access to downloadCoordinator can throw too.
     */
    private val assetStore by lazy {
        Reader.analytics.offlineTtsAssetStoreProvider()?.invoke() ?: error("OfflineTtsAssetStore dependency not configured")
    }
    private var tipBalloon: Balloon? = null

    /**
     * Sections with no selected values are left out entirely, heading included.
     */
    private fun appendFilterSection(sections: MutableList<String>, @StringRes titleRes: Int, values: List<String>) {
        if (values.isEmpty()) return
        sections.add(getActivity().getString(titleRes))
        sections.addAll(values)
    }

    /**
     * Joins the heading and each non-empty section with ", ". For example, heading, "Gender",
     * "Male", "Scene", "Night" gives a string of five parts.
     */
    private fun buildFilterSummary(selection: VoiceFilterSelection): String {
        val sections = mutableListOf(getActivity().getString(com.solviria.app.reader.R.string.str_a11y_more_voice_filters))
        // This fixed list sets the gender order in the summary, whatever order the selection
        // holds.
        val genderFilters = listOf(VoiceGenderFilter.MALE, VoiceGenderFilter.FEMALE)
        val selectedGenders = selection.genders
        appendFilterSection(
            sections = sections,
            titleRes = R.string.str_reader_gender,
            values = genderFilters.filter { it in selectedGenders }.map { getActivity().getString(if (it == VoiceGenderFilter.MALE) R.string.str_reader_male else R.string.str_reader_female) }
        )

        val voiceTags = getTtsViewModel()?.getRemoteVoiceTags()
        val voiceItems = getTtsViewModel()?.getAllVoices()?.value.orEmpty().filterIsInstance<VoiceItem.RemoteVoiceItem>()
        // Tags from the view model and from every remote voice are merged, and the first one seen
        // for each tagId is kept, so a selected id found in either source gets a name.
        val listenTags = (voiceTags?.textureTags.orEmpty() + voiceItems.flatMap { it.remoteVoice.textureTags }).distinctBy { it.tagId }
        val hardcodeTags = (voiceTags?.sceneTags.orEmpty() + voiceItems.flatMap { it.remoteVoice.sceneTags }).distinctBy { it.tagId }

        appendFilterSection(
            sections = sections,
            titleRes = R.string.str_reader_voice_texture,
            values = listenTags.filter { it.tagId in selection.textureTagIds }.map { it.tagName }
        )
        appendFilterSection(
            sections = sections,
            titleRes = R.string.str_reader_scene,
            values = hardcodeTags.filter { it.tagId in selection.sceneTagIds }.map { it.tagName }
        )
        return sections.joinToString(", ")
    }

    /**
     * Confirming clears the favorite flag, and cancelling does nothing.
     */
    private fun showUnfavoriteConfirmDialog(voiceItem: VoiceItem.BaseVoiceItem) {
        readerViewModel.postDialogSpec(
            DialogSpec.DialogUiState(
                dialogId = "cancel_voice_favorite",
                message = TextStyle.secondaryStyle.copy(
                    text = TextSpec.FromResource(R.string.str_voice_unfavorite_confirm),
                    textAlignment = 1
                ),
                primaryButton = ButtonState.primary.copy(
                    text = TextSpec.FromResource(R.string.str_confirm),
                    onClick = { updateVoiceFavorite(voiceItem, false) }
                ),
                secondaryButton = ButtonState.negative.copy(
                    text = TextSpec.FromResource(R.string.str_cancel),
                    onClick = {}
                )
            )
        )
    }

    /**
     * A plan counts as in use if it is the current media selection while paused or waiting, or if
     * its preview is playing. Either one blocks deletion.
     */
    private fun canDeleteMultiRolePlan(planId: String): Boolean {
        val currentPlan = getTtsViewModel()?.getMediaState()?.value as? MultiRoleSelection.MultiRolePlan
        // Only paused or waiting playback of this plan is checked here; a null TTS view model
        // leaves both flags false, so deletion is allowed.
        val isSameAsCurrentPlayingPlan = currentPlan?.planId == planId &&
            (
                getTtsViewModel()?.isPlaybackPaused() == true ||
                getTtsViewModel()?.isWaiting() == true
            )
        val isSameAsCurrentPreviewPlan = getTtsViewModel()?.getMultiRolePlayState(planId)?.value == true
        val canDelete = !isSameAsCurrentPlayingPlan && !isSameAsCurrentPreviewPlan
        ReaderLogger.debug(
            TAG,
            "canDeleteMultiRolePlan: planId=$planId, isSameAsCurrentPlayingPlan=$isSameAsCurrentPlayingPlan, isSameAsCurrentPreviewPlan=$isSameAsCurrentPreviewPlan"
        )
        return canDelete
    }

    private fun showDeletePlanConfirmDialog(voiceItem: MultiRoleDialogueVoiceItem) {
        // Plans without an id cannot be deleted, so the dialog is skipped silently.
        val planId = voiceItem.planId ?: return
        // Checked before the dialog is shown, not when delete is confirmed, so the plan's state
        // can change while the dialog is open.
        if (!canDeleteMultiRolePlan(planId)) {
            ReaderLogger.warn(TAG, "showDeletePlanConfirmDialog blocked: plan currently in use, planId=$planId")
            ToastUtils.x(R.string.str_my_voices__cannot_delete_the_voice_currently_in_use)
            return
        }
        readerViewModel.postDialogSpec(
            DialogSpec.DialogUiState(
                dialogId = "sure_to_delete_multi_role_plan",
                title = TextStyle.primaryStyle.copy(
                    text = TextSpec.FromResource(R.string.str_multi_role_delete_confirm_title)
                ),
                message = TextStyle.secondaryStyle.copy(
                    text = TextSpec.FromString(getActivity().getString(R.string.str_multi_role_delete_confirm_desc, voiceItem.title)),
                    textAlignment = 1
                ),
                primaryButton = ButtonState.warning.copy(
                    text = TextSpec.FromResource(R.string.str_my_voices__delete),
                    onClick = { deleteMultiRolePlan(planId) }
                ),
                secondaryButton = ButtonState.negative.copy(
                    text = TextSpec.FromResource(R.string.str_cancel),
                    onClick = {}
                )
            )
        )
    }

    private fun releaseTtsEngine(){
        if (readerViewModel.getTtsViewModel() != null) {
            AndroidTtsEngine.requestInstallVoice(getActivity())
        }
    }

    private fun deleteMultiRolePlan(planId: String) {
        // A blank book id stops the delete before any repository lookup or loading indicator.
        val bookId = readerViewModel.getBookId().takeIf { it.isNotBlank() } ?: run {
            ReaderLogger.warn(TAG, "deleteMultiRolePlan ignored: bookId is blank")
            return
        }
        // A missing repository is shown to the user as a failed delete.
        val repository = Reader.analytics.multiRoleRepositoryProvider()?.invoke() ?: run {
            ToastUtils.x(R.string.str_multi_role_delete_failed)
            return
        }
        lifecycleScope.launch {
            readerViewModel.showLoading()
            // Any result other than Success, including errors, shows the failure toast.
            when (repository.deletePlan(bookId = bookId, planId = planId)) {
                is Result.Success -> {
                    ReaderLogger.info(TAG, "deleteMultiRolePlan success: planId=$planId")
                }

                else -> {
                    ReaderLogger.warn(TAG, "deleteMultiRolePlan failed: planId=$planId")
                    ToastUtils.x(R.string.str_multi_role_delete_failed)
                }
            }
            // Runs after either branch, so the loading indicator is hidden whether the delete
            // worked or failed.
            readerViewModel.hideLoading()
        }
    }

    /**
     * With a count of 0 only the plain title is shown; otherwise the count is added through the
     * formatted resource, e.g. "Scene" with 2.
     */
    private fun formatFilterTitle(@StringRes titleRes: Int, selectedCount: Int): String {
        var title = getActivity().getString(titleRes)
        if (selectedCount != 0) {
            title = getActivity().getString(R.string.str_reader_voice_filter_selected_count, title, selectedCount)
        }
        return title
    }

    // Only custom plans with an id offer the edit/delete menu.
    private fun showPlanMoreMenu(anchor: View, item: MultiRoleDialogueVoiceItem) {
        val planType = item.planType
        val planId = item.planId
        // Blank ids are rejected along with null ones, because the edit and delete actions pass
        // the id on.
        if (planType == MultiRolePlanType.CUSTOM && planId != null && !planId.isBlank()) {
            val context = anchor.context
            val builder = Balloon.Builder(context)
            builder.setLayout(com.solviria.app.reader.R.layout.view_multi_role_plan_more_menu)
            builder.setIsVisibleArrow(false)
            // Int.MIN_VALUE is passed for width and height so the balloon can size itself to the
            // menu layout.
            builder.setWidth(Int.MIN_VALUE)
            builder.setHeight(Int.MIN_VALUE)
            val dp6 = com.solviria.app.core.R.dimen.dp_6
            builder.setPaddingLeftResource(dp6)
            builder.setPaddingRightResource(dp6)
            builder.setPaddingTopResource(dp6)
            builder.setPaddingBottomResource(dp6)
            val dp12 = com.solviria.app.core.R.dimen.dp_12
            builder.setMarginRightResource(dp12)
            builder.setCornerRadiusResource(dp12)
            builder.setBackgroundColorResource(com.solviria.app.core.R.color.reader_common_color_dialog_bg2)
            builder.setBalloonAnimation(BalloonAnimation.NONE)
            builder.setDismissWhenTouchOutside(true)
            // Showing the balloon again dismisses the earlier one, so repeated taps do not stack
            // menus.
            builder.setDismissWhenShowAgain(true)
            // If the activity is not a LifecycleOwner, null is passed and the balloon gets no
            // lifecycle owner.
            builder.setLifecycleOwner(getActivity() as? LifecycleOwner)
            tipBalloon = builder.build()
            tipBalloon?.getContentView()?.let { contentView ->
                contentView.findViewById<View>(com.solviria.app.reader.R.id.editLayout).throttleClick {
                    openMultiRoleConfig(
                        CalveViaEvent.OpenConfigClick(
                            mode = CalveViaEvent.ConfigMode.EDIT,
                            planType = planType,
                            planId = planId,
                            voiceTitle = item.title,
                        )
                    )
                    // The menu closes after starting the edit flow so it is not left above the
                    // config panel.
                    dismissTipBalloon()
                }
                contentView.findViewById<View>(com.solviria.app.reader.R.id.deleteLayout).throttleClick {
                    // The confirm dialog runs first and may instead show the "in use" toast, and
                    // the menu is dismissed either way.
                    showDeletePlanConfirmDialog(item)
                    dismissTipBalloon()
                }
            }
            tipBalloon?.showAsDropDown(anchor)
        }
    }

    /**
     * False when there is no TTS view model or playing flow, and when the flow holds false.
     */
    private fun isTtsPlaying(): Boolean {
        return getTtsViewModel()?.isPlayingFlow()?.value == true
    }
}
