package challenges;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tek.games.net.jigsawpuzzle.R;

/**
 * The challenge of one difficulty: a set of rules (CompletionChallenge / DurationChallenge) that
 * must all be met by the puzzles completed inside a time window, and the coins paid when it is
 * claimed. The window runs back from now over a number of days or hours, but never before the
 * last claimed achievement, so a claim starts every challenge again.
 */
public class Challenge {

    private final String difficulty;
    private final int rewardCoins;
    /**
     * Milliseconds per window unit.
     */
    private final long timeMarker;
    private final int windowLength;
    /**
     * Fully qualified because the rule type shares this class's simple name.
     */
    private final List<app.challenges.Challenge> rules;

    private long startTime = 0;
    private long endTime = 0;
    /**
     * Empty until the first update.
     */
    private List completions = new ArrayList();

    /**
     * @param timeMarker   the unit of the window in ms: 86400000 (days) or 3600000 (hours)
     * @param windowLength the length of the window in those units
     */
    Challenge(String difficulty, int rewardCoins, long timeMarker, int windowLength, List<app.challenges.Challenge> rules) {
        this.difficulty = difficulty;
        this.rewardCoins = rewardCoins;
        this.timeMarker = timeMarker;
        this.windowLength = windowLength;
        this.rules = rules;
    }

    final long getWindowMillis() {
        // Computed in long, for example 86400000 * 3 = 259200000 ms for three days, and 3600000 *
        // 24 = 86400000 ms for Master.
        return timeMarker * windowLength;
    }

    /**
     * Counts the given completions (those since startTime) against every rule.
     */
    final void update(List completions, long startTime, long endTime) {
        // A null list becomes empty, so getItems never returns null.
        this.completions = completions != null ? completions : new ArrayList();
        this.startTime = startTime;
        this.endTime = endTime;
        for (app.challenges.Challenge rule : rules) {
            // Every rule gets the same unit, length and completion list.
            rule.update(timeMarker, windowLength, this.completions);
        }
    }

    /**
     * True when every rule is met, so the reward can be claimed.
     */
    public boolean isRecommended() {
        // A challenge without rules is never claimable.
        if (rules.size() == 0) {
            return false;
        }
        for (app.challenges.Challenge rule : rules) {
            if (!rule.isCompleted()) {
                return false;
            }
        }
        return true;
    }

    public String getDifficulty() {
        return difficulty;
    }

    public int getRewardCoins() {
        return rewardCoins;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * The name of the difficulty, as shown on its tab.
     */
    public String getTitle(Context context, String id) {
        // Matches the id argument, not this challenge's difficulty. Any unmatched id, "Beginner"
        // included, gets the beginner title.
        int resId = R.string.challenge_difficulty_beginner;
        if (id.equalsIgnoreCase("Intermediate")) {
            resId = R.string.challenge_difficulty_intermediate;
        } else if (id.equalsIgnoreCase("Advance")) {
            resId = R.string.challenge_difficulty_advance;
        } else if (id.equalsIgnoreCase("Professional")) {
            resId = R.string.challenge_difficulty_professional;
        } else if (id.equalsIgnoreCase("Master")) {
            resId = R.string.challenge_difficulty_master;
        }
        return context.getResources().getString(resId);
    }

    /**
     * The rules, one HTML line each, in the form "1) ..." built by the rules themselves.
     */
    public String getDescription() {
        String description = "";
        for (app.challenges.Challenge rule : rules) {
            // Hidden rules are left out of the text but still count in isRecommended.
            if (rule.getVisibility()) {
                if (description.length() > 0) {
                    description += "<br />";
                }
                description += rule.getDescription() + " (" + rule.getCompletedCount() + "/" + rule.getRequiredCount() + ")";
            }
        }
        return description;
    }

    /**
     * A coin stack sized to the reward.
     */
    public int getIconResId() {
        // With the current rewards: 750 and 1000 get three stacks, 500 gets two, and 150 and 250
        // get one.
        if (rewardCoins >= 750) {
            return R.drawable.ic_three_coin_stacks_alt_48dp;
        } else if (rewardCoins >= 300) {
            return R.drawable.ic_two_coin_stacks_alt_48dp;
        }
        return R.drawable.ic_one_coin_stacks_alt_48dp;
    }

    /**
     * The completions counted for this challenge, the newest window only.
     */
    public List getItems() {
        // The list held by this challenge itself, shared with getCompletionHistory.
        return completions;
    }

    public List getCompletionHistory() {
        return completions;
    }

    public String getRewardText(Context context) {
        return "+" + rewardCoins;
    }

    public String getRecommendedText(Context context) {
        return context.getResources().getString(R.string.collect_xx_coins).replace("XX", String.valueOf(rewardCoins));
    }

    /**
     * The window the completions are counted in, from its start to now.
     */
    public String getStartFromText(Context context) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault());
        // Both ends use the device locale. They show the epoch before the first update.
        return sdf.format(startTime) + " - " + sdf.format(endTime);
    }
}
