package com.solviria.app.reader.page

import com.solviria.app.reader.page.bean.ReadingMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

/**
 * Until the mode has been restored the answer is "not eligible". Afterwards the guide is eligible
 * only in listen mode when it is supported and the content is confirmed.
 */
internal fun readerEntryGuideEligibility(
    mode: StateFlow<ReadingMode?>,
    modeRestored: StateFlow<Boolean>,
    supported: StateFlow<Boolean>,
    contentConfirmed: StateFlow<Boolean>,
): Flow<Boolean> = modeRestored.flatMapLatest { restored ->
    if (!restored) {
        // Emits false once and completes, so no later mode change counts until restoration is
        // reported.
        flowOf(false)
    } else {
        // Emits only after all three flows hold values; a null mode is never listen.
        combine(mode, supported, contentConfirmed) { current, isSupported, confirmed ->
            current == ReadingMode.LISTEN && isSupported && confirmed
        }
    }
}
