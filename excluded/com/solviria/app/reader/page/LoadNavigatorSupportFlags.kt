/*
 * Reads the click-to-page and one-handed-mode support flags from reader preferences. Both reads
 * finish before either flag is pushed onto the given navigator.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.reader.nativ.navigator.NativeNavigatorFragment

internal suspend fun NativeReaderFragment.loadNavigatorSupportFlags(navigator: NativeNavigatorFragment) {
    val clickToPageSupported = ReaderPreference.clickToPageSupported()
    val oneHandedModeSupported = ReaderPreference.oneHandedModeSupported()
    navigator.setClickToPageSupported(clickToPageSupported)
    navigator.setOneHandedModeSupported(oneHandedModeSupported)
}
