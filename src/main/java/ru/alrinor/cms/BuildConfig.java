package ru.alrinor.cms;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
