package com.solviria.app.core.utils

object KeyPrefixer {
    /**
     * Prefix a name with the given prefix and separator.
     */
    fun withPrefix(name: String, prefix: String, separator: String = "_"): String {
        // No check for empty parts: an empty prefix still yields a leading separator, e.g.
        // "_name".
        return "$prefix$separator$name"
    }
}
