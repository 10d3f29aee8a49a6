/*
 * Holds the app's single consent helper, built on the User Messaging Platform, and reads the IAB
 * TCF keys in the default SharedPreferences. initializeInstance creates the instance once.
 * initialize summarises the TCF values into a label such as ALL_ADS, saves the label to
 * SettingManager and analytics, and fetches the ConsentInformation; the ready flag it sets gates
 * most public methods through isConsentManagementAllowed. gatherConsent runs a consent info
 * update, then ConsentUpdateListener loads and shows the form if required, then
 * ConsentFormListener saves the status and stamps lastFormShownTime, which
 * canShowPrivacyOptionsForm later requires. Results reach the caller through
 * ConsentResultListener.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.Date;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import app.util.AppUtility;
import app.util.SettingManager;

public class ConsentManager
{
    /**
     * Null until initializeInstance runs with a non-null context, and null again after reset.
     */
    private static ConsentManager instance;
    /**
     * True only after initialize has fetched ConsentInformation without an exception; reset clears
     * it.
     */
    private boolean ready = false;
    private ConsentInformation consentInformation;
    /**
     * Epoch milliseconds of the last consent form in the gatherConsent flow that was dismissed
     * with status 3 or 1; while it is still 0, canShowPrivacyOptionsForm returns false.
     */
    long lastFormShownTime = 0;

    private ConsentManager()
    {
    }

    /**
     * True only when the character at wantedIndex is '1'. A null or too-short string gives false,
     * and so does a negative index, because charAt throws. For "0100", index 1 gives true and
     * index 5 gives false.
     */
    private boolean hasFlag(String value, int wantedIndex)
    {
        boolean result = true;
        try
        {
            if (value != null &&  value.length() > wantedIndex)
                result = value.charAt(wantedIndex) == '1';
            else
                result = false;
        }
        catch (Exception dx)
        {
            dx.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Runs the age check with a 365-day limit; any exception is logged and does not stop
     * initialize.
     */
    private void checkOutdatedConsent(Context context)
    {
        try
        {
            isTcStringOutdated(context, 365);
        }
        catch (Exception ex)
        {
            AppUtility.logException(ex);
        }
    }

    /**
     * Estimates the TC string's age from its leading characters. When the age is over days, it
     * logs an outdatedTCString analytics event carrying the age and returns true; a missing or
     * short string returns false.
     */
    private boolean isTcStringOutdated(Context context, int days)
    {
        boolean result = false;

        try
        {
            SharedPreferences prefs;
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String value = prefs.getString("IABTCF_TCString", "");
            // Strings of 10 characters or fewer count as absent, the same limit that
            // getConsentString and hasPurposeConsent use.
            if (value.length() > 10)
            {
                // 1000 * 60 * 60 * 24 is 86,400,000, which still fits in int arithmetic before it
                // is widened to long.
                long dayLength = 1000 * 60 * 60 * 24;

                // Convert URL-safe base64 to standard base64 and keep characters 1 to 6
                value = value.replace("-", "+").replace("_", "/");
                // Taking characters 1 to 6 needs at least 7 characters, and the length check above
                // ensures that.
                value = value.substring(1, 7);

                long buffer1 = 0;
                String keyStr = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

                for (int i = 0; i < value.length(); i++)
                {
                    // Each character adds six bits, taken from its position in keyStr. If
                    // character 1 is "B" and the next five are "A", buffer1 is 1 × 64^5 =
                    // 1,073,741,824, so created is 107,374,182,400 ms after 1970.
                    buffer1 = buffer1 * 64 + keyStr.indexOf(value.charAt(i));
                }

                long currentTimeSince1970 = System.currentTimeMillis();
                // The decoded value counts tenths of a second
                long created = buffer1 * 100;
                long delta = currentTimeSince1970 - created;
                // Integer division drops partial days, so an age of 365.9 days counts as 365 and
                // is not outdated under a limit of 365.
                long ageDays = delta / dayLength;
                if (ageDays > days)
                {
                    Bundle bundle = new Bundle();
                    bundle.putLong("action", ageDays);
                    AppUtility.logAnalyticsEvent(context, "outdatedTCString", bundle);

                    result = true;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the platform's raw status code, or 0 while no ConsentInformation is held, for
     * example after reset.
     */
    final int getConsentStatus()
    {
        int result = 0;

        if (consentInformation != null)
            result = consentInformation.getConsentStatus();

        return result;
    }

    /**
     * Returns null before initializeInstance and after reset; hasInstance tests for that.
     */
    public static ConsentManager getInstance()
    {
        return instance;
    }

    public static boolean hasInstance()
    {
        return (instance != null);
    }

    /**
     * The label is computed and stored before ConsentInformation is fetched, so it reflects the
     * TCF values already in preferences when initialize runs.
     */
    private void initialize(Context context)
    {
        try
        {
            if (context != null)
            {
                checkOutdatedConsent(context);

                String str = getConsentString(context);
                SettingManager.getInstance(context).putValue("google_cmp_consent", str);
                AppUtility.setAnalyticsProperty(context, "g_cmp_consent", str);
                AppUtility.logDebug("GoogleMobileAdsConsentManager", "google_cmp_consent: " + str);

                // ready becomes true only if this call returns without throwing.
                consentInformation = UserMessagingPlatform.getConsentInformation(context);

                ready = true;
            }
            else
                ready = false;
        }
        catch (Exception ex)
        {
            ready = false;
            AppUtility.logException(ex);
        }
    }

    /**
     * Creates the instance at most once. Later calls, and calls with a null context, do nothing,
     * even if the first initialize left ready false.
     */
    public static void initializeInstance(Context context)
    {
        if (!hasInstance() && context != null)
        {
            instance = new ConsentManager();
            instance.initialize(context);
        }
    }

    /**
     * Status text is stored only for codes 3 and 1; any other code leaves the earlier text in
     * place. The consent label is then read again, and only when it differs case-insensitively
     * from the saved label is it saved and sent as an analytics property and event.
     */
    final void saveConsentStatus(Context context, int consentStatus)
    {
        try
        {
            // 3: obtained, 1: not required
            if (consentStatus == 3)
                SettingManager.getInstance(context).putValue("googleAdsConsentStatus", "OBTAINED");
            else if (consentStatus == 1)
                SettingManager.getInstance(context).putValue("googleAdsConsentStatus", "NOT_REQUIRED");

            String preText = SettingManager.getInstance(context).getString("google_cmp_consent", "");
            String newText = getConsentString(context);

            if (newText.length() > 0 && !newText.equalsIgnoreCase(preText))
            {
                SettingManager.getInstance(context).putValue("google_cmp_consent", newText);

                Bundle bundle = new Bundle();
                bundle.putString("action", newText);
                // Any status other than 3 is reported in the event as NOT_REQUIRED.
                bundle.putString("status", (consentStatus == 3 ? "OBTAINED" : "NOT_REQUIRED"));
                AppUtility.setAnalyticsProperty(context, "g_cmp_consent", newText);
                AppUtility.logAnalyticsEvent(context, "set_google_cmp_consent", bundle);
            }
        }
        catch (Exception ex)
        {
            AppUtility.logException(ex);
        }
    }

    /**
     * Clearing the static instance lets the next initializeInstance build a new one; existing
     * references to this object still work, but with ready false, so most checks return false.
     */
    public void reset()
    {
        ready = false;
        consentInformation = null;
        instance = null;
    }

    /**
     * When management is not allowed or activity is null, the listener gets ERR5 at once.
     * Otherwise the result arrives later, through the failure callback (ERR4) or the
     * ConsentUpdateListener chain. An exception here is only logged, and the listener is not
     * called.
     */
    public void gatherConsent(final Activity activity, final ConsentResultListener listener)
    {
        try
        {
            if (isConsentManagementAllowed(activity) && activity != null)
            {
                // Debug settings with the test device hashed ids; they are not passed to the request
                new ConsentDebugSettings.Builder(activity)
                        .setDebugGeography(2)
                        .addTestDeviceHashedId("852E250797D5CF177E0422464DB67784")
                        .addTestDeviceHashedId("D98C446C4F32392EFD0D796B666E627C")
                        .addTestDeviceHashedId("6A6DDBF83E7C5E5C47FDDC6D7DEC286D")
                        .build();

                ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                        .build();

                AppUtility.logInfo("GoogleMobileAdsConsentManager", "gatherConsentIfRequired");
                // Carries this manager, the activity and the caller's listener on to the form
                // callbacks.
                ConsentUpdateListener consentUpdateListener = new ConsentUpdateListener(ConsentManager.this, activity, listener);

                consentInformation.requestConsentInfoUpdate
                (
                    activity,
                    params,
                    consentUpdateListener,
                    new ConsentInformation.OnConsentInfoUpdateFailureListener()
                    {
                        @Override
                        public void onConsentInfoUpdateFailure(FormError formError)
                        {
                            AppUtility.logInfo("GoogleMobileAdsConsentManager", "onConsentInfoUpdateFailure");
                            // A failed update reports hasError true and ERR4, with the form
                            // error's message, or an empty message when there is no form error.
                            if (listener != null)
                                listener.onConsentResult(getConsentStatus(), true, "ERR4", formError != null ? formError.getMessage() : "");
                        }
                    }
                );
            }
            else if (listener != null)
                listener.onConsentResult(getConsentStatus(), true,  "ERR5", "");
        }
        catch (Exception ex)
        {
            AppUtility.logException(ex);
        }
    }

    /**
     * Summarises the stored TCF values as ALL_ADS, NP_ADS, LIMITED_ADS, NOT_IN_GDPR, UNKNOWN or
     * ERR. Index n of each purpose string stands for purpose n+1, as in hasPurposeConsent; a
     * missing string defaults to ten zeros, so all its flags read false.
     */
    public String getConsentString(Context context)
    {
        String result = "ERR";

        try
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int iabtcf_gdprApplies = prefs.getInt("IABTCF_gdprApplies", -1);
            String iabtcf_PurposeConsents = prefs.getString("IABTCF_PurposeConsents","0000000000");
            String iabtcf_PurposeLegitimateInterests = prefs.getString("IABTCF_PurposeLegitimateInterests","0000000000");
            String iabtcf_tcString = prefs.getString("IABTCF_TCString", "");

            // If GDPR applies but the TC string is short or missing, the code falls through to
            // UNKNOWN, and so does a missing gdprApplies value (-1).
            if (iabtcf_gdprApplies == 1 && iabtcf_tcString.length() > 10)
            {
                // Purposes 2, 7, 9 and 10 must each have consent or legitimate interest; if any of
                // them fails, the result is LIMITED_ADS.
                if
                (
                    (    hasFlag(iabtcf_PurposeConsents, 1) ||  hasFlag(iabtcf_PurposeLegitimateInterests, 1) ) &&
                    (    hasFlag(iabtcf_PurposeConsents, 6) ||  hasFlag(iabtcf_PurposeLegitimateInterests, 6) ) &&
                    (    hasFlag(iabtcf_PurposeConsents, 8) ||  hasFlag(iabtcf_PurposeLegitimateInterests, 8) ) &&
                    (    hasFlag(iabtcf_PurposeConsents, 9) ||  hasFlag(iabtcf_PurposeLegitimateInterests, 9) )
                )
                    {
                        // Once those are met, consent to purposes 1, 3 and 4 gives ALL_ADS,
                        // consent to purpose 1 alone gives NP_ADS, and no consent to purpose 1
                        // gives LIMITED_ADS. For consents "1000000000" and legitimate interests
                        // "0111111111", the first test passes through legitimate interests,
                        // purpose 3 lacks consent and purpose 1 has it, so the result is NP_ADS.
                        if
                        (
                            hasFlag(iabtcf_PurposeConsents, 0) &&
                            hasFlag(iabtcf_PurposeConsents, 2) &&
                            hasFlag(iabtcf_PurposeConsents, 3)
                        )
                            result = "ALL_ADS";
                        else
                        {
                            if (hasFlag(iabtcf_PurposeConsents, 0))
                                result = "NP_ADS";
                            else
                                result = "LIMITED_ADS";
                        }
                    }
                else
                    result = "LIMITED_ADS";
            }
            else
            {
                if (iabtcf_gdprApplies == 0)
                    result = "NOT_IN_GDPR";
                else
                    result = "UNKNOWN";
            }
        }
        catch (Exception ex)
        {
            AppUtility.logException(ex);
            result = "ERR";
        }

        return result;
    }

    /**
     * ALL_ADS grants every provider. Otherwise the IABTCF_AddtlConsent value is split on '~' and
     * needs a first part of "1" or "2" and a second part that contains providerId. This is a plain
     * substring test: "2~12.89" gives true for "89" and also for "9". Any exception gives false.
     */
    public boolean hasAdTechConsent(Context context, String providerId)
    {
        boolean result = false;

        try
        {
            if (getConsentString(context).equalsIgnoreCase("ALL_ADS"))
                result = true;
            else
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String iabtcf_AddtlConsent = prefs.getString("IABTCF_AddtlConsent", "");

                if (!iabtcf_AddtlConsent.equals(""))
                {
                    String[] parts = iabtcf_AddtlConsent.split("~");

                    if (parts.length >= 2)
                    {
                        String keyId   = parts[0];
                        if ( (keyId.equals("2") || keyId.equals("1")) && parts[1].contains(providerId))
                            result = true;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            AppUtility.logException(ex);
        }

        return result;
    }

    /**
     * Outside GDPR, including when gdprApplies is missing, every purpose counts as allowed. Under
     * GDPR, a short or missing TC string denies every purpose; otherwise purpose n needs a '1' at
     * index n-1 in the consents or the legitimate interests. purposeId 0 gives index -1, and
     * hasFlag then returns false.
     */
    public boolean hasPurposeConsent(Context context, int purposeId)
    {
        boolean result = false;

        try
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int iabtcf_gdprApplies = prefs.getInt("IABTCF_gdprApplies", -1);
            String iabtcf_PurposeConsents = prefs.getString("IABTCF_PurposeConsents","0000000000");
            String iabtcf_PurposeLegitimateInterests = prefs.getString("IABTCF_PurposeLegitimateInterests","0000000000");
            String iabtcf_tcString = prefs.getString("IABTCF_TCString", "");

            if (iabtcf_gdprApplies == 1)
            {
                if (iabtcf_tcString.length() > 10)
                {
                    int index = purposeId - 1;
                    if
                    (
                        hasFlag(iabtcf_PurposeConsents, index) ||  hasFlag(iabtcf_PurposeLegitimateInterests, index)
                    )
                        result = true;
                }
                else
                {
                    result = false;
                }
            }
            else
                result = true;
        }
        catch (Exception ex)
        {
            AppUtility.logException(ex);
        }

        return result;
    }

    /**
     * True for any stored status text, OBTAINED or NOT_REQUIRED; false whenever consent management
     * is not allowed, even if text is stored.
     */
    public boolean hasStoredConsentStatus(Context context)
    {
        boolean result = false;

        if (isConsentManagementAllowed(context))
        {
            String str = SettingManager.getInstance(context).getString("googleAdsConsentStatus", "");
            result =  str.length() > 0;
        }

        return result;
    }

    /**
     * Needs a successful initialize and the allowGoogleConsentManagement setting, which counts as
     * true when it was never set.
     */
    public boolean isConsentManagementAllowed(Context context)
    {
        return (ready && SettingManager.getInstance(context).getBoolean("allowGoogleConsentManagement", true));
    }

    public boolean isLimitedAds(Context context)
    {
        return getConsentString(context).equalsIgnoreCase("LIMITED_ADS");
    }

    /**
     * Unlike hasStoredConsentStatus, NOT_REQUIRED gives false here.
     */
    public boolean isConsentObtained(Context context)
    {
        boolean result = false;

        if (isConsentManagementAllowed(context))
        {
            String str = SettingManager.getInstance(context).getString("googleAdsConsentStatus", "");
            result = str.equalsIgnoreCase("OBTAINED");
        }

        return result;
    }

    /**
     * Besides the platform requiring the privacy options entry and having a form available, this
     * needs a consent form dismissed successfully in this instance more than 20 s ago. A form
     * dismissed 15 s ago gives false; one dismissed 25 s ago gives true.
     */
    public boolean canShowPrivacyOptionsForm(Context context)
    {
        boolean result = false;

        if (ready && isConsentManagementAllowed(context) && consentInformation != null && isPrivacyOptionsRequired(context) && consentInformation.isConsentFormAvailable() && lastFormShownTime > 0)
        {
            long delay = 1000 * 20;
            long currentTime = new Date().getTime();
            result = currentTime - lastFormShownTime > delay;

            if (result)
                AppUtility.logInfo("GoogleMobileAdsConsentManager", "PrivacyOptionsFormReady");
            else
                AppUtility.logInfo("GoogleMobileAdsConsentManager", "PrivacyOptionsFormReady NOT");
        }

        return result;
    }

    public boolean isPrivacyOptionsRequired(Context context)
    {
        boolean result = false;

        if (isConsentManagementAllowed(context) && consentInformation != null)
            result =  consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;

        return result;
    }

    /**
     * The form is shown only when management is allowed and the platform requires privacy options.
     * After the form is dismissed, status 3 or 1 is saved and reported without error, other
     * statuses give ERR1, and a form error gives ERR2 with its message; lastFormShownTime is not
     * updated here.
     */
    public void showPrivacyOptionsForm(final Activity activity, final ConsentResultListener listener)
    {
        try
        {
            if (isConsentManagementAllowed(activity) && activity != null && isPrivacyOptionsRequired(activity))
            {
                AppUtility.logInfo("GoogleMobileAdsConsentManager", "presentPrivacyOptionsFormIfRequired");

                UserMessagingPlatform.showPrivacyOptionsForm
                (
                    activity,
                    new ConsentForm.OnConsentFormDismissedListener()
                    {
                        @Override
                        public void onConsentFormDismissed(FormError formError)
                        {
                            AppUtility.logInfo("GoogleMobileAdsConsentManager", "showPrivacyOptionsForm -> onConsentFormDismissed");
                            if (formError == null)
                            {
                                int consentStatus = getConsentStatus();

                                // 3: obtained, 1: not required
                                if (consentStatus == 3 || consentStatus == 1)
                                {
                                    saveConsentStatus(activity, consentStatus);
                                    listener.onConsentResult(getConsentStatus(), false, "", "");
                                }
                                else
                                    listener.onConsentResult(getConsentStatus(),true, "ERR1", "");
                            }
                            else
                            {
                                AppUtility.logInfo("GoogleMobileAdsConsentManager", "showPrivacyOptionsForm -> onConsentFormDismissed formError: " + formError.getMessage());
                                listener.onConsentResult(getConsentStatus(), true, "ERR2", formError.getMessage());
                            }
                        }
                    }
                );
            }
            else if (listener != null)
            {
                // Only a "not required" status (1) counts as success here
                boolean hasError = (getConsentStatus() == 1 ? false : true);
                listener.onConsentResult(getConsentStatus(), hasError, (hasError ? "ERR3" : ""), "");
            }
        }
        catch (Exception ex)
        {
            AppUtility.logException(ex);
        }
    }

    /**
     * Every callback passes the current raw status. ERR1 means a form closed with a status other
     * than 3 or 1, ERR2 a form error, ERR3 the privacy form not shown, ERR4 a failed consent info
     * update, and ERR5 management not allowed or no activity; success passes false with an empty
     * code and message.
     */
    public interface ConsentResultListener
    {
        public void onConsentResult(int consentStatus, boolean hasError, String errorCode, String errorMessage);
    }



    /**
     * Keeps the manager, the activity and the caller's listener as explicit fields, then passes
     * itself to ConsentFormListener so the form result can reach all three.
     */
    static class ConsentUpdateListener implements ConsentInformation.OnConsentInfoUpdateSuccessListener
    {
        final ConsentManager manager;
        final Activity activity;
        final ConsentResultListener listener;

        ConsentUpdateListener(ConsentManager manager, Activity activity, ConsentResultListener listener)
        {
            this.manager = manager;
            this.activity = activity;
            this.listener = listener;
        }

        @Override
        public void onConsentInfoUpdateSuccess()
        {
            AppUtility.logInfo("GoogleMobileAdsConsentManager", "onConsentInfoUpdateSuccess");
            // With a null activity or listener the flow stops here, and the caller is never called
            // back.
            if (activity != null && listener != null)
            {
                // The consent information state was updated.
                ConsentFormListener formListener = new ConsentFormListener(this);
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, formListener);
            }
        }

        /**
         * Handles the gatherConsent form result the same way showPrivacyOptionsForm handles its
         * dismissal, with ERR1 and ERR2, but also stamps lastFormShownTime on success.
         */
        static class ConsentFormListener implements ConsentForm.OnConsentFormDismissedListener
        {
            final ConsentUpdateListener updateListener;

            ConsentFormListener(ConsentUpdateListener updateListener)
            {
                this.updateListener = updateListener;
            }

            @Override
            public void onConsentFormDismissed(FormError formError)
            {
                AppUtility.logInfo("GoogleMobileAdsConsentManager", "loadAndShowConsentFormIfRequired -> onConsentFormDismissed");
                if (updateListener.activity != null && updateListener.listener != null)
                {
                    if (formError == null)
                    {
                        int consentStatus = updateListener.manager.getConsentStatus();

                        // 3: obtained, 1: not required
                        if (consentStatus == 3 || consentStatus == 1)
                        {
                            updateListener.manager.saveConsentStatus(updateListener.activity, consentStatus);
                            // This is the only place lastFormShownTime is set, after the status is
                            // saved; canShowPrivacyOptionsForm counts its 20 s delay from this
                            // time.
                            updateListener.manager.lastFormShownTime =  new Date().getTime();
                            updateListener.listener.onConsentResult(updateListener.manager.getConsentStatus(), false, "", "");
                        }
                        else
                            updateListener.listener.onConsentResult(updateListener.manager.getConsentStatus(), true, "ERR1", "");
                    }
                    else
                    {
                        AppUtility.logInfo("GoogleMobileAdsConsentManager", "loadAndShowConsentFormIfRequired -> onConsentFormDismissed formError: " + formError.getMessage());
                        updateListener.listener.onConsentResult(updateListener.manager.getConsentStatus(), true, "ERR2", formError.getMessage());
                    }
                }
            }
        }
    }
}
