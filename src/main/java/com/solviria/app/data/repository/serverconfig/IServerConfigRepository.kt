/*
 * Declares the server configuration contract. Each piece of config (region, banners and their home
 * switch, popup, multi-role voice config, background music) is exposed as a StateFlow for readers
 * to observe. One suspend call fetches from the server; the other loads from local storage and
 * needs a Context.
 */
package com.solviria.app.data.repository.serverconfig

import android.content.Context
import com.solviria.app.data.model.domain.serverconfig.Banner
import com.solviria.app.data.model.domain.serverconfig.PopupConfig
import com.solviria.app.data.model.dto.response.MultiRoleServerConfigDTO
import com.solviria.app.data.model.dto.response.ServerConfigsDTO
import kotlinx.coroutines.flow.StateFlow

/**
 * Server-driven configuration: banners, popups, background music list and the multi-role voice config, cached locally.
 */
interface IServerConfigRepository {
    val accessRegionFlow: StateFlow<String?>
    val bannerListFlow: StateFlow<List<Banner>>
    val showHomeBannerFlow: StateFlow<Boolean>
    val popupConfigFlow: StateFlow<PopupConfig?>
    val multiRoleConfigFlow: StateFlow<MultiRoleServerConfigDTO?>
    val backgroundMusicListFlow: StateFlow<List<ServerConfigsDTO.BackgroundMusicDTO>>
    suspend fun getConfigsFromServer()
    suspend fun loadConfigsFromLocal(context: Context)
}

