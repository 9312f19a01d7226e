/*
 * Declares server time synchronization: sync and syncIfNeeded take a sample count (default 3),
 * then currentServerTimeMillis predicts server time and isSynced reports completion.
 */
package com.solviria.app.data.repository.time

interface IServerTimeRepository {
    /**
     * 触发一次时间同步。
     */
    fun sync(samples: Int = DEFAULT_SAMPLES)

    /**
     * 根据需要触发一次时间同步（自动判断是否需要刷新）。
     */
    fun syncIfNeeded(samples: Int = DEFAULT_SAMPLES)

    /**
     * 当前服务器时间的预测值（毫秒）。
     */
    fun currentServerTimeMillis(): Long

    /**
     * 是否已完成至少一次同步。
     */
    fun isSynced(): Boolean

    /**
     * One attempt's outcome. The elapsed fields default to 0 and error defaults to null.
     */
    data class SyncResult(
        val ok: Boolean,
        val delayMs: Long,
        val serverTime: Long,
        val t1Elapsed: Long = 0L,
        val t3Elapsed: Long = 0L,
        val error: String? = null,
    )

    companion object {
        private const val DEFAULT_SAMPLES = 3
    }
}
