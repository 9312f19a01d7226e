package com.solviria.app.data.manager

private suspend fun fetchInitialRegionOutcome(): RemoteFetchOutcome {
        // Passes the CN URL first and the global URL second to fetchRegionWithDiagnostics.
        return fetchRegionWithDiagnostics("https://cn-config.example", "https://global-config.example")
    }
