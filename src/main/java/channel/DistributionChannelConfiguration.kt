/*
 * Parsed channel config: policies keyed by channel name, plus the temporary-channel flag.
 */
package channel

data class DistributionChannelConfiguration(
    val allowTemporaryChannels: Boolean,
    val policies: Map<String, DistributionPolicy>,
)
