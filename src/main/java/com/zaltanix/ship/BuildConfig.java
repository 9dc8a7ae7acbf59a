package com.zaltanix.ship;

public final class BuildConfig {
    public static final int DB_VERSION = 1;
}
