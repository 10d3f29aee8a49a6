package com.google.android.play.core.review;

import android.content.Context;

/** Stand-in for Play In-App Review's factory. */
public final class ReviewManagerFactory {
    private ReviewManagerFactory() {
    }

    /**
     * Ignores the context, unlike Play's.
     */
    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
