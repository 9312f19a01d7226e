/*
 * Forwards each volume-key page-turn setting from ReaderPreference to the fragment through
 * VolumeKeyTurnObserver.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.preference.ReaderPreference

/**
 * 監聽音量鍵翻頁設定變化
 */
private suspend fun VisualReaderFragment.observeVolumeKeyPageTurnPreference() {
    ReaderPreference.volumeKeyPageTurnFlow
        .collect(VolumeKeyTurnObserver(this))
}
