/*
 * On each locale, shows the language UI only when the locale is non-null, updating that state
 * before onLanguageChanged runs.
 */
package com.solviria.app.reader.tts

import kotlinx.coroutines.flow.FlowCollector
import java.util.Locale

internal class TtsLocaleObserver(
    private val viewModel: TtsViewModel
) : FlowCollector<Locale?> {
    override suspend fun emit(value: Locale?) {
        viewModel.languageUiState.value = viewModel.languageUiState.value.copy(
            isVisible = value != null
        )
        viewModel.onLanguageChanged()
    }
}
