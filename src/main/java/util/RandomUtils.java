package util;

import java.util.concurrent.ThreadLocalRandom;

/** Random draws for sampling decisions. */
public final class RandomUtils {

    private RandomUtils() {
    }

    /** A uniform per-mille draw in [1, 1000]; compared against a sampling rate given per mille. */
    public static int nextRate() {
        return ThreadLocalRandom.current().nextInt(1000) + 1;
    }
}
