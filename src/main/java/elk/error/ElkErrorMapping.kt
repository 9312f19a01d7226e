/*
 * Only Failed keeps its own code, turned into text. Every other variant gets a fixed code, and a
 * missing message becomes an empty string or "unknown error".
 */
package elk.error

import com.solviria.app.core.model.Result

/**
 * 将通用[Result] 转换并收敛为统一错误结构。
 *
 * 该扩展会将不同类型的错误（失败/异常/空数据/空闲）统一映射为 [ElkError]，
 * 成功状态映射为 UNKNOWN。
 *
 * @return 标准化的错误对象。
 */
fun Result<*>.toElkError(): ElkError = when (this) {
    is Result.Failed -> ElkError(
        errorCode = errorCode.toString(),
        errorMsg = errorMsg.orEmpty(),
    )

    is Result.Error -> ElkError(
        errorCode = "EXCEPTION",
        errorMsg = exception.message ?: "unknown error",
    )

    is Result.EmptyData -> ElkError(
        errorCode = "EMPTY_DATA",
        errorMsg = msg,
    )

    // Matched by equality rather than by type, since Idle is a single object.
    Result.Idle -> ElkError(
        errorCode = "IDLE",
        errorMsg = "idle state",
    )

    is Result.Success<*> -> ElkError(
        errorCode = "UNKNOWN",
        errorMsg = "unexpected success state",
    )
}
