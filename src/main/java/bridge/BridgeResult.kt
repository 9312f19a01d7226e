package bridge

/**
 * Result of one native bridge action, as sent back to JS: code 0 success, 1 info, 2 warning,
 * 3 error (see FendeNexResultFactory); data only on success.
 */
data class BridgeResult(
    val code: Int,
    val msg: String,
    val traceId: String,
    val data: Any?
)
