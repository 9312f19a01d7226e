/*
 * Decides whether one element satisfies a Selector, given its tag, classes, id and attributes,
 * plus its ancestors ordered root first with the parent last. matches dispatches on the variant,
 * and Descendant hands off to matchesChain, which calls matches on each ancestor, so nested
 * selectors recurse. FirstLetter and Before test only their target, and Visited and Focus never
 * match.
 */
package com.solviria.reader.nativ.css

import app.color.ElementCtx as AncestorElement

object SelectorMatcher {

    fun matches(
        selector: Selector,
        tagName: String,
        classes: List<String>,
        idValue: String?,
        ancestorChain: List<AncestorElement>,
        currentAttributes: Map<String, String>,
    ): Boolean {
        return when (selector) {
            is Selector.TagSelector -> selector.tagName == tagName
            is Selector.ClassSelector -> selector.className in classes
            is Selector.IdSelector -> selector.idValue == idValue
            is Selector.TagClass -> selector.tagName == tagName && selector.className in classes
            is Selector.Descendant -> matchesChain(selector.parts, tagName, classes, idValue, ancestorChain, currentAttributes)
            is Selector.FirstLetter, is Selector.Before ->
                matches((selector as? Selector.FirstLetter)?.target
                    ?: (selector as Selector.Before).target,
                    tagName, classes, idValue, ancestorChain, currentAttributes)
            is Selector.Not -> !matches(selector.target, tagName, classes, idValue, ancestorChain, currentAttributes)
            is Selector.AttributeExists -> selector.name in currentAttributes
            is Selector.AttributeEquals -> currentAttributes[selector.name] == selector.value
            is Selector.AttributeContainsWord -> {
                val attr = currentAttributes[selector.name]
                // Splitting on whitespace runs means "note  aside" contains the word "aside", but
                // not the fragment "as".
                attr != null && attr.split("\\s+".toRegex()).contains(selector.word)
            }
            is Selector.AttributePrefix -> {
                val attr = currentAttributes[selector.name]
                attr != null && attr.startsWith(selector.prefix)
            }
            is Selector.AttributeEpubType -> {
                // The key is the literal "epub:type", so the attribute map must keep the namespace
                // prefix in its keys.
                val attr = currentAttributes["epub:type"]
                attr != null && attr.split("\\s+".toRegex()).contains(selector.word)
            }
            is Selector.Visited -> false
            is Selector.Focus -> false
        }
    }

    private fun matchesChain(
        parts: List<Selector>,
        tagName: String,
        classes: List<String>,
        idValue: String?,
        ancestorChain: List<AncestorElement>,
        currentAttributes: Map<String, String>,
    ): Boolean {
        if (parts.isEmpty()) return false

        // Last part must match the current element
        if (!matches(parts.last(), tagName, classes, idValue, ancestorChain, currentAttributes)) return false

        // Check remaining parts match ancestors in order (from parent to root)
        var ancestorIndex = ancestorChain.size - 1

        // Walks the parts right to left, scanning upward from the nearest ancestor; gaps are
        // allowed. Example: parts [div, p, span], chain [body, div, section, p]: p matches index
        // 3, section is skipped, div matches index 1.
        for (i in (parts.size - 2) downTo 0) {
            var found = false
            while (ancestorIndex >= 0) {
                val ancestor = ancestorChain[ancestorIndex]
                // Each ancestor sees only the ancestors above it, so a nested part is judged in
                // its own context.
                if (matches(parts[i], ancestor.tagName, ancestor.classes, ancestor.idValue,
                        ancestorChain.subList(0, ancestorIndex), ancestor.attributes)
                ) {
                    found = true
                    // Stepping past the matched ancestor stops two parts from claiming the same
                    // element.
                    ancestorIndex--
                    break
                }
                ancestorIndex--
            }
            if (!found) return false
        }
        return true
    }
}
