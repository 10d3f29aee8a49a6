/*
 * Plays the puzzle jobs through from the launcher on a landscape configuration, with PlayHost
 * following each activity the app starts. AppHost.freshProcess runs before and after every test,
 * because the app's singletons sit in static fields that outlive a Robolectric test. Assertions
 * read the board and tray views, PuzzleListDatabase, SettingManager values and the JSON saves the
 * play screen writes under the history directory. savedState and holds read those saves,
 * recordResults seeds finished games, and replayAndStart drives the config dialog from the history
 * screen.
 */
package tek.games.net.jigsawpuzzle.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ads.AdManager;
import app.data.CompletedPuzzle;
import app.data.PuzzleListDatabase;
import app.dialogs.PuzzleConfigDialog;
import app.dialogs.PuzzleConfigDialog2;
import app.menu.items.MenuActionListener;
import app.menu.items.MenuItemType;
import app.util.AppUtility;
import app.util.PuzzleConfig;
import app.util.SettingManager;
import puzzle.PuzzlePiece;
import puzzle.history.HistoryActionListener;
import tek.games.net.jigsawpuzzle.AppHost;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleBoardView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePieceInventory;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleHistoryActivity_ND;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayNewActivity;
import tek.games.net.jigsawpuzzle.ui.activities.TransientInterstitialActivity;
import tek.games.net.jigsawpuzzle.ui.activities.TransientPuzzlePlayActivity;

/**
 * The play jobs as the app joins them, on a landscape phone (the play screens are laid out for
 * landscape): the first launch opens the demo puzzle (7x5, the frame locked on the board, the
 * 15 inner pieces in the tray).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class PlayJobsTest {
    /**
     * The cut of the demo puzzle, and the key used when looking up its paused entry.
     */
    private static final String DEMO_CUT = "assets/metaData/7x5.json";
    /**
     * JUnit makes a new test instance per test, so each test gets its own host and controller.
     */
    private final PlayHost host = new PlayHost();

    @Before
    public void setUp() throws Exception {
        AppHost.freshProcess();
    }

    @After
    public void tearDown() throws Exception {
        // Clearing again afterwards keeps this test's singletons from reaching whatever runs next.
        AppHost.freshProcess();
    }

    /**
     * The save lies under the history dir, then the cut path with separators turned into
     * underscores, then noneRotating and the puzzle uuid; a missing file gives null, which the
     * finishing test uses to show the save was dropped.
     */
    private static JSONObject savedState(Activity play, String file) throws Exception {
        String uuid = play.getIntent().getStringExtra("puzzleUUID");
        File f = new File(AppUtility.getPuzzleHistoryDir(play) + "/assets_metaData_7x5_json/noneRotating/" + uuid + "/" + file);
        return f.exists() ? new JSONObject(new String(Files.readAllBytes(f.toPath()))) : null;
    }

    /**
     * True when any entry's ids match the whole string in that order and its locked flag matches
     * too.
     */
    private static boolean holds(JSONArray pieces, String ids, boolean locked) throws Exception {
        for (int i = 0; i < pieces.length(); i++) {
            JSONObject piece = pieces.getJSONObject(i);
            if (piece.getString("ids").equals(ids) && piece.getBoolean("locked") == locked) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aTrayPieceDroppedAtItsPlaceSnapsAndJoinsTheFrameOneDroppedElsewhereStaysLooseAndLeavingSavesTheGame() throws Exception {
        Activity play = host.startAppToPlay();
        assertEquals(PuzzlePlayActivity.class, play.getClass());
        PuzzleBoardView board = play.findViewById(R.id.puzzleBoardView);
        PuzzlePieceInventory tray = play.findViewById(R.id.pieceInventory);
        // 7x5 gives 35 pieces: the 20 frame pieces are on the board and the 5x3 = 15 inner ones in
        // the tray.
        assertEquals(20, board.getItemCount());
        assertEquals(15, tray.getAllItemsCount());

        // piece 9 (second row, second column) dropped 2 px off its place: it snaps home and joins
        // its locked frame neighbours 2 and 8 (and 1 through them)
        PuzzlePiece nine = (PuzzlePiece) tray.getAdapter().getPieces().get(0);
        // The tray lists piece 9 first.
        assertEquals("9", nine.getIds());
        // The drop is 2 px right of and 2 px above its place, close enough to snap.
        PlayHost.dragFromTray(play, 0, nine.getHomeLeft() + 2, nine.getHomeTop() - 2);
        assertEquals(14, tray.getAllItemsCount());
        // 20 board items, less frame pieces 8, 2 and 1 merged with 9 into one group, gives 20 - 3
        // + 1 = 18.
        assertEquals(18, board.getItemCount());
        PuzzlePiece group = board.getPieceAt(0);
        // The group's ids list the dropped piece first, then the pieces it joined.
        assertEquals("9|8|2|1", group.getIds());
        assertTrue(group.isLocked());
        // Bounds equal the home rect exactly, so the 2 px offset was snapped away.
        assertEquals(group.getHomeRect(), group.getBounds());

        // piece 10 dropped on the place of piece 27: it stays where it fell, loose
        PuzzlePiece ten = (PuzzlePiece) tray.getAdapter().getPieces().get(0);
        PuzzlePiece twentySeven = (PuzzlePiece) tray.getAdapter().getPieces().get(13);
        assertEquals("10", ten.getIds());
        assertEquals("27", twentySeven.getIds());
        // Piece 10 is dropped on piece 27's place, away from its own.
        PlayHost.dragFromTray(play, 0, twentySeven.getHomeLeft(), twentySeven.getHomeTop());
        // The loose piece adds one item: 18 + 1 = 19.
        assertEquals(19, board.getItemCount());
        // The piece placed last sits at the end of the board's list.
        PuzzlePiece loose = board.getPieceAt(18);
        assertEquals("10", loose.getIds());
        assertFalse(loose.isLocked());
        // It keeps exactly the spot it was dropped on.
        assertEquals(twentySeven.getHomeRect(), loose.getBounds());

        // leaving the screen saves the board, the tray and the paused-list progress:
        // 19 + 13 separate pieces of 35 -> (35 - 32 - 1) * 100 / 35 = 5 %
        host.controller.pause();
        String uuid = play.getIntent().getStringExtra("puzzleUUID");
        // The save runs off the main thread, so the paused entry is waited for.
        PlayHost.waitUntil(3000, () -> PuzzleListDatabase.getInstance().findMadeByUserPuzzle(uuid, DEMO_CUT, false) != null);
        assertEquals(5, PuzzleListDatabase.getInstance().findMadeByUserPuzzle(uuid, DEMO_CUT, false).getGameProgress());
        JSONObject boardState = savedState(play, "puzzleBoard.tmp");
        // The saved board count matches the 19 items on screen.
        assertEquals(19, boardState.getInt("itemCount"));
        assertTrue(holds(boardState.getJSONArray("pieceList"), "9|8|2|1", true));
        assertTrue(holds(boardState.getJSONArray("pieceList"), "10", false));
        // 15 - 2 = 13 pieces remain in the tray.
        assertEquals(13, savedState(play, "puzzleInventory.tmp").getJSONArray("pieceList").length());
    }

    @Test
    public void finishingThePuzzleRecordsTheResultPaysItsRewardDropsTheSaveAndTheNextPuzzleBarStartsAnotherGameThroughTheBridge() throws Exception {
        Activity play = host.startAppToPlay();
        PuzzleListDatabase db = PuzzleListDatabase.getInstance();
        int coins = db.getCoinCount();
        int stars = db.getStarCount();
        String uuid = play.getIntent().getStringExtra("puzzleUUID");
        int coinAward = play.getIntent().getIntExtra("puzzleCoinAward", 0);
        int starAward = play.getIntent().getIntExtra("puzzleStarAward", 0);
        // The rewards come in as extras of the play screen's intent.
        assertTrue(coinAward > 0 && starAward > 0);

        // the game clock counts real seconds, and a game shorter than one records no result
        Thread.sleep(1100);
        PuzzlePieceInventory tray = play.findViewById(R.id.pieceInventory);
        // Each drag homes the current first tray piece, so the 15 pieces empty the tray; the bound
        // of 20 keeps a failed drag from looping forever.
        for (int i = 0; i < 20 && tray.getAllItemsCount() > 0; i++) {
            PlayHost.dragFirstHome(play);
        }
        // The result is recorded asynchronously, so it is waited for.
        PlayHost.waitUntil(3000, () -> db.getRecentPuzzles().size() > 0);

        assertEquals(1, db.getRecentPuzzles().size());
        CompletedPuzzle result = (CompletedPuzzle) db.getRecentPuzzles().get(0);
        assertEquals(uuid, result.getPuzzleUuid());
        assertEquals(35, result.getPieceCount());
        assertEquals(coinAward, result.getCoins());
        assertEquals(starAward, result.getStars());
        assertFalse(result.isRotating());
        assertTrue(result.getDuration() > 0);
        // Coins and stars rise by exactly the awards in the intent.
        assertEquals(coins + coinAward, db.getCoinCount());
        assertEquals(stars + starAward, db.getStarCount());
        // Both saves are deleted once the game is done, and the puzzle is no longer paused.
        assertEquals(null, savedState(play, "puzzleBoard.tmp"));
        assertEquals(null, savedState(play, "puzzleInventory.tmp"));
        assertFalse(db.isPuzzlePaused(uuid, DEMO_CUT, false));

        // the completion panel shows the reward; collecting it brings the bar of next puzzles
        View collectNoVideo = play.findViewById(R.id.btnCollectNoVid);
        View collectOnly = play.findViewById(R.id.btnCollectOnly);
        // Which collect button appears depends on whether a video is offered, so either one is
        // accepted.
        PlayHost.waitUntil(3000, () -> collectNoVideo.isShown() || collectOnly.isShown());
        assertEquals(String.valueOf(coinAward), play.<TextView>findViewById(R.id.lblGameCoins).getText().toString());
        (collectNoVideo.isShown() ? collectNoVideo : collectOnly).performClick();

        // the bar of next puzzles -> config dialog -> start -> the bridge -> the play screen
        RecyclerView next = play.findViewById(R.id.nextPuzzleToPlayView).findViewById(R.id.puzzlesToPlayList);
        PlayHost.waitUntil(8000, () -> next.isShown() && next.getChildCount() > 0);
        // The extra run lets the bar's rows finish binding before the first is tapped.
        AppHost.run(1000);
        next.getChildAt(0).performClick();
        AppHost.run(500);
        // The config dialog opened by the tap holds the start button.
        View start = ShadowDialog.getLatestDialog().findViewById(R.id.btnStartNow);
        PlayHost.waitUntil(8000, start::isShown);
        start.performClick();
        // Starting goes first to the bridge activity, not directly to the play screen.
        Intent bridge = PlayHost.nextStarted(1000);
        assertEquals(TransientPuzzlePlayActivity.class.getName(), bridge.getComponent().getClassName());
        String nextUuid = bridge.getStringExtra("puzzleUUID");
        // The bar offers a puzzle other than the one just finished, with its item, a cut path and
        // an image file on disk.
        assertFalse(uuid.equals(nextUuid));
        assertTrue(bridge.getStringExtra("puzzleItem").contains(nextUuid));
        assertTrue(bridge.getStringExtra("metaDataPath").matches("assets/metaData/\\d+x\\d+\\.json"));
        assertTrue(new File(bridge.getStringExtra("puzzleImagePath")).exists());

        // Opening the bridge makes it start the play screen.
        host.open(bridge);
        Intent game = PlayHost.nextStarted(1000);
        assertNotNull(game);
        assertEquals(PuzzlePlayActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(nextUuid, game.getStringExtra("puzzleUUID"));
        // The bridge passes on every extra unchanged, compared through the Bundle's string form.
        assertEquals(bridge.getExtras().toString(), game.getExtras().toString());
    }

    /** Completed games as the completion screen records them, for puzzles the server serves. */
    private static List<CompletedPuzzle> recordResults(int count) {
        // The names are sorted so the seeded order is the same on every run, and i % length reuses
        // images when count exceeds them.
        String[] served = new File("stubs/server-data/images").list();
        Arrays.sort(served);
        for (int i = 0; i < count; i++) {
            // Strips ".jpg" to get the puzzle uuid; 3725 s of play shows as 01:02:05.
            PuzzleListDatabase.getInstance().recordPuzzleResult(served[i % served.length].replace(".jpg", ""),
                    15, 1, DEMO_CUT, 35, false, 3725);
        }
        return PuzzleListDatabase.getInstance().getRecentPuzzles();
    }

    private static String text(Activity activity, int id) {
        return activity.<TextView>findViewById(id).getText().toString();
    }

    /** Replays a history entry: the config dialog opens on it and its start button is tapped. */
    private static Intent replayAndStart(Activity history, CompletedPuzzle puzzle, int... choices) {
        ((HistoryActionListener) history).onOpen(puzzle);
        AppHost.run(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View start = dialog.findViewById(R.id.btnStartNow);
        // The start button appears only once the dialog has loaded, so it is waited for.
        PlayHost.waitUntil(8000, start::isShown);
        // The given choices are tapped in order before start.
        for (int id : choices) {
            dialog.findViewById(id).performClick();
        }
        start.performClick();
        // Null if the app starts nothing within 1000 ms.
        return PlayHost.nextStarted(1000);
    }

    @Test
    public void historyListsTwentyGamesAPageAndReplayingOneStartsItFromTheConfigDialog() throws Exception {
        // Only the launcher is run, so the database exists but no game is open.
        host.startApp();
        List<CompletedPuzzle> recent = recordResults(45);
        Activity history = host.open(new Intent(RuntimeEnvironment.getApplication(), PuzzleHistoryActivity_ND.class));
        AppHost.run(500);
        RecyclerView list = history.findViewById(R.id.puzzleHistoryList);
        // 45 results at 20 a page give "1 - 20 of 45".
        assertEquals("1 - 20 of 45", text(history, R.id.txtHistoryItemsCount));
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals("01:02:05", ((TextView) list.getChildAt(0).findViewById(R.id.lblGameDuration)).getText().toString());

        // Show more moves to the second page of 20.
        history.findViewById(R.id.btnShowMore).performClick();
        AppHost.run(600);
        assertEquals("21 - 40 of 45", text(history, R.id.txtHistoryItemsCount));
        history.findViewById(R.id.btnNextPage).performClick();
        AppHost.run(600);
        // The last page holds the 5 remaining results, 41 to 45, and offers no next page.
        assertEquals("41 - 45 of 45", text(history, R.id.txtHistoryItemsCount));
        assertEquals(5, list.getAdapter().getItemCount());
        assertFalse(history.findViewById(R.id.btnNextPage).isShown());
        history.findViewById(R.id.btnPreviousPage).performClick();
        AppHost.run(600);
        // Previous page goes back to the full second page.
        assertEquals("21 - 40 of 45", text(history, R.id.txtHistoryItemsCount));
        assertEquals(20, list.getAdapter().getItemCount());

        CompletedPuzzle replayed = recent.get(20);
        Intent game = replayAndStart(history, replayed);
        // The default config dialog is PuzzleConfigDialog2.
        assertEquals(PuzzleConfigDialog2.class, ShadowDialog.getLatestDialog().getClass());
        assertEquals(PuzzlePlayActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(replayed.getPuzzleUuid(), game.getStringExtra("puzzleUUID"));
        // The default true is passed so that only an explicit false passes the assertion.
        assertFalse(game.getBooleanExtra("fromHistory", true));
        String cut = game.getStringExtra("metaDataPath");
        assertTrue(cut, cut.matches("assets/metaData/\\d+x\\d+\\.json"));
        assertTrue(new File(game.getStringExtra("puzzleImagePath")).exists());
        // substring(16, length - 5) drops "assets/metaData/" (16 characters) and ".json" (5),
        // leaving a grid name such as "7x5".
        int[] reward = PuzzleConfig.getGridParams(history, cut.substring(16, cut.length() - 5));
        // The coin award is entry 2 of the grid params with rotation and entry 0 without.
        assertEquals(game.getBooleanExtra("rotationEnabled", true) ? reward[2] : reward[0], game.getIntExtra("puzzleCoinAward", -1));
    }

    @Test
    public void theClassicConfigDialogStartsTheChosenPieceCountWithRotationAndItsReward() throws Exception {
        host.startApp();
        // With this setting off, the classic PuzzleConfigDialog is used instead.
        SettingManager.getInstance(RuntimeEnvironment.getApplication()).putValue("allowPuzzleConfigND", "false");
        List<CompletedPuzzle> recent = recordResults(1);
        Activity history = host.open(new Intent(RuntimeEnvironment.getApplication(), PuzzleHistoryActivity_ND.class));
        AppHost.run(500);

        // Rotating pieces and the 70-piece count are chosen before starting.
        Intent game = replayAndStart(history, recent.get(0), R.id.btnRotatingPieces, R.id.btnPieceCount70);
        assertEquals(PuzzleConfigDialog.class, ShadowDialog.getLatestDialog().getClass());
        assertEquals(recent.get(0).getPuzzleUuid(), game.getStringExtra("puzzleUUID"));
        assertTrue(game.getBooleanExtra("rotationEnabled", false));
        // 70 pieces map to the 10x7 cut.
        assertEquals("assets/metaData/10x7.json", game.getStringExtra("metaDataPath"));
        // 10x7 with rotation on a phone: 70 coins and 4 stars (getGridParams with extra rewards)
        assertEquals(70, game.getIntExtra("puzzleCoinAward", -1));
        assertEquals(4, game.getIntExtra("puzzleStarAward", -1));
        // The serialized item carries the replayed puzzle's uuid.
        assertTrue(game.getStringExtra("puzzleItem").contains(recent.get(0).getPuzzleUuid()));
    }

    @Test
    public void theNewPlayScreenResumesTheDemoItsMenuHintPlacesATrayPieceForOneHintAndLeavingSavesTheProgress() throws Exception {
        SettingManager settings = SettingManager.getInstance(RuntimeEnvironment.getApplication());
        // This setting sends the first launch to PuzzlePlayNewActivity.
        settings.putValue("allowNewPlayActivity", "true");
        Activity play = host.startAppToPlay();
        assertEquals(PuzzlePlayNewActivity.class, play.getClass());
        PuzzleBoardView board = play.findViewById(R.id.puzzleBoardView);
        PuzzlePieceInventory tray = play.findViewById(R.id.pieceInventory);
        assertEquals(20, board.getItemCount());
        assertEquals(15, tray.getAllItemsCount());
        // The hint counter lives in the settings; the demo starts with at least one.
        int hints = settings.getInt("availablePieceLocationHints", 0);
        assertTrue(hints > 0);

        ((MenuActionListener) play).onMenuItemSelected(MenuItemType.HINT);
        // The board animates the hint piece from onDraw, so the screen is drawn while waiting for
        // the counter to drop.
        PlayHost.waitDrawing(play, 6000, () -> settings.getInt("availablePieceLocationHints", 0) < hints);
        assertEquals(hints - 1, settings.getInt("availablePieceLocationHints", 0));
        // One hint moves one tray piece home: the tray drops to 14 and the board to 18 as piece 9
        // joins the frame.
        assertEquals(14, tray.getAllItemsCount());
        assertEquals(18, board.getItemCount());
        PuzzlePiece placed = board.getPieceAt(0);
        assertTrue(placed.getIds(), placed.getIds().contains("9"));
        assertTrue(placed.isLocked());
        assertEquals(placed.getHomeRect(), placed.getBounds());

        View preview = play.findViewById(R.id.pnlPreviewHolder);
        // The preview window is hidden until the menu shows it.
        assertEquals("the preview window starts hidden", View.GONE, preview.getVisibility());
        ((MenuActionListener) play).onMenuItemSelected(MenuItemType.PREVIEW_IMAGE);
        assertEquals("the menu's Preview shows it", View.VISIBLE, preview.getVisibility());

        // one more piece home, then the menu's Home leaves and releases the screen at once, while
        // the save that leaving starts still runs: 17 + 13 separate pieces of 35 -> 11 %
        PlayHost.dragFirstHome(play);
        // After the drag, piece 10 joins the group: the board holds 17 items and the tray 13, 17 +
        // 13 = 30, so (35 - 30 - 1) * 100 / 35 = 11 with integer division.
        String uuid = play.getIntent().getStringExtra("puzzleUUID");
        // Each background thread sleeps 1 s at its first log line, so the activity is destroyed
        // before the save it started has run.
        PlayHost.whileBackgroundThreadsLag(() -> {
            ((MenuActionListener) play).onMenuItemSelected(MenuItemType.HOME);
            host.controller.pause().stop().destroy();
        });
        // The paused entry is written by that delayed save, so up to 3000 ms is allowed.
        PlayHost.waitUntil(3000, () -> PuzzleListDatabase.getInstance().findMadeByUserPuzzle(uuid, DEMO_CUT, false) != null);
        assertEquals(11, PuzzleListDatabase.getInstance().findMadeByUserPuzzle(uuid, DEMO_CUT, false).getGameProgress());
        // The board save matches the 17 items left when the screen was closed.
        assertEquals(17, savedState(play, "puzzleBoard.tmp").getInt("itemCount"));
    }

    @Test
    public void theAdBridgeShowsItsInterstitialOnlyForARequestYoungerThanFiveSecondsThenStartsTheGame() throws Exception {
        Intent game = host.startApp();
        Activity first = host.open(game);
        AdManager ads = AdManager.getInstance();
        // Loads an interstitial into the AdManager singleton, with a null second argument.
        ads.loadInterstitial(first, null);
        AppHost.run(200);
        // The usage counter is still below the ad version, so none may show yet.
        assertFalse("a user below the ad version sees none", ads.canShowInterstitial());
        // Raising the usage counter to the ad version allows interstitials.
        SettingManager.getInstance(first).putValue("appUsageCounter", String.valueOf(AdManager.getAdVersion()));
        assertTrue(ads.canShowInterstitial());
        int shown = SettingManager.getInstance(first).getInt("totalNumberOfInterstitials", 0);

        // Requests 6000 ms and 1000 ms old fall on either side of the 5-second limit; the stale
        // one goes first, since a shown interstitial leaves none to show.
        for (long age : new long[]{6000, 1000}) {
            // The request copies the game's extras and retargets them to the interstitial bridge.
            Intent request = new Intent(game).setClass(first, TransientInterstitialActivity.class)
                    .putExtra("showInterstitial", true)
                    .putExtra("showInterstitialRequestTime", new Date().getTime() - age);
            host.open(request);
            // Either way the bridge goes on to the same game.
            Intent started = PlayHost.nextStarted(2000);
            assertEquals(PuzzlePlayActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(game.getStringExtra("puzzleUUID"), started.getStringExtra("puzzleUUID"));
            if (age > 5000) {
                // A stale request shows nothing: the count is unchanged and the loaded
                // interstitial is still available.
                assertEquals(shown, SettingManager.getInstance(first).getInt("totalNumberOfInterstitials", 0));
                assertTrue(ads.canShowInterstitial());
            } else {
                // A fresh request shows it: the count rises by one and none is left to show.
                assertEquals(shown + 1, SettingManager.getInstance(first).getInt("totalNumberOfInterstitials", 0));
                assertFalse(ads.canShowInterstitial());
            }
        }
    }

    @Test
    public void resumingASaveThatLostTwoPiecesAndHoldsOneTwiceBringsBackEveryPieceExactlyOnce() throws Exception {
        // startApp returns the play intent without opening it, after the launch has already
        // written the demo's saves that are edited here.
        Intent game = host.startApp();
        File dir = new File(AppUtility.getPuzzleHistoryDir(RuntimeEnvironment.getApplication())
                + "/assets_metaData_7x5_json/noneRotating/" + game.getStringExtra("puzzleUUID"));
        // the tray loses 26 and 27; 9 lies both in the tray and, loose, on the board
        File trayFile = new File(dir, "puzzleInventory.tmp");
        JSONObject tray = new JSONObject(new String(Files.readAllBytes(trayFile.toPath())));
        JSONArray trayPieces = new JSONArray();
        for (int i = 0; i < tray.getJSONArray("pieceList").length(); i++) {
            JSONObject piece = tray.getJSONArray("pieceList").getJSONObject(i);
            // matches takes the whole string, so only ids exactly "26" or "27" are dropped.
            if (!piece.getString("ids").matches("26|27")) {
                trayPieces.put(piece);
            }
        }
        // itemCount is set to the 13 entries left.
        Files.write(trayFile.toPath(), tray.put("pieceList", trayPieces).put("itemCount", 13).toString().getBytes());
        File boardFile = new File(dir, "puzzleBoard.tmp");
        JSONObject board = new JSONObject(new String(Files.readAllBytes(boardFile.toPath())));
        // A loose piece 9 is added to the board, which already holds the 20 frame pieces, making
        // 21.
        board.getJSONArray("pieceList").put(new JSONObject("{ids:'9',locked:false,left:150,top:100,angle:0}"));
        Files.write(boardFile.toPath(), board.put("itemCount", 21).toString().getBytes());

        Activity play = host.openGame(game);
        PuzzlePieceInventory trayView = play.findViewById(R.id.pieceInventory);
        PuzzleBoardView boardView = play.findViewById(R.id.puzzleBoardView);
        // The adapter's full piece list is used, so pieces not bound to rows are counted too.
        List<Object> all = new ArrayList<>(trayView.getAdapter().getAllPieces());
        for (int i = 0; i < boardView.getItemCount(); i++) {
            all.add(boardView.getPieceAt(i));
        }
        // Size 36 lets ids 1 to 35 index directly; index 0 stays unused.
        int[] seen = new int[36];
        for (Object piece : all) {
            // A group's ids are joined with "|", so each member is counted.
            for (String id : ((PuzzlePiece) piece).getIds().split("\\|")) {
                seen[Integer.parseInt(id)]++;
            }
        }
        // Pieces 26 and 27 come back, and piece 9 is not doubled.
        for (int id = 1; id <= 35; id++) {
            assertEquals("piece " + id, 1, seen[id]);
        }
        // The board keeps the 20 frame pieces and the loose 9, so the tray's 13 lose 9 and gain 26
        // and 27: 13 - 1 + 2 = 14.
        assertEquals(21, boardView.getItemCount());
        assertEquals(14, trayView.getAllItemsCount());
    }
}
