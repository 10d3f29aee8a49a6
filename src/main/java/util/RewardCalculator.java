package util;

/**
 * Works out the bonus coins a rewarded video pays on the puzzle completion screen.
 */
public class RewardCalculator {

    /**
     * The video pays about what the puzzle itself paid (PuzzleConfig.getGridParams), kept between
     * 40 and 60 and rounded down to a step of 5, so it lands on or next to one of the lucky
     * spinner faces (40, 50/55, 60). The extra incentive adds 20, the gap between the spinner's
     * default and top reward tables. For example, 10 coins give 40, 55 give 55, 140 give 60, and
     * 10 coins with the extra incentive give 60.
     */
    public static int getVideoReward(int coinsCollected, boolean extraIncentive) {
        // The clamp comes before the rounding. Rounding down to a step of 5 can then never leave
        // the 40 to 60 range: 57 becomes 55, and 40 and 60 stay as they are.
        int reward = Math.max(40, Math.min(60, coinsCollected));
        reward -= reward % 5;
        if (extraIncentive) {
            reward += 20;
        }
        return reward;
    }
}
