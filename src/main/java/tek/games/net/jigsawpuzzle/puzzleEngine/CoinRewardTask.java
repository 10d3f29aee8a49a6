package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import app.util.AppUtility;

/**
 * First step after the entry animation when coins were earned: plays the reward sound and makes
 * the coin reward pop.
 */
class CoinRewardTask implements Runnable {
    final ContentShowListener listener;

    CoinRewardTask(ContentShowListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            PuzzleCompletionFullScreenView view = listener.view;
            view.trackEvent(25, "reward_granted");
            popView(view.coinRewardHolder);
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Scales the view up by 20% and back within 400 ms.
     */
    static void popView(View target) {
        // A layout without a coin holder is skipped instead of failing.
        if (target == null) {
            return;
        }
        AnimatorSet pop = new AnimatorSet();
        // Both axes animate together so the view keeps its shape. The keyframes end at 1, so the
        // view returns to its normal size, peaking at 1.2 halfway through.
        pop.playTogether(
                ObjectAnimator.ofFloat(target, "scaleX", 1f, 1.2f, 1f),
                ObjectAnimator.ofFloat(target, "scaleY", 1f, 1.2f, 1f));
        pop.setDuration(400);
        pop.start();
    }
}
