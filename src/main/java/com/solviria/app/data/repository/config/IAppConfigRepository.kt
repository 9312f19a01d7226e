/*
 * Sets out the app configuration contract: observable flows for tab-bar visibility, night mode and
 * home sections, suspend getters and setters for stored settings, and a device UUID that is
 * created lazily.
 */
package com.solviria.app.data.repository.config

import com.solviria.app.page.home.uistate.HomeAllBookDisplayMode
import com.solviria.app.page.home.uistate.HomeSectionConfig
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface IAppConfigRepository {
    /**
     * In AppConfigRepository this stays null until getOrGenerateUUID or preloadUUID has finished
     * once.
     */
    val cachedUUID: String?
    suspend fun getOrGenerateUUID(): String

    suspend fun getShelvesSortType(): Int
    val showHomeTabBar: StateFlow<Boolean>
    val nightModeFlow: StateFlow<Int>
    /**
     * Sends payload-free refresh events, separate from nightModeFlow, so observers can be told to
     * refresh without a mode change.
     */
    val nightModeChange: SharedFlow<Unit>

    val homeSectionConfig: StateFlow<List<HomeSectionConfig>>

    suspend fun updateHomeTabBar(show: Boolean)

    suspend fun saveShownDisclaimerDialog()

    suspend fun hasShownDisclaimerDialog(): Boolean

    suspend fun hasShownGuidePage(): Boolean

    suspend fun saveHasShownGuidePage()

    suspend fun updateNightMode(mode: Int)

    suspend fun getNightModeInCache(): Int

    suspend fun saveShelvesSortType(type: Int)

    suspend fun loadHomeSectionConfig()

    suspend fun saveHomeSectionConfig(config: List<HomeSectionConfig>)

    suspend fun getHomeAllBookDisplayMode(): HomeAllBookDisplayMode

    suspend fun saveHomeAllBookDisplayMode(mode: HomeAllBookDisplayMode)
    suspend fun preloadUUID()

}
