/*
 * Runs on the looper it is given and routes each message with what == 1, whose obj must be a
 * TrackParam, to the RequestController registered for that param's category. Categories with no
 * registered controller are ignored.
 */
package com.zenvivo.symevan.processor

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.SparseArray
import app.report.RequestController
import app.tracking.TrackParam

/**
 * <pre>
 * desc   : 内部工作线程
 *
 * </pre>
 */
class CbasHandler(lopper: Looper) : Handler(lopper) {
    /**
     * 对外工作的controller
     */
    private val controllers = SparseArray<RequestController>()

    /**
     * 注册启动的任务
     */
    fun register(key: Int, controllerI: RequestController) {
        val index = controllers.indexOfKey(key)
        // An existing key is never replaced, so the first controller registered for a key wins.
        if (index < 0) {
            controllers.put(key, controllerI)
        }
    }

    /**
     * 任务请求
     */
    override fun handleMessage(msg: Message) {
        if (msg.what == 1) {
            val param = msg.obj as TrackParam
            controllers[param.category]?.handle(param)
        }
    }
}
