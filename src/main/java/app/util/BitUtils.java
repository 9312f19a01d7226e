/*
 * Keeps the lowest four bits of an int; e.g. 0x3A gives 10.
 */
package app.util;

import android.annotation.SuppressLint;

public class BitUtils {

    @SuppressLint("WrongConstant")
    public static int lowNibble(int value) {
        return value & 15;
    }
}
