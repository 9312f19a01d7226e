package com.solviria.mid.mediaprocessor;

public final class R {

    private R() {
    }
}
