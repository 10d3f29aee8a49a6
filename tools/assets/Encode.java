import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.AppUtility;

/**
 * Writes the app's encrypted data assets from the plain sources in this folder, in the format the
 * app reads (AppUtility.readJsonFile / decryptWithKey), using the app's own AppUtility.encryptData:
 *   lists/DefaultPuzzleList.json, lists/DefaultDailyPuzzleList.json -> the same paths in the assets folder
 *   metaData/cuts.json (one plain rectangular grid per cut) -> metaData/<cut>.json, read by
 *       PuzzlePieceBuilder.loadPieceMasks, and its mask image metaData/masks/<cut>.png
 * Run from the work tree once the app classes are compiled:
 *   java -cp <app classes>:<build classpath with android-all> tools/assets/Encode.java tools/assets src/main/assets
 */
public class Encode {

    // the keys the app decrypts these files with (PuzzleList, DailyPuzzleList, PuzzlePieceBuilder)
    static final String LIST_KEY = "LIST_ENCRYPTION_KEY_PLACEHOLDER";
    static final String DAILY_KEY = "<LIST_ENCRYPTION_KEY>";
    static final String MASK_KEY = "b7f667b8-9ed6-11e7-abc4-cec278b6b50a";

    // mask colours: black passes the image through, green lightens it and blue darkens it
    static final int PLAIN = 0xFF000000;
    static final int LIGHT = 0xFF00C000;
    static final int DARK = 0xFF0000C0;
    static final int BEVEL = 2;

    public static void main(String[] args) throws Exception {
        File src = new File(args[0]);
        File out = new File(args[1]);
        encodeList(src, out, "lists/DefaultPuzzleList.json", LIST_KEY);
        encodeList(src, out, "lists/DefaultDailyPuzzleList.json", DAILY_KEY);

        JSONObject cuts = new JSONObject(read(new File(src, "metaData/cuts.json")));
        for (Iterator<String> names = cuts.keys(); names.hasNext(); ) {
            String name = names.next();
            // The "_" entry is not a cut and is never built.
            if (!name.equals("_")) {
                buildCut(out, name, cuts.getJSONObject(name));
            }
        }
    }

    static void encodeList(File src, File out, String path, String key) throws Exception {
        // Parsing first rejects malformed JSON before anything is encrypted and written.
        String json = new JSONObject(read(new File(src, path))).toString();
        write(new File(out, path), encrypt(key, json));
    }

    /**
     * Cuts width x height into rows of equal height, each row into the given number of pieces.
     * Every piece sits at the same place in the mask image as in the puzzle (x = xc, y = yc), and
     * its neighbours are the pieces it shares an edge with.
     */
    static void buildCut(File out, String name, JSONObject cut) throws Exception {
        int width = cut.getInt("width");
        int height = cut.getInt("height");
        JSONArray rows = cut.getJSONArray("rows");
        int rowCount = rows.length();

        int total = 0;
        for (int r = 0; r < rowCount; r++) {
            total += rows.getInt(r);
        }
        int[][] rects = new int[total][];
        int id = 0;
        for (int r = 0; r < rowCount; r++) {
            int columns = rows.getInt(r);
            // Integer division makes each row end exactly where the next begins, so the rows cover
            // the height with no gap or overlap. For example, height 100 in 3 rows gives edges 0,
            // 33, 66, 100 and heights 33, 33, 34.
            int top = r * height / rowCount;
            int bottom = (r + 1) * height / rowCount;
            for (int c = 0; c < columns; c++) {
                // Columns are split the same way, so each row covers the full width. For example,
                // width 100 in 3 pieces gives 0-33, 33-66 and 66-100.
                rects[id++] = new int[]{c * width / columns, top, (c + 1) * width / columns, bottom};
            }
        }

        BufferedImage mask = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        JSONArray pieces = new JSONArray();
        for (int i = 0; i < total; i++) {
            int[] p = rects[i];
            for (int y = p[1]; y < p[3]; y++) {
                for (int x = p[0]; x < p[2]; x++) {
                    int colour = PLAIN;
                    // Top and left are tested first, so corner pixels touching both a light and a
                    // dark edge come out light.
                    if (x - p[0] < BEVEL || y - p[1] < BEVEL) {
                        colour = LIGHT;
                    } else if (p[2] - x <= BEVEL || p[3] - y <= BEVEL) {
                        colour = DARK;
                    }
                    mask.setRGB(x, y, colour);
                }
            }

            JSONArray neighbours = new JSONArray();
            for (int j = 0; j < total; j++) {
                int[] q = rects[j];
                // Row edges depend only on the row index, so an equal top means the same row.
                boolean besideInRow = (p[1] == q[1]) && (p[2] == q[0] || q[2] == p[0]);
                // Rows must touch and overlap by more than zero width, so pieces that meet only at
                // a corner are not neighbours.
                boolean aboveOrBelow = (p[3] == q[1] || q[3] == p[1]) && Math.min(p[2], q[2]) > Math.max(p[0], q[0]);
                if (j != i && (besideInRow || aboveOrBelow)) {
                    // Neighbours are listed by the same 1-based ids given to pieces below.
                    neighbours.put(j + 1);
                }
            }

            JSONObject piece = new JSONObject();
            piece.put("id", i + 1);
            piece.put("x", p[0]);
            piece.put("y", p[1]);
            piece.put("xc", p[0]);
            piece.put("yc", p[1]);
            piece.put("w", p[2] - p[0]);
            piece.put("h", p[3] - p[1]);
            piece.put("n", neighbours);
            pieces.put(piece);
        }

        String maskPath = "metaData/masks/" + name + ".png";
        File maskFile = new File(out, maskPath);
        maskFile.getParentFile().mkdirs();
        ImageIO.write(mask, "png", maskFile);

        JSONObject data = new JSONObject();
        data.put("pieces", pieces);
        data.put("maskImages", "assets/" + maskPath);
        data.put("rowCount", rowCount);
        data.put("width", width);
        data.put("height", height);
        write(new File(out, "metaData/" + name + ".json"), encrypt(MASK_KEY, data.toString()));
    }

    static String encrypt(String key, String text) {
        String data = AppUtility.encryptData(key, text);
        // Decrypting the output again makes the tool fail instead of writing an asset the app
        // could not read back.
        if (data == null || data.length() == 0 || !AppUtility.decryptWithKey(key, data).equals(text)) {
            throw new IllegalStateException("encryptData gave no readable output");
        }
        return data;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
