/*
 * Carries one web book source entry's display text and raw string fields; being a constructor
 * property, the click lambda also counts in equals and hashCode.
 */
package app.webbook.detail

import app.image.source.TextSpec

data class WebBookSourceUiState(
    val title: TextSpec,
    val introduction: TextSpec,
    val sourceName: TextSpec,
    val showPreviewContent: Boolean,
    val showIntroduction: Boolean,
    val detailUrl: String,
    val storeId: String,
    val rawTitle: String,
    val rawAuthor: String,
    val rawCover: String,
    val rawDescription: String,
    val rawSourceName: String,
    val sourceIconUrls: List<String> = emptyList(),
    val previewReady: Boolean,
    private val onClickAction: (WebBookSourceUiState) -> Unit
) {
    fun onClick() {
        // Clicks before the preview is ready are dropped, not queued.
        if (previewReady) {
            onClickAction(this)
        }
    }
}
