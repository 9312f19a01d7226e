/*
 * Adapts a Readium utterance source to the chunk session interface and turns each utterance into a
 * chunk input. Every utterance it hands out goes into a cache keyed by id, so findUtterance can
 * resolve ids later. open must run before any read: until then the source is null, and reads
 * return an empty list or null. The cache keeps insertion order and is trimmed oldest first once
 * it passes a fixed cap. open and seek reset the cache, while seekForFeeding keeps it.
 */
package com.solviria.app.reader.tts.chunk

import app.log.ReaderLogger
import com.zenvivo.customSynthesize.library.chunk.ChunkInput
import org.readium.navigator.media.tts.ExtractedUtterance
import org.readium.navigator.media.tts.TtsUtteranceSource
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.content.hasLineBreakBoundaryAfter

internal class ReadiumTtsContentSession : ChunkContentSession {
  private var source: TtsUtteranceSource? = null

  private val utteranceCache = linkedMapOf<String, ExtractedUtterance>()

  /**
   * Adds a newline only when the locator marks a line-break boundary and the text has none, so
   * "Title" becomes "Title\n"; text that already contains a newline is left unchanged.
   */
  private fun textWithLineBreak(utterance: ExtractedUtterance): String =
      if (utterance.locator.hasLineBreakBoundaryAfter() &&
          "\n" !in utterance.text
      ) utterance.text + "\n" else utterance.text

  // Utterance cache instrumentation
  private var rememberedCount: Long = 0
  /**
   * Largest cache size seen since the last open or seek; this counter and rememberedCount only
   * feed the debug log.
   */
  private var highWatermark: Int = 0

  private fun logCache(reason: String, removed: Int = 0) {
    ReaderLogger.debug("ReadiumTtsContentSession",
      "UTTERANCE_CACHE reason=$reason size=${utteranceCache.size}, removed=$removed, " +
          "remembered=$rememberedCount, highWatermark=$highWatermark, max=$MAX_UTTERANCE_CACHE_SIZE")
  }

  private fun remember(utterance: ExtractedUtterance) {
    // Remembering an id that is already cached replaces its value but keeps its original insertion
    // position, so it is evicted at the same point as before.
    utteranceCache[utterance.id] = utterance
    rememberedCount++
    if (utteranceCache.size > highWatermark) {
      highWatermark = utteranceCache.size
    }
    trimCache()
    // Samples the log on every 50th remember, for example at counts 50, 100 and 150.
    if (rememberedCount % 50L == 0L) {
      logCache("remember_sample")
    }
  }

  private fun rememberAll(utterances: List<ExtractedUtterance>) {
    utterances.forEach(::remember)
  }

  private fun trimCache() {
    var removed = 0
    // Removes the oldest inserted entries from the front until at most 8,000 remain.
    while (utteranceCache.size > MAX_UTTERANCE_CACHE_SIZE) {
      val firstKey = utteranceCache.keys.firstOrNull() ?: return
      utteranceCache.remove(firstKey)
      removed++
    }
    if (removed > 0) {
      logCache("trim_max", removed)
    }
  }

  override fun toChunk(utterance: ExtractedUtterance): ChunkInput =
      ChunkInput(utterance.id, textWithLineBreak(utterance))

  override suspend fun getFollowingUtterances(
    limit: Int,
    maxTextChars: Int
  ): List<ExtractedUtterance> {
    val activeSource = source ?: return emptyList()
    // A null result from readForward is treated as no utterances.
    val utterances = activeSource.readForward(limit, maxTextChars).orEmpty()
    rememberAll(utterances)
    return utterances
  }

  override suspend fun getCurrentUtterance(): ExtractedUtterance? {
    val utterance = source?.currentOrNext() ?: return null
    remember(utterance)
    return utterance
  }

  override suspend fun seek(locator: Locator) {
    source?.seek(locator)
    utteranceCache.clear()
    rememberedCount = 0
    highWatermark = 0
    logCache("seek")
  }

  override suspend fun seekForFeeding(locator: Locator) {
    // Unlike seek, this keeps the cache and counters, so utterances already handed out can still
    // be found by id.
    source?.seek(locator)
    logCache("seek_feed")
  }

  override fun findUtterance(unitId: String): ExtractedUtterance? = utteranceCache[unitId]

  suspend fun open(publication: Publication, initialLocator: Locator?) {
    val newSource = ChunkUtteranceSourceFactory.createUtteranceSource(publication, initialLocator)
    newSource.open()
    // The source is replaced only after newSource.open() completes, so a throw keeps the previous
    // source.
    source = newSource
    // Cached ids came from the previous source, so they are dropped here, only after the new
    // source has opened.
    utteranceCache.clear()
    rememberedCount = 0
    highWatermark = 0
    logCache("open")
  }

  private companion object {
    const val MAX_UTTERANCE_CACHE_SIZE = 8_000
  }
}
