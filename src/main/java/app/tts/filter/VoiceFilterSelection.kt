package app.tts.filter

import com.solviria.app.reader.tts.uistates.VoiceGenderFilter

/**
 * 过滤器当前选中项的集合。
 */
data class VoiceFilterSelection(
    val genders: Set<VoiceGenderFilter> = emptySet(),
    val textureTagIds: Set<Long> = emptySet(),
    val sceneTagIds: Set<Long> = emptySet(),
)
