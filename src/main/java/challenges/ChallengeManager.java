package challenges;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.challenges.CompletionChallenge;
import app.challenges.DurationChallenge;
import app.data.PuzzleListDatabase;
import app.util.AppUtility;

/**
 * Holds the five difficulty challenges (Beginner, Intermediate, Advance, Professional, Master)
 * and counts the player's completed puzzles against them. The counts come from the puzzle list
 * database: completions since the challenge window start, which is never before the last claimed
 * achievement.
 */
public class ChallengeManager {

    private static final long DAY = 86400000L;
    private static final long HOUR = 3600000L;
    private static final long MINUTE = 60000L;

    /**
     * Holds the application context, so no activity is kept alive.
     */
    private static ChallengeManager instance;

    private final Context context;
    /**
     * Insertion order runs from Beginner to Master, which getCurrentDifficulty relies on.
     */
    private final Map<String, Challenge> challenges = new LinkedHashMap<>();
    private boolean ready = false;

    private ChallengeManager(Context context) {
        this.context = context;
    }

    public static ChallengeManager getInstance(Context context) {
        if (instance == null) {
            instance = new ChallengeManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * True once the challenges are counted; refresh counts them again from the current data.
     * Without an open puzzle list database nothing can be counted.
     */
    public boolean isReady(boolean refresh) {
        if (refresh || !ready) {
            refresh();
        }
        return ready;
    }

    /**
     * The highest difficulty whose challenge can be claimed now, or "" when none can.
     */
    public String getCurrentDifficulty() {
        String result = "";
        if (isReady(false)) {
            // The last match wins, so the hardest claimable difficulty is returned.
            for (Challenge challenge : challenges.values()) {
                if (challenge.isRecommended()) {
                    result = challenge.getDifficulty();
                }
            }
        }
        return result;
    }

    /**
     * Checks that the challenge of this difficulty is still met, counting again when refresh is
     * set (after a server sync the last achievement time may have moved).
     */
    public boolean isChallengeValid(String difficulty, boolean refresh) {
        Challenge challenge = find(difficulty, refresh);
        return challenge != null && challenge.isRecommended();
    }

    public Challenge find(String difficulty, boolean refresh) {
        if (difficulty != null && isReady(refresh)) {
            for (Challenge challenge : challenges.values()) {
                if (challenge.getDifficulty().equalsIgnoreCase(difficulty)) {
                    return challenge;
                }
            }
        }
        return null;
    }

    public List findCompletions(String difficulty, boolean refresh) {
        Challenge challenge = find(difficulty, refresh);
        return challenge != null ? challenge.getCompletionHistory() : new ArrayList();
    }

    private void refresh() {
        try {
            // ready stays false, so the next isReady call tries again.
            if (!PuzzleListDatabase.hasInstance()) {
                ready = false;
                return;
            }
            PuzzleListDatabase pld = PuzzleListDatabase.getInstance();
            // Built once and reused; each refresh only updates the counts.
            if (challenges.size() == 0) {
                buildChallenges();
            }
            long now = new Date().getTime();
            // getTotalPlayTime returns the time of the last claimed achievement
            long lastAchievementTime = pld.getTotalPlayTime();
            for (Challenge challenge : challenges.values()) {
                // The +1 leaves out a completion at exactly the claim time. For example, after a
                // claim an hour ago, Beginner starts 1 ms after the claim instead of 259200000 ms
                // before now.
                long startTime = Math.max(lastAchievementTime + 1, now - challenge.getWindowMillis());
                // Every challenge in one refresh shares the same now.
                challenge.update(pld.getPuzzlesSince(startTime), startTime, now);
            }
            ready = true;
        } catch (Exception e) {
            AppUtility.logException(e);
            // Left false, so the next isReady call counts again.
            ready = false;
        }
    }

    /**
     * Piece counts follow the cuts: 35 (7x5), 70 (10x7), 90 (10x9), 140 (14x10), 266 (19x14),
     * 450 (25x18). The rewards follow the celebration tiers of ChallengeVerifier.
     */
    private void buildChallenges() {
        List<app.challenges.Challenge> rules = new ArrayList<>();
        rules.add(new CompletionChallenge(context, 1, 3, 35, "greaterOrEqual", false));
        rules.add(new CompletionChallenge(context, 2, 1, 70, "greaterOrEqual", false));
        add(new Challenge("Beginner", 150, DAY, 3, rules));

        rules = new ArrayList<>();
        rules.add(new CompletionChallenge(context, 1, 4, 70, "greaterOrEqual", false));
        rules.add(new CompletionChallenge(context, 2, 2, 70, "greaterOrEqual", true));
        rules.add(new DurationChallenge(context, 3, MINUTE, 30, 1, 70, "greaterOrEqual", false));
        add(new Challenge("Intermediate", 250, DAY, 3, rules));

        rules = new ArrayList<>();
        rules.add(new CompletionChallenge(context, 1, 4, 140, "greaterOrEqual", false));
        rules.add(new CompletionChallenge(context, 2, 2, 90, "greaterOrEqual", true));
        rules.add(new DurationChallenge(context, 3, HOUR, 1, 2, 90, "greaterOrEqual", false));
        // Two days, 172800000 ms, the same as Professional.
        add(new Challenge("Advance", 500, DAY, 2, rules));

        rules = new ArrayList<>();
        rules.add(new CompletionChallenge(context, 1, 3, 266, "greaterOrEqual", false));
        rules.add(new CompletionChallenge(context, 2, 3, 140, "greaterOrEqual", true));
        rules.add(new DurationChallenge(context, 3, HOUR, 1, 2, 140, "greaterOrEqual", true));
        add(new Challenge("Professional", 750, DAY, 2, rules));

        rules = new ArrayList<>();
        rules.add(new CompletionChallenge(context, 1, 2, 450, "greaterOrEqual", false));
        rules.add(new CompletionChallenge(context, 2, 2, 266, "greaterOrEqual", true));
        rules.add(new DurationChallenge(context, 3, HOUR, 2, 1, 450, "greaterOrEqual", true));
        // Counted in hours: 24 * 3600000 = 86400000 ms, a single day.
        add(new Challenge("Master", 1000, HOUR, 24, rules));
    }

    private void add(Challenge challenge) {
        // Keyed by the difficulty name. A repeated name would replace the earlier challenge but
        // keep its place in the order.
        challenges.put(challenge.getDifficulty(), challenge);
    }
}
