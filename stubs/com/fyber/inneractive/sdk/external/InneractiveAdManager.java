package com.fyber.inneractive.sdk.external;

import android.content.Context;

/**
 * Stand-in for Fyber's (DT Exchange) ad SDK entry point (com.fyber:marketplace-sdk, not served).
 * It only remembers being initialized; no Fyber ads are requested here.
 */
public final class InneractiveAdManager {
    private static boolean initialized;

    private InneractiveAdManager() {
    }

    public static void initialize(Context context, String appId) {
        initialized = true;
    }

    public static boolean wasInitialized() {
        return initialized;
    }
}
