/*
 * Contract for the background music list: an observable current list, a load from local storage,
 * and an update that replaces the list.
 */
package com.solviria.app.data.repository.serverconfig.handler.backgroundmusic

import com.solviria.app.data.model.dto.response.ServerConfigsDTO
import kotlinx.coroutines.flow.StateFlow

interface IBackgroundMusicConfigHandler {
    val backgroundMusicListFlow: StateFlow<List<ServerConfigsDTO.BackgroundMusicDTO>>

    suspend fun loadBackgroundMusicListFromLocal()

    suspend fun updateBackgroundMusicList(list: List<ServerConfigsDTO.BackgroundMusicDTO>)
}
