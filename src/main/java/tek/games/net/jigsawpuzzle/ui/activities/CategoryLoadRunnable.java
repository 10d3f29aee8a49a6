/*
 * Runs on a new thread started by the activity's loadCategory. It builds the category's item list
 * and passes in a callback that posts the result back to the UI handler.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import app.util.AppUtility;

import app.data.StoreItem;

/**
 * Any exception from the build is only logged, and in that case neither callback method runs.
 */
class CategoryLoadRunnable implements Runnable {

	final PuzzleCategoryActivity_ND_SPP activity; 
	final StoreItem category; 
    /**
     * Holds loadCategory's isFallback. ShowLoadedCategoryRunnable reads it to decide whether to
     * rebuild the grid and scroll back to the top.
     */
    final boolean forceReload;
    
	CategoryLoadRunnable(PuzzleCategoryActivity_ND_SPP activity, 
    	final StoreItem category, boolean forceReload) {
    	this.activity = activity;                             	
    	this.category = category;                             	        
        this.forceReload = forceReload;
	}

	@Override    
    public void run() {  
        try {        
            activity.buildItemList(category, new CategoryLoadCallbackImpl(this));
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }     
    }    
}
