/*
 * Keeps the background music list in a StateFlow that mirrors a JSON string stored in app
 * preferences. Loading reads and parses that string into the flow. Updating sets the flow first
 * and then writes the serialized list back, so observers see the new list before the save runs.
 */
package com.solviria.app.data.repository.serverconfig.handler.backgroundmusic

import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.model.dto.response.ServerConfigsDTO
import com.solviria.app.data.preference.app.IAppPreference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class BackgroundMusicConfigHandler(
    private val appPreference: IAppPreference
) : IBackgroundMusicConfigHandler {

    // 背景音乐列表
    private val backgroundMusicListMutable = MutableStateFlow<List<ServerConfigsDTO.BackgroundMusicDTO>>(emptyList())
    /**
     * Empty until the local list is loaded; after a load it holds the stored list, possibly empty.
     */
    override val backgroundMusicListFlow: StateFlow<List<ServerConfigsDTO.BackgroundMusicDTO>> = backgroundMusicListMutable.asStateFlow()

    override suspend fun loadBackgroundMusicListFromLocal() {
        val json = appPreference.getBackgroundMusicListJson()
        // A blank stored string or a null parse result gives an empty list, which replaces
        // whatever the flow held before.
        val list = if (json.isBlank()) emptyList() else {
            MoshiProvider.fromJson<List<ServerConfigsDTO.BackgroundMusicDTO>>(json) ?: emptyList()
        }
        backgroundMusicListMutable.value = list
    }

    override suspend fun updateBackgroundMusicList(list: List<ServerConfigsDTO.BackgroundMusicDTO>) {
        // The flow is set before saving, so if the save throws, the new list stays in memory until
        // the next local load.
        backgroundMusicListMutable.value = list
        val json = MoshiProvider.toJson<List<ServerConfigsDTO.BackgroundMusicDTO>>(list)
        appPreference.saveBackgroundMusicListJson(json)
    }
}
