package androidx.credentials;

/** Stand-in for androidx.credentials' sign-out (clear credential state) request. */
public class ClearCredentialStateRequest {
}
