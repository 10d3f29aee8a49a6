/*
 * Models a challenge met by finishing a required number of puzzles whose piece count matches a
 * size rule and, optionally, that were played with rotation. Each update call rebuilds the display
 * description from a localized template and recounts matching completions from the list given. The
 * completed count and completed state are then read from that count.
 */
package app.challenges;

import android.content.Context;

import java.util.List;

import app.data.CompletedPuzzle;

import tek.games.net.jigsawpuzzle.R;

public class CompletionChallenge implements Challenge{
    private Context context;
    private int challengeId;
    private String description;
    private int requiredCount;
    private int completedCount;
    private int puzzleSize;
    /**
     * One of greaterOrEqual, smallerOrEqual or equalOnly, compared case-insensitively; any other
     * value matches no completion in update and adds no size qualifier to the text.
     */
    private String comparison;
    private boolean withRotation;

    public CompletionChallenge(Context context, int id, int requiredCount, int puzzleSize, String comparison, boolean withRotation)
    {
        this.context = context;
        this.challengeId = id;
        this.requiredCount = requiredCount;
        this.puzzleSize = puzzleSize;
        this.comparison = comparison;
        this.withRotation = withRotation;
    }


    public int getId(){
        return this.challengeId;
    }

    /**
     * Because getCompletedCount is capped at the required count, this holds exactly when the cap
     * is reached; a required count of zero or less is always complete.
     */
    @Override
    public boolean isCompleted(){
        return (getCompletedCount()>=getRequiredCount());
    }

    /**
     * The template uses two-digit tokens: 00 required count, 01 piece count, 02 singular or plural
     * word, 03 size qualifier, 04 rotation text, 05 items count. Tokens 00, 01 and 04 are first
     * wrapped in font tags and then substituted, so their values come out highlighted.
     */
    private void buildDescription(long timeMarker, int itemsCount){
        String puzzles = context.getResources().getString(R.string.puzzles);
        String puzzle = context.getResources().getString(R.string.puzzle);
        String withRotetion = context.getResources().getString(R.string.with_rotation);
        String orEqualSmaller = context.getResources().getString(R.string.or_less);
        String orEqualBigger = context.getResources().getString(R.string.or_larger);
        if (comparison.equalsIgnoreCase("greaterOrEqual")) orEqualSmaller = orEqualBigger;
        else if (!comparison.equalsIgnoreCase("smallerOrEqual")) orEqualSmaller = "";
        // The days wording is chosen only when timeMarker is exactly one day in milliseconds;
        // every other value uses the hours wording.
        int rsrc = R.string.generic_puzzle_completion_challenge_hours_desc;
        // 86400000 ms = one day
        if (timeMarker == 86400000L) rsrc = R.string.generic_puzzle_completion_challenge_days_desc;
        description = context.getResources().getString(rsrc);
        description = String.valueOf(challengeId)+ ") " + description;
        description = description.replace("00", "<font color=#FAEB78>00</font>");
        description = description.replace("01", "<font color=#FAEB78>01</font>");
        description = description.replace("04", "<font color=#FAEB78>04</font>");

        description = description.replace("00", String.valueOf(requiredCount));
        description = description.replace("01", String.valueOf(puzzleSize));
        description = description.replace("02", (requiredCount<=1 ? puzzle : puzzles));
        description = description.replace("03", orEqualSmaller);
        description = description.replace("04", (!withRotation ? "" : withRotetion));
        description = description.replace("05", String.valueOf(itemsCount));
        // Each pass turns pairs of spaces into one, so three passes collapse a run of up to eight
        // spaces: 8 to 4 to 2 to 1.
        description = description.replace("  ", " "); //WHEN REPLACING 03, 04 -2 SPACES INSTEAD OF 1
        description = description.replace("  ", " ");
        description = description.replace("  ", " ");
    }

    @Override
    public int getCompletedCount() {
        // Caps the count at the required count, so progress never shows more than, for example, 5
        // of 5.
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
            if (rotationMatched && sizeMatched){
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
