/*
 * Marks a search list entry that holds a chapter string.
 */
package com.solviria.app.reader.widget.searchcontent

class ChapterItem(
    var chapter: String = "",
    ) : SearchContentItem() {
    override val itemViewType: Int = 1 // 类型标识
}
