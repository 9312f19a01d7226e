/*
 * Rules for one channel: base package, Walle emission, update strategy and feature switches.
 */
package channel

import com.solviria.app.core.channel.UpdateStrategy
import com.solviria.app.core.config.BasePackageType

data class DistributionPolicy(
    val channel: String,
    val basePackageType: BasePackageType,
    val emitWithWalle: Boolean,
    val updateStrategy: UpdateStrategy,
    val features: ChannelFeaturePolicy,
)
