package tek.games.net.jigsawpuzzle.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.PuzzlePieceBuilder;
import puzzle.PuzzlePiece;
import puzzle.PuzzleSanityChecker;

/**
 * The piece rules the board rests on and the repair of saved games, on the 35 pieces the play
 * screen cuts from the demo puzzle (7x5).
 */
@RunWith(RobolectricTestRunner.class)
public class PuzzleRulesTest {
    /**
     * Robolectric's application context, used both to cut the pieces and to open the JSON assets.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The 374x320 board must match the bounds passed to checkAndFix in the repair test, or the
     * expected repositioned coordinates change.
     */
    private ArrayList<PuzzlePiece> cut() {
        Rect board = new Rect(0, 0, 374, 320);
        return PuzzlePieceBuilder.buildPuzzlePiecesAtSize(context, "assets/metaData/7x5.json",
                "assets/puzzles/7602FB19-F922-4867-BA2C-01432F6BEFF1.jpg", board, board, true, false);
    }

    /**
     * Keys are the pieces' ids strings, so a freshly cut single piece is found by its number
     * alone. A repeated key would keep only the last piece.
     */
    private static Map<String, PuzzlePiece> byIds(List<PuzzlePiece> pieces) {
        Map<String, PuzzlePiece> map = new HashMap<>();
        for (PuzzlePiece piece : pieces) {
            map.put(piece.getIds(), piece);
        }
        return map;
    }

    /**
     * Offsets are from the home position, not the current one, so each call replaces the last and
     * moveBy(p, 0, 0) puts a piece exactly home.
     */
    private static void moveBy(PuzzlePiece piece, int dx, int dy) {
        piece.setLeft(piece.getHomeLeft() + dx);
        piece.setTop(piece.getHomeTop() + dy);
    }

    @Test
    public void aPieceSnapsOnlyUnturnedNearItsPlaceLocksOnlyAsAnEdgeJoinsOnlyNeighboursAndTurnsByQuarters() {
        Map<String, PuzzlePiece> pieces = byIds(cut());
        PuzzlePiece corner = pieces.get("1");
        PuzzlePiece top = pieces.get("2");
        PuzzlePiece left = pieces.get("8");
        PuzzlePiece inner = pieces.get("9");
        PuzzlePiece far = pieces.get("27");
        // Captured before any turn, because a quarter turn swaps getWidth2 and getHeight2.
        int width = inner.getWidth2();
        int height = inner.getHeight2();
        assertTrue(corner.isEdge() && top.isEdge() && left.isEdge());
        assertFalse(inner.isEdge() || far.isEdge());

        // near its place: a few pixels off still counts, more than half its larger side does not
        moveBy(inner, 5, -5);
        assertTrue(inner.isNearHome());
        // This replaces the (5, -5) offset with a horizontal one just over half the larger side,
        // the first distance that must fail.
        moveBy(inner, Math.max(width, height) / 2 + 1, 0);
        assertFalse(inner.isNearHome());

        // locking: an inner piece never locks, an edge piece only at its place, and a locked piece
        // does not turn
        moveBy(inner, 0, 0);
        inner.setLocked(true);
        assertFalse(inner.isLocked());
        // One piece height down puts the edge piece off its place, so the lock must be refused
        // here.
        moveBy(top, 0, height);
        top.setLocked(true);
        assertFalse(top.isLocked());
        moveBy(top, 0, 0);
        top.setLocked(true);
        assertTrue(top.isLocked());
        // The turn is tried on a locked piece, so the angle has to stay 0.
        top.rotateQuarter();
        assertEquals(0, top.getAngle());

        // joining: neighbours moved together connect, pieces that are not neighbours do not
        moveBy(inner, 30, 20);
        moveBy(left, 30, 20);
        moveBy(far, 30, 20);
        assertTrue(inner.canConnectTo(left));
        assertFalse(inner.canConnectTo(far));

        // turning: a quarter turn swaps the sides, is no longer near its place nor joins its
        // unturned neighbour; four turns make it whole again
        Rect home = new Rect(inner.getHomeRect());
        inner.rotateQuarter();
        assertEquals(90, inner.getAngle());
        assertEquals(height, inner.getWidth2());
        assertEquals(width, inner.getHeight2());
        assertFalse(inner.canConnectTo(left));
        // Back at home but turned, so it must not count as near its place.
        moveBy(inner, 0, 0);
        assertFalse(inner.isNearHome());
        inner.rotateQuarter();
        inner.rotateQuarter();
        inner.rotateQuarter();
        assertEquals(0, inner.getAngle());
        assertEquals(width, inner.getWidth2());
        assertEquals(home, inner.getHomeRect());
        moveBy(inner, 0, 0);
        assertTrue(inner.isNearHome());
    }

    /**
     * Reads a UTF-8 JSON asset and returns only its "pieceList" array.
     */
    private JSONArray asset(String name) throws Exception {
        try (InputStream in = context.getAssets().open(name)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("pieceList");
        }
    }

    /**
     * Counts every id across all lists. Joined pieces store ids as "a|b|c", so "1|2|8" counts once
     * each for 1, 2 and 8, while "11|11" counts 11 twice. The pipe is escaped because split takes
     * a regex.
     */
    private static Map<Integer, Integer> countIds(JSONArray... lists) throws Exception {
        Map<Integer, Integer> counts = new HashMap<>();
        for (JSONArray list : lists) {
            for (int i = 0; i < list.length(); i++) {
                for (String id : list.getJSONObject(i).getString("ids").split("\\|")) {
                    counts.merge(Integer.valueOf(id), 1, Integer::sum);
                }
            }
        }
        return counts;
    }

    @Test
    public void theSanityCheckerLeavesASoundSaveAloneAndRepairsABrokenOneSoEveryPieceIsThereOnce() throws Exception {
        ArrayList<PuzzlePiece> pieces = cut();

        // the demo's saved tray and board hold every piece once
        PuzzleSanityChecker sound = new PuzzleSanityChecker(pieces,
                asset("templatedData/inventory7x5.json"), asset("templatedData/board7x5.json"));
        assertTrue(sound.isValid());
        assertFalse(sound.needsSanityCheck());

        // a broken save: 9 twice and 11 twice in one piece, 2 both in the tray and on the board,
        // 10 and 27 joined though they are no neighbours, 16 and 17 off the board, the rest lost
        JSONArray tray = new JSONArray("[{ids:'9',locked:false,left:5,top:6,angle:0},"
                + "{ids:'9',locked:false,left:7,top:8,angle:0},{ids:'10|27',locked:false,left:9,top:9,angle:0},"
                + "{ids:'2',locked:false,left:3,top:3,angle:0},{ids:'11|11',locked:true,left:4,top:4,angle:0}]");
        JSONArray board = new JSONArray("[{ids:'16',locked:false,left:-5,top:900,angle:0},"
                + "{ids:'1|2|8',locked:true,left:12,top:13,angle:0},{ids:'17',locked:false,left:500,top:20,angle:0}]");
        PuzzleSanityChecker broken = new PuzzleSanityChecker(pieces, tray, board);
        assertTrue(broken.needsSanityCheck());
        // 374 and 320 are the board size used in cut().
        assertTrue(broken.checkAndFix(374, 320, false));
        assertFalse(broken.needsSanityCheck());

        JSONArray fixedTray = broken.getFirstList().toJson();
        JSONArray fixedBoard = broken.getSecondList().toJson();
        Map<Integer, Integer> counts = countIds(fixedTray, fixedBoard);
        // 35 distinct ids, each checked below to appear exactly once, across tray and board
        // together.
        assertEquals(35, counts.size());
        for (int id = 1; id <= 35; id++) {
            assertEquals("piece " + id, Integer.valueOf(1), counts.get(id));
        }
        // the board keeps its pieces, locked ones first at the origin, loose ones moved onto it
        assertEquals("1|2|8", fixedBoard.getJSONObject(0).getString("ids"));
        assertTrue(fixedBoard.getJSONObject(0).getBoolean("locked"));
        assertEquals(0, fixedBoard.getJSONObject(0).getInt("left"));
        // A coordinate off the board becomes half the board on that axis, and one inside is kept.
        // Piece 16 at (-5, 900) goes to (187, 160), i.e. 374/2 and 320/2. Piece 17 at (500, 20)
        // goes to (187, 20).
        assertEquals("16", fixedBoard.getJSONObject(1).getString("ids"));
        assertEquals(187, fixedBoard.getJSONObject(1).getInt("left"));
        assertEquals(160, fixedBoard.getJSONObject(1).getInt("top"));
        assertEquals(187, fixedBoard.getJSONObject(2).getInt("left"));
        assertEquals(20, fixedBoard.getJSONObject(2).getInt("top"));
        // the tray holds the rest as loose single pieces
        assertEquals(30, fixedTray.length());
        for (int i = 0; i < fixedTray.length(); i++) {
            JSONObject piece = fixedTray.getJSONObject(i);
            // The joined 10|27 has to come back as two singles, and the locked 11|11 as one
            // unlocked piece.
            assertFalse(piece.getString("ids"), piece.getString("ids").contains("|") || piece.getBoolean("locked"));
        }
    }
}
