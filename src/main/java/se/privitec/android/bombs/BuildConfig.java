package se.privitec.android.bombs;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
