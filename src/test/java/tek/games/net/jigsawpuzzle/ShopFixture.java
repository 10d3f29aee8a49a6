package tek.games.net.jigsawpuzzle;

import android.app.Application;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import app.data.PuzzleListDatabase;
import app.util.SettingManager;
import app.util.UserAccount;

/**
 * Test set-up for the shop, challenge and data tests: a fresh app state for each test (the app's
 * singletons live in static fields, which outlive a Robolectric test), the data opened the way
 * IntroLoadingActivity.runStartupSteps opens it, a signed-in player, and waiting for the app's
 * network callbacks.
 */
final class ShopFixture {
    private ShopFixture() {
    }

    /**
     * The Application Robolectric builds for the current test; it is replaced between tests, so
     * callers should not keep it in a field.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Forgets the previous test's singletons, starts the server stand-in and opens the data. */
    static PuzzleListDatabase openData() throws Exception {
        // This must come before the server and the data are opened, so nothing from the previous
        // test's singletons leaks into this one.
        AppHost.freshProcess();
        // A port already taken is accepted, and requests then go to the instance that holds it.
        try {
            AppHost.startServer();
        } catch (java.net.BindException e) {
            // another build on this machine runs the same stand-in on the catalogue's port
        }
        // Settings are written at once, so a value a test reads back does not wait on a later
        // write.
        SettingManager.getInstance(app()).setImmediateWrites(true);
        // Opened after the settings are set up, as the launcher does at startup.
        return PuzzleListDatabase.initInstance(app());
    }

    /** Signs a new player in as the settings menu does after a Facebook login. */
    static String signIn() throws Exception {
        // A random id makes each test a new player with no earlier claims.
        String id = UUID.randomUUID().toString();
        PuzzleListDatabase.getInstance().setAccount(UserAccount.fromJson(new JSONObject().put("id", id).put("name", "Tester")));
        return id;
    }

    /** Runs the looper until the condition holds (network replies come on OkHttp's threads). */
    static boolean await(BooleanSupplier condition) {
        // At most 300 steps of 50 ms of looper time, which is about 15 s.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            AppHost.run(50);
        }
        // Checked once more, so a condition met on the last step still counts and the caller can
        // assert the result.
        return condition.getAsBoolean();
    }
}
