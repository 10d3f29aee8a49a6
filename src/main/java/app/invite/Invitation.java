/*
 * Returns a BundleInvitation built from the intent's extras when they carry an invitation id
 * string; no extras or no such id yields null.
 */
package app.invite;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.internal.appinvite.BundleInvitation;

public abstract class Invitation {

  public static Invitation getInvitation(Intent intent) {
    Bundle bundle = intent.getExtras();
    if (bundle != null && bundle.getString("com.google.firebase.appinvite.fdl.extension.InvitationId", null) != null) {
      return new BundleInvitation(bundle);
    } else {
      return null;
    }
  }
}
