// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; a point in time parsed from ISO-8601 text.
package org.readium.r2.shared.util

public class Instant private constructor(private val value: java.time.Instant) : Comparable<Instant> {
    public fun toJavaInstant(): java.time.Instant = value
    public fun toEpochMilliseconds(): Long = value.toEpochMilli()
    override fun compareTo(other: Instant): Int = value.compareTo(other.value)
    override fun equals(other: Any?): Boolean = other is Instant && other.value == value
    override fun hashCode(): Int = value.hashCode()
    override fun toString(): String = value.toString()

    public companion object {
        public fun now(): Instant = Instant(java.time.Instant.now())
        public fun fromEpochMilliseconds(millis: Long): Instant = Instant(java.time.Instant.ofEpochMilli(millis))
        /** Parses an ISO-8601 date or date-time; returns null when it can't. */
        public fun parse(input: String): Instant? = runCatching { Instant(java.time.Instant.parse(input)) }.getOrNull()
            ?: runCatching { Instant(java.time.OffsetDateTime.parse(input).toInstant()) }.getOrNull()
            ?: runCatching { Instant(java.time.LocalDate.parse(input).atStartOfDay(java.time.ZoneOffset.UTC).toInstant()) }.getOrNull()
    }
}
