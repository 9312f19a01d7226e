package com.solviria.app.data.manager

private suspend fun awaitReadyState(): Boolean {
        // Suspends until readyState completes; returning true lets a timeout wrapper report
        // readiness.
        readyState.await()
        return true
    }
