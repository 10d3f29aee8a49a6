/*
 * Receives rewarded-video outcomes for the completion view. Watched and failed results each log a
 * user event ("vidWatch" or "vidErr") and call awardBonusCoins with the reward value the ad
 * reports plus the base coins and stars captured here; they differ only in the final flag. Closing
 * the ad logs "vidClose" and posts a BonusVideoClosedTask after 100 ms.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Intent;

import ads.AdManager;

import app.util.AppUtility;

class BonusVideoCallback implements AdManager.RewardedVideoListener {
    final PuzzleCompletionFullScreenView view;
    final int coins, stars;

    BonusVideoCallback(PuzzleCompletionFullScreenView view, int coins, int stars) {
        this.view = view;
        this.coins = coins;
        this.stars = stars;
    }

    @Override
    public void onRewardedWatched(String rewardType, Intent bonusData, final int rewardValue, int coinTotal, int starTotal) {
        AppUtility.logDebug("PuzzleCompletionFullScreenView", "playBonusVideo -> onWatched");
        view.logContentEvent(true, "vidWatch");

        // true here marks a watched video; the failure callback below passes false for the same
        // reward.
        view.awardBonusCoins(rewardValue, coins, stars, true);
    }

    @Override
    public void onRewardedFailed(String rewardType, Intent bonusData, int rewardValue, int coinTotal, int starTotal, Exception ex) {
        AppUtility.logDebug("PuzzleCompletionFullScreenView", "playBonusVideo -> onError");
        view.logContentEvent(true, "vidErr");

        view.awardBonusCoins(rewardValue, coins, stars, false);
    }

    @Override
    public void onRewardedClosed(String rewardType, Intent bonusData, int rewardValue, final int coinTotal, final int starTotal, boolean endReward) {
        AppUtility.logDebug("PuzzleCompletionFullScreenView", "playBonusVideo -> onClosed");
        view.logContentEvent(true, "vidClose");

        // The coin and star totals from the ad callback are not used; the task only gets this
        // callback.
        view.handler.postDelayed(new BonusVideoClosedTask(this), 100);
    }
}
