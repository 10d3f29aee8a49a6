package tek.games.net.jigsawpuzzle.ui.activities;

import challenges.ChallengeManager;
import app.data.PuzzleListDatabase;
import app.util.AppUtility;

import java.util.Date;

import tek.games.net.jigsawpuzzle.R;

/**
 * Runs on the activity's UI handler after a purchase sync to check the claimed challenge and
 * record its coins. If the ChallengeManager rejects the challenge, or the database fails to record
 * the score, it logs an analytics code, shows a toast for 6000 ms and stops. On success it scales
 * the coin and star effects to the reward size. In every case where no exception occurs, it ends
 * by refreshing the difficulty's page.
 */
class ChallengeVerifier implements Runnable {
    final ChallengeRewardListener listener;
    ChallengeVerifier(final ChallengeRewardListener listener) {
        this.listener = listener;
    }
    @Override
    public void run() {
        try {
            // Called before any checks so the body loader is updated whatever the outcome.
            listener.activity.clearProgress();
            AppUtility.logInfo("AchievementsAndRewardsActivity_ND","need to verify the challenge..");
            if (!ChallengeManager.getInstance(listener.activity).isChallengeValid(listener.challenge.getDifficulty(), true)) {
                // Code 10001 marks a challenge that failed validation; the page is refreshed and
                // nothing is recorded.
                listener.activity.logEvent("invalid_challenge", "10001");
                AppUtility.logInfo("AchievementsAndRewardsActivity_ND","Challenge is not valid 10001..");
                listener.activity.showToastResDuration(R.string.unable_to_verify_achievement_1, 6000);
                listener.activity.highlightDifficulty(listener.challenge.getDifficulty());
                return;
            }
            PuzzleListDatabase pld = PuzzleListDatabase.initInstance(listener.activity);
            // Current time in milliseconds, stored with the score.
            long when = new Date().getTime();
            int coinCount = listener.challenge.getRewardCoins();
            boolean success = pld.recordScore(coinCount, listener.challenge.getDifficulty(), when);
            if (success) {
                // Bigger rewards get a longer and richer celebration
                long delayedInSeconds = 650;
                if (coinCount >= 1000) {
                    delayedInSeconds = 950;
                } else if (coinCount >= 500) {
                    delayedInSeconds = 850;
                } else if (coinCount >= 200) {
                    delayedInSeconds = 750;
                }
                // Coin burst tiers start at 250, not 200; 220 coins gives delay 750 but 50 coins
                // and 3 flares, while 300 gives 75 and 5.
                int coinBurstIterations = 50;
                if (coinCount >= 1000) {
                    coinBurstIterations = 150;
                } else if (coinCount >= 500) {
                    coinBurstIterations = 100;
                } else if (coinCount >= 250) {
                    coinBurstIterations = 75;
                }
                int flareBurstIterations = 3;
                if (coinCount >= 1000) {
                    flareBurstIterations = 10;
                } else if (coinCount >= 500) {
                    flareBurstIterations = 7;
                } else if (coinCount >= 250) {
                    flareBurstIterations = 5;
                }
                AchievementsAndRewardsActivity_ND activity = listener.activity;
                activity.playCoinBurst(activity.contentHolder, coinBurstIterations, delayedInSeconds, false, true);
                // The star flare starts 200 after the coin burst delay.
                activity.burstStarFlare(activity.contentHolder, flareBurstIterations, R.drawable.ic_achievements_alt_96dp, (delayedInSeconds + 200));

            } else {
                // Code 10002 marks a valid challenge whose score could not be recorded.
                listener.activity.logEvent("invalid_challenge", "10002");
                AppUtility.logInfo("AchievementsAndRewardsActivity_ND","Challenge is not valid 10002..");
                listener.activity.showToastResDuration(R.string.unable_to_verify_achievement_2, 6000);
            }
            listener.activity.highlightDifficulty(listener.challenge.getDifficulty());
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }
}
