/*
 * Declares the contract for the user session, covering login, token refresh, profile edits,
 * account security and binding. State is exposed as StateFlow values, each next to a plain
 * property for non-suspending reads, while network-style actions are suspend functions that report
 * failure through Result instead of throwing. The refresh functions are not suspending, and their
 * overloads take an optional onComplete callback so callers can tell when a refresh ends.
 */
package com.solviria.app.data.repository.user

import androidx.appcompat.app.AppCompatActivity
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.GuestUserInfo
import com.solviria.app.data.model.domain.LoginInfo
import com.solviria.app.data.model.domain.UserInfo
import com.solviria.app.data.model.domain.user.CheckEmailResult
import com.solviria.app.data.model.dto.response.RefreshTokenResponseDTO
import com.solviria.app.data.model.dto.response.user.AccountSecurityDTO
import com.solviria.app.data.model.dto.response.user.InvitationEntryVisibilityDTO
import com.solviria.app.data.model.enums.LoginType
import java.io.File
import kotlin.Pair
import kotlinx.coroutines.flow.StateFlow

/**
 * 用户仓库接口
 */
interface IUserRepository {
    // ==================== 登录相关 ====================
    /**  等待登录和用户信息加载完成 */
    suspend fun awaitLoginDataLoaded()
    /** 登录信息（未登陆时为 null） */
    val loginInfoFlow: StateFlow<LoginInfo?>
    /**
     * Direct read for non-suspending callers, declared next to loginInfoFlow; never null: while no
     * one is logged in it is a LoginInfo whose isLoggedIn is false.
     */
    val loginInfo: LoginInfo

    /**
     * 获取游客 loginInfo。
     */
    suspend fun getGuestLoginInfo(): LoginInfo

    /** 若游客统计时长信息不存在则补齐 */
    suspend fun ensureGuestUseStatisticFunTimeIfAbsent()

    /**
     * Non-suspending, so it can be called outside a coroutine; it returns a new String built from
     * the given name.
     */
    fun getNameWithUserIdPrefix(name: String): String

    /** 当前登录方式（未登录为 null） */
    val loginTypeFlow: StateFlow<LoginType?>

    /** 游客刷新用户信息 */
    fun refreshGuestUserInfo()

    /** 游客刷新用户信息，完成后通过 onComplete 回调 */
    fun refreshGuestUserInfo(onComplete: (() -> Unit)?)

    /** 游客登录 */
    suspend fun guestLogin(guestUuid: String): Result<*>

    /** 微信登录 */
    suspend fun wechatLogin(code: String?): Result<UserInfo>

    /** Google 登录 */
    suspend fun googleLogin(activity: AppCompatActivity): Result<UserInfo>

    /** 校验登录信息并拉取用户信息 */
    suspend fun checkAndHandleLoginInfo(loginInfo: LoginInfo): Result<UserInfo>

    /** 刷新会员用户 token */
    suspend fun refreshMemberUserToken(): Result<RefreshTokenResponseDTO>

    /** 刷新 token，返回新的 token */
    suspend fun refreshToken(): String?

    /** 刷新游客 token */
    suspend fun refreshGuestToken(): String

    /** 邮箱检查 */
    suspend fun checkEmail(email: String): Result<CheckEmailResult>

    /** 清除游客令牌数据 */
    suspend fun clearGuestTokenData()

    /** 登出 */
    suspend fun logout(activity: AppCompatActivity)

    /**
     * A plain synchronous Int read with no Result wrapper, so callers get no failure signal from
     * it.
     */
    fun getMaxCloneVoice(): Int

    // ==================== 词喔相关 ====================

    /** 词喔打卡 */
    suspend fun badgeCheckIn(): Result<*>

    // ==================== 用户信息相关 ====================

    /** 用户信息（未登陆时为 null） */
    val userInfoFlow: StateFlow<UserInfo?>
    /**
     * Unlike loginInfo, this direct read is nullable, so callers must handle the logged-out case
     * themselves.
     */
    val userInfo: UserInfo?
    /** 游客用户信息 */
    val guestUserInfoFlow: StateFlow<GuestUserInfo?>
    /**
     * Nullable direct read that pairs with guestUserInfoFlow, for callers that cannot collect the
     * flow.
     */
    val guestUserInfo: GuestUserInfo?

    suspend fun updateUserName(nickname: String): Result<UserInfo>

    /**
     * Takes the image as a File; on success the Result carries the updated UserInfo.
     */
    suspend fun updateUserAvatar(file: File): Result<UserInfo>

    /**
     * Callers may omit score because it has a default. The Result<*> return carries no typed
     * payload, so callers can only check whether it succeeded.
     */
    suspend fun feedbacks(email: String, question: String, score: String = ""): Result<*>

    /**
     * A failed Result is separate from a successful count of zero.
     */
    suspend fun getTicketUnreadCount(): Result<Int>

    /** 提交归因信息 */
    suspend fun submitAttributions(
        reason: String,
        remark: String
    ): Result<*>

    /**
     * The visibility data comes back wrapped in Result, so a failed call cannot be mistaken for a
     * hidden entry.
     */
    suspend fun getInvitationEntryVisibility(): Result<InvitationEntryVisibilityDTO>

    /** 获取账号安全信息 */
    suspend fun getAccountSecurity(forceRefresh: Boolean = false): Result<AccountSecurityDTO>

    /** 账号安全信息 StateFlow */
    val accountSecurityFlow: StateFlow<AccountSecurityDTO?>

    /**
     * 使账号安全缓存失效。
     */
    fun invalidateAccountSecurity()

    /** 绑定微信账号 */
    suspend fun bindWechat(code: String): Result<AccountSecurityDTO?>

    /**
     * Needs an AppCompatActivity, like googleLogin. The Result payload is nullable, so a success
     * may carry no security data.
     */
    suspend fun bindGoogle(activity: AppCompatActivity): Result<AccountSecurityDTO?>

    /**
     * The method is passed as a String rather than a LoginType. As with the bind calls, the
     * returned security data may be null.
     */
    suspend fun unbindAccount(method: String): Result<AccountSecurityDTO?>

    /** 注销账号 */
    suspend fun deleteAccount(activity: AppCompatActivity)

    // ==================== 加载相关 ====================

    /** 加载登录与用户信息 */
    suspend fun loadLoginAndUserData(): Result<Pair<UserInfo?, LoginInfo?>>

    /**
     * 刷新用户信息
     */
    fun refreshUserInfo()

    /** 刷新用户信息，完成后通过 onComplete 回调 */
    fun refreshUserInfo(onComplete: (() -> Unit)?)

    /** 当前已登录用户刷新用户信息 */
    fun refreshCurrentUserInfo()
}
