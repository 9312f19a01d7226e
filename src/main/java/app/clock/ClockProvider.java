/*
 * Hands out one lazily created shared instance, built under a class lock with a second null check,
 * whose now() returns system wall-clock milliseconds.
 */
package app.clock;

public class ClockProvider {

    private static  ClockProvider sInstance;

    public static ClockProvider getInstance() {
        if (sInstance == null) {
            synchronized (ClockProvider.class) {
                if (sInstance == null) {
                    sInstance = new ClockProvider();
                }
            }
        }
        return sInstance;
    }

    public long now() {
        return System.currentTimeMillis();
    }
}
