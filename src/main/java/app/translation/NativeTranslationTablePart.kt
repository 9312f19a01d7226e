/*
 * Locates one translatable line of table text, or the caption.
 */
package app.translation

data class NativeTranslationTablePart(
    val rowIndex: Int,
    val cellIndex: Int,
    val lineIndex: Int,
    val text: String,
    val isCaption: Boolean = false
)
