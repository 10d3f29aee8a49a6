/*
 * Applies a finished background load on the handler's thread. It passes the items, the follow-on
 * section and the loader's forceReload flag to populateItems, then calls showBodyLoader(0).
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import java.util.List;

import app.data.PuzzleCategory;
import app.data.StoreItem;

class ApplyItemsRunnable implements Runnable {
    final LoadCallback callback;
    final List<StoreItem> items;
    final PuzzleCategory section;

    ApplyItemsRunnable(LoadCallback ref, List<StoreItem> itemsRef, PuzzleCategory sectionRef) {
        callback = ref;
        items = itemsRef;
        section = sectionRef;
    }

    @Override
    public void run() {
        callback.loader.activity.populateItems(items, section, callback.loader.forceReload);
        callback.loader.activity.showBodyLoader(0);
        // Only forced reloads, such as opening a follow-on pack, return the grid to the top and
        // expand the app bar, and only when both views already exist.
        if (callback.loader.forceReload) {
            if (callback.loader.activity.puzzleCategoryList != null && callback.loader.activity.appBar != null) {
                callback.loader.activity.puzzleCategoryList.scrollToPosition(0);
                callback.loader.activity.appBar.setExpanded(true, true);
            }
        }
    }
}
