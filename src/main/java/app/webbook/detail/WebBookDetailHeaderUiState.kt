/*
 * Holds a web book detail header's text and cover, plus an observable expansion flag that bound
 * views can watch.
 */
package app.webbook.detail

import androidx.databinding.ObservableBoolean
import app.ui.binding.ImageResData
import app.image.source.TextSpec

/**
 * copy() passes the existing ObservableBoolean along, so copies share one expansion state.
 */
data class WebBookDetailHeaderUiState(
    val title: TextSpec,
    val author: TextSpec,
    val cover: ImageResData,
    val showIntroduction: Boolean,
    val introduction: TextSpec,
    val sourceCountText: TextSpec,
    val introductionExpanded: ObservableBoolean = ObservableBoolean(false)
) {
    /**
     * Only sets true; nothing here collapses it again.
     */
    fun expandIntroduction() {
        introductionExpanded.set(true)
    }
}
