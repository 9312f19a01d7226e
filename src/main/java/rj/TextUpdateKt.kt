package rj

/**
 * Wraps a string in a Replace update with the default REPLACE type.
 */
fun String.toReplace() = TextUpdate.Replace(text = this)
