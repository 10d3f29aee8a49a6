/*
 * Holds one category's vertical grid. The constructor finds the inner RecyclerView and attaches a
 * scroll listener; when scrolling comes to rest, it tells the owner's TopStateListener whether the
 * grid's first item is fully visible. bindItems builds the item list and adds a spacing decoration
 * once. On every bind it replaces the grid layout manager and the PuzzleListAdapter, using the
 * {columns, width, height, gap} array from PuzzleSectionAdapter.
 */
package app.puzzle.list;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.data.PuzzleCategory;
import app.data.StoreItem;

import tek.games.net.jigsawpuzzle.R;

public class PuzzleSectionViewHolder extends RecyclerView.ViewHolder {
    // Scroll-state callback interface
    public interface TopStateListener {
        /** Called after the sectionRecycler has come to rest  */
        void onTopStateChanged(boolean isAtTop);
    }

    private PuzzleListAdapter rowAdapter;
    private GridLayoutManager gridLayoutManager;

    private RecyclerView sectionRecycler;
    private RecyclerView.ItemDecoration spacingDecoration = null;
    private boolean scrollReset = false;

    // Reference to the callback provided by the owner
    private TopStateListener topStateListener;

    public PuzzleSectionViewHolder(View itemView, TopStateListener topStateListener) {
        super(itemView);

        if (sectionRecycler == null) {
            sectionRecycler = (RecyclerView) itemView.findViewById(R.id.puzzleSection);
            this.topStateListener = topStateListener;
            sectionRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // The listener lives as long as the holder, so notifyTopState always reads
                    // whichever layout manager the latest bind installed.
                    notifyTopState(recyclerView, newState);
                }
            });
        }
    }

    /**
     * Reports true only when findFirstCompletelyVisibleItemPosition() returns 0 and false otherwise. Nothing is
     * reported before the first bind sets gridLayoutManager.
     */
    private void notifyTopState(RecyclerView recyclerView, int newState) {
        if (newState != RecyclerView.SCROLL_STATE_IDLE) {
            return;
        }

        if (gridLayoutManager == null || topStateListener == null) {
            return;
        }

        int firstVisiblePos = gridLayoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePos == 0) {
            topStateListener.onTopStateChanged(true);
        } else {
            topStateListener.onTopStateChanged(false);
        }
    }

    public void resetScrollFlag() {
        scrollReset = false;
    }

    public void bindItems(Context context, PuzzleCategory section, int[] layout, PuzzleItemListener listener) {
        List items = new ArrayList();

        // For this uuid a new list is built that skips items whose action is cameraCrop or
        // galleryCrop (ignoring case); an item with a null action throws NullPointerException.
        // Other sections pass their own list directly, without a copy.
        if (section.getUuid().equalsIgnoreCase("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B")) {
            for (Object object : section.getItems()) {
                StoreItem item = (StoreItem)object;
                String itemType = item.getCallToAction();
                if (itemType.equalsIgnoreCase("cameraCrop") || itemType.equalsIgnoreCase("galleryCrop"))
                    continue;
                items.add(item);
            }
        } else {
            items = section.getItems();
        }

        final int[] listLayout = layout;
        // Created only on the first bind of this holder. It reads the array captured then, so
        // later binds do not change the spacing.
        if (spacingDecoration == null) {
            spacingDecoration = new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // For example, a gap of 4 px gives 4 px on the left and right and 8 px below
                    // each item.
                    final int dragBandWidth = listLayout[3] * 2;
                    outRect.bottom = dragBandWidth;
                    outRect.left = listLayout[3];
                    outRect.right = listLayout[3];
                }
            };
            sectionRecycler.addItemDecoration(spacingDecoration);
        }

        final int spanCount = layout[0];
        final int itemWidth = layout[1];
        final int itemHeight = layout[2];
        // A new grid with layout[0] columns on every bind, so the column count follows the section
        // now bound.
        gridLayoutManager = new GridLayoutManager(context, spanCount, RecyclerView.VERTICAL, false);
        sectionRecycler.setLayoutManager(gridLayoutManager);
        sectionRecycler.setHasFixedSize(true);

        rowAdapter = new app.puzzle.list.PuzzleListAdapter(items, section.getUuid(), itemWidth, itemHeight, false, context, listener);
        // set the adapter
        sectionRecycler.setAdapter(rowAdapter);
    }
}
