/*
 * Checks the data-layer rules behind the shop: coin and ad-free balances, purchase and progress
 * sync, catalogue and daily list loading, StoreItem JSON, encrypted storage and the format of
 * remote calls. Most tests open data through ShopFixture, act on PuzzleListDatabase and often
 * reopen the data to prove that state survives a restart. Asynchronous app calls go through call,
 * which hands the app a callback and waits for its value. Replies points RemoteHttpMethods.baseUrl
 * at a local HTTP server for tests that need chosen replies, and restores the address on close.
 * The cache tests write encrypted files straight into the list data directory before constructing
 * the loaders.
 */
package tek.games.net.jigsawpuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.data.DailyPuzzleList;
import app.data.PuzzleCategory;
import app.data.PuzzleList;
import app.data.PuzzleListDatabase;
import app.data.PuzzleStore;
import app.data.StoreItem;
import app.network.RemoteHttpMethods;
import app.util.AppUtility;
import app.util.SettingManager;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

/**
 * The rules of the data layer that the shop, challenge and own-puzzle jobs rest on: coins and
 * ad-free state, progress and purchase sync with the server stand-in, the catalogue and daily list
 * sources, the item JSON, and the encrypted settings and list files.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopDataTest {
    /**
     * Section UUIDs from the bundled catalogue. DAILY is both a catalogue section and the id
     * passed to DailyPuzzleList.
     */
    private static final String TRENDING = "463A187A-030A-461E-AC81-04654C980685";
    private static final String ANIMALS = "E0E5F695-4939-42D2-9AC3-EFE348A2BD73";
    private static final String DAILY = "6B2FBDD1-F331-44BC-8D49-5A797A86E0E1";

    /** addEarnedCoins rewards, spendCoins spends (not below 0), addPurchasedCoins buys, addCoinsAndAdFree buys ad-free. */
    @Test
    public void coinChangesFollowWhatEachCallReallyDoesAndSurviveARestart() throws Exception {
        PuzzleListDatabase pld = ShopFixture.openData();
        // 3000 is the balance a freshly opened fixture starts with.
        assertEquals(3000, pld.getCoinCount());
        pld.addEarnedCoins(50);
        // A negative reward is ignored: 3000 + 50 gives 3050, and adding -20 leaves it there.
        pld.addEarnedCoins(-20);
        assertEquals(3050, pld.getCoinCount());
        // Spending 5000 out of 3050 clamps the balance to 0 instead of going negative.
        pld.spendCoins(5000);
        assertEquals(0, pld.getCoinCount());
        pld.addPurchasedCoins(1000);
        assertEquals(1000, pld.getCoinCount());
        // Buying coins alone leaves nothing pending; the ad-free purchase is what marks a sync as
        // pending.
        assertFalse(pld.hasPendingSync());
        pld.addCoinsAndAdFree(500);
        assertEquals(1500, pld.getCoinCount());
        assertTrue(pld.hasPendingSync());

        // Reopening reloads from storage. The balance of 1500 and the pending flag both persist,
        // and the stats bundle counts all 1500 coins as purchased (1000 + 500).
        pld = ShopFixture.openData();
        assertEquals(1500, pld.getCoinCount());
        assertTrue(pld.hasPendingSync());
        assertEquals(1500, pld.getStatsBundle().getInt("purchasedCoins"));
    }

    /** The sync reply overwrites the balances; account deletion needs a signed-in player. */
    @Test
    public void progressComesBackFromTheServerUntilTheAccountIsDeleted() throws Exception {
        PuzzleListDatabase pld = ShopFixture.openData();
        // Before sign-in, both deletion and sync report FALSE through their callback.
        assertEquals(Boolean.FALSE, call(pld::removeAllUserData));
        assertEquals(Boolean.FALSE, call(pld::syncPurchasesWithRemote));

        // Spending 100 of 3000 leaves 2900, which the first signed-in sync uploads. After a local
        // reset to 0, the next sync brings back 2900 from the server.
        pld.spendCoins(100);
        ShopFixture.signIn();
        call(pld::syncPurchasesWithRemote);
        pld.resetPurchasesAndProgress();
        assertEquals(0, pld.getCoinCount());
        assertEquals(Boolean.TRUE, call(pld::syncPurchasesWithRemote));
        assertEquals(2900, pld.getCoinCount());

        // Once the account is deleted, a sync after a reset restores nothing, so the balance stays
        // 0.
        assertEquals(Boolean.TRUE, call(pld::removeAllUserData));
        pld.resetPurchasesAndProgress();
        call(pld::syncPurchasesWithRemote);
        assertEquals(0, pld.getCoinCount());
    }

    /** Bought packs are stamped by the server, come back on another device, and go on removal. */
    @Test
    public void purchasedPacksAreKeptOnTheServer() throws Exception {
        PuzzleListDatabase pld = ShopFixture.openData();
        ShopFixture.signIn();
        String pack = "287AF461-9797-4123-8EFE-37FE42576914";
        // The purchase is made with a clone of the catalogue item, and the test watches that
        // clone's server timestamp.
        StoreItem item = pld.findPuzzleById(pack).clone();
        pld.addToPurchasedList(item);
        // The timestamp turns positive only after the server has recorded the purchase, so the
        // test waits for it.
        assertTrue(ShopFixture.await(() -> item.getServerTimestamp() > 0));
        assertTrue(pld.isPurchased(pack));

        // The reset acts like another device: the pack is gone locally until a sync fetches it
        // again.
        pld.resetPurchasesAndProgress();
        assertFalse(pld.isPurchased(pack));
        assertEquals(Boolean.TRUE, call(pld::syncPurchasesWithRemote));
        assertTrue(pld.isPurchased(pack));

        assertEquals(Boolean.TRUE, call(vc -> pld.removeFromPurchasedList(pack, vc)));
        assertFalse(pld.isPurchased(pack));
        // Removing a pack that is already removed reports FALSE.
        assertEquals(Boolean.FALSE, call(vc -> pld.removeFromPurchasedList(pack, vc)));
        // A reset and sync after removal do not bring the pack back, showing that the server
        // dropped it too.
        pld.resetPurchasesAndProgress();
        call(pld::syncPurchasesWithRemote);
        assertFalse(pld.isPurchased(pack));
    }

    /** A valid cache (more than 5 sections) wins unless the bundle is newer; then only default sections keep their items. */
    @Test
    public void theCatalogueComesFromTheCacheOrTheBundleByVersionAndSize() throws Exception {
        ShopFixture.openData();
        Context context = ShopFixture.app();
        // The bundled catalogue is read from the source tree, and the cache variants are built
        // from it.
        JSONObject bundle = new JSONObject(plain("tools/assets/lists/DefaultPuzzleList.json"));
        String cache = AppUtility.getPuzzleListDataDir(context) + "/PuzzleList.data";

        // A cache one version older with 11 sections loses to the bundle. The daily section still
        // holds the cached item, the cache-only section yields no items, and a bundled pack stays
        // in Animals.
        writeCache(cache, cacheList(bundle, bundle.getInt("version") - 1, 11));
        PuzzleList older = new PuzzleList(context);
        assertTrue(itemIds(older, DAILY).contains("CACHED-DAILY"));
        assertTrue(itemIds(older, "CACHE-ONLY").isEmpty());
        assertTrue(itemIds(older, ANIMALS).contains("287AF461-9797-4123-8EFE-37FE42576914"));

        // At the same version with 11 sections the cache is used, so its own section and item
        // appear.
        writeCache(cache, cacheList(bundle, bundle.getInt("version"), 11));
        assertTrue(itemIds(new PuzzleList(context), "CACHE-ONLY").contains("CACHE-ITEM"));

        // At the same version with only 5 sections the cache is too short: neither the cache-only
        // item nor the cached daily item survives.
        writeCache(cache, cacheList(bundle, bundle.getInt("version"), 5));
        PuzzleList tooShort = new PuzzleList(context);
        assertTrue(itemIds(tooShort, "CACHE-ONLY").isEmpty());
        assertFalse(itemIds(tooShort, DAILY).contains("CACHED-DAILY"));
    }

    /** Items newer than the catalogue's update time are merged once into their sections. */
    @Test
    public void serverCatalogueUpdatesAreMergedOnce() throws Exception {
        PuzzleListDatabase pld = ShopFixture.openData();
        // The second argument is null. The first refresh merges server items into Trending and
        // Animals.
        call(vc -> pld.refreshAllDataFromRemote(vc, null));
        List<String> trending = ids(pld.findVisibleSection(TRENDING).getItems());
        assertTrue(trending.contains("F50156A1-1B5B-4548-96B6-FC59E4420B84"));
        assertTrue(ids(pld.findVisibleSection(ANIMALS).getItems()).contains("D53A69ED-7407-4270-B7C1-6F42896466FB"));

        // A second refresh with the same reply must leave Trending's id list identical, so nothing
        // is added twice. A freshly built PuzzleList then shows that the merge was written to the
        // cache.
        call(vc -> pld.refreshAllDataFromRemote(vc, null));
        assertEquals(trending, ids(pld.findVisibleSection(TRENDING).getItems()));
        assertTrue(itemIds(new PuzzleList(ShopFixture.app()), TRENDING).contains("F50156A1-1B5B-4548-96B6-FC59E4420B84"));
    }

    /** A stored daily list is used only with more than 5 entries; otherwise the bundled one replaces it. */
    @Test
    public void aStoredDailyListNeedsMoreThanFiveEntries() throws Exception {
        ShopFixture.openData();
        Context context = ShopFixture.app();
        File stored = new File(AppUtility.getPuzzleListDataDir(context) + "/DailyPuzzleList.data");
        int version = new JSONObject(plain("tools/assets/lists/DefaultDailyPuzzleList.json")).getInt("version");
        // Runs the same write twice: a list of 6 entries should be kept and a list of 5 replaced
        // by the bundled one.
        for (int entries : new int[]{6, 5}) {
            JSONArray days = new JSONArray();
            for (int day = 1; day <= entries; day++) {
                // Marker entries with distinct uuids, one for each day from 1 up to the entry
                // count.
                days.put(new JSONObject().put("yearInt", 2026).put("monthInt", 11).put("dayInt", day)
                        .put("puzzleItem", new JSONObject().put("uuid", "MARK-" + day).put("name", "Mark " + day)));
            }
            // Encrypted and stamped with the bundled version, so only the entry count decides
            // whether the stored file is kept.
            String text = AppUtility.encryptData("<LIST_ENCRYPTION_KEY>", new JSONObject().put("version", version).put("dailyPuzzles", days).toString());
            Files.write(stored.toPath(), text.getBytes(StandardCharsets.UTF_8));
            new DailyPuzzleList(context, DAILY);
            // Unchanged file bytes mean the stored list was accepted; any rewrite means it was
            // replaced.
            assertEquals(entries > 5, text.equals(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8)));
        }
    }

    /** Only non-default fields are written; a round trip keeps the item; one bad sub-item voids it. */
    @Test
    public void storeItemJsonWritesOnlyChangedFieldsAndRejectsABadSubItem() throws Exception {
        ShopFixture.openData();
        // visibility true and gamePaused false are given explicitly, and toJson is expected to
        // drop them. genAI is never set and must not appear either.
        JSONObject json = new JSONObject().put("uuid", "P-1").put("name", "Pack").put("price", 300)
                .put("visibility", true).put("gamePaused", false)
                .put("subItems", new JSONArray().put(new JSONObject().put("uuid", "S-1")).put(new JSONObject().put("uuid", "S-2").put("gameRotation", true)));
        JSONObject written = StoreItem.fromJson(json).toJson(false);
        assertFalse(written.has("visibility"));
        assertFalse(written.has("gamePaused"));
        assertFalse(written.has("genAI"));
        StoreItem again = StoreItem.fromJson(written);
        assertEquals("Pack", again.getName());
        assertEquals(300, again.getPrice());
        assertEquals(2, again.getSubItems().size());
        // The second sub-item keeps gameRotation true through the round trip.
        assertTrue(((StoreItem) again.getSubItems().get(1)).isGameRotation());

        // A plain string in subItems cannot be read as an item, and it makes fromJson return null
        // for the whole pack.
        json.getJSONArray("subItems").put("not an item");
        assertNull(StoreItem.fromJson(json));
    }

    /** Settings keys are case-blind (kept upper-case) and stored encrypted; list files too, keyed by the list UUID. */
    @Test
    public void settingsAndListsAreStoredEncrypted() throws Exception {
        ShopFixture.openData();
        Context context = ShopFixture.app();
        SettingManager settings = SettingManager.getInstance(context);
        // The settings file under shared_prefs, whose raw text is compared before and after the
        // write.
        File prefs = new File(context.getApplicationInfo().dataDir, "shared_prefs/7361819379.xml");
        // Reflection reads the private flushScheduled flag, so the test waits out any pending
        // flush before taking its baseline.
        java.lang.reflect.Field flushScheduled = SettingManager.class.getDeclaredField("flushScheduled");
        flushScheduled.setAccessible(true);
        // an earlier flush still writing would change the file without the new key
        assertTrue(ShopFixture.await(() -> {
            try {
                return !flushScheduled.getBoolean(settings);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }));
        String before = read(prefs);
        settings.putValue("shopPlainKey", "shopPlainValue");
        // Keys match whatever their case: the key is written in camel case and read back in upper
        // and in mixed case.
        assertEquals("shopPlainValue", settings.getString("SHOPPLAINKEY", ""));
        assertTrue(settings.hasKey("ShopPlainKey"));
        // Forces a flush, then waits until the file differs from the baseline, showing that the
        // write reached disk.
        settings.scheduleFlush();
        assertTrue(ShopFixture.await(() -> !read(prefs).equals(before)));

        String list = "0F6A3E2C-5B1D-4C7E-9A8B-112233445566";
        PuzzleStore store = new PuzzleStore(context, list);
        store.add(StoreItem.fromJson(new JSONObject().put("uuid", "OWN-1").put("name", "shopPlainName")), true);
        store.save();
        File file = new File(AppUtility.getPuzzleListDataDir(context) + "/" + list + ".data");
        // The plain item name must not show up in the saved list file.
        assertFalse(read(file).contains("shopPlainName"));

        // Reopening reloads both stores from disk. The value comes back through a lowercase key,
        // while no plain "shopPlain" text appears in the prefs file.
        ShopFixture.openData();
        assertEquals("shopPlainValue", SettingManager.getInstance(context).getString("shopplainkey", ""));
        assertFalse(read(prefs).contains("shopPlain"));
        assertEquals("OWN-1", ((StoreItem) new PuzzleStore(context, list).getItems().get(0)).getUuid());

        // A list file that fails to decrypt yields an empty list and is deleted.
        Files.write(file.toPath(), "not encrypted".getBytes(StandardCharsets.UTF_8));
        assertTrue(new PuzzleStore(context, list).getItems().isEmpty());
        assertFalse(file.exists());
    }

    /** Every call is a POST of signed JSON with the device info; boolean replies come in five forms, empty ones fail. */
    @Test
    public void remoteCallsPostSignedJsonAndReadEveryBooleanReplyForm() throws Exception {
        ShopFixture.openData();
        // Each pair is a reply body and its expected outcome. true and 1, false and 0 are read
        // directly, and a result or response field is read with result winning when both are
        // present. An empty body, {}, [], an unknown field or a 500 gives an error.
        String[][] cases = {{"true", "true"}, {"1", "true"}, {"false", "false"}, {"0", "false"},
                {"{\"result\":true}", "true"}, {"{\"response\":false}", "false"},
                {"{\"result\":false,\"response\":true}", "false"},
                {"", "error"}, {"{}", "error"}, {"[]", "error"}, {"{\"ok\":true}", "error"}, {"500", "error"}};
        try (Replies server = new Replies()) {
            for (String[] c : cases) {
                server.reply("verifyInAppPurchase", c[0]);
                AtomicReference<Object> answer = new AtomicReference<>();
                RemoteHttpMethods.verifyInAppPurchase("pkg", "order-1", "device", "1k_coins_v1", "token", "", false, new RemoteHttpMethods.BooleanCallback() {
                    @Override
                    public void onError(Exception e) {
                        answer.set("error");
                    }

                    @Override
                    public void onSuccess(boolean value) {
                        answer.set(String.valueOf(value));
                    }
                });
                // The callback runs asynchronously, so the test waits until either path has set a
                // value. The reply body serves as the failure message.
                assertTrue(ShopFixture.await(() -> answer.get() != null));
                assertEquals(c[0], c[1], answer.get());
            }
            // Only the first request is inspected, since every case sends the same arguments.
            String[] request = server.requests.get(0);
            assertEquals("POST /verifyInAppPurchase", request[0]);
            // The query must be a single q parameter of 20 or more URL-safe Base64 characters.
            assertTrue(request[1].matches("q=[A-Za-z0-9_=-]{20,}"));
            JSONObject body = new JSONObject(request[2]);
            assertEquals("1k_coins_v1", body.getString("productId"));
            assertEquals("token", body.getString("purchaseToken"));
            assertFalse(body.getBoolean("isSubscription"));
            assertTrue(body.getJSONObject("deviceInfo").length() > 0);
        }
    }

    /** A sync reply without all three balances changes nothing; a failed sync reports false even after a good one. */
    @Test
    public void aSyncThatFailsOrLacksABalanceLeavesTheProgressAndReportsFalse() throws Exception {
        PuzzleListDatabase pld = ShopFixture.openData();
        ShopFixture.signIn();
        // A first good sync against the fixture's server sets the baseline balance.
        assertEquals(Boolean.TRUE, call(pld::syncPurchasesWithRemote));
        int coins = pld.getCoinCount();
        try (Replies server = new Replies()) {
            // Purchases come back as an empty array and the progress reply lacks one of the three
            // balances, so the sync fails and the balance is unchanged.
            server.reply("syncUserPurchasedItems", "[]");
            server.reply("syncUserProgressData", "{\"coinCount\":1,\"starCount\":2}");
            assertEquals(Boolean.FALSE, call(pld::syncPurchasesWithRemote));
            assertEquals(coins, pld.getCoinCount());
        }
    }

    // ---------------------------------------------------------------- helpers

    /** A local HTTP server with set replies per endpoint (a body, or "500"), logging what it gets; the app is pointed at it. */
    private static final class Replies implements AutoCloseable {
        /**
         * Each entry holds the method with the path, the raw query and the body. The list is
         * copy-on-write because the server thread adds to it while the test thread reads it.
         */
        final List<String[]> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
        private final java.util.Map<String, String> replies = new java.util.concurrent.ConcurrentHashMap<>();
        private final com.sun.net.httpserver.HttpServer server;
        /**
         * Captured at construction, so close can restore the app's previous server address.
         */
        private final String oldBaseUrl = RemoteHttpMethods.baseUrl;

        Replies() throws Exception {
            // Port 0 lets the OS pick a free port, which is read back when setting baseUrl.
            server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                requests.add(new String[]{exchange.getRequestMethod() + " " + path, exchange.getRequestURI().getRawQuery(),
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
                // An endpoint with no reply set defaults to "500", which is sent as an HTTP 500
                // with that text as its body.
                String reply = replies.getOrDefault(path.substring(1), "500");
                byte[] data = reply.getBytes(StandardCharsets.UTF_8);
                // A length of -1 tells HttpServer there is no body, which the empty reply needs;
                // otherwise the exact byte count is sent.
                exchange.sendResponseHeaders(reply.equals("500") ? 500 : 200, data.length == 0 ? -1 : data.length);
                exchange.getResponseBody().write(data);
                exchange.close();
            });
            server.start();
            RemoteHttpMethods.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }

        void reply(String endpoint, String body) {
            replies.put(endpoint, body);
        }

        @Override
        public void close() {
            RemoteHttpMethods.baseUrl = oldBaseUrl;
            server.stop(0);
        }
    }

    /**
     * Lets a lambda or method reference start an app call that reports through a ValueCallback.
     */
    private interface Call {
        void start(ValueCallback vc) throws Exception;
    }

    /** Starts an app call and waits for the value it hands its callback. */
    private static Object call(Call call) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        // The wait treats null as no answer yet, so a callback that hands back null fails the
        // wait.
        call.start(result::set);
        assertTrue(ShopFixture.await(() -> result.get() != null));
        // Gives work posted by the call a turn before the result is returned.
        AppHost.run(300);
        return result.get();
    }

    private static String read(File file) {
        try {
            // A missing file reads as empty, so a before-and-after comparison works even when the
            // file is first created.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static String plain(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    private static void writeCache(String path, JSONObject list) throws Exception {
        // Encrypts the JSON text and writes it over any existing cache at that path.
        Files.write(new File(path).toPath(), AppUtility.encryptData("LIST_ENCRYPTION_KEY_PLACEHOLDER", list.toString()).getBytes(StandardCharsets.UTF_8));
    }

    /** The bundle's list with a cached item in the daily section and a section only the cache has. */
    private static JSONObject cacheList(JSONObject bundle, int version, int sectionCount) throws Exception {
        // Copies the bundle through its text, so edits leave the caller's object untouched.
        JSONObject list = new JSONObject(bundle.toString()).put("version", version);
        JSONArray sections = list.getJSONArray("sections");
        for (int i = 0; i < sections.length(); i++) {
            if (sections.getJSONObject(i).getString("uuid").equals(DAILY)) {
                sections.getJSONObject(i).getJSONArray("items").put(new JSONObject().put("uuid", "CACHED-DAILY").put("name", "Cached"));
            }
        }
        // CACHE-ONLY copies the fields of the last bundled section, with index 30 and a single
        // item.
        JSONObject extra = new JSONObject(sections.getJSONObject(sections.length() - 1).toString())
                .put("uuid", "CACHE-ONLY").put("index", 30)
                .put("items", new JSONArray().put(new JSONObject().put("uuid", "CACHE-ITEM").put("name", "Only cached")));
        JSONArray kept = new JSONArray();
        // Keeps the first sectionCount - 1 bundled sections and then adds the extra, so the result
        // has exactly sectionCount sections; 11 gives 10 bundled plus one.
        for (int i = 0; i < sectionCount - 1; i++) {
            kept.put(sections.get(i));
        }
        return list.put("sections", kept.put(extra));
    }

    private static List<String> itemIds(PuzzleList list, String section) {
        for (Object category : list.getSections()) {
            // Matches the section uuid case-insensitively. A missing section returns an empty
            // list, which the tests read as having no items.
            if (((PuzzleCategory) category).getUuid().equalsIgnoreCase(section)) {
                return ids(((PuzzleCategory) category).getItems());
            }
        }
        return new ArrayList<>();
    }

    private static List<String> ids(List items) {
        List<String> ids = new ArrayList<>();
        for (Object item : items) {
            ids.add(((StoreItem) item).getUuid());
        }
        return ids;
    }
}
