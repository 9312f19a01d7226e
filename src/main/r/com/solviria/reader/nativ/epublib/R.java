package com.solviria.reader.nativ.epublib;

public final class R {
    private R() {
    }
}
