/*
 * Reapplies voice metadata to the role voices only after a plan detail has been applied and at
 * least one role group exists.
 */
package com.solviria.app.reader.page.multirole

import app.log.ReaderLogger

private suspend fun MultiRoleDialogueConfigViewModel.voiceMetadataRefresher(
    counts: Pair<Int, Int>,
) {
    if (hasAppliedPlanDetail && roleGroups.isNotEmpty()) {
        ReaderLogger.debug(logTag, "voice metadata updated, refresh multirole config items")
        applyMetadataToRoleVoicesFor()
    }
}
