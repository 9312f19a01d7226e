/*
 * Stores an immutable start and end exactly as given, without checks; MediaExtractorSource treats
 * 0 to Long.MAX_VALUE as the whole file.
 */
package muxer;

public class TimeRange {

    private final long startUs;
    private final long endUs;

    public TimeRange(long startTime, long endTime) {
        this.startUs = startTime;
        this.endUs = endTime;
    }

    public long getEnd() {
        return endUs;
    }

    public long getStart() {
        return startUs;
    }

}
