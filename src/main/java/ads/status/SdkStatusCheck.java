/*
 * Single-method interface, so a lambda can supply the initialization check.
 */
package ads.status;

public interface SdkStatusCheck {

    public boolean isInitialized();

}
