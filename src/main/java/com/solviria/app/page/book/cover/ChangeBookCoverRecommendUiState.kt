/*
 * Describes one recommended cover option: an id for diffing, images, default title and color,
 * origin fields and a loading flag.
 */
package com.solviria.app.page.book.cover

import app.ui.binding.ImageResData

data class ChangeBookCoverRecommendUiState(
    val id: String,
    val cover: ImageResData,
    val previewCover: ImageResData = cover,
    val title: String,
    val defaultCoverTitleColor: Int,
    val coverSource: String? = null,
    val candidateId: String? = null,
    val isLoading: Boolean = false,
)
