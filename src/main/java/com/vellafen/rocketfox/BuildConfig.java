package com.vellafen.rocketfox;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
