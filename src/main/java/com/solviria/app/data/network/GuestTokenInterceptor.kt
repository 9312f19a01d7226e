/*
 * Supplies guest-token settings to the shared refresh interceptor: its overrides give the log tag,
 * the guest expiry code and the guest header name. refreshToken blocks the calling thread on the
 * repository's guest refresh and returns the new token. When the refresh yields an empty string,
 * it runs a full guest re-login and returns null. The repository is fetched from the lambda on
 * every call instead of being held in a field.
 */
package com.solviria.app.data.network

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import app.log.ReaderLogger
import com.solviria.app.core.utils.ActivityTracker
import com.solviria.app.data.repository.config.AppConfigRepository
import com.solviria.app.data.repository.user.IUserRepository
import kotlinx.coroutines.runBlocking

class GuestTokenInterceptor(
    appContext: Context,
    private val appConfigRepository: AppConfigRepository,
    userRepositoryAction: () -> IUserRepository
) : TokenRefreshInterceptor(appContext, userRepositoryAction) {

    private val tag = "GuestTokenInterceptor"

    private val guestErrorCode = 200007 // 游客登录Token失效错误码

    private val tokenHeaderName = "x-g-token"

    override fun getTag() = tag

    override fun getExpiredTokenCode() = guestErrorCode

    override fun getAuthHeaderName() = tokenHeaderName

    /**
     * Failure is reported as null rather than an exception, and the re-login has already finished
     * by the time null is returned.
     */
    override fun refreshToken(): String? {
        val userRepo = userRepositoryAction.invoke()
        ReaderLogger.debug(tag, "Start refreshing guest token...")

        val newToken: String = runBlocking {
            userRepo.refreshGuestToken()
        }

        return if (newToken.isNotEmpty()) {
            ReaderLogger.debug(tag, "Guest token refresh success.")
            newToken
        } else {
            ReaderLogger.warn(tag, "Guest token refresh failed, executing guest re-login...")
            // 触发游客重新登录逻辑
            handleGuestReLogin(userRepo)
            null
        }
    }

    override fun currentToken(): String {
        // Reads the same loginInfo.userToken field that the member interceptor reads.
        return userRepositoryAction.invoke().loginInfo.userToken
    }

    /**
     * 游客登录失效，重新调用游客登录接口
     */
    private fun handleGuestReLogin(userRepository: IUserRepository) {
        ReaderLogger.debug(tag, "handleGuestReLogin")
        // The steps run in sequence inside one blocking coroutine. Logout happens only when the
        // top activity is an AppCompatActivity, then guest token data is cleared, then guest login
        // uses a UUID from config.
        runBlocking {
            // 当前页面为 AppCompatActivity 时先退出登录
            val currentActivity = ActivityTracker.getTopActivity()
            if (currentActivity is AppCompatActivity) {
                userRepository.logout(currentActivity)
            }

            // 清理游客 Token
            userRepository.clearGuestTokenData()

            // 获取UUID并重新登录
            val generateUUID = appConfigRepository.getOrGenerateUUID()
            userRepository.guestLogin(generateUUID)
            ReaderLogger.info(tag, "Guest re-login executed with UUID: $generateUUID")
        }
    }
}
