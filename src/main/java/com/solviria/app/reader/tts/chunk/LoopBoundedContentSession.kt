/*
 * Filters utterances read ahead from a wrapped session so that reading stops at the first one
 * outside the loop bounds. getFollowingUtterances returns the in-bounds utterances that come
 * before it and stores that first out-of-bounds one. While it is stored, further reads return
 * nothing. A caller removes it with takeHeldLocator, which also installs new bounds, and any seek
 * discards it. With null bounds, reads pass straight through to the wrapped session.
 */
package com.solviria.app.reader.tts.chunk

import com.zenvivo.customSynthesize.library.chunk.ChunkInput
import com.solviria.app.reader.tts.TtsLoopPlaybackBounds
import org.readium.navigator.media.tts.ExtractedUtterance
import org.readium.r2.shared.publication.Locator

/**
 * Wraps a chunk content session and stops prepare reads once the next utterance is out of bounds.
 *
 * The boundary utterance is held locally until the next loop bounds replace it.
 */
class LoopBoundedContentSession(
  private val delegate: ChunkContentSession,
  private var bounds: TtsLoopPlaybackBounds?
) : ChunkContentSession {

  private var heldUtterance: ExtractedUtterance? = null

  override fun toChunk(utterance: ExtractedUtterance): ChunkInput =
    delegate.toChunk(utterance)

  override suspend fun getFollowingUtterances(
    limit: Int,
    maxTextChars: Int
  ): List<ExtractedUtterance> {
    val currentBounds = bounds ?: return delegate.getFollowingUtterances(limit, maxTextChars)
    // Returns an empty list instead of reading on, so the delegate is asked for nothing past the
    // boundary until the held utterance is taken or cleared.
    if (hasHeldUtterance()) return emptyList()
    val utterances = delegate.getFollowingUtterances(limit, maxTextChars)
    val accepted = mutableListOf<ExtractedUtterance>()
    for (utterance in utterances) {
      if (currentBounds.isOutOfBounds(utterance.locator)) {
        // Only this first out-of-bounds utterance is kept; any later ones in the same batch are
        // left out of the result.
        heldUtterance = utterance
        break
      }
      accepted += utterance
    }
    return accepted
  }

  override suspend fun getCurrentUtterance(): ExtractedUtterance? =
    delegate.getCurrentUtterance()

  override suspend fun seek(locator: Locator) {
    delegate.seek(locator)
    // A seek moves the read position, so the held boundary utterance no longer follows it and is
    // discarded.
    heldUtterance = null
  }

  override suspend fun seekForFeeding(locator: Locator) {
    delegate.seekForFeeding(locator)
    heldUtterance = null
  }

  override fun findUtterance(unitId: String): ExtractedUtterance? =
    delegate.findUtterance(unitId)

  override suspend fun getUtteranceWindow(locator: Locator): ChunkUtteranceWindow? =
    delegate.getUtteranceWindow(locator)

  fun hasHeldUtterance(): Boolean = heldUtterance != null

  /**
   * Returns the held locator, or null if none is held, and clears it while replacing the bounds in
   * one step; null bounds turn filtering off for later reads.
   */
  fun takeHeldLocator(bounds: TtsLoopPlaybackBounds?): Locator? {
    val held = heldUtterance?.locator
    this.bounds = bounds
    heldUtterance = null
    return held
  }
}
