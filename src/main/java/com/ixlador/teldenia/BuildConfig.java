package com.ixlador.teldenia;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
