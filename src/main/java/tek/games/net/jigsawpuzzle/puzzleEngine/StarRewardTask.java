package tek.games.net.jigsawpuzzle.puzzleEngine;

import app.util.AppUtility;

import tek.games.net.jigsawpuzzle.R;

/**
 * Runs after the coin effects when stars were earned: the star reward pops and a burst of stars
 * flies out of it.
 */
class StarRewardTask implements Runnable {
    final ContentShowListener listener;

    StarRewardTask(ContentShowListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            PuzzleCompletionFullScreenView view = listener.view;
            // The holder pops first, then the burst starts from it, with listener.stars passed to
            // the burst.
            CoinRewardTask.popView(view.starRewardHolder);
            view.playFlareBurst(view.starRewardHolder, listener.stars, R.drawable.ic_puzzle_gold_star_48dp);
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }
}
