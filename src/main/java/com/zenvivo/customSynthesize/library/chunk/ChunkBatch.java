/*
 * Immutable bundle of a request id with snapshot copies of its chunks and text-unit markers; only
 * the chunk list can be read back.
 */
package com.zenvivo.customSynthesize.library.chunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChunkBatch {
    private final String requestId;
    private final List<TtsChunk> chunks;
    private final List<ChunkTextUnit> markers;

    public ChunkBatch(String requestId, List<TtsChunk> chunks, List<ChunkTextUnit> markers) {
        this.requestId = requestId;
        // Copying before wrapping means later edits to the caller's lists do not show here, and a
        // null list throws.
        this.chunks = Collections.unmodifiableList(new ArrayList<>(chunks));
        this.markers = Collections.unmodifiableList(new ArrayList<>(markers));
    }

    public List<TtsChunk> getChunks() {
        return chunks;
    }
}
