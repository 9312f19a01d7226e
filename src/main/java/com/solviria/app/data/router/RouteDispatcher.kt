package com.solviria.app.data.router

import android.content.Context

/**
 * Implementations are expected to report every outcome through request.callback when one is set.
 */
interface RouteDispatcher {
    /**
     * 统一分发路由请求
     *
     * @param context 用于路由取用，启动 Activity，显示 dialog 等
     * @param request 路由请求
     */
    fun dispatch(context: Context, request: RouteRequest)
}
