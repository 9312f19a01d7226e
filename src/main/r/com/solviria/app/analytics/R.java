package com.solviria.app.analytics;

public final class R {
    private R() {}
}
