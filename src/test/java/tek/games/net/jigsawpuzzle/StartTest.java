/*
 * Launches the app twice on the same app data through AppHost: the first launch must land on
 * AlternateHostActivity, and after that host is closed, a second launch must land on
 * PuzzleListActivity with more than five sections in its catalogue list.
 */
package tek.games.net.jigsawpuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AlternateHostActivity;

import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstLaunchPlaysTheDemoPuzzleAndALaterOneShowsTheCatalogueSections() throws Exception {
        AppHost firstLaunch = new AppHost();
        assertTrue(firstLaunch.launch(8000) instanceof AlternateHostActivity);
        firstLaunch.close();

        Activity later = new AppHost().launch(8000);
        assertEquals(PuzzleListActivity.class, later.getClass());
        RecyclerView sections = later.findViewById(R.id.puzzleLists);
        assertTrue(sections.getAdapter().getItemCount() > 5);
    }
}
