/*
 * Reacts to a boolean result by scheduling the activity's startup dialogs and passing along the
 * bundle captured at construction.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.os.Bundle;

import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

class ConsentDoneCallback implements ValueCallback {
    final PuzzleListActivity activity;
    final Bundle bundle;
    ConsentDoneCallback(PuzzleListActivity activity, Bundle bundle) {
        this.activity = activity;
        this.bundle = bundle;
    }

    public void onValue(Object obj) {
        // The value must be a non-null Boolean; a false value or a null handler schedules nothing.
        if ((Boolean) obj && activity.handler != null) {
            activity.handler.postDelayed(new ShowDialogsRunnable(this), 1750);
        }
    }
}
