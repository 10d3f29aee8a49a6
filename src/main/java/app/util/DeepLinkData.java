/*
 * Turns a deep-link action and Uri into one shared holder. init builds it only while none exists,
 * and reset clears it for the next link. getInstance returns it, or null before init, after reset,
 * or when building threw. Query parameters are copied under lowercased names, which the getters
 * look up by fixed keys.
 */
package app.util;

import android.net.Uri;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DeepLinkData {
    public static enum DeepLinkType {
        puzzlePack,
        singlePuzzle,
        other
    }

    private static DeepLinkData instance;
    private String action;
    private Map params;
    private DeepLinkType type;

    private DeepLinkData(String action, Uri data) {
        this.params = new HashMap();
        this.action = action;
        // Any case of "share" gives singlePuzzle and every other action gives puzzlePack; a null
        // action throws here, which init catches and logs, leaving no instance.
        if (action.equalsIgnoreCase("share")) {
            this.type = DeepLinkType.singlePuzzle;
        } else {
            this.type = DeepLinkType.puzzlePack;
        }
        for (String key : data.getQueryParameterNames()) {
            // Lowercasing with Locale.ROOT makes ?PRICE=5 and ?price=5 both findable under
            // "price"; names that differ only in case collapse to one entry.
            this.params.put(key.toLowerCase(Locale.ROOT), data.getQueryParameter(key));
        }
    }

    public static void reset() {
        instance = null;
    }

    public static DeepLinkData getInstance() {
        return instance;
    }

    public static void init(String action, Uri data) {
        if (instance == null) {
            try {
                instance = new DeepLinkData(action, data);
            } catch (Exception e) {
                AppUtility.logException(e);
            }
        }
    }

    public String getAction() {
        return this.action;
    }

    public DeepLinkType getType() {
        return this.type;
    }

    public int getItemPrice(int defaultPrice) {
        try {
            String value = (String) this.params.get("price");
            // A missing or empty price returns the default; "150" gives 150, and "abc" fails
            // parsing and also falls back to the default.
            if (value == null || value.length() <= 0) {
                return defaultPrice;
            }
            return Integer.parseInt(value);
        } catch (Exception e) {
            AppUtility.logDebug("InAppEventsManager", "getItemPrice-> invalid item price");
            return defaultPrice;
        }
    }

    public String getItemId() {
        try {
            String uuid = (String) this.params.get("uuid");
            if (uuid != null && uuid.length() > 0) {
                return uuid;
            }
            String pid = (String) this.params.get("pid");
            if (pid == null || pid.length() <= 0) {
                return null;
            }
            return pid;
        } catch (Exception e) {
            AppUtility.logException(e);
            return null;
        }
    }
}
