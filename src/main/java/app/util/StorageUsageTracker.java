/*
 * Measures the app's cache and files folders, reports their sizes and per-file entries as
 * analytics events, and deletes old or oversized content. scanStorage must run first. It stores
 * the context and fills the per-folder maps of paths to sizes that reportUsage and shrinkStorage
 * walk. Shrinking runs only when the allowStorageShrinking setting is true, and that setting
 * defaults to true.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;

import app.data.PuzzleListDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StorageUsageTracker {
    private Context context = null;
    private String cachePath = "";
    private String appDataPath = "";
    private long cacheBytes = 0;
    private long appDataBytes = 0;
    /**
     * Path to size in bytes, filled by computeFolderSize for the cache folder; shrinkStorage reads
     * the sizes as Long.
     */
    private Map cacheFiles = new HashMap();
    private Map appDataFiles = new HashMap();
    /**
     * Union of both folder maps for reporting; when the same path appears in both, the app-data
     * size is kept because it is added last.
     */
    private Map allFiles = new HashMap();

    /**
     * Sends one analytics event with a single parameter named after the path. The leading slash is
     * dropped and the name is cut to 20 characters before slashes, hyphens and dots become
     * underscores, e.g. "/files/img-1.jpg" becomes "files_img_1_jpg". Values longer than 80
     * characters are cut.
     */
    private void reportEntry(String path, String size) {
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        String value = (size.length() > 80 ? size.substring(0, 80) : size);
        String keyname = (path.length() > 20 ? path.substring(0, 20) : path);
        Bundle params = new Bundle();
        keyname = keyname.replace("/", "_").replace("-", "_").replace(".", "_");
        params.putString(keyname, value);
        String fileCategory = "StorageUsageInfo";
        AppUtility.logAnalyticsEvent(context, fileCategory, params);
    }

    /**
     * Rounds to two decimals: 1,000,000 bytes is 0.9537 MB, which times 100 is 95.37, rounds to 95
     * and gives 0.95.
     */
    private float bytesToMb(long bytes) {
        float num = 1.0f * bytes;
        float den = 1024.0f * 1024.0f;
        return Math.round(num * 100.0f / den) * 1.0f / 100.0f;
    }

    public float getAppDataSizeMb() {
        return bytesToMb(appDataBytes);
    }

    public float getCacheSizeMb() {
        return bytesToMb(cacheBytes);
    }

    public void scanStorage(Context context) {
        try {
            this.context = context;
            this.cachePath = AppUtility.getCacheDirPath(this.context);
            this.appDataPath = AppUtility.getFilesDirPath(this.context);
            // 15 MB, passed to computeFolderSize as its size limit.
            long maxReportableSize = 1024L * 1024L * 15L;
            this.cacheBytes = AppUtility.computeFolderSize(this.cachePath, maxReportableSize, cacheFiles, 0);
            this.appDataBytes = AppUtility.computeFolderSize(this.appDataPath, maxReportableSize, appDataFiles, 0);
            if (cacheFiles.size() > 0) {
                this.allFiles.putAll(cacheFiles);
            }
            if (appDataFiles.size() > 0) {
                this.allFiles.putAll(appDataFiles);
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    public void reportUsage() {
        try {
            // Sizes are rounded to whole megabytes, so anything under 0.5 MB is reported as 0.
            reportEntry("cacheSize", String.valueOf(Math.round(getCacheSizeMb())));
            reportEntry("appDataSize", String.valueOf(Math.round(getAppDataSizeMb())));
            for (Object fileName : allFiles.keySet()) {
                String filepath = (String) fileName;
                long filesize = (long) allFiles.get(fileName);
                String searchKey = filepath;
                String packageName = context.getPackageName();
                // Keeps only the part after the package name, so the 20-character parameter name
                // holds the path inside the app's folders rather than the shared prefix.
                if (searchKey.contains(packageName)) {
                    searchKey = searchKey.substring(filepath.indexOf(packageName) + packageName.length());
                }
                reportEntry(searchKey, String.valueOf(Math.round(bytesToMb(filesize))));
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    public void shrinkStorage() {
        try
        {
            // only shrink when the settings allow it
            SettingManager settings = SettingManager.getInstance(context);
            boolean allowStorageShrinking = settings.getBoolean("allowStorageShrinking", true);
            if (allowStorageShrinking) {
                // 720 (24 times 30) in the units deleteOldFiles takes; the cache and puzzle-image
                // rules below use half of it, 360.
                long targetFileAge = 24L * 30L;
                for (Object fileName : cacheFiles.keySet()) {
                    String filepath = (String) fileName;
                    // Matching uses the lower-cased path, which must end with a fixed folder name
                    // or, for the last rule, contain the app's cache folder; a path is handled
                    // only by the first rule it matches.
                    if (filepath.toLowerCase().endsWith("/adc3/media")) {
                        AppUtility.deleteOldFiles(filepath, 12L, 0);
                    } else if (filepath.toLowerCase().endsWith("/adc3/tmp")) {
                        AppUtility.deleteOldFiles(filepath, 12L, 0);
                    } else if (filepath.toLowerCase().endsWith("/admobvideostreams")) {
                        // These folders are removed whole, regardless of file age.
                        AppUtility.deleteFileOrFolder(filepath);
                    } else if (filepath.toLowerCase().endsWith("/org.chromium.android_webview")) {
                        AppUtility.deleteFileOrFolder(filepath);
                    } else if (filepath.toLowerCase().endsWith("/image_manager_disk_cache")) {
                        Long size = (Long) cacheFiles.get(fileName);
                        // This folder is trimmed only when it exceeds 60 MB.
                        if (size != null && size > (1024L * 1024L * 60L)) {
                            AppUtility.deleteOldFiles(filepath, 960L, 10);
                        }
                    } else if (filepath.toLowerCase().contains("/tek.games.net.jigsawpuzzle/cache/")) {
                        AppUtility.deleteOldFiles(filepath, targetFileAge / 2L, 10);
                    }
                }
                //delete old puzzle images from the app data folder when it grows too large
                String puzzleImgDir = AppUtility.getPuzzleImagesDir(context);
                for (Object fileName : appDataFiles.keySet()) {
                    String filepath = (String) fileName;
                    // Puzzle-image entries are trimmed only above 40 MB, and only when the puzzle
                    // database already has an instance.
                    if (filepath.toLowerCase().contains(puzzleImgDir.toLowerCase())) {
                        Long size = (Long) appDataFiles.get(fileName);
                        if (size != null && size > (1024L * 1024L * 40L)) {
                            if (PuzzleListDatabase.hasInstance()) {
                                ArrayList filteredPuzzles = AppUtility.listOldFiles(filepath, targetFileAge / 2L, true, 10);
                                if (filteredPuzzles.size() > 0) {
                                    for (int ptr = 0; ptr < filteredPuzzles.size(); ptr++) {
                                        // Turns a file path into its database key by removing the
                                        // image directory, the .jpg suffix and slashes, e.g.
                                        // "<dir>/abc12.jpg" gives "abc12"; the key ends up
                                        // lower-cased.
                                        String filterkey = ((String) filteredPuzzles.get(ptr)).toLowerCase().replace(puzzleImgDir.toLowerCase(), "").replace(".jpg", "").replace("/", "");
                                        // Deletion goes through the database, which checks whether
                                        // the image is still in use.
                                        PuzzleListDatabase.initInstance(context).deleteImageIfUnused(filterkey, true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

}
