/*
 * Turns each emitted list of CloneVoiceEntity rows into CloneVoice models, keeping order and
 * emitting one mapped list per upstream list.
 */
package com.solviria.feature.valnetro.impl.data.repository.clone

import valnetro.model.CloneVoiceEntity
import feature.valnetro2.toCloneVoice
import com.solviria.feature.valnetro.api.model.CloneVoice
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private fun Flow<List<CloneVoiceEntity>>.toCloneVoices(): Flow<List<CloneVoice>> {
    return this.map { it ->
        it.map {
            it.toCloneVoice()
        }
    }
}
