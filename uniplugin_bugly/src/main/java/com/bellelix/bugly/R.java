package com.bellelix.bugly;

public final class R {
    private R() {}

}
