/*
 * Keeps one shared EventHandler in a volatile field; getHandler returns null until setHandler
 * runs.
 */
package app.analytics2

/**
 * 事件处理器持有者
 *
 * 用于保存和获取当前的事件处理器实现
 */
object HandlerHolder {
    @Volatile
    private var currentHandler: EventHandler? = null

    fun getHandler(): EventHandler? = currentHandler

    fun setHandler(handler: EventHandler) {
        currentHandler = handler
    }
}
