/*
 * Base of every tracking parameter. Each one records its business type id and creation time, and
 * subclasses pick a category and whether sending is immediate.
 */
package app.tracking

abstract class TrackParam(
    /**
     * 业务id
     */
    val type: Int
) {
    /**
     * 时间戳，创建时取当前本地时间
     */
    val timestamp: Long = System.currentTimeMillis()

    /**
     * 分类标识，用来区分事件类型
     */
    abstract val category: Int

    /**
     * 是否立即发送
     */
    open val isImmediate: Boolean get() = false

    companion object {
        /**
         * Only FlushParam and InitParam override isImmediate to true.
         */
        const val PARAM_CAT_FLUSH = 0   // 即时请求标识
        const val PARAM_CAT_INIT = 1    // 初始化
        const val PARAM_CAT_CRASH = 2
        const val PARAM_CAT_DAWN = 3
        const val PARAM_CAT_TRACK = 4
    }
}
