package com.solviria.app.analytics.feature;

public final class R {
    private R() {}
}
