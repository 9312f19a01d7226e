/*
 * One sort option: id, label, checked flag and a click callback receiving itself.
 */
package app.ui.state

import app.image.source.TextSpec

data class ShelvesSortUiState(
    val id: String,
    val name: TextSpec,
    val checked: Boolean,
    val onClickAction: (ShelvesSortUiState) -> Unit
)
