package androidx.credentials;

/** Stand-in for androidx.credentials' asynchronous result callback. */
public interface CredentialManagerCallback<R, E extends Throwable> {
    void onResult(R result);

    void onError(E e);
}
