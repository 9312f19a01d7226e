/*
 * Reacts to each login type by bringing entitlements, reader identity, analytics, crash reporting,
 * storage paths and per-user data in line with it. UNDEFINED is dropped at once. A logged-out type
 * or an empty user id takes the guest path, which logs in as a guest with the app's UUID and opens
 * the guest's data. Otherwise guest data is migrated for member logins, the user's data is opened
 * and the user's info is refreshed. Server configs are synced after either path, and NONE also
 * stops text-to-speech.
 */
package com.solviria.app.di

import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.data.model.enums.LoginType
import com.solviria.app.di.task.biz.logged.RefreshBookSourceTask
import com.solviria.app.reader.Reader
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import app.log.ReaderLogger

/**
 * 收集登录类型变化，同步各模块的用户状态，并处理游客/会员登录。
 */
class LoginTypeCollector(private val container: AppContainer) : FlowCollector<LoginType> {
    override suspend fun emit(loginType: LoginType) {
        ReaderLogger.debug(container.logTag, "loginTypeFlow collect: loginType=$loginType")
        // 登录类型未初始化时直接跳过
        if (LoginType.UNDEFINED == loginType) return
        // A logged-out type clears entitlements, while a logged-in type loads the locally stored
        // ones before asking for a refresh.
        if (!LoginType.isLoggedIn(loginType)) {
            container.entitlementsRepository.clearEntitlements()
        } else {
            container.entitlementsRepository.loadEntitlementsFromLocal()
            container.entitlementsRepository.refreshEntitlements()
        }

        // Read once and passed to every consumer below, so they all see the same id for this
        // emission.
        val userIdString = container.userRepository.loginInfo.userId

        Reader.updateUserIdentity(
            userId = userIdString.takeIf {
                LoginType.isLoggedIn(loginType) && !userIdString.isBlank()
            },
            isMemberLogin = LoginType.isMemberLogin(loginType)
        )
        AnalyticsUtil.updateUserId(userIdString)
        container.analyticsHandler.updateUserId(userIdString)
        container.analyticsHandler.updateLoginMethod(loginType)
        container.crashlyticsHandler.updateUserId(userIdString)

        container.directoryProvider.setUserId(userIdString)

        // 未登录或用户 ID 为空时按游客登录
        if (!LoginType.isLoggedIn(loginType) || userIdString.isEmpty()) {
            ReaderLogger.debug(container.logTag, "guestLogin")
            container.userRepository.ensureGuestUseStatisticFunTimeIfAbsent()
            // The guest statistic time is ensured before guestLogin, which uses the UUID the app
            // config keeps or generates.
            container.userRepository.guestLogin(container.appConfigRepository.getOrGenerateUUID())
            // The guest's database is opened once the guest login has given the guest id.
            container.guestDataMigrator.init(container.userRepository.getGuestLoginInfo().userId)
        } else {
            // 会员登录时把游客数据迁移到会员账号
            if (LoginType.isMemberLogin(loginType)) {
                // Migration from the guest id to the member id runs before the member's data is
                // opened by init below.
                container.guestDataMigrator.migrateGuestData(
                    container.userRepository.getGuestLoginInfo().userId,
                    userIdString
                )
            }
            container.guestDataMigrator.init(userIdString)
            // A new refresh task is built on each emission and runs on the container scope.
            RefreshBookSourceTask(container.scope, container.searchBooksRepository).refresh()

            container.raldeVanLocalStore.cleanupOrphans()
            Reader.analytics.userState().refresh()

            if (LoginType.isMemberLogin(loginType)) {
                // Launched on the container scope so merging the guest's daily stats does not hold
                // up this collector.
                container.scope.launch {
                    container.mergeGuestDailyStat()
                }
            }

            // The user's data is refreshed for the login in memory: the stored login may still be an
            // older one while a new login is being stored.
            container.userRepository.refreshCurrentUserInfo()
            // The statistic time is set only when user info exists after the refresh, paired with
            // the current login info.
            container.userRepository.userInfo?.let { container.setUseStatisticFunTime(it to container.userRepository.loginInfo) }
        }
        // Runs on the guest and logged-in paths alike, after the data for the current id has been
        // opened.
        container.syncServerConfigs()

        // 登录类型为 NONE 时停止 TTS 播放
        if (LoginType.NONE == loginType) {
            ReaderLogger.debug(container.logTag, "loginTypeFlow collect: loginType is None, stop tts")
            container.ttsPlayer.stop()
        }
    }
}
