/*
 * Runs on the activity's UI handler with a list built on the worker thread. It builds the grid
 * through setupPuzzleList, passing the loader's forceReload as isFallback, then calls
 * hideBodyLoader(0).
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import java.util.List;

import app.data.PuzzleCategory;
import app.data.StoreItem;

class ShowLoadedCategoryRunnable implements Runnable {

 	final CategoryLoadCallbackImpl callback;
  	final List<StoreItem> items; 
 	final PuzzleCategory section; 
 	
 	ShowLoadedCategoryRunnable(CategoryLoadCallbackImpl callback, final List<StoreItem> items, PuzzleCategory section) {
 		this.callback = callback;
 		this.items = items;
 		this.section = section;
 	}
    
    @Override
    public void run() {   
    	CategoryLoadRunnable loader = callback.loader;
    	loader.activity.setupPuzzleList(items, section, loader.forceReload);
        loader.activity.hideBodyLoader(0);
        // A forced reload, as when a follow-on pack opens, also scrolls to the first item and
        // expands the app bar.
        if (loader.forceReload) {
            if (loader.activity.puzzleRecycler != null) {
            	if (loader.activity.appBar != null) {
                    loader.activity.puzzleRecycler.scrollToPosition(0);
                    loader.activity.appBar.setExpanded(true, true);
            	}
            }
        }
    }
}
