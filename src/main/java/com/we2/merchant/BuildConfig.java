package com.we2.merchant;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
