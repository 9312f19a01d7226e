package app.network.config

data class TimeoutConfig(
    val connectTimeoutMillis: Int = 15000,
    val writeTimeoutMillis: Int = 30000,
    val readTimeoutMillis: Int = 30000,
    val pingIntervalMillis: Int = 10000
) {
    /**
     * Log output shows this config under the label OkhttpParams, not TimeoutConfig.
     */
    override fun toString(): String =
        "OkhttpParams(connectTimeoutMillis=$connectTimeoutMillis, writeTimeoutMillis=$writeTimeoutMillis, readTimeoutMillis=$readTimeoutMillis, pingIntervalMillis=$pingIntervalMillis)"

    companion object
}
