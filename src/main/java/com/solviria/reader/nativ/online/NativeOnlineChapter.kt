package com.solviria.reader.nativ.online

/** 网络小说章节索引。 */
data class NativeOnlineChapter(
    val title: String,
    val url: String,
)
