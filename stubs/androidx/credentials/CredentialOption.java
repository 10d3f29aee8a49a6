package androidx.credentials;

/** Stand-in for androidx.credentials' request option: the type of credential asked for. */
public abstract class CredentialOption {
    private final String type;

    protected CredentialOption(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
