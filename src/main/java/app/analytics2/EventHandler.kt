package app.analytics2

/**
 * 通用的事件分析接口
 *
 * 定义了事件日志上报的基本功能，可由不同的实现类提供具体实现
 */
interface EventHandler {
    /**
     * 记录事件
     *
     * @param eventType 事件类型，用于标识事件类别
     * @param eventValue 事件的具体数据，以键值对形式存储
     * @param needNetInfo 是否需要包含网络信息
     */
    fun logEvent(eventType: String, eventValue: Map<String, Any?>?, needNetInfo: Boolean)

    /**
     * 立即刷新事件队列
     */
    fun flush()
}
