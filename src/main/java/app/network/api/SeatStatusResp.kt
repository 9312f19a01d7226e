package app.network.api

/**
 * 座位状态响应模型
 */
data class SeatStatusResp(
    val isFull: Boolean
)
