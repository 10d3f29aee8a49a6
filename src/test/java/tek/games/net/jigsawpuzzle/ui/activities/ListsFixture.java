package tek.games.net.jigsawpuzzle.ui.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import tek.games.net.jigsawpuzzle.AppHost;

import ads.AdManager;
import app.data.PuzzleListDatabase;
import app.data.StoreItem;
import app.util.AppUtility;
import app.util.RemoteConfigManager;
import app.util.SettingManager;

/**
 * The list screens' tests start from the app data IntroLoadingActivity.runStartupSteps leaves
 * behind (settings, the puzzle database, the ad manager, the remote config defaults), on a fresh app data folder for
 * each test. The app keeps these in static fields for the life of the process, so they are cleared
 * first: Robolectric gives each test a new data folder but keeps the classes.
 */
final class ListsFixture {
    static final String DAILY = "6B2FBDD1-F331-44BC-8D49-5A797A86E0E1";
    static final String PAUSED = "E777052E-BE76-49E8-B994-5A06544D138B";
    static final String MY_PUZZLES = "82CCB2D9-4828-4D33-AB2A-589EA39C2F4B";
    static final String PURCHASED = "750BF63D-EE94-4505-AA5F-BB6684AC43D4";
    static final String FAVOURITES = "F415F0A1-1FC6-4BF7-877F-D4D77EBBD810";
    static final String HOME = "38EF3D7D-15EB-469E-AC97-9529BB836538";
    static final String ANIMALS = "E0E5F695-4939-42D2-9AC3-EFE348A2BD73";
    static final String ANIMALS_PACK = "287AF461-9797-4123-8EFE-37FE42576914";
    static final String LANDSCAPES = "97A28BC3-784F-464F-A1C9-6209866039C9";
    static final String LANDSCAPES_PACK = "22EC3359-3276-4C78-B1F1-36EBCA124491";

    private ListsFixture() {
    }

    /** Opens the app's stores as the start does, with the given launch count. */
    static PuzzleListDatabase startAppData(int appUsageCounter) throws Exception {
        // Clears the statics before the server and stores open, so nothing from the last test's
        // process is reused.
        AppHost.freshProcess();
        AppHost.startServer();
        Application app = RuntimeEnvironment.getApplication();
        // Set before putValue so the launch count is written at once rather than later.
        SettingManager.getInstance(app).setImmediateWrites(true);
        SettingManager.getInstance(app).putValue("appUsageCounter", String.valueOf(appUsageCounter));
        PuzzleListDatabase database = PuzzleListDatabase.initInstanceWithCallback(app, null);
        AdManager.init(app);
        // The remote config set-up takes an activity, so a bare one is built only for it.
        RemoteConfigManager.initRemoteConfig(Robolectric.buildActivity(Activity.class).setup().get());
        // Lets the start-up work these calls queued run on the app's clock.
        AppHost.run(100);
        return database;
    }

    /** A puzzle the user made from a picture, with its image file, as CropImageActivity_ND saves it. */
    static StoreItem ownPuzzle() throws Exception {
        // A random id gives a new puzzle and image file on each call.
        String uuid = UUID.randomUUID().toString();
        File image = new File(AppUtility.getPuzzleImagesDir(RuntimeEnvironment.getApplication()), uuid + ".jpg");
        // A fresh data folder may not have the images folder yet.
        image.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 64 by 48 JPEG at quality 80, so the file is real and not empty.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return StoreItem.fromFile("1 May 2025", uuid, image.getPath(), true);
    }

    /** Starts a screen with the intent the app gives it and lets its delayed set-up run. */
    static <T extends Activity> T open(Class<T> screen, Intent intent, long settleMillis) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        AppHost.run(settleMillis);
        return activity;
    }

    /** The last dialog of that kind still on screen, or null. */
    static <T extends Dialog> T shown(Class<T> kind) {
        // Later matches overwrite earlier ones, so the last one shown wins. Dismissed dialogs are
        // skipped.
        T found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (kind.isInstance(dialog) && dialog.isShowing()) {
                found = kind.cast(dialog);
            }
        }
        return found;
    }

    /** The next activity the app started, or null. */
    static Intent nextStarted() {
        // Takes the intent off the queue, so the next call sees the one after it.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The next activity the app started, left in place, or null. */
    static Intent peekStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    /**
     * Runs the looper until the condition holds or the app's clock has moved on by maxMillis (a
     * fifth of that in real time, for the app's threads and the server stand-in).
     */
    static boolean waitFor(java.util.function.BooleanSupplier condition, long maxMillis) {
        // Checks every 100 ms of app time, plus once at the end. A maxMillis of 250 runs 300 ms in
        // three steps, and 0 checks once and runs nothing.
        for (long t = 0; t < maxMillis; t += 100) {
            if (condition.getAsBoolean()) {
                return true;
            }
            AppHost.run(100);
        }
        return condition.getAsBoolean();
    }
}
