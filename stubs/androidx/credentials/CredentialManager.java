package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import java.util.concurrent.Executor;

/**
 * Stand-in for androidx.credentials' CredentialManager (with Google sign-in, googleid). This
 * device has no account: a get-credential request fails with NoCredentialException. Only a test
 * may register an account (setTestAccount); a request for its credential type then gets it.
 * Callbacks run on the executor given, as with the real library.
 */
public final class CredentialManager {
    private static Credential testAccount;

    private CredentialManager() {
    }

    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    /** For tests only: the credential a request for its type gets (null: no account). */
    public static void setTestAccount(Credential credential) {
        testAccount = credential;
    }

    /**
     * No account picker is shown and the cancellation signal is ignored, unlike the library.
     */
    public void getCredentialAsync(Context context, final GetCredentialRequest request, CancellationSignal cancellationSignal,
                                   Executor executor, final CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        final Credential account = testAccount;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (account != null) {
                    for (CredentialOption option : request.getCredentialOptions()) {
                        if (account.getType().equals(option.getType())) {
                            callback.onResult(new GetCredentialResponse(account));
                            return;
                        }
                    }
                }
                callback.onError(new NoCredentialException("No credentials available"));
            }
        });
    }

    /** Nothing is kept for a sign-out to clear, so it always succeeds. */
    public void clearCredentialStateAsync(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
                                          Executor executor, final CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callback.onResult(null);
            }
        });
    }
}
