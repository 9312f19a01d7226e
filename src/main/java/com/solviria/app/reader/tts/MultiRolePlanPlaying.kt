/*
 * Delegates to isPlanPlaying and passes MultiRoleSelection.None when no selection is given, so the
 * callee always receives a non-null selection.
 */
package com.solviria.app.reader.tts

import app.playback.state.PlaybackState
import calvevia.MultiRoleSelection

internal fun multiRolePlanPlaying(
    planId: String,
    currentPlanId: String?,
    isActive: Boolean,
    playbackState: PlaybackState,
    multiRoleSelection: MultiRoleSelection?,
): Boolean {
    return isPlanPlaying(
        planId,
        currentPlanId,
        isActive,
        playbackState,
        multiRoleSelection ?: MultiRoleSelection.None,
    )
}
