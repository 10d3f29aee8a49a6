package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Stand-in for the Google Mobile Ads SDK entry point (com.google.android.gms:play-services-ads).
 * No ad server is reachable here: the SDK's ads are plain placeholders made on the device.
 */
public final class MobileAds {
    private MobileAds() {
    }

    /** Completes at once, on the main thread; there are no mediation adapters. */
    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onInitializationComplete(new InitializationStatus());
                }
            });
        }
    }

    /**
     * Ignored here; the real SDK applies it to every later ad request.
     */
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
