/*
 * A reading-progress record for an online-book session, holding the position as a serialized
 * locator string, the last-read time as a Long and whether the record came from TTS. Equality and
 * hashCode cover all four fields, so two events that differ only in timestamp are distinct.
 */
package com.solviria.app.reader

class OnlineBookProgressEvent(
    val sessionId: String,
    val locatorJson: String,
    val lastReadAt: Long,
    val isTts: Boolean
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OnlineBookProgressEvent) return false

        if (sessionId != other.sessionId) return false
        if (locatorJson != other.locatorJson) return false
        if (lastReadAt != other.lastReadAt) return false
        if (isTts != other.isTts) return false

        return true
    }

    override fun hashCode(): Int {
        var result = sessionId.hashCode()
        result = 31 * result + locatorJson.hashCode()
        result = 31 * result + lastReadAt.hashCode()
        result = 31 * result + isTts.hashCode()
        return result
    }

    override fun toString(): String {
        // The output includes the whole locator string.
        return "OnlineBookProgressEvent(sessionId=$sessionId, locatorJson=$locatorJson, lastReadAt=$lastReadAt, isTts=$isTts)"
    }
}
