/*
 * Snapshot of playback buffer state: how much synthesized audio is ready ahead, how much text and
 * how many chunks are still waiting, and which packets bound the ready buffer. Values are clamped
 * and null-normalised on construction, so readers never see negative counts or null ids.
 */
package com.zenvivo.customSynthesize.library.chunk;

public class ChunkPlaybackBufferEvent {
    private final long readyFutureDurationMs;
    private final int pendingTextLength;
    private final int pendingTextUnitCount;
    private final int queuedChunkCount;
    private final boolean hasQueuedOrProcessingChunk;
    private final String currentPacketId;
    private final String readyBufferEndPacketId;

    public ChunkPlaybackBufferEvent(long readyFutureDurationMs,
                                    int pendingTextLength,
                                    int pendingTextUnitCount,
                                    int queuedChunkCount,
                                    boolean hasQueuedOrProcessingChunk,
                                    String currentPacketId,
                                    String readyBufferEndPacketId) {
        // Negative inputs clamp to zero, so a computed duration of -250 ms is stored as 0 rather
        // than rejected.
        this.readyFutureDurationMs = Math.max(0L, readyFutureDurationMs);
        this.pendingTextLength = Math.max(0, pendingTextLength);
        this.pendingTextUnitCount = Math.max(0, pendingTextUnitCount);
        this.queuedChunkCount = Math.max(0, queuedChunkCount);
        this.hasQueuedOrProcessingChunk = hasQueuedOrProcessingChunk;
        // Null packet ids become empty strings, so toString prints '' instead of 'null'.
        this.currentPacketId = currentPacketId == null ? "" : currentPacketId;
        this.readyBufferEndPacketId = readyBufferEndPacketId == null ? "" : readyBufferEndPacketId;
    }

    public int getPendingTextLength() {
        return pendingTextLength;
    }

    public int getQueuedChunkCount() {
        return queuedChunkCount;
    }

    public long getReadyFutureDurationMs() {
        return readyFutureDurationMs;
    }

    public boolean getHasQueuedOrProcessingChunk() {
        return hasQueuedOrProcessingChunk;
    }

    @Override
    public String toString() {
        // Includes the unit count and both packet ids, which have no getters, so this string is
        // the only way to read them.
        return "ChunkPlaybackBufferEvent{"
            + "readyFutureDurationMs=" + readyFutureDurationMs
            + ", pendingTextLength=" + pendingTextLength
            + ", pendingTextUnitCount=" + pendingTextUnitCount
            + ", queuedChunkCount=" + queuedChunkCount
            + ", hasQueuedOrProcessingChunk=" + hasQueuedOrProcessingChunk
            + ", currentPacketId='" + currentPacketId + '\''
            + ", readyBufferEndPacketId='" + readyBufferEndPacketId + '\''
            + '}';
    }
}
