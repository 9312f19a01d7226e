package com.ralravex.offlinetts;

public final class R {
    private R() {}
}
