package com.solviria.app.analytics.firebase;

public final class R {
    private R() {}
}
