/*
 * Posted to the UI handler when buildItemList gets a null category; it only calls
 * hideBodyLoader(0) on the activity.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

class ClearLoadingRunnable implements Runnable {

 	final CategoryLoadCallbackImpl callback;
 	
 	ClearLoadingRunnable(CategoryLoadCallbackImpl callback) {
 		this.callback = callback;
 	}
    
    @Override
    public void run() {   
    	callback.loader.activity.hideBodyLoader(0);
    }
}
