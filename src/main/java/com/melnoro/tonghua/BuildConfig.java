package com.melnoro.tonghua;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
