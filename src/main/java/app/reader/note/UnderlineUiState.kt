package app.reader.note

/**
 * 下划线Item
 *
 * @param quote 书摘内容
 * @param updateTimeFormat 更新时间
 * @param updatedAt 更新时间戳
 * @param bookTitle 书名
 * @param chapter 章节
 * @param onClickDeleteAction 删除操作
 * @param onClickItemAction 点击item操作
 */
data class UnderlineUiState(
    val quote: String = "",
    val updateTimeFormat: String = "",
    val updatedAt: Long = 0L,
    val bookTitle: String = "",
    val chapter: String = "",
    val onClickDeleteAction: () -> Unit = {},
    val onClickItemAction: () -> Unit = {},
) : BaseNoteItem() {

    // Item type 2 marks this entry as an underline among the BaseNoteItem kinds.
    override val itemType: Int = 2
}
