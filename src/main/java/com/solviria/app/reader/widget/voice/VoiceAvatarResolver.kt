/*
 * Picks what a multi-role plan's avatar shows. SMART plans, and plans where no avatar can be
 * found, get a fixed drawable. Otherwise the avatar shows up to four remote avatars of the voices
 * used by the plan's preview scripts, as a composite.
 */
package com.solviria.app.reader.widget.voice

import com.solviria.app.reader.R
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRolePreviewScript
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary

/**
 * 根据多人方案与语音列表决定头像展示策略。
 */
object VoiceAvatarResolver {

    /**
     * 解析方案对应的头像展示策略。
     */
    fun resolveSources(
        plan: MultiRoleVoicePlanSummary,
        voices: List<VoiceItem>,
        fallbackResId: Int = R.drawable.img_voice_multi_role_smart_avatar
    ): VoiceAvatarImage {
        if (plan.planType == MultiRolePlanType.SMART) {
            return VoiceAvatarImage.DrawableImage(fallbackResId)
        }
        // Only base voice items are matched below for their ids and avatar URL; other kinds of
        // voice item are dropped.
        val voiceMap = voices.filterIsInstance<VoiceItem.BaseVoiceItem>()
        // take(4) runs after mapNotNull, so scripts without an avatar do not use up one of the
        // four slots. Duplicates are kept, so two scripts with the same voice yield the same URL
        // twice.
        val urls = plan.previewScripts.mapNotNull { script ->
            resolveScriptAvatar(voiceMap, script)
        }.take(4)
        return if (urls.isEmpty()) {
            VoiceAvatarImage.DrawableImage(fallbackResId)
        } else {
            VoiceAvatarImage.CompositeImages(urls)
        }
    }

    private fun resolveScriptAvatar(
        voices: List<VoiceItem.BaseVoiceItem>,
        script: MultiRolePreviewScript
    ): String? {
        return resolveAvatarUrl(
            script,
            voices
        )
    }

    private fun resolveAvatarUrl(
        script: MultiRolePreviewScript,
        voices: List<VoiceItem.BaseVoiceItem>
    ): String? {
        // The engine id, matched against playbackVoiceId, is tried first. The business id, matched
        // against businessVoiceId, is tried only when that finds no voice, and blank ids are
        // skipped. A voice found by engine id whose avatar URL is blank yields null, and the
        // business id is not tried.
        val voice = script.voiceEngine?.takeIf { it.isNotBlank() }?.let { engineId ->
            voices.find { it.playbackVoiceId == engineId }
        } ?: script.voiceId?.takeIf { it.isNotBlank() }?.let { bizId ->
            voices.find { it.businessVoiceId == bizId }
        }
        return voice?.remoteAvatarUrl?.takeIf { it.isNotBlank() }
    }
}
