package reader.style

import app.color.ElementCtx

/**
 * Resolves the effective language for an element by walking the ancestor chain.
 *
 * Resolution order:
 * 1. Own element's `lang` or `xml:lang` attribute
 * 2. Nearest ancestor's `lang` or `xml:lang` attribute (walking up the DOM tree)
 * 3. Book-level language metadata
 */
object LanguageResolver {

    /**
     * Resolve effective language for [currentAttributes] using [ancestorChain].
     *
     * @param currentAttributes     Attributes of the current element
     * @param ancestorChain         Ancestor element contexts (root-first order)
     * @param bookContext           Book-level metadata (may be null)
     * @return Lowercase primary language subtag (e.g. "en", "zh") or the book language, or null if not determined
     */
    fun resolveLanguage(
        currentAttributes: Map<String, String>,
        ancestorChain: List<ElementCtx>,
        bookContext: BookContext?
    ): String? {
        // 1. Own element attribute
        languageFromAttributes(currentAttributes)?.let { return it }

        // 2. Nearest ancestor (reverse walk — nearest first)
        for (ancestor in ancestorChain.asReversed()) {
            // The chain is root-first, so walking it reversed means the nearest ancestor with a
            // usable tag wins over a more distant one.
            languageFromAttributes(ancestor.attributes)?.let { return it }
        }

        // 3. Book metadata
        return bookContext?.primaryLanguage
    }

    /**
     * Extract language tag from element attributes.
     * Checks `lang` first, then `xml:lang`.
     * Normalises to lowercase primary subtag (e.g. "EN" → "en", "zh-TW" → "zh").
     */
    private fun languageFromAttributes(attributes: Map<String, String>): String? {
        // "lang" takes precedence over "xml:lang" whenever both are present. A blank "lang"
        // returns null at the next check without falling through to "xml:lang".
        val raw = attributes["lang"] ?: attributes["xml:lang"] ?: return null
        // A blank value is treated as absent, so resolution moves on to the next ancestor or the
        // book language.
        if (raw.isBlank()) return null
        // Only the primary subtag is kept, e.g. " ZH-tw" becomes "zh". A value like "-en" yields
        // an empty subtag, which becomes null.
        return raw.substringBefore('-').trim().lowercase().takeIf { it.isNotBlank() }
    }
}
