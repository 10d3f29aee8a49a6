/*
 * A job that loadItems starts on a new thread. It runs loadCategoryItems for one pack with a
 * LoadCallback that holds this loader, so the callback can reach the activity and the forceReload
 * flag.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import app.data.StoreItem;
import app.util.AppUtility;

class CategoryLoader implements Runnable {
    final PuzzleCategoryActivity_ND activity;
    final StoreItem category;
    final boolean forceReload;

    CategoryLoader(PuzzleCategoryActivity_ND owner, StoreItem targetCategory, boolean requestReload) {
        activity = owner;
        category = targetCategory;
        forceReload = requestReload;
    }

    @Override
    public void run() {
        try {
            activity.loadCategoryItems(category, new LoadCallback(this));
        } catch (Exception ex) {
            // An exception here is only logged, and neither callback method runs.
            AppUtility.logException(ex);
        }
    }
}
