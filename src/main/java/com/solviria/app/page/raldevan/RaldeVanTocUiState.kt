package com.solviria.app.page.raldevan

import app.raldevan.RaldeVanChapter

// ViewModel 只保存页面状态，不持有 Activity/View。
data class RaldeVanTocUiState(
    val chapters: List<RaldeVanChapter> = emptyList(),
    val isLoadingToc: Boolean = false,
    val openingChapterUrl: String? = null,
    val pageMessage: RaldeVanPageMessage? = null,
)
