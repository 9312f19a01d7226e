/*
 * Merges the scene and texture tags of remote voices into one VoiceTagsDTO, first narrowing the
 * voices to those matching a locale when one is given.
 */
package app.tts.filter

import com.solviria.app.reader.data.model.network.response.VoiceTagsDTO
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.utils.LocaleMatcher
import java.util.Locale

/**
 * 聚合音色的场景标签与质感标签（按 tagId 去重）：
 * - 传入 selectedLocale 时，仅对与其匹配的音色聚合；
 * - 传入 null 时跨全部 locale 聚合。
 */
fun aggregateVoiceTags(
    voices: List<VoiceItem.RemoteVoiceItem>,
    selectedLocale: Locale?,
): VoiceTagsDTO {
    val filtered = if (selectedLocale != null) {
        voices.filter { LocaleMatcher.matchesLocale(selectedLocale, it.locale) }
    } else {
        voices
    }
    // distinctBy keeps the first tag seen for each tagId, in voice order; e.g. voices tagged [1,2]
    // and [2,3] yield [1,2,3].
    val sceneTags = filtered.flatMap { it.remoteVoice.sceneTags }.distinctBy { it.tagId }
    val textureTags = filtered.flatMap { it.remoteVoice.textureTags }.distinctBy { it.tagId }
    return VoiceTagsDTO(sceneTags, textureTags)
}
