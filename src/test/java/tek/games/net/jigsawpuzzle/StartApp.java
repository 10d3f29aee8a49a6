package tek.games.net.jigsawpuzzle;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the app from its launcher twice on the same app data, the
 * first launch and a later one, and saves each screen it reaches under target/screens/.
 * Run with: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // Both launches share the app data; the second sees what the first left behind.
        for (int launch = 1; launch <= 2; launch++) {
            AppHost host = new AppHost();
            // Up to 15000 ms of app time for each launch.
            host.launch(15000);
            int i = 0;
            for (Activity screen : host.screens) {
                // Files are named in the order screens were reached, for example
                // launch1-2-<ActivityName>.
                AppHost.saveScreen(screen, "launch" + launch + "-" + (++i) + "-" + screen.getClass().getSimpleName());
            }
            // Closed before the next launch starts its own host.
            host.close();
        }
    }
}
