/*
 * Error analytics event for a failed login, adding the login method and failing stage to the error
 * code and message passed to ErrorEvent.
 */
package events2

import com.solviria.mid.commonbiz.elk.event.biz.LoginMethod
import com.solviria.mid.commonbiz.elk.event.biz.LoginStage
import events.ErrorEvent

/**
 * 用途：记录登录相关失败事件。
 * 说明：
 * - method：登录方式
 * - stage：失败阶段
 * - errorCode/errorMsg：错误码与错误信息
 */
data class LoginFailedEvent(
    private val method: LoginMethod,
    private val stage: LoginStage,
    override val errorCode: String,
    override val errorMsg: String
) : ErrorEvent(errorCode, errorMsg) {
    override val isEnabled: Boolean = true
    override val eventName: String = "LOGIN_FAILED"

    /**
     * Starts from the parent's params and appends method and stage via their value fields; with
     * Map plus, a duplicate key takes the right-hand value.
     */
    override fun toParams(): Map<String, Any?> = super.toParams() + mapOf(
        "method" to method.value,
        "stage" to stage.value
    )
}
