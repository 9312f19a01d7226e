/*
 * Holds app-wide settings, both in memory and in the app preference store, and exposes some of
 * them as flows. Tab-bar visibility lives only in a state flow. Night mode and the home section
 * config are kept in both a flow and the preference, and other settings go straight to the
 * preference. The device UUID is read or created once under a mutex, then served from a cache;
 * homeSectionConfig shows the default sections until loadHomeSectionConfig runs.
 */
package com.solviria.app.data.repository.config

import com.solviria.app.core.utils.UuidUtils
import com.solviria.app.data.preference.app.IAppPreference
import com.solviria.app.page.home.uistate.HomeAllBookDisplayMode
import com.solviria.app.page.home.uistate.HomeSectionConfig
import com.solviria.app.page.home.uistate.HomeSectionConfigCodec
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AppConfigRepository(
    private val appPreference: IAppPreference
) : IAppConfigRepository {

    companion object {
        const val UUID_PREFIX = "android_"
    }

    /**
     * Volatile, so a value written inside the mutex is seen by the lock-free fast path in
     * getOrGenerateUUID on other threads.
     */
    @Volatile
    override var cachedUUID: String? = null
        private set
    private val uuidMutex: Mutex = Mutex()
    private val _showHomeTabBar = MutableStateFlow(true)
    override val showHomeTabBar: StateFlow<Boolean> = _showHomeTabBar
    /**
     * 首页是否显示Tab栏
     * @param show 是否显示
     */
    override suspend fun updateHomeTabBar(show: Boolean) {
        _showHomeTabBar.value = show
    }

    /**
     * -1 means the mode has not been loaded yet; getNightModeInCache replaces any negative value
     * with the stored mode.
     */
    private val _nightModeFlow = MutableStateFlow(-1)
    override val nightModeFlow: StateFlow<Int> = _nightModeFlow
    /**
     * It has no replay, so an emit with no collector is dropped, and emit suspends until the
     * current collectors receive it.
     */
    private val _nightModeChange = MutableSharedFlow<Unit>()
    override val nightModeChange: SharedFlow<Unit> = _nightModeChange
    /**
     * 保存是否显示过免责声明
     */
    override suspend fun saveShownDisclaimerDialog() {
        appPreference.saveShownDisclaimerDialog()
    }

    /**
     * 获取是否显示过免责声明
     * @return 是否显示过
     */
    override suspend fun hasShownDisclaimerDialog(): Boolean {
        return appPreference.hasShownDisclaimerDialog()
    }
    /**
     * 是否已查看过新手指引页
     */
    override suspend fun hasShownGuidePage(): Boolean {
        return appPreference.hasShownGuidePage()
    }

    /**
     * 保存查看过新手指引页状态
     */
    override suspend fun saveHasShownGuidePage() {
        appPreference.saveHasShownGuidePage()
    }
    /**
     * 保存阅读页面夜间模式
     */
    override suspend fun updateNightMode(mode: Int) {
        // Returning early for an unchanged mode avoids a second preference write.
        if (mode == _nightModeFlow.value) return
        _nightModeFlow.value = mode
        appPreference.setAppNightMode(mode)
    }
    /**
     * 获取閱讀頁面夜間模式(缓存,有则拿,没有则读取存储)
     */
    override suspend fun getNightModeInCache(): Int {
        // At first the flow holds -1, so the first call reads the preference (default 0) and
        // caches the result; later calls skip storage.
        var mode = _nightModeFlow.value
        if (mode < 0) {
            mode = appPreference.getAppNightMode(0)
            _nightModeFlow.value = mode
        }
        return mode
    }
    /**
     * Signals collectors to refresh even when nightModeFlow's value is unchanged; this is not part
     * of the interface.
     */
    suspend fun notifyNightModeChangeForce() {
        _nightModeChange.emit(Unit)
    }
    /**
     * 获取本地保存的书架排序类型
     * @return 排序类型
     */
    override suspend fun getShelvesSortType(): Int {
        return appPreference.getShelvesSortType()
    }

    /**
     * 保存书架排序类型到本地
     * @param type 排序类型
     */
    override suspend fun saveShelvesSortType(type: Int) {
        appPreference.saveShelvesSortType(type)
    }

    private val _homeSectionConfig = MutableStateFlow<List<HomeSectionConfig>>(HomeSectionConfig.defaultSections)
    override val homeSectionConfig: StateFlow<List<HomeSectionConfig>> = _homeSectionConfig

    override suspend fun loadHomeSectionConfig() {
        val raw = appPreference.getHomeSectionConfig()
        _homeSectionConfig.value = HomeSectionConfigCodec.parseSections(raw)
    }

    override suspend fun saveHomeSectionConfig(config: List<HomeSectionConfig>) {
        // The flow is set only after the normalized list is written, so it matches what was
        // persisted.
        val normalized = HomeSectionConfigCodec.normalizeSections(config)
        appPreference.saveHomeSectionConfig(HomeSectionConfigCodec.serializeSections(normalized))
        _homeSectionConfig.value = normalized
    }

    override suspend fun getHomeAllBookDisplayMode(): HomeAllBookDisplayMode {
        return HomeAllBookDisplayMode.fromValue(appPreference.getHomeAllBookDisplayMode())
    }

    override suspend fun saveHomeAllBookDisplayMode(mode: HomeAllBookDisplayMode) {
        appPreference.saveHomeAllBookDisplayMode(mode.value)
    }

    override suspend fun getOrGenerateUUID(): String {
        // Double-checked locking: the unlocked read covers the cached case, and the read inside
        // the lock keeps a waiting coroutine from generating a second ID.
        cachedUUID?.let { return it }
        return uuidMutex.withLock {
            cachedUUID?.let { return@withLock it }

            // A blank stored value counts as absent; a new ID is the prefix plus a generated UUID,
            // saved before it is cached.
            val uuid = appPreference.getUUID().ifBlank {
                (UUID_PREFIX + UuidUtils.generateUuid()).also { generated ->
                    appPreference.saveUUID(generated)
                }
            }
            cachedUUID = uuid
            uuid
        }
    }
    /**
     * Filling the cache early lets code read cachedUUID directly without suspending.
     */
    override suspend fun preloadUUID() {
        getOrGenerateUUID()
    }
}
