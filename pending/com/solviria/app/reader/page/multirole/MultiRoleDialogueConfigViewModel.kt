package com.solviria.app.reader.page.multirole

import app.livedata.Event
import app.log.ReaderLogger
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.multirole.model.MultiRoleBinding
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository
import com.solviria.app.reader.tts.multirole.CalveViaEvent
import com.solviria.app.resource.R
import com.solviria.feature.valnetro.api.model.CloneVoice
import com.solviria.feature.valnetro.api.model.VoiceState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class MultiRoleDialogueConfigViewModel : BaseViewModel() {

    /** Posted after a successful save with the saved plan's type and id. */
    data class SavePlanResult(val planType: MultiRolePlanType, val planId: String)

    private suspend fun onSaveClick(
        args: MultiRoleDialogueConfigArgs,
        repo: MultiRoleRepository,
        name: String,
        orderedBindings: List<MultiRoleBinding>,
    ) {
        val saveResult = when (args.mode) {
            CalveViaEvent.ConfigMode.CREATE -> repo.saveNewPlan(args.bookId, name, orderedBindings)
            // A null planId is sent as an empty string rather than stopping the update.
            CalveViaEvent.ConfigMode.EDIT -> repo.updatePlan(args.bookId, args.planId.orEmpty(), name, orderedBindings)
        }
        /**
         * Loading is hidden before the result is checked, so both outcomes start with the loader
         * gone.
         */
        hideLoading()
        if (saveResult is Result.Success) {
            // Stop observing plan details before applying the saved name.
            detailObserveJob?.cancel()
            val saved = saveResult.data
            assignPlanName(saved.planName)
            assignSavedPlanName(saved.planName)
            // The saved plan is always stored as CUSTOM with the returned id, so a CREATE save is
            // treated as an existing custom plan from here on.
            assignCurrentConfigArgs(
                args.copy(planType = MultiRolePlanType.CUSTOM, planId = saved.planId, planName = saved.planName)
            )
            // Snapshot the saved role voices as the new baseline, copying each entry.
            appliedRoleVoices.clear()
            // The copied map becomes the baseline for later comparisons, so entries are copied to
            // keep later edits to roleVoices from changing it.
            appliedRoleVoices.putAll(roleVoices.mapValuesTo(mutableMapOf()) { it.value.copy() })
            mutableSaveEvent.value = Event(SavePlanResult(MultiRolePlanType.CUSTOM, saved.planId))
        } else {
            // The saving flag is cleared only on failure; on success it stays set while the save
            // event is handled.
            assignSaving(false)
            ReaderLogger.warn(logTag, "save failed: result=$saveResult")
            showToast(loadStringFor(R.string.str_save_failed_please_try_again))
        }
    }

    /** Builds the default plan name from the number of existing custom plans. */
    private suspend fun preloadDefaultPlanName(repo: MultiRoleRepository, bookId: String) {
        val plans = (repo.listVoicePlans(bookId) as? Result.Success)?.data
        // A failed list call counts as zero custom plans, so a default name is still built.
        val newDefault = buildPlanNameFor(plans?.customPlans.orEmpty().size)
        // An unchanged default returns early, which leaves the names and page items untouched.
        if (readDefaultPlanNameOf == newDefault) return
        val oldDefault = readDefaultPlanNameOf
        assignDefaultPlanName(newDefault)
        // Not edited (placeholder) and still pointing at the old default -> follow the refresh; renamed -> keep user's.
        val seededByUs = planName.isBlank() || planName == oldDefault
        val savedSeededByUs = savedPlanName.isBlank() || savedPlanName == oldDefault
        if (seededByUs) assignPlanName(newDefault)
        // This runs after planName may have been updated, so an unedited saved name follows the
        // new default as well.
        if (savedSeededByUs) assignSavedPlanName(planName)
        // Rebuild the config page items when role groups exist.
        if (roleGroups.isNotEmpty()) refreshConfigPageItemsFor(roleGroups)
    }

    /** Routes by the cached parse status; reports a load failure when none is available. */
    private suspend fun routeFromCachedStatus(repo: MultiRoleRepository, args: MultiRoleDialogueConfigArgs) {
        when (val cached = repo.getParseStatus(args.bookId)) {
            is Result.Success -> {
                val passthroughJob = cached.data
                ReaderLogger.debug(logTag, "cached status loaded: bookId=${args.bookId}, status=${passthroughJob.sharedParseStatus}")
                routeByStatus(
                    args = args,
                    status = passthroughJob.sharedParseStatus,
                    progressPercent = passthroughJob.progressPercent,
                    estimatedRemainingSeconds = passthroughJob.estimatedRemainingSeconds,
                )
            }
            is Result.Failed, is Result.Error, is Result.EmptyData, Result.Idle ->
                dispatchLoadFailed(force = true, runAfterHide = true)
        }
    }

}

/** Keeps only normal voices and wraps them as voice items. */
private fun Flow<List<CloneVoice>>.toNormalVoiceItems(): Flow<List<VoiceItem.CloneVoiceItem>> =
    map { voices -> voices.filter { it.status == VoiceState.NORMAL }.map { VoiceItem.CloneVoiceItem(it) } }

/** Collects the emitted voice ids into a set. */
private fun Flow<List<String>>.toVoiceItemSet(): Flow<Set<String>> =
    map { voiceIds -> voiceIds.toSet() }
