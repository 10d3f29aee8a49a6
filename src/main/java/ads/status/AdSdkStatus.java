/*
 * Exposes one shared SdkStatusCheck, through getProvider, whose isInitialized calls
 * InneractiveAdManager.wasInitialized afresh each time, caching nothing.
 */
package ads.status;

import com.fyber.inneractive.sdk.external.InneractiveAdManager;

public final class AdSdkStatus {

    public static final AdSdkStatus instance = new AdSdkStatus();
    private static SdkStatusCheck provider = () -> InneractiveAdManager.wasInitialized();

    private AdSdkStatus() { }

    public static final SdkStatusCheck getProvider() { return provider; }

}
