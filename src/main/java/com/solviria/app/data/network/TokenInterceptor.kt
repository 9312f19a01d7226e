/*
 * Handles member token expiry for the shared refresh interceptor. refreshToken first skips
 * sessions that are not member logins. Otherwise it blocks on refreshMemberUserToken and maps the
 * Result. Success returns the new token. Failed returns null, and for error code 200001 it also
 * logs out and rebuilds the task as Home then Login. Any other Result returns null. The refresh
 * blocks the caller's thread, while activity launching is handed to MainThreadUtils.runOnMain.
 */
package com.solviria.app.data.network

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.TaskStackBuilder
import app.log.ReaderLogger
import com.solviria.app.core.model.Result
import com.solviria.app.core.utils.ActivityTracker
import com.solviria.app.core.utils.MainThreadUtils
import com.solviria.app.data.model.dto.response.RefreshTokenResponseDTO
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.app.page.home.HomeActivity
import com.solviria.app.page.login.LoginActivity
import kotlinx.coroutines.runBlocking

/**
 * 会员用户 Token 失效拦截器
 * 负责：
 * 1. 拦截 200000 错误码
 * 2. 调用 refreshToken 换取新 Token
 * 3. Refresh Token 失效时强制跳转登录页
 */
class TokenInterceptor(
    appContext: Context,
    userRepositoryAction: () -> IUserRepository
) : TokenRefreshInterceptor(appContext, userRepositoryAction) {

    private val tag = "TokenInterceptor"

    /** Token 失效错误码 */
    private val tokenErrorCode = 200000

    // 请求头Key
    private val tokenHeaderName = "x-token"

    override fun getTag() = tag

    override fun getExpiredTokenCode() = tokenErrorCode

    override fun getAuthHeaderName() = tokenHeaderName

    /**
     * 刷新 Token
     * 返回新 Token（成功），或 null（失败）
     */
    override fun refreshToken(): String? {
        val userRepo = userRepositoryAction.invoke()

        // 前置判断当前是否处于会员登录状态
        if (!userRepo.loginInfo.isMemberLogin) {
            // 未登录状态（登录信息不存在），直接忽略无效Token
            ReaderLogger.debug(tag, "Current user not logged in, ignore invalid user token.")
            return null
        }

        // 尝试刷新 Token
        val result: Result<RefreshTokenResponseDTO> = runBlocking{
            userRepo.refreshMemberUserToken()
        }

        return when (result) {
            is Result.Success -> {
                ReaderLogger.debug(tag, "refreshToken success")
                val newUserToken = result.data.userToken
                // An empty token is only logged; it is still returned as the result instead of
                // being turned into null.
                if (newUserToken.isEmpty()) {
                    ReaderLogger.error(tag, "refreshToken success but newUserToken is empty")
                }
                newUserToken // 返回新Token
            }
            is Result.Failed -> {
                // Token 失效(errorCode 200001)：跳转登录页
                ReaderLogger.warn(tag, "refreshToken failed: errorCode=${result.errorCode}")
                // Only 200001 forces a logout. For example, a Failed result with any other code
                // just returns null and leaves the session and current screen in place.
                if (result.errorCode == 200001) {
                    ReaderLogger.info(tag, "Refresh Token invalid, navigating to login page...")
                    handleForceLogout(userRepo)
                }
                null
            }
            else -> {
                ReaderLogger.debug(tag, "refreshToken: other error, no need to handle")
                null // 其他错误：不处理
            }
        }
    }

    override fun currentToken(): String {
        return userRepositoryAction.invoke().loginInfo.userToken
    }

    /**
     * 强制退出逻辑并跳转登录页
     */
    private fun handleForceLogout(userRepository: IUserRepository) {
        ReaderLogger.debug(tag, "handleForceLogout")
        // Logout completes inside runBlocking before navigation is scheduled, so the login screen
        // is requested after the session is cleared.
        runBlocking {
            // 当前页面为 AppCompatActivity 时先退出登录
            val currentActivity = ActivityTracker.getTopActivity()
            if (currentActivity is AppCompatActivity) {
                userRepository.logout(currentActivity)
            }
            // 跳转登录页
            navigateToLogin()
        }
    }

    /**
     * 构造 Login 页面栈：HomeActivity -> LoginActivity
     */
    private fun navigateToLogin() {
        ReaderLogger.debug(tag, "navigateToLogin triggered")
        // The activities start from the main-thread callback, so handleForceLogout can return
        // before the login screen appears.
        MainThreadUtils.runOnMain {
            // 构建Task：Home -> Login
            startLoginTaskStack()
        }
    }

    private fun startLoginTaskStack() {
        // Starting an activity from the application context, rather than an activity, requires
        // FLAG_ACTIVITY_NEW_TASK. CLEAR_TASK with it removes the existing activities in that task.
        val homeIntent = Intent(appContext, HomeActivity::class.java).apply {
            // 清空整个 Task
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        val loginIntent = Intent(appContext, LoginActivity::class.java)

        // AndroidX TaskStackBuilder 自动构建并启动 Task
        val stackBuilder = TaskStackBuilder.create(appContext)
        // Intent order sets the back stack: Home is the root and Login sits on top, so Back from
        // Login lands on Home.
        stackBuilder.addNextIntent(homeIntent)
        stackBuilder.addNextIntent(loginIntent)
        // Both activities start in a single call, with only LoginActivity visible.
        stackBuilder.startActivities()
    }
}
