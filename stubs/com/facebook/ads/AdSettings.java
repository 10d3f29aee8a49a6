package com.facebook.ads;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for Facebook Audience Network's global ad settings (com.facebook.android:audience-network-sdk).
 * Only kept: no Audience Network ads are requested here.
 */
public final class AdSettings {
    private static final List<String> testDevices = new ArrayList<>();
    private static boolean debugBuild;

    private AdSettings() {
    }

    public static void setDebugBuild(boolean isDebugBuild) {
        debugBuild = isDebugBuild;
    }

    public static void addTestDevices(Collection<String> deviceIdHashes) {
        testDevices.addAll(deviceIdHashes);
    }
}
