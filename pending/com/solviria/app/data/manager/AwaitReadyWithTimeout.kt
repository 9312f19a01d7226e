package com.solviria.app.data.manager

import kotlinx.coroutines.withTimeout

private suspend fun awaitReadyWithTimeout(): Boolean {
        // Throws TimeoutCancellationException if readiness takes longer than 12000 ms, twelve
        // seconds.
        return withTimeout(12000L) {
            awaitReadyState()
        }
    }
