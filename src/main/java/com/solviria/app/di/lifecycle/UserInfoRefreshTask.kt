/*
 * Handles login on each foreground event. A logged-in user gets a user-info refresh, while a
 * logged-out user returning from the background gets a guest login. That login uses the stored or
 * newly made device UUID and is launched in the injected coroutine scope. A logged-out cold start
 * does nothing here.
 */
package com.solviria.app.di.lifecycle

import com.solviria.app.data.repository.config.AppConfigRepository
import com.solviria.app.data.repository.user.IUserRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import lifecycle.LifecycleTask

/**
 * 用户信息刷新与游客登录生命周期任务
 *
 * - 前台时检查登录状态，已登录则刷新用户信息
 * - 前台时检测未登录且非首次前台，自动触发游客登录
 */
class UserInfoRefreshTask(
    private val userRepository: IUserRepository,
    private val appConfigRepository: AppConfigRepository,
    private val coroutineScope: CoroutineScope,
) : LifecycleTask {

    companion object {
        private const val TAG = "UserInfoRefreshTask"
    }

    override fun handleForeground(isFirstForeground: Boolean) {
        val isLoggedIn = userRepository.loginInfo.isLoggedIn
        ReaderLogger.info(
            TAG,
            "handleForeground: isFirstForeground=$isFirstForeground, isLoggedIn=$isLoggedIn"
        )
        if (isLoggedIn) {
            userRepository.refreshCurrentUserInfo()
        } else if (!isFirstForeground) {
            // 仅在 resume（从后台返回）时，未登录才触发游客登录
            coroutineScope.launch {
                // This runs inside the launched coroutine, so handleForeground returns before the
                // UUID is read and before the guest login finishes.
                val deviceId = appConfigRepository.getOrGenerateUUID()
                userRepository.guestLogin(deviceId)
            }
        }
    }

    override fun handleBackground() {
        // 不处理后台
    }
}
