/*
 * Accepts a new login token from RN after a password change and applies it only when it belongs to
 * the current member user. handle converts the "token" argument with Moshi into a LoginInfoDTO and
 * maps it using the current login type. It then checks the page, the token's validity and the user
 * id. On a match it stores the credentials in the application scope and finishes native
 * authentication; otherwise it answers with a warning.
 */
package com.solviria.app.data.rn.fendenex.dispatcher.invoke.method.user

import android.app.Activity
import app.bridge.JsBridgeHandler
import app.responses.FendeNexResultFactory
import analytics.AnalyticsManager
import events.AccountEvents
import com.solviria.app.core.model.Result
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.model.dto.response.LoginInfoDTO
import com.solviria.app.data.model.mapper.toLoginInfo
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.app.data.rn.navigation.AccountAuthCoordinator
import com.solviria.rn.host.page.RNContainerActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import bridge.BridgeCallback
import java.lang.reflect.ParameterizedType

/**
 * RN 侧上报修改密码成功事件的处理器。
 *
 * 将 RN 传过来的新登录态与本地登录态做校验，
 * 成功后同步到 native auth flow，再继续兑换对应 session。
 *
 * @property userRepository 用于读取当前登录态并写入最新 token。
 * @property applicationScope 用于异步写入登录态的协程作用域。
 */
class ChangePwdSuccessHandler(
    private val userRepository: IUserRepository,
    private val applicationScope: CoroutineScope
) : JsBridgeHandler {

    /**
     * 将传入的新 token 校验后写入当前用户仓库，并保持 RN session in sync。
     */
    override fun handle(
        args: Map<String, Any?>,
        traceId: String,
        activity: Activity?,
        callback: BridgeCallback
    ) {
        // Conversion failures end as null in both layers: the inner catch prints and returns null,
        // and runCatching covers the rest, so a bad token falls through to the warning branch.
        val tokenDto = runCatching {
            val token = args["token"]
            try {
                val moshi = MoshiProvider.getMoshi()
                // The anonymous TypeToken subclass keeps LoginInfoDTO in its generic superclass,
                // and the first actual type argument recovers that Type for the adapter.
                val type = (object : MoshiProvider.TypeToken<LoginInfoDTO>() {}.javaClass.genericSuperclass as ParameterizedType)
                    .actualTypeArguments.first()
                // fromJsonValue reads an already-decoded value such as a map, not a JSON string.
                moshi.adapter<LoginInfoDTO>(type).fromJsonValue(token)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }.getOrNull()
        // The login type comes from the current login, not from the token.
        val newLoginInfo = tokenDto?.toLoginInfo(userRepository.loginInfo.loginType)
        // Every condition must hold; for example, a valid token whose userId differs from the
        // stored one gets the warning.
        if (activity is RNContainerActivity
            && !activity.isFinishing
            && newLoginInfo != null
            && newLoginInfo.isValid()
            && userRepository.loginInfo.isMemberLogin()
            && newLoginInfo.userId == userRepository.loginInfo.userId
        ) {
            AnalyticsManager.getTypedService(AccountEvents::class.java).showPasswordChanged()
            // The write runs in the injected applicationScope, so it is not tied to the activity's
            // lifecycle.
            applicationScope.launch {
                val result = userRepository.checkAndHandleLoginInfo(loginInfo = newLoginInfo)
                // If storing fails, the error is returned and authentication is not finished.
                if (result !is Result.Success) {
                    callback.onResult(FendeNexResultFactory.createError(traceId, "Unable to update credentials"))
                    return@launch
                }
                // The authentication result is not checked; success is reported once the
                // credentials are stored.
                AccountAuthCoordinator.finishAuthentication(activity, userRepository)
                callback.onResult(FendeNexResultFactory.createSuccess(traceId))
            }
        } else {
            callback.onResult(FendeNexResultFactory.createWarning(traceId, "Invalid login credentials"))
        }
    }
}
