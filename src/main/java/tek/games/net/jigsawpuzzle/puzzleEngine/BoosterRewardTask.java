package tek.games.net.jigsawpuzzle.puzzleEngine;

import app.util.AppUtility;

import tek.games.net.jigsawpuzzle.R;

/**
 * Last reward effect, run when a reward booster was active for this game: plays the booster sound
 * and bursts booster icons from the title.
 */
class BoosterRewardTask implements Runnable {
    final ContentShowListener listener;

    BoosterRewardTask(ContentShowListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            PuzzleCompletionFullScreenView view = listener.view;
            view.trackEvent(50, "booster_received");
            // At least one icon bursts even when no coins were earned, for example 0 coins still
            // gives 1.
            view.playFlareBurst(view.titleHolder, Math.max(1, listener.coins), R.drawable.ic_reward_booster_alt_on_96dp);
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }
}
