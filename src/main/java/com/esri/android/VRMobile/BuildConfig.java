package com.esri.android.VRMobile;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
