/*
 * Pairs a label text with its value text for one book information row.
 */
package app.ui.state3

import app.image.source.TextSpec

data class BookInfoItemUiState(
    val key: TextSpec,
    val value: TextSpec
)
