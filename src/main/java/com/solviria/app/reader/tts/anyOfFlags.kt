/*
 * Returns true when at least one of the two flags is true.
 */
package com.solviria.app.reader.tts

internal suspend fun anyOfFlags(first: Boolean, second: Boolean): Boolean =
    first || second
