/*
 * Drives the home screen under Robolectric through its list sections, taps and pop-ups, checking
 * which screens it starts, which dialogs it shows and how coins and settings change. Each test
 * seeds app data with startAppData, opens the activity through openHome, then calls the activity's
 * handlers directly or clicks buttons in the dialog that shown finds, giving the app time to act
 * with AppHost.run between steps. Started intents are read back one at a time with nextStarted.
 * Usage counts and timestamps written through SettingManager steer the startup dialogs, and
 * clearAppState resets the process after every test so none of this carries into the next.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tek.games.net.jigsawpuzzle.ui.activities.ListsFixture.*;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import app.data.PuzzleListDatabase;
import app.data.StoreItem;
import app.dialogs.CoinPurchaseDialog;
import app.dialogs.ConfirmationDialog;
import app.dialogs.NotificationConfirmationDialog;
import app.dialogs.PuzzleConfigDialog2;
import app.dialogs.SortSelectionDialog;
import app.puzzle.list.SortOrder;
import app.util.SettingManager;
import tek.games.net.jigsawpuzzle.AppHost;
import tek.games.net.jigsawpuzzle.R;

/** The home screen, PuzzleListActivity: its sections, where each tap leads, its pop-ups. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * The tests overwrite settings, coins and purchases freely, so each one depends on this reset
     * to start from the same state.
     */
    @After
    public void clearAppState() throws Exception {
        AppHost.freshProcess();
    }

    /**
     * With a null intent this opens a plain launch of the home screen; either way it returns only
     * once the list is ready.
     */
    private static PuzzleListActivity openHome(Intent intent) {
        if (intent == null) {
            intent = new Intent(RuntimeEnvironment.getApplication(), PuzzleListActivity.class);
        }
        PuzzleListActivity home = open(PuzzleListActivity.class, intent, 1000);
        RecyclerView rows = home.findViewById(R.id.puzzleLists);
        // A non-null adapter marks the list as built; if that takes too long the test fails here
        // and not at a later, less clear assertion.
        assertTrue("the list is built", waitFor(() -> rows.getAdapter() != null, 20000));
        // Gives the work that follows the list's build time to run, so callers can look for
        // startup dialogs and buttons at once.
        AppHost.run(1500);
        return home;
    }

    @Test
    public void homeListsTheSectionsAndRoutesEachTap() throws Exception {
        PuzzleListDatabase data = startAppData(3);
        // Puts one puzzle in the paused list so that the Paused section exists to be tapped below.
        data.addToPausedList(data.findPuzzleById("E1215ABA-DF4D-4CE9-B689-5E9AC7E1C534"), true);
        PuzzleListActivity home = openHome(null);

        RecyclerView rows = home.findViewById(R.id.puzzleLists);
        // One row per section in getSections(false), so the adapter's count must match that list's
        // size.
        assertEquals(data.getSections(false).size(), rows.getAdapter().getItemCount());
        for (Object tile : data.findVisibleSection(MY_PUZZLES).getItems()) {
            assertTrue("the crop tiles' art comes from the server", ((StoreItem) tile).getThumbnailUrl().startsWith("http"));
        }
        assertEquals("the spinner goes once the list is there", View.GONE, home.findViewById(R.id.loadingIndicator).getVisibility());
        // Drains the intents left over from startup, so each nextStarted below returns exactly
        // what its own tap started.
        while (nextStarted() != null) {
            // what the start itself opened does not count
        }

        // Section taps route by section: Paused opens the history screen, Daily the daily puzzles,
        // and any other section a section screen carrying its id in SectionUUID.
        home.onPuzzleListChanged(data.findVisibleSection(PAUSED));
        assertEquals(PuzzleHistoryActivity_ND.class.getName(), nextStarted().getComponent().getClassName());
        home.onPuzzleListChanged(data.findVisibleSection(DAILY));
        assertEquals(DailyPuzzlesActivity.class.getName(), nextStarted().getComponent().getClassName());
        home.onPuzzleListChanged(data.findVisibleSection(ANIMALS));
        Intent section = nextStarted();
        assertEquals(PuzzleSectionActivity_ND.class.getName(), section.getComponent().getClassName());
        assertEquals(ANIMALS, section.getStringExtra("SectionUUID"));

        // A pack tile opens the category screen with the pack as JSON, its parent section id and
        // its group index as paletteColor; the default of -1 makes a missing extra fail.
        StoreItem pack = data.findPuzzleById(ANIMALS_PACK);
        home.onItemTapped(pack, ANIMALS);
        Intent packScreen = nextStarted();
        assertEquals(PuzzleCategoryActivity_ND.class.getName(), packScreen.getComponent().getClassName());
        assertEquals(ANIMALS_PACK, new JSONObject(packScreen.getStringExtra("PuzzleListSectionItem")).getString("uuid"));
        assertEquals(ANIMALS, packScreen.getStringExtra("parentSectionUUID"));
        assertEquals(pack.getGroupIndex(), packScreen.getIntExtra("paletteColor", -1));

        // An item whose callToAction is oldDailyPuzzles opens the daily puzzles even when it is
        // built on the spot and not taken from the data.
        home.onItemTapped(StoreItem.fromJson(new JSONObject("{uuid:'41D3C2EB-0000', name:'older', callToAction:'oldDailyPuzzles'}")), DAILY);
        assertEquals(DailyPuzzlesActivity.class.getName(), nextStarted().getComponent().getClassName());

        home.onItemTapped(data.findPuzzleById("459EB585-0938-4225-83FD-E904E9921064"), HOME);
        AppHost.run(300);
        Dialog config = shown(PuzzleConfigDialog2.class);
        assertNotNull("a free puzzle asks for its piece count", config);
        // Dismissed so it is not mistaken for the piece-count dialog the paid puzzle opens below.
        config.dismiss();

        // A priced puzzle costs 100 coins here: confirming the purchase dialog takes them, marks
        // it bought and then opens the piece-count dialog, while no screen is started.
        int coins = data.getCoinCount();
        home.onItemTapped(data.findPuzzleById("6B17BC36-30DD-4942-B858-E8EE03D7BAD4"), HOME);
        AppHost.run(300);
        shown(CoinPurchaseDialog.class).findViewById(R.id.btnConfirmPurchase).performClick();
        AppHost.run(300);
        assertEquals("a puzzle with a price is bought with coins", coins - 100, data.getCoinCount());
        assertTrue(data.isPurchased("6B17BC36-30DD-4942-B858-E8EE03D7BAD4"));
        assertNotNull("then asks for its piece count", shown(PuzzleConfigDialog2.class));
        assertEquals(null, nextStarted());
    }

    @Test
    public void deletingAnOwnPuzzleTakesItsListEntryAndImage() throws Exception {
        PuzzleListDatabase data = startAppData(3);
        // Records each data event in order so the test can see which section changed and whether
        // it was an add, removal or update.
        final List<String> events = new ArrayList<>();
        data.addDataListener(new PuzzleListDatabase.DataChangedListener() {
            public void onItemRemoved(String sectionId, int index, int total) {
                events.add("removed " + sectionId);
            }

            public void onItemAdded(String sectionId, int index, int total) {
                events.add("added " + sectionId);
            }

            public void onItemUpdated(String sectionId, int index, int total) {
                events.add("updated " + sectionId);
            }

            public void onDataReset() {
            }
        });
        StoreItem own = ownPuzzle();
        // Kept so the test can check afterwards that deleting the puzzle also removes its image
        // file.
        File image = new File(own.getImageUrl());
        data.addToMadeByUserList(own);
        // Adding an own puzzle reaches listeners as an update of My Puzzles, not an add, because
        // that section already holds the crop tiles.
        assertEquals("My Puzzles holds the crop tiles already", Arrays.asList("updated " + MY_PUZZLES), events);

        PuzzleListActivity home = openHome(null);
        RecyclerView rows = home.findViewById(R.id.puzzleLists);
        // Taken before deleting, so the check below shows the section row is not lost with the
        // puzzle.
        int rowCount = rows.getAdapter().getItemCount();
        home.onDeleteTapped(own);
        AppHost.run(300);
        // Deleting goes through a confirmation dialog; the positive button is what carries it out.
        shown(ConfirmationDialog.class).findViewById(R.id.btnPositiveResponse).performClick();
        AppHost.run(300);

        assertFalse(image.exists());
        assertEquals("updated " + MY_PUZZLES, events.get(events.size() - 1));
        assertEquals("the section stays with its crop tiles", rowCount, rows.getAdapter().getItemCount());
        // Reads My Puzzles from a fresh startAppData(4) rather than the open screen, so it checks
        // what was kept.
        for (Object item : startAppData(4).findVisibleSection(MY_PUZZLES).getItems()) {
            assertFalse(own.getUuid().equals(((StoreItem) item).getUuid()));
        }
    }

    /**
     * Builds the intent a tapped local notification delivers: its id, the coins to pay and a
     * booster value of 1.
     */
    private static Intent notificationTap(int notificationId, int coins) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuzzleListActivity.class);
        intent.putExtra("notificationSource", "local");
        intent.putExtra("notificationId", notificationId);
        intent.putExtra("rewardCoins", coins);
        intent.putExtra("rewardBooster", 1);
        return intent;
    }

    @Test
    public void aNotificationsRewardIsPaidFromTheStartDialog() throws Exception {
        PuzzleListDatabase data = startAppData(3);
        int coins = data.getCoinCount();
        // A pending booster set beforehand decides which title the dialog shows, as the assertion
        // below expects.
        SettingManager.getInstance(null).putValue("hasPendingRewardBooster", "true");
        PuzzleListActivity home = openHome(notificationTap(238420, 200));
        assertTrue(waitFor(() -> shown(NotificationConfirmationDialog.class) != null, 20000));
        TextView title = shown(NotificationConfirmationDialog.class).findViewById(R.id.txtDialogTitle);
        assertEquals("a pending booster leaves it in place", home.getString(R.string.remote_reward_notification_title), title.getText().toString());
        shown(NotificationConfirmationDialog.class).findViewById(R.id.btnPositiveResponse).performClick();
        AppHost.run(300);
        // Confirming pays exactly the 200 coins carried by the notification's intent.
        assertEquals(coins + 200, data.getCoinCount());
        assertTrue("collecting leaves reward notifications on", SettingManager.getInstance(null).getBoolean("allowLocalNotifications", false));

        startAppData(4);
        // the first notification's start switched the pending booster on
        SettingManager.getInstance(null).putValue("hasActiveRewardBooster", "false");
        openHome(notificationTap(345173, 0));
        assertTrue(waitFor(() -> shown(NotificationConfirmationDialog.class) != null, 20000));
        shown(NotificationConfirmationDialog.class).findViewById(R.id.btnPositiveResponse).performClick();
        // Checked without an AppHost.run call, so the click must set the booster at once.
        assertTrue(SettingManager.getInstance(null).getBoolean("hasActiveRewardBooster", false));
    }

    /**
     * Gives the title of the confirmation dialog on screen, or null when none is shown, so tests
     * can tell which question was asked.
     */
    private static String shownTitle() {
        Dialog dialog = shown(ConfirmationDialog.class);
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.txtDialogTitle)).getText().toString();
    }

    @Test
    public void rateAndShareAskAtTheirUsageCountsAndNotTwiceInFiveHours() throws Exception {
        // Starting with 15 makes the first open ask for a rating, which the message ties to every
        // fifth start.
        startAppData(15);
        PuzzleListActivity home = openHome(null);
        waitFor(() -> shownTitle() != null, 20000);
        assertEquals("every 5th start asks for a rating", home.getString(R.string.enjoying_game), shownTitle());
        // The negative answer here is the 'never' that the last check of this test relies on.
        shown(ConfirmationDialog.class).findViewById(R.id.btnNegativeResponse).performClick();
        AppHost.run(500);

        SettingManager settings = SettingManager.getInstance(null);
        // Counter 14, a past share and a last dialog 5 * 3600000 + 1000 ms ago put this check one
        // second past the five-hour gap.
        settings.putValue("appUsageCounter", "14");
        settings.putValue("LastSharedTime", "1");
        settings.putValue("lastPeriodicDialogTime", String.valueOf(new Date().getTime() - 5 * 3600000L - 1000));
        // Reruns the startup checks directly, so the settings just written are read without
        // reopening the screen.
        home.tryShowStartupDialogs(null, 0);
        AppHost.run(500);
        assertEquals("after a share, every 14th start asks again", home.getString(R.string.share_us), shownTitle());
        shown(ConfirmationDialog.class).findViewById(R.id.btnPositiveResponse).performClick();
        AppHost.run(500);

        // 28 is again a multiple of 14, yet no dialog may show, because the share question just
        // asked counts as the last one.
        settings.putValue("appUsageCounter", "28");
        home.tryShowStartupDialogs(null, 0);
        AppHost.run(500);
        assertEquals("not within 5 hours of the last one", null, shownTitle());

        // Time 0 removes the gap; 20 is a multiple of 5 but not of 14, so only the earlier 'never'
        // keeps the rating question away.
        settings.putValue("lastPeriodicDialogTime", "0");
        settings.putValue("appUsageCounter", "20");
        home.tryShowStartupDialogs(null, 0);
        AppHost.run(500);
        assertEquals("'never' at 12 starts or more stops the rating question", null, shownTitle());
    }

    @Test
    public void returningRewardAndPieceHintsComeBackAfterTwelveHours() throws Exception {
        PuzzleListDatabase data = startAppData(3);
        SettingManager settings = SettingManager.getInstance(null);
        settings.putValue("availablePieceLocationHints", "1");
        // One hint left and a top-up stamped now on the elapsed-realtime clock, so no top-up is
        // due yet.
        settings.putValue("lastPieceLocHintsTopUpTime", String.valueOf(SystemClock.elapsedRealtime()));
        int coins = data.getCoinCount();
        PuzzleListActivity home = openHome(null);
        View rewardButton = home.findViewById(R.id.btnReturningReward);
        assertTrue("a returning user is offered a reward", waitFor(() -> rewardButton.getVisibility() == View.VISIBLE, 20000));
        rewardButton.performClick();
        AppHost.run(300);
        assertEquals("Come back in 12 hours for another reward.",
                ((TextView) shown(ConfirmationDialog.class).findViewById(R.id.txtDialogQuestionFooter)).getText().toString());
        shown(ConfirmationDialog.class).findViewById(R.id.btnPositiveResponse).performClick();
        AppHost.run(1000);
        // The positive answer, with a video, pays 150 coins.
        assertEquals("150 with a video", coins + 150, data.getCoinCount());

        // Rerun straight away: under 12 hours have passed, so the button stays hidden and the
        // hints stay at 1.
        home.tryShowStartupDialogs(null, 0);
        AppHost.run(500);
        assertEquals("no new offer before 12 hours", View.GONE, rewardButton.getVisibility());
        assertEquals(1, settings.getInt("availablePieceLocationHints", 0));

        // Moving the shadow clock 12 hours and one minute on makes both the reward and the hint
        // top-up due, taking hints from 1 to 4.
        ShadowSystemClock.advanceBy(Duration.ofHours(12).plusMinutes(1));
        home.tryShowStartupDialogs(null, 0);
        AppHost.run(500);
        assertEquals("the piece hints are topped up to 4", 4, settings.getInt("availablePieceLocationHints", 0));
        assertEquals(View.VISIBLE, rewardButton.getVisibility());
        rewardButton.performClick();
        AppHost.run(300);
        shown(ConfirmationDialog.class).findViewById(R.id.btnNeutralResponse).performClick();
        AppHost.run(500);
        // The neutral answer pays 50 without a video, so the total is coins + 150 + 50 = coins +
        // 200.
        assertEquals("50 without one", coins + 200, data.getCoinCount());
    }

    @Test
    public void sortingCompletedLastMovesAFinishedPackBehindTheOthers() throws Exception {
        PuzzleListDatabase data = startAppData(3);
        // Starting from the plain order means choosing completed-last is a real change.
        SettingManager.getInstance(null).putValue("sortItemsByCompletedLast", "false");
        StoreItem finished = data.findPuzzleById(ANIMALS_PACK);
        for (Object puzzle : finished.getSubItems()) {
            // Recording a result for every puzzle of the animals pack makes the whole pack
            // finished.
            data.recordPuzzleResult(((StoreItem) puzzle).getUuid(), 20, 1, "7x5", 35, false, 120);
        }
        data.addToFavouriteList(data.findPuzzleById(LANDSCAPES_PACK));
        data.addToFavouriteList(finished);
        PuzzleListActivity home = openHome(null);
        // Under the plain order the finished pack is still listed first in Favourites.
        assertEquals(ANIMALS_PACK, favouriteUuids(data).get(0));

        home.showSortDialog();
        AppHost.run(300);
        RecyclerView options = shown(SortSelectionDialog.class).findViewById(R.id.sortSelectionList);
        // The dialog's list gets no layout pass in the test, so it is measured and laid out by
        // hand at 600 wide; otherwise it has no child views to click.
        options.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST));
        options.layout(0, 0, 600, options.getMeasuredHeight());
        // The last option in the list is taken as completed-last, which the saved sort order
        // checked below confirms.
        View completedLast = options.getChildAt(options.getAdapter().getItemCount() - 1);
        completedLast.findViewById(R.id.sortOptionBorder).performClick();
        AppHost.run(500);

        // Choosing it moves the finished pack behind the landscapes pack, saves
        // DEFAULT_COMPLETED_LAST and closes the dialog.
        assertEquals(Arrays.asList(LANDSCAPES_PACK, ANIMALS_PACK), favouriteUuids(data));
        assertEquals(SortOrder.DEFAULT_COMPLETED_LAST.toString(), SettingManager.getInstance(null).getString("sectionItemsSortOrder", ""));
        assertEquals(null, shown(SortSelectionDialog.class));
    }

    /**
     * Gives the Favourites uuids in their listed order, so sort results can be compared as a list.
     */
    private static List<String> favouriteUuids(PuzzleListDatabase data) {
        List<String> uuids = new ArrayList<>();
        for (Object item : data.findVisibleSection(FAVOURITES).getItems()) {
            uuids.add(((StoreItem) item).getUuid());
        }
        return uuids;
    }

}
