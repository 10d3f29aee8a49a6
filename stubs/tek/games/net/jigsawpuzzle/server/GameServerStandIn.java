/*
 * Stand-in for the game's web server, the backend that app.network.RemoteHttpMethods talks to
 * (the real one can't be had). A small HTTP server on 127.0.0.1 for local runs and tests: the
 * bundled catalogue's httpBaseUrl and imageBaseUrl point at it (port in the system property
 * "jigsaw.server.port", default 8931). It answers the app's POST endpoints from its own data folder
 * (stubs/server-data, or the folder in the system property "jigsaw.server.data"), keeps what the
 * sync calls send for each user in memory, always refuses verifyInAppPurchase, and serves the
 * puzzle images and thumbnails.
 */
package tek.games.net.jigsawpuzzle.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GameServerStandIn {

    public static final String PORT_PROPERTY = "jigsaw.server.port";
    public static final String DATA_PROPERTY = "jigsaw.server.data";
    public static final int DEFAULT_PORT = 8931;

    private HttpServer server;
    private File dataDir;
    private List<Object> sectionUpdates;
    private List<Object> dailyPuzzles;
    private long lastStamp = 0;

    // what the sync calls sent: progress by the account userInfo names, purchased items (by uuid) by uniqueUserId
    private final Map<String, Map<String, Object>> progress = new HashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> purchases = new HashMap<>();

    public static int configuredPort() {
        return Integer.parseInt(System.getProperty(PORT_PROPERTY, String.valueOf(DEFAULT_PORT)));
    }

    public synchronized void start(int port) throws IOException {
        dataDir = new File(System.getProperty(DATA_PROPERTY, "stubs/server-data"));
        sectionUpdates = asList(asMap(Json.parse(readText("sectionUpdates.json"))).get("sectionDetails"));
        dailyPuzzles = asList(asMap(Json.parse(readText("dailyPuzzles.json"))).get("dailyPuzzles"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (exchange.getRequestMethod().equalsIgnoreCase("GET")) {
                sendImage(exchange, path);
            } else if (exchange.getRequestMethod().equalsIgnoreCase("POST")) {
                Map<String, Object> body = asMap(Json.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                String reply = answer(path.substring(path.lastIndexOf('/') + 1), body);
                if (reply == null) {
                    send(exchange, 404, "text/plain", "unknown endpoint".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(exchange, 405, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private synchronized String answer(String endpoint, Map<String, Object> body) {
        switch (endpoint) {
            case "getPuzzleSectionData":
                return getPuzzleSectionData(asLong(body.get("lastUpdated")));
            case "getDailyPuzzleList":
                return getDailyPuzzleList(asLong(body.get("lastAvailable")));
            case "syncUserProgressData":
                return syncUserProgressData(account(body.get("userInfo")), asMap(Json.parse(asString(body.get("progressData")))));
            case "removeAllUserData":
                progress.remove(account(body.get("userInfo")));
                return "{\"success\":true}";
            case "syncUserPurchasedItems":
                return syncUserPurchasedItems(asString(body.get("uniqueUserId")), asString(body.get("purchasedItems")), asLong(body.get("lastUpdated")));
            case "addUserPurchasedItems":
                return "{\"serverTimestamp\":" + storePurchases(asString(body.get("uniqueUserId")), asString(body.get("purchasedItems"))) + "}";
            case "removeUserPurchasedItem":
                Map<String, Map<String, Object>> items = purchases.get(asString(body.get("uniqueUserId")));
                boolean removed = items != null && items.remove(asString(body.get("purchasedItemUuid")).toUpperCase()) != null;
                return String.valueOf(removed);
            case "verifyInAppPurchase":
                // purchases are never confirmed here
                return "false";
            default:
                return null;
        }
    }

    // a user is known by the account (provider and id), not by the sign-in token that comes with it
    private static String account(Object userInfo) {
        Map<String, Object> user = asMap(Json.parse(asString(userInfo)));
        return asString(user.get("provider")) + "_" + asString(user.get("id"));
    }

    // catalogue items added to a section after the client's last update time
    private String getPuzzleSectionData(long lastUpdated) {
        List<Object> details = new ArrayList<>();
        for (Object item : sectionUpdates) {
            if (asLong(asMap(item).get("updated")) > lastUpdated) {
                details.add(item);
            }
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("serverDateTime", System.currentTimeMillis());
        reply.put("sectionDetails", details);
        return Json.write(reply);
    }

    /**
     * Every day after the client's newest one (at most 30 days back) up to today, one puzzle a day:
     * day d shows the data folder's puzzle number (days since 1970-01-01) modulo their count, under
     * a uuid of its own made from the date. Local midnight of any time zone plus 12 hours falls on
     * the same UTC date.
     */
    private String getDailyPuzzleList(long lastAvailable) {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        LocalDate day = Instant.ofEpochMilli(lastAvailable + 12L * 3600 * 1000).atZone(ZoneOffset.UTC).toLocalDate().plusDays(1);
        if (day.isBefore(today.minusDays(30))) {
            day = today.minusDays(30);
        }
        List<Object> reply = new ArrayList<>();
        for (; !day.isAfter(today); day = day.plusDays(1)) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("yearInt", day.getYear());
            entry.put("monthInt", day.getMonthValue());
            entry.put("dayInt", day.getDayOfMonth());
            Map<String, Object> puzzle = new LinkedHashMap<>(asMap(dailyPuzzles.get((int) Math.floorMod(day.toEpochDay(), (long) dailyPuzzles.size()))));
            puzzle.put("uuid", UUID.nameUUIDFromBytes(("daily-" + day).getBytes(StandardCharsets.UTF_8)).toString().toUpperCase());
            entry.put("puzzleItem", puzzle);
            reply.add(entry);
        }
        return Json.write(reply);
    }

    /**
     * A user's first sync takes the client's balances as they are; later syncs add the
     * transactions not seen yet from that transaction source. Completed puzzles sent are kept with
     * this sync's timestamp, and those the client hasn't got (newer than its lastServerTime, not
     * sent in this call) go back with the balances.
     */
    private String syncUserProgressData(String userInfo, Map<String, Object> data) {
        long stamp = nextStamp();
        String source = asString(data.get("trSourceId"));
        List<Object> transactions = data.get("transactions") == null ? new ArrayList<>() : asList(data.get("transactions"));
        long lastSeqId = 0;
        for (Object transaction : transactions) {
            lastSeqId = Math.max(lastSeqId, asLong(asMap(transaction).get("seqId")));
        }

        Map<String, Object> user = progress.get(userInfo);
        if (user == null) {
            user = new HashMap<>();
            user.put("adFree", Boolean.TRUE.equals(data.get("adFree")));
            user.put("coinCount", asLong(data.get("coinCount")));
            user.put("starCount", asLong(data.get("starCount")));
            user.put("lastAchievement", asLong(data.get("lastAchievement")));
            user.put("seen", new HashMap<String, Long>());
            user.put("completedPuzzles", new ArrayList<Object>());
            progress.put(userInfo, user);
        } else {
            long seen = asMap(user.get("seen")).containsKey(source) ? asLong(asMap(user.get("seen")).get(source)) : 0;
            for (Object transaction : transactions) {
                Map<String, Object> change = asMap(transaction);
                if (asLong(change.get("seqId")) > seen) {
                    if (change.containsKey("coinCount")) {
                        user.put("coinCount", asLong(user.get("coinCount")) + asLong(change.get("coinCount")));
                    }
                    if (change.containsKey("starCount")) {
                        user.put("starCount", asLong(user.get("starCount")) + asLong(change.get("starCount")));
                    }
                    if (change.containsKey("lastAchievement")) {
                        user.put("lastAchievement", Math.max(asLong(user.get("lastAchievement")), asLong(change.get("lastAchievement"))));
                    }
                    if (change.containsKey("adFree")) {
                        user.put("adFree", Boolean.TRUE.equals(change.get("adFree")));
                    }
                }
            }
            lastSeqId = Math.max(lastSeqId, seen);
        }
        asMap(user.get("seen")).put(source, lastSeqId);
        user.put("extras", data.get("extras"));

        List<Object> stored = asList(user.get("completedPuzzles"));
        long lastServerTime = asLong(data.get("lastServerTime"));
        List<Object> missing = new ArrayList<>();
        for (Object puzzle : stored) {
            if (asLong(asMap(puzzle).get("serverTimestamp")) > lastServerTime) {
                missing.add(puzzle);
            }
        }
        if (data.get("completedPuzzles") != null) {
            for (Object puzzle : asList(data.get("completedPuzzles"))) {
                Map<String, Object> record = new LinkedHashMap<>(asMap(puzzle));
                record.put("serverTimestamp", stamp);
                stored.add(record);
            }
        }

        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("adFree", user.get("adFree"));
        reply.put("coinCount", user.get("coinCount"));
        reply.put("starCount", user.get("starCount"));
        reply.put("lastAchievement", user.get("lastAchievement"));
        reply.put("completedPuzzles", missing);
        reply.put("serverTimestamp", stamp);
        return Json.write(reply);
    }

    // keeps the sent items, then returns every item of the user newer than lastUpdated
    private String syncUserPurchasedItems(String userId, String items, long lastUpdated) {
        storePurchases(userId, items);
        List<Object> reply = new ArrayList<>();
        for (Map<String, Object> item : purchases.get(userId).values()) {
            if (asLong(item.get("serverTimestamp")) > lastUpdated) {
                reply.add(item);
            }
        }
        return Json.write(reply);
    }

    private long storePurchases(String userId, String items) {
        long stamp = nextStamp();
        Map<String, Map<String, Object>> held = purchases.computeIfAbsent(userId, k -> new LinkedHashMap<>());
        for (Object entry : asList(Json.parse(items))) {
            Map<String, Object> item = new LinkedHashMap<>(asMap(entry));
            item.put("serverTimestamp", stamp);
            held.put(asString(item.get("uuid")).toUpperCase(), item);
        }
        return stamp;
    }

    // timestamps handed out only grow, so "newer than" comparisons never miss a record
    private long nextStamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    // GET <imageBase><folder>/<file>: every images* size folder serves images/, every thumbnails* one thumbnails/
    private void sendImage(HttpExchange exchange, String path) throws IOException {
        String[] parts = path.split("/");
        File file = null;
        if (parts.length == 3 && parts[0].isEmpty() && !parts[2].startsWith(".")) {
            if (parts[1].startsWith("thumbnails")) {
                file = new File(new File(dataDir, "thumbnails"), parts[2]);
            } else if (parts[1].startsWith("images")) {
                file = new File(new File(dataDir, "images"), parts[2]);
            }
        }
        if (file != null && file.isFile()) {
            send(exchange, 200, "image/jpeg", Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
    }

    private String readText(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("JSON object expected");
        }
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object value) {
        if (!(value instanceof List)) {
            throw new IllegalArgumentException("JSON array expected");
        }
        return (List<Object>) value;
    }

    private static String asString(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("missing field");
        }
        return String.valueOf(value);
    }

    private static long asLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            return Long.parseLong((String) value);
        }
        throw new IllegalArgumentException("number expected");
    }

    /** Minimal JSON reading (to Map, List, String, Long, Double, Boolean, null) and writing. */
    static final class Json {
        private final String text;
        private int pos;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.pos != text.length()) {
                throw new IllegalArgumentException("bad JSON at " + json.pos);
            }
            return value;
        }

        private void space() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private char next() {
            space();
            if (pos >= text.length()) {
                throw new IllegalArgumentException("unexpected end of JSON");
            }
            return text.charAt(pos);
        }

        private void expect(char c) {
            if (next() != c) {
                throw new IllegalArgumentException("'" + c + "' expected at " + pos);
            }
            pos++;
        }

        private Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                if (next() == '}') {
                    pos++;
                    return map;
                }
                do {
                    next();
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (comma());
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                if (next() == ']') {
                    pos++;
                    return list;
                }
                do {
                    list.add(value());
                } while (comma());
                expect(']');
                return list;
            }
            if (c == '"') {
                return string();
            }
            if (text.startsWith("true", pos)) {
                pos += 4;
                return Boolean.TRUE;
            }
            if (text.startsWith("false", pos)) {
                pos += 5;
                return Boolean.FALSE;
            }
            if (text.startsWith("null", pos)) {
                pos += 4;
                return null;
            }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            String number = text.substring(start, pos);
            if (number.isEmpty()) {
                throw new IllegalArgumentException("bad JSON at " + start);
            }
            if (number.contains(".") || number.contains("e") || number.contains("E")) {
                return Double.parseDouble(number);
            }
            return Long.parseLong(number);
        }

        private boolean comma() {
            if (next() == ',') {
                pos++;
                return true;
            }
            return false;
        }

        private String string() {
            if (text.charAt(pos) != '"') {
                throw new IllegalArgumentException("string expected at " + pos);
            }
            StringBuilder out = new StringBuilder();
            pos++;
            while (true) {
                char c = text.charAt(pos++);
                if (c == '"') {
                    return out.toString();
                }
                if (c == '\\') {
                    char e = text.charAt(pos++);
                    switch (e) {
                        case 'n': out.append('\n'); break;
                        case 't': out.append('\t'); break;
                        case 'r': out.append('\r'); break;
                        case 'b': out.append('\b'); break;
                        case 'f': out.append('\f'); break;
                        case 'u':
                            out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                            pos += 4;
                            break;
                        default: out.append(e);
                    }
                } else {
                    out.append(c);
                }
            }
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(out, value);
            return out.toString();
        }

        private static void write(StringBuilder out, Object value) {
            if (value instanceof Map) {
                out.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    if (!first) {
                        out.append(',');
                    }
                    first = false;
                    quote(out, String.valueOf(entry.getKey()));
                    out.append(':');
                    write(out, entry.getValue());
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                boolean first = true;
                for (Object item : (List<?>) value) {
                    if (!first) {
                        out.append(',');
                    }
                    first = false;
                    write(out, item);
                }
                out.append(']');
            } else if (value instanceof String) {
                quote(out, (String) value);
            } else {
                out.append(value);
            }
        }

        private static void quote(StringBuilder out, String s) {
            out.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        }
    }
}
