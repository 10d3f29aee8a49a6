/*
 * Derives puzzle tuning values from stored settings and the device: whether extra rewards apply,
 * the hint cap, a scale step, per-grid parameter sets and a percent cap. isExtraRewardsEnabled and
 * getMaxHints each read SettingManager once and keep the answer in a static field. Later calls
 * reuse that first result for the life of the process, whatever context they pass. getGridParams
 * builds on isExtraRewardsEnabled to choose between two value tables.
 */
package app.util;

import android.content.Context;

public abstract class PuzzleConfig {

    /**
     * Tri-state cache: -1 means not yet computed, 1 means enabled and 0 means disabled.
     */
    private static int extraRewardsState = -1;
    /**
     * Zero means not yet read; getMaxHints fills it on first use.
     */
    private static int cachedBuildNo = 0;

    public static boolean isExtraRewardsEnabled(Context context) {
        // Enabled only when a context is given, the stored flag is true and the device is not a
        // tablet; a null context on the first call stores 0.
        if (extraRewardsState == -1) {
            if (context != null && SettingManager.getInstance(context).getBoolean("allowExtraRewardsForMobile", false) && !AppUtility.isTablet(context)) {
                extraRewardsState = 1;
                return true;
            } else {
                extraRewardsState = 0;
                return false;
            }
        }
        return extraRewardsState == 1;
    }

    public static int getMaxHints(Context context) {
        int maxhints = 8;
        try {
            if (cachedBuildNo == 0) {
                // Falls back to the running version code when no first-install build was stored,
                // so a fresh install is judged by its own build.
                cachedBuildNo = SettingManager.getInstance(context).getInt("firstInstallBuildNo", AppUtility.getVersionCode(context));
            }
            // Example: a first install on build 43 keeps 8 hints, while one on build 44 or later
            // gets 12; any exception leaves 8.
            if (cachedBuildNo >= 44) {
                maxhints = 12;
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
        return maxhints;
    }

    public static int roundScaleStep(int scale, boolean allowextrarewards) {
        // Thresholds are strict: 101 or more gives 100, 51 to 100 gives 85, 26 to 50 gives 65, and
        // 25 or less, including zero and negatives, gives 50.
        return (scale > 100 ? 100 : (scale > 50 ? 85 : (scale > 25 ? 65 : 50)));
    }

    /**
     * Returns a 4-element int array of parameters for the supplied grid type,
     * with larger values when extra rewards are enabled; all zeros for an unknown grid type.
     */
    public static int[] getGridParams(Context context, String strboardgridtype) {
        // Names match ignoring case, so "10X7" selects the 10x7 row. Each branch returns a new
        // array, and in every row the third value is twice the first. With extra rewards the first
        // and third values grow while the second and fourth stay the same, e.g. 7x5 gives
        // 15,1,30,2 instead of 10,1,20,2.
        boolean allowextrarewards = isExtraRewardsEnabled(context);
        if (strboardgridtype.equalsIgnoreCase("7x5")) {
            return allowextrarewards ? new int[]{15, 1, 30, 2} : new int[]{10, 1, 20, 2};
        } else if (strboardgridtype.equalsIgnoreCase("10x7")) {
            return allowextrarewards ? new int[]{35, 2, 70, 4} : new int[]{20, 2, 40, 4};
        } else if (strboardgridtype.equalsIgnoreCase("10x9")) {
            return allowextrarewards ? new int[]{45, 3, 90, 6} : new int[]{30, 3, 60, 6};
        } else if (strboardgridtype.equalsIgnoreCase("14x10")) {
            return allowextrarewards ? new int[]{70, 5, 140, 10} : new int[]{50, 5, 100, 10};
        } else if (strboardgridtype.equalsIgnoreCase("19x14")) {
            return allowextrarewards ? new int[]{130, 8, 260, 16} : new int[]{80, 8, 160, 16};
        } else if (strboardgridtype.equalsIgnoreCase("25x18")) {
            return allowextrarewards ? new int[]{225, 14, 450, 28} : new int[]{140, 14, 280, 28};
        } else if (strboardgridtype.equalsIgnoreCase("30x22")) {
            return allowextrarewards ? new int[]{330, 20, 660, 40} : new int[]{200, 20, 400, 40};
        } else if (strboardgridtype.equalsIgnoreCase("figuralx265")) {
            // The figural rows reuse the 19x14 and 25x18 values.
            return allowextrarewards ? new int[]{130, 8, 260, 16} : new int[]{80, 8, 160, 16};
        } else if (strboardgridtype.equalsIgnoreCase("figuralx445")) {
            return allowextrarewards ? new int[]{225, 14, 450, 28} : new int[]{140, 14, 280, 28};
        } else if (strboardgridtype.equalsIgnoreCase("spiralx258")) {
            return allowextrarewards ? new int[]{125, 8, 250, 15} : new int[]{75, 8, 150, 15};
        } else if (strboardgridtype.equalsIgnoreCase("spiralx522")) {
            return allowextrarewards ? new int[]{260, 16, 520, 32} : new int[]{160, 16, 320, 32};
        }
        return new int[]{0, 0, 0, 0};
    }

    public static int clampPercent(int scale) {
        // Caps at 80 with no lower bound, so 95 becomes 80 and -5 stays -5.
        return Math.min(80, scale);
    }
}
