package tracking2

/** Marks CBAS SDK members meant for the app's own analytics glue only. */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class InternalAPI
