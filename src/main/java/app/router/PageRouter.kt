package app.router

import android.content.Context
import com.solviria.app.data.router.RouteResult

/**
 * 页面路由器接口
 *
 * 提供根据页面标识符和参数进行跳转的能力
 */
interface PageRouter {
    /**
     * 根据页面标识符跳转到对应页面
     *
     * @param context Android上下文，用于启动Activity
     * @param page 页面标识符（如 "library", "reader"）
     * @param params 页面参数Map（如 { "bookId": "123" }）
     * @return 路由结果
     */
    fun navigate(context: Context, page: String, params: Map<String, String>): RouteResult
}
