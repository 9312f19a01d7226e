/*
 * Input format of a batch. fromValue matches names case-insensitively, so "ssml" gives SSML, and
 * null or unknown values give PLAIN_TEXT.
 */
package com.zenvivo.customSynthesize.library.chunk;

public enum InputMode {
    PLAIN_TEXT,
    SSML;

    public static InputMode fromValue(String value) {
        if (value == null) {
            return PLAIN_TEXT;
        }
        for (InputMode mode : values()) {
            if (mode.name().equalsIgnoreCase(value)) {
                return mode;
            }
        }
        return PLAIN_TEXT;
    }
}
