package com.torreza;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
