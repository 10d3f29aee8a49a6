/*
 * Keeps app settings in an in-memory map with upper-cased keys and persists them to
 * SharedPreferences, with encoded key names and values encrypted under a per-device key.
 * Construction runs in a fixed order: read or create the device key, migrate data from older
 * stores into the current store, load that store into the cache, then write first-run defaults.
 * Reads go only to the cache. putValue updates the cache and counts pending writes; flushes run on
 * one background thread and write a snapshot of the whole cache. One static instance is shared,
 * created by whichever getInstance call first supplies a context.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SettingManager {
    private String legacyPrefsNameA = "3927475935";      // old shared prefs (uses the static cipher key)
    private String securePrefsName = "4038586046";       // encrypted shared prefs storage
    private String legacyPrefsNameB = "6250708268";      // intermediate shared prefs storage
    private String prefsName = "7361819379";             // current shared prefs (uses a per device cipher key)

    /**
     * Built in the constructor from a fixed prefix plus AppUtility.getSignatureHash; it encrypts
     * the device key and decodes the oldest store.
     */
    private String cipherKey = "";
    /**
     * Per-device key that encrypts every value in the current store; it must be set before
     * migration writes anything or the cache is loaded.
     */
    private String valueKey = "";
    private Context context;
    private SharedPreferences prefs = null;
    private static SettingManager instance;

    /**
     * Maps upper-cased key names to string values; loadCache replaces it during construction.
     */
    private ConcurrentHashMap cache = new ConcurrentHashMap();
    /**
     * Single-threaded, so flush tasks run one after another and never overlap.
     */
    private ExecutorService executor = null;
    /**
     * When true, writes are batched until ten are pending; when false, every change schedules a
     * flush.
     */
    private boolean immediateWrites = false;
    /**
     * Count of changes since the last flush began; flushCache resets it to zero.
     */
    private int pendingWrites = 0;
    /**
     * Stays set while a flush task is queued or running, so further requests do not queue another.
     */
    private boolean flushScheduled = false;

    public static boolean isInitialized() {
        return (instance != null);
    }

    private SettingManager(Context context, boolean immediateWrites) {
        this.context = context;
        // Combined below with the signature hash, so this key depends on what
        // AppUtility.getSignatureHash returns for this context.
        byte[] masterKey = new byte[]{'C', 'I', 'P', 'H', 'E', 'R', '_', 'K', 'E', 'Y', '_', 'P', 'H'};
        this.cipherKey = new String(masterKey) + AppUtility.getSignatureHash(this.context);

        // migrate old keys and values into the current shared prefs before loading the cache
        prefs = migrateLegacyPrefs(context);
        cache = loadCache(prefs);

        // Created after the cache is loaded and before applyDefaults, whose writes may already
        // schedule flushes.
        executor = Executors.newSingleThreadExecutor();
        applyDefaults(immediateWrites);
    }

    /**
     * Returns the per-device key, creating a random UUID on first run; returns "" when prefs is
     * null or anything throws.
     */
    private String getOrCreateDeviceKey(SharedPreferences prefs) {
        String deviceKey = "";
        if (prefs != null) {
            try {
                // The entry name is the encoded form of deviceSettingsKey in its original case,
                // which lets loadCache recognise and skip it.
                String keyname = AppUtility.obfuscateString("deviceSettingsKey", null);
                String existingDeviceKey = prefs.getString(keyname, "");
                if (existingDeviceKey.length() == 0) {
                    deviceKey = UUID.randomUUID().toString();
                    //have to use a direct editor for storing and not the putValue method because
                    //the keys are loaded into the cache after this point
                    SharedPreferences.Editor editor = prefs.edit();
                    //encrypt the device key with the static cipher
                    editor.putString(keyname, AppUtility.encrypt(this.cipherKey, deviceKey));
                    // commit writes synchronously, so the key is on disk before any value
                    // encrypted with it is stored.
                    editor.commit();
                } else {
                    deviceKey = AppUtility.decrypt(this.cipherKey, existingDeviceKey);
                }
            } catch (Exception ex) {
                AppUtility.logException(ex);
            }
        }
        return deviceKey;
    }

    /**
     * Reads the intermediate store's own key from a fixed entry and decrypts it with cipherKey.
     * Returns "" if the entry is missing or decryption throws, and migrateLegacyPrefs then skips
     * that store.
     */
    private String readEncodedKey(SharedPreferences prefs) {
        String key = "";
        if (prefs != null) {
            try {
                String encodedkey = prefs.getString("2igPvk70tA6lqsMGDSV_jFcJzjmabwZ6UbYD9J4n7hs=", "");
                if (encodedkey.length() > 0) {
                    key = AppUtility.decryptWithKey(this.cipherKey, encodedkey);
                }
            } catch (Exception ex) {
                AppUtility.logException(ex);
            }
        }
        return key;
    }

    /**
     * On API 23 and later it opens the store through EncryptedSharedPreferences with a master key,
     * and returns it only if it already holds entries. Below API 23, when that store is empty, or
     * when anything throws, it returns a plain private preferences file of the same name instead.
     */
    private SharedPreferences openPreferences(Context context) {
        SharedPreferences returnVal = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // get or create the master key alias
                String masterKeyAlias = androidx.security.crypto.MasterKeys.getOrCreate(androidx.security.crypto.MasterKeys.AES256_GCM_SPEC);
                SharedPreferences encryptedPrefs = androidx.security.crypto.EncryptedSharedPreferences.create(
                        securePrefsName,
                        masterKeyAlias,
                        context,
                        androidx.security.crypto.EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        androidx.security.crypto.EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

                Map map = encryptedPrefs.getAll();
                if (map != null && map.size() != 0) {
                    returnVal = encryptedPrefs;
                }
            } else {
                returnVal = context.getSharedPreferences(securePrefsName, Context.MODE_PRIVATE);
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
        // Guarantees a non-null result, which migrateLegacyPrefs relies on when it calls getAll
        // directly.
        if (returnVal == null) {
            returnVal = context.getSharedPreferences(securePrefsName, Context.MODE_PRIVATE);
        }
        return returnVal;
    }

    /**
     * Creates the shared instance on the first call that has a context, in batched write mode;
     * later calls return the existing instance and ignore the context. Returns null when no
     * instance exists and the context is null.
     */
    public static SettingManager getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new SettingManager(context, true);
            AppUtility.logInfo("SettingManager", "new instance made");
        } else if (instance == null && context == null) {
            AppUtility.logInfo("SettingManager", "getInstance -> NO instance & NO context");
        }
        return instance;
    }

    /**
     * Works like getInstance but chooses the write mode; the argument takes effect only if this
     * call creates the instance.
     */
    public static SettingManager getInstanceWithWrites(Context context, boolean immediateWrites) {
        if (instance == null && context != null) {
            instance = new SettingManager(context, immediateWrites);
            AppUtility.logInfo("SettingManager", "new instance made 2");
        } else if (instance == null && context == null) {
            AppUtility.logInfo("SettingManager", "getInstance -> NO instance & NO context 2");
        }
        return instance;
    }

    /**
     * Returns the cached value for a key given in any case, or null when the key is absent or on
     * error.
     */
    private Object getRaw(String keyname) {
        Object value = null;
        try {
            if (hasKey(keyname)) {
                value = cache.get(keyname.toUpperCase(Locale.getDefault()));
            }
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Returns the current store after copying entries from at most one older store into it;
     * migration runs only while the current store lacks the hasConfig marker.
     */
    private SharedPreferences migrateLegacyPrefs(Context context) {
        // load the current device settings first (obfuscated keys, encrypted values)
        SharedPreferences currentPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Runs before the null check because every migration branch encrypts values with valueKey.
        this.valueKey = getOrCreateDeviceKey(currentPrefs);
        if (currentPrefs == null) {
            return null;
        }
        try {
            // if the "hasconfig" key has been set, migration has already taken place
            String hasConfig = currentPrefs.getString(AppUtility.obfuscateString("hasConfig".toUpperCase(Locale.getDefault()), null), "");
            if (hasConfig != null && hasConfig.length() > 0) {
                return currentPrefs;
            }
            // check the older shared prefs storage and copy from there first if present
            Map legacyEntriesA = context.getSharedPreferences(legacyPrefsNameA, Context.MODE_PRIVATE).getAll();
            if (legacyEntriesA != null && legacyEntriesA.size() > 0) {
                SharedPreferences.Editor editor = currentPrefs.edit();
                for (Object key : legacyEntriesA.entrySet()) {
                    if (((Map.Entry) key).getValue() != null && ((Map.Entry) key).getKey() != null) {
                        // keys were encrypted using the static cipher key
                        String keyname = AppUtility.decryptWithKey(this.cipherKey, (String) ((Map.Entry) key).getKey());
                        // values were encrypted using the static cipher key plus the keyname
                        String valuename = AppUtility.decryptWithKey(this.cipherKey + keyname, ((Map.Entry) key).getValue().toString());
                        // Entries whose key does not decode to a non-empty name are dropped.
                        if (keyname != null && keyname.length() > 0) {
                            // save to file using obfuscatestring for keys and encrypt for values
                            editor.putString(AppUtility.obfuscateString(keyname, null), AppUtility.encrypt(this.valueKey, valuename));
                        }
                    }
                }
                // commit is synchronous, so migrated entries are on disk before loadCache reads
                // the store.
                editor.commit();
            } else {
                // check the intermediate shared prefs storage next
                SharedPreferences prefB = context.getSharedPreferences(legacyPrefsNameB, Context.MODE_PRIVATE);
                Map legacyEntriesB = prefB.getAll();
                if (legacyEntriesB == null || legacyEntriesB.size() <= 0) {
                    Map refObfusstatedKeys = openPreferences(context).getAll();
                    // Requires more than two entries, so a store with one or two entries is not
                    // migrated.
                    if (refObfusstatedKeys != null && refObfusstatedKeys.size() > 2) {
                        SharedPreferences.Editor editor = currentPrefs.edit();
                        for (Object key : refObfusstatedKeys.entrySet()) {
                            // keys and values were obfuscated, so deobfuscate both
                            String keyname = AppUtility.deobfuscateString((String) ((Map.Entry) key).getKey(), null);
                            String valuename = AppUtility.deobfuscateString(((Map.Entry) key).getValue().toString(), null);
                            if (keyname != null && keyname.length() > 0) {
                                editor.putString(AppUtility.obfuscateString(keyname, null), AppUtility.encrypt(this.valueKey, valuename));
                            }
                        }
                        editor.commit();
                    }
                } else {
                    // Without a stored key this store cannot be decoded and is left unmigrated.
                    String storedKey = readEncodedKey(prefB);
                    if (storedKey.length() > 0) {
                        SharedPreferences.Editor editor = currentPrefs.edit();
                        for (Object key : legacyEntriesB.entrySet()) {
                            // this shared prefs storage had the keys encrypted using its stored key
                            String keyname = AppUtility.decryptWithKey(storedKey, (String) ((Map.Entry) key).getKey());
                            if (keyname != null && keyname.length() > 0) {
                                // the values from this storage were encrypted using the stored key + keyname
                                String valuename = AppUtility.decryptWithKey(storedKey + keyname, ((Map.Entry) key).getValue().toString());
                                if (valuename != null && valuename.length() > 0) {
                                    // save to file using obfuscatestring for keys and encrypt for values
                                    editor.putString(AppUtility.obfuscateString(keyname, null), AppUtility.encrypt(this.valueKey, valuename));
                                }
                            }
                        }
                        editor.commit();
                    }
                }
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
        return currentPrefs;
    }

    /**
     * Stores the write mode first so the putValue calls below flush under it. The default block
     * runs only while the cache has no true hasConfig value, and hasConfig is its first write.
     */
    private void applyDefaults(boolean immediateWrites) {
        this.immediateWrites = immediateWrites;
        if (!getBoolean("hasConfig", false)) {
            putValue("hasConfig", String.valueOf("true"));
            putValue("firstInstallBuildNo", String.valueOf(AppUtility.getVersionCode(context)));
            putValue("firstInstallDate", String.valueOf(new Date().getTime()));
            AppUtility.setAnalyticsProperty(context, "firstInstallBuildNo", String.valueOf(AppUtility.getVersionCode(context)));
            AppUtility.setAnalyticsProperty(context, "installation_date",
                    DateFormat.getDateInstance(DateFormat.SHORT, Locale.UK).format(new Date().getTime()));
            putValue("isInGameVibrationEffectsOn", String.valueOf("false"));
            putValue("board_background_image_path", "assets/backgroundTiles/board_tile_1.jpg");
            //set the remaining global parameters
            putValue("enableFirstTemplatedTutorial", String.valueOf("true"));
            putValue("allowSpinnerView", String.valueOf("true"));
            putValue("isSpinnerViewEnabled", String.valueOf("false"));
            putValue("isInGameBackgroundMusicOn", String.valueOf("false"));
            putValue("showInterstitialAds", String.valueOf("true"));
            putValue("showInterstitialIcon", String.valueOf("false"));
            putValue("showRewardedAsInterstitial", String.valueOf("false"));
            putValue("allowPuzzleConfigND", String.valueOf("true"));
            putValue("allowPuzzleConfigNDTAG", String.valueOf("true"));
            putValue("allowExtraRewardsForMobile", String.valueOf("true"));
            putValue("allowBoardExtraHints", String.valueOf("true"));
            // Stored as "4" and read back with getInt.
            putValue("availablePieceLocationHints", String.valueOf(4));
            // elapsedRealtime counts from boot, so this value resets with each reboot.
            putValue("lastPieceLocHintsTopUpTime", String.valueOf(SystemClock.elapsedRealtime()));
        }
        // Only instances created in batched mode count a launch; one created with immediateWrites
        // false, as RemoteConfigManager requests, does not.
        if (this.immediateWrites) {
            // increment the app usage counter
            int previousCounter = getInt("appUsageCounter", 0);
            previousCounter = previousCounter + 1;
            putValue("appUsageCounter", String.valueOf(previousCounter));
            AppUtility.setAnalyticsProperty(context, "reward_notification", "V1");
            AppUtility.setAnalyticsProperty(context, "is_tablet_device", String.valueOf(AppUtility.isTablet(this.context)));
        }
    }

    /**
     * Decodes every stored entry into an upper-cased key and a decrypted value. Any exception
     * stops the load and returns the entries read so far, possibly none.
     */
    private ConcurrentHashMap loadCache(SharedPreferences prefs) {
        ConcurrentHashMap inMemorySettings = new ConcurrentHashMap();
        try {
            long startDate = new Date().getTime();
            Map storedEntries = prefs.getAll();
            if (storedEntries != null && storedEntries.size() > 0) {
                for (Object key : storedEntries.entrySet()) {
                    //deobfuscate the keys before storing in memory
                    String keyname = AppUtility.deobfuscateString((String) ((Map.Entry) key).getKey(), null);
                    keyname = keyname.toUpperCase(Locale.getDefault()); //store everything in the RAM as uppercase
                    // The device key entry is encrypted with cipherKey rather than valueKey, so it
                    // is kept out of the cache and flushCache never writes it back.
                    if (!keyname.equalsIgnoreCase("deviceSettingsKey")) {
                        String valuename = AppUtility.decrypt(this.valueKey, ((Map.Entry) key).getValue().toString());
                        //store the settings in keyname -> value order
                        inMemorySettings.put(keyname, valuename);
                    }
                }
            }
            long endDate = new Date().getTime();
            AppUtility.logDebug("SettingManager", "populateInMemoryList Diff: " + (endDate - startDate) + " size: " + inMemorySettings.size());
        } catch (Exception ex) {
        }
        return inMemorySettings;
    }

    /**
     * Runs on the executor: it writes every entry of the snapshot, not only the changed ones, then
     * commits synchronously on that thread.
     */
    private void flushCache(long startDate, HashMap map) {
        try {
            if (map.size() > 0) {
                // Captured for logging before the reset; changes made during the write count
                // toward the next flush.
                int numWrites = pendingWrites;
                pendingWrites = 0;
                SharedPreferences.Editor editor = this.prefs.edit();
                for (Object key : map.keySet()) {
                    editor.putString(AppUtility.obfuscateString((String) key, null), AppUtility.encrypt(this.valueKey, (String) map.get(key)));
                }
                long commitStart = new Date().getTime();
                editor.commit();
                map.clear();
                long endDate = new Date().getTime();
                long commitDiff = endDate - commitStart;
                long flushDiff = endDate - startDate;
                AppUtility.logInfo("SettingManager", "saveInMemoryList Diff: " + commitDiff + " size: " + numWrites + " flushDiff: " + flushDiff);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * With immediateWrites true, the ninth pending change returns false and the tenth returns
     * true; with immediateWrites false every change returns true. The key name is not used.
     */
    private boolean shouldFlush(String keyname) {
        boolean flush = (pendingWrites >= 10);
        flush = (flush || !this.immediateWrites);
        return flush;
    }

    /**
     * Does nothing when no writes are pending or a flush is already queued or running.
     */
    public void scheduleFlush() {
        try {
            if (pendingWrites > 0 && !flushScheduled) {
                final long startDate = new Date().getTime();
                flushScheduled = true;
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //Save setting changes to the store
                            flushCache(startDate, new HashMap(cache));
                            //now set the flush status back to false
                            flushScheduled = false;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception ex) {
        }
    }

    /**
     * After trimming, "true" or "1" in any case gives true. Any other stored text gives false
     * rather than the default, which is returned only for a missing key.
     */
    public boolean getBoolean(String keyname, boolean defaultValue) {
        boolean returnVal = defaultValue;
        try {
            Object value = getRaw(keyname);
            if (value != null) {
                returnVal = (value.toString().trim().toLowerCase(Locale.getDefault()).equals("true")
                        || value.toString().trim().toLowerCase(Locale.getDefault()).equals("1"));
            }
        } catch (Exception e) {
        }
        return returnVal;
    }

    public double getDouble(String keyname, double defaultValue) {
        double returnVal = defaultValue;
        try {
            Object value = getRaw(keyname);
            if (value != null) {
                returnVal = Double.parseDouble(value.toString());
            }
        } catch (Exception e) {
        }
        return returnVal;
    }

    public int getInt(String keyname, int defaultValue) {
        int returnVal = defaultValue;
        try {
            Object value = getRaw(keyname);
            if (value != null) {
                // Unparsable text falls back to the default through the caught exception, e.g.
                // "12" gives 12 while "12.0" or "abc" gives defaultValue; the double and long
                // getters behave the same way.
                returnVal = Integer.parseInt(value.toString());
            }
        } catch (Exception e) {
        }
        return returnVal;
    }

    public long getLong(String keyname, long defaultValue) {
        long returnVal = defaultValue;
        try {
            Object value = getRaw(keyname);
            if (value != null) {
                returnVal = Long.parseLong(value.toString());
            }
        } catch (Exception e) {
        }
        return returnVal;
    }

    public String getString(String keyname, String defaultValue) {
        String returnVal = defaultValue;
        try {
            Object value = getRaw(keyname);
            if (value != null) {
                returnVal = value.toString();
            }
        } catch (Exception e) {
        }
        return returnVal;
    }

    /**
     * Decrypts a fixed embedded string with a key joined from two fixed parts; returns "" if
     * decryption throws.
     */
    public String loadSealedPayload() {
        String returnVal = "";
        try {
            String masterKeyTemplate = new String(new byte[]{'P', 'A', 'Y', 'L', 'O', 'A', 'D', '_', 'K', 'E', 'Y', '_', 'P'});
            masterKeyTemplate += "PAYLOAD_SECRET_PLACEHOLDER";
            String payload = "WUxZjI0odF3et3PtnLhH_hPHiGslwNk_QPxR8K90wKojBOT6aJ_cz2qSbnLBn-odFC19_I85hRxWDiD_4oTNmjUTx3Op8EG-zNkz5oioCriMxEzEhdZAjGcq2E7KVYYr8yAGTZ6TZ7tTkYCqC0rZCw5MIJMat5_vBAW2hswsKBuQFZ4Sisy2Pja1037fBNuMWlhEzjxOcu5RnLv1TZj9OrACVQBWZT0c9yGIJI1NS1Lbx0FrO93h4RvogIaiHslCCLVRVk7AelspWJG7L-A5Ok4lHKNG1avolSdpweByC_hGMCpiKLelkTYWFEFVfrmtzMggmk_6MSixKqiXH_Wp1J-zkJZCpFGLumIiUjSWHkGjPaTy5e4ccxJhR0I9wCgPvZmiSTAEm_Pyo_Wc23NMZXJq_ooEVNawtPZMP545r3OOQBFJCYVOu8BFkMrUF2Zf5cqcuzFTjPG_zLf5kOUOlc7ljley2n0aZ358Fsb1hr0IMHLtfNU7jvVX6v3Ijrk11b7DzkH0sxtdF5nQ6WdA6A==";
            returnVal = AppUtility.decryptWithKey(masterKeyTemplate, payload);
        } catch (Exception ex) {
        }
        return returnVal;
    }

    /**
     * Upper-cases with the default locale, as putValue and loadCache do, so lookups ignore the
     * case of the name.
     */
    public boolean hasKey(String keyname) {
        //keys are always stored as uppercase in the cache
        keyname = keyname.toUpperCase(Locale.getDefault());
        return cache.containsKey(keyname);
    }

    /**
     * Affects only later shouldFlush decisions; pending writes are not flushed by this call.
     */
    public void setImmediateWrites(boolean immediateWrites) {
        this.immediateWrites = immediateWrites;
    }

    public void putValue(String keyname, String value) {
        try {
            //always get the previous key value from memory
            String previousValue = getString(keyname, "b9940ea0db9bc58ac5cf6fe1fe3e57cd1");
            //now check if the passed value is the same as the previous value
            if (!previousValue.equals(value)) {
                pendingWrites += 1;
                //always store the keyname as uppercase in memory
                keyname = keyname.toUpperCase(Locale.getDefault());
                // The cache is updated before any flush, so reads see the new value at once while
                // disk catches up on a later flush.
                this.cache.put(keyname, value);
                if (shouldFlush(keyname)) {
                    //Save setting changes to the store
                    scheduleFlush();
                }
            }
        } catch (Exception ex) {
        }
    }
}
