package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayNewActivity;
import tek.games.net.jigsawpuzzle.ui.components.LabelSide;

public abstract class AppUtility {

    /**
     * In-memory text log built by recordLog and read back through getDiagnosticsLog. Once it grows
     * past 100000 characters, recordLog resets it to a single marker line.
     */
    private static String diagnosticsLog = "";

    /**
     * Tri-state caches for one-time checks: -1 means not computed yet, 0 false, 1 true. Each holds
     * for the life of the process, since nothing but a fresh process resets them.
     */
    private static int debugDeviceCache = -1;
    private static int chromebookCache = -1;
    private static int rewardedAsInterstitialCache = -1;
    private static int interstitialIconCache = -1;
    private static int newPlayActivityCache = -1;
    /**
     * Memoized by getPlayActivityClass on its first call and never recomputed afterwards.
     */
    private static Class playActivityClass;

    /**
     * Created lazily by logAnalyticsEvent or setAnalyticsProperty on the first call that passes a
     * non-null context; while it is null, analytics calls are skipped.
     */
    private static FirebaseAnalytics analytics;
    private static com.facebook.appevents.AppEventsLogger facebookLogger;


    // Swaps the "/images/" or "/thumbnails/" folder of the address for a size specific folder.
    // Local assets are only swapped when the sized asset exists.
    private static String replaceWithBestAsset(Context context, boolean isAssetRemote, boolean isThumbnailAsset, String assetAddress, int containerWidth, int containerHeight) {
        try {
            // The suffix is empty when the container is below every size band, and in that case
            // the address comes back unchanged.
            String assetSize = getAssetSizeSuffix(isThumbnailAsset, containerWidth, containerHeight);
            if (assetSize != null && assetSize.length() > 0) {
                // For example, ".../images/cat.jpg" with suffix "imagesLarge" becomes
                // ".../imagesLarge/cat.jpg"; only the first folder name matching the asset type is
                // replaced, and every occurrence of it is.
                String newAddress = assetAddress
                        .replace((isThumbnailAsset) ? "/thumbnails/" : "/images/", "/" + assetSize + "/");

                // Remote addresses are swapped without checking that the sized copy exists, while
                // local asset addresses are swapped only if assetOrFileExists finds the new path;
                // otherwise the original address is kept.
                if (((isAssetRemote) || (assetOrFileExists(context, newAddress)))) {
                    assetAddress = newAddress;
                    logInfo("BestAssetPerContainer", "getBestAssetPathForContainer -> isThumbnail: " +
                            isThumbnailAsset + " isRemote: " + isAssetRemote + " replaced by: " + assetSize);
                }
            }
        } catch (Exception ex) {
            logException(ex);
        }
        return assetAddress;
    }

    private static String getBestAssetPath(Context context, boolean isThumbnailAsset, String assetAddress, int containerWidth, int containerHeight) {
        try {
            if ((context != null) && (assetAddress != null)) {
                if (assetAddress.length() > 0) {
                    if (((containerWidth > 0) && (containerHeight > 0))) {
                        // The "/thumbnails/" test decides whether the address is a thumbnail; a
                        // thumbnail address requested as a full image, or the reverse, is rejected
                        // so the wrong size family is never applied.
                        boolean isThumbnailFile = (assetAddress.toLowerCase().indexOf("/thumbnails/") > -1);
                        if (isThumbnailFile == isThumbnailAsset) {
                            // Scheme matching ignores case, but the local asset prefixes must
                            // match exactly and sit at the very start of the address.
                            if ((assetAddress.toLowerCase().indexOf("http://") > -1) || (assetAddress.toLowerCase().indexOf("https://") > -1)) {
                                assetAddress = replaceWithBestAsset(context, true, isThumbnailAsset, assetAddress, containerWidth, containerHeight);
                            } else if ((assetAddress.indexOf("assets/") == 0) || (assetAddress.indexOf("file:///android_asset/") == 0)) {
                                assetAddress = replaceWithBestAsset(context, false, isThumbnailAsset, assetAddress, containerWidth, containerHeight);
                            } else {
                                // Addresses outside both families, such as files saved under app
                                // storage, are left as they are.
                                logInfo("BestAssetPerContainer", "getBestAssetPathForContainer -> skipping previously downloaded image");
                            }
                        } else {
                            logInfo("BestAssetPerContainer", "getBestAssetPathForContainer -> invalid asset type" + " assetAddress:" + assetAddress);
                        }
                    } else {
                        logInfo("BestAssetPerContainer", "getBestAssetPathForContainer -> invalid view size");
                    }
                } else {
                    logInfo("BestAssetPerContainer", "getBestAssetPathForContainer -> empty imageAddress");
                }
            } else {
                logInfo("BestAssetPerContainer", "getBestAssetPathForContainer -> null assetAddress or context");
            }
        } catch (Exception ex) {
            logException(ex);
        }
        return assetAddress;
    }

    /**
     * Maps a container size to a size folder name. Thumbnails are chosen by area against the
     * reference sizes scaled by 1.15, while full images are chosen by container height alone.
     * Exceptions are logged and give an empty suffix.
     */
    private static String getAssetSizeSuffix(boolean isThumbnailAsset, int containerWidth, int containerHeight) {
        String suffix = "";
        try {
            final int[] largeSize = new int[]{2140, 1440};
            final int[] xLargeSize = new int[]{2675, 1800};
            final int[] xxLargeSize = new int[]{3120, 2160};
            final int[] thumbLargeSize = new int[]{535, 360};
            final int[] thumbXLargeSize = new int[]{749, 504};
            double tolerance = 1.15;
            if (isThumbnailAsset) {
                // Thresholds: 749*504*1.15 = 434,120.4 pixels for "thumbnailsXLarge" and
                // 535*360*1.15 = 221,490 for "thumbnailsLarge"; a 500x500 container (250,000
                // pixels) therefore gets "thumbnailsLarge".
                if ((containerWidth * containerHeight) > ((thumbXLargeSize[0] * thumbXLargeSize[1]) * tolerance)) {
                    suffix = "thumbnailsXLarge";
                } else if ((containerWidth * containerHeight) > ((thumbLargeSize[0] * thumbLargeSize[1]) * tolerance)) {
                    suffix = "thumbnailsLarge";
                }
            } else {
                // Height limits are 2160*1.15 = 2484, 1800*1.15 = 2070 and 1440*1.15 = 1656; a
                // container 1700 pixels tall gets "imagesLarge", and one 1600 tall gets no suffix.
                if (containerHeight > (xxLargeSize[1] * tolerance)) {
                    suffix = "imagesXXLarge";
                } else if (containerHeight > (xLargeSize[1] * tolerance)) {
                    suffix = "imagesXLarge";
                } else if (containerHeight > (largeSize[1] * tolerance)) {
                    suffix = "imagesLarge";
                }
            }
        } catch (Exception ex) {
            logException(ex);
        }
        return suffix;
    }

    /**
     * Because isEuRegion answers true whenever no country code can be read, this also returns true
     * when the region is unknown.
     */
    public static boolean isUsOrEuRegion(Context context) {
        boolean isValid = (isUsRegion(context) || (isEuRegion(context)));
        return isValid;
    }

    /**
     * getCountryCode returns an upper-case code, and the comparison ignores case, so "US", "us"
     * and "USA" all match; an empty code gives false.
     */
    public static boolean isUsRegion(Context context) {
        boolean isValid = false;
        try {
            String[] regionIds = {"us", "usa"};
            String region = getCountryCode(context);
            if ((region != null) && (region.length() > 0)) {
                region = region.toLowerCase();
                for (int i = 0; i < regionIds.length; i++) {
                    if (region.equalsIgnoreCase(regionIds[i])) {
                        isValid = true;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            logException(ex);
        }
        return isValid;
    }

    /**
     * Starts from true, so a missing or empty country code counts as a match; only a known code
     * outside the list returns false.
     */
    public static boolean isEuRegion(Context context) {
        boolean isValid = true;
        try {
            String[] validRegions = {"at", "be", "bg", "hr", "cy", "cz", "dk", "ee", "fi", "fr", "de", "gr", "hu", "ie", "it", "lv", "lt", "lu", "mt", "nl", "pl", "pt", "ro", "sk", "si", "es", "se",
                    "is", "li", "no", "gb", "ch", "uk", "re", "gf", "gi", "gp", "gg", "im", "je", "mq", "yt", "bl", "mf", "pm"};
            String region = getCountryCode(context);
            if ((region != null) && (region.length() > 0)) {
                // Once a code is available the default flips to false and only a listed two-letter
                // code turns it back to true.
                isValid = false;
                region = region.toLowerCase();
                for (int i = 0; i < validRegions.length; i++) {
                    if (region.equalsIgnoreCase(validRegions[i])) {
                        isValid = true;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            logException(ex);
        }
        return isValid;
    }

    /**
     * Deletes plain files in the folder whose last-modified time is older than hoursToKeep hours;
     * subfolders are left alone. A maxToDelete of zero or less means no limit.
     */
    public static void deleteOldFiles(String folder, long hoursToKeep, int maxToDelete) {
        Date today = new Date();
        // hoursToKeep is a long, so the product is computed in long arithmetic; 48 hours gives a
        // cutoff 172,800,000 ms before now.
        long dateLimit = (today.getTime() - (hoursToKeep * 60 * 60 * 1000));

        File dir = new File(folder);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            int deletedCounter = 0;
            for (int i = 0; i < files.length; i++) {
                if ((files[i].isFile()) && (files[i].lastModified() < dateLimit)) {
                    files[i].delete();
                    logInfo("Utility", "deleteOldFilesFromFolder: " + files[i].getPath());
                    // The loop stops once the counter exceeds maxToDelete, so with maxToDelete 3
                    // it stops right after the fourth deletion.
                    if (maxToDelete > 0) {
                        deletedCounter += 1;
                        if (deletedCounter > maxToDelete) {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Chooses a full-image path sized for the play area rather than the whole display: the first
     * two entries of getLayoutSizes are the canvas width and height.
     */
    public static String getBestImagePath(Context context, String imageAddress) {
        try {
            if (context != null) {
                // getLayoutSizes feeds computeLayoutInsets with {0, 0}, so the size comes from the
                // display and the theme dimension rather than from any window size.
                int[] layoutSizes = getLayoutSizes(context);
                imageAddress = getBestAssetPath(context, false, imageAddress, layoutSizes[0], layoutSizes[1]);
            } else {
                logInfo("BestAssetPerContainer", "getBestImagePathByScreenSize -> null context");
            }
        } catch (Exception ex) {
            logException(ex);
        }
        return imageAddress;
    }

    /**
     * Thin wrapper that sends the caller's container size to getBestAssetPath with the thumbnail
     * flag set; a null context returns the address unchanged.
     */
    public static String getBestThumbnailPath(Context context, String thumbnailAddress, int containerWidth, int containerHeight) {
        try {
            if (context != null) {
                thumbnailAddress = getBestAssetPath(context, true, thumbnailAddress, containerWidth, containerHeight);
            } else {
                logInfo("BestAssetPerContainer", "getBestThumbnailPathByContainerSize -> null context");
            }
        } catch (Exception ex) {
            logException(ex);
        }
        return thumbnailAddress;
    }

    /**
     * Recursively removes a file or a whole folder tree. Null, empty or missing paths do nothing,
     * and delete results are not checked.
     */
    public static void deleteFileOrFolder(String filePath) {
        if ((filePath != null) && (filePath.length() > 0)) {
            File targetFile = new File(filePath);
            if (targetFile.exists()) {
                // Children are removed first because a directory can only be deleted once it is
                // empty.
                if (targetFile.isDirectory()) {
                    File[] fileSet = targetFile.listFiles();
                    for (File file : fileSet) {
                        deleteFileOrFolder(file.toString());
                    }
                }
                targetFile.delete();
                logInfo("Utility", "deleteFolderOrFile: " + filePath);
            }
        }
    }

    /**
     * Reverses encrypt: the Base64 URL-safe input must hold the fixed header from getKeyBytes, a
     * one-byte IV length, the IV, a one-byte salt length, the salt, then AES/CBC/PKCS5 ciphertext.
     * Any mismatch or failure returns an empty string, which decryptWithKey treats as the signal
     * to try its other format.
     */
    public static String decrypt(String key, String inputString) {
        String outputString = "";
        try {
            if ((inputString != null) && (inputString.length() > 0)) {
                byte[] encryptedData = Base64.decode(inputString, Base64.URL_SAFE
                        | Base64.NO_WRAP);
                byte[] keyBytes = getKeyBytes();
                // Requires more than header length plus 30 bytes, that is at least 41 bytes, and a
                // matching first byte before doing more work; real output from encrypt is at least
                // 52 bytes.
                if ((encryptedData.length > (keyBytes.length + 30)) && (encryptedData[0] == keyBytes[0])) {
                    int bufferIndexer = 0;
                    byte[] readKey = new byte[keyBytes.length];
                    System.arraycopy(encryptedData, bufferIndexer, readKey, 0, keyBytes.length);
                    bufferIndexer += keyBytes.length;
                    // Full header comparison; on the first differing byte an empty string is
                    // returned immediately.
                    for (int i = 0; i < readKey.length; i++) {
                        if (readKey[i] != keyBytes[i]) {
                            return outputString;
                        }
                    }

                    // get iv length and iv array
                    int ivLength = (encryptedData[bufferIndexer] & 0xff);
                    bufferIndexer += 1;
                    // The length bytes are read unsigned, so they range from 0 to 255; a length
                    // that runs past the buffer makes arraycopy throw, which is caught and logged
                    // and leaves the empty result.
                    byte[] iv = new byte[ivLength];
                    System.arraycopy(encryptedData, bufferIndexer, iv, 0, iv.length);
                    bufferIndexer += iv.length;

                    // get salt length and salt array
                    int saltLength = (encryptedData[bufferIndexer] & 0xff);
                    bufferIndexer += 1;
                    byte[] salt = new byte[saltLength];
                    System.arraycopy(encryptedData, bufferIndexer, salt, 0, salt.length);
                    bufferIndexer += salt.length;

                    // get ciphered text array
                    byte[] cipheredBytes = new byte[encryptedData.length - bufferIndexer];
                    System.arraycopy(encryptedData, bufferIndexer, cipheredBytes, 0, cipheredBytes.length);

                    // The key text is the salt, the caller's key, then the salt three more times,
                    // rebuilt exactly as encrypt builds it so both sides derive the same bytes.
                    String keyStorage = (new String(salt) + key + new String(salt) + new String(salt) + new String(salt));
                    byte[] keyBuffer = new byte[32];
                    // Only the first 32 UTF-8 bytes are kept, which makes the AES key 256 bits
                    // long whatever the variable name says.
                    System.arraycopy(keyStorage.getBytes("UTF-8"), 0, keyBuffer, 0, keyBuffer.length);

                    Cipher cipherObject = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    SecretKeySpec key128AES = new SecretKeySpec(keyBuffer, "AES");
                    IvParameterSpec ivPAram = new IvParameterSpec(iv);
                    cipherObject.init(Cipher.DECRYPT_MODE, key128AES, ivPAram);

                    // A wrong key or damaged data usually fails the padding check here and throws,
                    // ending in an empty result.
                    byte[] decryptedBytes = cipherObject.doFinal(cipheredBytes);
                    outputString = new String(decryptedBytes, "UTF-8");
                }
            }
        } catch (Exception ex) {
            logException(ex);
        }
        return outputString;
    }

    /**
     * Base64-encodes the input after a byte substitution: each byte is replaced through the
     * decoded key table and then XORed with 0xDE. Any failure, including a null input, returns an
     * empty string without logging.
     */
    public static String obfuscateString(String inputString, String key) {
        String encoded = "";
        try {
            byte[] keyBytes = null;
            // With a null or empty key, xorBytes only applies the 0xDE XOR; for example 'A' (0x41)
            // becomes 0x9F.
            if ((key != null) && (key.length() > 0)) {
                keyBytes = Base64.decode(key, Base64.URL_SAFE
                        | Base64.NO_WRAP);
            }

            byte[] xoredBytes = xorBytes(inputString.getBytes("UTF-8"), keyBytes);
            encoded = Base64.encodeToString(xoredBytes, Base64.URL_SAFE
                    | Base64.NO_WRAP);

        } catch (Exception ex) {
        }
        return encoded;
    }

    /**
     * Reads data in either of two formats: first the headered format of decrypt, then, if that
     * yields nothing, plain Base64 ciphertext decrypted with a key padded and cut to 32 bytes and
     * the fixed IV below.
     */
    public static String decryptWithKey(String key, String inputString) {
        String outputString = "";
        try {
            if ((inputString != null) && (inputString.length() > 0)) {
                outputString = decrypt(key, inputString);

                Cipher cipherObject;
                int criticalKeySize = 32;
                // An empty result from decrypt means the input did not carry the header, failed to
                // decrypt, or decrypted to empty text.
                if (outputString.length() == 0) {
                    String keyBuilder = key;
                    // Keys shorter than 16 characters get the padding string appended; longer keys
                    // are used as given.
                    if (keyBuilder.length() < (criticalKeySize / 2)) {
                        // add padding
                        keyBuilder += "PLACEHOLDER_PAD";
                    }
                    cipherObject = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    byte[] keyBuffer = new byte[criticalKeySize];
                    byte[] ivBytes = new byte[]{108, 86, 33, 10, 52, 65, 117, 47, 126, 105, 108, 101, 117, 37, 58, 103};
                    byte[] keyBytes = keyBuilder.getBytes("UTF-8");
                    int keyCopyLength = keyBytes.length;
                    // Key bytes beyond 32 are dropped, and when the key is shorter the remaining
                    // buffer bytes keep their initial zero value.
                    if (keyCopyLength > keyBuffer.length) {
                        keyCopyLength = keyBuffer.length;
                    }

                    System.arraycopy(keyBytes, 0, keyBuffer, 0, keyCopyLength);
                    SecretKeySpec key256AES = new SecretKeySpec(keyBuffer, "AES");
                    IvParameterSpec ivPAram = new IvParameterSpec(ivBytes);
                    cipherObject.init(Cipher.DECRYPT_MODE, key256AES, ivPAram);

                    // In this format the whole input is ciphertext, with no header, IV or salt
                    // inside it.
                    byte[] encoded = Base64.decode(inputString, Base64.URL_SAFE
                            | Base64.NO_WRAP);
                    byte[] decryptedBytes = cipherObject.doFinal(encoded);
                    outputString = new String(decryptedBytes, "UTF-8");
                }
            }
        } catch (Exception ex) {
        }
        // Any exception, including a wrong key, leaves an empty string and is not logged.
        return outputString;
    }

    /**
     * Produces the headered format that decrypt reads. Null or empty input returns an empty
     * string, and failures are logged and also give an empty string.
     */
    public static String encrypt(String key, String inputString) {
        String encoded = "";
        try {
            if ((inputString != null) && (inputString.length() > 0)) {
                byte[] packageBytes = inputString.getBytes("UTF-8");
                byte[] sigBytes = getKeyBytes();
                // A fresh random 16-byte IV and 8-byte salt are drawn on every call, so the same
                // text and key encrypt to a different string each time.
                byte[] ivBytes = randomBytes(16);
                byte[] saltBytes = randomBytes(8);

                String keyStorage = (new String(saltBytes) + key + new String(saltBytes) + new String(saltBytes) + new String(saltBytes));
                byte[] keyBuffer = new byte[32];
                System.arraycopy(keyStorage.getBytes("UTF-8"), 0, keyBuffer, 0, keyBuffer.length);
                Cipher cipherObject = Cipher.getInstance("AES/CBC/PKCS5Padding");
                SecretKeySpec key128AES = new SecretKeySpec(keyBuffer, "AES");
                IvParameterSpec ivPAram = new IvParameterSpec(ivBytes);
                cipherObject.init(Cipher.ENCRYPT_MODE, key128AES, ivPAram);

                byte[] cipheredBytes = cipherObject.doFinal(packageBytes);
                // Total size is 10 header bytes, 1, 16 IV bytes, 1, 8 salt bytes, then the
                // ciphertext; encrypting "hello" pads to 16 bytes of ciphertext, giving 52 bytes
                // and 72 Base64 characters.
                ByteBuffer bbudffer = ByteBuffer.allocate(sigBytes.length + 1 + ivBytes.length + 1 + saltBytes.length + cipheredBytes.length);
                bbudffer.put(sigBytes);
                // Single length bytes limit the IV and salt to 255 bytes each, which the 16 and 8
                // used here fit.
                bbudffer.put(new byte[]{(byte) ivBytes.length});
                bbudffer.put(ivBytes);
                bbudffer.put(new byte[]{(byte) saltBytes.length});
                bbudffer.put(saltBytes);
                bbudffer.put(cipheredBytes);
                byte[] concatenated = bbudffer.array();
                encoded = Base64.encodeToString(concatenated, Base64.URL_SAFE
                        | Base64.NO_WRAP);
            }
        } catch (Exception ex) {
            logException(ex);
        }
        return encoded;
    }

    public static String encryptData(String key, String inputString) {
        // Same output as encrypt; it exists only as a second public name.
        String outputString = encrypt(key, inputString);
        return outputString;
    }

    /**
     * Appends one timestamped line to diagnosticsLog and mirrors it to Crashlytics. Null code, tag
     * or message drops the entry. Any failure while logging clears the whole in-memory log instead
     * of propagating.
     */
    public static void recordLog(String logCode, String tag, String message, Exception innerException) {
        if (isLoggingEnabled()) {
            if ((logCode != null) && (tag != null) && (message != null)) {
                try {
                    int maxLogSize = 100000;
                    // Memory cap: once the log passes 100000 characters it is emptied and
                    // restarted with a marker line before the new entry is added.
                    if (diagnosticsLog.length() > maxLogSize) {
                        clearDiagnostics();
                        diagnosticsLog = "clearDiagnostics\n";
                    }
                    int messageSize = 150;
                    // Long messages are cut to 145 characters plus "....", so a 200-character
                    // message is stored as 149 characters.
                    if (message.length() > messageSize) {
                        message = message.substring(0, messageSize - 5) + "....";
                    }
                    Date date = new Date();
                    DateFormat dateFormat = DateFormat.getDateTimeInstance();
                    String logString = dateFormat.format(date) + " | type:" + logCode + " | tag:" + tag + " | msg:" + message;
                    diagnosticsLog += logString + "\n";

                    // "iLog" and "aLog" stay local only; "eLog" is reported as a non-fatal
                    // exception, using the passed exception when there is one; any other code,
                    // such as "dLog", becomes a Crashlytics breadcrumb.
                    if (!logCode.equalsIgnoreCase("iLog") && !logCode.equalsIgnoreCase("aLog")) {
                        if (logCode.equalsIgnoreCase("eLog")) {
                            if (innerException != null) {
                                FirebaseCrashlytics.getInstance().log(logString);
                                FirebaseCrashlytics.getInstance().recordException(innerException);
                            } else {
                                FirebaseCrashlytics.getInstance().recordException(new Exception(logString));
                            }
                        } else {
                            FirebaseCrashlytics.getInstance().log(logString);
                        }
                    }
                } catch (Exception ex) {
                    clearDiagnostics();
                }
            }
        }
    }

    /**
     * Sends the event to Firebase Analytics and copies it into the diagnostics log as an "aLog"
     * entry. A null context is tolerated once an instance exists from an earlier call.
     */
    public static void logAnalyticsEvent(Context context, String eventName, Bundle eventTags) {
        try {
            if ((analytics == null) && (context != null)) {
                analytics = FirebaseAnalytics.getInstance(context);
            }

            if (analytics != null) {
                analytics.logEvent(eventName, eventTags);
            }

            if ((facebookLogger == null) && (context != null)) {
                facebookLogger = com.facebook.appevents.AppEventsLogger.newLogger(context);
            }
            // eventTags must be non-null; a null bundle throws here, which is caught and logged
            // after the analytics call has already run.
            recordLog("aLog", eventName, eventTags.toString(), null);

            if (isDebugDevice()) Log.d(eventName, eventTags.toString());
        } catch (Exception ex) {
            logException(ex);
        }
    }

    /**
     * Sets a Firebase user property, creating the analytics instance on first use; with no
     * instance and a null context the call is skipped.
     */
    public static void setAnalyticsProperty(Context context, String propertyName, String propertyValue) {
        try {
            if ((analytics == null) && (context != null)) {
                analytics = FirebaseAnalytics.getInstance(context);
            }

            if (analytics != null) {
                analytics.setUserProperty(propertyName, propertyValue);
            }
        } catch (Exception ex) {
            logException(ex);
        }
    }

    /**
     * Returns true only on API 27 and above when the heap headroom in megabytes is greater than
     * the limit; older devices always get false.
     */
    public static boolean isMemoryAvailableMoreThan(int memoryLimitInMb) {
        boolean result = false;
        try {
            if (Build.VERSION.SDK_INT >= 27) {
                Runtime runtime = Runtime.getRuntime();
                // Headroom is maxMemory minus the heap already in use (totalMemory minus
                // freeMemory); for example 256 MB max with 100 MB total and 20 MB free gives 176
                // MB.
                long usedMemSize = (runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())) / (1024L * 1024L);
                result = (usedMemSize > memoryLimitInMb);
                if (result) logDebug("Utility", "isAvailableMemoryMoreThan -> " + result + " " + usedMemSize);
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Reads the "showInterstitialIcon" setting, defaulting to true. Before SettingManager is
     * initialized it returns true without caching, so the real value is picked up on a later call.
     */
    public static boolean shouldShowInterstitialIcon() {
        boolean shouldShow = true;
        if (interstitialIconCache == -1) {
            if (SettingManager.isInitialized()) {
                shouldShow = (SettingManager.getInstance(null).getBoolean("showInterstitialIcon", true));
                interstitialIconCache = (shouldShow) ? 1 : 0;
            }
        } else {
            shouldShow = (interstitialIconCache != 0);
        }
        return shouldShow;
    }

    /**
     * Hashes a fixed prefix, the version code and the package name with SHA-1 and Base64-encodes
     * the 20-byte digest URL-safe without line wrapping, giving 28 characters including one '='
     * padding sign.
     */
    public static String sha1Signature(String versionCode, String packageName) {
        String result = "";
        try {

            byte[] codeBytes = "PLACEHOLDER_PAD".getBytes();
            String code = new String(codeBytes) + "SALT_PLACEHOLDER";

            String input = code + versionCode + packageName;
            byte[] bytes = input.getBytes("UTF-8");
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(bytes, 0, bytes.length);
            bytes = digest.digest();

            result = Base64.encodeToString(bytes, Base64.URL_SAFE
                    | Base64.NO_WRAP);
        } catch (Exception ex) {
            logException(ex);
        }

        return result;
    }

    // header that marks the output of encrypt()
    private static byte[] getKeyBytes() {
        // A new array is built on each call, and both encrypt and decrypt depend on its length of
        // 10 for the header size.
        return new byte[]{10, 22, 67, 35, 72, 32, 51, 41, 39, 31};
    }

    /**
     * Copies the input and transforms each byte through xorByteWithKey, so the caller's array is
     * never changed. A null array gives null.
     */
    public static byte[] xorBytes(byte[] array, byte[] key) {
        byte[] encodedArray = null;
        try {
            if (array != null) {
                encodedArray = array.clone();
                for (int i = 0; i < encodedArray.length; i++) {
                    encodedArray[i] = xorByteWithKey(encodedArray[i], key);
                }
            }
        } catch (Exception ex) {
            logException(ex);
        }
        return encodedArray;
    }

    /**
     * Mirror of xorBytes using unxorByteWithKey on a copy; a null array gives null.
     */
    public static byte[] unxorBytes(byte[] encodedArray, byte[] key) {
        byte[] array = null;
        try {
            if (encodedArray != null) {
                array = encodedArray.clone();
                for (int i = 0; i < array.length; i++) {
                    array[i] = unxorByteWithKey(array[i], key);
                }
            }
        } catch (Exception ex) {
            logException(ex);
        }
        return array;
    }

    /**
     * With a key, the unsigned value of the byte indexes the key table, so the key must hold at
     * least 256 bytes; the looked-up byte is then XORed with 0xDE.
     */
    private static byte xorByteWithKey(byte b, byte[] key) {
        int keyIndex = b;
        if (key != null) {
            // Java bytes are signed, so -1 becomes 255 before it is used as an index.
            if (keyIndex < 0) keyIndex += 256;
            keyIndex = key[keyIndex];
        }

        b = (byte) ((byte) keyIndex ^ 0xde);
        return b;
    }

    /**
     * Applies the steps of xorByteWithKey in reverse order: XOR with 0xDE first, then the table
     * lookup. Without a key the round trip is exact; with a key it only restores the data if this
     * table maps each byte back to its original value.
     */
    private static byte unxorByteWithKey(byte b, byte[] key) {
        b = (byte) (b ^ 0xde);

        if (key != null) {
            int keyIndex = b;
            if (keyIndex < 0) keyIndex += 256;
            b = key[keyIndex];
        }

        return (byte) b;
    }

    /**
     * Decodes the Base64 URL-safe text, reverses the substitution through unxorBytes and reads
     * UTF-8. Any failure, such as bad Base64 or a null input, returns an empty string silently.
     */
    public static String deobfuscateString(String inputString, String key) {
        String decoded = "";
        try {
            byte[] keyBytes = null;
            if ((key != null) && (key.length() > 0)) {
                keyBytes = Base64.decode(key, Base64.URL_SAFE
                        | Base64.NO_WRAP);
            }

            byte[] encryptedBytes = Base64.decode(inputString, Base64.URL_SAFE
                    | Base64.NO_WRAP);
            byte[] decryptedBytes = unxorBytes(encryptedBytes, keyBytes);
            decoded = new String(decryptedBytes, "UTF-8");
        } catch (Exception ex) {
        }
        return decoded;
    }

    /**
     * Uses SecureRandom, which encrypt needs so that IV and salt values cannot be predicted.
     */
    private static byte[] randomBytes(int length) {
        SecureRandom random = new SecureRandom();
        byte b[] = new byte[length];
        random.nextBytes(b);
        return b;
    }

    /**
     * Returns a copy of the image whose transparency follows a vertical gradient from startColor
     * at the top to endColor at the bottom. Null or recycled input gives null.
     */
    public static Bitmap applyFadeMask(Bitmap sourceImage, int startColor, int endColor) {
        if ((sourceImage != null) && (!sourceImage.isRecycled())) {
            Bitmap resultImage = Bitmap.createBitmap(sourceImage.getWidth(), sourceImage.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultImage);
            // Draw the first image
            canvas.drawBitmap(sourceImage, 0, 0, null);
            Paint maskPaint = new Paint();
            // DST_IN keeps the already drawn pixels and multiplies them by the gradient's alpha,
            // so only the alpha of the two colors matters, not their RGB values.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            Shader mShader = new LinearGradient(
                    0, // x0
                    0, // y0
                    0, // x1
                    sourceImage.getHeight(), // y1
                    startColor,
                    endColor,
                    Shader.TileMode.CLAMP);
            maskPaint.setShader(mShader);
            // Draw mask
            canvas.drawRect(0, 0, sourceImage.getWidth(), sourceImage.getHeight(), maskPaint);
            // The source is recycled here, so callers must use only the returned bitmap.
            sourceImage.recycle();
            return resultImage;
        } else {
            return null;
        }
    }

    /**
     * Saves the bitmap as a JPEG of about 500 KB or less into a pictures folder named after the
     * app and returns its MediaStore Uri, or null on any failure.
     */
    public static Uri saveBitmapToGallery(Context context, Bitmap bitmap, String fileName) {
        Uri uri = null;
        try {
            // From API 29 the file is created through MediaStore with RELATIVE_PATH, so no direct
            // file path is used; older versions write the file themselves and then register it.
            if (Build.VERSION.SDK_INT >= 29) {
                String qrPath = Environment.DIRECTORY_PICTURES + File.separator + context.getResources().getString(R.string.app_name);
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.Images.Media.TITLE, fileName);
                contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                contentValues.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
                contentValues.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, qrPath);

                ContentResolver contentResolver = context.getContentResolver();
                Uri insertedUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                if (insertedUri != null) {
                    OutputStream imageOutput = contentResolver.openOutputStream(insertedUri);
                    // The Uri is returned only when compression succeeds; if it fails, the
                    // inserted MediaStore row is left in place and null is returned.
                    if ((imageOutput != null) && (compressBitmapToLimit(bitmap, imageOutput, 500))) {
                        uri = insertedUri;
                    }
                }
            } else {
                // Pre-API 29 path: the folder sits at the root of external storage and ensureFile
                // creates it when missing.
                String imageFolder = Environment.getExternalStorageDirectory().toString() + "/" + context.getResources().getString(R.string.app_name);
                ensureFile(imageFolder);
                String imagePath = imageFolder + "/" + fileName;
                boolean success = saveBitmapToFile(bitmap, imagePath, 500);
                if (success) {
                    ContentValues image = new ContentValues();
                    image.put(MediaStore.Images.Media.TITLE, fileName);
                    image.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                    image.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
                    image.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                    image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    // The DATA column points MediaStore at the file that was just written, which
                    // is how these older versions index it.
                    image.put(MediaStore.Images.Media.DATA, imagePath);
                    uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
                }

            }
        } catch (Exception ex) {
            logException(ex);
        }
        return uri;
    }

    // lowers the JPEG quality step by step until the estimated size fits limitSize (KB)
    private static boolean compressBitmapToLimit(Bitmap bitmap, OutputStream outputStream, int limitSize) {
        boolean saved = false;
        try {
            // Quality goes 90, 85, 80, then 75: for example 600 KB at 90, 520 KB at 85 and 480 KB
            // at 80 stops at 80 because 480 fits a 500 KB limit.
            long bitmapSize = getJpegSizeKb(bitmap, 90);
            int compressionLevel = 90;
            if (bitmapSize > limitSize) {
                compressionLevel = 85;
                bitmapSize = getJpegSizeKb(bitmap, compressionLevel);
                if (bitmapSize > limitSize) {
                    compressionLevel = 80;
                    bitmapSize = getJpegSizeKb(bitmap, compressionLevel);
                    if (bitmapSize > limitSize) {
                        // Quality 75 is used without measuring, so the saved file can still exceed
                        // the limit.
                        compressionLevel = 75;
                    }
                }
            }

            // The stream is flushed and closed here, so callers must not close or reuse it; an
            // exception returns false without logging.
            saved = bitmap.compress(Bitmap.CompressFormat.JPEG, compressionLevel, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (Exception ex) {
        }
        return saved;
    }

    /**
     * Replaces any existing file at the path, creating missing folders through ensureFile, and
     * returns whether the JPEG was written.
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, String path, int limitSize) {
        boolean saved = false;
        try {
            deleteFileOrFolder(path);

            File desinationFile = ensureFile(path);
            OutputStream outputStream = new FileOutputStream(desinationFile);

            saved = compressBitmapToLimit(bitmap, outputStream, limitSize);
        } catch (Exception ex) {

        }
        return saved;
    }

    /**
     * Measures a JPEG by compressing the whole bitmap into memory, so each call costs a full
     * encode.
     */
    public static long getJpegSizeKb(Bitmap bitmap, int compressionRatio) {
        long size = 0;
        try {
            // This rough pixel-based figure is kept only if compression throws; otherwise it is
            // overwritten by the measured size.
            size = bitmap.getWidth() * bitmap.getHeight() / 1024;
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, compressionRatio, buf);
            // Integer division truncates, so 1500 bytes reports 1 KB.
            size = buf.size() / 1024;
            buf.close();
        } catch (Exception e) {
        }
        return size;
    }

    /**
     * Overwrites the file with the content in the platform default charset, creating missing
     * folders first; IO errors propagate to the caller.
     */
    public static void writeTextFile(String filePath, String content) throws IOException {
        File targetFile = ensureFile(filePath);

        FileOutputStream fOut = new FileOutputStream(targetFile, false);

        OutputStreamWriter myOutWriter =
                new OutputStreamWriter(fOut);

        myOutWriter.append(content);

        myOutWriter.close();

        fOut.close();
    }

    /**
     * Only the in-memory text is cleared; entries already sent to Crashlytics are unaffected.
     */
    public static void clearDiagnostics() {
        diagnosticsLog = "";
    }

    /**
     * Writes to Logcat only on a debug device, but always records a "dLog" entry, which recordLog
     * forwards to Crashlytics as a breadcrumb.
     */
    public static void logDebug(String tag, String message) {
        if (isDebugDevice()) android.util.Log.d("myLog " + tag, message);
        recordLog("dLog", tag, message, null);

    }

    /**
     * Same as logDebug but recorded as "iLog", which stays in the local log and is not sent to
     * Crashlytics.
     */
    public static void logInfo(String tag, String message) {
        if (isDebugDevice()) android.util.Log.i("myLog " + tag, message);
        recordLog("iLog", tag, message, null);
    }

    /**
     * Recorded as "eLog", so recordLog reports a non-fatal Crashlytics exception, using
     * innerException when it is given.
     */
    public static void logError(String tag, String message, Exception innerException) {
        if (isDebugDevice()) android.util.Log.e("myLog " + tag, message);
        recordLog("eLog", tag, message, innerException);
    }

    /**
     * Builds "message -> toString" for the exception, logs it through logDebug with the caller's
     * file, method and line, reports it to Crashlytics and returns the text; the result is "NA"
     * for a null exception or when both parts are empty.
     */
    public static String logException(Exception ex) {
        String message = "NA";
        try {
            if (ex != null) {
                String baseMessage = "";
                String detailedMessage = "";
                if (ex.getMessage() != null) {
                    baseMessage = ex.getMessage();
                }
                if (ex.toString() != null) {
                    detailedMessage = ex.toString();
                }
                int msgSize = (baseMessage.length() + detailedMessage.length());
                // The stack lookup and logDebug run only when there is text to log; the
                // Crashlytics report below runs either way.
                if (msgSize > 0) {
                    message = baseMessage + " -> " + detailedMessage;
                    StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
                    // the frame of the method that caught the exception
                    int execLevel = 3;
                    logDebug(stackTraceElements[execLevel].getFileName(), stackTraceElements[execLevel].getMethodName() + " #" + String.valueOf(stackTraceElements[execLevel].getLineNumber()) + " -> " + message);
                }
            }
            // Any failure while logging is caught and reduced to a fixed debug entry, so this
            // method never throws.
            FirebaseCrashlytics.getInstance().recordException(ex);
        } catch (Exception currentEx) {
            logDebug("Utility", "getExceptionMessage");
        }
        return message;
    }

    /**
     * Reads only the image header to get {width, height}; a missing file gives {0, 0}.
     * SneakyThrows lets IOException from asset access escape unchecked.
     */
    @SneakyThrows
    public static int[] getImageDimensions(Context context, String imageAddress) {
        int[] dimensions = new int[]{0, 0};
        InputStream inputStream = openAssetOrFile(context, imageAddress);
        if (inputStream == null) return dimensions;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();
        dimensions[0] = options.outWidth;
        dimensions[1] = options.outHeight;
        return dimensions;
    }

    /**
     * Returns {sampleSize, sampledWidth, sampledHeight} for an image behind a content Uri, using a
     * bounds-only decode so no pixels are loaded.
     */
    public static int[] getUriImageSize(Context context, Uri imageUri, int containerWidth, int containerHeight) throws IOException {
        int[] dimensions = new int[]{0, 0, 0};
        InputStream inputStream = openUriStream(context, imageUri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();

        // For a 4000x3000 image and an 800x600 container the sample size is 4, giving {4, 1000,
        // 750}.
        int sampleSize = calculateSampleSizeForOptions(context, options, containerWidth, containerHeight);
        int bitmapWidth = options.outWidth / sampleSize;
        int bitmapHeight = options.outHeight / sampleSize;

        dimensions[0] = sampleSize;
        dimensions[1] = bitmapWidth;
        dimensions[2] = bitmapHeight;

        return dimensions;
    }

    /**
     * Same result layout as getUriImageSize but for an asset or file path; SneakyThrows lets IO
     * errors through unchecked.
     */
    @SneakyThrows
    public static int[] getImageSizeAndSample(Context context, String imageAssetAddress, int containerWidth, int containerHeight) {
        int[] dimensions = new int[]{0, 0, 0};
        InputStream inputStream = openAssetOrFile(context, imageAssetAddress);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();

        int sampleSize = calculateSampleSizeForOptions(context, options, containerWidth, containerHeight);
        int bitmapWidth = options.outWidth / sampleSize;
        int bitmapHeight = options.outHeight / sampleSize;

        dimensions[0] = sampleSize;
        dimensions[1] = bitmapWidth;
        dimensions[2] = bitmapHeight;

        return dimensions;
    }

    /**
     * Returns {long side, short side} of the display in pixels, so the answer does not depend on
     * orientation.
     */
    public static int[] getScreenDimensions(Context context, boolean ignoreDecorSize) {
        int[] screenSize = new int[]{0, 0};
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        // getRealSize includes the areas taken by system bars.
        display.getRealSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;
        if (ignoreDecorSize) {
            int[] realScreenSize = getRealScreenSizeFromDecor(context, screenWidth, screenHeight);
            screenWidth = realScreenSize[0];
            screenHeight = realScreenSize[1];
        }

        // Sorting the sides means that, for a 1080x2400 portrait screen, the result is {2400,
        // 1080}.
        screenSize[0] = Math.max(screenWidth, screenHeight);
        screenSize[1] = Math.min(screenWidth, screenHeight);

        return screenSize;
    }

    /**
     * Below API 29 it uses getSize, which leaves out the system decorations; from API 29 it falls
     * back to getScreenDimensions with the decor size.
     */
    public static int[] getScreenDimensionsRaw(Context context) {
        // isDisplaySizeAllowed(true) is false from API 29, which routes those versions to the
        // decor-based measurement.
        if (!isDisplaySizeAllowed(true)) return getScreenDimensions(context, true);
        int[] screenSize = new int[]{0, 0};
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;
        screenSize[0] = Math.max(screenWidth, screenHeight);
        screenSize[1] = Math.min(screenWidth, screenHeight);
        return screenSize;
    }

    // uses the decor view size when it is smaller than the display but above 60% of it
    private static int[] getRealScreenSizeFromDecor(Context context, int displayWidth, int displayHeight) {
        // Example: a 2400x1080 display with a 2200x1080 decor view gives 2200x1080, since both
        // sides fit and exceed 1440 and 648; a 0x0 decor view before layout is rejected and the
        // display size is kept.
        int[] finalScreenSize = new int[]{displayWidth, displayHeight};
        try {
            // Only an Activity on API 28 or later has its decor view consulted; any other context
            // returns the display size unchanged.
            if ((Build.VERSION.SDK_INT >= 28) && (context instanceof Activity)) {
                int screenWidth = displayWidth;
                int screenHeight = displayHeight;
                Activity currentActivity = (Activity) context;
                if (currentActivity != null) {
                    Window currentWindow = currentActivity.getWindow();
                    if (currentWindow != null) {
                        View decorView = currentWindow.getDecorView();
                        if (decorView != null) {
                            screenWidth = decorView.getWidth();
                            screenHeight = decorView.getHeight();
                            int[] decorScreenSize = new int[]{Math.max(screenWidth, screenHeight), Math.min(screenWidth, screenHeight)};
                            int[] displayScreenSize = new int[]{Math.max(displayWidth, displayHeight), Math.min(displayWidth, displayHeight)};
                            if (((decorScreenSize[0] <= displayScreenSize[0]) && (decorScreenSize[1] <= displayScreenSize[1]))) {
                                if ((decorScreenSize[0] > (displayScreenSize[0] * 0.6)) && ((decorScreenSize[1] > (displayScreenSize[1] * 0.6)))) {
                                    finalScreenSize[0] = decorScreenSize[0];
                                    finalScreenSize[1] = decorScreenSize[1];
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return finalScreenSize;
    }

    /**
     * Decides once per process whether the device runs Android apps inside a desktop operating
     * system, first by manufacturer and model substrings and then by two system features.
     */
    public static boolean isChromebookDevice(Context context) {
        boolean isValid = false;
        if (chromebookCache == -1) {
            // The cache is set to 0 before the checks, so an exception leaves a cached false and
            // the checks are never repeated.
            chromebookCache = 0;
            try {

                String manufacturer = Build.MANUFACTURER;
                manufacturer = manufacturer.trim();

                String model = Build.MODEL;
                // The model is upper-cased with the root locale so the substring tests are not
                // affected by the device language.
                model = model.toUpperCase(Locale.ROOT);
                model = model.trim();

                if (manufacturer.equalsIgnoreCase("Lenovo")) {
                    if ((model.contains("X306")) || (model.contains("X606")) || (model.contains("8505")) ||
                            (model.contains("X505")) || (model.contains("X104")) || (model.contains("125F"))) {
                        isValid = true;
                        chromebookCache = 1;
                    }
                } else if (manufacturer.equalsIgnoreCase("motorola")) {
                    if ((model.contains("PURE")) && (model.contains("G"))) {
                        isValid = true;
                        chromebookCache = 1;
                    }

                    if ((model.contains("ELLIS"))) {
                        isValid = true;
                        chromebookCache = 1;
                    }
                } else if ((manufacturer.equalsIgnoreCase("JOYAR")) || (manufacturer.equalsIgnoreCase("onn"))) {
                    if ((model.contains("100011886"))) {
                        isValid = true;
                        chromebookCache = 1;
                    }
                } else if (manufacturer.equalsIgnoreCase("Google")) {
                    if ((model.contains("OCTOPUS")) || (model.contains("CHROMEBOOK")) || (model.contains("BRYA"))) {
                        isValid = true;
                        chromebookCache = 1;
                    }
                }

                // otherwise look for the ARC system features
                if ((!isValid) && (context != null)) {
                    // Needs a context; with a null context only the model list decides.
                    PackageManager packageManager = context.getPackageManager();
                    if (packageManager != null) {
                        isValid = (packageManager.hasSystemFeature("org.chromium.arc.device_management") ||
                                packageManager.hasSystemFeature("org.chromium.arc"));
                        if (isValid) {
                            chromebookCache = 1;
                        }
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            isValid = (chromebookCache == 1);
        }
        return isValid;
    }

    /**
     * Reads "allowNewPlayActivity", defaulting to false. Before SettingManager is initialized it
     * returns false without caching, so later calls can still see true.
     */
    public static boolean isNewPlayActivityEnabled(Context context) {
        boolean shouldUse = false;
        if (newPlayActivityCache == -1) {
            if (SettingManager.isInitialized()) {
                shouldUse = (SettingManager.getInstance(context).getBoolean("allowNewPlayActivity", false));
                newPlayActivityCache = (shouldUse) ? 1 : 0;
            }
        } else {
            shouldUse = (newPlayActivityCache != 0);
        }
        return shouldUse;
    }

    /**
     * Chooses between the two play activities once and keeps the choice for the process, so the
     * first call must come after SettingManager is initialized or the older activity is fixed for
     * good.
     */
    public static Class getPlayActivityClass(Context context) {
        if (playActivityClass == null) {
            if (isNewPlayActivityEnabled(context)) {
                playActivityClass = PuzzlePlayNewActivity.class;
            } else {
                playActivityClass = PuzzlePlayActivity.class;
            }
            return playActivityClass;
        } else {
            return playActivityClass;
        }
    }

    /**
     * Relies on a dimension resource that the resource qualifiers set to 1 on tablet layouts; any
     * failure counts as not a tablet.
     */
    public static boolean isTablet(Context context) {
        boolean isTabletResource = false;
        try {
            if ((int) context.getResources().getDimension(R.dimen.is_tablet_device) == 1) {
                isTabletResource = true;
            }
        } catch (Exception ex) {
        }
        return isTabletResource;
    }

    /**
     * True only when the new play activity is enabled and the tablet resource is set.
     */
    public static boolean isTabletWithNewPlay(Context context) {
        return (isNewPlayActivityEnabled(context)) && isTablet(context);
    }

    /**
     * Requires a non-null context with the debuggable flag and a device that is not an emulator; a
     * null context returns false.
     */
    public static boolean isDebugBuild(Context context) {
        boolean result = (!isEmulator()) && ((context != null) && (((context.getApplicationInfo().flags &
                ApplicationInfo.FLAG_DEBUGGABLE) != 0)));
        return result;
    }

    /**
     * Tests common emulator markers in the build fingerprint, model, manufacturer, brand, device
     * and product fields.
     */
    public static boolean isEmulator() {
        String fingerprint = android.os.Build.FINGERPRINT;
        boolean result = (fingerprint.startsWith("generic")
                || fingerprint.startsWith("unknown")
                || android.os.Build.MODEL.contains("google_sdk")
                || android.os.Build.MODEL.contains("Emulator")
                || android.os.Build.MODEL.startsWith("sdk_gphone_x86_arm")
                || android.os.Build.MODEL.contains("Android SDK built for x86")
                || android.os.Build.MANUFACTURER.contains("Genymotion"));
        // Returns early once a group of checks matches, so later fields are read only when needed.
        if (result) return result;
        result |= (android.os.Build.BRAND.startsWith("generic") && android.os.Build.DEVICE.startsWith("generic"));
        if (result) return result;
        result |= "google_sdk".equals(android.os.Build.PRODUCT);
        return result;
    }

    /**
     * Computed once per process: the cache is set to 0 before the checks and becomes 1 only when
     * the build check passes and the device fingerprint, model and manufacturer all match one of
     * the listed entries.
     */
    public static boolean isDebugDevice() {
        boolean isValid = false;
        if (debugDeviceCache == -1) {
            debugDeviceCache = 0;
            if (isDebugBuild(null)) {
                String currentDeviceFingerprint = android.os.Build.FINGERPRINT;
                String allowedFingerprint = "google/flame/flame:12/SQ1A.211205.008/7888514:user/release-keys";
                if ((currentDeviceFingerprint.equalsIgnoreCase(allowedFingerprint))) {
                    allowedFingerprint = "Pixel 4";
                    if ((android.os.Build.MODEL.equalsIgnoreCase(allowedFingerprint))) {
                        allowedFingerprint = "Google";
                        if ((android.os.Build.MANUFACTURER.equalsIgnoreCase(allowedFingerprint))) {
                            isValid = true;
                            debugDeviceCache = 1;
                        }
                    }
                }

                currentDeviceFingerprint = android.os.Build.FINGERPRINT;
                allowedFingerprint = "google/angler/angler:8.1.0/OPM6.171019.030.B1/4768815:user/release-keys";
                if ((currentDeviceFingerprint.equalsIgnoreCase(allowedFingerprint))) {
                    allowedFingerprint = "Nexus 6P";
                    if ((android.os.Build.MODEL.equalsIgnoreCase(allowedFingerprint))) {
                        allowedFingerprint = "Huawei";
                        if ((android.os.Build.MANUFACTURER.equalsIgnoreCase(allowedFingerprint))) {
                            isValid = true;
                            debugDeviceCache = 1;
                        }
                    }
                }

                currentDeviceFingerprint = android.os.Build.FINGERPRINT;
                allowedFingerprint = "samsung/j3xnltexx/j3xnlte:5.1.1/LMY47V/J320FNXXS0APL1:user/release-keys";
                if ((currentDeviceFingerprint.equalsIgnoreCase(allowedFingerprint))) {
                    allowedFingerprint = "SM-J320FN";
                    if ((android.os.Build.MODEL.equalsIgnoreCase(allowedFingerprint))) {
                        allowedFingerprint = "samsung";
                        if ((android.os.Build.MANUFACTURER.equalsIgnoreCase(allowedFingerprint))) {
                            isValid = true;
                            debugDeviceCache = 1;
                        }
                    }
                }

                currentDeviceFingerprint = android.os.Build.FINGERPRINT;
                allowedFingerprint = "samsung/p4noterfxx/p4noterf:4.1.2/JZO54K/N8000XXCMF1:user/release-keys";
                if ((currentDeviceFingerprint.equalsIgnoreCase(allowedFingerprint))) {
                    allowedFingerprint = "GT-N8000";
                    if ((android.os.Build.MODEL.equalsIgnoreCase(allowedFingerprint))) {
                        allowedFingerprint = "samsung";
                        if ((android.os.Build.MANUFACTURER.equalsIgnoreCase(allowedFingerprint))) {
                            isValid = true;
                            debugDeviceCache = 1;
                        }
                    }
                }

                currentDeviceFingerprint = android.os.Build.FINGERPRINT;
                allowedFingerprint = "samsung/b0sxeea/b0s:15/AP3A.240905.015.A2/S908BXXUDFYD9:user/release-keys";
                if ((currentDeviceFingerprint.equalsIgnoreCase(allowedFingerprint))) {
                    allowedFingerprint = "SM-S908B";
                    if ((android.os.Build.MODEL.equalsIgnoreCase(allowedFingerprint))) {
                        allowedFingerprint = "samsung";
                        if ((android.os.Build.MANUFACTURER.equalsIgnoreCase(allowedFingerprint))) {
                            isValid = true;
                            debugDeviceCache = 1;
                        }
                    }
                }

                currentDeviceFingerprint = android.os.Build.FINGERPRINT;
                allowedFingerprint = "samsung/gta8wifieea/gta8wifi:14/UP1A.231005.007/X200XXS5DYA2:user/release-keys";
                if ((currentDeviceFingerprint.equalsIgnoreCase(allowedFingerprint))) {
                    allowedFingerprint = "SM-X200";
                    if ((android.os.Build.MODEL.equalsIgnoreCase(allowedFingerprint))) {
                        allowedFingerprint = "samsung";
                        if ((android.os.Build.MANUFACTURER.equalsIgnoreCase(allowedFingerprint))) {
                            isValid = true;
                            debugDeviceCache = 1;
                        }
                    }
                }
            }
        } else {
            isValid = (debugDeviceCache == 1);
        }
        return isValid;
    }

    /**
     * Reads "showRewardedAsInterstitial", defaulting to true, with the same deferred caching as
     * shouldShowInterstitialIcon.
     */
    public static boolean shouldShowRewardedAsInterstitial() {
        boolean shouldShow = true;
        if (rewardedAsInterstitialCache == -1) {
            if (SettingManager.isInitialized()) {
                shouldShow = (SettingManager.getInstance(null).getBoolean("showRewardedAsInterstitial", true));
                rewardedAsInterstitialCache = (shouldShow) ? 1 : 0;
            }
        } else {
            shouldShow = (rewardedAsInterstitialCache != 0);
        }
        return shouldShow;
    }

    /**
     * Resizes to exactly the given size, stretching if the aspect ratio differs; a bitmap already
     * at that size is returned as is and not recycled.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        Bitmap originalImage = bitmap;
        if ((originalImage.getWidth() == newWidth) && (originalImage.getHeight() == newHeight)) {
            return originalImage;
        }

        Bitmap scaledImage = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

        float ratioX = newWidth / (float) originalImage.getWidth();
        float ratioY = newHeight / (float) originalImage.getHeight();

        Matrix scaleMatrix = new Matrix();
        // Scaling is anchored at the origin so the drawn image fills the new bitmap from its
        // top-left corner.
        scaleMatrix.setScale(ratioX, ratioY, 0, 0);


        Canvas canvas = new Canvas(scaledImage);
        canvas.setMatrix(scaleMatrix);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setDither(true);
        canvas.drawBitmap(originalImage, 0, 0, paint);
        // The original is recycled after drawing, so callers must keep only the returned bitmap.
        originalImage.recycle();
        return scaledImage;
    }

    /**
     * Cuts a centered region of the requested size. Null input or non-positive sizes return the
     * input, and the input is recycled when a new bitmap is made.
     */
    public static Bitmap cropBitmapCenter(Bitmap bitmap, int newWidth, int newHeight) {
        if ((bitmap == null) || (newWidth <= 0) || (newHeight <= 0)) {
            return bitmap;
        }

        if ((bitmap.getWidth() == newWidth) && (bitmap.getHeight() == newHeight)) {
            return bitmap;
        }

        // Example: a 1200x800 bitmap cut to 1000x800 starts at x 100, y 0.
        int newTopX = (bitmap.getWidth() - newWidth) / 2;
        int newTopY = (bitmap.getHeight() - newHeight) / 2;

        // Clamping only moves the origin; a target larger than the bitmap still makes createBitmap
        // throw.
        if (newTopX < 0) {
            newTopX = 0;
        }
        if (newTopY < 0) {
            newTopY = 0;
        }
        Bitmap croppedImage = Bitmap.createBitmap(bitmap, newTopX, newTopY, newWidth, newHeight);
        bitmap.recycle();
        return croppedImage;
    }

    /**
     * Scales the source to cover the target size, then crops the overflow from the center. Null or
     * recycled input gives null.
     */
    public static Bitmap scaleCenterCrop(Bitmap source, int screenWidth, int screenHeight) {
        if ((source != null) && (!source.isRecycled())) {
            if ((source.getWidth() == screenWidth) && (source.getHeight() == screenHeight)) {
                return source;
            }

            // To cover the final image, the final scaling will be the bigger
            // of the two scaling factors; the overflow is cropped from the center.
            float xScale = screenWidth / (float) source.getWidth();
            float yScale = screenHeight / (float) source.getHeight();
            float scale = Math.max(xScale, yScale);

            // Example: 1000x500 into 800x600 scales by max(0.8, 1.2) = 1.2 to 1200x600, then crops
            // 200 pixels from each side to 800x600.
            Bitmap croppedImage = cropBitmapCenter(scaleBitmap(source, Math.round(source.getWidth() * scale),
                    Math.round(source.getHeight() * scale)), screenWidth, screenHeight);
            // The source may already be recycled inside scaleBitmap; either way callers must use
            // only the returned bitmap.
            source.recycle();
            return croppedImage;
        } else {
            return null;
        }
    }

    /**
     * A rotation of 0 returns the same bitmap; otherwise a new one is made and the input recycled.
     * Rotating by 90 swaps width and height.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            bitmap.recycle();
            return rotatedBitmap;
        } else {
            return bitmap;
        }
    }

    /**
     * Mirrors around the bitmap center, left-right when isHorizontal and top-bottom otherwise, and
     * recycles the input.
     */
    public static Bitmap flipBitmap(Bitmap bitmap, boolean isHorizontal) {
        Matrix matrix = new Matrix();
        if (isHorizontal) {
            matrix.postScale(-1, 1, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        } else {
            matrix.postScale(1, -1, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        }
        Bitmap resultImage = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        bitmap.recycle();
        return resultImage;
    }

    /**
     * On API 24 and above the legacy mode keeps the older parsing behavior; below that only the
     * one-argument method exists.
     */
    public static Spanned fromHtml(String source) {
        Spanned result;
        if (Build.VERSION.SDK_INT >= 24) {
            result = Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(source);
        }
        return result;
    }

    /**
     * Doubles the sample size until the sampled pixel count is at most ratio times the target
     * pixel count; images within the target in both sides get 1.
     */
    public static int calculateSampleSizeForRatio(int width, int height, int targetWidth, int targetHeight, float ratio) {
        int inSampleSize = 1;
        if (height > targetHeight || width > targetWidth) {
            float totalPixels = width * height;
            float targetTotalPixels = targetWidth * targetHeight;
            // Example: 4000x3000 against 1000x750 with ratio 1 starts at 16 times the target, goes
            // to 4 times at sample 2, and stops at sample 4 where the counts are equal.
            while ((totalPixels / targetTotalPixels) > ratio) {
                inSampleSize *= 2;
                totalPixels = (((width / inSampleSize) * (height / inSampleSize)));
            }
        }

        return inSampleSize;
    }

    /**
     * Picks a power-of-two sample size so the decoded image stays at least about the container
     * size, then doubles it once more if the bitmap would still use too much memory.
     */
    public static int calculateInSampleSize(Context context, int width, int height, int containerWidth, int containerHeight) {
        int inSampleSize = 1;
        if (height > containerHeight || width > containerWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            int ratio = 95;
            // Targets are 95% of the container, so a slightly smaller image still counts as large
            // enough; an 800x600 container gives 760x570.
            int targetWidth = ((containerWidth * ratio) / 100);
            int targetHeight = ((containerHeight * ratio) / 100);
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize >= targetHeight) && (halfWidth / inSampleSize >= targetWidth)) {
                inSampleSize *= 2;
            }
        }

        // halve once more when the decoded bitmap would take over a third of the memory class
        int requiredMemory = getMemoryClass2(context) * 1024 * 1024;
        // Assumes 4 bytes per pixel. Example: a 4000x3000 image sampled at 1 needs 48,000,000
        // bytes, which fits under a third of a 256 MB class but not of a 64 MB class, where it
        // doubles to 2.
        int bitmapSize = (width / inSampleSize) * (height / inSampleSize) * 4;
        if (bitmapSize > (requiredMemory / 3)) {
            inSampleSize *= 2;
        }

        return inSampleSize;
    }

    /**
     * Returns the per-app memory class in megabytes, raised to at least 16 so the memory check
     * above never divides against a zero budget.
     */
    public static int getMemoryClass2(Context context) {
        int memoryClass = 0;
        try {
            memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        } catch (Exception ex) {
        }
        if (memoryClass < 16) memoryClass = 16;
        return memoryClass;
    }

    /**
     * Convenience form that takes the image size from a bounds-only decode result.
     */
    public static int calculateSampleSizeForOptions(Context context, BitmapFactory.Options options, int containerWidth, int containerHeight) {
        return calculateInSampleSize(context, options.outWidth, options.outHeight, containerWidth, containerHeight);
    }

    /**
     * Full-image decode of an asset or file at the given sample size; returns null if the file is
     * missing.
     */
    public static Bitmap loadBitmap(Context context, String imageAddress, int sampleSize, Bitmap.Config scratchBitmapConfig) {
        Bitmap bitmap = decodeBitmap(context, imageAddress, sampleSize, null, scratchBitmapConfig);
        return bitmap;
    }

    /**
     * Full-image decode from a content Uri; IO errors propagate.
     */
    public static Bitmap loadBitmapFromUri(Context context, Uri imageUri, int sampleSize, Bitmap.Config scratchBitmapConfig) throws IOException {
        Bitmap bitmap = decodeBitmapFromUri(context, imageUri, sampleSize, null, scratchBitmapConfig);
        return bitmap;
    }

    /**
     * Decodes, then scales to cover width by height and crops the center, the same steps as
     * scaleCenterCrop; a decode that returns null makes this throw.
     */
    public static Bitmap loadBitmapScaled(Context context, String imageAddress, int width, int height, int sampleSize, Rect scratchMargins, Bitmap.Config scratchBitmapConfig) {
        Bitmap originalImage = decodeBitmap(context, imageAddress, sampleSize, scratchMargins, scratchBitmapConfig);
        // When the decoded size already matches, the bitmap is returned with no scaling, cropping
        // or recycling.
        if ((originalImage.getWidth() == width) && (originalImage.getHeight() == height)) {
            return originalImage;
        }

        float xScale = width / (float) originalImage.getWidth();
        float yScale = height / (float) originalImage.getHeight();
        float scale = Math.max(xScale, yScale);
        float scaledWidth = scale * originalImage.getWidth();
        float scaledHeight = scale * originalImage.getHeight();

        Bitmap scaledImage = scaleBitmap(originalImage, Math.round(scaledWidth), Math.round(scaledHeight));
        scaledImage = cropBitmapCenter(scaledImage, width, height);
        return scaledImage;
    }

    /**
     * Two-pass decode: the first pass reads only bounds to choose the sample size, and the second
     * decodes the pixels.
     */
    public static Bitmap loadBitmapFromResource(Context context, Resources resources, int drawableId, int containerWidth, int containerHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, drawableId, options);

        options.inSampleSize = calculateSampleSizeForOptions(context, options, containerWidth, containerHeight);
        options.inJustDecodeBounds = false;
        // inScaled false stops density scaling, so the result follows the resource's stored pixels
        // divided by the sample size.
        options.inScaled = false;
        Bitmap decodedImage = BitmapFactory.decodeResource(resources, drawableId, options);
        return decodedImage;
    }

    /**
     * Decodes an asset or file, optionally only the scratchMargins rectangle through
     * BitmapRegionDecoder; a missing file gives null, and IO errors escape unchecked through
     * SneakyThrows.
     */
    @SneakyThrows
    public static Bitmap decodeBitmap(Context context, String imageAddress, int sampleSize, Rect scratchMargins, Bitmap.Config scratchBitmapConfig) {
        Bitmap bitmap = null;
        InputStream inputStream = openAssetOrFile(context, imageAddress);
        if (inputStream == null) return bitmap;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        options.inScaled = false;

        if (scratchBitmapConfig != null) {
            // A null config leaves the decoder's default pixel format.
            options.inPreferredConfig = scratchBitmapConfig;
        }

        if (scratchMargins == null) {
            bitmap = BitmapFactory.decodeStream(inputStream, scratchMargins, options);
        } else {
            // The region decoder reads only the requested rectangle, which keeps memory low when
            // just part of a large image is needed; it is recycled right after use.
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(inputStream, false);
            bitmap = decoder.decodeRegion(scratchMargins, options);
            decoder.recycle();
        }

        inputStream.close();

        return bitmap;
    }

    /**
     * Passes bitmapSize and fillIndex on as the target width and height of loadBitmapScaled, with
     * no region.
     */
    public static Bitmap loadScaledBitmap(Context context, String imageAddress, int bitmapSize, int fillIndex, int sampleSize, Bitmap.Config scratchBitmapConfig) {
        Bitmap bitmap = loadBitmapScaled(context, imageAddress, bitmapSize, fillIndex, sampleSize, null, scratchBitmapConfig);
        return bitmap;
    }

    /**
     * Uri counterpart of decodeBitmap with the same sampling, config and region handling; IO
     * errors propagate as checked exceptions.
     */
    public static Bitmap decodeBitmapFromUri(Context context, Uri imageUri, int sampleSize, Rect scratchMargins, Bitmap.Config scratchBitmapConfig) throws IOException {
        Bitmap bitmap = null;

        InputStream inputStream = openUriStream(context, imageUri);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        options.inScaled = false;

        if (scratchBitmapConfig != null) {
            options.inPreferredConfig = scratchBitmapConfig;
        }

        if (scratchMargins == null) {
            bitmap = BitmapFactory.decodeStream(inputStream, scratchMargins, options);
        } else {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(inputStream, false);
            bitmap = decoder.decodeRegion(scratchMargins, options);
            decoder.recycle();
        }

        inputStream.close();

        return bitmap;
    }

    // creates every missing part of the path; parts containing a dot become files, the rest folders
    public static File ensureFile(String path) throws IOException {
        // Returns the File for the last path part, or null for a null or empty path; parts are
        // created in order so each parent exists before its child.
        File destination = null;
        if ((path != null) && (path.length() > 0)) {
            List<String> dataPath = new ArrayList<>(Arrays.asList(path.split("/")));
            for (int i = 0; i < dataPath.size(); i++) {
                if (destination == null) {
                    destination = new File(dataPath.get(i));
                }
                destination = new File(destination, dataPath.get(i));
                if (!destination.exists()) {
                    // A folder name that contains a dot is created as an empty file instead of a
                    // folder.
                    if (dataPath.get(i).contains(".")) {
                        destination.createNewFile();
                    } else {
                        destination.mkdir();
                    }
                }
            }
        }
        return destination;
    }

    /**
     * These folders live under the app's private files directory; they are not created here, only
     * named.
     */
    public static String getPuzzleImagesDir(Context context) {
        return getFilesDirPath(context) + "/puzzleImages";
    }

    public static String getPuzzleHistoryDir(Context context) {
        return getFilesDirPath(context) + "/puzzleHistory";
    }

    public static String getPuzzleListDataDir(Context context) {
        return getFilesDirPath(context) + "/puzzleListData";
    }

    public static String getPuzzleUserDataDir(Context context) {
        return getFilesDirPath(context) + "/puzzleUserData";
    }

    /**
     * Private cache directory of the app, as a path string.
     */
    public static String getCacheDirPath(Context context) {
        return context.getCacheDir().toString();
    }

    public static String getFilesDirPath(Context context) {
        return context.getFilesDir().toString();
    }

    /**
     * Returns the current in-memory log text, which recordLog may have reset at its size cap.
     */
    public static String getDiagnosticsLog() {
        return diagnosticsLog;
    }

    /**
     * Expresses a pixel length as a percentage of 100 dp, rounded; at 2.75 pixels per dp, 100 dp
     * is 275 px, so 550 px gives 200.
     */
    public static int pxToPercent(Context context, int px) {
        return (int) ((px * 100.0f) / dpToPx(context, 100) + 0.5);
    }

    /**
     * The conversion truncates toward zero, so 5 dp at 2.75 gives 13 px, not 14.
     */
    public static int dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return px;
    }

    /**
     * Opens an asset through the AssetManager or a file through a FileInputStream. A missing file
     * returns null, while a missing asset throws IOException. The caller must close the stream.
     */
    public static InputStream openAssetOrFile(Context context, String assetAddress) throws IOException {
        InputStream inputStream;
        if ((assetAddress.indexOf("assets/") == 0) || (assetAddress.indexOf("file:///android_asset/") == 0)) {
            assetAddress = assetAddress.replace("assets/", "").replace("file:///android_asset/", "");
            inputStream = context.getAssets().open(assetAddress);
        } else {
            File desinationFile = new File(assetAddress);
            if (desinationFile.exists()) {
                inputStream = new FileInputStream(desinationFile);
            } else {
                inputStream = null;
            }
        }
        return inputStream;
    }

    /**
     * The content resolver resolves the Uri; the caller must close the returned stream.
     */
    public static InputStream openUriStream(Context context, Uri imageUri) throws FileNotFoundException {
        return context.getContentResolver().openInputStream(imageUri);
    }

    /**
     * Reads an asset or file, decrypting it through decryptWithKey when a key is given, and parses
     * the result as JSON.
     */
    public static JSONObject readJsonFile(Context context, String assetAddress, String key) throws IOException, JSONException {
        InputStream is = openAssetOrFile(context, assetAddress);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        String mLine;
        StringBuilder builder = new StringBuilder();
        // Lines are joined without line breaks, which JSON tolerates but which removes any
        // newlines inside string values.
        while ((mLine = reader.readLine()) != null) {
            builder.append(mLine);
        }
        reader.close();
        is.close();
        String text = builder.toString();
        // the content is encrypted when a key is given
        String jsonText = ((key != null) && (key.length() > 0)) ? decryptWithKey(key, text) : text;
        return new JSONObject(jsonText);
    }

    /**
     * Reads an asset or file as UTF-8 text with line breaks removed.
     */
    public static String readAssetText(Context context, String assetAddress) throws IOException {
        String text = "";
        InputStream is = openAssetOrFile(context, assetAddress);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        String mLine;
        StringBuilder builder = new StringBuilder();
        while ((mLine = reader.readLine()) != null) {
            builder.append(mLine);
        }
        reader.close();
        is.close();
        text = builder.toString();
        return text;
    }

    /**
     * Returns an empty string for a missing file; line breaks are dropped and the platform default
     * charset is used.
     */
    public static String readFileText(String filePath) throws IOException {
        StringBuilder text = new StringBuilder();

        File file = new File(filePath);
        if (file.exists()) {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
            }
            br.close();
        }

        String fileText = text.toString();
        return fileText;
    }

    /**
     * Empty string when the package lookup fails, after logging the exception.
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            logException(ex);
        }
        return versionName;
    }

    /**
     * Zero when the lookup fails, after logging the exception.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception ex) {
            logException(ex);
        }
        return versionCode;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Returns "NA" when the installer is unknown, empty or the lookup fails, so callers never
     * receive null.
     */
    public static String getInstallerPackageName(Context context) {
        String packageName = "NA";
        try {
            packageName = context.getPackageManager()
                    .getInstallerPackageName(context.getPackageName());
            if ((packageName == null) || (packageName.length() == 0)) {
                packageName = "NA";
            }
        } catch (Exception ex) {
            logException(ex);
        }
        return packageName;
    }

    /**
     * Empty string when the telephony service is unavailable; the exception is logged.
     */
    public static String getCarrierName(Context context) {
        String carrierName = "";
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            carrierName = manager.getNetworkOperatorName();
        } catch (Exception ex) {
            logException(ex);
        }
        return carrierName;
    }

    /**
     * Same lookup as getCarrierName, with the same empty-string fallback.
     */
    public static String getCarrierNameOrEmpty(Context context) {
        String carrierName = "";
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            carrierName = manager.getNetworkOperatorName();
        } catch (Exception ex) {
            logException(ex);
        }
        return carrierName;
    }

    /**
     * Tries four sources in order, SIM country, network country, locale country, then locale
     * display country, and upper-cases the first non-empty one; a null context gives "".
     */
    public static String getCountryCode(Context context) {
        String region = "";
        if (context != null) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                region = telephonyManager.getSimCountryIso();
                if ((region == null) || (region.length() == 0)) {
                    region = telephonyManager.getNetworkCountryIso();
                }

                if ((region == null) || (region.length() == 0)) {
                    region = context.getResources().getConfiguration().locale.getCountry();
                }
                if ((region == null) || (region.length() == 0)) {
                    region = context.getResources().getConfiguration().locale.getDisplayCountry();
                }

                if ((region == null) || (region.length() == 0)) {
                    region = "";
                }
            } catch (Exception ex) {
                logException(ex);
            }
        }
        // Upper-casing uses the default locale, so a display-country fallback can come back in the
        // device language rather than as a two-letter code.
        return region.toUpperCase(Locale.getDefault());
    }

    /**
     * Returns "Mobile", "Wifi", or an empty string when disconnected, on another network type, or
     * on failure.
     */
    public static String getNetworkType(Context context) {
        String networkType = "";
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    networkType = "Mobile";
                } else if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    networkType = "Wifi";
                }
            }
        } catch (Exception ex) {
            logException(ex);
        }
        return networkType;
    }

    /**
     * Groups a count into a text band; lower bounds are exclusive, so 500 gives "400-500", 12
     * gives "10-15", 1 gives "first-use" and 501 keeps the default "OVER-500".
     */
    public static String getUsageBucket(int initCount) {
        String usageLevel = "OVER-500";
        if (initCount > 500) {
        } else if (initCount > 400) {
            usageLevel = "400-500";
        } else if (initCount > 300) {
            usageLevel = "300-400";
        } else if (initCount > 200) {
            usageLevel = "200-300";
        } else if (initCount > 150) {
            usageLevel = "150-200";
        } else if (initCount > 100) {
            usageLevel = "100-150";
        } else if (initCount > 50) {
            usageLevel = "50-100";
        } else if (initCount > 30) {
            usageLevel = "30-50";
        } else if (initCount > 15) {
            usageLevel = "15-30";
        } else if (initCount > 10) {
            usageLevel = "10-15";
        } else if (initCount > 5) {
            usageLevel = "5-10";
        } else if (initCount > 1) {
            usageLevel = "1-5";
        } else {
            usageLevel = "first-use";
        }
        return usageLevel;
    }

    /**
     * Hashes the first signing certificate with SHA-1 and returns it Base64-encoded; an empty
     * string means the lookup failed.
     */
    public static String getSignatureHash(Context context) {
        String signature = "";
        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures.length > 0) {
                Signature signatureObject = signatures[0];
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signatureObject.toByteArray());
                signature = Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT);
            }
        } catch (Exception ex) {
            logException(ex);
        }
        // DEFAULT Base64 adds a trailing line break, which is removed so the 28-character hash can
        // be compared as plain text.
        signature = signature.replace("\n", "");
        return signature;
    }

    /**
     * Logging is on unconditionally, so recordLog always stores and forwards entries.
     */
    public static boolean isLoggingEnabled() {
        boolean isEnabled = true;
        return isEnabled;
    }

    /**
     * True only on API 31 or later, for the manufacturer the code checks, when the tablet resource
     * is set and the model contains one of the listed series prefixes.
     */
    public static boolean isSamsungTablet(Context context) {
        boolean isTablet = false;
        int sdkLimit = Build.VERSION_CODES.S;

        if ((Build.VERSION.SDK_INT >= sdkLimit) && ((getManufacturer().equalsIgnoreCase("samsung")))) {
            isTablet = isTablet(context);
        }

        // The tablet flag from the resource only allows the model check; the prefix list alone
        // decides the final answer.
        if (isTablet) {
            isTablet = false;
            String manufacturer = getModel();
            manufacturer = manufacturer.toUpperCase();
            if ((manufacturer.contains("SM-T7")) || (manufacturer.contains("SM-T8")) || (manufacturer.contains("SM-T9")) || (manufacturer.contains("SM-X7")) || (manufacturer.contains("SM-X8")) || (manufacturer.contains("SM-X9"))) {
                isTablet = true;
            }
        }

        return isTablet;
    }

    // records folders larger than minFileSize that are not already covered by a recorded path
    public static long computeFolderSize(String path, long minFileSize, Map outputResults, int execLevel) {
        // Adds up file sizes recursively and returns the total in bytes; a missing path gives 0. A
        // call receiving an execLevel of 10 or more counts none of its entries.
        long finalSize = 0;
        File fileObject = new File(path);
        if (fileObject.exists()) {
            File[] fileSet = fileObject.listFiles();
            if (fileSet != null) {
                if (execLevel < 10) {
                    for (int i = 0; i < fileSet.length; i++) {
                        if (fileSet[i].isDirectory()) {
                            // execLevel is passed unchanged into the child call and raised after
                            // it, so it counts subfolders already visited at this level rather
                            // than depth.
                            finalSize += computeFolderSize(fileSet[i].getPath(), minFileSize, outputResults, execLevel);
                            execLevel++;
                        } else {
                            long itemSize = fileSet[i].length();
                            finalSize += itemSize;
                        }
                    }
                }
            }

            if ((finalSize > minFileSize) && (fileObject.isDirectory()) && (outputResults != null)) {
                boolean isTarget = true;
                // Children are recorded before their parent, so a parent whose path is contained
                // in an already recorded child path is skipped; for example "/a/b" recorded first
                // stops "/a" from being added.
                for (Object item : outputResults.keySet()) {
                    if (((String) item).contains(path)) {
                        isTarget = false;
                        break;
                    }
                }
                if ((isTarget)) {
                    outputResults.put(path, finalSize);
                }
            }
        }
        return finalSize;
    }

    /**
     * True when installed by one of the two accepted store installers; on a debug device any
     * installer passes, and a null context gives false.
     */
    public static boolean isInstalledFromStore(Context context) {
        boolean isInstalled = false;

        if (context != null) {
            isInstalled = true;
            String installer = getInstallerPackageName(context);
            boolean isPlayInstalled = false;

            // contains is used instead of equals, so any installer name that includes the store
            // package name also matches.
            isPlayInstalled = installer.contains("com.android.vending");
            boolean isAmazonInstalled = installer.contains("com.amazon.venezia");
            if (isAmazonInstalled) {
                isPlayInstalled = true;
            }

            if (!isDebugDevice()) {
                isInstalled = (isPlayInstalled);
            }
        }
        return isInstalled;
    }

    /**
     * Passes {0, 0} as window size, so the result is the layout computed from the full display,
     * starting with canvas width and height.
     */
    public static int[] getLayoutSizes(Context context) {
        int[] desiredSizes = new int[]{0, 0};
        int[] rotatedSizes = computeLayoutInsets(context, desiredSizes);

        return rotatedSizes;
    }

    /**
     * Flags low memory when heap headroom is above 0 and below 64 MB, or when the OS version,
     * model and manufacturer match one of the listed combinations.
     */
    public static boolean isLowMemoryDevice() {
        boolean result = false;
        try {
            long usedMemSize = 0;
            Runtime runtime = Runtime.getRuntime();
            // The variable holds headroom, maxMemory minus memory in use, not memory used.
            usedMemSize = (runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())) / (1024L * 1024L);
            if ((usedMemSize > 0) && (usedMemSize < 64)) {
                result = true;
            }

            if (!result) {
                String osVersion = Build.VERSION.RELEASE;
                String model = Build.MODEL;
                // Dashes are removed and letters upper-cased before matching, so a model written
                // with a dash still matches its listed prefix.
                model = model.replace("-", "");
                model = model.toUpperCase();
                result |= ((osVersion.startsWith("4.4") && model.startsWith("GTP5210") && (android.os.Build.MANUFACTURER.equalsIgnoreCase("Samsung"))));
                result |= ((osVersion.startsWith("5.1") && model.startsWith("FDRA01L") && (android.os.Build.MANUFACTURER.equalsIgnoreCase("Huawei"))));
                result |= ((osVersion.startsWith("6.0") && model.startsWith("SMT700") && (android.os.Build.MANUFACTURER.equalsIgnoreCase("Samsung"))));
                result |= ((osVersion.startsWith("5.0") && model.startsWith("LGUK49") && (android.os.Build.MANUFACTURER.equalsIgnoreCase("LGE"))));
                result |= ((osVersion.startsWith("5.1.") && (android.os.Build.MANUFACTURER.equalsIgnoreCase("Huawei"))));
                result |= ((osVersion.startsWith("5.1.1") && (android.os.Build.MANUFACTURER.equalsIgnoreCase("Samsung"))));
            }

            if (result) logDebug("Utility", "isInLowMemoryState -> " + result + " " + usedMemSize);

        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * True only when heap headroom is strictly between 64 and 128 MB; exactly 64 MB is neither low
     * nor mid by these checks.
     */
    public static boolean isMidMemoryDevice() {
        boolean result = false;
        try {
            long usedMemSize = 0;
            Runtime runtime = Runtime.getRuntime();
            usedMemSize = (runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())) / (1024L * 1024L);
            if ((usedMemSize > 64) && (usedMemSize < 128)) {
                result = true;
            }
            if (result) logDebug("Utility", "isInMidMemoryState -> " + result + " " + usedMemSize);
        } catch (Exception ex) {
        }
        return result;
    }

    // returns {canvasWidth, canvasHeight, canvasOffset, leftInset, rightInset, topInset, bottomInset}
    public static int[] computeLayoutInsets(Context context, int[] screenSizes) {

        // Insets start at zero, so when the build gate is closed the play area is the screen minus
        // canvasSize on the side.
        int canvasSize = 0;
        int rightInset = 0;
        int leftInset = 0;
        int topInset = 0;
        int bottomInset = 0;

        int[] finalScreenSize = getScreenDimensions(context, false);
        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(R.styleable.puzzle_play);
        // canvasSize comes from the theme dimension at index 31 of the puzzle_play styleable, with
        // 0 when the attribute is absent.
        canvasSize = (int) styledAttributes.getDimension(31, 0);

        if (screenSizes != null) {
            // take in consideration multi window mode
            if (((screenSizes[0] > 0) && (screenSizes[1] > 0))) {
                // A window size is used only when it fits inside the display and exceeds 60% of it
                // on both sides; otherwise the display size is kept.
                if ((screenSizes[0] <= finalScreenSize[0]) && (screenSizes[1] <= finalScreenSize[1])) {
                    if ((screenSizes[0] > (finalScreenSize[0] * 0.6)) && ((screenSizes[1] > (finalScreenSize[1] * 0.6)))) {
                        finalScreenSize[0] = screenSizes[0];
                        finalScreenSize[1] = screenSizes[1];
                    }
                }
            }
        }

        // The ratio fitting applies only when FirstInstallGate allows it for this install.
        if (FirstInstallGate.allowsBuild65Features(context)) {
            double rectangularGameRatio = 1.5603;
            double squareGameRatio = 1.4117;
            double widthToHeightRatio = ((finalScreenSize[0] - canvasSize) / (finalScreenSize[1] * 1.0));
            if (widthToHeightRatio > rectangularGameRatio) {
                // Example: a 2400x1080 screen with canvasSize 200 has ratio 2200/1080 = 2.04,
                // above 1.5603, so extraWidth = 2200 - 1685 = 515 and each side inset is 257.
                int extraWidth = (finalScreenSize[0] - canvasSize - (int) (rectangularGameRatio * finalScreenSize[1]));
                if (extraWidth < 0) extraWidth = 0;
                leftInset = (extraWidth / 2);
                rightInset = leftInset;
            } else if ((widthToHeightRatio < squareGameRatio) && (isTablet(context))) {
                // Tablets narrower than 1.4117 get top and bottom insets; for 1600x1200 with
                // canvasSize 0, 1600/1.4117 truncates to 1133, leaving 67 pixels and insets of 33.
                int extraHeight = finalScreenSize[1] - (int) (finalScreenSize[0] / squareGameRatio);
                if (extraHeight < 0) extraHeight = 0;
                topInset = (extraHeight / 2);
                bottomInset = topInset;
            }
        }

        // In the 2400x1080 example the canvas is 2400 - 200 - 514 = 1686 wide and 1080 high.
        int canvasWidth = finalScreenSize[0] - canvasSize - leftInset - rightInset;
        int canvasHeight = finalScreenSize[1] - topInset - bottomInset;
        // Left and right insets are always equal here, so the offset works out to canvasSize.
        int canvasOffset = canvasSize + leftInset - rightInset;

        int[] layoutInsets = new int[]{canvasWidth, canvasHeight, canvasOffset, leftInset, rightInset, topInset, bottomInset};

        return layoutInsets;
    }

    /**
     * Portrait layout: the short side is the width, a 5 dp margin is kept on both sides, and the
     * play area is centered vertically at a 1.4860 ratio below the canvasSize band.
     */
    public static int[] computeFixedLayoutInsets(Context context, int[] screenSizes) {

        int canvasSize = 0;
        int topInset = 0;
        int bottomInset = 0;

        int[] dimensions = getScreenDimensions(context, false);

        int[] finalScreenSize = new int[2];
        // Sides are reordered so index 0 is the short side and index 1 the long side, the reverse
        // of getScreenDimensions.
        finalScreenSize[0] = Math.min(dimensions[0], dimensions[1]);
        finalScreenSize[1] = Math.max(dimensions[0], dimensions[1]);

        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(R.styleable.puzzle_play);
        canvasSize = (int) styledAttributes.getDimension(31, 0);

        // 5 dp in pixels, truncated; at 2.75 pixels per dp it is 13.
        int layoutMargin = dpToPx(context, 5);

        if (screenSizes != null) {
            // take in consideration multi window mode
            if (((screenSizes[0] > 0) && (screenSizes[1] > 0))) {
                if ((screenSizes[0] <= finalScreenSize[0]) && (screenSizes[1] <= finalScreenSize[1])) {
                    if ((screenSizes[0] > (finalScreenSize[0] * 0.6)) && ((screenSizes[1] > (finalScreenSize[1] * 0.6)))) {
                        finalScreenSize[0] = screenSizes[0];
                        finalScreenSize[1] = screenSizes[1];
                    }
                }
            }
        }

        double rectangularGameRatio = 1.4860;
        int deviceWidth = finalScreenSize[0];
        int deviceHeight = finalScreenSize[1];
        // Example: 1080x2400 with canvasSize 200 and margin 13 gives (1080 - 26) / 1.486 truncated
        // to 709, so reqHeight is 2400 - 200 - 709 = 1491 and each vertical inset is 745.
        int reqHeight = deviceHeight - canvasSize - (int) ((deviceWidth - layoutMargin - layoutMargin) / rectangularGameRatio);
        if (reqHeight < 0) reqHeight = 0;
        topInset = (reqHeight / 2);
        bottomInset = topInset;

        int canvasWidth = deviceWidth - layoutMargin - layoutMargin;
        int canvasHeight = deviceHeight - canvasSize - topInset - bottomInset;

        // Unlike the other layout methods, the third entry is canvasSize itself and the left and
        // right entries are the fixed margins.
        int[] layoutInsets = new int[]{canvasWidth, canvasHeight, canvasSize, layoutMargin, layoutMargin, topInset, bottomInset};

        return layoutInsets;
    }

    /**
     * Fits the play area to a 1.4860 ratio beside or below the canvasSize band, depending on
     * labelSide, and centers it with equal insets on opposite sides.
     */
    public static int[] computePositionLayoutInsets(Context context, LabelSide labelSide, int[] screenSizes) {

        int canvasSize = 0;
        int rightInset = 0;
        int leftInset = 0;
        int topInset = 0;
        int bottomInset = 0;

        int[] finalScreenSize = getScreenDimensions(context, false);
        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(R.styleable.puzzle_play);
        canvasSize = (int) styledAttributes.getDimension(31, 0);

        if (screenSizes != null) {
            // take in consideration multi window mode
            if (((screenSizes[0] > 0) && (screenSizes[1] > 0))) {
                if ((screenSizes[0] <= finalScreenSize[0]) && (screenSizes[1] <= finalScreenSize[1])) {
                    if ((screenSizes[0] > (finalScreenSize[0] * 0.6)) && ((screenSizes[1] > (finalScreenSize[1] * 0.6)))) {
                        finalScreenSize[0] = screenSizes[0];
                        finalScreenSize[1] = screenSizes[1];
                    }
                }
            }
        }

        if (FirstInstallGate.allowsBuild65Features(context)) {
            int availableWidth = finalScreenSize[0];
            int availableHeight = finalScreenSize[1];
            // LabelSide.BOTTOM takes the band from the height; any other side takes it from the
            // width.
            if (labelSide == LabelSide.BOTTOM) {
                availableHeight -= canvasSize;
            } else {
                availableWidth -= canvasSize;
            }

            // fit the play area to the ratio and center it
            double mediumPositionRatio = 1.4860;
            // Example: 2400x1080 with canvasSize 200 and a side label leaves 2200x1080; 1080 *
            // 1.486 truncates to 1604, which fits, so each side inset is (2200 - 1604) / 2 = 298.
            int fittedWidth = (int) (availableHeight * mediumPositionRatio);
            int fittedHeight;
            if (fittedWidth > availableWidth) {
                fittedHeight = (int) (availableWidth / mediumPositionRatio);
                fittedWidth = availableWidth;
            } else {
                fittedHeight = availableHeight;
            }

            leftInset = (availableWidth - fittedWidth) / 2;
            topInset = (availableHeight - fittedHeight) / 2;
        }

        // Insets are mirrored, so when the gate is closed all four stay 0.
        rightInset = leftInset;
        bottomInset = topInset;

        int canvasWidth = finalScreenSize[0] - canvasSize - leftInset - rightInset;
        int canvasHeight = finalScreenSize[1] - topInset - bottomInset;
        int canvasOffset = canvasSize + leftInset - rightInset;

        // With the band at the bottom, the canvas keeps the full width minus insets, loses
        // canvasSize from its height, and its offset no longer includes canvasSize.
        if (labelSide == LabelSide.BOTTOM) {
            canvasWidth = finalScreenSize[0] - leftInset - rightInset;
            canvasHeight = finalScreenSize[1] - canvasSize - topInset - bottomInset;
            canvasOffset = leftInset - rightInset;
        }

        int[] layoutInsets = new int[]{canvasWidth, canvasHeight, canvasOffset, leftInset, rightInset, topInset, bottomInset};

        return layoutInsets;
    }

    /**
     * True only when the argument is true and the device is below API 29.
     */
    public static boolean isDisplaySizeAllowed(boolean isSizeAllowed) {
        isSizeAllowed = ((isSizeAllowed) && (!(Build.VERSION.SDK_INT >= 29)));
        return isSizeAllowed;
    }

    /**
     * Checks an asset by opening and closing it, or a file by File.exists; a null address gives
     * false and any error counts as absent.
     */
    public static boolean assetOrFileExists(Context context, String assetOrFileAddress) {
        boolean result = false;
        if (assetOrFileAddress == null) {
            return result;
        }
        if ((assetOrFileAddress.indexOf("assets/") == 0) || (assetOrFileAddress.indexOf("file:///android_asset/") == 0)) {
            InputStream stream = null;
            try {
                assetOrFileAddress = assetOrFileAddress.replace("assets/", "").replace("file:///android_asset/", "");
                stream = context.getAssets().open(assetOrFileAddress);
                // AssetManager.open throws for a missing asset, so reaching this line already
                // means the asset exists.
                result = (stream != null);
            } catch (Exception ex) {
            } finally {
                if (stream != null)
                    try {
                        stream.close();
                    } catch (Exception ex) {
                    }
            }
        } else {
            try {
                File file = new File(assetOrFileAddress);
                result = file.exists();
            } catch (Exception ex) {
            }
        }

        return result;
    }

    /**
     * requestWindowFeature has to run before the activity sets its content view, because Android
     * throws once content has been added.
     */
    public static void setFullscreen(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Hides the status and navigation bars with sticky immersive mode, so a swipe shows them only
     * briefly; the layout flags let content extend under where the bars were.
     */
    public static void setImmersiveMode(Activity activity) {

        int flags = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Same flags on the dialog's own window, which does not inherit the activity's immersive
     * state; the dialog must already have a window.
     */
    public static void setImmersiveDialog(Dialog dialog) {
        int flags = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        dialog.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Looks up a string resource by a normalized name, so "Daily Puzzle" becomes "daily_puzzle".
     * Returns -1 for a null or empty name or on an exception; a name that is not found gives 0
     * from getIdentifier.
     */
    public static int getStringResourceId(Context context, String keyName) {
        int resourceId = -1;
        if ((keyName != null) && (keyName.length() > 0)) {
            try {
                // A name equal to "NEW" in any case skips normalization and is looked up exactly
                // as passed.
                if (!(keyName.equalsIgnoreCase("NEW"))) {
                    keyName = keyName.toLowerCase();
                    keyName = keyName.trim();
                    keyName = keyName.replace(" ", "_");
                }
                resourceId = context.getResources().getIdentifier(keyName, "string", context.getPackageName());
            } catch (Exception e) {
            }
        }
        return resourceId;
    }

    /**
     * Looks up a drawable by the exact name with no normalization; as with strings, a missing name
     * gives 0 and an empty name or exception gives -1.
     */
    public static int getDrawableResourceId(Context context, String keyName) {
        int resourceId = -1;
        if ((keyName != null) && (keyName.length() > 0)) {
            try {
                resourceId = context.getResources().getIdentifier(keyName, "drawable", context.getPackageName());
            } catch (Exception e) {
            }
        }
        return resourceId;
    }

    /**
     * Copies the whole file through channels, overwriting the destination; IO errors propagate to
     * the caller.
     */
    public static void copyFile(File src, File dst) throws IOException {
        FileInputStream inStream = new FileInputStream(src);
        FileOutputStream outStream = new FileOutputStream(dst);
        FileChannel inChannel = inStream.getChannel();
        FileChannel outChannel = outStream.getChannel();
        // A single transferTo call is used, and its returned byte count is not checked.
        inChannel.transferTo(0, inChannel.size(), outChannel);
        inStream.close();
        outStream.close();
    }

    /**
     * Copies an asset or file only when the source exists, replacing any existing destination; a
     * missing source silently does nothing.
     */
    public static void copyAssetToFile(Context context, String sourceAsset, String destinationFilePath) throws IOException {
        if (assetOrFileExists(context, sourceAsset)) {
            deleteFileOrFolder(destinationFilePath);
            // Initialize the streams
            InputStream in =
                    openAssetOrFile(context, sourceAsset);
            OutputStream out =
                    new BufferedOutputStream(new FileOutputStream(destinationFilePath));
            // Copy the bits from input stream to output stream
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
        }
    }

    /**
     * Lists up to maxFileCount paths of plain files older than hoursToKeep hours, optionally in
     * random order; on any exception the result is empty.
     */
    public static ArrayList listOldFiles(String folderPath, long hoursToKeep, boolean shouldShuffle, int maxFileCount) {
        ArrayList<String> fileList = new ArrayList<>();
        ArrayList<String> finalList = new ArrayList<>();
        try {
            Date today = new Date();
            // Same cutoff as deleteOldFiles: hoursToKeep hours before now, computed in long
            // arithmetic.
            long dateLimit = (today.getTime() - (hoursToKeep * 60 * 60 * 1000));

            File dir = new File(folderPath);
            if (dir.exists()) {
                File[] files = dir.listFiles();
                for (int i = 0; i < files.length; i++) {
                    if ((files[i].isFile()) && (files[i].lastModified() < dateLimit)) {
                        fileList.add(files[i].getPath());
                    }
                }
            }

            // Seeding from nanoTime gives a different order on each call.
            if (shouldShuffle) {
                long seed = System.nanoTime();
                Collections.shuffle(fileList, new Random(seed));
            }
            // When the list already fits it is returned as is; otherwise only the first
            // maxFileCount entries are copied, so shuffling first makes the selection random.
            if (fileList.size() <= maxFileCount) {
                finalList = fileList;
            } else {
                for (int i = 0; i < maxFileCount; i++) {
                    finalList.add(fileList.get(i));
                }
            }
        } catch (Exception ex) {
            logException(ex);
            finalList.clear();
        }
        return finalList;
    }

    /**
     * Synchronized on the class so concurrent calls do not overlap; a missing vibrator service is
     * skipped, and errors are logged instead of thrown.
     */
    public static synchronized void vibrate(Context context, long millisecondsDuration) {
        try {
            Vibrator vibratorM = ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
            if (vibratorM != null) {
                vibratorM.vibrate(millisecondsDuration);
            }
        } catch (Exception e) {
            logException(e);
        }
    }


}
