package org.readium.r2.shared.publication.services.content

import org.readium.r2.shared.publication.Locator

/**
 * Whether a paragraph ends right after this locator's text: its highlight ends with a line break,
 * or the text after it is missing, blank or starts (after spaces) with a line break.
 */
fun Locator.hasLineBreakBoundaryAfter(): Boolean {
    val highlight = text.highlight
    if (highlight != null && highlight.trimEnd(' ', '\t', '\u3000').endsWith('\n')) return true
    val after = text.after?.trimStart(' ', '\t', '\u3000') ?: return true
    return after.isEmpty() || after.startsWith('\n') || after.startsWith('\r')
}
