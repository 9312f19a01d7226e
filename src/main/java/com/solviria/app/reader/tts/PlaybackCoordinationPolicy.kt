package com.solviria.app.reader.tts

import app.playback.state.PlaybackState

/** When the voice panel's avatar ring animates for a plan. */
internal object PlaybackCoordinationPolicy {
    // A started preview animation rings on its own; otherwise the ring follows read-aloud playing.
    fun shouldUseRingAnimation(playState: PlaybackState, animationStarted: Boolean): Boolean =
        animationStarted || playState == PlaybackState.Playing
}

/** Progress shown on a multi-role plan's ring. */
internal object PlaybackProgressEstimator {
    // Only the current plan with an active ring shows progress; 0 stands for loading or idle.
    fun rolePlanProgress(isCurrentPlan: Boolean, isRingActive: Boolean, progress: Float): Float =
        if (isCurrentPlan && isRingActive) progress.coerceIn(0f, 1f) else 0f

    // A voice shows progress only while it is the one playing.
    fun voiceProgress(isPlaying: Boolean, progress: Float): Float =
        if (isPlaying) progress.coerceIn(0f, 1f) else 0f
}
