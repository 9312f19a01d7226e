/*
 * Immutable bundle of data shared between clone flow steps; every field except the params starts
 * as null.
 */
package app.valnetro.flow

import com.solviria.feature.valnetro.api.ValneTroParams
import com.solviria.feature.valnetro.api.model.CloneVoice

data class CloneFlowSharedData(
    val valneTroParams: ValneTroParams = ValneTroParams(),
    val voiceRecordData: RecordResult? = null,
    val sampleAudioPath: String? = null,
    val fileNameWithExt: String? = null,
    val initCloneVoice: CloneVoice? = null,
)
