/*
 * Models a challenge met by finishing a required number of puzzles, each within a time limit and
 * matching a piece-count rule and optional rotation. The limit is stored as a count of time units
 * and turned into milliseconds once at construction. Each update call rebuilds the description
 * from a localized template, naming the limit in hours or minutes. It also recounts qualifying
 * completions from the list given.
 */
package app.challenges;

import android.content.Context;

import java.util.List;

import app.data.CompletedPuzzle;

import tek.games.net.jigsawpuzzle.R;

public class DurationChallenge implements Challenge{
    private Context context;
    private int challengeId;
    private String description;
    private int requiredCount;
    private int completedCount;
    /**
     * Milliseconds per duration unit; exactly 3600000 makes the limit read as hours in the text,
     * and any other value as minutes.
     */
    private long timeMarker;
    private int durationLimit;
    /**
     * Limit in milliseconds that a completion's duration may not exceed.
     */
    private long requiredDuration;
    private int puzzleSize;
    private String comparison;
    private boolean withRotation;

    public DurationChallenge(Context context, int id, long timeMarker, int duration, int requiredCount, int puzzleSize, String comparison, boolean withRotation)
    {
        this.context = context;
        this.challengeId = id;
        this.requiredCount = requiredCount;
        this.puzzleSize = puzzleSize;
        this.comparison = comparison;
        this.withRotation = withRotation;
        this.timeMarker = timeMarker;
        this.durationLimit = duration;
        // int times long is evaluated as long, so large limits do not overflow int. Example: 2
        // units with a marker of 3600000 give 7200000 ms.
        this.requiredDuration = durationLimit * timeMarker;
    }

    public int getId(){
        return this.challengeId;
    }

    @Override
    public boolean isCompleted(){
        return (getCompletedCount()>=getRequiredCount());
    }

    /**
     * The timeMarker parameter only picks the hours or days template; the unit of the limit text
     * comes from the field of the same name. Tokens 00 to 04 mean the same as in
     * CompletionChallenge, 05 holds the limit text and 06 the items count. Tokens 00, 01, 04 and
     * 05 are highlighted.
     */
    private void buildDescription(long timeMarker, int itemsCount){
        String puzzles = context.getResources().getString(R.string.puzzles);
        String puzzle = context.getResources().getString(R.string.puzzle);
        // This local string shadows the withRotation field, so the rotation text below tests
        // this.withRotation.
        String withRotation = context.getResources().getString(R.string.with_rotation);
        String orEqualSmaller = context.getResources().getString(R.string.or_less);
        String orEqualBigger = context.getResources().getString(R.string.or_larger);

        String xxHour = context.getResources().getString(R.string.an_hour);
        String xxHours = context.getResources().getString(R.string.xx_hours);
        String xxMinutes = context.getResources().getString(R.string.xx_minutes);
        if (comparison.equalsIgnoreCase("greaterOrEqual")) orEqualSmaller = orEqualBigger;
        else if (!comparison.equalsIgnoreCase("smallerOrEqual")) orEqualSmaller = "";
        // 3600000 ms = one hour; the duration unit comes from the challenge's own time marker
        if (this.timeMarker==3600000L){
            // Singular wording is kept for a limit of one hour or less. Example: a limit of 3
            // selects the xx_hours string, and its XX then becomes 3.
            xxHour = (durationLimit>1 ? xxHours : xxHour);
        }
        else {
            xxHour = xxMinutes;
        }
        xxHour = xxHour.replace("XX", String.valueOf(durationLimit));
        int rsrc = R.string.generic_puzzle_duration_challenge_hours_desc;
        // 86400000 ms = one day
        if (timeMarker==86400000L)rsrc = R.string.generic_puzzle_duration_challenge_days_desc;
        description = context.getResources().getString(rsrc);
        description = String.valueOf(challengeId)+ ") " + description;
        description = description.replace("00", "<font color=#FAEB78>00</font>");
        description = description.replace("01", "<font color=#FAEB78>01</font>");
        description = description.replace("04", "<font color=#FAEB78>04</font>");
        description = description.replace("05", "<font color=#FAEB78>05</font>");

        description = description.replace("00", String.valueOf(requiredCount));
        description = description.replace("01", String.valueOf(puzzleSize));
        description = description.replace("02", (requiredCount<=1 ? puzzle : puzzles));
        description = description.replace("03", orEqualSmaller);
        description = description.replace("04", (!this.withRotation ? "" : withRotation));
        description = description.replace("05", xxHour);
        description = description.replace("06", String.valueOf(itemsCount));
        description = description.replace("  ", " "); //WHEN REPLACING 03, 04 -2 SPACES INSTEAD OF 1
        description = description.replace("  ", " ");
        description = description.replace("  ", " ");
    }

    @Override
    public int getCompletedCount() {
        // Capped at the required count, so isCompleted is true once enough completions qualify.
        return (completedCount>getRequiredCount() ? getRequiredCount() : completedCount);
    }

    @Override
    public int getRequiredCount() {
        return requiredCount;
    }

    @Override
    public void update(long timeMarker, int itemsCount, List completions){
        buildDescription(timeMarker, itemsCount);
        this.completedCount = 0;
        for(CompletedPuzzle completion : (List<CompletedPuzzle>) completions) {
            boolean durationMatched = (requiredDuration>=completion.getDurationMillis());
            boolean rotationMatched = true;
            if (withRotation) {
                rotationMatched = completion.isRotating();
            }
            boolean sizeMatched = false;
            if (comparison.equalsIgnoreCase("greaterOrEqual")) {
                sizeMatched = (puzzleSize<=completion.getPieceCount());
            }
            else if (comparison.equalsIgnoreCase("smallerOrEqual")) {
                sizeMatched = (puzzleSize>=completion.getPieceCount());
            }
            if (comparison.equalsIgnoreCase("equalOnly")) {
                sizeMatched = (puzzleSize==completion.getPieceCount());
            }
            if (rotationMatched && sizeMatched && durationMatched){
                completedCount += 1;
            }
        }
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean getVisibility() {
        return true;
    }

    @Override
    public long getKey() {
        return getId();
    }
}
