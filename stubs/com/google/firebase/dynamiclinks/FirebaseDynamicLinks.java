package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links). No link server
 * is reachable, so no short link is resolved and nothing is pending from an install: the task
 * succeeds with null, except for a launch by a long Dynamic Link (data with the "link" and "apn"
 * parameters), whose deep link ("link") it reads from the launch intent.
 */
public final class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    private FirebaseDynamicLinks() {
    }

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        if (data != null && data.isHierarchical() && data.getQueryParameter("link") != null && data.getQueryParameter("apn") != null) {
            return Tasks.forResult(new PendingDynamicLinkData(Uri.parse(data.getQueryParameter("link"))));
        }
        return Tasks.forResult(null);
    }
}
