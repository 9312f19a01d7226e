/*
 * Converts nanoseconds to milliseconds and milliseconds to seconds as floats.
 */
package time;

class TimeUnits {
    public static float nanosToMillis(long nanos) {
        return (float) nanos / 1000000.0f;
    }

    public static float millisToSeconds(long millis) {
        return (float) millis / 1000.0f;
    }
}
