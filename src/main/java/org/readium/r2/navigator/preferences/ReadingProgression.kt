/*
 * Left-to-right or right-to-left progression, where each value string matches that constant's
 * serialized name.
 */
package org.readium.r2.navigator.preferences

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class ReadingProgression(public val value: String) {
    @SerialName("ltr") LTR("ltr"), @SerialName("rtl") RTL("rtl");
}
