/*
 * Immutable metadata for one chunk: packet id, a start/end index pair, subtitle, voice name and
 * session id. Only a null subtitle is normalised, to empty; the other values are stored unchecked.
 */
package com.zenvivo.customSynthesize.library.chunk;

public class ChunkMeta {
    private final String packetId;
    private final int startIndex;
    private final int endIndex;
    private final String subtitle;
    private final String voiceName;
    private final long sessionId;

    /**
     * Subtitle and session id are kept but have no getter, so nothing outside this class can read
     * them back.
     */
    public ChunkMeta(String packetId,
                     int startIndex,
                     int endIndex,
                     String subtitle,
                     String voiceName,
                     long sessionId) {
        this.packetId = packetId;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.subtitle = subtitle == null ? "" : subtitle;
        this.voiceName = voiceName;
        this.sessionId = sessionId;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public String getVoiceName() {
        return voiceName;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public String getPacketId() {
        return packetId;
    }
}
