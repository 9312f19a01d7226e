/*
 * Receives OpenSDK callbacks for the app. onCreate and onNewIntent pass each incoming intent to
 * wxSdk.handleIntent, which calls back into onReq or onResp on this activity. onReq hands the
 * message extension of a ShowMessageFromWX request to routeDispatcher as an external scheme.
 * onResp handles only SendAuth responses: wxSdk first decides whether the response belongs to an
 * account bind, and if not it is treated as a login. Both flows run their suspend work in
 * lifecycleScope behind a loading dialog, then show a toast or navigate, and finish the activity
 * in a finally block.
 */
package com.ralravex.app.cn.wxapi

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.cbas.login.LoginStatus
import com.solviria.app.cbas.login.LoginType
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.model.Result
import com.solviria.app.core.uicommon.dialog.vipdialog.showLoadingDialog
import com.solviria.app.core.utils.ActivityTracker
import com.solviria.app.core.utils.SystemBarsUtils
import com.solviria.app.data.router.RouteRequest
import com.solviria.app.data.router.RouteSource
import com.solviria.app.di.AppContainer
import com.solviria.app.page.login.LoginActivity
import com.solviria.app.page.profile.ProfileActivity
import com.solviria.app.resource.R
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import analytics.AnalyticsManager
import app.log.ReaderLogger
import kotlinx.coroutines.launch
import tracking.login.LoginEventTracker

class WXEntryActivity : AppCompatActivity(), IWXAPIEventHandler {

    companion object {
        private const val TAG = "WXEntryActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 设置状态栏颜色
        SystemBarsUtils.setSystemBarsColors(this, resources.getColor(com.solviria.app.core.R.color.core_color_status_bar_bg), resources.getColor(com.solviria.app.core.R.color.core_color_status_bar_bg))
        // The container is read with as? and wxSdk with a safe call, so if the container is not an
        // AppContainer the intent is ignored and neither onReq nor onResp runs.
        val container = BaseApp.instance.container as? AppContainer
        container?.wxSdk?.handleIntent(intent, this)
    }

    /**
     * A new intent delivered to a live instance is dispatched again here, so a second callback
     * reaches onResp instead of being lost.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val container = BaseApp.instance.container as? AppContainer
        container?.wxSdk?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        ReaderLogger.debug(TAG, "onReq:${req?.toString()}")
        // 微信通过 ShowMessageFromWX 请求 App 拉起
        if (req?.type == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX && req is ShowMessageFromWX.Req) {
            val schemeUrl = req.message.messageExt
            // 交给路由分发
            val container = BaseApp.instance.container as? AppContainer
            container?.routeDispatcher?.dispatch(
                this,
                RouteRequest(schemeUrl!!, RouteSource.EXTERNAL_SCHEME)
            )
        }
    }

    override fun onResp(resp: BaseResp?) {
        ReaderLogger.debug(TAG, "onReq:${resp?.toString()}")
        // Any response that is not a SendAuth.Resp returns here and does not finish the activity.
        if (resp !is SendAuth.Resp) return
        val container = BaseApp.instance.container as? AppContainer
        val wxSdk = container?.wxSdk
        // 绑定回调
        if (wxSdk?.isBindResponse(resp) == true) {
            if (resp.errCode == -2) { // 用户取消授权
                wxSdk.clearBindState()
                finish()
                return
            }
            lifecycleScope.launch {
                try {
                    this@WXEntryActivity.showLoadingDialog()
                    val result = wxSdk.handleBindResult(resp)
                    // Success shows the linked text; a Failed with errorCode 200107 shows the
                    // linked-elsewhere text; any other result, including a Failed with a different
                    // code, shows the generic bind failure text.
                    val tip = if (result is Result.Success<*>) {
                        getString(R.string.str_account_platform_linked, getString(R.string.str_account_wechat))
                    } else if ((result as? Result.Failed)?.errorCode == 200107) { // 该微信已绑定其他用户
                        getString(R.string.str_account_platform_linked_elsewhere, getString(R.string.str_account_wechat))
                    } else {
                        getString(R.string.str_account_wechat_bind_failed)
                    }
                    ToastUtils.showShort(tip)
                } finally {
                    // Because finish sits in finally, the activity closes even if handleBindResult
                    // throws or the coroutine is cancelled.
                    finish()
                }
            }
            // Without this return, a bind response would also run the login branch below.
            return
        }
        // 登录回调
        if (resp.errCode == -2) { // 用户取消授权
            finish()
            return
        }
        lifecycleScope.launch {
            try {
                this@WXEntryActivity.showLoadingDialog()
                // The result is nullable and only an exact true counts as success, so a missing
                // container or wxSdk takes the failure branch.
                val result = (BaseApp.instance.container as? AppContainer)?.wxSdk?.loginWithCode(resp)
                ReaderLogger.debug(TAG, "wechat login result:${result}")
                if (result == true) {
                    // 登录成功
                    AnalyticsUtil.trackClick(
                        oid = "rdify_ainvest_loginPage_login_thirdPartyLogin",
                        logMap = mutableMapOf(
                            "type" to LoginType.WECHAT.value,
                            "loginStatus" to LoginStatus.SUCCESS.value
                        )
                    )
                    AnalyticsManager.getTypedService(LoginEventTracker::class.java).trackWechatSuccess()
                    val coordinator = (BaseApp.instance.container as? AppContainer)?.loginFlowCoordinator
                    // With a pending request in loginFlowCoordinator, the tracked LoginActivity is
                    // closed so the caller's flow resumes; otherwise ProfileActivity is started
                    // with CLEAR_TOP, which clears any activities above an existing
                    // ProfileActivity in the task.
                    if (coordinator?.hasPendingRequest() == true) {
                        val loginActivity = ActivityTracker.findActivity { it is LoginActivity }
                        loginActivity?.finish()
                    } else {
                        val intent = Intent(this@WXEntryActivity, ProfileActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                    }
                } else {
                    AnalyticsUtil.trackClick(
                        oid = "rdify_ainvest_loginPage_login_thirdPartyLogin",
                        logMap = mutableMapOf(
                            "type" to LoginType.WECHAT.value,
                            "loginStatus" to LoginStatus.FAILED.value
                        )
                    )
                    ToastUtils.showShort(R.string.str_login_failed)
                }
            } finally {
                finish()
            }
        }
    }
}
