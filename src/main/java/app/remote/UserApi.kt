/*
 * Declares Retrofit endpoints for user and guest accounts as suspend functions, each wrapping its
 * reply in ApiResponse. Registered users and guests have parallel info, login and token-refresh
 * calls, and the two refresh calls send their token in different headers. The remaining calls
 * cover profile edits, binding and unbinding, feedback, counts and campaign actions.
 */
package app.remote

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.data.model.dto.request.FeedbackRequest
import com.solviria.app.data.model.dto.request.LoginRequest
import com.solviria.app.data.model.dto.request.user.CheckEmailRequest
import com.solviria.app.data.model.dto.request.user.SubmitAttributionsRequest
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
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * 用户相关接口
 */
interface UserApi {

    @FormUrlEncoded
    @POST("/api/users/logout")
    suspend fun logout(@Field("placeholder") placeholder: String = "placeholder"): ApiResponse<Any>

    /**
     * 注销账号。
     * 无请求参数。
     */
    @DELETE("/api/users")
    suspend fun deleteAccount(): ApiResponse<Any>

    @GET("/api/users")
    suspend fun getUserInfo(): ApiResponse<UserInfoDTO>

    @GET("/api/guests")
    suspend fun getGuestInfo(): ApiResponse<GuestUserInfoDTO>

    @POST("/api/users/login")
    suspend fun login(@Body loginRequest: LoginRequest): ApiResponse<LoginInfoDTO>

    /**
     * Guest login sends its signing inputs as query parameters rather than a body; the caller
     * computes sign from nonceStr and timestamp.
     */
    @POST("/api/guests/login")
    suspend fun guestLogin(
        @Query("nonceStr") nonceStr: String,
        @Query("timestamp") timestamp: Long,
        @Query("sign") sign: String
    ): ApiResponse<GuestLoginInfoDTO>

    /**
     * The refresh token travels in the x-refresh-token header, while the body is a raw RequestBody
     * built by the caller.
     */
    @POST("/api/users/tokens")
    suspend fun refreshToken(
        @Header("x-refresh-token") refreshToken: String,
        @Body requestBody: RequestBody
    ): ApiResponse<RefreshTokenResponseDTO>

    /**
     * Guest counterpart of refreshToken, using the x-g-refresh-token header and returning the
     * guest token type.
     */
    @POST("/api/guests/tokens")
    suspend fun refreshGuestToken(
        @Header("x-g-refresh-token") refreshToken: String,
        @Body requestBody: RequestBody
    ): ApiResponse<GuestRefreshTokenResponseDTO>

    /**
     * Both parts are nullable, and Retrofit skips a null part, so the nickname or the avatar can
     * be sent alone.
     */
    @POST("/api/users/profile/update")
    @retrofit2.http.Multipart
    suspend fun updateProfile(
        @retrofit2.http.Part("nickname") nickname: RequestBody?,
        @retrofit2.http.Part avatar: MultipartBody.Part?,
    ): ApiResponse<UserInfoDTO>

    @POST("/api/users/feedbacks")
    suspend fun submitFeedback(@Body request: FeedbackRequest): ApiResponse<Any>

    @GET("/api/users/security")
    suspend fun getAccountSecurity(): ApiResponse<AccountSecurityDTO>

    @POST("/api/users/email/check")
    suspend fun checkEmail(@Body request: CheckEmailRequest): ApiResponse<CheckEmailResultDTO>

    /**
     * The body is an untyped string map, so the caller chooses the keys; the reply is the updated
     * security info.
     */
    @POST("/api/users/oauth/bind")
    suspend fun bindOauth(@Body body: Map<String, String>): ApiResponse<AccountSecurityDTO>

    @POST("/api/users/oauth/unbind")
    suspend fun unbindOauth(@Body body: Map<String, String>): ApiResponse<AccountUnbindDTO>

    /**
     * These unbind calls send no body but still use POST, and they return AccountUnbindDTO like
     * unbindOauth.
     */
    @POST("/api/users/email/unbind")
    suspend fun unbindEmail(): ApiResponse<AccountUnbindDTO>

    @POST("/api/users/phone/unbind")
    suspend fun unbindPhone(): ApiResponse<AccountUnbindDTO>

    @POST("/api/users/wechat/bind")
    suspend fun bindWechat(@Body body: Map<String, String>): ApiResponse<AccountSecurityDTO>

    @POST("/api/users/wechat/unbind")
    suspend fun unbindWechat(): ApiResponse<AccountUnbindDTO>

    /**
     * The payload is a bare Int count rather than a DTO.
     */
    @GET("/api/users/tickets/unread-count")
    suspend fun getTicketUnreadCount(): ApiResponse<Int>

    @GET("/api/campaigns/invitations/entry-visibility")
    suspend fun getInvitationEntryVisibility(): ApiResponse<InvitationEntryVisibilityDTO>

    @POST("/api/growth/attributions")
    suspend fun submitAttributions(@Body request: SubmitAttributionsRequest): ApiResponse<Any>

    @POST("/api/campaigns/medals/checkIn")
    suspend fun badgeCheckIn(): ApiResponse<Any>
}
