/*
 * Declares the remote calls for user accounts, covering both registered and guest sessions. Every
 * call is a suspend function, so it must run inside a coroutine. Each wraps its response in
 * Result, and callers branch on that result instead of reading a DTO directly.
 */
package com.solviria.app.data.datasource.remote.user.api

import com.solviria.app.core.model.Result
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

interface UserRemoteDataSource {
    /** 第三方登录 */
    suspend fun login(platformType: Int, platformToken: String): Result<LoginInfoDTO>

    /** 绑定微信账号 */
    suspend fun bindWechat(code: String): Result<AccountSecurityDTO>

    /**
     * Takes a single token and returns the same account-security shape as bindWechat.
     */
    suspend fun bindGoogle(token: String): Result<AccountSecurityDTO>

    /** 登出，返回服务端处理结果 */
    suspend fun logout(): Result<Any>

    /** 删除账号 */
    suspend fun deleteAccount(): Result<Any>

    /** 获取用户信息 */
    suspend fun getUserInfo(): Result<UserInfoDTO>

    /** 获取账号与安全设置 */
    suspend fun getAccountSecurity(): Result<AccountSecurityDTO>

    /** 解绑账号 */
    suspend fun unbindAccount(method: String): Result<AccountUnbindDTO>

    /** 刷新令牌 */
    suspend fun refreshToken(refreshToken: String): Result<RefreshTokenResponseDTO>

    /** 更新用户名称 */
    suspend fun updateUserName(nickname: String): Result<UserInfoDTO>

    /** 更新用户头像 */
    suspend fun updateUserAvatar(file: File): Result<UserInfoDTO>

    /** 提交反馈内容 */
    suspend fun feedbacks(email: String, question: String, score: String): Result<Any>

    /** 提交归因信息 */
    suspend fun submitAttributions(reason: String, remark: String): Result<Any>

    /**
     * The count is nullable inside Result, so a successful result can still carry no number, and
     * callers must handle null separately from failure.
     */
    suspend fun getTicketUnreadCount(): Result<Int?>

    suspend fun getInvitationEntryVisibility(): Result<InvitationEntryVisibilityDTO>

    suspend fun badgeCheckIn(): Result<Any>

    /**
     * Guest sessions have their own refresh call and response type, apart from refreshToken.
     */
    suspend fun refreshGuestToken(refreshToken: String): Result<GuestRefreshTokenResponseDTO>

    /**
     * The caller supplies the nonce, timestamp and sign together, and they are passed on exactly
     * as given.
     */
    suspend fun guestLogin(nonceStr: String, timestamp: Long, sign: String): Result<GuestLoginInfoDTO>

    suspend fun getGuestUserInfo(): Result<GuestUserInfoDTO>

    suspend fun checkEmail(email: String): Result<CheckEmailResultDTO>
}
