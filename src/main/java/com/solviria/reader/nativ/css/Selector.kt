/*
 * Models a parsed CSS selector as a closed set of immutable variants: tag, class, id and
 * tag-plus-class tests, attribute tests, and wrappers that hold an inner target selector. Because
 * the class is sealed, a when over it must cover every variant.
 */
package com.solviria.reader.nativ.css

sealed class Selector {
    data class TagSelector(val tagName: String) : Selector()
    data class ClassSelector(val className: String) : Selector()
    data class IdSelector(val idValue: String) : Selector()
    data class TagClass(val tagName: String, val className: String) : Selector()
    /**
     * The parts run outermost ancestor first; the last part applies to the element itself.
     */
    data class Descendant(val parts: List<Selector>) : Selector()
    data class FirstLetter(val target: Selector) : Selector()
    data class Before(val target: Selector) : Selector()
    data class Not(val target: Selector) : Selector()
    data class AttributeExists(val name: String) : Selector()
    data class AttributeEquals(val name: String, val value: String) : Selector()
    data class AttributeContainsWord(val name: String, val word: String) : Selector()
    data class AttributePrefix(val name: String, val prefix: String) : Selector()
    data class AttributeEpubType(val word: String) : Selector()
    data class Visited(val target: Selector) : Selector()
    data class Focus(val target: Selector) : Selector()
}
