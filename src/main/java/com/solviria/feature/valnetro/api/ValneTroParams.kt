/*
 * Parcelable launch arguments; every field defaults to null, so callers set only what they need.
 */
package com.solviria.feature.valnetro.api

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ValneTroParams(
    val flowEntry: ValneTroFlowEntry? = null,
    val initVoiceId: String? = null,
    val isNightMode: Boolean? = null,
) : Parcelable {
}
