package app.color

/**
 * Контекст элемента для каскадного матчинга: tagName + CSS-классы + id
 * + атрибуты.
 */
data class ElementCtx(
    val tagName: String,
    val classes: List<String>,
    val idValue: String?,
    val attributes: Map<String, String> = emptyMap()
)
