/*
 * Tracks whether ads may be personalized as an integer state held in one shared instance and
 * persisted under the "personalizedAdsState" setting. getOrCreate must succeed first, since
 * initialization needs an existing PuzzleListDatabase instance and sets up ConsentManager, which
 * most methods call. When ConsentManager allows consent management, its consent and
 * privacy-options forms are shown and their results are passed through handleConsentResult;
 * otherwise the app's own UserConsentDialog is used. Every state change is saved, sent to
 * analytics, and makes AdManager reset and re-initialize if it is running.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import app.dialogs.UserConsentDialog;

import app.util.SettingManager;
import app.util.AppUtility;

import app.data.PuzzleListDatabase;

import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

public class ConsentManager2 {

    /**
     * Stays null until getOrCreate gets a non-null context, and becomes null again after reset.
     */
    private static ConsentManager2 instance;

    /**
     * Set only when initialize finds a context and a PuzzleListDatabase instance; most methods
     * below return false or do nothing while it is false.
     */
    private boolean initialized = false;
    /**
     * Copied from the database's pending-sync flag at init, and read only by readConsentState to
     * turn an unset state into 2.
     */
    private boolean personalizedAllowed = false;

    // 3 until a choice is stored, 4 when the consent form decided; 0 and 1 count as non-personalized
    private int consentState = 3;

    private ConsentManager2() {}

    /**
     * Never creates the instance, so it returns null before getOrCreate succeeds or after reset.
     */
    public static ConsentManager2 getInstance() {
        return instance;
    }

    /**
     * An existing instance that failed to initialize, for example because the database was not
     * ready, is replaced by a new one and retried. A null context returns the current instance,
     * possibly null.
     */
    public static ConsentManager2 getOrCreate(Context context) {
        if(instance == null && context != null) {
            instance = new ConsentManager2();
            instance.initialize(context);
            return instance;
        }
        else if(instance != null && context != null && !instance.initialized) {
            instance = new ConsentManager2();
            instance.initialize(context);
        }
        return instance;
    }

    /**
     * Returns 3 when the context is null or SettingManager is not ready. A stored value other than
     * 3 is returned as is. For an unset value, a consent-required region gives 2 or 3 without
     * saving it, while any other region saves 0 so later reads skip this check. During initialize
     * this runs before initialized is set, so isFormRequired is false here and only the US or EU
     * region counts as consent-required.
     */
    private int readConsentState(Context context) {
        int result = 3;
        if(context != null && SettingManager.isInitialized()) {
            result = SettingManager.getInstance(context).getInt("personalizedAdsState", 3);

            if(result == 3) {
                if(isConsentRequired(context)) {
                    result = personalizedAllowed ? 2 : 3;
                }
                else {
                    result = 0;
                    SettingManager.getInstance(context).putValue("personalizedAdsState", String.valueOf(result));
                }
            }
        }
        return result;
    }

    public static boolean isInstantiated() {
        return instance != null;
    }

    /**
     * ConsentManager is created before anything reads it, and personalizedAllowed is set before
     * readConsentState uses it. Any exception leaves the manager uninitialized.
     */
    private void initialize(Context context) {
        try {
            if(context != null && PuzzleListDatabase.hasInstance()) {
                ConsentManager.initializeInstance(context);
                personalizedAllowed = PuzzleListDatabase.getInstance().hasPendingSync();
                consentState = readConsentState(context);
                initialized = true;
            }
            else {
                initialized = false;
            }
        }
        catch (Exception e) {
            initialized = false;
            AppUtility.logException(e);
        }
    }

    /**
     * Only results 1 and 3 change anything. Result 1 in the US region opens the app's own dialog,
     * but only while the state is still 3 or when the caller says consent was obtained. Every
     * other 1 or 3 is applied directly. Any other result is only logged, and only when it is a
     * failure.
     */
    private void handleConsentResult(final Activity activity, boolean isFailure, final String errorMessage, final String errorCode, int consentResult, boolean isConsentObtained, final boolean cancelable) {
        try {
            if (initialized && activity != null) {
                if (consentResult == 1 || consentResult == 3) {
                    if (consentResult == 1 && AppUtility.isUsRegion(activity)) {
                        if (consentState == 3 || isConsentObtained) {
                            showOwnConsent(activity, cancelable);
                        }
                    }
                    else {
                        applyConsentChoice(activity, consentResult, cancelable);
                    }
                } else if (isFailure) {
                    String value;
                    if (errorCode != null && errorCode.length() > 0) {
                        // Codes longer than 25 characters are cut to 20: a 30-character code logs
                        // its first 20, a 22-character code is logged whole.
                        if (errorCode.length() > 25) {
                            value = errorCode.substring(0, 20);
                        } else {
                            value = errorCode;
                        }
                    } else {
                        value = "NA";
                    }

                    Bundle extras = new Bundle();
                    extras.putString("action", errorMessage);
                    extras.putString("actionValue", value);
                    AppUtility.logAnalyticsEvent(activity, "cmp_consent_error", extras);
                }
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * Result 1 maps to state 0 and result 3 to state 4; other results keep the current state, so
     * nothing is saved or reported.
     */
    private void applyConsentChoice(Activity activity, int consentResult, boolean cancelable) {
        if(activity != null) {
            int newConsentState = consentState;
            if (consentResult == 1) {
                newConsentState = 0;
            } else if (consentResult == 3) {
                newConsentState = 4;
            }

            try {
                if (!AppUtility.isDisplaySizeAllowed(cancelable)) {
                    AppUtility.setImmersiveMode(activity);
                }
            } catch (Exception e) {
                // Errors from the immersive-mode call are only printed, so the state update below
                // still runs.
                e.printStackTrace();
            }

            //if state changed
            if (consentState != newConsentState) {
                consentState = newConsentState;
                // Saving must come before submitToAnalytics, because it reads the state back from
                // settings instead of from the field.
                SettingManager.getInstance(activity).putValue("personalizedAdsState", String.valueOf(consentState));
                this.submitToAnalytics(activity);
                if(AdManager.isInitialized()) {
                    AdManager.getInstance().resetAndInit(activity);
                }
            }
        }
    }

    /**
     * The consent string captured before the form opens is logged next to the new one as "before -
     * after". Passing true for consent obtained makes a US result 1 open the app's own dialog
     * whatever the state.
     */
    private void showConsentAmendment(final Activity activity, final boolean cancelable) {
        AppUtility.logInfo("PersonalizedAdsConsentManager", "showGoogleConsentAmendmentDialog");
        if(initialized && isConsentRequired(activity) && ConsentManager.hasInstance() && ConsentManager.getInstance().isConsentManagementAllowed(activity)){
            final String prevConsent = ConsentManager.getInstance().getConsentString(activity);
            AppUtility.logInfo("PersonalizedAdsConsentManager", "presentPrivacyOptionsFormIfRequired");
            ConsentManager.getInstance().showPrivacyOptionsForm(activity, new ConsentManager.ConsentResultListener() {
                @Override
                public void onConsentResult(int result, boolean isFailure, String errorMessage, String errorCode) {
                    AppUtility.logInfo("PersonalizedAdsConsentManager", "consentGatheringComplete err: " + String.valueOf(isFailure));
                    handleConsentResult(activity, isFailure, errorMessage, errorCode, result, true, cancelable);
                    if(!isFailure) {
                        String newConsent = ConsentManager.getInstance().getConsentString(activity);

                        Bundle extras = new Bundle();
                        extras.putString("action", prevConsent + " - " + newConsent);
                        AppUtility.logAnalyticsEvent(activity, "cmp_consent_amendment", extras);
                    }
                }
            });
        }
    }

    /**
     * The callback gets true once the form is done and on every path that skips it, including
     * exceptions, so callers can continue.
     */
    private void gatherConsent(final Activity activity, final boolean cancelable, final ValueCallback callback) {
        try {
            if (initialized && activity != null) {
                if(ConsentManager.getInstance().isConsentManagementAllowed(activity)) {
                    ConsentManager.getInstance().gatherConsent(activity, new ConsentManager.ConsentResultListener() {
                        @Override
                        public void onConsentResult(int result, boolean isFailure, String errorMessage, String errorCode) {
                            // False here means a US result 1 opens the app's own dialog only while
                            // the state is still 3.
                            handleConsentResult(activity, isFailure, errorMessage, errorCode, result, false, cancelable);
                            if(callback != null) {
                                callback.onValue(true);
                            }
                        }
                    });
                }
                else {
                    if(callback != null) {
                        callback.onValue(true);
                    }
                }
            }
            else {
                if(callback != null) {
                    callback.onValue(true);
                }
            }
        } catch (Exception e) {
            AppUtility.logException(e);
            if(callback != null) {
                callback.onValue(true);
            }
        }
    }

    /**
     * Creates and shows a new dialog on each call.
     */
    private void showOwnConsent(Context context, boolean cancelable) {
        AppUtility.logDebug("PersonalizedAdsConsentManager", "showOwnConsent start");
        UserConsentDialog fragment = new UserConsentDialog(context, cancelable);
        fragment.show();
    }

    private void submitToAnalytics(Context context) {
        try {
            // For state 4 this reports the refined value (40 to 44), not 4.
            int state = getPersonalizedAdsState(context);
            AppUtility.logDebug("PersonalizedAdsConsentManager", "submitToAnalytics -> " + String.valueOf(state));
            AppUtility.setAnalyticsProperty(context, "personalized_ads", String.valueOf(state));

            Bundle extras = new Bundle();
            extras.putInt("personalized_ads_new", state);
            AppUtility.logAnalyticsEvent(context, "personalized_ads_consent", extras);
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * Nothing is called back when the manager is uninitialized or the activity or callback is
     * null. The usage threshold is 1 when consent management is allowed, otherwise AdManager's ad
     * version; minVersionPrompt skips it. For example, a usage count of 0 with management allowed
     * calls back true without gathering.
     */
    public void requestConsentIfNeeded(Activity activity, boolean minVersionPrompt, final boolean cancelable, final ValueCallback callback) {
        try {
            if(initialized && activity != null && callback != null) {
                boolean isConsentManagementAllowed = ConsentManager.getInstance().isConsentManagementAllowed(activity);
                int version = isConsentManagementAllowed ? 1 : AdManager.getAdVersion();
                if(SettingManager.getInstance(activity).getInt("appUsageCounter", 0) >= version || minVersionPrompt) {
                    if(isConsentManagementAllowed) {
                        if(ConsentManager.getInstance().hasStoredConsentStatus(activity)) {
                            // With a stored status the caller continues at once, and gathering
                            // still runs without holding it.
                            callback.onValue(true);
                            gatherConsent(activity, cancelable, null);
                        }
                        else {
                            gatherConsent(activity, cancelable, callback);
                        }
                    }
                    else {
                        if(consentState == 3) {
                            showOwnConsent(activity, true);
                            // False tells the caller the app's own dialog was opened instead of
                            // going on.
                            callback.onValue(false);
                        }
                        else {
                            callback.onValue(true);
                        }
                    }
                }
                else {
                    callback.onValue(true);
                }
            }
        } catch (Exception e) {
            AppUtility.logException(e);
            if(callback != null) {
                callback.onValue(true);
            }
        }
    }

    /**
     * Clears the shared instance but not the stored "personalizedAdsState", so the next
     * getOrCreate reads the saved choice back. References kept from before stay uninitialized.
     */
    public void reset() {
        initialized = false;
        personalizedAllowed = false;
        consentState = 3;
        if(ConsentManager.hasInstance()) {
            ConsentManager.getInstance().reset();
        }
        instance = null;
    }

    public boolean isNonPersonalized() {
        // Uses the cached field, so states 2, 3 and 4 all count as personalized-capable here.
        return consentState == 0 || consentState == 1;
    }

    /**
     * Reads the stored state fresh rather than the field. State 4 is refined from the consent
     * string when the options form is available, for example "ALL_ADS" gives 44 and an unknown
     * string gives 40. It stays 4 if ConsentManager is missing or an exception occurs.
     */
    public int getPersonalizedAdsState(Context context) {
        int result = readConsentState(context);
        if(result == 4) {
            try {
                if (isOptionsFormAvailable(context) && ConsentManager.hasInstance()) {
                    String consentString = ConsentManager.getInstance().getConsentString(context);
                    if(consentString.equalsIgnoreCase("LIMITED_ADS")) {
                        result = 42;
                    }
                    else if(consentString.equalsIgnoreCase("NP_ADS")) {
                        result = 43;
                    }
                    else if(consentString.equalsIgnoreCase("ALL_ADS")) {
                        result = 44;
                    }
                    else if(consentString.equalsIgnoreCase("NOT_IN_GDPR")) {
                        result = 41;
                    }
                    else {
                        result = 40;
                    }
                }
            } catch (Exception e) {
                AppUtility.logException(e);
            }
        }
        return result;
    }

    public boolean isPrivacyOptionsRequired(Context context) {
        return initialized && isConsentRequired(context)
                && ConsentManager.hasInstance() && ConsentManager.getInstance().isConsentManagementAllowed(context) && ConsentManager.getInstance().canShowPrivacyOptionsForm(context);
    }

    public boolean isConsentRequired(Context context) {
        boolean isUsOrEu = AppUtility.isUsOrEuRegion(context);
        // Evaluates as (!isUsOrEu && isFormRequired) || isUsOrEu, so the US or EU region is always
        // required and anywhere else needs isFormRequired.
        return !isUsOrEu && isFormRequired(context) || isUsOrEu;
    }

    public boolean isFormRequired(Context context) {
        // True only when management is allowed and a stored status says consent was obtained.
        return initialized && ConsentManager.getInstance().isConsentManagementAllowed(context)
                && ConsentManager.getInstance().hasStoredConsentStatus(context) && ConsentManager.getInstance().isConsentObtained(context);
    }

    public boolean isLimitedAds(Context context) {
        try {
            // Any exception from ConsentManager gives false.
            return initialized && (ConsentManager.hasInstance()
                    && ConsentManager.getInstance().isConsentManagementAllowed(context) && ConsentManager.getInstance().isLimitedAds(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isOptionsFormAvailable(Context context) {
        return initialized && ConsentManager.getInstance().isConsentManagementAllowed(context)
                && ConsentManager.getInstance().hasStoredConsentStatus(context);
    }

    /**
     * With management allowed, any stored status counts as accepted. Otherwise any state other
     * than 3 does, including the 0 that readConsentState saves outside consent regions.
     */
    public boolean isAdsConsentAccepted(Context context) {
        if(initialized) {
            if (ConsentManager.getInstance().isConsentManagementAllowed(context)) {
                return ConsentManager.getInstance().hasStoredConsentStatus(context);
            } else {
                return consentState != 3;
            }
        }
        return false;
    }

    public void setPersonalizedConsent(Activity activity, boolean isAllowed) {
        if(activity != null) {
            // Allowed stores 2 and denied stores 1. A change is saved and pushed the same way as
            // in applyConsentChoice.
            int newState = isAllowed ? 2 : 1;
            if (consentState != newState) {
                consentState = newState;
                SettingManager.getInstance(activity).putValue("personalizedAdsState", String.valueOf(consentState));
                this.submitToAnalytics(activity);
                if (AdManager.isInitialized()) {
                    AdManager.getInstance().resetAndInit(activity);
                }
            }
        }
    }

    /**
     * Does nothing unless initialized and consent is required; exceptions are only logged.
     */
    public void showConsentDialog(Activity activity, final boolean cancelable) {
        try {
            if (initialized && isConsentRequired(activity)) {
                if (ConsentManager.getInstance().isConsentManagementAllowed(activity)) {
                    showConsentAmendment(activity, cancelable);
                }
                else {
                    showOwnConsent(activity, cancelable);
                }
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

}
