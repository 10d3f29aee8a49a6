package tek.games.net.jigsawpuzzle;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import androidx.credentials.CredentialManager;

import com.facebook.login.LoginManager;

import org.robolectric.Robolectric;

import app.util.DeepLinkData;

import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;

/** What the start, reminder and settings tests share. */
final class StartSupport {
    private StartSupport() {
    }

    /**
     * Robolectric gives every test a new application and data folder but keeps static fields, so
     * the app's process-wide singletons and caches would carry one test's state into the next.
     * This clears them, as a new process on a freshly installed app would have them.
     */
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

    /** Runs the app (main looper and its other threads) until done, for at most about 30 s. */
    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            AppHost.run(50);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** Starts the launcher with the intent and runs it until it has shown 100% (its startup steps done). */
    static Activity launch(Intent intent) {
        Activity intro = Robolectric.buildActivity(IntroLoadingActivity.class, intent).setup().get();
        TextView label = intro.findViewById(R.id.lblPleaseWait);
        waitFor("startup finished", () -> String.valueOf(label.getText()).endsWith("100%"));
        return intro;
    }

    private static void set(String qualifiedField, Object value) throws Exception {
        int dot = qualifiedField.lastIndexOf('.');
        Field field = Class.forName(qualifiedField.substring(0, dot)).getDeclaredField(qualifiedField.substring(dot + 1));
        field.setAccessible(true);
        field.set(null, value);
    }
}
