/*
 * Title placement modes for TitleBar, each with an int code. fromValue maps a code back to its
 * mode and falls back to CENTER for any code it does not know.
 */
package com.solviria.app.core.uicommon.titlebar.actionbtn;

public enum TitleViewLayoutMode {
    CENTER(0),
    LEFT(1);

    private int value;

    private TitleViewLayoutMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static TitleViewLayoutMode fromValue(int value) {
        for(TitleViewLayoutMode mode : TitleViewLayoutMode.values()) {
            if (mode.getValue() == value) {
                return mode;
            }
        }
        
        return TitleViewLayoutMode.CENTER;
    }
}
