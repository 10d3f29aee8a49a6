package tek.games.net.jigsawpuzzle.puzzleEngine;

import app.util.AppUtility;

/**
 * Runs 500 ms after the menu has slid in: for a game finished just now it may show one of the
 * menu hints (home, save, rate, share).
 */
class SlideInFollowUpTask implements Runnable {
    final SlideInListener listener;

    SlideInFollowUpTask(SlideInListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            // No hint is shown unless the listener animated its content in.
            if (listener.animateContent) {
                listener.view.showRandomHint();
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }
}
