/*
 * Holds the banner list and the home-banner visibility flag as StateFlows backed by app
 * preferences. loadBannerData restores both from storage. updateBannerList maps server DTOs to
 * domain Banners, publishes them and saves them as JSON. updateShowHomeBanner publishes and saves
 * the flag. Until a load or update runs, the list is empty and the flag is false.
 */
package com.solviria.app.data.repository.serverconfig.handler.banner

import android.content.Context
import app.log.ReaderLogger
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.model.domain.serverconfig.Banner
import com.solviria.app.data.model.dto.response.ServerConfigsDTO
import com.solviria.app.data.model.mapper.toBanner
import com.solviria.app.data.model.pref.BannerPref
import com.solviria.app.data.preference.app.IAppPreference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class BannerHandler(
    private val appPreference: IAppPreference,
) : IBannerHandler {

    companion object {
        private const val TAG = "BannerHandler"
    }

    private val _bannerListFlow = MutableStateFlow(emptyList<Banner>())
    override val bannerListFlow: StateFlow<List<Banner>> = _bannerListFlow.asStateFlow()

    /**
     * Starts false, so the home banner stays hidden until the stored flag is loaded or an update
     * sets it.
     */
    private val _showHomeBannerFlow = MutableStateFlow(false)
    override val showHomeBannerFlow: StateFlow<Boolean> = _showHomeBannerFlow.asStateFlow()

    /**
     * 加载横幅数据列表
     */
    private suspend fun loadBannerList() {
        ReaderLogger.debug(TAG, "loadBannerList")
        val json = appPreference.getBannerListJson()
        // Stored JSON is parsed as BannerPref entries and mapped to Banner. A blank string or a
        // null parse gives an empty list, which overwrites the current list.
        val bannerList = if (json.isBlank()) {
            emptyList()
        } else {
            (MoshiProvider.fromJson<List<BannerPref>>(json) ?: emptyList()).map { it.toBanner() }
        }
        _bannerListFlow.value = bannerList
    }

    /**
     * 加载是否显示横幅图状态
     */
    private suspend fun loadShowHomeBanner() {
        ReaderLogger.debug(TAG, "loadShowHomeBanner")
        val showBanner = appPreference.getShowHomeBanner()
        _showHomeBannerFlow.value = showBanner
    }

    /**
     * 加载横幅数据
     */
    override suspend fun loadBannerData(context: Context) {
        ReaderLogger.debug(TAG, "loadBannerData")
        // The list is restored first, then the flag, and each step overwrites its flow with
        // whatever the preference holds.
        loadBannerList()
        loadShowHomeBanner()
    }


    override suspend fun updateBannerList(bannerDTOList: List<ServerConfigsDTO.BannerDTO>) {
        ReaderLogger.debug(TAG, "updateBannerList: bannerDTOList=$bannerDTOList")
        val bannerList = bannerDTOList.map { it.toBanner() }
        _bannerListFlow.value = bannerList
        // Saves the mapped Banner list rather than the DTOs, and this saved JSON is what
        // loadBannerList later parses as BannerPref.
        val json = MoshiProvider.toJson(bannerList)
        appPreference.saveBannerListJson(json)
    }


    override suspend fun updateShowHomeBanner(show: Boolean) {
        ReaderLogger.debug(TAG, "updateShowHomeBanner: show=$show")
        // As with the list, the flow changes before the save, so collectors already see the new
        // value if persisting throws.
        _showHomeBannerFlow.value = show
        appPreference.saveShowHomeBanner(show)
    }


}
