package com.google.android.ump;

/** Stand-in for the UMP consent SDK's consent form; only its dismissal listener is used. */
public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
