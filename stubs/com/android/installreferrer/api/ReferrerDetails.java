package com.android.installreferrer.api;

/** Stand-in for the Play Install Referrer details: the referrer string of the install. */
public class ReferrerDetails {
    private final String installReferrer;

    ReferrerDetails(String installReferrer) {
        this.installReferrer = installReferrer;
    }

    public String getInstallReferrer() {
        return installReferrer;
    }
}
