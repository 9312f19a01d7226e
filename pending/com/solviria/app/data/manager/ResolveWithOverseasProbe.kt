package com.solviria.app.data.manager

import kotlinx.coroutines.Deferred

private suspend fun resolveWithOverseasProbe(
        cnProbe: ProbeOutcome,
        globalDeferred: Deferred<ProbeOutcome>
    ): RemoteFetchOutcome {
        // A usable CN result wins without waiting for the global probe to finish.
        return if (cnProbe.result.isUsableResult()) {
            RemoteFetchOutcome(cnProbe.result.fallbackForEmptyResult(cnProbe.source))
        } else {
            // Only here does this suspend until the global probe completes, then combines both
            // outcomes.
            resolveProbes(cnProbe, globalDeferred.await())
        }
    }
