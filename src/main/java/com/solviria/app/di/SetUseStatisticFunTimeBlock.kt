/*
 * Records the statistic function time for a login, with only the login info's member flag choosing
 * the path. Guests just have a stored time ensured, while members trigger a server call followed
 * by a user info refresh.
 */
package com.solviria.app.di

import com.solviria.app.data.model.domain.LoginInfo
import com.solviria.app.data.model.domain.UserInfo
import kotlin.Pair
import app.log.ReaderLogger

/**
 * 非登陆用户只需要set一个时间戳就行 登陆用户需要调一个特别的接口
 */
suspend fun AppContainer.setUseStatisticFunTime(pair: Pair<UserInfo, LoginInfo>) {
    (pair.second.isMemberLogin).also {
        if (!it) {
            // Server time is logged in whole seconds, so 1,999 ms divides down to 1.
            ReaderLogger.debug(
                logTag,
                "setUseStatisticFunTime: guest login time=${serverTimeRepository.currentServerTimeMillis() / 1000}"
            )
            userRepository.ensureGuestUseStatisticFunTimeIfAbsent()
        } else {
            // Members go through the reading stat API, and the user info is refreshed after that
            // call returns.
            val result = readingStatApiDataSource.setUseStatisticFunTime()
            ReaderLogger.debug(
                logTag,
                "setUseStatisticFunTime: member login time=${serverTimeRepository.currentServerTimeMillis() / 1000},result=$result"
            )
            // 更新信息
            userRepository.refreshUserInfo()
        }
    }
}
