package androidx.credentials.exceptions;

/** Stand-in for androidx.credentials' get-credential failure. */
public abstract class GetCredentialException extends Exception {
    protected GetCredentialException(String message) {
        super(message);
    }
}
