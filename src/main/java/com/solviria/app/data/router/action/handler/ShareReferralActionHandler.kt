package com.solviria.app.data.router.action.handler

import android.content.Context
import com.blankj.utilcode.util.IntentUtils
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.app.data.router.RouteResult
import com.solviria.app.data.router.action.ActionRequest
import app.image.source.NavigationLauncher
import app.log.ReaderLogger
import com.solviria.app.page.login.LoginActivity

/**
 * 分享推荐页面处理器
 * 处理 shareReferral Action
 * 参数：
 * - url: String - 分享页面的 URL
 */
class ShareReferralActionHandler(
    private val userRepository: IUserRepository
) : ActionHandler {
    companion object {
        private const val TAG = "ShareReferralActionHandler"
    }

    override fun canHandle(action: String): Boolean {
        return action == "shareReferral"
    }

    override fun handle(context: Context, request: ActionRequest) {
        val source = request.source
        val params = request.params
        ReaderLogger.debug(TAG, "handle: source=$source, params=$params")

        val loginInfo = userRepository.loginInfo
        
        // 判断是否已登录
        if (!loginInfo.isMemberLogin || loginInfo.userToken.isBlank()) {
            // 未登录，跳转到登录页面
            val loginRoute = LoginActivity.getLaunchConfig()
            NavigationLauncher.startActivity(loginRoute, context)
            // Logged-out callers are sent to login and get UNSUPPORTED, so the share page is never
            // opened without a member token.
            request.callback?.invoke(RouteResult.UNSUPPORTED)
            return
        }

        // 已登录，解析 URL 参数
        val url = request.params["url"] ?: ""
        // A missing url and a blank string both end here as PARAM_ERROR.
        if (url.isBlank()) {
            request.callback?.invoke(RouteResult.PARAM_ERROR)
            return
        }

        // 执行跳转
        val result = try {
            // IntentUtils.getShareTextIntent builds the intent from the url; any exception from
            // building or starting it is reported as EXECUTE_FAILED instead of being thrown.
            context.startActivity(IntentUtils.getShareTextIntent(url))
            RouteResult.SUCCESS
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "shareReferral failed", e)
            RouteResult.EXECUTE_FAILED
        }

        ReaderLogger.debug(TAG, "shareReferral result=$result")
        request.callback?.invoke(result)
    }
}
