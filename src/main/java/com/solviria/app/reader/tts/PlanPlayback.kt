package com.solviria.app.reader.tts

import calvevia.MultiRoleSelection
import app.playback.state.PlaybackState

/**
 * 判断指定播放方案当前是否正在播放。
 *
 * 语义口径：
 * 1) 命中当前预览方案，且预览播放状态处于播放态时，返回 true。
 * 2) 命中正式多角色播放方案，且主播放器状态处于播放/加载中时，返回 true。
 *
 * 参数说明：
 * @param planId 当前候选播放方案 ID。
 * @param previewingPlanId 当前正在预览的方案 ID。
 * @param isPreviewPlaying 预览播放是否处于播放态。
 * @param playState 主播放器当前播放状态。
 * @param activeSelection 主播放器当前选中的语音来源。
 *
 * [PlaybackState.Loading] 期间也按播放态处理。
 */
fun isPlanPlaying(
    planId: String,
    previewingPlanId: String?,
    isPreviewPlaying: Boolean,
    playState: PlaybackState,
    activeSelection: MultiRoleSelection,
): Boolean {
    // A preview counts as playing whatever the main player state is.
    val isPreviewingPlan = previewingPlanId == planId && isPreviewPlaying
    val isActivePlan = activeSelection is MultiRoleSelection.MultiRolePlan &&
        activeSelection.planId == planId
    // Loading counts as playing so the plan shows as active while audio is still being prepared.
    val isPlayingState = playState == PlaybackState.Playing ||
        playState == PlaybackState.Loading
    // The main player's state applies only when the active selection is a multi-role plan with the
    // same planId.
    return isPreviewingPlan || (isActivePlan && isPlayingState)
}
