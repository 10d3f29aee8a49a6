package tek.games.net.jigsawpuzzle;

import java.lang.reflect.Field;

import androidx.credentials.CredentialManager;

import com.facebook.login.LoginManager;

import app.util.DeepLinkData;

/**
 * Robolectric gives every test a new application and data folder but keeps static fields, so the
 * app's process-wide singletons and caches would carry one test's state into the next. This
 * clears them, as a new process on a freshly installed app would have them.
 */
final class FreshInstall {
    private FreshInstall() {
    }

    static void reset() throws Exception {
        String[] nulls = {"app.util.SettingManager.instance", "app.data.PuzzleListDatabase.instance",
                "app.analytics.SoundManager.instance", "ads.AdManager.instance", "ads.ConsentManager.instance",
                "ads.ConsentManager2.instance", "challenges.ChallengeManager.instance",
                "app.util.IntCounterStore.myInstance", "app.util.AppUtility.playActivityClass",
                "app.util.NotificationScheduler.pendingExtras", "app.dialogs.SortSelectionDialog.cachedSortEnabled"};
        for (String name : nulls) {
            set(name, null);
        }
        String[] minusOnes = {"debugDeviceCache", "chromebookCache", "rewardedAsInterstitialCache",
                "interstitialIconCache", "newPlayActivityCache"};
        for (String name : minusOnes) {
            set("app.util.AppUtility." + name, -1);
        }
        set("app.util.PuzzleConfig.extraRewardsState", -1);
        set("app.util.PuzzleConfig.cachedBuildNo", 0);
        set("app.util.FirstInstallGate.firstInstallBuildNo", 0);
        set("app.util.FirstInstallGate.pieceGateState", -1);
        set("app.util.FirstInstallGate.maskGateState", -1);
        DeepLinkData.reset();
        CredentialManager.setTestAccount(null);
        LoginManager.setTestAccount(null);
    }

    private static void set(String qualifiedField, Object value) throws Exception {
        int dot = qualifiedField.lastIndexOf('.');
        Field field = Class.forName(qualifiedField.substring(0, dot)).getDeclaredField(qualifiedField.substring(dot + 1));
        field.setAccessible(true);
        field.set(null, value);
    }
}
