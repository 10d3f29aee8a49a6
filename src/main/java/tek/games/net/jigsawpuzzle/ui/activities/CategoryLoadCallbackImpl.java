/*
 * Carries a background-built category list back to the activity. onLoaded posts a
 * ShowLoadedCategoryRunnable and onEmpty posts a ClearLoadingRunnable to the activity's uiHandler.
 * Both runnables reach the activity and the reload flag through the loader field.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import java.util.List;

import app.data.PuzzleCategory;
import app.data.StoreItem;

class CategoryLoadCallbackImpl implements PuzzleCategoryActivity_ND_SPP.CategoryLoadListener {

	final CategoryLoadRunnable loader; 
	
	CategoryLoadCallbackImpl(CategoryLoadRunnable loader) {
		this.loader = loader;
	}
	
	@Override
	public void onLoaded(List<StoreItem> itemList, PuzzleCategory section) {        
        if (loader.activity.uiHandler != null) {
        	loader.activity.uiHandler.post(new ShowLoadedCategoryRunnable(CategoryLoadCallbackImpl.this, itemList, section));
        }
	}

	@Override
	public void onEmpty() {
        if (loader.activity.uiHandler != null) {
        	loader.activity.uiHandler.post(new ClearLoadingRunnable(CategoryLoadCallbackImpl.this));
        }
	}
}
