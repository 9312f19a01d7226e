/*
 * An immutable record for each book: a nullable isNovel flag, a rule version and two timestamps.
 */
package reader.entity

data class ReaderBookStateEntity(
    val bookId: String,
    val isNovel: Boolean?,
    val novelJudgeRuleVersion: Int,
    val createdAt: Long,
    val updatedAt: Long
) {
    companion object {}
}
