/*
 * Checks that the distribution channel is not blank at construction, then renders it, plus any
 * non-blank region, as request header entries.
 */
package app.network.headers

/**
 * 当前客户端渠道信息。
 *
 * @param distributionChannel 当前客户端渠道标识
 * @param clientRegion 当前客户端区域
 */
data class ClientDistributionInfo(
    private val clientRegion: String?,
    private val distributionChannel: String,
) {
    init {
        require(distributionChannel.isNotBlank()) { "distributionChannel must not be blank" }
    }

    fun toHeaders(): Map<String, String> = buildMap {
        put("x-distribution-channel", distributionChannel)
        // A null or blank region is left out, giving a one-entry map.
        clientRegion
            ?.takeIf { it.isNotBlank() }
            ?.let { put("x-client-region", it) }
    }
}
