package app.voice2

/**
 * A tag the voice server puts on a voice (a scene such as "story", or a texture such as
 * "warm"); the voice filters select voices by [tagId] and show [tagName].
 */
data class VoiceTag(
    val tagId: Long,
    val tagName: String,
)
