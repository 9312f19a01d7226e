package com.solviria.app.moduleaccessor.reader

import backgroundmusic.BackgroundSound
import com.solviria.app.data.model.dto.response.ServerConfigsDTO

/** A server background-music entry as the reader's sound; missing fields become empty. */
internal fun ServerConfigsDTO.BackgroundMusicDTO.toBackgroundSound(): BackgroundSound = BackgroundSound(
    id = id?.toString().orEmpty(),
    name = title.orEmpty(),
    dayIconUrl = icon?.day.orEmpty(),
    nightIconUrl = icon?.night.orEmpty(),
    selectedIconUrl = icon?.selected.orEmpty(),
    audioUrl = audio.orEmpty(),
)
