package com.solviria.app.reader.widget

import cx.f_2
import cx.q_2
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each editor update to the fragment; emits run sequentially within the collecting
 * coroutine.
 */
internal class PreferenceEditorCollector(
    private val fragment: SettingsMainFragment
) : FlowCollector<q_2<out f_2.a_2<*>>> {
    override suspend fun emit(value: q_2<out f_2.a_2<*>>) {
        fragment.onPreferenceEditorChanged(value)
    }
}
