package app.data;

import android.content.Context;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.RemoteHttpMethods;
import app.util.AppUtility;
import app.util.SettingManager;
import ads.AdManager;

/**
 * Daily puzzle list kept as an encrypted file. It is seeded from a bundled default or debug list,
 * topped up from remote, and turned into the badge-tagged StoreItems the daily pager shows.
 */
public class DailyPuzzleList {

    private String tag = "";
    private String filePath = "";
    private String defaultListPath = "assets/lists/DefaultDailyPuzzleList.json";
    private String debugListPath = "assets/lists/DebugDailyPuzzleList.json";

    private int version = 0;
    private ArrayList puzzles = new ArrayList();
    /**
     * Zero means "unset". load() widens minTime and maxTime, and fetchRemote does nothing while
     * maxTime is 0.
     */
    private long minTime = 0;
    private long maxTime = 0;

    /**
     * The cached result is reused for 5 minutes. oldestPuzzles is cleared only when
     * getDailyPuzzles rebuilds the cache.
     */
    private long cacheTime = -1;
    private ArrayList cachedPuzzles = new ArrayList();
    private ArrayList oldestPuzzles = new ArrayList();

    private boolean updatePending = false;

    private Context context = null;

    public DailyPuzzleList(Context context, String tag) {
        this.context = context;
        this.tag = tag;
        this.filePath = AppUtility.getPuzzleListDataDir(context) + "/" + "DailyPuzzleList" + ".data";
        load();
    }

    /**
     * On failure this returns {0,0,0}, which isValidDate rejects.
     */
    private int[] dateParts(long timeMillis) {

        int[] ret = {0,0,0};

        //returns an int array of length 3,
        // containing int values corresponding to
        // the (yr,mth,day) date of passed in timeMillis.

        try {
            Calendar cal = new GregorianCalendar();
            cal.setTime(new Date(timeMillis));
            int yearInt = cal.get(Calendar.YEAR);
            int monthInt = cal.get(Calendar.MONTH) + 1;
            int dayInt = cal.get(Calendar.DAY_OF_MONTH);
            ret[0] = yearInt;
            ret[1] = monthInt;
            ret[2] = dayInt;

        } catch (Exception ex) {
            AppUtility.logException(ex);
        }

        return ret;
    }

    /**
     * Returns 0 for an invalid date, which callers must treat as "no date".
     */
    private long toMillis(int[] dateInfo) {

        //returns the timeMillis value corresponding to the passed int array
        // representation of a date (yyyy,mm,dd).

        long timeMillis = 0;

        if (isValidDate(dateInfo)) {
            GregorianCalendar gc = new GregorianCalendar(dateInfo[0],dateInfo[1]-1,dateInfo[2]);
            timeMillis = gc.getTime().getTime();
        }

        return timeMillis;
    }

    /**
     * Fetches only puzzles newer than maxTime. The merge runs on a new thread and holds the same
     * lock as getDailyPuzzles while it changes puzzles.
     */
    private void fetchRemote() {

        try {

            if (this.maxTime > 0) {

                AppUtility.logInfo("DailyPuzzleList", "getDailyPuzzleListFromRemote");

                RemoteHttpMethods.getDailyPuzzleList(maxTime, new RemoteHttpMethods.JsonArrayCallback() {

                    @Override
                    public void onError(Exception exception) {
                        AppUtility.logDebug("DailyPuzzleList","getDailyPuzzleListFromRemote onError 1");
                    }

                    @Override
                    public void onSuccess(final JSONArray array) {
                        if (array != null) {
                            try {
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mergeRemote(array);
                                    }
                                });
                                thread.start();
                            } catch (Exception e) {
                                AppUtility.logInfo("DailyPuzzleList", e.getMessage());
                            }

                        }
                    }
                });
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    private JSONArray buildPuzzlesArray() {

        JSONArray jsonArray = new JSONArray();

        JSONObject jsonStoreItem = null;

        for (int i=0; i < puzzles.size(); i++) {

            jsonStoreItem = ((DailyPuzzle) puzzles.get(i)).toJson();

            if (jsonStoreItem != null ) {
                jsonArray.put(jsonStoreItem);
            }
        }

        return jsonArray;
    }

    private JSONObject buildJson() throws JSONException {

        JSONObject jObj = new JSONObject();

        jObj.put("version", this.version);
        jObj.put("dailyPuzzles", buildPuzzlesArray());

        return jObj;
    }


    /**
     * A list is accepted only if it parses and holds more than 5 dailyPuzzles. Any missing file,
     * failed decrypt, parse error or short list returns null.
     */
    private JSONObject readList(String listPath, boolean decryptRequired) {

        JSONObject jsonList = null;
        String jsonStringList = null;

        try {

            if (AppUtility.assetOrFileExists(this.context, listPath)) {

                jsonStringList = AppUtility.readAssetText(this.context, listPath);

                if (jsonStringList != null && jsonStringList.length() > 0) {

                    //if decryptedRequired - decrypt it...
                    if (decryptRequired) {
                        jsonStringList = AppUtility.decryptWithKey("<LIST_ENCRYPTION_KEY>", jsonStringList);
                    }

                    if (jsonStringList != null && jsonStringList.length() > 0) {

                        //allows us to verify the string is a valid json representation of a list
                        JSONObject tempObj = new JSONObject(jsonStringList);

                        if ( tempObj.getJSONArray("dailyPuzzles") != null && tempObj.getJSONArray("dailyPuzzles").length() > 5) {
                            AppUtility.logInfo("DailyPuzzleList", "we have a valid list");
                            jsonList = tempObj;
                        } else {
                            AppUtility.logError("DailyPuzzleList", "we have an invalid list!!", new Exception("DailyPuzzleList -> getJSONObjectFromFile"));
                        }
                    }
                }
            }

        } catch (Exception ex) {
            AppUtility.logException(ex);
        }

        return jsonList;
    }

    /**
     * Precedence: a debug list on debug devices, then the stored file, unless the bundled default
     * has a higher version, then the bundled default.
     */
    private JSONObject loadList() {

        JSONObject jsonList = null;

        //if we are on a debug device and we have a debug file always use it!
        if (AppUtility.isDebugDevice()) {
            if (AppUtility.assetOrFileExists(this.context, debugListPath)) {
                jsonList = loadDebugList();
                if (jsonList != null) {
                    return jsonList;
                }
            }
        }

        //if the file is available we'll use it. Otherwise we'll read from the default asset list...
        jsonList = readList(this.filePath, true);

        if (jsonList == null) {

            //else we'll load the default asset list - in which case we don't have to check the version...
            jsonList = loadDefaultList();

        } else {

            //case file is available...we check its version against the default list
            JSONObject newerList = checkForNewer(jsonList);
            if (newerList != null) {
                return newerList;
            }
        }

        return jsonList;
    }

    /**
     * A value of -1 means no server time. Local time is trusted only if the server was reached in
     * the last 10 days (864,000,000 ms); otherwise {0,0,0} makes the caller return an empty list.
     * Any other value only records "now" as the last online time; the parts come from the passed
     * time itself.
     */
    private int[] resolveDateParts(long puzzleTimeMillis) {

        int[] ret = {0,0,0};

        if( puzzleTimeMillis == -1) {

            long lastServerTimeMillis = SettingManager.getInstance(context).getLong("lastServerTime", -1);

            if( lastServerTimeMillis == -1) {

                //we've never collected time from the server, default to local.
                puzzleTimeMillis = new Date().getTime();

            } else {

                //have a last server time, check if its been within the last 10 days
                if ( (new Date().getTime() - lastServerTimeMillis) < (long) 10 * 24 * 60 * 60 * 1000 ) {

                    //take local value (offline data is less than 10 days old)
                    puzzleTimeMillis = new Date().getTime();

                } else {

                    //else we simply return current method with empty date parts
                    return ret;
                }
            }

        } else {

            //a time was passed in, so remember when we were last online
            SettingManager.getInstance(this.context).putValue("lastServerTime", String.valueOf(new Date().getTime()));
        }

        ret = dateParts(puzzleTimeMillis);
        return ret;
    }

    private boolean isValidDate(int[] dateInfo) {

        //returns a boolean indicating whether the passed in date parts
        // constitute a date of format (yyyy, mm, dd).

        if ( dateInfo == null || dateInfo.length != 3 ) {
            return false;
        }

        //year
        if ( dateInfo[0] <= 2017 || dateInfo[0] >= 2040 ) {
            return false;
        }

        //month
        if ( dateInfo[1] <= 0 || dateInfo[1] >= 13 ) {
            return false;
        }

        //day
        if ( dateInfo[2] <= 0 || dateInfo[2] >= 32 ) {
            return false;
        }

        return true;
    }

    /**
     * Runs once from the constructor and appends. If a newer default was chosen, it writes that
     * list back so the next start reads the newer version from file.
     */
    private void load() {

        try {

            JSONObject jsonList = loadList();

            if (jsonList != null) {

                this.version = jsonList.optInt("version", this.version);

                JSONArray puzzleArray = jsonList.getJSONArray("dailyPuzzles");

                if(puzzleArray != null) {

                    for (int i = 0; i < puzzleArray.length(); i++) {

                        DailyPuzzle puzzle = DailyPuzzle.fromJson(puzzleArray.getJSONObject(i));

                        if( puzzle != null) {

                            //calculate min max here....
                            if (this.minTime == 0) {
                                this.minTime = puzzle.getTimeMillis();
                            } else {
                                this.minTime = Math.min(this.minTime, puzzle.getTimeMillis());
                            }
                            if (this.maxTime == 0) {
                                this.maxTime = puzzle.getTimeMillis();
                            } else {
                                this.maxTime = Math.max(this.maxTime, puzzle.getTimeMillis());
                            }

                            this.puzzles.add(puzzle);
                        }
                    }
                }

                //a newer default list replaced the stored one
                if(updatePending) {
                    //if the need is there update the file list.
                    save();
                }
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    private JSONObject loadDebugList() {

        JSONObject jsonList = null;

        try {

            jsonList = readList(this.debugListPath, false);

            if (jsonList != null) {
                //write debug list to file...
                AppUtility.deleteFileOrFolder(this.filePath);
                AppUtility.writeTextFile(this.filePath, AppUtility.encryptData("<LIST_ENCRYPTION_KEY>", jsonList.toString()));
            }

        } catch (Exception ex) {
            AppUtility.logException(ex);
            jsonList = null;
        }

        return jsonList;
    }

    private JSONObject loadDefaultList() {

        JSONObject jsonList = null;

        try {
            // The stored file is deleted before the default is read, so a failed default read
            // leaves no list at all.
            AppUtility.deleteFileOrFolder(this.filePath);

            jsonList = readList(this.defaultListPath, true);

            if (jsonList != null) {

                //re-save the default list (validation is done in readList(..))
                AppUtility.writeTextFile(this.filePath, AppUtility.encryptData("<LIST_ENCRYPTION_KEY>", jsonList.toString()));
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
            jsonList = null;
        }

        return jsonList;
    }

    private boolean save() {

        boolean ret = false;
        JSONObject jsonList = null;

        try {

            jsonList = buildJson();

            if (jsonList != null) {

                String stringJson = jsonList.toString();
                AppUtility.writeTextFile(this.filePath, AppUtility.encryptData("<LIST_ENCRYPTION_KEY>", stringJson));
                ret = true;
            }

        } catch (Exception ex) {
            AppUtility.logException(ex);
        }

        return ret;
    }

    private void scheduleRemoteUpdate(long puzzleTimeMillis) {

        try {

            //checks to see whether we need to update the list via remote

            //we only update via remote if we're within 30 days of the maxDate...otherwise if we're
            // in the past we don't care.........

            if ( puzzleTimeMillis > 0 && isValidDate(dateParts(puzzleTimeMillis)) && (this.maxTime - puzzleTimeMillis) < (long) 30 * 24 * 60 * 60 * 1000 ) {
                AppUtility.logInfo("DailyPuzzleList", "Must update daily list via remote!");
                //delay the remote fetch by 10 seconds.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        fetchRemote();
                    }
                },10000);
            }

        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Sets updatePending as a side effect, and load() reads it. Returns the default list only when
     * its version is strictly higher, else null.
     */
    private JSONObject checkForNewer(JSONObject existingList) {

        JSONObject newList = null;

        try {

            this.updatePending = false;

            newList = readList(this.defaultListPath, true);

            if (newList != null) {

                int oldVersion = existingList.getInt("version");
                int newVersion = newList.getInt("version");

                //compare oldVersion with newVersion
                if (newVersion > oldVersion) {
                    AppUtility.logInfo("DailyPuzzleList", "updateCurrentList -> old:" + oldVersion + " new:" + newVersion);
                    this.updatePending = true;
                    return newList;
                }
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }

        return null;
    }

    private synchronized void mergeRemote(JSONArray array) {

        try {

            if (array.length() > 0) {

                AppUtility.logDebug("DailyPuzzleList", "updateDailyPuzzleList array.length() = " + array.length());

                //loop through all the daily puzzles
                JSONObject jsonDailyPuzzle = null;
                DailyPuzzle dp = null;

                for (int i = 0; i < array.length(); i++) {
                    jsonDailyPuzzle = array.getJSONObject(i);
                    if (jsonDailyPuzzle != null) {
                        dp = DailyPuzzle.fromJson(jsonDailyPuzzle);
                        if (dp != null) {
                            // Dedupe uses DailyPuzzle.equals, that is same calendar day, so a
                            // remote puzzle for an existing day is dropped.
                            if (this.puzzles.contains(dp) == false) {
                                this.puzzles.add(dp);
                                this.maxTime = Math.max(this.maxTime, dp.getTimeMillis());
                            }
                        }
                    }
                }

                //re-save list (the save success / failure logic will happen internally)
                save();
            }

        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Builds the pager items for the resolved day. Today's puzzle comes first, then extra, mystery
     * and optional bonus from the same day in other years, then up to pagerTag older puzzles, then
     * an optional "old daily puzzles" entry. The cache is returned and stamped even when empty or
     * after an exception.
     */
    public synchronized ArrayList getDailyPuzzles(long puzzleTimeMillis, final int pagerTag, boolean toggleFirstOldDailyPuzzlesEntry) {

        //attempt to return from the cached - items without stress if possible
        try {

            // puzzleTimeMillis of -1 always bypasses the cache.
            if ( this.cachedPuzzles.size() > 0 && puzzleTimeMillis > 0 && this.cacheTime > 0 && ((new Date().getTime() - this.cacheTime) < (long) 5 * 60 * 1000)) {
                AppUtility.logInfo("DailyPuzzleList", "Using cached dailyPuzzles");
                return this.cachedPuzzles;
            }

            //clear old values...
            this.cachedPuzzles.clear();
            this.oldestPuzzles.clear();

            int[] dateParts = resolveDateParts(puzzleTimeMillis);

            //make sure they are a valid date!
            if (isValidDate(dateParts)) {

                long requestedMillis = toMillis(dateParts);

                //only dates inside the range of possible dates are handled.
                if ( requestedMillis >= this.minTime && requestedMillis <= this.maxTime ) {

                    ArrayList otherItemsOriginal = new ArrayList();
                    ArrayList thisYearItemsOriginal = new ArrayList();
                    DailyPuzzle thisYearOriginalPuzzle = null;

                    //sort puzzles list, newest first...
                    Collections.sort(this.puzzles, new Comparator<DailyPuzzle>() {
                        public int compare(DailyPuzzle puzzle1, DailyPuzzle puzzle2) {
                            long gt = puzzle1.getTimeMillis() - puzzle2.getTimeMillis();
                            return gt > 0 ? -1 : (gt == 0 ? 0 : 1);
                        }
                    });

                    for(DailyPuzzle puzzle: (ArrayList<DailyPuzzle>) this.puzzles) {

                        //first check if the month and day of the current puzzle match those of requested one.
                        if(puzzle.matchesMonthDay(dateParts)) {

                            //now check if this puzzle matches the year, month and day of the current date
                            if (thisYearOriginalPuzzle == null && puzzle.matchesDate(dateParts)) {
                                thisYearOriginalPuzzle = puzzle;
                            } else {
                                //same month and day in another year
                                thisYearItemsOriginal.add(puzzle);
                            }

                        } else if(thisYearOriginalPuzzle != null && otherItemsOriginal.size() < pagerTag ) {

                            //if date doesn't match month and we have matched the current dd/mm/yyyy at some point, then we take it
                            if (puzzle.matchesDate(dateParts(puzzle.getTimeMillis()))) {
                                otherItemsOriginal.add(puzzle);
                            }
                        }
                    }

                    //POSSIBLE EDGE CASE
                    //here we may have matched nothing....this is an edge case of sorts.
                    if (thisYearOriginalPuzzle == null) {
                        // nextInt(size - 1) never picks the last (oldest) puzzle and throws if
                        // only one puzzle exists; the catch then returns a partial list.
                        int index = new SecureRandom().nextInt(puzzles.size() - 1);
                        thisYearOriginalPuzzle = (DailyPuzzle) puzzles.get(index);
                    }

                    //another potential edge case
                    //if we didn't match anything apart from this year...let's add two random puzzles for the other two pages
                    while (thisYearItemsOriginal.size() < 2) {
                        int index = new SecureRandom().nextInt(puzzles.size() - 1);
                        DailyPuzzle puzz = (DailyPuzzle) puzzles.get(index);
                        thisYearItemsOriginal.add(puzz);
                    }

                    //make sure thisYearItemsOriginal sorted by date increasing - ie earliest years first!
                    Collections.sort(thisYearItemsOriginal, new Comparator<DailyPuzzle>() {
                        public int compare(DailyPuzzle puzzle1, DailyPuzzle puzzle2) {
                            long gt = puzzle1.getTimeMillis() - puzzle2.getTimeMillis();
                            return gt > 0 ? 1 : (gt == 0 ? 0 : -1);
                        }
                    });

                    DailyPuzzle levelPuzzle = null;
                    DailyPuzzle extraPuzzle = null;
                    DailyPuzzle dangerPuzzle = null;
                    DailyPuzzle bonusPuzzle = null;

                    //POSSIBLE EDGE CASE
                    //if we have more than 2 puzzles, extra, danger and bonus are taken from the puzzles
                    // without entitlement flag 30; missing extra / danger fall back to the first two.
                    if ( thisYearItemsOriginal.size() > 2 ) {

                        for (int j = 0; j < thisYearItemsOriginal.size(); j++) {

                            DailyPuzzle dailyPuzzle = (DailyPuzzle) thisYearItemsOriginal.get(j);

                            if (extraPuzzle != null && dangerPuzzle != null && bonusPuzzle != null) {
                                break;
                            }

                            StoreItem si = dailyPuzzle.getPuzzleItem();
                            if (si.hasEntitlementFlag(30)) {
                                continue;
                            }
                            if (extraPuzzle == null) {
                                extraPuzzle = dailyPuzzle;
                                continue;
                            }
                            if (dangerPuzzle == null) {
                                dangerPuzzle = dailyPuzzle;
                                continue;
                            }
                            if (bonusPuzzle != null) {
                                break;
                            }
                            bonusPuzzle = dailyPuzzle;
                        }

                        //take first two items...first if no extra, and second if no danger specified yet.
                        if (extraPuzzle == null) {
                            extraPuzzle = (DailyPuzzle) thisYearItemsOriginal.get(0);
                        }
                        if (dangerPuzzle == null) {
                            dangerPuzzle = (DailyPuzzle) thisYearItemsOriginal.get(1);
                            // If the fallback gives danger the same uuid as extra, danger falls
                            // back to index 0.
                            if (dangerPuzzle != null && extraPuzzle != null && extraPuzzle.getPuzzleItem().getUuid().equalsIgnoreCase(dangerPuzzle.getPuzzleItem().getUuid())) {
                                dangerPuzzle = (DailyPuzzle) thisYearItemsOriginal.get(0);
                            }
                        }

                    } else {
                        extraPuzzle = (DailyPuzzle) thisYearItemsOriginal.get(0);
                        dangerPuzzle = (DailyPuzzle) thisYearItemsOriginal.get(1);
                        bonusPuzzle = null;
                    }

                    StoreItem levelItem = null;
                    StoreItem extraItem = null;
                    StoreItem dangerItem = null;
                    StoreItem bonusItem = null;

                    boolean isPrem = (PuzzleListDatabase.hasInstance() && PuzzleListDatabase.getInstance().hasPendingSync());
                    // Users whose usage counter is under the ad version are treated as premium, so
                    // no videos are shown to them.
                    if ( isPrem == false && SettingManager.getInstance(this.context).getInt("appUsageCounter", 0) < AdManager.getAdVersion() ) {
                        isPrem = true;
                    }

                    boolean videoAll = SettingManager.getInstance(context).getBoolean("forceVideosOnAllDailyPuzzles",false);
                    boolean videoOlder = SettingManager.getInstance(context).getBoolean("forceVideosOnOlderDailyPuzzles",false);

                    //thisYearOriginalPuzzle = DailyPuzzle with dailyItem that is todays puzzle
                    if (thisYearOriginalPuzzle != null) {

                        levelPuzzle = thisYearOriginalPuzzle;
                        levelItem = levelPuzzle.getPuzzleItem();
                        levelItem.setBadge("NEW");
                        levelItem.setDataTag("NEW");
                        if(videoAll) {
                            levelItem.setPlayVideo(!isPrem, false);
                        }
                        if (cachedPuzzles.contains(levelItem) == false) {
                            cachedPuzzles.add(levelItem);
                        }
                    }

                    //extra puzzle...
                    if (extraPuzzle != null) {
                        extraItem = extraPuzzle.getPuzzleItem();
                        extraItem.setBadge("extra_badge");
                        extraItem.setDataTag("EXTRA");
                        extraItem.setPlayVideo(!isPrem, false);
                        extraItem.setLimitHistory(true);
                        if (cachedPuzzles.contains(extraItem) == false) {
                            cachedPuzzles.add(extraItem);
                        }
                    }

                    //danger puzzle...
                    if (dangerPuzzle != null) {
                        dangerItem = dangerPuzzle.getPuzzleItem();
                        dangerItem.setBadge("mystery_badge");
                        dangerItem.setDataTag("MYSTERY");
                        dangerItem.setPlayVideo(!isPrem, false);
                        dangerItem.setLimitHistory(true);
                        dangerItem.setMystery(true);
                        if (cachedPuzzles.contains(dangerItem) == false) {
                            cachedPuzzles.add(dangerItem);
                        }
                    }

                    //bonus puzzle...only if extra and danger are not null and the bonus is allowed
                    if (bonusPuzzle != null && extraPuzzle != null && dangerPuzzle != null && SettingManager.getInstance(this.context).getBoolean("allowDailyBonusPuzzle", false)) {
                        bonusItem = bonusPuzzle.getPuzzleItem();
                        bonusItem.setBadge("bonus_badge");
                        bonusItem.setDataTag("BONUS");
                        bonusItem.setPlayVideo(!isPrem,false);
                        bonusItem.setLimitHistory(true);
                        //these are dependants of the item above ^^^
                        bonusItem.addDependantUuids(extraItem.getUuid(),dangerItem.getUuid());

                        if (cachedPuzzles.contains(bonusItem) == false) {
                            cachedPuzzles.add(bonusItem);
                        }
                    }

                    //otherItemsOriginal
                    for (DailyPuzzle puz: (ArrayList<DailyPuzzle>) otherItemsOriginal) {
                        SimpleDateFormat format = new SimpleDateFormat("dd MMM", Locale.getDefault());
                        String dateRet = format.format(puz.getTimeMillis());
                        puz.getPuzzleItem().setBadge(dateRet);
                        puz.getPuzzleItem().setDataTag("OLDER");
                        if(videoOlder || videoAll) {
                            puz.getPuzzleItem().setPlayVideo(!isPrem, false);
                        }
                        if (cachedPuzzles.contains(puz.getPuzzleItem()) == false) {
                            cachedPuzzles.add(puz.getPuzzleItem());
                        }
                    }

                    if (toggleFirstOldDailyPuzzlesEntry == true) {
                        // Fixed pseudo-item whose callToAction opens the old daily puzzles screen;
                        // it is added even if already present.
                        String jsonItem = "{\"uuid\":\"41D3C2EB-3836-4125-B156-3D49B13D1D60\",\"name\":\"\",\"nameVisibility\":false,\"assetImage\":\"\",\"hidePrice\":true,\"callToAction\":\"oldDailyPuzzles\",\"subItems\":[]}";
                        StoreItem oldDailyPuzzlesEntry = StoreItem.fromJson(new JSONObject(jsonItem));
                        cachedPuzzles.add(oldDailyPuzzlesEntry);
                    }
                }
            }

        } catch (Exception ex) {
            AppUtility.logException(ex);
        }

        //this will return the list of dailyPuzzles with updated badges.
        scheduleRemoteUpdate(puzzleTimeMillis);
        // Stamping after a miss means a failed build is still served for 5 minutes when the time
        // is positive.
        this.cacheTime = new Date().getTime();
        return this.cachedPuzzles;
    }

    /**
     * Returns puzzles listed after originalItem in the current sort order, up to maxOutputCount.
     * The result is memoised until getDailyPuzzles clears it. StoreItems are shared with the daily
     * list, so badges set here overwrite theirs.
     */
    public ArrayList getOlderPuzzles(StoreItem originalItem, int maxOutputCount, boolean hideRandomBy50, boolean hideContext) {

        //this function returns the puzzles available older than the one corresponding to given input StoreItem.

        try {

            if (this.oldestPuzzles.size() > 0) {
                return this.oldestPuzzles;
            }

            boolean isPrem = (PuzzleListDatabase.hasInstance() && PuzzleListDatabase.getInstance().hasPendingSync());
            int usage = SettingManager.getInstance(this.context).getInt("appUsageCounter", 0);
            if ( isPrem == false && usage < AdManager.getAdVersion()) {
                isPrem = true;
            }

            boolean first = false;
            String originUuid = originalItem.getUuid();
            DailyPuzzle sp = null;
            StoreItem si = null;

            for (int j = 0; j < this.puzzles.size(); j++) {

                sp = (DailyPuzzle) this.puzzles.get(j);

                if (first == false) {
                    if (sp.getPuzzleItem().getUuid().equalsIgnoreCase(originUuid)) {
                        first = true;
                    }
                } else {
                    if (this.oldestPuzzles.size() < maxOutputCount) {
                        si = sp.getPuzzleItem();
                        SimpleDateFormat format = new SimpleDateFormat("dd MMM", Locale.getDefault());
                        String dateRet = format.format(sp.getTimeMillis());
                        si.setBadge(dateRet);
                        si.setDataTag("OLDEST");
                        if (isPrem == false) {
                            //then display thumbnail video...
                            if (hideRandomBy50) {
                                boolean rand = new SecureRandom().nextBoolean();
                                si.setPlayVideo(rand,rand);
                                si.setPriceShown(rand);
                            } else {
                                si.setPlayVideo(hideContext, hideContext);
                                si.setPriceShown(hideContext);
                            }
                        } else {
                            si.setPlayVideo(false,false);
                            si.setPriceShown(false);
                        }
                        this.oldestPuzzles.add(si);
                    } else {
                        break;
                    }
                }
            }

            // Fallback for new users (usage under 5) when the origin was not found and nothing is
            // cached. It uses pagerTag 106, which fills up to 106 older items.
            if ( first == false && this.cachedPuzzles.size() == 0 && usage < 5 ) {
                //merge the cachedPuzzles...
                ArrayList mergeList = getDailyPuzzles(new Date().getTime(), 106, false);
                if (mergeList.size() > 0) {
                    this.oldestPuzzles.addAll(mergeList);
                }
            }

        } catch (Exception e) {
            AppUtility.logException(e);
        }

        return this.oldestPuzzles;
    }
}
