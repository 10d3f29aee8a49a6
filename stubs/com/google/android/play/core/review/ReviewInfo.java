package com.google.android.play.core.review;

/** Stand-in for Play In-App Review's review flow handle. */
public final class ReviewInfo {
    ReviewInfo() {
    }
}
