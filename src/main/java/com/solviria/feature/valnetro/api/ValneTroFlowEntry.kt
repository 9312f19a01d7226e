/*
 * Closed set of parcelable entry points, each one a stateless singleton object.
 */
package com.solviria.feature.valnetro.api

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

sealed class ValneTroFlowEntry : Parcelable {
    @Parcelize
    object EditCloneVoice : ValneTroFlowEntry()

    @Parcelize
    object VoiceSampleRecord : ValneTroFlowEntry()

    @Parcelize
    object SaveCloneVoice : ValneTroFlowEntry()

    @Parcelize
    object MediaFileUpload : ValneTroFlowEntry()

    /**
     * Prints only the simple class name, such as SaveCloneVoice.
     */
    override fun toString(): String = javaClass.simpleName
}
