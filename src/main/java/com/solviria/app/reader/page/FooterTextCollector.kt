/*
 * Writes each query string into the page footer, hiding the footer when a book session is open or
 * the string is blank.
 */
package com.solviria.app.reader.page

import android.view.View
import kotlinx.coroutines.flow.FlowCollector

internal class FooterTextCollector(
    private val fragment: VisualReaderFragment,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        fragment.binding.pageFooterLayout.visibility = if (
            fragment.viewModel.hasOpenBookSession() || value.isBlank()
        ) {
            View.GONE
        } else {
            View.VISIBLE
        }
        // The text is set even while the footer is hidden.
        fragment.binding.tvPageNum.text = value
    }
}
