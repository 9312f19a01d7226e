package com.solviria.app.data.router

/**
 * 路由处理结果
 *
 * @property code 路由调用结果，固定支持 0/1/2，并扩展路由相关错误码
 * @property message 路由调用结果描述
 * @property data 路由调用结果的附加数据
 */
enum class RouteResult(val code: Int, val message: String, val data: Any? = null) {
    /**
     * 路由调用成功。
     */
    SUCCESS(0, "success"),

    /**
     * 参数错误。常见于 path 缺失、action 参数缺失等。
     */
    PARAM_ERROR(1, "param error"),

    /**
     * 当前路由类型不支持。常见于未适配的 scheme 或 page 目标。
     */
    UNSUPPORTED(2, "unsupported scheme"),

    /**
     * 路由触发成功但执行过程失败。常见于 action 执行异常、目标 Activity 启动失败等。
     */
    EXECUTE_FAILED(3, "execute failed"),

    /**
     * action 被判定为不允许执行。当前 dispatcher 不主动生成该错误。
     */
    PERMISSION_DENIED(4, "permission denied"),

    /**
     * 强制登录成功。
     */
    LOGIN_SUCCESS(code = 0, message = "success", data = mapOf("loggedIn" to true)),

    /**
     * 强制登录已取消。
     */
    LOGIN_CANCELLED(code = 1, message = "cancelled"),

    /**
     * 强制登录已有进行中的请求。
     */
    LOGIN_IN_PROGRESS(code = 2, message = "login_in_progress"),

    /**
     * 强制登录呈现失败。
     */
    LOGIN_PRESENTATION_FAILED(code = 3, message = "presentation_failed");

    /**
     * Codes are not unique. For example, LOGIN_SUCCESS and SUCCESS both use 0, so compare enum
     * constants, not codes.
     */
    companion object
}
