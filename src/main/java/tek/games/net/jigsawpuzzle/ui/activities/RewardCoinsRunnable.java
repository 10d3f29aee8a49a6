/*
 * Announces a coin reward on the activity through one of two paths: the bonus-rewards display with
 * a follow-up callback, or a toast with a coin-burst animation; the amounts and flags are fixed at
 * construction.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import app.util.NotificationScheduler;

import tek.games.net.jigsawpuzzle.R;

final class RewardCoinsRunnable implements Runnable {
    public void run() {
        String message = activity.getResources()
                .getString(R.string.reward_video_coin_earned);
        // The shown total is coins plus bonus, so 50 coins and 10 bonus replace XX with 60.
        message = message.replace("XX", String.valueOf(coins + bonus));
        if (withVideo == false) {
            message = activity.getResources()
                    .getString(R.string.reward_video_coin_earned_no_video);

            message = message.replace("XX", String.valueOf(coins + bonus));
        }
        // The message is used only on the toast branch; the bonus display gets the amounts
        // separately.
        if (useBonus) {
            activity.showBonusRewards(coins, bonus, stars, true, true, new RewardCoinsCallback(this));
        } else {
            activity.showToast(message);
            // The burst is capped at 100 coins, so 40 coins plays 40 over 700 ms and 250 coins
            // plays 100 over 1000 ms.
            activity.playCoinBurst(activity.recyclerView, (coins < 100) ? coins : 100, (coins < 100) ? 700L : 1000L, false, true);
            if (showHint) {
                NotificationScheduler.showNotificationPermissionHintIfNeeded(activity, 1500L);
            }
        }
    }   final PuzzleListActivity activity;
    final int coins;
    final int bonus;   final boolean withVideo;
    final boolean useBonus;
    final int stars;
    final boolean showHint;   RewardCoinsRunnable(PuzzleListActivity activity, int coins, int bonus, boolean withVideo, boolean useBonus, int stars, boolean showHint) {
        this.activity = activity;
        this.coins = coins;
        this.bonus = bonus;
        this.withVideo = withVideo;
        this.useBonus = useBonus;
        this.stars = stars;
        this.showHint = showHint;
    }
}
