package com.facebook;

import org.json.JSONObject;

import java.util.Date;

/**
 * Stand-in for the Facebook SDK's access token. It is made by the stand-in LoginManager for the
 * test account and carries that account's profile, which is what the stand-in Graph API answers
 * from.
 */
public final class AccessToken {
    private final String token;
    private final Date expires;
    final JSONObject profile;

    public AccessToken(String token, Date expires, JSONObject profile) {
        this.token = token;
        this.expires = expires;
        this.profile = profile;
    }

    public String getToken() {
        return token;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
