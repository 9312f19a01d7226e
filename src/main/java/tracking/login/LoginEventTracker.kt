/*
 * Sends login-flow events through the BaseAnalyticsService helpers and supplies "Login" as the
 * page name. Each method maps one UI action or result to a fixed event name. It uses logEvent when
 * the event carries parameters and logEventName when only the name is sent.
 */
package tracking.login

import analytics.BaseAnalyticsService
import com.solviria.app.data.model.enums.EmailState
import analyticsapi.EventApi

/**
 * 登录流程事件追踪器
 */
class LoginEventTracker(eventApi: EventApi) : BaseAnalyticsService(eventApi) {
    override fun getPageName(): String = "Login"

    /**
     * 点击邮箱继续按钮
     */
    fun trackEmailContinue(emailState: EmailState) {
        logEvent("Login_Click_EmailContinue", mapOf(
            "type" to when(emailState) {
                EmailState.NEW_USER -> "new"
                EmailState.REGISTERED_USER -> "old"
                EmailState.OAUTH_USER -> "unlink"
            }
        ))
    }

    /**
     * 点击Google登录
     */
    fun trackGoogleLogin() {
        logEvent("Login_Click_Login", mapOf("type" to "google"))
    }

    /**
     * 点击微信登录
     */
    fun trackWechatLogin() {
        logEventName("Login_Click_WechatLogin")
    }

    /**
     * 登录结果
     */
    fun trackLoginResult(loginSuccess: Boolean) {
        logEvent("Login_Result_Status", mapOf(
            "type" to "google",
            "login_status" to if (loginSuccess) 1 else 0
        ))
    }

    /**
     * 注册结果
     */
    fun trackRegisterResult() {
        logEvent("Login_Result_Register", mapOf("type" to "google"))
    }

    /**
     * 展示登录页
     */
    fun trackLoginPageShown() {
        logEventName("Login_Show_Page")
    }

    /**
     * 展示微信登录
     */
    fun trackWechatLoginShown() {
        logEventName("Login_Show_WechatLogin")
    }

    /**
     * 微信登录成功
     */
    fun trackWechatSuccess() {
        logEventName("Login_Result_WechatSuccess")
    }

}
