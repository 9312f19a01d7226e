/*
 * Snapshot of one channel resolution: its inputs, the chosen channel and policy, and any fallback
 * reason.
 */
package channel

import com.solviria.app.core.config.BasePackageType

data class ChannelContext(
    val basePackageType: BasePackageType,
    val defaultDistributionChannel: String,
    val rawWalleChannel: String?,
    val distributionChannel: String,
    val policy: DistributionPolicy,
    val inheritsDefaultPolicy: Boolean,
    val fallbackReason: String?,
)
