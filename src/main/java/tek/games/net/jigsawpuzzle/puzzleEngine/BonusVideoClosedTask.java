package tek.games.net.jigsawpuzzle.puzzleEngine;

import app.util.AppUtility;

/**
 * Runs 100 ms after the rewarded ad was closed. A watched or failed video has already hidden the
 * content through awardBonusCoins; when the content is still shown the ad was closed without a
 * result, so the bonus video may be started again.
 */
class BonusVideoClosedTask implements Runnable {
    final BonusVideoCallback callback;

    BonusVideoClosedTask(BonusVideoCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            PuzzleCompletionFullScreenView view = callback.view;
            // A hidden content means awardBonusCoins already handled the result. Only a video
            // still marked running with the content still shown is reset.
            if (view.bonusVideoRunning && !view.isContentHidden()) {
                AppUtility.logDebug("PuzzleCompletionFullScreenView", "playBonusVideo -> closed without result");
                // Clearing the flag lets the bonus video be started again.
                view.bonusVideoRunning = false;
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }
}
