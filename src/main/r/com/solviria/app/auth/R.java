package com.solviria.app.auth;

public final class R {
    private R() {}
}
