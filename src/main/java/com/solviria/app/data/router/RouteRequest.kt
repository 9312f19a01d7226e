package com.solviria.app.data.router

import android.os.Bundle

/**
 * 路由请求模型
 *
 * 用于统一承载 RouteDispatcher 的路由入参。
 *
 * 当前设计约束：
 * 1. url 为必填项
 * 2. source 为必填项，用于标识请求来源
 * 3. 业务侧可通过 callback 回调路由结果
 * 4. 跳转是否执行为同步行为，callback 可能在 dispatch 返回前执行
 * 5. 具体 extras 字段由业务侧按 scheme 或 action 语义自行解释
 *
 * @property url 路由 URL
 * @property source 路由请求来源
 * @property callback 路由结果回调
 * @property extras 附加参数
 */
class RouteRequest(
    val url: String,
    val source: RouteSource,
    val extras: Bundle? = null,
    val callback: ((RouteResult) -> Unit)? = null,
) {
    /**
     * Equality compares the callback by reference, so two requests with identical lambdas created
     * separately are not equal.
     */
    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + source.hashCode()
        result = 31 * result + (extras?.hashCode() ?: 0)
        result = 31 * result + (callback?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RouteRequest) return false
        if (url != other.url) return false
        if (source != other.source) return false
        // Bundle does not override equals, so extras match only when both are null or both refer
        // to the same instance.
        if (extras != other.extras) return false
        if (callback != other.callback) return false
        return true
    }

    override fun toString(): String {
        return "RouteRequest(url=$url, source=$source, extras=$extras, callback=$callback)"
    }
}
