package tek.games.net.jigsawpuzzle;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;

/** What the start, reminder and settings tests share. */
final class StartSupport {
    private StartSupport() {
    }


    /** Runs the app (main looper and its other threads) until done, for at most about 30 s. */
    static void waitFor(String what, BooleanSupplier done) {
        // Wall-clock time, not looper time: about 30 s however much app time passes.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            AppHost.run(50);
        }
        // Fails with the given text if the deadline passed first.
        assertTrue(what, done.getAsBoolean());
    }

    /** Starts the launcher with the intent and runs it until it has shown 100% (its startup steps done). */
    static Activity launch(Intent intent) {
        // setup() runs create, start and resume before the wait begins.
        Activity intro = Robolectric.buildActivity(IntroLoadingActivity.class, intent).setup().get();
        TextView label = intro.findViewById(R.id.lblPleaseWait);
        // The label ends in "100%" only once every startup step is done.
        waitFor("startup finished", () -> String.valueOf(label.getText()).endsWith("100%"));
        return intro;
    }

}
