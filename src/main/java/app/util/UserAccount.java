package app.util;

import android.content.Context;
import android.util.Base64;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONObject;

/**
 * The signed-in player: sign-in provider ("google" or "facebook"), the provider's user id, email
 * and names, and for Google the id token. It is kept as JSON in the settings store, so the
 * sign-in survives restarts until sign-out clears it.
 */
public class UserAccount {

    /**
     * The stored JSON lives under this key; renaming it loses every saved sign-in.
     */
    private static final String SETTINGS_KEY = "userAccountInfo";

    private String provider = "";
    private String id = "";
    private String email = "";
    private String displayName = "";
    private String firstName = "";
    private String lastName = "";
    private String idToken = "";

    private UserAccount() {
    }

    /**
     * Reads the saved account. Without one (or when it cannot be read) an empty account is
     * returned, which is not signed in.
     */
    public static UserAccount load(Context context) {
        UserAccount account = new UserAccount();
        try {
            String json = SettingManager.getInstance(context).getString(SETTINGS_KEY, "");
            // An empty value means signed out, because save writes "" for an account that is not
            // valid.
            if (json != null && json.length() > 0) {
                JSONObject object = new JSONObject(json);
                account.provider = object.optString("provider", "");
                account.id = object.optString("id", "");
                account.email = object.optString("email", "");
                account.displayName = object.optString("displayName", "");
                account.firstName = object.optString("firstName", "");
                account.lastName = object.optString("lastName", "");
                account.idToken = object.optString("idToken", "");
            }
        } catch (Exception e) {
            // A malformed entry fails in the JSONObject constructor before any field is set, so
            // the account comes back empty.
            AppUtility.logException(e);
        }
        return account;
    }

    /**
     * Builds a Facebook account from the Graph "me" reply (fields id, email, name, first_name,
     * last_name).
     */
    public static UserAccount fromJson(JSONObject object) {
        UserAccount account = new UserAccount();
        // No id token is set here, so getToken sends none for Facebook accounts.
        account.provider = "facebook";
        account.id = object.optString("id", "");
        account.email = object.optString("email", "");
        account.displayName = object.optString("name", "");
        account.firstName = object.optString("first_name", "");
        account.lastName = object.optString("last_name", "");
        return account;
    }

    /**
     * Builds a Google account from a Google ID token credential. The credential id is the email;
     * the Google user id is the "sub" claim of the id token.
     */
    public static UserAccount fromToken(GoogleIdTokenCredential credential) {
        UserAccount account = new UserAccount();
        account.provider = "google";
        // valueOf keeps every field non-null, which the length checks in isValid, getToken and
        // getName rely on.
        account.email = valueOf(credential.getId());
        account.displayName = valueOf(credential.getDisplayName());
        account.firstName = valueOf(credential.getGivenName());
        account.lastName = valueOf(credential.getFamilyName());
        account.idToken = valueOf(credential.getIdToken());
        // The id comes only from the token; an unreadable token leaves it "", and the account is
        // then not valid.
        account.id = readSubject(account.idToken);
        return account;
    }

    private static String valueOf(String value) {
        return value != null ? value : "";
    }

    /**
     * Takes the payload, the second dot-separated part of "header.payload.signature", and reads
     * its "sub". The signature is not checked here. A token with fewer than two parts or an
     * unreadable payload gives "".
     */
    private static String readSubject(String jwt) {
        try {
            String[] parts = jwt.split("\\.");
            if (parts.length > 1) {
                // JWT parts use the URL-safe alphabet without padding, so these flags must match
                // or '-' and '_' fail to decode.
                byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                return new JSONObject(new String(payload, "UTF-8")).optString("sub", "");
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
        return "";
    }

    /**
     * Both are required, so a Google token without "sub" never counts as signed in.
     */
    public boolean isValid() {
        return provider.length() > 0 && id.length() > 0;
    }

    public boolean isSignedIn() {
        return isValid();
    }

    /**
     * Writes the account to the settings store; a cleared account removes the saved one.
     */
    public void save(Context context) {
        try {
            String json = "";
            // Saving an invalid account, for example after clear(), writes "" and so removes the
            // stored sign-in.
            if (isValid()) {
                JSONObject object = new JSONObject();
                object.put("provider", provider);
                object.put("id", id);
                object.put("email", email);
                object.put("displayName", displayName);
                object.put("firstName", firstName);
                object.put("lastName", lastName);
                object.put("idToken", idToken);
                json = object.toString();
            }
            SettingManager settings = SettingManager.getInstance(context);
            settings.putValue(SETTINGS_KEY, json);
            settings.scheduleFlush();
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    public void clear() {
        provider = "";
        id = "";
        email = "";
        displayName = "";
        firstName = "";
        lastName = "";
        idToken = "";
    }

    public String getProvider() {
        return provider;
    }

    /**
     * The unique id of the player across providers, for example "google_1234".
     */
    public String getAccountId() {
        // An empty account gives "_".
        return provider + "_" + id;
    }

    /**
     * The user id the purchase endpoints expect ("uniqueUserId"): the account id.
     */
    public String getSessionKey() {
        return getAccountId();
    }

    /**
     * The "userInfo" the progress endpoints expect: the account as JSON, with the Google id token
     * for the server to check.
     */
    public String getToken() {
        try {
            JSONObject object = new JSONObject();
            object.put("provider", provider);
            object.put("id", id);
            object.put("email", email);
            object.put("name", getName());
            // Only Google accounts carry an id token; otherwise the key is left out.
            if (idToken.length() > 0) {
                object.put("idToken", idToken);
            }
            return object.toString();
        } catch (Exception e) {
            AppUtility.logException(e);
        }
        return "";
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * First and last name when the provider gave them, else the display name.
     */
    public String getName() {
        // trim drops the joining space when one part is missing: "Ann" + " " + "" gives "Ann".
        // When both parts are missing it gives "", and the display name is used instead.
        String name = (firstName + " " + lastName).trim();
        return name.length() > 0 ? name : displayName;
    }

    /**
     * The email when there is one, else the account id.
     */
    public String getLoginName() {
        return email.length() > 0 ? email : getAccountId();
    }
}
