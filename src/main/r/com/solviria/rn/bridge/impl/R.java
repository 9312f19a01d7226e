package com.solviria.rn.bridge.impl;

public final class R {
    private R() {
    }
}
