/*
 * Handles the refreshUserInfo action: asks the user repository to refresh the current user's info,
 * then reports through the request's optional callback.
 */
package com.solviria.app.data.router.action.handler

import android.content.Context
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.app.data.router.RouteResult
import com.solviria.app.data.router.action.ActionRequest

/**
 * 刷新用户信息处理器
 * 处理 refreshUserInfo Action
 */
class RefreshUserInfoActionHandler(
    private val userRepository: IUserRepository
) : ActionHandler {
    override fun canHandle(action: String): Boolean {
        return action == "refreshUserInfo"
    }

    override fun handle(context: Context, request: ActionRequest) {
        userRepository.refreshCurrentUserInfo()
        // SUCCESS is reported once refreshCurrentUserInfo returns; no outcome of the refresh is
        // checked here.
        request.callback?.invoke(RouteResult.SUCCESS)
    }
}
