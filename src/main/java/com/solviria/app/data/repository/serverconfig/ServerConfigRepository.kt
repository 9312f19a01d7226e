/*
 * Keeps the app's server-driven settings in one place: loadConfigsFromLocal fills each handler's
 * flow from stored preferences, and getConfigsFromServer overwrites them with a fresh fetch. Each
 * config area (offline TTS, banners, popup, multi-role, background music) lives in its own
 * handler, and this class only forwards the handlers' StateFlows and calls their load or update
 * methods. Both entry points run under one Mutex, so a fetch and a local load never interleave
 * their writes. The Android TTS player and chunk values are saved to preferences on fetch and, on
 * both paths, pushed to Reader.analytics.
 */
package com.solviria.app.data.repository.serverconfig

import android.content.Context
import android.os.SystemClock
import app.log.ReaderLogger
import com.solviria.app.core.model.Result
import com.solviria.app.data.datasource.remote.config.ServerConfigSource
import com.solviria.app.data.model.domain.serverconfig.Banner
import com.solviria.app.data.model.domain.serverconfig.PopupConfig
import com.solviria.app.data.model.dto.response.MultiRoleServerConfigDTO
import com.solviria.app.data.model.dto.response.ServerConfigsDTO
import com.solviria.app.data.model.enums.TTSPlayer
import com.solviria.app.data.preference.app.IAppPreference
import com.solviria.app.data.repository.serverconfig.handler.OfflineTtsConfigHandler
import com.solviria.app.data.repository.serverconfig.handler.backgroundmusic.BackgroundMusicConfigHandler
import com.solviria.app.data.repository.serverconfig.handler.backgroundmusic.IBackgroundMusicConfigHandler
import com.solviria.app.data.repository.serverconfig.handler.banner.BannerHandler
import com.solviria.app.data.repository.serverconfig.handler.banner.IBannerHandler
import com.solviria.app.data.repository.serverconfig.handler.multirole.IMultiRoleConfigHandler
import com.solviria.app.data.repository.serverconfig.handler.multirole.MultiRoleConfigHandler
import com.solviria.app.data.repository.serverconfig.handler.popup.IPopupHandler
import com.solviria.app.data.repository.serverconfig.handler.popup.PopupHandler
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.app.reader.Reader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 服务端配置仓库实现：协调各配置域 Handler 并统一对外暴露
 *
 * 职责：
 * - 作为所有服务端配置能力的聚合入口
 * - 通过 Mutex 保证写操作的串行化与一致性
 * - 将具体配置逻辑委托给各 Handler，自身仅负责协调与汇总
 */
class ServerConfigRepository(
    val appPreference: IAppPreference,
    private val serverConfigApiSource: ServerConfigSource,
    private val userRepository: IUserRepository
) : IServerConfigRepository {

    /**
     * Only a successful server fetch sets this; the local load never touches it, so it stays null
     * until getConfigsFromServer succeeds once.
     */
    private val _accessRegionFlow = MutableStateFlow<String?>(null)
    override val accessRegionFlow: StateFlow<String?> = _accessRegionFlow.asStateFlow()

    /** 串行化 getConfigsFromServer / loadConfigsFromLocal，避免并发时多份 update 顺序或丢失更新 */
    private val configMutex = Mutex()

    // ========== Handler（直接提供 Flow + 更新方法） ==========
    
    /** TTS 配置处理器 */
    val offlineTtsConfigHandler: OfflineTtsConfigHandler = OfflineTtsConfigHandler(appPreference)
    
    /** Banner 处理器：直接提供 Flow 和操作方法 */
    private val bannerHandler: IBannerHandler by lazy {
        // Although lazy, this handler is created during construction, because bannerListFlow below
        // reads it in its initializer; the same holds for the other lazy handlers, so their
        // declarations must stay above the flow properties that read them, or the delegate is
        // still unset when read.
        BannerHandler(appPreference)
    }
    
    /** 弹窗处理器：直接提供 Flow 和操作方法 */
    private val popupConfigHandler: IPopupHandler by lazy {
        PopupHandler(appPreference, userRepository)
    }
    
    /** 多角色配置处理器：直接提供 Flow 和操作方法 */
    private val multiRoleConfigHandler: IMultiRoleConfigHandler by lazy {
        MultiRoleConfigHandler(appPreference)
    }
    
    /** 背景音乐配置处理器：直接提供 Flow 和操作方法 */
    private val backgroundMusicConfigHandler: IBackgroundMusicConfigHandler by lazy {
        BackgroundMusicConfigHandler(appPreference)
    }
    
    // ========== 统一对外暴露的 Flow ==========
    
    /** Banner 列表响应式流 */
    override val bannerListFlow: StateFlow<List<Banner>> = bannerHandler.bannerListFlow
    
    /** 首页 Banner 显隐状态流 */
    override val showHomeBannerFlow: StateFlow<Boolean> =
        bannerHandler.showHomeBannerFlow
    
    /** 弹窗配置流 */
    override val popupConfigFlow: StateFlow<PopupConfig?> = popupConfigHandler.popupConfigFlow

    /** 多角色配置流 */
    override val multiRoleConfigFlow: StateFlow<MultiRoleServerConfigDTO?> = multiRoleConfigHandler.multiRoleConfigFlow

    /** 背景音乐配置流 */
    override val backgroundMusicListFlow: StateFlow<List<ServerConfigsDTO.BackgroundMusicDTO>> =
        backgroundMusicConfigHandler.backgroundMusicListFlow

    // ========== 核心方法：获取和加载配置 ==========
    
    override suspend fun getConfigsFromServer() {
        // Kotlin's Mutex is not reentrant, so calling either load method from inside this block
        // would suspend forever.
        configMutex.withLock {
            val result = serverConfigApiSource.getConfigs()
            // Any non-Success result leaves every flow and preference as it was, and no handler is
            // called.
            if (result is Result.Success) {
                val responseData = result.data
                _accessRegionFlow.value = responseData.accessRegion

                // 更新 TTS 配置
                offlineTtsConfigHandler.update(responseData.offlineTts)

                // 更新多角色配置
                multiRoleConfigHandler.updateMultiRoleConfig(responseData.multiRole)

                // 更新背景音乐列表；接口无 backgroundMusic 字段（null）时不修改已有本地配置
                responseData.backgroundMusicList?.let { backgroundMusicConfigHandler.updateBackgroundMusicList(it) }

                // 更新 Banner 显隐配置与列表
                // 注意：bannerList 为空时 bannerSwitch 也会更新
                val bannerList = responseData.bannerList
                // A null or empty list keeps the banners already held, while the switch below is
                // still applied; a bannerSwitch of 0 hides the home banner and any other value,
                // such as 1, shows it.
                if (!bannerList.isNullOrEmpty()) {
                    bannerHandler.updateBannerList(bannerList)
                }
                // 始终更新 showHomeBanner
                bannerHandler.updateShowHomeBanner(responseData.bannerSwitch != 0)

                // 更新弹窗配置
                popupConfigHandler.updatePopupData(responseData.popupConfig)

                // 保存 Android TTS 用户配置
                appPreference.saveAndroidTtsPlayer(responseData.androidTtsPlayer)
                // Stored so that loadConfigsFromLocal can replay the same player and chunk on a
                // later start, before any fetch returns.
                appPreference.saveAndroidTtsChunk(responseData.androidTtsChunk)
                // Receives the raw response values directly, not the ones read back from
                // preferences.
                applyTtsConfig(androidTtsPlayer = responseData.androidTtsPlayer, androidTtsChunk = responseData.androidTtsChunk)
            }
        }
    }

    /**
     * Unlike the server path, every handler is reloaded here unconditionally, with nothing skipped
     * on empty data, and accessRegionFlow is left untouched.
     */
    override suspend fun loadConfigsFromLocal(context: Context) {
        configMutex.withLock {
            // The lock is taken before switching to Dispatchers.Default, so it stays held for the
            // whole background load.
            withContext(Dispatchers.Default) {
                // elapsedRealtime is monotonic, so the logged duration is not skewed by wall-clock
                // changes.
                val startAt = SystemClock.elapsedRealtime()
                // 加载 TTS 配置
                offlineTtsConfigHandler.loadFromLocal()

                // 加载 Banner 数据
                bannerHandler.loadBannerData(context)

                // 加载弹窗配置（从本地缓存）
                popupConfigHandler.loadPopupDataFromLocal()

                // 加载多角色配置（从本地缓存）
                multiRoleConfigHandler.loadMultiRoleConfigFromLocal()

                // 加载背景音乐列表（从本地缓存）
                backgroundMusicConfigHandler.loadBackgroundMusicListFromLocal()

                // Reads what getConfigsFromServer last saved, so both paths feed applyTtsConfig
                // from the same preference keys.
                val cachedAndroidTtsPlayer = appPreference.getAndroidTtsPlayer()
                val cachedAndroidTtsChunk = appPreference.getAndroidTtsChunk()
                applyTtsConfig(
                    androidTtsPlayer = cachedAndroidTtsPlayer,
                    androidTtsChunk = cachedAndroidTtsChunk
                )

                ReaderLogger.debug(
                    "ServerConfigRepository",
                    "loadConfigsFromLocal: completed, elapsedMs=${SystemClock.elapsedRealtime() - startAt}"
                )
            }
        }
    }

    /**
     * Shared by both load paths, so the analytics flags follow whichever values arrived last, from
     * the server or from preferences.
     */
    private fun applyTtsConfig(
        androidTtsPlayer: String?,
        androidTtsChunk: Int?
    ) {
        checkAndUpdateTtsPlayer(androidTtsPlayer)
        checkAndUpdateRemoteChunkTts(androidTtsChunk)
    }

    private fun checkAndUpdateRemoteChunkTts(androidTtsChunk: Int?) {
        // The chunk value, null included, is handed to analytics unchanged.
        Reader.analytics.setRemoteTtsChunk(androidTtsChunk)
    }

    private fun checkAndUpdateTtsPlayer(androidTtsPlayer: String?) {
        // Only a value that fromValue maps to EXO_PLAYER turns ExoPlayer use on; every other
        // result turns it off.
        val currentTtsPlayer = TTSPlayer.fromValue(androidTtsPlayer)
        Reader.analytics.setUseExoPlayer(currentTtsPlayer == TTSPlayer.EXO_PLAYER)
    }
}
