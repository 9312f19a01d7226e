package bridge

/**
 * Receives the result of a dispatched bridge action; the handler calls it once when done.
 */
fun interface BridgeCallback {
    fun onResult(result: BridgeResult)
}
