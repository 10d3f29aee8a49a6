package tek.games.net.jigsawpuzzle.puzzleEngine;

import app.util.AppUtility;

/**
 * Runs one second after the spinner stopped: plays the bonus video for the amount it stopped on,
 * with the coins and stars of this game.
 */
class SpinnerRewardTask implements Runnable {
    final BonusSpinnerListener listener;
    final int rewardCoins;

    SpinnerRewardTask(BonusSpinnerListener listener, int rewardCoins) {
        this.listener = listener;
        this.rewardCoins = rewardCoins;
    }

    @Override
    public void run() {
        try {
            // rewardCoins was fixed when the task was built; the listener's coins and stars are
            // read only when it runs.
            listener.view.playBonusVideo(rewardCoins, listener.coins, listener.stars);
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }
}
