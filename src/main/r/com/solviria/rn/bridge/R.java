package com.solviria.rn.bridge;

public final class R {
    private R() {
    }

    public static final class style {
        public static final int RNAuthEditText = 2131886477;
        public static final int RNAuthInputThemeOverlay = 2131886478;

        private style() {
        }
    }
}
