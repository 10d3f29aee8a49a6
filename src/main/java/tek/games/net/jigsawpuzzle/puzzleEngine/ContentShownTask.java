package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.view.View;

import app.util.AppUtility;

/**
 * Runs once the content has settled: when the bonus is allowed and the video bonus is offered,
 * it may point the player at the watch-video button.
 */
class ContentShownTask implements Runnable {
    final ContentShowListener listener;

    ContentShownTask(ContentShowListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            PuzzleCompletionFullScreenView view = listener.view;
            // The hint is offered only when the video button exists and is visible; a missing
            // button counts as not shown.
            boolean videoBonusShown = view.collectPlusPlayVideoButton != null && view.collectPlusPlayVideoButton.getVisibility() == View.VISIBLE;
            view.showWatchVideoHint(listener.showBonusIntro && videoBonusShown, view.extraIncentive);
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }
}
