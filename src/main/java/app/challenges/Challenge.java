package app.challenges;

import java.util.List;

/**
 * One rule of a difficulty challenge (see challenges.Challenge): it counts the completed puzzles
 * that match it and describes itself.
 */
public interface Challenge {

    /**
     * Recounts the rule over the completions of the challenge window; timeMarker is the window
     * unit in ms (a day or an hour) and itemsCount the window length in those units.
     */
    void update(long timeMarker, int itemsCount, List completions);

    boolean isCompleted();

    int getCompletedCount();

    int getRequiredCount();

    String getDescription();

    boolean getVisibility();

    long getKey();
}
