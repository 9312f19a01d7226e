package org.readium.r2.navigator.preferences

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Indicates when the spread feature should be enabled.
 */
@Serializable
public enum class Spread(public val value: String) {
    /**
     * Each value string mirrors its SerialName; keep the two in sync.
     */
    @SerialName("auto") AUTO("auto"), @SerialName("never") NEVER("never"), @SerialName("always") ALWAYS("always");
}
