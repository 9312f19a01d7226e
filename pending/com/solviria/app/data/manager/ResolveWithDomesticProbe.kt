package com.solviria.app.data.manager

import kotlinx.coroutines.Deferred

private suspend fun resolveWithDomesticProbe(
        globalProbe: ProbeOutcome,
        cnDeferred: Deferred<ProbeOutcome>
    ): RemoteFetchOutcome {
        // A usable global result wins without waiting for the CN probe to finish.
        return if (globalProbe.result.isUsableResult()) {
            RemoteFetchOutcome(globalProbe.result.fallbackForEmptyResult(globalProbe.source))
        } else {
            // Only here does this suspend until the CN probe completes, then combines both
            // outcomes.
            resolveProbes(globalProbe, cnDeferred.await())
        }
    }
