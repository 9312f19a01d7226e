/*
 * Forwards each ReaderFont emitted by a collected flow to the fragment's applyPreferenceFont, one
 * call per value.
 */
package com.solviria.app.reader.widget

import com.solviria.app.reader.data.model.ReaderFont
import kotlinx.coroutines.flow.FlowCollector

internal class ReaderFontCollector(
    private val fragment: SettingsMainFragment
) : FlowCollector<ReaderFont> {
    override suspend fun emit(value: ReaderFont) {
        fragment.applyPreferenceFont(value)
    }
}
