package com.google.android.gms.internal.appinvite;

import android.os.Bundle;

import app.invite.Invitation;

/**
 * Stand-in for the App Invites invitation read from an intent's extras
 * (play-services-appinvite, discontinued and not served).
 */
public class BundleInvitation extends Invitation {
    /** The extras holding the invitation id and its deep link. */
    private final Bundle bundle;

    public BundleInvitation(Bundle bundle) {
        this.bundle = bundle;
    }
}
