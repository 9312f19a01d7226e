package com.solviria.app.reader.backgroundmusic.data

import backgroundmusic.BackgroundSound
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/** The background sounds the reader can play under the text (the app serves them from its server config). */
fun interface BackgroundSoundSource {
    fun getSounds(): Flow<List<BackgroundSound>>
}

/** Used until the app installs its source: offers no sounds. */
object EmptyBackgroundSoundSource : BackgroundSoundSource {
    override fun getSounds(): Flow<List<BackgroundSound>> = flowOf(emptyList())
}
