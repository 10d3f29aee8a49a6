package androidx.credentials.exceptions;

/** Stand-in for androidx.credentials' sign-out failure. */
public abstract class ClearCredentialException extends Exception {
    protected ClearCredentialException(String message) {
        super(message);
    }
}
