/*
 * Works out the progress value shown for one multi-role plan entry.
 */
package com.solviria.app.reader.tts

import app.playback.state.PlaybackState
import calvevia.MultiRoleSelection

internal fun multiRolePlanProgress(
    planId: String,
    currentPlanId: String?,
    isActive: Boolean,
    progress: Float,
    playbackState: PlaybackState,
    multiRoleSelection: MultiRoleSelection?,
): Float {
    return when {
        // If this plan is not the current, active one, progress comes from the selection instead
        // of the given value.
        currentPlanId != planId || !isActive -> {
            when {
                (multiRoleSelection as? MultiRoleSelection.MultiRolePlan)?.planId == planId -> {
                    when (playbackState) {
                        PlaybackState.Playing,
                        PlaybackState.Loading,
                            -> 1f

                        else -> 0f
                    }
                }

                else -> 0f
            }
        }

        else -> progress
    }
}
