package com.zenvivo.customSynthesize.library.chunk;

/**
 * A synthesized packet starts playing: which packet, the text unit it belongs to and the packet's
 * text range inside that unit. Written from PlayerController (the producer) and the reader's
 * chunk playback controller (reads unitId).
 */
public class ChunkPacketStartEvent {
    private final String packetId;
    private final String unitId;
    private final int textStart;
    private final int textLength;
    private final int unitStart;
    private final int unitEnd;

    public ChunkPacketStartEvent(String packetId, String unitId, int textStart, int textLength,
                                 int unitStart, int unitEnd) {
        this.packetId = packetId;
        this.unitId = unitId;
        this.textStart = textStart;
        this.textLength = textLength;
        this.unitStart = unitStart;
        this.unitEnd = unitEnd;
    }

    public String getPacketId() { return packetId; }
    public String getUnitId() { return unitId; }
    public int getTextStart() { return textStart; }
    public int getTextLength() { return textLength; }
    public int getUnitStart() { return unitStart; }
    public int getUnitEnd() { return unitEnd; }
}
