/*
 * Click handler for the play-now button that reopens the puzzle configuration dialog for the
 * puzzle held by its runnable.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.view.View;

class PlayNowClickListener implements View.OnClickListener {
    private final ReadyToPlayRunnable runnable;

    PlayNowClickListener(ReadyToPlayRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(View view) {
        runnable.activity.showPuzzleInDialog(runnable.puzzle);
    }
}
