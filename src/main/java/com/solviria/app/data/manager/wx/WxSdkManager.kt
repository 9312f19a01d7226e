/*
 * Runs WeChat authorization for two flows over one SDK instance. Login sends a fixed-state request
 * and trades the returned code for a login through the user repository. Binding tags its request
 * with a unique prefixed state. bindState and bindUserId record the pending bind: startBind sets
 * them, and handleBindResult checks and clears them before binding the code. Responses reach the
 * app through handleIntent.
 */
package com.solviria.app.data.manager.wx

import android.content.Context
import android.content.Intent
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.cbas.login.LoginStatus
import com.solviria.app.cbas.login.LoginType
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.model.Result
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.app.resource.R
import com.solviria.mid.commonbiz.elk.event.biz.LoginMethod
import com.solviria.mid.commonbiz.elk.event.biz.LoginStage
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import events2.LoginFailedEvent
import reporting.EventReporter
import java.util.UUID

// 微信 SDK 管理，处理登录和绑定流程
class WxSdkManager(
    private val context: Context,
    private val userRepository: IUserRepository
) : WxSdk {

    // 绑定流程追踪
    private var bindState: String? = null
    /**
     * Set together with bindState in startBind and reset in clearBindState, so a non-null
     * bindState means a bind request is still outstanding.
     */
    private var bindUserId: String? = null

    // 延迟初始化 WxApi 实例
    val wxApi: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(context, WECHAT_APP_ID)
    }

    /**
     * Reading wxApi here creates the lazy instance as soon as the manager is built, and any
     * exception from creating or registering it is swallowed.
     */
    init {
        // 初始化时注册微信应用
        try {
            wxApi.registerApp(WECHAT_APP_ID)
        } catch (e: Exception) {
            // 忽略注册异常
        }
    }

    /* ---------- 发起微信授权（如果用户已安装微信） ---------- */
    override fun startLogin(): Boolean {
        if (!wxApi.isWXAppInstalled) {
            AnalyticsUtil.trackClick(
                "rdify_ainvest_loginPage_login_thirdPartyLogin", mutableMapOf(
                    "type" to LoginType.WECHAT.value,
                    "loginStatus" to LoginStatus.FAILED.value
                )
            )
            ToastUtils.showShort(R.string.str_install_wechat)

            return false
        }
        // Login uses a fixed state without the bind prefix, so isBindResponse returns false for
        // its response.
        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            state = "ralravex_weixin_auth"
        }
        wxApi.sendReq(req)
        return true
    }

    /* ---------- 处理拿到的 code ---------- */
    override suspend fun loginWithCode(authResp: SendAuth.Resp): Boolean {
        if (authResp.errCode != BaseResp.ErrCode.ERR_OK) {
            EventReporter.report(
                LoginFailedEvent(
                    LoginMethod.WECHAT,
                    LoginStage.SDK,
                    authResp.errCode.toString(),
                    "wechat auth failed"
                )
            )

            return false
        }
        val code = authResp.code
        val result = userRepository.wechatLogin(code)
        // Only a Result.Success from the repository counts as a login; every other result gives
        // false.
        return result is Result.Success
    }

    /**
     * A state built by startBind (the prefix plus a UUID) gives true, while the login state or a
     * null state gives false.
     */
    override fun isBindResponse(authResp: SendAuth.Resp): Boolean = authResp.state?.startsWith(BIND_STATE_PREFIX) == true

    override fun clearBindState() {
        bindState = null
        bindUserId = null
    }

    override suspend fun handleBindResult(authResp: SendAuth.Resp): Result<*> {
        // This is computed before clearBindState because clearing first would leave bindState null
        // and fail the match. The response must echo the exact state, and the user who started the
        // bind must still be logged in.
        val isExpectedBind = authResp.state == bindState && bindUserId == userRepository.loginInfo.userId

        clearBindState()

        if (!isExpectedBind) {
            return Result.Failed(authResp.errCode, authResp.errStr)
        }
        if (authResp.errCode != BaseResp.ErrCode.ERR_OK || authResp.code.isNullOrBlank()) {
            return Result.Failed(authResp.errCode, authResp.errStr)
        }
        return userRepository.bindWechat(authResp.code)
    }

    override fun startBind(): Boolean {
        // A pending bind blocks a second request until clearBindState runs, and only member logins
        // may bind.
        if (bindState != null || !userRepository.loginInfo.isMemberLogin) {
            return false
        }
        if (!wxApi.isWXAppInstalled) {
            ToastUtils.showShort(R.string.str_install_wechat)
            return false
        }
        // A fresh UUID on each attempt lets handleBindResult reject responses that belong to any
        // other request.
        val state = "$BIND_STATE_PREFIX${UUID.randomUUID()}"
        bindState = state
        bindUserId = userRepository.loginInfo.userId
        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            this.state = state
        }
        val success = wxApi.sendReq(req)
        // If the SDK rejects the request, the pending record is cleared so startBind can be tried
        // again.
        if (!success) {
            clearBindState()
            ToastUtils.showShort(R.string.ralravex_network_offline)
        }
        return success
    }

    override fun handleIntent(intent: Intent?, handler: IWXAPIEventHandler) {
        wxApi.handleIntent(intent, handler)
    }

    companion object {
        private const val BIND_STATE_PREFIX = "ralravex_weixin_bind_"
        private const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"
    }
}
