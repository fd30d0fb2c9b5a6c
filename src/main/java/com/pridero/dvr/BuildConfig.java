package com.pridero.dvr;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
