package tek.games.net.jigsawpuzzle.ui.components.puzzleList;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtility;

/**
 * LinearLayoutManager for lists whose adapters are refreshed while they scroll: a layout pass
 * that finds the adapter changed under it is logged instead of ending the app, and the next pass
 * lays the list out again.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // Only logged; the list keeps what this pass managed to place until the next layout
            // pass.
            AppUtility.logException(e);
        }
    }

    /**
     * Predictive animations need the pre-layout to match the adapter, which the refreshes above
     * do not guarantee.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
