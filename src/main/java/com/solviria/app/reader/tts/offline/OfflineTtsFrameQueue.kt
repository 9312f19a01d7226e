/*
 * Passes synthesized audio from a synthesis thread to a consumer. Keys are queued with enqueue, a
 * worker takes the first unclaimed, uncached entry with claimNextEntry and feeds it through
 * appendSamples, and the consumer takes the head with pollUtterance and drains it with
 * pollSamples. One monitor guards all state, and notifyAll wakes waiters whenever frames are added
 * or drained or an entry is closed or finished.
 */
package com.solviria.app.reader.tts.offline

import java.util.ArrayDeque

/**
 * Thread-safe producer/consumer queue of utterances and their PCM sample blocks.
 * Both the number of buffered sample frames and the number of queued utterances are bounded.
 */
internal class OfflineTtsFrameQueue(
  private val maxFrames: Int = 262144,
  private val maxUtterances: Int = 3,
) {
  init {
    require(maxFrames > 0)
    require(maxUtterances > 0)
  }

  /**
   * A plain Object is used because Kotlin's Any exposes no wait or notifyAll.
   */
  private val lock = Object()
  private val utterances = ArrayDeque<UtteranceEntry>()
  /**
   * Keeps entries that pollUtterance already removed from utterances, so that discardPending can
   * still close them.
   */
  private val pendingEntries = mutableSetOf<UtteranceEntry>()
  /**
   * Total frames across all entries' sample queues; appendSamples raises it, and pollSamples and
   * discardEntry lower it.
   */
  private var bufferedFrames = 0

  class UtteranceEntry(
    val id: String,
    val text: String,
    val voiceId: String,
  ) {
    val samplesQueue = ArrayDeque<FloatArray>()
    val segments = mutableListOf<OfflineTtsSegment>()
    /**
     * Once open is false the entry is discarded, and blocked appendSamples and pollSamples calls
     * return.
     */
    var open = true
    var claimed = false
    var finished = false
    var error: OfflineTtsException? = null
  }

  fun enqueue(
    id: String,
    text: String,
    voiceId: String,
  ): Boolean =
    synchronized(lock) {
      // A full queue, or a key already queued, rejects the request with false.
      if (utterances.size >= maxUtterances) {
        return@synchronized false
      }
      if (utterances.any { entry -> entry.id == id && entry.text == text && entry.voiceId == voiceId }) {
        return@synchronized false
      }
      val entry = UtteranceEntry(
        id = id,
        text = text,
        voiceId = voiceId,
      )
      pendingEntries.add(entry)
      utterances.addLast(entry)
      true
    }

  fun pollUtterance(
    id: String,
    text: String,
    voiceId: String,
  ): UtteranceEntry? =
    synchronized(lock) {
      val entry = utterances.firstOrNull()
      // Only the head is handed out, so the consumer gets utterances in enqueue order; a head that
      // does not match yields null and is left in place.
      if (entry != null && entry.id == id && entry.text == text && entry.voiceId == voiceId) {
        utterances.removeFirst()
      } else {
        null
      }
    }

  // Discards every entry not yet discarded, including entries already polled from the queue.
  fun discardPending() {
    synchronized(lock) {
      pendingEntries.toList().forEach(::discardEntry)
    }
  }

  fun appendSamples(
    entry: UtteranceEntry,
    samples: FloatArray,
  ): Boolean {
    // The lock is taken once per block, so the consumer can drain between blocks. With maxFrames
    // 262144, bufferedFrames 261000 and 5000 samples, the first block holds 1144 frames and the
    // producer then waits for pollSamples to free space.
    var copied = 0
    while (copied < samples.size) {
      synchronized(lock) {
        while (entry.open && bufferedFrames >= maxFrames) {
          lock.wait()
        }
        if (!entry.open) {
          return false
        }
        // Blocks hold at most 2048 frames and never exceed the remaining frame capacity.
        val end = copied + minOf(2048, minOf(samples.size - copied, maxFrames - bufferedFrames))
        val aligned = samples.copyOfRange(copied, end)
        entry.samplesQueue.addLast(aligned)
        bufferedFrames += aligned.size
        copied = end
        lock.notifyAll()
      }
    }
    // This is false when the entry was discarded after its last block was added.
    return isActive(entry)
  }

  fun claimNextEntry(readyCacheKeys: Set<TtsAudioCache.CacheKey>): UtteranceEntry? =
    synchronized(lock) {
      // No work is handed out while the buffer is full. The chosen entry is marked claimed so
      // later calls skip it, and entries whose cache key is in readyCacheKeys are also skipped.
      if (bufferedFrames >= maxFrames) return@synchronized null
      val entry =
        utterances.firstOrNull { candidate ->
          !candidate.claimed &&
            !readyCacheKeys.contains(
              TtsAudioCache.CacheKey(
                id = candidate.id,
                text = candidate.text,
                voiceId = candidate.voiceId,
              ),
            )
        }
      entry?.claimed = true
      entry
    }

  // An entry is ready once it is still open, has been claimed and has no error.
  fun isReadyForPlayback(entry: UtteranceEntry): Boolean =
    synchronized(lock) {
      entry.open && entry.claimed && entry.error == null
    }

  fun pollSamples(entry: UtteranceEntry): FloatArray? =
    synchronized(lock) {
      // Returns null for a discarded entry, and also for a finished entry whose blocks are all
      // drained.
      while (entry.open && entry.samplesQueue.isEmpty() && !entry.finished) {
        lock.wait()
      }
      if (!entry.open) return@synchronized null
      entry.samplesQueue.pollFirst()?.also { samples ->
        bufferedFrames -= samples.size
        lock.notifyAll()
      }
    }

  fun attachSegment(
    entry: UtteranceEntry,
    segment: OfflineTtsSegment,
  ) {
    synchronized(lock) {
      if (entry.open) {
        entry.segments.add(segment)
      }
    }
  }

  fun findSegment(
    entry: UtteranceEntry,
    frameStart: Long,
  ): OfflineTtsSegment? =
    synchronized(lock) {
      entry.segments.firstOrNull { segment -> segment.frameStart == frameStart }
    }

  fun failEntry(
    entry: UtteranceEntry,
    error: OfflineTtsException? = null,
  ) {
    synchronized(lock) {
      entry.error = error
      // Setting finished lets pollSamples stop waiting once the queue is empty, whether or not an
      // error is passed.
      entry.finished = true
      lock.notifyAll()
    }
  }

  fun getError(entry: UtteranceEntry): OfflineTtsException? =
    synchronized(lock) {
      entry.error
    }

  fun isActive(entry: UtteranceEntry): Boolean =
    synchronized(lock) {
      entry.open
    }

  fun discardEntry(entry: UtteranceEntry) {
    synchronized(lock) {
      // The undrained blocks give their frames back to capacity, and clearing the queue keeps a
      // repeated discard from subtracting them twice.
      bufferedFrames -= entry.samplesQueue.sumOf { samples -> samples.size }
      entry.samplesQueue.clear()
      entry.segments.clear()
      entry.open = false
      pendingEntries.remove(entry)
      utterances.remove(entry)
      lock.notifyAll()
    }
  }

  fun hasCapacity(): Boolean =
    synchronized(lock) {
      utterances.size < maxUtterances && bufferedFrames < maxFrames
    }

  fun requeueAll() {
    synchronized(lock) {
      // Each waiting entry, claimed or not, is replaced by a fresh unclaimed entry with the same
      // key and loses its buffered samples. The number of entries stays the same, so no re-enqueue
      // is refused for capacity.
      val retained =
        utterances.map { entry ->
          Triple(entry.id, entry.text, entry.voiceId)
        }
      discardQueued()
      retained.forEach { (id, text, voiceId) ->
        enqueue(
          id = id,
          text = text,
          voiceId = voiceId,
        )
      }
    }
  }

  // Discards the entries still waiting in the queue.
  fun discardQueued() {
    synchronized(lock) {
      // Unlike discardPending, this leaves open the entries that pollUtterance has already taken.
      utterances.toList().forEach(::discardEntry)
    }
  }
}
