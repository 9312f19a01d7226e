package reader.style

import com.solviria.reader.nativ.css.ParagraphStyle
import com.solviria.reader.nativ.css.override.BatchId
import com.solviria.reader.nativ.css.override.OverrideDecision

/**
 * Clears background-color from inline/generic text elements.
 *
 * Elements with semantic markers (highlight class, note classes,
 * note/warning/tip epub types, aside) are protected.
 */
object BackgroundOverride {

    /**
     * Only this name is held; the checks below call ClassNameRules.isNoteClass directly.
     */
    private val skipClassNames = SemanticTags.noteTypes
    private val noteClasses = setOf("note", "warning", "tip")

    private val inlineTags = setOf("span", "div", "p")
    private val highlightClasses = setOf("highlight")

    /**
     * Determine whether the background should be cleared for this element.
     *
     * @param tagName The HTML tag name (lowercase).
     * @param classes The element's CSS class names.
     * @param attributes The element's HTML attributes.
     * @return true if the background should be cleared.
     */
    fun shouldClearBackground(
        tagName: String,
        classes: List<String>,
        attributes: Map<String, String>,
    ): Boolean {
        // Only clear background on inline/generic text elements
        if (tagName !in inlineTags) return false

        // Protect highlight class semantic marker
        if (classes.any { it in highlightClasses }) return false

        // Protect note classes
        if (classes.any { SemanticTags.isNoteClass(it) }) return false

        // Protect aside elements
        if (tagName == "aside") return false

        // Protect note roles via epub:type
        val epubType = attributes["epub:type"]?.split(Regex("\\s+")) ?: emptyList()
        // epub:type may list several tokens separated by whitespace; any single note, warning or
        // tip token protects the element.
        if (epubType.any { it in noteClasses }) return false

        return true
    }

    /**
     * Apply cleared [backgroundColorInt] on a [ParagraphStyle] based on background rules.
     */
    fun clearBackground(
        style: ParagraphStyle,
        tagName: String,
        classes: List<String>,
        attributes: Map<String, String>,
        auditLogger: CssAuditLogger,
    ): ParagraphStyle {
        // Nothing to clear and nothing is logged when no background is set.
        if (style.backgroundColorInt == null) return style
        if (!shouldClearBackground(tagName, classes, attributes)) {
            return style
        }

        // Formats all 32 bits as ARGB, e.g. an opaque red 0xFFFF0000 becomes "#FFFF0000".
        val rawValue = "#%08X".format(style.backgroundColorInt)

        auditLogger.record(
            AuditEntry(
                chapterIndex = -1,
                selector = tagName,
                property = "background-color",
                authorValue = rawValue,
                decision = OverrideDecision.CLEARED,
                finalValue = "(cleared)",
                batchId = BatchId.BATCH_4,
            )
        )

        // A copy is returned; the incoming style is left untouched.
        return style.copy(backgroundColorInt = null)
    }
}
