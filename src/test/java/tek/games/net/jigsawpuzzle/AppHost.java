package tek.games.net.jigsawpuzzle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import androidx.credentials.CredentialManager;

import com.facebook.login.LoginManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import app.util.DeepLinkData;

import tek.games.net.jigsawpuzzle.server.GameServerStandIn;
import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;

/**
 * The host's part of a start under Robolectric: runs the game server's stand-in, launches
 * IntroLoadingActivity as a device would, follows each activity the app starts, lets the main
 * looper and the app's background work run until nothing new happens, and saves a PNG of each
 * screen it reaches.
 */
public class AppHost {
    /**
     * This is static, so one server serves every test in the JVM. freshProcess leaves it running
     * on purpose.
     */
    private static GameServerStandIn server;
    public final List<Activity> screens = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    /**
     * It is synchronized so that concurrent callers start at most one server.
     */
    public static synchronized void startServer() throws Exception {
        if (server == null) {
            GameServerStandIn started = new GameServerStandIn();
            started.start(GameServerStandIn.configuredPort());
            // The field is set only after start returns, so a start that throws leaves it null and
            // the next call tries again.
            server = started;
        }
    }

    /** Launches the app, as a new process on the app's data, and returns the last screen it reached. */
    public Activity launch(long settleMillis) throws Exception {
        // Static state is cleared before anything launches, so no singleton from an earlier test
        // is picked up.
        freshProcess();
        startServer();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        Activity current = follow(Robolectric.buildActivity(IntroLoadingActivity.class, intent));
        // This is wall-clock time. The loop stops once settleMillis pass with no new activity
        // started, and every new screen restarts the wait.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < settleMillis) {
            run(200);
            // This takes the started intent off the queue, so each start is followed only once.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                current = follow(Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next));
                quietSince = System.currentTimeMillis();
            }
        }
        return current;
    }

    private Activity follow(ActivityController<? extends Activity> controller) {
        // setup() takes the activity through create, start, postCreate and resume, and makes it
        // visible.
        Activity activity = controller.setup().get();
        // The controller is kept so close() can tear the screen down later.
        controllers.add(controller);
        screens.add(activity);
        run(200);
        return activity;
    }

    /** The user leaves the app: its screens are paused, stopped and destroyed, newest first. */
    public void close() {
        // Screens are torn down in reverse launch order, like a back stack.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            controllers.get(i).pause().stop().destroy();
            run(100);
        }
    }

    /** Runs the main looper for the given time of the app's clock, and lets other threads work. */
    public static void run(long millis) {
        // The loop runs in 50 ms steps and rounds up. For example, 120 runs three steps, which is
        // 150 ms of looper time.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The short real sleep gives background threads time to work. The looper's clock
                // moves only through idleFor.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the loop goes on, so a run is never cut
                // short.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Saves a PNG of the activity's window under target/screens/. */
    public static File saveScreen(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The size is fixed at 720 by 1280 pixels, whatever the configured device, so every saved
        // screen is the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // The result of mkdirs is ignored. If the folder cannot be made, the FileOutputStream
        // below throws.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Robolectric gives every test a new application and data folder but keeps static fields, so
     * the app's process-wide singletons and caches would carry one test's state into the next.
     * This clears them, as a new process on a freshly installed app would have them.
     */
    public static void freshProcess() throws Exception {
        // Each entry is "class.field", resolved by reflection. If one of these is renamed, every
        // test fails here.
        String[] nulls = {"app.util.SettingManager.instance", "app.data.PuzzleListDatabase.instance",
                "app.analytics.SoundManager.instance", "ads.AdManager.instance", "ads.ConsentManager.instance",
                "ads.ConsentManager2.instance", "challenges.ChallengeManager.instance",
                "app.util.IntCounterStore.myInstance", "app.util.AppUtility.playActivityClass",
                "app.util.NotificationScheduler.pendingExtras", "app.dialogs.SortSelectionDialog.cachedSortEnabled"};
        for (String name : nulls) {
            set(name, null);
        }
        // These caches start at -1 in a new process, not at null.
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
        // The string is split at the last dot. For example,
        // "app.util.AppUtility.playActivityClass" gives class app.util.AppUtility and field
        // playActivityClass.
        Field field = Class.forName(qualifiedField.substring(0, dot)).getDeclaredField(qualifiedField.substring(dot + 1));
        field.setAccessible(true);
        // The null receiver means only static fields work. -1 and 0 box to Integer, so they fit
        // only an int, long or Integer field.
        field.set(null, value);
    }
}
