/*
 * Completes a login that the RN side reports through the bridge. It decodes the "token" argument
 * into a LoginInfoDTO with Moshi, chooses a login type, converts the result and validates it, then
 * stores it through the user repository. There are three routes. The account-auth flow runs once
 * per activity and answers after the repository and AccountAuthCoordinator finish. The H5 route is
 * taken when a login request is pending and answers only after the repository result is known. The
 * plain route answers success at once and closes the login screens before the repository work
 * starts.
 */
package com.solviria.app.data.rn.fendenex.dispatcher.invoke.method.user

import android.app.Activity
import androidx.lifecycle.lifecycleScope
import app.bridge.JsBridgeHandler
import bridge.BridgeCallback
import com.solviria.app.core.base.activity.BaseActivity
import com.solviria.app.core.model.Result
import com.solviria.app.core.uicommon.dialog.vipdialog.dismissLoadingDialog
import com.solviria.app.core.uicommon.dialog.vipdialog.showLoadingDialog
import com.solviria.app.core.utils.ActivityTracker
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.model.domain.LoginInfo
import com.solviria.app.data.model.dto.response.LoginInfoDTO
import com.solviria.app.data.model.enums.LoginType
import com.solviria.app.data.model.mapper.toLoginInfo
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.app.data.rn.navigation.AccountAuthCoordinator
import com.solviria.app.data.router.action.LoginFlowCoordinator
import com.solviria.app.page.login.LoginActivity
import com.solviria.rn.host.page.RNContainerActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import app.responses.FendeNexResultFactory
import java.lang.reflect.ParameterizedType
import java.util.Collections
import java.util.WeakHashMap

/**
 * RN login can be completed from different native entry points:
 * - standard in-app RN page
 * - H5 auth flow
 * - account auth flow
 *
 * This handler keeps client-side login state and UI sync, but delegates account auth
 * success semantics to [AccountAuthCoordinator].
 */
open class RNLoginSuccessHandler(
    private val userRepository: IUserRepository,
    private val applicationScope: CoroutineScope,
    private val loginFlowCoordinator: LoginFlowCoordinator? = null,
) : JsBridgeHandler {
    /**
     * Computed lazily from the runtime class, so subclasses of this open class log under their own
     * simple name.
     */
    protected val logTag by lazy { buildLogTag() }

    private fun buildLogTag(): String = this::class.java.simpleName
    /**
     * Activities that have an account-auth login in progress. The keys are weak, so a destroyed
     * activity drops out of the set. Set semantics make a repeat add from the same activity return
     * false.
     */
    private val activeActivities: MutableSet<Activity> =
        Collections.newSetFromMap(WeakHashMap())

    override fun handle(
        args: Map<String, Any?>,
        traceId: String,
        activity: Activity?,
        callback: BridgeCallback
    ) {
        ReaderLogger.debug(logTag, "login received: traceId=$traceId, args=${args.keys}")
        try {
            val token = args["token"]
            // A parse failure gives null here instead of propagating. That null is then turned
            // into an exception on the next check, and the outer catch reports it as "Invalid
            // parameters".
            val dto: LoginInfoDTO? = try {
                val moshi = MoshiProvider.getMoshi()
                // Reads the element type from the generic superclass of the TypeToken subclass;
                // its single type argument is LoginInfoDTO. fromJsonValue converts an already
                // decoded value such as a map, not a JSON string.
                val genericSuperclass =
                    LoginInfoDtoTypeToken().javaClass.genericSuperclass as ParameterizedType
                val type = genericSuperclass.actualTypeArguments.first()
                moshi.adapter<LoginInfoDTO>(type).fromJsonValue(token)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            if (dto == null) throw NullPointerException("handle: dto is null when args=${args.keys}")
            // A null stored type is treated as UNDEFINED.
            val oldLoginType = userRepository.loginTypeFlow.value ?: LoginType.UNDEFINED
            val scene = activity?.intent?.getStringExtra("scene")
            // A member login type is kept unchanged. Otherwise the launching intent's "scene"
            // extra selects PHONE for "account.phoneAuth". Anything else selects EMAIL, including
            // a null activity or a missing extra. For example, an old type of UNDEFINED with scene
            // null gives EMAIL.
            val newLoginType = when {
                LoginType.isMemberLogin(oldLoginType) -> oldLoginType
                scene == "account.phoneAuth" -> LoginType.PHONE
                else -> LoginType.EMAIL
            }
            ReaderLogger.debug(logTag, "handle: oldLoginType=$oldLoginType, newLoginType=$newLoginType")

            val loginInfo: LoginInfo = dto.toLoginInfo(newLoginType)
            if (!loginInfo.isValid()) throw IllegalArgumentException("Invalid loginInfo=$loginInfo")

            // A null activity cannot be tracked, so it skips this branch and continues on the H5
            // or plain route.
            if (AccountAuthCoordinator.isAccountAuthFlow(activity) && activity != null) {
                // A second call from the same activity while the first is running is answered with
                // success and does no repository work of its own.
                if (!activeActivities.add(activity)) {
                    // It's already running
                    callback.onResult(
                        FendeNexResultFactory.createSuccess(traceId)
                    )
                    return
                }
                // Runs on the application scope, so the work is not tied to the activity's
                // lifecycle. The finally block removes the activity on every exit, so a later call
                // from the same activity can run again.
                applicationScope.launch {
                    try {
                        val result = userRepository.checkAndHandleLoginInfo(loginInfo)
                        if (result !is Result.Success) {
                            callback.onResult(
                                FendeNexResultFactory.createError(traceId, "Login failed")
                            )
                            return@launch
                        }
                        // The coordinator is told to finish only after the repository reports
                        // Success. The success callback comes after that.
                        AccountAuthCoordinator.finishAuthentication(activity, userRepository)
                        callback.onResult(
                            FendeNexResultFactory.createSuccess(traceId)
                        )
                    } finally {
                        activeActivities.remove(activity)
                    }
                }
                return
            }
            // A pending coordinator request marks this as an H5 login, and the JS side then waits
            // for the repository outcome.
            val isH5Login = loginFlowCoordinator?.hasPendingRequest() == true
            // On the plain route, success is reported before the login is stored, and the RN
            // container and login activities are closed right away. Any later repository failure
            // is only logged.
            if (!isH5Login) {
                callback.onResult(FendeNexResultFactory.createSuccess(traceId))
                ReaderLogger.debug(logTag, "callback success")

                ActivityTracker.finishActivities(
                    RNContainerActivity::class.java,
                    LoginActivity::class.java
                )
                ReaderLogger.debug(logTag, "finish all RNContainerActivity and LoginActivity")
            }

            // On the plain route, this is whatever activity lies beneath the screens that were
            // just closed.
            val currentActivity = ActivityTracker.getTopActivity()
            // Use currentActivity's lifecycleScope so the launch is canceled when currentActivity is destroyed.
            val loginOpsScope = (currentActivity as? BaseActivity<*>)?.lifecycleScope ?: run {
                ReaderLogger.warn(
                    logTag,
                    "currentActivity is null or not BaseActivity, continue login handling without loading dialog: currentActivity=$currentActivity"
                )
                applicationScope
            }
            loginOpsScope.launch {
                try {
                    if (currentActivity is BaseActivity<*>) {
                        currentActivity.showLoadingDialog()
                    }
                    val result = userRepository.checkAndHandleLoginInfo(loginInfo)
                    // The account security reload runs only after a successful login; a failed
                    // result skips it.
                    if (result is Result.Success) {
                        userRepository.invalidateAccountSecurity()
                        userRepository.getAccountSecurity(true)
                    }
                    ReaderLogger.debug(logTag, "handle->checkAndHandleLoginInfo: result=$result")
                    // On the plain route the callback was already answered, so neither branch here
                    // sends anything.
                    if (isH5Login && result is Result.Success) {
                        callback.onResult(
                            FendeNexResultFactory.createSuccess(traceId)
                        )
                        ActivityTracker.finishActivities(
                            RNContainerActivity::class.java,
                            LoginActivity::class.java
                        )
                        ReaderLogger.debug(logTag, "callback success and finish login activities")
                    } else if (isH5Login) {
                        callback.onResult(
                            FendeNexResultFactory.createError(traceId, "Login failed")
                        )
                    }
                } catch (e: Exception) {
                    ReaderLogger.error(logTag, "handle: e=", e)
                    if (isH5Login) {
                        callback.onResult(
                            FendeNexResultFactory.createError(traceId, "Login failed")
                        )
                    }
                } finally {
                    // Runs on success, failure and cancellation, so the loading dialog shown above
                    // is always dismissed.
                    if (currentActivity is BaseActivity<*>) {
                        currentActivity.dismissLoadingDialog()
                    }
                }
            }
        } catch (e: Exception) {
            // Catches only failures raised before either launch, such as decoding, a null DTO or
            // an invalid LoginInfo. Errors inside the launched coroutines are handled there.
            ReaderLogger.error(logTag, "handle: e=", e)
            callback.onResult(FendeNexResultFactory.createError(traceId, "Invalid parameters"))
        }
    }

    /**
     * 使用 Moshi 推导出的 TypeToken 来安全地获取 Type。
     */
    private class LoginInfoDtoTypeToken : MoshiProvider.TypeToken<LoginInfoDTO>()
}
