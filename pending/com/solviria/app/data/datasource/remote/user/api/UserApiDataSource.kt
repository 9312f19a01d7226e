package com.solviria.app.data.datasource.remote.user.api

import app.remote.UserApi
import com.solviria.app.core.model.Result
import com.solviria.app.core.network.executeRequest
import com.solviria.app.data.model.dto.request.user.CheckEmailRequest
import com.solviria.app.data.model.dto.response.GuestLoginInfoDTO
import com.solviria.app.data.model.dto.response.GuestRefreshTokenResponseDTO
import com.solviria.app.data.model.dto.response.GuestUserInfoDTO
import com.solviria.app.data.model.dto.response.LoginInfoDTO
import com.solviria.app.data.model.dto.response.RefreshTokenResponseDTO
import com.solviria.app.data.model.dto.response.UserInfoDTO
import com.solviria.app.data.model.dto.response.user.AccountSecurityDTO
import com.solviria.app.data.model.dto.response.user.AccountUnbindDTO
import com.solviria.app.data.model.dto.response.user.CheckEmailResultDTO
import com.solviria.app.data.model.dto.response.user.InvitationEntryVisibilityDTO
import java.io.File
import app.network2.LoggingApiClient

/**
 * Remote user data source. Each call goes through executeRequest, so every endpoint returns a
 * Result instead of throwing to the caller.
 */
class UserApiDataSource(
    private val retrofitClient: LoggingApiClient,
    private val refreshTokenClient: LoggingApiClient
) : UserRemoteDataSource {

    // Separate client used for the token refresh endpoints
    private val refreshTokenApi = lazy {
        // Both refresh endpoints go through this service, never apiService, so a token refresh
        // does not pass through the main client's pipeline.
        refreshTokenClient.createService(UserApi::class.java)
    }

    /**
     * Both services are created lazily on first use. Constructing this class does not build a
     * UserApi instance until a request is made.
     */
    private val apiService = lazy {
        retrofitClient.createService(UserApi::class.java)
    }

    override suspend fun login(platformType: Int, platformToken: String): Result<LoginInfoDTO> =
        executeRequest { apiService.value.login(platformType, platformToken) }

    override suspend fun refreshToken(refreshToken: String): Result<RefreshTokenResponseDTO> =
        executeRequest { refreshTokenApi.value.refreshToken(refreshToken) }

    /**
     * The nonce, timestamp and sign are passed through unchanged. Signing has to be done by the
     * caller before this call.
     */
    override suspend fun guestLogin(
        nonceStr: String,
        timestamp: Long,
        sign: String,
    ): Result<GuestLoginInfoDTO> =
        executeRequest {
            apiService.value.guestLogin(
                nonceStr = nonceStr,
                timestamp = timestamp,
                sign = sign,
            )
        }

    override suspend fun refreshGuestToken(refreshToken: String): Result<GuestRefreshTokenResponseDTO> =
        executeRequest { refreshTokenApi.value.refreshGuestToken(refreshToken = refreshToken) }

    override suspend fun logout(): Result<Any> = executeRequest { apiService.value.logout() }

    override suspend fun getUserInfo(): Result<UserInfoDTO> = executeRequest { apiService.value.getUserInfo() }

    override suspend fun getAccountSecurity(): Result<AccountSecurityDTO> =
        executeRequest { apiService.value.getAccountSecurity() }
    override suspend fun getInvitationEntryVisibility(): Result<InvitationEntryVisibilityDTO> =
        executeRequest { apiService.value.getInvitationEntryVisibility() }

    /**
     * This returns a bare Int count rather than a DTO.
     */
    override suspend fun getTicketUnreadCount(): Result<Int> =
        executeRequest { apiService.value.getTicketUnreadCount() }

    override suspend fun checkEmail(email: String): Result<CheckEmailResultDTO> =
        executeRequest { apiService.value.checkEmail(CheckEmailRequest(email)) }

    override suspend fun deleteAccount(): Result<Any> = executeRequest { apiService.value.deleteAccount() }

    override suspend fun unbindAccount(method: String): Result<AccountUnbindDTO> =
        executeRequest { apiService.value.unbindAccount(method) }

    override suspend fun getGuestUserInfo(): Result<GuestUserInfoDTO> =
        executeRequest { apiService.value.getGuestUserInfo() }

    override suspend fun bindGoogle(token: String): Result<AccountSecurityDTO> =
        executeRequest {
            // The provider and token type are fixed strings here. Only the platform token comes
            // from the caller, so this call binds a Google account by its Firebase ID token.
            apiService.value.bindGoogle(
                mapOf(
                    "provider" to "GOOGLE",
                    "tokenType" to "FIREBASE_ID_TOKEN",
                    "platformToken" to token
                )
            )
        }

    /**
     * The file may be null, and it is handed to updateUserAvatar as given.
     */
    override suspend fun updateUserAvatar(file: File?): Result<UserInfoDTO> =
        executeRequest { apiService.value.updateUserAvatar(file) }

    override suspend fun updateUserName(nickname: String): Result<UserInfoDTO> =
        executeRequest { apiService.value.updateUserName(nickname) }

    override suspend fun feedbacks(email: String?, question: String, score: String?): Result<Any> =
        executeRequest { apiService.value.feedbacks(email, question, score) }

    override suspend fun submitAttributions(reason: String?, remark: String?): Result<Any> =
        executeRequest { apiService.value.submitAttributions(reason, remark) }

    override suspend fun badgeCheckIn(): Result<Any> = executeRequest {
        apiService.value.badgeCheckIn()
    }

    override suspend fun bindWechat(code: String): Result<AccountSecurityDTO> =
        executeRequest {
            // The WeChat bind sends the caller's code alone under the "code" key.
            apiService.value.bindWechat(mapOf("code" to code))
        }
}
