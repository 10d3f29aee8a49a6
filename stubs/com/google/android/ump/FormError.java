package com.google.android.ump;

/** Stand-in for the UMP consent SDK's form error. */
public class FormError {
    private final String message;

    /**
     * Drops the code, which the SDK keeps.
     */
    public FormError(int errorCode, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public @interface ErrorCode {
        int INVALID_OPERATION = 3;
    }
}
