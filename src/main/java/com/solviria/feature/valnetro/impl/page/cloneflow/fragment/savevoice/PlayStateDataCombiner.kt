/*
 * Pairs a play state with an amplitude to form one PlayStateData, with no other logic.
 */
package com.solviria.feature.valnetro.impl.page.cloneflow.fragment.savevoice

import bririvo.PlayState
import bririvo.PlayStateData

class PlayStateDataCombiner {

    suspend operator fun invoke(playState: PlayState, amplitude: Float) = PlayStateData(
        playState,
        amplitude
    )
}
