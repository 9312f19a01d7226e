/*
 * Keeps recent synthesized clips in memory, keyed by id, text and voice, within a sample budget
 * and a limit on unpinned clips, all under one lock. A clip is built through a single pending
 * entry: beginEntry, then addSamples or addOwnedSamples and addSegment, then commitEntry or
 * discardEntry. Starting another entry or reading a clip drops the entry in progress. getClip
 * hands out counted references that release gives back, and clips are kept oldest first, so
 * eviction always takes from the front.
 */
package com.solviria.app.reader.tts.offline

/**
 * maxFrames caps totalFrames, which counts the samples in stored clips plus the pending entry.
 * maxHistory caps the active clips other than the pinned one.
 */
class TtsAudioCache(
    private val maxFrames: Int = MAX_CACHED_FRAMES,
    private val maxHistory: Int = MAX_CACHED_ENTRIES,
) {
    class CacheKey(
        private val id: String,
        private val text: String,
        private val voiceId: String,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is CacheKey) return false
            return id == other.id && text == other.text && voiceId == other.voiceId
        }

        override fun hashCode(): Int = 31 * (31 * id.hashCode() + text.hashCode()) + voiceId.hashCode()

        override fun toString(): String = "Key(id=$id, text=$text, voiceId=$voiceId)"
    }

    /**
     * refCount counts getClip references not yet released. An inactive clip is hidden from getClip
     * and getKeys, but it still counts toward totalFrames until it is removed.
     */
    class CachedClip(
        val key: CacheKey,
        val chunks: List<FloatArray>,
        val segments: List<OfflineTtsSegment>,
        val frames: Int,
    ) {
        var refCount: Int = 0
        var active: Boolean = true
    }

    /**
     * protectedKey is fixed when the entry begins. frames counts the samples added so far, and
     * these are already included in totalFrames.
     */
    class PendingEntry(
        val key: CacheKey,
        val protectedKey: CacheKey?,
    ) {
        val chunks = mutableListOf<FloatArray>()
        var frames: Int = 0
        val segments = mutableListOf<OfflineTtsSegment>()
    }

    private val lock = Any()

    private val clips = mutableListOf<CachedClip>()

    private var totalFrames: Int = 0

    /**
     * Holds the key last read or begun; its clip is never evicted and does not count toward
     * maxHistory.
     */
    private var pinnedKey: CacheKey? = null

    /**
     * Only this entry may receive samples or segments; calls that pass any other entry do nothing.
     */
    private var activeEntry: PendingEntry? = null

    init {
        require(maxFrames > 0)
        require(maxHistory > 0)
    }

    /** Returns the active clip for [key], pins the key and takes a reference that release() gives back. */
    fun getClip(key: CacheKey): CachedClip? = synchronized(lock) {
        val clip = clips.firstOrNull { it.active && it.key == key } ?: return null
        // Any entry still being filled is dropped.
        discardPending()
        pinnedKey = key
        // Moving the clip to the end marks it as newest, since eviction removes clips from the
        // front.
        clips.remove(clip)
        clips.add(clip)
        // Each getClip must be matched by one release, or the clip can never be evicted.
        clip.refCount++
        evictOverflow()
        clip
    }

    fun beginEntry(key: CacheKey): PendingEntry = synchronized(lock) {
        discardPending()
        pinnedKey = key
        evictOverflow()
        // The newest other active clip is kept while this entry fills.
        val protectedKey = clips.lastOrNull { it.active && it.key != key }?.key
        PendingEntry(key, protectedKey).also { activeEntry = it }
    }

    /** Copies [samples] into the entry in chunks of up to 2048 values. */
    fun addSamples(entry: PendingEntry, samples: FloatArray) {
        appendSamples(entry, samples, owned = false)
    }

    /**
     * Stores the caller's array without copying, so the caller must not change it afterwards.
     */
    fun addOwnedSamples(entry: PendingEntry, samples: FloatArray) {
        appendSamples(entry, samples, owned = true)
    }

    private fun appendSamples(entry: PendingEntry, samples: FloatArray, owned: Boolean): Unit = synchronized(lock) {
        if (activeEntry !== entry) return
        // pinnedFrames sums the clips this entry cannot evict: referenced, protected or pinned
        // ones. If the samples would not fit even after evicting everything else, the whole entry
        // is discarded rather than kept partial.
        val pinnedFrames = clips.sumOf {
            if (it.refCount > 0 || it.key == entry.protectedKey || it.key == pinnedKey) it.frames else 0
        }
        if (samples.size > maxFrames - pinnedFrames - entry.frames) {
            discardEntry(entry)
            return
        }
        // For example, with maxFrames 1,048,576, totalFrames 1,000,000 and 60,000 new samples,
        // only 48,576 samples are free. The oldest evictable clips are then removed until 60,000
        // fit, and if none remain the entry is discarded.
        while (samples.size > maxFrames - totalFrames) {
            val clip = clips.firstOrNull {
                it.refCount == 0 && it.key != entry.protectedKey && it.key != pinnedKey
            }
            if (clip == null) {
                discardEntry(entry)
                return
            }
            removeClip(clip)
        }
        if (owned) {
            entry.chunks += samples
        } else {
            var start = 0
            while (start < samples.size) {
                // 5000 samples are copied as arrays of 2048, 2048 and 904 values.
                val end = minOf(start + 2048, samples.size)
                entry.chunks += samples.copyOfRange(start, end)
                start = end
            }
        }
        entry.frames += samples.size
        totalFrames += samples.size
    }

    fun addSegment(entry: PendingEntry, segment: OfflineTtsSegment): Unit = synchronized(lock) {
        if (activeEntry === entry) entry.segments += segment
    }

    fun discardPending() = synchronized(lock) {
        activeEntry?.let(::discardEntry)
    }

    fun commitEntry(entry: PendingEntry): Boolean = synchronized(lock) {
        // A stale or empty entry is not stored. Otherwise its samples are already counted in
        // totalFrames, so committing adds nothing to that total.
        if (activeEntry !== entry || entry.frames == 0) {
            discardEntry(entry)
            return false
        }
        // The clip gets copies of the lists before the entry's own lists are cleared.
        clips += CachedClip(entry.key, entry.chunks.toList(), entry.segments.toList(), entry.frames)
        entry.chunks.clear()
        entry.segments.clear()
        activeEntry = null
        evictOverflow()
        true
    }

    fun getKeys(): Set<CacheKey> = synchronized(lock) { clips.filter { it.active }.map { it.key }.toSet() }

    /** Sum of all stored sample buffers in bytes. */
    fun getSizeBytes(): Int = synchronized(lock) { totalFrames * Float.SIZE_BYTES }

    /** Clears the pinned key and trims the history. */
    fun unpinAll() = synchronized(lock) {
        pinnedKey = null
        evictOverflow()
    }

    fun discardEntry(entry: PendingEntry): Unit = synchronized(lock) {
        if (activeEntry !== entry) return
        // Subtracting the entry's frames returns its share of the budget; segments need no
        // accounting.
        totalFrames -= entry.frames
        entry.chunks.clear()
        entry.segments.clear()
        activeEntry = null
    }

    fun release(clip: CachedClip) = synchronized(lock) {
        // A clip deactivated by releaseAll is removed when its last reference is given back.
        clip.refCount--
        if (!clip.active && clip.refCount == 0) removeClip(clip)
        evictOverflow()
        Unit
    }

    /** Deactivates every clip and removes those that are not referenced. */
    fun releaseAll() = synchronized(lock) {
        discardPending()
        pinnedKey = null
        // The loop iterates over a copy because removeClip changes clips.
        clips.toList().forEach { clip ->
            clip.active = false
            if (clip.refCount == 0) removeClip(clip)
        }
    }

    private fun removeClip(clip: CachedClip) {
        if (clips.remove(clip)) totalFrames -= clip.frames
    }

    private fun evictOverflow() {
        // For example, with maxHistory 3 and active unpinned clips A, B, C and D from oldest to
        // newest, D is spared as the newest and A, the oldest unreferenced clip, is removed. If
        // every candidate is referenced, the loop stops even though the count stays over the
        // limit.
        while (clips.count { it.active && it.key != pinnedKey } > maxHistory) {
            val newest = clips.lastOrNull { it.active && it.key != pinnedKey }
            val clip = clips.firstOrNull {
                it.key != pinnedKey && it !== newest && it.refCount == 0
            } ?: return
            removeClip(clip)
        }
    }

    companion object {
        /** Default capacity in samples. */
        const val MAX_CACHED_FRAMES: Int = 1_048_576

        /** Default number of active unpinned clips kept. */
        const val MAX_CACHED_ENTRIES: Int = 3
    }
}
