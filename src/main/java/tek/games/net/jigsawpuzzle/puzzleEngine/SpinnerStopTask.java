/*
 * Posted as a Runnable once the spinner lands, it reads the button through the listener's view,
 * writes the caller's preformatted final text, logs the reward amount and plays the one-shot shake
 * animation.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import app.util.AppUtility;

import tek.games.net.jigsawpuzzle.R;

/**
 * The spinner has stopped: the collect-plus-video button shows the final amount and shakes once.
 */
class SpinnerStopTask implements Runnable {
    final BonusSpinnerListener listener;
    final int rewardCoins;
    final String buttonText;

    SpinnerStopTask(BonusSpinnerListener listener, int rewardCoins, String buttonText) {
        this.listener = listener;
        this.rewardCoins = rewardCoins;
        this.buttonText = buttonText;
    }

    @Override
    public void run() {
        // Any exception is logged and swallowed, so a failure in this posted task never reaches
        // the thread that runs it.
        try {
            // With no button, nothing is shown, logged or animated.
            if (listener.view.collectPlusPlayVideoButton != null) {
                AppUtility.logDebug("BonusSpinner", "final reward: " + rewardCoins);
                listener.view.collectPlusPlayVideoButton.setText(buttonText);
                listener.view.collectPlusPlayVideoButton.playAnimation(R.anim.single_shake_anim);
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }
}
