package com.solviria.app.data.rn.fendenex.dispatcher.invoke.method.user

import android.app.Activity
import app.bridge.JsBridgeHandler
import bridge.BridgeCallback
import com.solviria.app.data.model.enums.LoginType
import com.solviria.app.data.repository.user.IUserRepository
import provider.Provider
import app.responses.FendeNexResultFactory

/**
 * Returns current user information and login state.
 *
 * Input: none.
 * Output: [Map] returned as result data. Empty string is returned
 * for email, avatar, nickname and readerId when the value is null; userId is passed as-is;
 * login state flags remain boolean.
 * - isLogin: Boolean (member login, non-guest)
 * - email: String
 * - avatar: String
 * - userId
 * - nickname: String
 * - isGuestLogin: Boolean (guest login)
 * - readerId: String
 */
class GetUserInfoMethod(
    private val userRepositoryProvider: Provider<IUserRepository>
) : JsBridgeHandler {
    override fun handle(
        args: Map<String, Any?>,
        traceId: String,
        activity: Activity?,
        callback: BridgeCallback
    ) {
        // The provider is called on each request, so every call reads the repository that is
        // current at that moment.
        val userRepository = userRepositoryProvider()
        val loginInfo = userRepository.loginInfo
        val userInfo = userRepository.userInfo
        // Both flags are worked out from a single login type, so isLogin and isGuestLogin both
        // reflect that one value.
        val isGuestLogin = LoginType.isGuestLogin(loginInfo.loginType)
        val isMemberLogin = LoginType.isMemberLogin(loginInfo.loginType)
        // Null user-info fields become empty strings, but userId comes straight from the login
        // info and keeps its own type.
        val data = mapOf(
            "isLogin" to isMemberLogin,
            "email" to (userInfo?.email ?: ""),
            "avatar" to (userInfo?.avatar ?: ""),
            "userId" to loginInfo.userId,
            "nickname" to (userInfo?.nickname ?: ""),
            "isGuestLogin" to isGuestLogin,
            "readerId" to (userInfo?.readerId ?: "")
        )
        callback.onResult(FendeNexResultFactory.createSuccess(traceId, data))
    }
}
