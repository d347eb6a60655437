package com.peldeto.sa;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
