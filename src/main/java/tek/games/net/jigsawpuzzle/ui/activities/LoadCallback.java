/*
 * Carries the background loader's results back to the activity. Both results are posted to the
 * activity's handler, onLoaded as an ApplyItemsRunnable and onFailure as a HideLoadingRunnable, so
 * view work runs on the handler's thread instead of the loader thread.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import java.util.List;

import app.data.PuzzleCategory;
import app.data.StoreItem;

class LoadCallback implements PuzzleCategoryActivity_ND.ItemsCallback {
    final CategoryLoader loader;

    LoadCallback(CategoryLoader workerReferences) {
        loader = workerReferences;
    }

    @Override
    public void onLoaded(List<StoreItem> items, PuzzleCategory sectionItem) {
        if (loader.activity.handler != null) {
            // move to user interface thread for population
            loader.activity.handler.post(new ApplyItemsRunnable(this, items, sectionItem));
        }
    }

    @Override
    public void onFailure() {
        if (loader.activity.handler != null) {
            loader.activity.handler.post(new HideLoadingRunnable(this));
        }
    }
}
