package com.solviria.app.data.manager

private suspend fun fetchSingleRegionOutcome(configUrl: String): RemoteFetchOutcome {
        // Fetches from the given URL alone, with no second source to fall back on.
        return fetchSingleRegion(configUrl)
    }
