package com.solviria.reader.nativ.legado.ui.book.read.page

/**
 * 文本选择输入快照。
 */
data class SelectionLineSnapshot(
    val text: String,
    val syntheticIndentColumnCount: Int,
    val columnUtf16Lengths: List<Int>
)
