package com.solviria.app.data.manager

private suspend fun probeGlobalSource(globalConfigUrl: String): ProbeOutcome {
        // Tags the measured fetch with GLOBAL so later resolution can tell the sources apart.
        val source = ConfigSource.GLOBAL
        return ProbeOutcome(source, fetchMeasured(source, globalConfigUrl))
    }
