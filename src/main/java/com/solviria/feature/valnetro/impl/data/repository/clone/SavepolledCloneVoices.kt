/*
 * Passes clone voices gathered by polling, unchanged, to saveAllCloneVoiceToDB for local storage.
 */
package com.solviria.feature.valnetro.impl.data.repository.clone

import com.solviria.feature.valnetro.impl.data.model.dto.response.CloneVoiceDTO

/**
 * 将轮询得到的克隆音色写入本地 DB。
 */
private suspend fun ValneTroRepository.savePolledCloneVoices(list: List<CloneVoiceDTO>) {
    saveAllCloneVoiceToDB(list)
}
