/*
 * Keeps the player's completed-puzzle records grouped into one PuzzleProgress per puzzle uuid,
 * matched without regard to case, and answers queries over the CompletedPuzzle entries inside
 * them. New results enter through addResult or addPuzzle, which either start a new group or hand
 * the record to the matching one. Server sync is driven by serverTimestamp: getPendingPuzzles
 * exports entries still at 0, and mergeFromJson adds the puzzles the server sends back, then
 * stamps every older entry with the response's timestamp so it stops being pending.
 * lastServerTimestamp caches the highest timestamp seen, with -1 meaning it has not been worked
 * out yet.
 */
package app.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.AppUtility;

public class CompletedPuzzleStore
{
    /**
     * Raw list of PuzzleProgress; every loop in this class casts its elements to that type.
     */
    private List puzzleHistories;
    /**
     * -1 means unknown; both constructors and clear set it, and getLatestTimestamp recomputes it
     * in that case.
     */
    private long lastServerTimestamp;

    /**
     * For each non-empty uuid, the first matching group is added once, in input order; a uuid
     * listed twice yields its group twice. The result is null rather than an empty list when the
     * input is empty or nothing matches.
     */
    private List findPuzzles(List puzzleUuids)
    {
        List puzzles = null;
        if (puzzleUuids != null && puzzleUuids.size() > 0)
        {
            for (Iterator iUuid = puzzleUuids.iterator(); iUuid.hasNext(); )
            {
                String puzzleUuid = (String)iUuid.next();
                if (puzzleUuid != null && puzzleUuid.length() > 0)
                {
                    for (Iterator iHistory = puzzleHistories.iterator(); iHistory.hasNext(); )
                    {
                        PuzzleProgress puzzleProgress = (PuzzleProgress)iHistory.next();
                        if (puzzleProgress.getPuzzleUuid().equalsIgnoreCase(puzzleUuid))
                        {
                            if (puzzles == null)
                                puzzles = new ArrayList();
                            puzzles.add(puzzleProgress);
                            break;
                        }
                    }
                }
            }
        }
        return puzzles;
    }

    /**
     * Linear scan that ignores case; it returns null for a null or empty uuid as well as for no
     * match.
     */
    private PuzzleProgress findHistory(String puzzleUuid)
    {
        if (puzzleUuid != null && puzzleUuid.length() > 0)
        {
            for (Iterator i = puzzleHistories.iterator(); i.hasNext();)
            {
                PuzzleProgress puzzleProgress = (PuzzleProgress)i.next();
                if (puzzleProgress.getPuzzleUuid().equalsIgnoreCase(puzzleUuid))
                {
                    return puzzleProgress;
                }
            }
        }
        return null;
    }

    public void addResult(String puzzleUuid, int coins, int stars, String metadata, int pieceCount, boolean rotating, long duration)
    {
        try
        {
            // Results with no coins, no duration or no uuid are dropped silently, e.g. a run with
            // 0 coins is never recorded.
            if (coins > 0 && duration > 0 && puzzleUuid != null && puzzleUuid.length() > 0)
            {
                PuzzleProgress puzzleProgress = findHistory(puzzleUuid);
                if (puzzleProgress == null)
                    puzzleHistories.add(new PuzzleProgress(puzzleUuid, coins, stars, metadata, pieceCount, rotating, duration));
                else
                    puzzleProgress.addRecord(puzzleUuid, coins, stars, metadata, pieceCount, rotating, duration);
            }
        }
        catch (Exception ex)
        {
            AppUtility.logException(ex);
        }
    }

    public void addPuzzle(CompletedPuzzle puzzle)
    {
        try
        {
            // Unlike addResult, this makes no coin or duration check, so server copies with zero
            // duration are stored too.
            if (puzzle != null && puzzle.getPuzzleUuid().length() > 0)
            {
                PuzzleProgress puzzleProgress = findHistory(puzzle.getPuzzleUuid());
                if (puzzleProgress == null)
                    puzzleHistories.add(new PuzzleProgress(puzzle));
                else
                    puzzleProgress.addHistoryItem(puzzle);
            }
        }
        catch (Exception ex)
        {
            AppUtility.logException(ex);
        }
    }

    public void clear()
    {
        // Reset to -1 so the next getLatestTimestamp rescans instead of keeping a timestamp from
        // the cleared data.
        lastServerTimestamp = -1;
        puzzleHistories.clear();
    }

    public List getAllPuzzles()
    {
        List sortedPuzzles = new ArrayList();

        // collect all puzzles
        for (Iterator i = puzzleHistories.iterator(); i.hasNext();)
        {
            PuzzleProgress puzzleProgress = (PuzzleProgress)i.next();
            for (Iterator iPuzzle = puzzleProgress.getHistory().iterator(); iPuzzle.hasNext();)
            {
                CompletedPuzzle puzzle = (CompletedPuzzle)iPuzzle.next();
                // Zero-duration entries stay in the store but are left out here, so this list can
                // be shorter than the store's contents.
                if (puzzle.getDuration() > 0) // filter out puzzles with no duration
                    sortedPuzzles.add(puzzle);
            }
        }

        // sort on date
        Collections.sort(sortedPuzzles, new Comparator<CompletedPuzzle>()
        {
            @Override
            public int compare(CompletedPuzzle lhs, CompletedPuzzle rhs)
            {
                // newest first
                int compareResult = 0;
                // Sorts by completedDateTime, newest first, e.g. times 300, 100, 200 come out as
                // 300, 200, 100. Equal times keep their relative order because Collections.sort is
                // stable.
                if (lhs.getCompletedDateTime() < rhs.getCompletedDateTime())
                    compareResult = 1;
                else if (lhs.getCompletedDateTime() > rhs.getCompletedDateTime())
                    compareResult = -1;
                else
                    compareResult = 0;

                return compareResult;
            }
        });

        return sortedPuzzles;
    }

    public List getPuzzlesSince(long startDateTime)
    {
        List result = new ArrayList();

        long currTime = new Date().getTime();
        // A negative start, or one later than the current time in milliseconds, yields an empty
        // list. Entries dated after now are also excluded. Unlike getAllPuzzles, zero-duration
        // entries are included and the result is not sorted.
        if (startDateTime >= 0 && startDateTime <= currTime)
        {
            for (Iterator i = puzzleHistories.iterator(); i.hasNext();)
            {
                PuzzleProgress puzzleProgress = (PuzzleProgress)i.next();
                for (Iterator iPuzzle = puzzleProgress.getHistory().iterator(); iPuzzle.hasNext();)
                {
                    CompletedPuzzle puzzle = (CompletedPuzzle)iPuzzle.next();
                    if (puzzle.getCompletedDateTime() >= startDateTime && puzzle.getCompletedDateTime() <= currTime)
                    {
                        result.add(puzzle);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Writes one element per group through PuzzleProgress.toJson and skips null results. The array
     * is not wrapped in the "completedPuzzles" object that the JSON constructor expects, so a
     * caller must wrap it to read it back.
     */
    public JSONArray toJson()
    {
        JSONArray historiesJson = new JSONArray();
        try
        {
            for (Iterator i = puzzleHistories.iterator(); i.hasNext(); )
            {
                PuzzleProgress puzzleProgress = (PuzzleProgress)i.next();
                JSONObject progressJson = puzzleProgress.toJson();
                if (progressJson != null)
                    historiesJson.put(progressJson);
            }
        }
        catch (Exception ex)
        {
            AppUtility.logException(ex);
        }
        return historiesJson;
    }

    public long getLatestTimestamp()
    {
        // The scan runs only after construction or clear. It finds the highest serverTimestamp
        // over all entries, which is 0 when every entry is still pending. After that,
        // mergeFromJson and getPendingPuzzles raise the cached value directly.
        if (lastServerTimestamp == -1)
        {
            try
            {
                for (Iterator i = puzzleHistories.iterator(); i.hasNext(); )
                {
                    PuzzleProgress puzzleProgress = (PuzzleProgress)i.next();
                    for (Iterator iPuzzle = puzzleProgress.getHistory().iterator(); iPuzzle.hasNext(); )
                    {
                        CompletedPuzzle puzzle = (CompletedPuzzle)iPuzzle.next();
                        if (puzzle.getServerTimestamp() > lastServerTimestamp)
                            lastServerTimestamp = puzzle.getServerTimestamp();
                    }
                }
                // An empty store leaves -1 here; turning it into 0 means the scan is not repeated
                // on the next call.
                lastServerTimestamp = lastServerTimestamp != -1 ? lastServerTimestamp : 0;
            }
            catch (Exception ex)
            {
                AppUtility.logException(ex);
            }
        }
        return lastServerTimestamp;
    }

    public int getHistoryCount()
    {
        return puzzleHistories != null ? puzzleHistories.size() : 0;
    }

    public PuzzleProgress getHistory(String puzzleUuid)
    {
        return findHistory(puzzleUuid);
    }

    public List findPuzzlesByUuid(List puzzleUuids)
    {
        return findPuzzles(puzzleUuids);
    }

    public JSONArray getPendingPuzzles()
    {
        JSONArray pendingPuzzles = new JSONArray();
        try
        {
            for (Iterator i = puzzleHistories.iterator(); i.hasNext(); )
            {
                PuzzleProgress puzzleProgress = (PuzzleProgress)i.next();
                for (Iterator iPuzzle = puzzleProgress.getHistory().iterator(); iPuzzle.hasNext(); )
                {
                    CompletedPuzzle puzzle = (CompletedPuzzle)iPuzzle.next();
                    // Zero marks a record the server has not stamped yet, so its JSON goes into
                    // the returned array.
                    if (puzzle.getServerTimestamp() == 0) // not yet pushed
                    {
                        JSONObject puzzleJson = puzzle.toJson();
                        if (puzzleJson != null)
                            pendingPuzzles.put(puzzleJson); // add pushable puzzle
                    }
                    else if (puzzle.getServerTimestamp() > lastServerTimestamp) // already pushed, update latest timestamp
                        lastServerTimestamp = puzzle.getServerTimestamp();
                }
            }
        }
        catch (Exception ex)
        {
            AppUtility.logException(ex);
        }

        return pendingPuzzles;
    }

    public void mergeFromJson(JSONObject jsonResponse)
    {
        try
        {
            // Incoming puzzles are added first, so the stamping loop below marks them as well.
            if (jsonResponse != null && jsonResponse.has("completedPuzzles"))
            {
                JSONArray puzzlesArray = jsonResponse.optJSONArray("completedPuzzles");
                for (int i = 0; i < puzzlesArray.length(); i++)
                {
                    if (puzzlesArray.get(i) instanceof JSONObject)
                    {
                        JSONObject puzzleJson = puzzlesArray.getJSONObject(i);
                        CompletedPuzzle puzzle = new CompletedPuzzle(puzzleJson);
                        // Goes through addPuzzle, so server records are grouped by uuid the same
                        // way as local ones.
                        addPuzzle(puzzle);
                    }
                }
            }

            if (jsonResponse != null && jsonResponse.has("serverTimestamp"))
            {
                long serverTimestamp = jsonResponse.optLong("serverTimestamp", 0);
                // Every entry older than the response stamp is moved up to it, including local
                // entries still at 0. Afterwards getPendingPuzzles returns nothing until new
                // results arrive. With a response stamp of 500, entries at 0 and 420 become 500,
                // while one at 600 stays.
                if (serverTimestamp > 0)
                {
                    for (Iterator i = puzzleHistories.iterator(); i.hasNext(); )
                    {
                        PuzzleProgress puzzleProgress = (PuzzleProgress)i.next();
                        for (Iterator iPuzzle = puzzleProgress.getHistory().iterator(); iPuzzle.hasNext(); )
                        {
                            CompletedPuzzle puzzle = (CompletedPuzzle)iPuzzle.next();
                            if (puzzle.getServerTimestamp() < serverTimestamp)
                                puzzle.setServerTimestamp(serverTimestamp);
                        }
                    }

                    // update local server timestamp
                    if (serverTimestamp > lastServerTimestamp)
                        lastServerTimestamp = serverTimestamp;
                }
            }
        }
        catch (Exception ex)
        {
            AppUtility.logException(ex);
        }
    }

    public CompletedPuzzleStore()
    {
        puzzleHistories = new ArrayList();
        lastServerTimestamp = -1;
    }

    /**
     * Expects an object whose "completedPuzzles" array holds one PuzzleProgress JSON per element.
     * Elements that are not objects are skipped. A parse failure is logged and keeps the groups
     * read before it.
     */
    public CompletedPuzzleStore(JSONObject storeJson)
    {
        puzzleHistories = new ArrayList();
        lastServerTimestamp = -1;

        if (storeJson != null)
        {
            try
            {
                if (storeJson.has("completedPuzzles"))
                {
                    JSONArray puzzlesArray = storeJson.optJSONArray("completedPuzzles");
                    if (puzzlesArray != null && puzzlesArray.length() > 0)
                    {
                        for (int i = 0; i < puzzlesArray.length(); i++)
                        {
                            if (puzzlesArray.get(i) instanceof JSONObject)
                            {
                                JSONObject puzzleJson = puzzlesArray.getJSONObject(i);
                                puzzleHistories.add(new PuzzleProgress(puzzleJson));
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                AppUtility.logException(ex);
            }
        }
    }
}
