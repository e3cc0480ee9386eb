package whu.iss.sric.android2;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
