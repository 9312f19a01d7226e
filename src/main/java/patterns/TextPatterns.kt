package patterns

/** Regular expressions (source form) the text engine applies to chapter text. */
object TextPatterns {
    /** An inline image in engine text (an `<img ...>` tag or an object-replacement char). */
    const val placeholderPattern = "<img[^>]*>|\\uFFFC"

    /** A run of white space, collapsed to one space. */
    const val whitespacePattern = "[\\s\\u00A0\\u3000]+"
}
