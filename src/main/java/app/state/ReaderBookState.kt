package app.state

/**
 * 阅读器仅关心的书本字段子集。
 */
data class ReaderBookState(
    val bookId: String,
    val isNovel: Boolean?,
    val novelJudgeRuleVersion: Int,
    val createdAt: Long,
    val updatedAt: Long,
)
