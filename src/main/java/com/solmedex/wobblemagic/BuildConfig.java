package com.solmedex.wobblemagic;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
