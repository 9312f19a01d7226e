/*
 * Turns each list of server background-music entries into a list of BackgroundSound models and
 * passes it on to the wrapped downstream collector. An entry is kept only if it has an id and
 * non-blank day, night and selected icon URLs and an audio URL. A null input list is forwarded as
 * null, while a list in which every entry is rejected is forwarded as an empty list.
 */
package com.solviria.app.moduleaccessor.reader

import backgroundmusic.BackgroundSound
import com.solviria.app.data.model.dto.response.ServerConfigsDTO
import kotlinx.coroutines.flow.FlowCollector

class BackgroundSoundCollector(
    private val collector: FlowCollector<List<BackgroundSound>?>
) : FlowCollector<List<ServerConfigsDTO.BackgroundMusicDTO>?> {
    override suspend fun emit(value: List<ServerConfigsDTO.BackgroundMusicDTO>?) {
        val mapped = value
            ?.mapNotNull { item ->
                val id = item.id?.toString() ?: return@mapNotNull null
                // A missing title becomes an empty name, and the entry is still kept.
                val title = item.title?.trim().orEmpty()
                // Values are trimmed before the blank check, so a URL made only of spaces counts
                // as missing.
                val iconDay = item.icon?.day?.trim().orEmpty()
                val iconNight = item.icon?.night?.trim().orEmpty()
                val iconSelected = item.icon?.selected?.trim().orEmpty()
                val audioUrl = item.audio?.trim().orEmpty()
                // 任一图标或音频地址为空白时丢弃该项
                if (iconDay.isBlank() || iconNight.isBlank() || iconSelected.isBlank() || audioUrl.isBlank()) {
                    null
                } else {
                    BackgroundSound(
                        id = id,
                        name = title,
                        dayIconUrl = iconDay,
                        nightIconUrl = iconNight,
                        selectedIconUrl = iconSelected,
                        audioUrl = audioUrl
                    )
                }
            }
        collector.emit(mapped)
    }
}
