/*
 * Callbacks for a chunk's start, completion and failure, keyed by chunk id.
 */
package com.zenvivo.customSynthesize.library.chunk;

public interface ChunkTextListener {
    void onChunkStart(String chunkId);

    void onChunkDone(String chunkId);

    void onChunkError(String chunkId, int errorCode, String msg);
}
