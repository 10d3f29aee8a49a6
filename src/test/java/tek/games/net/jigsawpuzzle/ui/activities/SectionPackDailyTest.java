/*
 * Drives the section, pack and daily-puzzle screens under Robolectric on app data from
 * ListsFixture.startAppData, then checks views, started intents, dialogs and the database after
 * each user action. Most tests open a screen with open(); the pack screen goes through openPack,
 * which keeps its ActivityController in packScreen so clearAppState can take it through pause,
 * stop and destroy. AppHost.run and waitFor move the looper and the app's clock on between a tap
 * and the assertion on its result. clearAppState ends every test with AppHost.freshProcess.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tek.games.net.jigsawpuzzle.ui.activities.ListsFixture.*;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.data.PuzzleListDatabase;
import app.data.StoreItem;
import app.dialogs.CoinPurchaseDialog;
import app.dialogs.ConfirmationDialog;
import app.dialogs.DownloadDialog;
import app.dialogs.PuzzleConfigDialog2;
import app.util.AppUtility;
import app.util.UserAccount;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import tek.games.net.jigsawpuzzle.AppHost;
import tek.games.net.jigsawpuzzle.R;

/** The screens a section or pack opens: section tabs, the pack screen, the daily puzzles. */
@RunWith(RobolectricTestRunner.class)
public class SectionPackDailyTest {
    /**
     * Set only by openPack. JUnit makes a new instance for each test, so it is null in every test
     * that never opens a pack.
     */
    private ActivityController<PuzzleCategoryActivity_ND> packScreen;

    @After
    public void clearAppState() throws Exception {
        // Tests that opened no pack screen have no controller to shut down.
        if (packScreen != null) {
            // the user leaves the pack screen
            packScreen.pause().stop().destroy();
        }
        // Clears the static app state after the pack screen's destroy has run, so a failed test
        // leaves nothing behind for the next one.
        AppHost.freshProcess();
    }

    @Test
    public void sectionTabsOpenOnTheChosenSectionAndRouteTaps() throws Exception {
        PuzzleListDatabase data = startAppData(3);
        // A paused puzzle exists here, so the tab count below shows that the section screen still
        // leaves out a paused tab.
        data.addToPausedList(data.findPuzzleById("E1215ABA-DF4D-4CE9-B689-5E9AC7E1C534"), true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuzzleSectionActivity_ND.class);
        // The lower-cased id must still select the Animals tab, so the screen matches section ids
        // regardless of case.
        intent.putExtra("SectionUUID", ANIMALS.toLowerCase());
        PuzzleSectionActivity_ND screen = open(PuzzleSectionActivity_ND.class, intent, 1000);

        assertFalse("the screen stays open", screen.isFinishing());
        TabLayout tabs = screen.findViewById(R.id.puzzleSectionTabLayout);
        ViewPager2 pages = screen.findViewById(R.id.puzzleSectionViewPager);
        assertEquals("no paused, daily or crop-tiles-only own tab", 5, tabs.getTabCount());
        assertEquals("Animals", tabs.getTabAt(pages.getCurrentItem()).getText().toString());

        // Added after the screen is open: the pager goes from 5 to 6 pages without reopening, so
        // its adapter follows the database; the 300 ms run lets the change reach it.
        data.addToMadeByUserList(ownPuzzle());
        AppHost.run(300);
        assertEquals("an own puzzle brings its page in", 6, pages.getAdapter().getItemCount());

        // Tapping a pack starts the pack screen instead of showing a dialog, handing it the pack
        // as JSON and the section id exactly as given to the tap.
        screen.onItemTapped(data.findPuzzleById(ANIMALS_PACK), ANIMALS);
        Intent packScreen = nextStarted();
        assertEquals(PuzzleCategoryActivity_ND.class.getName(), packScreen.getComponent().getClassName());
        assertEquals(ANIMALS_PACK, new JSONObject(packScreen.getStringExtra("PuzzleListSectionItem")).getString("uuid"));
        assertEquals(ANIMALS, packScreen.getStringExtra("parentSectionUUID"));

        // A puzzle tap starts no screen here; it opens the piece-count dialog on a later looper
        // turn, hence the run before the check.
        screen.onItemTapped(data.findPuzzleById("0259918E-18DC-4CAC-ADF4-2128011B15BB"), ANIMALS);
        AppHost.run(300);
        assertNotNull("a free puzzle asks for its piece count", shown(PuzzleConfigDialog2.class));
    }

    /**
     * Builds the intent the section screen sends for a pack, with its group index as paletteColor,
     * and keeps the controller for teardown.
     */
    private PuzzleCategoryActivity_ND openPack(StoreItem pack, String parentSection) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuzzleCategoryActivity_ND.class);
        intent.putExtra("PuzzleListSectionItem", pack.toJsonString());
        intent.putExtra("parentSectionUUID", parentSection);
        intent.putExtra("paletteColor", pack.getGroupIndex());
        packScreen = Robolectric.buildActivity(PuzzleCategoryActivity_ND.class, intent).setup();
        PuzzleCategoryActivity_ND screen = packScreen.get();
        AppHost.run(500);
        RecyclerView grid = screen.findViewById(R.id.puzzleCategory);
        // Polls for up to 20 s of app clock until the screen sets the grid's adapter; the next run
        // lets the grid lay out so tests can fetch view holders by position.
        assertTrue("the grid is filled", waitFor(() -> grid.getAdapter() != null, 20000));
        AppHost.run(500);
        return screen;
    }

    @Test
    public void buyingAPackSpendsItsPriceAndOffersTheDownload() throws Exception {
        PuzzleListDatabase data = startAppData(3);
        int coins = data.getCoinCount();
        StoreItem pack = data.findPuzzleById(ANIMALS_PACK);
        PuzzleCategoryActivity_ND screen = openPack(pack, ANIMALS);
        RecyclerView grid = screen.findViewById(R.id.puzzleCategory);
        // One cell for each puzzle of the pack plus one row of the packs after it, e.g. 3 puzzles
        // give 4.
        assertEquals("its puzzles, then a row of the packs after it", pack.getSubItems().size() + 1, grid.getAdapter().getItemCount());
        assertEquals("two columns on a phone held upright", 2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        screen.findViewById(R.id.btnBuyNow).performClick();
        AppHost.run(300);
        // The buy button only opens CoinPurchaseDialog; the coins move once its confirm button is
        // pressed.
        shown(CoinPurchaseDialog.class).findViewById(R.id.btnConfirmPurchase).performClick();
        AppHost.run(1000);
        assertEquals(coins - pack.getPrice(), data.getCoinCount());
        assertTrue(data.isPurchased(ANIMALS_PACK));
        assertEquals(View.GONE, screen.findViewById(R.id.btnBuyNow).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnDownloadAll).getVisibility());
    }

    @Test
    public void aSignedInUsersPurchaseIsKeptOnTheServer() throws Exception {
        PuzzleListDatabase data = startAppData(3);
        // A three-part dot-separated token whose middle part is the URL-safe Base64 of a JSON
        // payload with a sub claim; the outer parts are single letters.
        String token = "h." + Base64.getUrlEncoder().encodeToString("{\"sub\":\"lists-1001\"}".getBytes("UTF-8")) + ".s";
        // what the settings menu does with a Google sign-in
        data.setAccount(UserAccount.fromToken(new GoogleIdTokenCredential("pat@example.org", token, "Pat", "Pat", "Lee")));
        PuzzleCategoryActivity_ND screen = openPack(data.findPuzzleById(ANIMALS_PACK), ANIMALS);
        screen.findViewById(R.id.btnBuyNow).performClick();
        AppHost.run(300);
        shown(CoinPurchaseDialog.class).findViewById(R.id.btnConfirmPurchase).performClick();
        // Read with no looper run after the confirm, so the purchase must already be listed in
        // Purchased when the click returns.
        StoreItem bought = (StoreItem) data.findVisibleSection(PURCHASED).getItems().get(0);
        // A server timestamp above zero shows the purchase reached the server; waits up to 30 s of
        // app clock.
        assertTrue("the server stamps it", waitFor(() -> bought.getServerTimestamp() > 0, 30000));

        // Only the local record is cleared, so the sync that follows can restore the purchase only
        // from the server.
        data.resetPurchasesAndProgress();
        assertFalse(data.isPurchased(ANIMALS_PACK));
        // A one-element array, since the lambda can only capture effectively final locals.
        final boolean[] synced = {false};
        data.syncPurchasesWithRemote(value -> synced[0] = true);
        assertTrue(waitFor(() -> synced[0], 30000));
        assertTrue("the server gives it back", data.isPurchased(ANIMALS_PACK));
    }

    @Test
    public void removingAPurchaseLocksThePackAgain() throws Exception {
        PuzzleListDatabase data = startAppData(3);
        // The JSON round trip makes a separate item, so setPrice(0) changes the copy put in
        // Purchased and not the catalogue's pack.
        StoreItem bought = StoreItem.fromJson(data.findPuzzleById(ANIMALS_PACK).toJson(false));
        bought.setPrice(0);
        data.addToPurchasedList(bought);
        PuzzleCategoryActivity_ND screen = openPack(data.findPuzzleById(ANIMALS_PACK), ANIMALS);

        screen.findViewById(R.id.btnRemovePurchasedItem).performClick();
        AppHost.run(300);
        shown(ConfirmationDialog.class).findViewById(R.id.btnPositiveResponse).performClick();
        AppHost.run(1000);
        assertFalse(data.isPurchased(ANIMALS_PACK));
        assertEquals(View.GONE, screen.findViewById(R.id.btnRemovePurchasedItem).getVisibility());
    }

    @Test
    public void aFreePackIsKeptAsFavouriteAndDownloadedWithItsImages() throws Exception {
        PuzzleListDatabase data = startAppData(3);
        StoreItem pack = data.findPuzzleById(LANDSCAPES_PACK);
        // Set before openPack, so the JSON the screen gets carries price 0.
        pack.setPrice(0);
        PuzzleCategoryActivity_ND screen = openPack(pack, LANDSCAPES);

        screen.findViewById(R.id.btnAddToFavourite).performClick();
        AppHost.run(1000);
        assertTrue(data.isFavourite(LANDSCAPES_PACK));
        screen.findViewById(R.id.btnRemoveFromFavourite).performClick();
        AppHost.run(1000);
        assertFalse(data.isFavourite(LANDSCAPES_PACK));

        // cancelled before its download starts, a download does not run
        screen.findViewById(R.id.btnDownloadAll).performClick();
        AppHost.run(300);
        shown(ConfirmationDialog.class).findViewById(R.id.btnPositiveResponse).performClick();
        // The download dialog must show within 700 ms, so the cancel below lands before any image
        // is written; the first puzzle's image must then be missing.
        assertTrue(waitFor(() -> shown(DownloadDialog.class) != null, 700));
        shown(DownloadDialog.class).findViewById(R.id.btnCancelDownload).performClick();
        AppHost.run(3000);
        assertFalse(new File(AppUtility.getPuzzleImagesDir(screen), ((StoreItem) pack.getSubItems().get(0)).getUuid() + ".jpg").exists());

        // The second try runs to the end: every puzzle of the pack gets a non-empty image named by
        // its uuid.
        screen.findViewById(R.id.btnDownloadAll).performClick();
        AppHost.run(300);
        shown(ConfirmationDialog.class).findViewById(R.id.btnPositiveResponse).performClick();
        assertTrue("downloaded", waitFor(() -> data.isDownloaded(LANDSCAPES_PACK), 30000));
        for (Object puzzle : pack.getSubItems()) {
            File image = new File(AppUtility.getPuzzleImagesDir(screen), ((StoreItem) puzzle).getUuid() + ".jpg");
            assertTrue(image.getName(), image.length() > 0);
        }
    }

    @Test
    public void videoCoinsHandedToThePackScreenArePaid() throws Exception {
        PuzzleListDatabase data = startAppData(3);
        int coins = data.getCoinCount();
        PuzzleCategoryActivity_ND screen = openPack(data.findPuzzleById(ANIMALS_PACK), ANIMALS);
        // what AdManager hands the screen it registered when a video ended after its own screen left
        screen.onPendingReward("COIN_REWARD", null, 150, 0, 0);
        assertEquals(coins + 150, data.getCoinCount());
    }

    @Test
    public void promotedPuzzlesLeadAPackInTheirOrderAndFinishedOnesTrail() throws Exception {
        PuzzleListDatabase data = startAppData(3);
        JSONObject json = data.findPuzzleById(ANIMALS_PACK).toJson(false);
        json.put("price", 0);
        JSONArray puzzles = json.getJSONArray("subItems");
        String finished = puzzles.getJSONObject(0).getString("uuid");
        // The first puzzle now counts as finished, and the second and third are marked promoted in
        // the JSON the screen gets.
        data.recordPuzzleResult(finished, 20, 1, "7x5", 35, false, 120);
        puzzles.getJSONObject(1).put("showPromotion", true);
        puzzles.getJSONObject(2).put("showPromotion", true);
        PuzzleCategoryActivity_ND screen = openPack(StoreItem.fromJson(json), ANIMALS);

        RecyclerView grid = screen.findViewById(R.id.puzzleCategory);
        // Position 0 starts the second puzzle: promoted puzzles come first in their listed order
        // and the finished first puzzle moves behind.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppHost.run(500);
        shown(PuzzleConfigDialog2.class).findViewById(R.id.btnStartNow).performClick();
        // peek leaves the intent in place, so nextStarted on the next line still gets it.
        assertTrue(waitFor(() -> peekStarted() != null, 30000));
        assertEquals(puzzles.getJSONObject(1).getString("uuid"), nextStarted().getStringExtra("puzzleUUID"));
    }

    @Test
    public void aPackOffersThePacksAfterItInItsSectionAndOpensThem() throws Exception {
        PuzzleListDatabase data = startAppData(3);
        data.addToFavouriteList(data.findPuzzleById(LANDSCAPES_PACK));
        data.addToFavouriteList(data.findPuzzleById(ANIMALS_PACK));
        // Opened from Favourites, so the row of following packs comes from that section's order,
        // where Landscapes Pack comes after Animals Pack.
        PuzzleCategoryActivity_ND screen = openPack(data.findPuzzleById(ANIMALS_PACK), FAVOURITES);
        RecyclerView grid = screen.findViewById(R.id.puzzleCategory);
        // Three puzzles in the pack, then the following-packs row.
        assertEquals(3 + 1, grid.getAdapter().getItemCount());

        // findViewHolderForAdapterPosition returns null for positions not laid out, so the row is
        // scrolled in first.
        grid.scrollToPosition(3);
        AppHost.run(300);
        RecyclerView followOn = grid.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.lstHorizontalRow);
        followOn.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The tap reloads this same screen with the next pack rather than starting another one, as
        // the title and the count show.
        AppHost.run(1500);
        assertEquals("Landscapes Pack", ((TextView) screen.findViewById(R.id.txtCategoryTitle)).getText().toString());
        assertEquals("the last pack has none after it", 3, grid.getAdapter().getItemCount());
    }

    @Test
    @Config(qualifiers = "w470dp-h320dp-land")
    public void aNarrowLandscapePhoneGetsAsManyColumnsAsFit130dpWide() throws Exception {
        PuzzleListDatabase data = startAppData(3);
        PuzzleCategoryActivity_ND screen = openPack(data.findPuzzleById(ANIMALS_PACK), ANIMALS);
        RecyclerView grid = screen.findViewById(R.id.puzzleCategory);
        // 470 dp across 4 columns is 117.5 dp a cell, under 130, so one is dropped: 3 columns give
        // about 156.7 dp each.
        assertEquals("4 in landscape, one less while a cell would be under 130 dp", 3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void dailyPuzzlesShowTheDailySectionThenOlderDays() throws Exception {
        PuzzleListDatabase data = startAppData(3);
        // the shipped list ends on the day it was made: later days come from the server, fetched
        // 10 s after the first look, and the refresh after that shows today's puzzles
        assertTrue("today's puzzles", waitFor(() -> refreshed(data) && data.findVisibleSection(DAILY).getItems().size() > 2, 90000));
        List<StoreItem> days = new ArrayList<>();
        for (Object item : data.findVisibleSection(DAILY).getItems()) {
            // The tile with the oldDailyPuzzles call to action opens older days rather than being
            // a day, so it is left out of the count.
            if (!((StoreItem) item).getCallToAction().equals("oldDailyPuzzles")) {
                days.add((StoreItem) item);
            }
        }
        DailyPuzzlesActivity screen = open(DailyPuzzlesActivity.class, new Intent(RuntimeEnvironment.getApplication(), DailyPuzzlesActivity.class), 500);
        RecyclerView grid = screen.findViewById(R.id.puzzleCategory);
        assertTrue("the grid is filled", waitFor(() -> grid.getAdapter() != null, 20000));
        AppHost.run(500);
        // The older days the screen lists after the last day; the grid must hold exactly these
        // plus the days.
        List older = data.getDailySuggestions(days.get(days.size() - 1), 112, true, false);
        assertEquals("the days, without the 'older puzzles' tile, then the older days", days.size() + older.size(), grid.getAdapter().getItemCount());
        assertEquals("the spinner goes once they are there", View.GONE, screen.findViewById(R.id.loadingIndicator).getVisibility());
        assertEquals("two columns on a phone held upright", 2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // the day's extra or mystery puzzle (two random older days, which may be one) under its word,
        // or under its date when the random day is also one of the older days listed after it
        String badge = badgeOf(grid, 1);
        assertTrue(badge, Arrays.asList(screen.getString(R.string.extra_badge), screen.getString(R.string.mystery_badge)).contains(badge)
                || badge.matches("\\d\\d \\S+"));
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppHost.run(300);
        assertNotNull("a tap asks for the piece count", shown(PuzzleConfigDialog2.class));
    }

    /**
     * True once a refresh reports back within 30 s of app clock; each call starts a fresh refresh.
     */
    private static boolean refreshed(PuzzleListDatabase data) {
        final boolean[] done = {false};
        data.refreshAllDataFromRemote(value -> done[0] = true, null);
        return waitFor(() -> done[0], 30000);
    }

    /** The badge shown on the grid's tile at that position. */
    private static String badgeOf(RecyclerView grid, int position) {
        // Throws NullPointerException if the position has no laid-out view holder.
        return ((TextView) grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.txtListItemBadge)).getText().toString();
    }
}
