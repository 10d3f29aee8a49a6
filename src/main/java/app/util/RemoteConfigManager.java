/*
 * Pulls Firebase Remote Config values and copies them into SettingManager as strings, so a remote
 * parameter replaces the local setting of the same name, such as the flags PuzzleConfig reads.
 * initRemoteConfig applies fetch settings and in-app defaults, then starts fetchAndApply. On
 * success, fetchAndApply writes each key through putValue and then asks for a background flush.
 * Failures are logged and never reach the caller.
 */
package app.util;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.Set;

import tek.games.net.jigsawpuzzle.R;

public abstract class RemoteConfigManager {

    private static void fetchAndApply(final FirebaseRemoteConfig remoteConfig, final Activity activity) {
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(activity, new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        try {
                            if (task.isSuccessful()) {
                                AppUtility.logInfo("RemoteConfigManager", "Remote config data is successfully fetched");
                                Set<String> keys = remoteConfig.getKeysByPrefix(null);
                                if (keys != null && keys.size() > 0) {
                                    // With false, a SettingManager created here schedules a flush
                                    // on every changed key; an existing instance keeps its own
                                    // write mode.
                                    SettingManager settings = SettingManager.getInstanceWithWrites(activity, false);
                                    applyFetchedKeys(remoteConfig, keys, settings);
                                }
                                // flush the settings in the background
                                if (SettingManager.isInitialized()) {
                                    SettingManager.getInstance(activity).scheduleFlush();
                                }
                            } else {
                                AppUtility.logInfo("RemoteConfigManager", "Fetch Failed");
                            }
                        } catch (Exception e) {
                            AppUtility.logException(e);
                        }
                    }
                });

    }

    public static void initRemoteConfig(final Activity activity) {
        try {
            final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(3600L)
                    .build();

            remoteConfig.setConfigSettingsAsync(configSettings);
            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
            fetchAndApply(remoteConfig, activity);

        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    private static void applyFetchedKeys(final FirebaseRemoteConfig remoteConfig,
                                         Set<String> keys,
                                         SettingManager settings) {
        for (String remoteConfigParam : keys) {
            // Every value is stored in its string form and parsed later by the typed getters; a
            // value equal to the cached one is skipped by putValue.
            settings.putValue(remoteConfigParam, remoteConfig.getString(remoteConfigParam));
        }
    }
}
