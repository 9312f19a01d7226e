package analyticsapi

/** Options AnalyticsManager.initialize passes to the provider. */
data class AnalyticsOptions(
    val debug: Boolean = false,
    val isCollectionEnabled: Boolean = true,
)
