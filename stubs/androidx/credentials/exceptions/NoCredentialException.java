package androidx.credentials.exceptions;

/** Stand-in for androidx.credentials' failure when the device has no credential to offer. */
public class NoCredentialException extends GetCredentialException {
    public NoCredentialException(String message) {
        super(message);
    }
}
