package com.facebook;

/** Stand-in for the Facebook SDK's exception (com.facebook.android:facebook-core). */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
