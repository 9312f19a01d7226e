/*
 * Contract for banner state: an observable banner list and home-banner flag, a load of both from
 * local storage, and updates that replace the list from server DTOs or set the flag.
 */
package com.solviria.app.data.repository.serverconfig.handler.banner

import android.content.Context
import com.solviria.app.data.model.domain.serverconfig.Banner
import com.solviria.app.data.model.dto.response.ServerConfigsDTO
import kotlinx.coroutines.flow.StateFlow

interface IBannerHandler {
    val bannerListFlow: StateFlow<List<Banner>>
    val showHomeBannerFlow: StateFlow<Boolean>

    suspend fun loadBannerData(context: Context)
    suspend fun updateBannerList(bannerDTOList: List<ServerConfigsDTO.BannerDTO>)
    suspend fun updateShowHomeBanner(show: Boolean)
}
