/*
 * Sorts states into terminal failures (Error, Timeout) and active ones (Connecting, Connected,
 * Reconnecting); Idle and Completed fall in neither.
 */
package com.solviria.app.core.network.sse

internal fun ConnectionState.isTerminalFailure(): Boolean {
    return this is ConnectionState.Error || this is ConnectionState.Timeout
}

internal fun ConnectionState.isActiveState(): Boolean {
    return this is ConnectionState.Connecting ||
        this is ConnectionState.Connected ||
        this is ConnectionState.Reconnecting
}
