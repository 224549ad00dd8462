package com.ixrevo.ID3Fixer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
