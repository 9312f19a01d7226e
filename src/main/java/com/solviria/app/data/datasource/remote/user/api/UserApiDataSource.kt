/*
 * Implements the remote user data source by sending each call to a UserApi service and wrapping
 * the outcome in a Result. Two UserApi services are created lazily from two LoggingApiClient
 * instances. The two token refresh calls use the service from refreshTokenClient, and every other
 * call uses the one from retrofitClient. Simple endpoints hand their call to the shared
 * executeRequest helper. Login, guest login, both token refreshes, logout, user info, unbind,
 * profile updates and attributions use private methods that follow one pattern: code 0 means
 * success and the payload is parsed, any other code becomes Failed, and any Throwable is logged
 * and turned into Error.
 */
package com.solviria.app.data.datasource.remote.user.api

import app.remote.UserApi
import com.solviria.app.core.model.Result
import com.solviria.app.core.network.executeRequest
import com.solviria.app.data.model.dto.request.user.CheckEmailRequest
import com.solviria.app.data.model.dto.request.FeedbackRequest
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
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.MultipartBody
import okhttp3.MediaType.Companion.toMediaType
import com.solviria.app.data.model.dto.request.user.SubmitAttributionsRequest
import com.solviria.app.data.model.dto.request.LoginRequest
import com.solviria.app.core.utils.ContentTypes
import app.upload2.ResponseParser
import app.log.ReaderLogger

/**
 * The class holds no mutable state beyond the two lazy services, so each result depends only on
 * the arguments and the server response.
 */
class UserApiDataSource(
    private val retrofitClient: LoggingApiClient,
    private val refreshTokenClient: LoggingApiClient
) : UserRemoteDataSource {

    // Separate client used for the token refresh endpoints
    private val refreshTokenApi = lazy {
        // The service is created on the first refreshToken or refreshGuestToken call. Kotlin's
        // default lazy is synchronized, so concurrent first calls still share one instance.
        refreshTokenClient.createService(UserApi::class.java)
    }

    /**
     * Every endpoint other than the two token refreshes goes through this service, including login
     * and guest login. createService runs once, on the first read of value.
     */
    private val apiService = lazy {
        retrofitClient.createService(UserApi::class.java)
    }

    override suspend fun login(platformType: Int, platformToken: String): Result<LoginInfoDTO> =
        loginExecuteRequest(platformType, platformToken)

    override suspend fun refreshToken(refreshToken: String): Result<RefreshTokenResponseDTO> =
        refreshTokenExecuteRequest(refreshToken)

    override suspend fun guestLogin(
        nonceStr: String,
        timestamp: Long,
        sign: String,
    ): Result<GuestLoginInfoDTO> =
        guestLoginExecuteRequest(nonceStr, timestamp, sign)

    override suspend fun refreshGuestToken(refreshToken: String): Result<GuestRefreshTokenResponseDTO> =
        refreshGuestTokenExecuteRequest(refreshToken)

    override suspend fun logout(): Result<Any> = logoutExecuteRequest()

    override suspend fun getUserInfo(): Result<UserInfoDTO> = getUserInfoExecuteRequest()

    /**
     * Single-expression endpoints like this one depend on executeRequest for their success and
     * failure mapping, not on the explicit code-0 checks in the private methods below.
     */
    override suspend fun getAccountSecurity(): Result<AccountSecurityDTO> =
        executeRequest { apiService.value.getAccountSecurity() }
    override suspend fun getInvitationEntryVisibility(): Result<InvitationEntryVisibilityDTO> =
        executeRequest { apiService.value.getInvitationEntryVisibility() }

    override suspend fun getTicketUnreadCount(): Result<Int?> =
        executeRequest { apiService.value.getTicketUnreadCount() }

    override suspend fun checkEmail(email: String): Result<CheckEmailResultDTO> =
        executeRequest { apiService.value.checkEmail(CheckEmailRequest(email)) }

    override suspend fun deleteAccount(): Result<Any> = executeRequest { apiService.value.deleteAccount() }

    override suspend fun unbindAccount(method: String): Result<AccountUnbindDTO> =
        executeUnbindAccountRequest(method)

    override suspend fun getGuestUserInfo(): Result<GuestUserInfoDTO> =
        executeRequest { apiService.value.getGuestInfo() }

    /**
     * Only platformToken varies between calls. The provider and tokenType entries of the map
     * passed to bindOauth are fixed.
     */
    override suspend fun bindGoogle(token: String): Result<AccountSecurityDTO> =
        executeRequest {
            apiService.value.bindOauth(
                mapOf(
                    "provider" to "GOOGLE",
                    "tokenType" to "FIREBASE_ID_TOKEN",
                    "platformToken" to token
                )
            )
        }

    /**
     * The avatar and nickname updates both go to the same updateProfile endpoint, each with the
     * other field left null.
     */
    override suspend fun updateUserAvatar(file: File): Result<UserInfoDTO> =
        executeUpdateUserAvatarRequest(file)

    override suspend fun updateUserName(nickname: String): Result<UserInfoDTO> =
        executeUpdateUserNameRequest(nickname)

    /**
     * score is passed to FeedbackRequest as the same String it arrives as. No range or format
     * check happens here.
     */
    override suspend fun feedbacks(email: String, question: String, score: String): Result<Any> =
        executeRequest { apiService.value.submitFeedback(FeedbackRequest(email, question, score)) }

    override suspend fun submitAttributions(reason: String, remark: String): Result<Any> =
        executeSubmitAttributionsRequest(reason, remark)

    override suspend fun badgeCheckIn(): Result<Any> = executeRequest {
        apiService.value.badgeCheckIn()
    }

    /**
     * The map sent to bindWechat carries a single code entry taken unchanged from the caller.
     */
    override suspend fun bindWechat(code: String): Result<AccountSecurityDTO> =
        executeRequest {
            apiService.value.bindWechat(mapOf("code" to code))
        }

    /**
     * 执行登录请求的核心逻辑
     */
    private suspend fun loginExecuteRequest(
        platformType: Int,
        platformToken: String,
    ): Result<LoginInfoDTO> {
        // The whole exchange sits inside try, so network errors, payload parsing errors and the
        // cast below all end as Result.Error rather than propagating to the caller.
        return try {
            val loginRequest = LoginRequest(
                platformType = platformType,
                platformToken = platformToken
            )


            val response = apiService.value.login(
                loginRequest = loginRequest
            )



            // Only code 0 counts as success. Any other value is copied, together with the server
            // message, into Result.Failed.
            if (response.code == 0) {
                // When parseData yields null, the run block returns from the whole function
                // instead of assigning data. A collection-typed result would get an empty list;
                // otherwise EmptyData is returned. The check looks only at the class, so the
                // outcome for a null payload is fixed per DTO type and does not vary per response.
                val data = ResponseParser.parseData(response) ?: run {
                    if (Collection::class.java.isAssignableFrom(LoginInfoDTO::class.java)) {
                        return Result.Success(emptyList<LoginInfoDTO>() as LoginInfoDTO)
                    } else {
                        return Result.EmptyData()
                    }
                }

                Result.Success(data)
            } else {
                Result.Failed(
                    errorCode = response.code,
                    errorMsg = response.message,
                )
            }

        } catch (e: Throwable) {
            // The exception is logged before it is wrapped. The tag and message text are the same
            // in every private helper of this class.
            ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
            Result.Error(e)
        }
    }

    /**
     * 执行令牌刷新请求的核心逻辑
     *
     * @param refreshToken 刷新凭证
     * @return Result<RefreshTokenResponseDTO>
     */
    private suspend fun refreshTokenExecuteRequest(
        refreshToken: String,
    ): Result<RefreshTokenResponseDTO> {


        return try {

            // The refresh endpoint gets an empty body labelled as JSON. The refresh token itself
            // travels as a separate argument to refreshToken.
            val requestBody = "".toRequestBody(
                ContentTypes.APPLICATION_JSON.toMediaType()
            )

            // This call goes through refreshTokenApi, and therefore through refreshTokenClient,
            // rather than apiService.
            val response = refreshTokenApi.value.refreshToken(
                refreshToken = refreshToken,
                requestBody = requestBody
            )

            if (response.code == 0) {

                val data = ResponseParser.parseData(response) ?: run {
                    if (Collection::class.java.isAssignableFrom(RefreshTokenResponseDTO::class.java)) {
                        return Result.Success(emptyList<RefreshTokenResponseDTO>() as RefreshTokenResponseDTO)
                    } else {
                        return Result.EmptyData()
                    }
                }

                Result.Success(data)
            } else {
                Result.Failed(
                    errorCode = response.code,
                    errorMsg = response.message,
                )
            }

        } catch (e: Throwable) {
            ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
            Result.Error(e)
        }
    }

    /**
     * 执行游客登录请求的核心逻辑
     */
    private suspend fun guestLoginExecuteRequest(
        nonceStr: String,
        timestamp: Long,
        sign: String,
    ): Result<GuestLoginInfoDTO> {
        return try {
            // nonceStr, timestamp and sign are forwarded unchanged. No signing happens here, so
            // the caller must supply a sign that matches the other two values.
            val response = apiService.value.guestLogin(
                nonceStr = nonceStr,
                timestamp = timestamp,
                sign = sign,
            )

            if (response.code == 0) {
                val data = ResponseParser.parseData(response) ?: run {
                    if (Collection::class.java.isAssignableFrom(GuestLoginInfoDTO::class.java)) {
                        return Result.Success(emptyList<GuestLoginInfoDTO>() as GuestLoginInfoDTO)
                    } else {
                        return Result.EmptyData()
                    }
                }
                Result.Success(data)
            } else {
                Result.Failed(
                    errorCode = response.code,
                    errorMsg = response.message,
                )
            }

        } catch (e: Throwable) {
            ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
            Result.Error(e)
        }
    }

    /**
     * 执行游客令牌刷新请求的核心逻辑
     *
     * @param refreshToken 刷新凭证
     * @return Result<GuestRefreshTokenResponseDTO>
     */
    private suspend fun refreshGuestTokenExecuteRequest(
        refreshToken: String,
    ): Result<GuestRefreshTokenResponseDTO> {
        return try {

            // As in refreshTokenExecuteRequest, an empty JSON-typed body accompanies the refresh
            // token argument.
            val requestBody = "".toRequestBody(ContentTypes.APPLICATION_JSON.toMediaType())


            // Guest tokens are refreshed through the same separate client as regular tokens.
            val response = refreshTokenApi.value.refreshGuestToken(
                refreshToken = refreshToken,
                requestBody = requestBody
            )

            if (response.code == 0) {
                val data = ResponseParser.parseData(response) ?: run {
                    if (Collection::class.java.isAssignableFrom(GuestRefreshTokenResponseDTO::class.java)) {
                        return Result.Success(emptyList<GuestRefreshTokenResponseDTO>() as GuestRefreshTokenResponseDTO)
                    } else {
                        return Result.EmptyData()
                    }
                }

                Result.Success(data)
            } else {
                Result.Failed(
                    errorCode = response.code,
                    errorMsg = response.message,
                )
            }

        } catch (e: Throwable) {
            ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
            Result.Error(e)
        }
    }

    /**
     * 执行注销请求的核心逻辑
     */
    private suspend fun logoutExecuteRequest(
    ): Result<Any> {
        return try {
            val response = apiService.value.logout()

            if (response.code == 0) {
                // parseData is still called, but its value is discarded. Success always carries
                // Unit, so callers get no payload from logout. An exception thrown while parsing
                // still becomes Result.Error.
                ResponseParser.parseData(response)
                Result.Success(Unit)
            } else {
                Result.Failed(
                    errorCode = response.code,
                    errorMsg = response.message,
                )
            }

        } catch (e: Throwable) {
            ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
            Result.Error(e)
        }
    }

    /**
     * 执行用户信息获取请求的核心逻辑
     */
    private suspend fun getUserInfoExecuteRequest(
    ): Result<UserInfoDTO> {
        try {
            val response = apiService.value.getUserInfo()


            // Here try is a statement and each branch returns explicitly, but the mapping of code,
            // payload and exception matches the other helpers.
            return if (response.code == 0) {
                val data = ResponseParser.parseData(response) ?: run {
                    if (Collection::class.java.isAssignableFrom(UserInfoDTO::class.java)) {
                        return Result.Success(emptyList<UserInfoDTO>() as UserInfoDTO)
                    } else {
                        return Result.EmptyData()
                    }
                }

                Result.Success(data)
            } else {
                val result = Result.Failed(
                    errorCode = response.code,
                    errorMsg = response.message,
                )
                result
            }

        } catch (e: Throwable) {
            ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
            return Result.Error(e)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun executeUnbindAccountRequest(
        method: String
    ): Result<AccountUnbindDTO> {
        return try {
            // Method names must match exactly and are case-sensitive. For example, "wechat" falls
            // to else, where error throws IllegalStateException; the catch below turns that into
            // Result.Error instead of letting it reach the caller.
            val response = when (method) {
                "WECHAT" -> apiService.value.unbindWechat()
                "EMAIL" -> apiService.value.unbindEmail()
                "PHONE" -> apiService.value.unbindPhone()
                "GOOGLE" -> apiService.value.unbindOauth(mapOf("provider" to "GOOGLE"))
                else -> error("Unsupported account method")
            }
            if (response.code == 0) {
                // This helper uses extractPayload instead of parseData. The null branch yields its
                // Result as the value of the if expression rather than through an early return,
                // with the same outcomes.
                val data = ResponseParser.extractPayload(response)
                if (data == null) {
                    if (Collection::class.java.isAssignableFrom(AccountUnbindDTO::class.java)) {
                        Result.Success(emptyList<AccountUnbindDTO>() as AccountUnbindDTO)
                    } else {
                        Result.EmptyData()
                    }
                } else {
                    Result.Success(data)
                }
            } else {
                Result.Failed(response.code, response.message)
            }
        } catch (e: Throwable) {
            ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
            Result.Error(e)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun executeUpdateUserAvatarRequest(
        file: File
    ): Result<UserInfoDTO> {
        return try {
            // The file is wrapped as a body with the IMAGE_ANY content type. OkHttp reads the
            // contents only when the request is written, so a missing or unreadable file surfaces
            // as an exception inside the try.
            val requestFile = file.asRequestBody(ContentTypes.IMAGE_ANY.toMediaType())
            // The part is sent under the form field avatar and keeps the local file name. For
            // example, a file named photo.jpg is uploaded with that name.
            val part = MultipartBody.Part.createFormData("avatar", file.name, requestFile)
            // Passing null for nickname lets updateProfile change only the avatar.
            // executeUpdateUserNameRequest does the reverse.
            val response = apiService.value.updateProfile(nickname = null, avatar = part)
            if (response.code == 0) {
                val data = ResponseParser.extractPayload(response)
                if (data == null) {
                    if (Collection::class.java.isAssignableFrom(UserInfoDTO::class.java)) {
                        Result.Success(emptyList<UserInfoDTO>() as UserInfoDTO)
                    } else {
                        Result.EmptyData()
                    }
                } else {
                    Result.Success(data)
                }
            } else {
                Result.Failed(response.code, response.message)
            }
        } catch (e: Throwable) {
            ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
            Result.Error(e)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun executeUpdateUserNameRequest(
        nickname: String
    ): Result<UserInfoDTO> {
        return try {
            val api = apiService.value
            // The nickname becomes a plain-text part, so it is sent as raw text rather than as a
            // JSON string. An empty nickname still produces a part, with an empty body.
            val nickBody = nickname.toRequestBody(ContentTypes.TEXT_PLAIN.toMediaType())
            // The avatar is null here, so only the name part is supplied to updateProfile.
            val response = api.updateProfile(nickname = nickBody, avatar = null)
            if (response.code == 0) {
                val data = ResponseParser.extractPayload(response)
                if (data == null) {
                    if (Collection::class.java.isAssignableFrom(UserInfoDTO::class.java)) {
                        Result.Success(emptyList<UserInfoDTO>() as UserInfoDTO)
                    } else {
                        Result.EmptyData()
                    }
                } else {
                    Result.Success(data)
                }
            } else {
                Result.Failed(response.code, response.message)
            }
        } catch (e: Throwable) {
            ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
            Result.Error(e)
        }
    }

    private suspend fun executeSubmitAttributionsRequest(
        reason: String,
        remark: String
    ): Result<Any> {
        return try {
            // reason and remark are wrapped as given. As in logout, the extracted payload is
            // dropped and success always carries Unit.
            val response = apiService.value.submitAttributions(SubmitAttributionsRequest(reason, remark))
            if (response.code == 0) {
                ResponseParser.extractPayload(response)
                Result.Success(Unit)
            } else {
                Result.Failed(response.code, response.message)
            }
        } catch (e: Throwable) {
            ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
            Result.Error(e)
        }
    }
}
