/*
 * Enumerates the origins a style value may be attributed to.
 */
package com.solviria.reader.nativ.css.override

enum class AuthorSource {
    INLINE,
    RULE,
    UA,
    RUNTIME,
}
