package com.alrifen.piratedice.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
