package com.solviria.app.data.manager

private suspend fun probeCnSource(cnConfigUrl: String): ProbeOutcome {
        // Tags the measured fetch with CN so later resolution can tell the sources apart.
        val source = ConfigSource.CN
        return ProbeOutcome(source, fetchMeasured(source, cnConfigUrl))
    }
