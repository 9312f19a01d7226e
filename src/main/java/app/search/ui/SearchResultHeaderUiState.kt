/*
 * Holds the result list's header text and a flag for a loading indicator; by default the text is
 * empty and loading is off.
 */
package app.search.ui

import app.image.source.TextSpec

data class SearchResultHeaderUiState(
    val text: TextSpec = TextSpec.FromString(""),
    val showLoading: Boolean = false
)
