/*
 * Records where one source unit sits inside an assembled chunk text as a half-open [start, end)
 * range, with null text stored as "". ChunkAssembler builds these.
 */
package com.zenvivo.customSynthesize.library.chunk;

public class ChunkTextUnit {
    private final String id;
    private final String text;
    private final int start;
    private final int end;
    private final int index;

    public ChunkTextUnit(String id, String text, int start, int end, int index) {
        this.id = id;
        this.text = text == null ? "" : text;
        this.start = start;
        this.end = end;
        this.index = index;
    }

    public int getEnd() {
        return end;
    }

    public int getStart() {
        return start;
    }

    public String getText() {
        return text;
    }

    public String getId() {
        return id;
    }

    /**
     * Half-open test: [4,6) overlaps [0,5) but [5,8) does not, and an empty or reversed range
     * never overlaps.
     */
    public boolean overlaps(int start, int end) {
        if (start >= end) {
            return false;
        }
        return start < this.end && end > this.start;
    }
}
