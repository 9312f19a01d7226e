package com.solviria.app.data.router

/**
 * 路由请求来源
 * 标识本次路由请求的发起场景
 */
enum class RouteSource {
    /**
     * 外部安装的 scheme 请求
     */
    EXTERNAL_SCHEME,
    
    /**
     * Web 前端通过 JSBridge 发起的请求
     */
    WEB_JS_BRIDGE,

    /**
     * 请求来自banner
     */
    BANNER_CLICK,

    /**
     * 请求来自弹窗
     */
    HOME_POPUP,
}
