/*
 * Holds the book info edit dialog's fields. The original values default to the values first passed
 * in, so copies can tell what changed.
 */
package app.ui.state

data class ShowBookInfoEditDialogUiState(
    val bookId: String,
    val title: String,
    val author: String,
    val added: String,
    val languageCode: String? = null,
    val languageName: String = "",
    val originalTitle: String = title,
    val originalLanguageCode: String? = languageCode
) {
    fun hasTitle(): Boolean = title.isNotBlank()

    val titleAlpha: Float
        get() = if (hasTitle()) 1.0f else 0.2f

    /**
     * For example, original "en" and current "fr" give "fr", while a current value of null or "en"
     * gives null.
     */
    fun getDisplayLanguageCode(): String? {
        return if (languageCode == null || languageCode == originalLanguageCode) {
            null // 没变化时返回null
        } else {
            languageCode // 有变化时显示新值
        }
    }
}
