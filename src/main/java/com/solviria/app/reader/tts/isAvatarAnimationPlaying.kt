package com.solviria.app.reader.tts

import app.playback.state.PlaybackState
import calvevia.MultiRoleSelection

internal suspend fun isAvatarAnimationPlaying(
    playback: PlaybackState,
    genericPlaying: Boolean,
    currentAvatarVoiceId: String?,
    avatarPlaying: Boolean,
    activeSelection: MultiRoleSelection,
): Boolean {
    // Loading counts as playing so the animation starts before audio arrives.
    val playing = playback == PlaybackState.Playing ||
        playback == PlaybackState.Loading
    // For a plan, a matching avatar voice id keeps the animation on only while playback is active.
    return when (activeSelection) {
        is MultiRoleSelection.MultiRolePlan ->
            avatarPlaying ||
                (currentAvatarVoiceId == activeSelection.planId && playing) ||
                playing
        is MultiRoleSelection.SingleVoice ->
            genericPlaying || playing
        // With nothing selected the animation never plays, whatever the playback state.
        MultiRoleSelection.None -> false
    }
}
