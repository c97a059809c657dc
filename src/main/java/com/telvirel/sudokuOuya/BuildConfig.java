package com.telvirel.sudokuOuya;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
