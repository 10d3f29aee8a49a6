/*
 * Chooses and applies the app's display language. setUserLanguage stores a lowercased choice and
 * restarts at IntroLoadingActivity. applyUserLanguage reads that stored choice and returns a
 * context whose locale is set through updateLocale.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.Locale;

import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;

public abstract class LocaleHelper {
    /**
     * Returns the given context unchanged when a newer install has no stored choice or when
     * anything fails. Callers should use the returned context, since on API 24 and up the locale
     * lives only in that new context.
     */
    public static Context applyUserLanguage(Context context) {
        Context newContext = context;
        try {
            String systemLanguage = Locale.getDefault().getLanguage().toLowerCase();
            // When no build number was stored, this defaults to the current version code, so a
            // fresh install is treated as a new one.
            int firstInstallBuildNo = SettingManager.getInstance(context).getInt("firstInstallBuildNo", AppUtility.getVersionCode(context));
            String userLanguage = SettingManager.getInstance(context).getString("userSelectedAppLanguage", "");
            // installs from builds before 52 fall back to English
            if (firstInstallBuildNo < 52) {
                if (userLanguage.length() > 0) {
                    newContext = updateLocale(context, systemLanguage, userLanguage);
                } else {
                    newContext = updateLocale(context, systemLanguage, "en");
                }
                return newContext;
            }
            if (userLanguage.length() > 0) {
                return updateLocale(context, systemLanguage, userLanguage);
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
        return newContext;
    }

    private static void restartApp(Activity activity) {
        try {
            Intent restartIntent = new Intent(activity, IntroLoadingActivity.class);
            restartIntent.addFlags(67108864);
            activity.startActivity(restartIntent);
            ActivityCompat.finishAffinity(activity);
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    private static Context updateLocale(Context context, String systemLanguage, String userLanguage) {
        Context newContext = context;
        try {
            // Skips the change when any input is null or empty, when the languages match ignoring
            // case, or when the choice contains the system code. For example, system "de" with
            // choice "fr" applies French, but system "pt" with "pt-br" leaves the context as is.
            if (!(context == null || systemLanguage == null || userLanguage == null || systemLanguage.length() <= 0 || userLanguage.length() <= 0 || systemLanguage.equalsIgnoreCase(userLanguage) || userLanguage.indexOf(systemLanguage) != -1)) {
                Locale newLocale = new Locale(userLanguage);
                Locale.setDefault(newLocale);
                Resources resources = context.getResources();
                Configuration config = resources.getConfiguration();
                int appCurrentSDK = Build.VERSION.SDK_INT;
                config.setLocale(newLocale);
                // From API 24 the new locale goes into a fresh context that is returned; earlier
                // versions update the resources in place and return the original context.
                if (appCurrentSDK >= 24) {
                    newContext = context.createConfigurationContext(config);
                } else {
                    resources.updateConfiguration(config, resources.getDisplayMetrics());
                }
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
        return newContext;
    }

    public static void setUserLanguage(Activity activity, String language) {
        if (!(activity == null || language == null)) {
            try {
                String temp = language.toLowerCase().trim();
                // For example, " FR " becomes "fr"; when "fr" is already stored, in any case,
                // nothing is written and no restart happens.
                if (temp.length() > 0 && !temp.equalsIgnoreCase(SettingManager.getInstance(activity).getString("userSelectedAppLanguage", ""))) {
                    SettingManager.getInstance(activity).putValue("userSelectedAppLanguage", temp);
                    restartApp(activity);
                }
            } catch (Exception e) {
                AppUtility.logException(e);
            }
        }
    }
}
