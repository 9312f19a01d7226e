/*
 * Single-row backoff record whose id defaults to 1 to match the DAO lookup, so each REPLACE insert
 * overwrites that same row.
 */
package data.eventlog

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * ELK 重试退避与冷却状态表（单行记录）。
 *
 * - attemptCount：累计失败次数
 * - nextAllowedAtMs：下一次允许尝试发送的时间戳
 * - coolingDown：是否处于冷却阶段
 */
@Entity(tableName = "elk_retry_state")
data class ElkRetryStateEntity(
    @PrimaryKey val id: Int = 1,
    val attemptCount: Int = 0,
    val nextAllowedAtMs: Long = 0,
    @get:JvmName("isCoolingDown") val coolingDown: Boolean = false,
) {
    companion object
}
