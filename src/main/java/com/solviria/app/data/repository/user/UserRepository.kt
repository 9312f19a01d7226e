/*
 * Keeps the app's login state, member profile, guest profile and account-security cache in state
 * flows, and keeps them in step with the remote user API, local storage and the request header
 * interceptor. Member and guest logins follow the same path: get a token, push it into the
 * headers, fetch the profile, then write the flows and local storage. loadLoginAndUserData
 * restores the same state from storage at startup and opens the gate that awaitLoginDataLoaded
 * waits on. Token refresh, profile refresh and logout all change the same flows, and every login
 * write goes through updateLoginInfoFlow. Account-security reads go through a 60-second cache
 * guarded by securityLock, and a version counter makes a request started before a login change,
 * bind or unbind drop its result.
 */
package com.solviria.app.data.repository.user

import com.solviria.app.data.model.pref.UserInfoPref
import com.solviria.app.data.model.pref.LoginInfoPref
import com.solviria.app.data.model.pref.GuestUserInfoPref
import android.os.SystemClock
import androidx.appcompat.app.AppCompatActivity
import analytics.AnalyticsManager
import app.auth2.AuthDataSource
import com.solviria.app.core.model.Result
import com.solviria.app.core.model.map
import com.solviria.app.core.model.rejectSuccess
import com.solviria.app.core.model.rejectSuccessWithDefault
import com.solviria.app.core.utils.KeyPrefixer
import com.solviria.app.data.datasource.local.user.LocalUserDataSource
import com.solviria.app.data.datasource.remote.readingstat.api.ReadingStatApi
import com.solviria.app.data.datasource.remote.user.api.UserRemoteDataSource
import com.solviria.app.data.model.domain.GuestUserInfo
import com.solviria.app.data.model.domain.LoginInfo
import com.solviria.app.data.model.domain.UserInfo
import com.solviria.app.data.model.domain.user.CheckEmailResult
import com.solviria.app.data.model.dto.response.RefreshTokenResponseDTO
import com.solviria.app.data.model.dto.response.user.AccountSecurityDTO
import com.solviria.app.data.model.dto.response.user.InvitationEntryVisibilityDTO
import com.solviria.app.data.model.enums.LoginType
import com.solviria.app.data.model.enums.PlatformType
import com.solviria.app.data.model.enums.toLoginType
import com.solviria.app.data.model.mapper.toDomain
import com.solviria.app.data.model.mapper.toGuestUserInfo
import com.solviria.app.data.model.mapper.toGuestUserInfoPref
import com.solviria.app.data.model.mapper.toLoginInfo
import com.solviria.app.data.model.mapper.toLoginInfoPref
import com.solviria.app.data.model.mapper.toUserInfo
import com.solviria.app.data.model.mapper.toUserInfoPref
import com.solviria.app.data.preference.readingstat.IReadingStatMetaPreference
import com.solviria.mid.commonbiz.elk.event.biz.LoginMethod
import com.solviria.mid.commonbiz.elk.event.biz.LoginStage
import elk.error.toElkError
import events2.LoginFailedEvent
import app.signing.RequestSigner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import app.network.headers.HeaderInterceptor
import reporting.EventReporter
import tracking.login.LoginEventTracker
import java.io.File

/**
 * readingStatMetaPreference is a provider that is invoked on every use, not held as an instance.
 * currentTimeMillisProvider defaults to the system clock and is read only by
 * ensureGuestUseStatisticFunTimeIfAbsent.
 */
class UserRepository(
    private val applicationScope: CoroutineScope,
    private val googleAuthDataSource: AuthDataSource,
    private val userApiDataSource: UserRemoteDataSource,
    private val readingStatApiDataSource: ReadingStatApi,
    private val headerInterceptor: HeaderInterceptor,
    private val userLocalDataSource: LocalUserDataSource,
    private val readingStatMetaPreference: () -> IReadingStatMetaPreference,
    private val guestAuthDataSourceImpl: RequestSigner,
    private val currentTimeMillisProvider: () -> Long = { System.currentTimeMillis() }
) : IUserRepository {

    companion object {
        /**
         * Log tag for every ReaderLogger call in this class. The nested classes pass the same
         * literal directly.
         */
        private const val TAG = "UserRepository"
    }

    /**
     * 维护 userInfo 的本地可变层
     * 初始为⁠ null，代表"尚未加载或未登录"的中间状态。
     */
    private val _userInfoFlow = MutableStateFlow<UserInfo?>(null)

    /**
     * guestUserInfo 的本地可变层。
     * 初始为 null，代表还没有游客用户信息。
     */
    private val _guestUserInfoFlow = MutableStateFlow<GuestUserInfo?>(null)

    /**
     * App 启动预加载阶段是否已经处理完成。
     * 这里只负责标记“读取本地快照”这一步结束了，不能用来判断本地是否已登录。
     */
    private val _loginDataLoadedFlow = MutableStateFlow(false)

    /**
     * 当前会话内的账号安全状态缓存。
     *
     * 绑定、解绑以及登录信息变化时都会更新或清空它。
     * `getAccountSecurity()` 在缓存超过 60 秒后会重新拉取。
     */
    private val _accountSecurityFlow = MutableStateFlow<AccountSecurityDTO?>(null)
    // Guards securityUpdatedAt, securityVersion and securityRequest, and the check-then-write of
    // _accountSecurityFlow done by getAccountSecurity, unbindAccount and updateLoginInfoFlow.
    private val securityLock = Any()
    // elapsedRealtime in milliseconds of the last successful security fetch or unbind. A value of
    // 0 means no usable cache: getAccountSecurity fetches again even when the flow still holds a
    // value.
    private var securityUpdatedAt = 0L
    // Only invalidateAccountSecurity increments this. A fetch records it when it starts and drops
    // its response if it has changed. For example, a fetch starts at version 3, an unbind moves it
    // to 4, and the late response returns Failed without touching the flow.
    private var securityVersion = 0L
    // The shared in-flight fetch. Callers reuse it only while it isActive.
    // invalidateAccountSecurity sets it to null, so the next call starts a new request instead of
    // joining the outdated one.
    private var securityRequest: Deferred<Result<AccountSecurityDTO>>? = null

    // Read-only view of the security cache. It is null until the first successful fetch, and it is
    // set back to null whenever updateLoginInfoFlow sees a different user or a non-member login.
    override val accountSecurityFlow: StateFlow<AccountSecurityDTO?> = _accountSecurityFlow.asStateFlow()

    /**
     * 当前游客登录信息
     */
    override suspend fun getGuestLoginInfo(): LoginInfo {
        // 读取本地游客登录信息
        return userLocalDataSource.getGuestLoginInfo().toLoginInfo()
    }

    /**
     * 暴露 userInfo 的只读入口
     *
     * 好处：
     *  1. 外部无法再往 flow 里推新值；
     *  2. 内部仍旧可以通过 MutableStateFlow.value = ... 单向更新，避免并发写乱象。
     */
    override val userInfoFlow: StateFlow<UserInfo?> = _userInfoFlow.asStateFlow()

    /**
     * 游客用户信息 Flow，外部只能通过它读取，不能直接修改。
     */
    override val guestUserInfoFlow: StateFlow<GuestUserInfo?> = _guestUserInfoFlow.asStateFlow()

    /**
     * 对外暴露的用户信息快照
     * 提供同步获取当前用户信息能力，供非协程环境调用。
     */
    override val userInfo: UserInfo?
        get() = _userInfoFlow.value

    /**
     * 对外暴露当前游客用户信息快照，供同步读取场景使用。
     */
    override val guestUserInfo: GuestUserInfo?
        get() = _guestUserInfoFlow.value

    /**
     * 登录态中枢
     * 持有当前的 LoginInfo 快照。
     * userId / userToken → 供拦截器注入 header，统一鉴权信息；
     * isLoggedIn / isGuest → 为 UI 层提供登录态判断逻辑依据。
     */
    private val _loginInfoFlow = MutableStateFlow(LoginInfo())

    // Starts as a default LoginInfo() until loadLoginAndUserData or a login writes a real one. All
    // writes go through updateLoginInfoFlow, so headers and the security cache change with it.
    override val loginInfoFlow: StateFlow<LoginInfo> = _loginInfoFlow.asStateFlow()

    // Derived by a collector running in applicationScope, so it follows _loginInfoFlow
    // asynchronously rather than within the same call. SharingStarted.Eagerly makes it start
    // collecting at construction, with UNDEFINED as the value until then.
    override val loginTypeFlow: StateFlow<LoginType> = _loginInfoFlow
        .map { it.loginType }
        .stateIn(
            scope = applicationScope,
            started = SharingStarted.Eagerly,
            initialValue = LoginType.UNDEFINED
        )

    /**
     * 同步获取当前登录信息，供非协程或拦截器使用。
     */
    override val loginInfo: LoginInfo
        get() = _loginInfoFlow.value

    /**
     * 等待 App 启动预加载完成。
     * 它只表示“读取本地快照”的步骤已经走完，不能拿来判断本地是否真的存了登录信息。
     */
    override suspend fun awaitLoginDataLoaded() {
        // Suspends until the flag becomes true, then returns at once on every later call. Only the
        // finally block of loadLoginAndUserData sets it, and nothing resets it to false.
        _loginDataLoadedFlow.first { it }
    }

    /**
     * 校验并处理登录信息：
     * 1. loginInfo 无效时直接失败；
     * 2. 把 userToken 推给拦截器，保证后续接口能立即携带最新身份；
     * 3. 本地尚无游客使用统计时间时，先调用一次 setUseStatisticFunTime；
     * 4. 请求远端 UserInfo，成功后把 LoginInfo、UserInfo 写入状态流和本地数据源；
     * 5. 新用户时打点注册结果。
     */
    override suspend fun checkAndHandleLoginInfo(loginInfo: LoginInfo): Result<UserInfo> {
        ReaderLogger.debug(TAG, "checkAndHandleLoginInfo: loginInfo=${loginInfo}")

        //当前是否有有效的 token , 拿到再确认下，只有确认成功确认后才去拿用户信息
        if (!loginInfo.isValid) {
            // An invalid login returns before any header, flow or storage change. The caller's
            // previous session stays in place.
            return Result.Failed(-1, "loginInfo is invalid")
        }

        //新token赋值，后续接口请求需要用到。
        updateHeadersUserToken(loginInfo.userToken)

        // The server call runs only while no local guest statistic time exists. Its result is only
        // logged, so a failure here does not stop the login. This method does not write the local
        // value itself.
        if (readingStatMetaPreference.invoke().getGuestUseStatisticFunTime() == null) {
            val result = readingStatApiDataSource.setUseStatisticFunTime()
            ReaderLogger.debug(TAG, "checkAndHandleLoginInfo setUseStatisticFunTime: result=$result")
        }

        //请求用户信息
        val result = userApiDataSource.getUserInfo().map { it.toUserInfo() }

        //如果成功
        if (result is Result.Success) {
            // On failure the flows and storage keep the previous login, but the header interceptor
            // keeps the token set at the start of this method.
            handleLoginSuccess(loginInfo, result.data)
        }

        // The register event is sent whether or not getUserInfo succeeded. Only an explicit true
        // counts as a new user.
        if (loginInfo.newUser == true) {
            //打点表示注册成功
            AnalyticsManager
                .getTypedService(LoginEventTracker::class.java)
                .trackRegisterResult()
        }
        return result
    }

    private fun updateUserInfoFlow(userInfo: UserInfo?) {
        ReaderLogger.debug(TAG, "updateUserInfoFlow : userInfo=$userInfo")
        // Plain assignment. StateFlow does not re-emit a value equal to the current one, so
        // collectors see no change when the same UserInfo is set again.
        _userInfoFlow.value = userInfo
    }

    private fun updateGuestInfoFlow(guestUserInfo: GuestUserInfo?) {
        ReaderLogger.debug(TAG, "updateGuestInfoFlow : guestUserInfo=$guestUserInfo")
        _guestUserInfoFlow.value = guestUserInfo
    }

    // Clears the security cache when the user id changes, when member status flips, or whenever
    // the new info is not a member login. For example, a token refresh for the same member keeps
    // the cache, while switching to guest or logging out clears it. After that it publishes the
    // info and routes the token to the member or guest header.
    private fun updateLoginInfoFlow(loginInfo: LoginInfo) {
        ReaderLogger.debug(TAG, "updateLoginInfoFlow : loginInfo=$loginInfo")
        // The comparison with the old value and the invalidation happen under the lock. A fetch
        // finishing at the same moment therefore sees the bumped version and cannot write the old
        // account's data afterwards.
        synchronized(securityLock) {
            val oldInfo = _loginInfoFlow.value
            if (
                oldInfo.userId != loginInfo.userId ||
                oldInfo.isMemberLogin != loginInfo.isMemberLogin ||
                !loginInfo.isMemberLogin
            ) {
                invalidateAccountSecurity()
                _accountSecurityFlow.value = null
            }
        }
        _loginInfoFlow.value = loginInfo
        // Only the header that matches the login kind is updated. A LoginInfo that is neither
        // member nor guest, such as the default used on logout, leaves both header tokens
        // untouched.
        if (loginInfo.isMemberLogin) {
            updateHeadersUserToken(loginInfo.userToken)
        } else if (loginInfo.isGuestLogin) {
            updateHeadersGuestUserToken(loginInfo.userToken)
        }
    }

    /**
     * App 启动/重启时从本地恢复登录态与用户信息：
     * 并行读取本地用户信息、游客信息与登录信息，更新 flow 与 header，再触发一次远端刷新。
     * 无论成功失败，结束后都会标记预加载完成。
     */
    override suspend fun loadLoginAndUserData(): Result<Pair<UserInfo?, LoginInfo>> {
        ReaderLogger.info(TAG, "loadLoginAndUserData")
        return try {
            // The three local reads run concurrently inside coroutineScope. If any of them throws,
            // the others are cancelled and the catch returns Error. No flow has been updated at
            // that point, because all updates come after the awaits.
            coroutineScope {
                // 并行拉三类数据：用户信息 / 游客信息 / 登录信息
                val userInfoPrefDeferred = async { userLocalDataSource.getUserInfo() }
                val guestUserInfoPrefDeferred = async { userLocalDataSource.getGuestUserInfo() }
                // Unlike the two reads above, this one is converted without a null check, so a
                // LoginInfo always results.
                val loginInfoPrefDeferred = async { userLocalDataSource.getLoginInfo() }

                // 本地用户信息转领域对象（可能为 null）
                val userInfo = userInfoPrefDeferred.await()?.toUserInfo()
                // 本地登录信息转领域对象（默认也返回领域对象）
                val loginInfo = loginInfoPrefDeferred.await().toLoginInfo()
                // 本地游客信息转领域对象（可能为 null）
                val guestUserInfo = guestUserInfoPrefDeferred.await()?.toGuestUserInfo()

                // 本地加载到的数据立即更新 flow/header
                updateUserInfoFlow(userInfo)
                // Set after the user info and before the guest info. This call also pushes the
                // token into the headers and may clear the security cache before the remote
                // refresh below.
                updateLoginInfoFlow(loginInfo)
                updateGuestInfoFlow(guestUserInfo)

                // flow 就绪后再触发一次远端刷新（自带重复调用保护）
                refreshCurrentUserInfo()
                // refreshCurrentUserInfo only launches work, so Success is returned with the
                // locally loaded values before any remote refresh finishes.
                Result.Success(userInfo to loginInfo)
            }
        } catch (e: Exception) {
            Result.Error(e)
        } finally {
            // 本地预加载阶段结束标记；无论成功失败都打开门闸
            _loginDataLoadedFlow.value = true
        }
    }

    private fun updateHeadersUserToken(token: String) {
        // Only whether the token is blank is logged, never the token itself.
        ReaderLogger.debug(TAG, "updateHeaders: tokenBlank=${token.isBlank()}")
        headerInterceptor.updateToken(token)
    }

    private fun updateHeadersGuestUserToken(token: String) {
        ReaderLogger.debug(TAG, "updateGuestHeaders: tokenBlank=${token.isBlank()}")
        headerInterceptor.updateGuestToken(token)
    }

    /**
     * 退出登录：后台调用登出接口，并清理本地登录数据。
     */
    override suspend fun logout(activity: AppCompatActivity) {
        ReaderLogger.info(TAG, "logout")
        // Returns as soon as the work is launched. The local state is cleared later, about 200 ms
        // on, in applicationScope.
        logoutOrDeleteAccount(activity) { userApiDataSource.logout() }
    }

    override suspend fun deleteAccount(activity: AppCompatActivity) {
        ReaderLogger.info(TAG, "deleteAccount")
        logoutOrDeleteAccount(activity) { userApiDataSource.deleteAccount() }
    }

    // Any logged-in state that is not a member login is treated as guest. When not logged in, the
    // method only logs and launches nothing.
    override fun refreshCurrentUserInfo() {
        ReaderLogger.info(TAG, "refreshCurrentUserInfo")
        if (loginInfo.isLoggedIn) {
            //根据登录信息判断当前登录类型，已经登录的情况下：
            if (loginInfo.isMemberLogin) {
                //会员登录：刷新用户信息
                refreshUserInfo()
            } else {
                //游客登录：刷新游客用户信息
                refreshGuestUserInfo()
            }
        } else {
            //未登录：无需刷新用户信息
            ReaderLogger.error(TAG, "refreshCurrentUserInfo: not logged in")
        }
    }


    // Chooses by loginTypeFlow, not loginInfo. It returns the new token, or an empty string when
    // the refresh failed or nobody is logged in.
    override suspend fun refreshToken(): String {
        //返回真实token
        val loginTypeFlowValue = loginTypeFlow.value
        ReaderLogger.info(TAG, "refreshMemberUserToken: loginType=${loginTypeFlowValue}")
        return when {
            LoginType.isMemberLogin(loginTypeFlowValue) -> {
                val refreshResult = refreshMemberUserToken()
                if (refreshResult is Result.Success) {
                    refreshResult.data.userToken
                } else {
                    ReaderLogger.error(
                        TAG,
                        "refreshMemberUserToken: refreshMemberUserToken failed result=${refreshResult}"
                    )
                    ""
                }
            }

            LoginType.isGuestLogin(loginTypeFlowValue) -> {
                refreshGuestToken()
            }

            else -> {
                ReaderLogger.warn(
                    TAG,
                    "refreshToken: not logged in, no need to refresh token"
                )
                ""
            }
        }
    }

    // Sends the current refresh token. On success it copies the existing LoginInfo with only the
    // token and expiry changed. The user id stays the same, so a member's security cache survives.
    // On failure nothing is changed.
    override suspend fun refreshMemberUserToken(): Result<RefreshTokenResponseDTO> {
        ReaderLogger.info(TAG, "refreshMemberUserToken")
        val result = userApiDataSource.refreshToken(loginInfo.refreshToken)
        //刷新token
        if (result is Result.Success) {
            val userToken = result.data.userToken
            val userTokenExpire = result.data.userTokenExpire
            val old = _loginInfoFlow.value
            val newLoginInfo = old.copy(
                userToken = userToken,
                userTokenExpireMillis = userTokenExpire
            )
            updateLoginInfoFlow(newLoginInfo)
            // The token is saved on its own here, not through saveLoginInfo, so the other stored
            // login fields are left as they are.
            userLocalDataSource.saveUserToken(userToken, userTokenExpire)
        }
        return result
    }

    // Mirrors refreshMemberUserToken for guests, but returns the token string instead of the
    // Result, with an empty string on failure. The copied info keeps the guest login type, so
    // updateLoginInfoFlow routes the token to the guest header.
    override suspend fun refreshGuestToken(): String {
        ReaderLogger.warn(TAG, "refreshGuestToken")
        val refreshResult = userApiDataSource.refreshGuestToken(loginInfo.refreshToken)
        if (refreshResult is Result.Success) {
            val guestToken = refreshResult.data.guestToken
            val tokenExpire = refreshResult.data.guestTokenExpire
            updateLoginInfoFlow(
                _loginInfoFlow.value.copy(
                    userToken = guestToken,
                    userTokenExpireMillis = tokenExpire
                )
            )
            userLocalDataSource.saveGuestAndUserToken(guestToken, tokenExpire)
            return guestToken
        }
        return ""
    }

    /**
     *刷新用户信息
     */
    override fun refreshUserInfo() {
        ReaderLogger.info(TAG, "refreshUserInfo")
        // Forwards with no callback.
        refreshUserInfo(null)
    }

    // The request runs in applicationScope, so it outlives the caller. onComplete is called on
    // every path: when a refresh is already running, when the remote data is unchanged, on success
    // and on failure. While a refresh is running, a second call returns at once without waiting
    // for the first.
    override fun refreshUserInfo(onComplete: (() -> Unit)?) {
        ReaderLogger.info(TAG, "refreshUserInfo : refreshingUserInfo=$refreshingUserInfo")
        applicationScope.launch {
            // 确保不会同时有多个请求在刷新
            if (refreshingUserInfo) {
                onComplete?.invoke()
                return@launch
            }
            // 标记为“刷新中”
            refreshingUserInfo = true
            //请求远端信息
            val result = userApiDataSource.getUserInfo()
            if (result is Result.Success) {
                //再次记录并同步
                val newUserInfo = result.data.toUserInfo()
                ReaderLogger.debug(TAG, "refreshUserInfo : userInfo=$newUserInfo")
                //对比本地
                if (newUserInfo == _userInfoFlow.value) {
                    ReaderLogger.debug(TAG, "refreshUserInfo : userInfo from remote not changed")
                    //刷新完成，无需更新缓存
                    refreshingUserInfo = false
                    onComplete?.invoke()
                    return@launch
                }
                updateUserInfoFlow(newUserInfo)
                // The flow is updated before the data is persisted, so observers see the new
                // profile even if the save is still running.
                userLocalDataSource.saveUserInfo(newUserInfo.toUserInfoPref())
                ReaderLogger.debug(TAG, "refreshUserInfo : success")
            }
            // 成功或失败都释放标记，避免永远无法再次触发
            refreshingUserInfo = false
            ReaderLogger.debug(TAG, "refreshUserInfo: refresh end")
            onComplete?.invoke()
        }
    }

    override fun refreshGuestUserInfo() {
        ReaderLogger.info(TAG, "refreshGuestUserInfo")
        refreshGuestUserInfo(null)
    }

    // Reuses the stored guest session when its token is not blank. Otherwise it signs the device
    // uuid and asks the server for a new guest session. Either way the session must pass isValid,
    // and getGuestUserInfo must succeed, before any state is saved.
    override suspend fun guestLogin(guestUuid: String): Result<*> {
        ReaderLogger.info(TAG, "guestLogin")
        //1. 从本地读取持久化的游客信息（可能是第一次创建，也可能已有缓存）
        val guestLoginInfoRaw = userLocalDataSource.getGuestLoginInfo()
        //2. 判断是否已有可用的 guest token；若没有则标记出来，用于决定是否重新派发
        val needRequestNewToken = guestLoginInfoRaw.userToken.isBlank()

        //3. 组装待登录的 LoginInfo；分两种情况：
        //   - 已存在 token：直接沿用持久化数据
        //   - 首次或 token 缺失：用设备 uuid 签名后请求游客登录接口获取新的会话
        val guestLoginInfo: LoginInfo = if (!needRequestNewToken) {
            ReaderLogger.debug(TAG, "guest token not blank")
            guestLoginInfoRaw.toLoginInfo()
        } else {
            ReaderLogger.debug(TAG, "guest token blank")
            // The same nonce and timestamp that go into the signature are sent with it in the
            // login request.
            val timestamp = guestAuthDataSourceImpl.currentUnixSeconds()
            val nonce = guestAuthDataSourceImpl.randomNonce()
            val signature = guestAuthDataSourceImpl.sign(
                nonceStr = nonce,
                timestamp = timestamp,
                uuid = guestUuid
            )
            val result = userApiDataSource.guestLogin(
                nonceStr = nonce,
                timestamp = timestamp,
                sign = signature
            )
            if (result is Result.Success) {
                result.data.toLoginInfo()
            } else {
                // Returns from guestLogin itself, not just from the if-expression, so no header or
                // state is touched.
                return Result.Failed(-1, "guest loginInfo is invalid")
            }
        }

        //校验游客登录信息是否有效
        if (!guestLoginInfo.isValid) {
            // This check also covers a reused stored session whose token is present but whose
            // other fields are not valid.
            return Result.Failed(-1, "guest loginInfo is invalid")
        }

        //游客 token 赋值
        updateHeadersGuestUserToken(guestLoginInfo.userToken)
        //请求游客用户信息
        val result = userApiDataSource.getGuestUserInfo()
            .map { it.toGuestUserInfo() }
        //如果成功，处理本地数据并发送到外部
        if (result is Result.Success) {
            //游客登录成功
            handleGuestLoginSuccess(guestLoginInfo, result.data)
        }
        ReaderLogger.debug(TAG, "guest login result $result")
        return result
    }

    // Same guard, callback and no-change rules as refreshUserInfo(onComplete), applied to the
    // guest flow and guest storage with their own flag.
    override fun refreshGuestUserInfo(onComplete: (() -> Unit)?) {
        ReaderLogger.info(TAG, "refreshUserInfo : refreshingGuestUserInfo=$refreshingGuestUserInfo")
        applicationScope.launch {
            // 确保不会同时有多个请求在刷新
            if (refreshingGuestUserInfo) {
                onComplete?.invoke()
                return@launch
            }
            // 标记为“刷新中”
            refreshingGuestUserInfo = true
            //请求远端信息
            val result = userApiDataSource.getGuestUserInfo()
            if (result is Result.Success) {
                //再次记录并同步
                val newGuestUserInfo = result.data.toGuestUserInfo()
                //对比本地
                if (newGuestUserInfo == _guestUserInfoFlow.value) {
                    ReaderLogger.debug(
                        TAG, "refreshingGuestUserInfo : guestUserInfo from remote not changed"
                    )
                    //刷新完成，无需更新缓存
                    refreshingGuestUserInfo = false
                    onComplete?.invoke()
                    return@launch
                }
                updateGuestInfoFlow(newGuestUserInfo)
                userLocalDataSource.saveGuestUserInfo(newGuestUserInfo.toGuestUserInfoPref())
                ReaderLogger.debug(TAG, "refreshUserInfo : success")
            }
            // 成功或失败都释放标记，避免永远无法再次触发
            refreshingGuestUserInfo = false
            onComplete?.invoke()
        }
    }

    /**
     * 清除游客 token 数据。
     */
    override suspend fun clearGuestTokenData() {
        ReaderLogger.info(TAG, "clearGuestTokenData")
        // Only storage is cleared: the stored token is blanked with expiry 0, and the stored
        // refresh token is blanked. The flows and header interceptor keep their values, so the
        // next guestLogin finds a blank token and requests a new session.
        userLocalDataSource.saveGuestToken("", 0L)
        userLocalDataSource.saveGuestRefreshToken("")
    }

    override suspend fun getTicketUnreadCount(): Result<Int> {
        // A null count from the server becomes 0.
        return userApiDataSource.getTicketUnreadCount().map { it ?: 0 }
    }

    /**
     * 更新用户名称
     */
    override suspend fun updateUserName(nickname: String): Result<UserInfo> {
        // Returns the updated profile but does not write it to userInfoFlow or storage. Callers
        // that need the change shown must refresh.
        return userApiDataSource.updateUserName(nickname).map { it.toUserInfo() }
    }

    /**
     * 通过用户id拼接指定子内容
     */
    override fun getNameWithUserIdPrefix(name: String): String {
        // Any state without a user id, logged out or otherwise, gets the same "unknown_user_id"
        // prefix, so those callers share one key space.
        val userIdStr = loginInfo.userId.takeIf { it.isNotEmpty() } ?: "unknown_user_id"
        val nameWithUserIdPrefix = KeyPrefixer.withPrefix(name, userIdStr)
        ReaderLogger.debug(
            TAG, "getNameWithUserIdPrefix nameWithUserIdPrefix:${nameWithUserIdPrefix}"
        )
        return nameWithUserIdPrefix
    }

    /**
     * 获取当前账号可克隆声音的最大数量：
     * 会员取用户信息，游客取游客信息，取不到时默认为 3。
     */
    override fun getMaxCloneVoice(): Int {
        val currentLoginInfo = loginInfoFlow.value
        // For example, a member whose userInfo is still null gets 3, a guest whose guestUserInfo
        // gives 5 gets 5, and a logged-out state gets 3.
        val maxCloneVoice: Int = when {
            currentLoginInfo.isMemberLogin -> {
                userInfo?.realMaxCloneVoice
            }

            currentLoginInfo.isGuestLogin -> {
                guestUserInfo?.maxCloneVoice
            }

            else -> {
                null
            }
        } ?: 3
        ReaderLogger.debug(TAG, "getMaxCloneVoice: finalMaxCloneVoice=$maxCloneVoice")
        return maxCloneVoice
    }

    /**
     * 登出/注销共用流程：Google 登录时先退出 Google，后台执行接口请求，
     * 稍等后清理本地数据并重置登录态。
     */
    private fun logoutOrDeleteAccount(
        activity: AppCompatActivity,
        apiRequestBlock: suspend () -> Result<*>
    ) {
        // Runs detached from the caller. The Google sign-out and the API request are started as
        // sibling jobs and are never awaited, and the API result is ignored.
        applicationScope.launch {
            ReaderLogger.info(TAG, "logoutOrDeleteAccount")
            // The login type is read once, when the job starts, before any state is cleared.
            val loginType = loginTypeFlow.value

            //1）退出 google 登录，必须 google 登录
            if (loginType == LoginType.GOOGLE) {
                applicationScope.launch {
                    googleAuthDataSource.signOut(activity)
                }
            }

            //执行登出/注销接口请求
            applicationScope.launch {
                apiRequestBlock()
            }

            // 稍等片刻再清理本地数据
            delay(200L)

            //清理本地数据并重置 loginInfo
            userLocalDataSource.clearUserInfo()
            // The stored guest user info and the guest flow are not cleared here.
            userLocalDataSource.clearLoginInfo()

            updateUserInfoFlow(null)
            // A default LoginInfo is not a member login, so updateLoginInfoFlow also clears the
            // security cache. It leaves both header tokens as they were.
            updateLoginInfoFlow(LoginInfo())
            ReaderLogger.debug(TAG, "logoutOrDeleteAccount clear data success")
        }
    }

    // Checks member status and the user id both before and after the sign-in UI. If another
    // account logged in or out meanwhile, the call fails with -1 and nothing is bound. A
    // resultCode of 0 with a non-blank idToken is the only accepted sign-in.
    override suspend fun bindGoogle(activity: AppCompatActivity): Result<AccountSecurityDTO> {
        val startedUserId = loginInfo.userId
        if (!loginInfo.isMemberLogin) return Result.Failed(-1, null)
        val signInResult = googleAuthDataSource.signInWithResult(activity, "old_google")
        if (startedUserId != loginInfo.userId || !loginInfo.isMemberLogin) return Result.Failed(-1, null)
        val idToken = signInResult.userInfo?.idToken
        if (signInResult.resultCode != 0 || idToken.isNullOrBlank()) {
            return Result.Failed(signInResult.resultCode, signInResult.resultMsg)
        }
        return bindAccount { userApiDataSource.bindGoogle(idToken) }
    }

    override suspend fun bindWechat(code: String): Result<AccountSecurityDTO> =
        bindAccount { userApiDataSource.bindWechat(code) }

    // Records the user id before the remote call. If the account changed or stopped being a member
    // meanwhile, it returns Failed whatever the server answered and leaves the cache untouched.
    private suspend fun bindAccount(
        bind: suspend () -> Result<AccountSecurityDTO>
    ): Result<AccountSecurityDTO> {
        val startedUserId = loginInfo.userId
        val result = bind()
        if (startedUserId != loginInfo.userId || !loginInfo.isMemberLogin) {
            return Result.Failed(-1, null)
        }
        // Always invalidates after a bind attempt for the same member. On failure the flow keeps
        // its old value, but the timestamp is 0, so the next read fetches again.
        invalidateAccountSecurity()
        if (result is Result.Success) {
            _accountSecurityFlow.value = result.data
            // 立即强制刷新，拉取服务端最新的安全状态。
            getAccountSecurity(forceRefresh = true)
        }
        return result
    }

    // Uses the same account-change check as bindAccount. On success it stores the returned
    // security data with a fresh timestamp, so reads within the next 60 seconds use it.
    override suspend fun unbindAccount(method: String): Result<AccountSecurityDTO> {
        val startedUserId = loginInfo.userId
        val result = userApiDataSource.unbindAccount(method)
        if (startedUserId != loginInfo.userId || !loginInfo.isMemberLogin) {
            return Result.Failed(-1, null)
        }
        invalidateAccountSecurity()
        return when (result) {
            is Result.Success -> Result.Success(result.data.security).also {
                synchronized(securityLock) {
                    _accountSecurityFlow.value = result.data.security
                    securityUpdatedAt = SystemClock.elapsedRealtime()
                }
            }

            else -> {
                // 失败时在后台重新拉取账号安全状态。
                applicationScope.launch { getAccountSecurity(forceRefresh = true) }
                result.rejectSuccess()
            }
        }
    }

    // Members only: other logins fail at once without touching state. The return statements inside
    // synchronized leave the whole method. The await happens outside the lock, so concurrent
    // callers are not blocked while the network call runs.
    override suspend fun getAccountSecurity(forceRefresh: Boolean): Result<AccountSecurityDTO> {
        val activeRequest = synchronized(securityLock) {
            if (!loginInfo.isMemberLogin) return Result.Failed(-1, null)
            val current = _accountSecurityFlow.value
            // 60 秒内的缓存直接返回；forceRefresh 时跳过缓存。
            if (
                !forceRefresh &&
                current != null &&
                securityUpdatedAt > 0 &&
                SystemClock.elapsedRealtime() - securityUpdatedAt < 60_000
            ) {
                return Result.Success(current)
            }

            // 多个入口并发刷新时共享同一个进行中的请求。
            securityRequest?.takeIf(Deferred<Result<AccountSecurityDTO>>::isActive)
                ?: run {
                    val version = securityVersion
                    val userId = loginInfo.userId
                    // The fetch runs in applicationScope, so a caller being cancelled stops only
                    // its own await, not the shared request.
                    applicationScope.async<Result<AccountSecurityDTO>> {
                        val result = userApiDataSource.getAccountSecurity()
                        // The check and the write happen under the same lock as
                        // invalidateAccountSecurity, so an invalidation cannot slip in between
                        // them.
                        synchronized(securityLock) {
                            // 请求期间缓存已作废或账号已变化时丢弃本次结果
                            if (
                                version != securityVersion ||
                                userId != loginInfo.userId ||
                                !loginInfo.isMemberLogin
                            ) {
                                return@async Result.Failed(-1, null)
                            }
                            if (result is Result.Success) {
                                _accountSecurityFlow.value = result.data
                                securityUpdatedAt = SystemClock.elapsedRealtime()
                            }
                        }
                        result
                    }.also { securityRequest = it }
                }
        }
        return activeRequest.await()
    }

    /**
     * 账号安全是易失会话状态，绑定/解绑/注销/重新登录都必须让旧缓存立即作废。
     */
    override fun invalidateAccountSecurity() {
        // Does not cancel the in-flight request. It detaches it and changes the version, so that
        // request's result is dropped. The flow value is left as it is; updateLoginInfoFlow clears
        // it separately when needed.
        synchronized(securityLock) {
            securityVersion++
            securityRequest = null
            securityUpdatedAt = 0L
        }
    }

    override suspend fun getInvitationEntryVisibility(): Result<InvitationEntryVisibilityDTO> =
        userApiDataSource.getInvitationEntryVisibility()

    override suspend fun updateUserAvatar(file: File): Result<UserInfo> {
        return userApiDataSource.updateUserAvatar(file).map { it.toUserInfo() }
    }

    override suspend fun badgeCheckIn(): Result<*> {
        return userApiDataSource.badgeCheckIn()
    }

    override suspend fun checkEmail(email: String): Result<CheckEmailResult> {
        return userApiDataSource.checkEmail(email).map { requireNotNull(it.toDomain()) { "unknown email state" } }
    }

    override suspend fun submitAttributions(reason: String, remark: String): Result<*> {
        return userApiDataSource.submitAttributions(reason, remark)
    }

    override suspend fun feedbacks(
        email: String,
        question: String,
        score: String
    ): Result<*> {
        ReaderLogger.info(TAG, "feedbacks: email=$email, question=$question")
        return userApiDataSource.feedbacks(email, question, score)
    }

    /**
     * 若本地尚未记录游客使用统计时间，则以当前时间（Unix 秒）写入。
     */
    override suspend fun ensureGuestUseStatisticFunTimeIfAbsent() {
        // This first read is only logged. The decision is made on the second read below.
        val currentTime = readingStatMetaPreference.invoke().getGuestUseStatisticFunTime()
        ReaderLogger.debug(TAG, "ensureGuestUseStatisticFunTimeIfAbsent: currentTime=$currentTime")
        //赋值时间戳
        /**
         * 检查有没有赋值过了，没有就直接用当前时间
         */
        if (readingStatMetaPreference.invoke().getGuestUseStatisticFunTime() != null){
            return
        }
        // Milliseconds are converted to whole seconds by integer division. For example, 12_345_678
        // ms is stored as 12_345.
        val time = currentTimeMillisProvider.invoke() / 1000
        readingStatMetaPreference.invoke().saveGuestUseStatisticFunTime(time)
        ReaderLogger.debug(TAG, "ensureGuestUseStatisticFunTimeIfAbsent: time=$time")
    }

    /**
     * Google 登录入口。
     */
    override suspend fun googleLogin(activity: AppCompatActivity): Result<UserInfo> {
        // A non-zero resultCode or a blank idToken is reported as an SDK-stage failure and
        // returned with the SDK's own code. Otherwise the login goes through FIREBASE_UNIFIED. Any
        // non-success result from the API, or from the steps after it, is reported as an API-stage
        // failure.
        ReaderLogger.info(TAG, "googleLogin")
        val signInResult =
            googleAuthDataSource.signInWithResult(activity, "old_google")
        val resultCode = signInResult.resultCode
        val resultMsg = signInResult.resultMsg
        val idToken = signInResult.userInfo?.idToken

        if (resultCode != 0 || idToken.isNullOrBlank()) {
            EventReporter.report(
                LoginFailedEvent(LoginMethod.GOOGLE, LoginStage.SDK, resultCode.toString(), resultMsg!!)
            )
            // 统一错误返回
            return Result.Failed(resultCode, resultMsg)
        }

        return login(
            platformType = PlatformType.FIREBASE_UNIFIED,
            platformToken = idToken
        ).also { result ->
            // API 失败时上报
            if (result !is Result.Success) {
                val elkError = result.toElkError()
                EventReporter.report(
                    LoginFailedEvent(
                        LoginMethod.GOOGLE,
                        LoginStage.API,
                        elkError.errorCode,
                        elkError.errorMsg
                    )
                )
            }
        }
    }

    // A blank or null code fails at once without sending a failure event. Only failures after the
    // API call are reported.
    override suspend fun wechatLogin(code: String?): Result<UserInfo> {
        if (code.isNullOrBlank()) {
            return Result.Failed(-1, "code is empty")
        }
        return login(
            platformType = PlatformType.WECHAT,
            platformToken = code
        ).also { result ->
            if (result !is Result.Success) {
                val elkError = result.toElkError()
                EventReporter.report(
                    LoginFailedEvent(
                        LoginMethod.WECHAT,
                        LoginStage.API,
                        elkError.errorCode,
                        elkError.errorMsg
                    )
                )
            }
        }
    }

    /**
     * 统一的第三方登录调用，拿到登录信息后交给 checkAndHandleLoginInfo 处理。
     */
    private suspend fun login(platformType: PlatformType, platformToken: String): Result<UserInfo> {
        ReaderLogger.info(TAG, "login")
        val result = userApiDataSource.login(platformType.code, platformToken)
        if (result !is Result.Success) {
            // A failed login call is returned with its failure kept, re-typed as Result<UserInfo>
            // with an empty UserInfo as the default.
            return result.rejectSuccessWithDefault(UserInfo("", "", "", ""))
        }

        // The login type is derived from the platform, so loginTypeFlow later tells Google and
        // WeChat sessions apart.
        val loginInfo = result.data.toLoginInfo(platformType.toLoginType())
        return checkAndHandleLoginInfo(loginInfo = loginInfo)
    }

    /**
     * 游客登录成功后的收尾处理（当前已是会员登录时忽略）
     * 1. 刷新 header，保证后续接口拿到新 token；
     * 2. 更新 StateFlow，UI 能立即消费最新数据；
     * 3. 同步写入 DataSource。
     */
    private suspend fun handleGuestLoginSuccess(
        loginInfo: LoginInfo,
        guestUserInfo: GuestUserInfo,
    ) {
        // Ignores the guest result when a member login is already active, so a late guest login
        // cannot replace a member session. In every other case it replaces the login info.
        ReaderLogger.debug(TAG, "handleGuestLoginSuccess")
        val currentLoginType = _loginInfoFlow.value.loginType
        if (LoginType.isMemberLogin(currentLoginType)) {
            ReaderLogger.warn(
                TAG, "handleGuestLoginSuccess: ignore guest login result, currentLoginType=$currentLoginType"
            )
            return
        }
        updateLoginInfoFlow(loginInfo)
        // The member profile becomes an empty placeholder UserInfo, not null, while a guest is
        // logged in.
        updateUserInfoFlow(userInfo = UserInfo("", "", "", ""))
        updateGuestInfoFlow(guestUserInfo = guestUserInfo)
        val loginInfoPref = loginInfo.toLoginInfoPref()
        val guestUserInfoPref = guestUserInfo.toGuestUserInfoPref()
        // The login info is stored through both updateLoginInfo and saveLoginInfo.
        userLocalDataSource.updateLoginInfo(loginInfoPref)
        userLocalDataSource.saveGuestUserInfo(guestUserInfoPref)
        userLocalDataSource.saveLoginInfo(loginInfoPref)
    }

    /**
     * 用户登录成功后的收尾处理；同步更新 StateFlow 和本地持久化，确保下一次冷启动可直接恢复。
     */
    private suspend fun handleLoginSuccess(
        loginInfo: LoginInfo,
        userInfo: UserInfo,
    ) {
        // The flows are updated before anything is saved, and the guest profile flow is cleared.
        // The stored guest user info is not removed.
        ReaderLogger.debug(TAG, "handleLoginSuccess")
        updateLoginInfoFlow(loginInfo)
        updateUserInfoFlow(userInfo)
        updateGuestInfoFlow(null)
        val loginInfoPref = loginInfo.toLoginInfoPref()
        val userInfoPref = userInfo.toUserInfoPref()
        val guestRefreshToken = loginInfo.guestRefreshToken.orEmpty()
        // A missing guestRefreshToken is saved as an empty string, so any guest refresh token
        // stored before is replaced.
        userLocalDataSource.saveGuestRefreshToken(guestRefreshToken)
        userLocalDataSource.saveUserInfo(userInfoPref)
        userLocalDataSource.saveLoginInfo(loginInfoPref)
    }

    /**
     * 刷新中标记：防止同时发起多个用户信息/游客信息刷新请求。
     */
    private var refreshingUserInfo: Boolean = false

    // Guest counterpart of refreshingUserInfo. The two flags are independent, so a member refresh
    // and a guest refresh can run at the same time.
    private var refreshingGuestUserInfo: Boolean = false

    // Wraps bindGoogle with a fixed token as a suspend function value that reaches the
    // repository's private data source.
    private class BindGoogleRequest(
        private val repository: UserRepository,
        private val token: String
    ) : suspend () -> Result<AccountSecurityDTO> {
        override suspend fun invoke(): Result<AccountSecurityDTO> =
            repository.userApiDataSource.bindGoogle(token)
    }

    // Calls signInWithResult with the given activity and the same string used by the login paths,
    // then logs the result.
    private class GoogleSignOutStep(
        private val repository: UserRepository,
        private val activity: AppCompatActivity,
    ) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
            val result = repository.googleAuthDataSource.signInWithResult(activity, "old_google")
            ReaderLogger.debug("UserRepository",
                "logoutOrDeleteAccount: google sign out result=$result",
            )
        }
    }

    // Returns the stored guest user info as a function of a CoroutineScope. The scope argument is
    // not read.
    private class GuestUserInfoLoader(
        private val repository: UserRepository,
    ) : suspend (CoroutineScope) -> GuestUserInfoPref? {
        override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope): GuestUserInfoPref? {
            return repository.userLocalDataSource.getGuestUserInfo()
        }
    }

    // Same shape as GuestUserInfoLoader, but returns the stored LoginInfoPref.
    private class LoginInfoLoader(
        private val repository: UserRepository,
    ) : suspend (CoroutineScope) -> LoginInfoPref {
        override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope): LoginInfoPref {
            return repository.userLocalDataSource.getLoginInfo()
        }
    }

    // Same shape as GuestUserInfoLoader, but returns the stored UserInfoPref, which may be null.
    private class UserInfoLoader(
        private val repository: UserRepository,
    ) : suspend (CoroutineScope) -> UserInfoPref? {
        override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope): UserInfoPref? {
            return repository.userLocalDataSource.getUserInfo()
        }
    }
}
