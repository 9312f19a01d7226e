/*
 * Routes "login" requests to LoginFlowCoordinator, which receives the callback and reports the
 * login outcome. A request without a callback is dropped after a warning. A context that is not an
 * Activity gets LOGIN_PRESENTATION_FAILED.
 */
package com.solviria.app.data.router.action.handler

import android.app.Activity
import android.content.Context
import app.log.ReaderLogger
import com.solviria.app.data.router.RouteResult
import com.solviria.app.data.router.action.ActionRequest
import com.solviria.app.data.router.action.LoginFlowCoordinator

/**
 * 登录动作处理器。
 *
 * callback 透传给 LoginFlowCoordinator；source 仅用于日志，不参与登录流程决策。
 */
class LoginActionHandler(
    private val loginFlowCoordinator: LoginFlowCoordinator,
) : ActionHandler {

    override fun canHandle(action: String): Boolean {
        return action == "login"
    }

    override fun handle(context: Context, request: ActionRequest) {
        ReaderLogger.debug(TAG, "handle: source=${request.source}")
        // 登录触发方必须提供 callback，否则无法回传登录结果。
        val callback = request.callback
        if (callback == null) {
            ReaderLogger.warn(TAG, "Ignore login request without callback")
            return
        }
        // An application or service context fails this cast, since a login UI needs an Activity to
        // present from.
        val activity = context as? Activity
        if (activity == null) {
            ReaderLogger.warn(TAG, "handle: context is not Activity")
            callback.invoke(RouteResult.LOGIN_PRESENTATION_FAILED)
            return
        }

        // From here the coordinator owns the callback; this handler does not invoke it on this
        // path.
        loginFlowCoordinator.requestLogin(activity, callback)
    }

    companion object {
        private const val TAG = "LoginActionHandler"
    }
}
