/*
 * Immutable description of one synthesized chunk: its packet id, its character range in the source
 * text, spoken and display text, text-unit range, timestamps and sequence number. Only display
 * text and timestamps are null-normalised; offsets and ranges are stored unchecked.
 */
package com.zenvivo.customSynthesize.library.chunk;

public class TtsChunk {
    private final String packetId;
    private final int textStart;
    private final int textLength;
    private final String text;
    private final String displayText;
    private final int unitStart;
    private final int unitEnd;
    /**
     * leadingTimestamp has no getter, so it is held but not exposed.
     */
    private final com.zenvivo.customSynthesize.library.bean.Timestamp leadingTimestamp;
    private final com.zenvivo.customSynthesize.library.bean.Timestamp[] timestamps;
    private final int sequence;

    public TtsChunk(String packetId,
                    int textStart,
                    int textLength,
                    String text,
                    String displayText,
                    int unitStart,
                    int unitEnd,
                    com.zenvivo.customSynthesize.library.bean.Timestamp leadingTimestamp,
                    com.zenvivo.customSynthesize.library.bean.Timestamp[] timestamps,
                    int sequence) {
        this.packetId = packetId;
        this.textStart = textStart;
        this.textLength = textLength;
        this.text = text;
        // displayText is never null after construction, while text may still be null.
        this.displayText = displayText == null ? "" : displayText;
        this.unitStart = unitStart;
        this.unitEnd = unitEnd;
        this.leadingTimestamp = leadingTimestamp;
        // A null array becomes an empty one; a non-null array is kept as passed, and getTimestamps
        // returns that same array, so writes through either side are shared.
        this.timestamps = timestamps == null
            ? new com.zenvivo.customSynthesize.library.bean.Timestamp[0]
            : timestamps;
        this.sequence = sequence;
    }

    public String getText() {
        return text;
    }

    public int getSequence() {
        return sequence;
    }

    public int getTextStart() {
        return textStart;
    }

    public int getTextLength() {
        return textLength;
    }

    public String getPacketId() {
        return packetId;
    }

    public String getDisplayText() {
        return displayText;
    }

    public int getUnitStart() {
        return unitStart;
    }

    public int getUnitEnd() {
        return unitEnd;
    }

    public com.zenvivo.customSynthesize.library.bean.Timestamp[] getTimestamps() {
        return timestamps;
    }
}
