package app.puzzle.list;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import app.data.StoreItem;

import tek.games.net.jigsawpuzzle.R;

/**
 * One puzzle cell of a list or grid: a PuzzleListItemLayout with a loading indicator over it
 * until its thumbnail has loaded. A tap reports the item to the PuzzleItemListener; a tap after
 * a failed thumbnail load also loads the thumbnail again.
 */
public class PuzzleViewHolder extends RecyclerView.ViewHolder implements PuzzleListItemLayout.ItemActionListener {
    public final View rootView;
    private final PuzzleListItemLayout itemLayout;
    private final ProgressBar loadingView;

    private StoreItem item;
    private String sectionUuid;
    private PuzzleItemListener listener;
    private boolean loadFailed = false;

    public PuzzleViewHolder(Context context, int itemWidth, int itemHeight, boolean flippable) {
        super(new FrameLayout(context));
        rootView = itemView;
        FrameLayout cell = (FrameLayout) itemView;
        RecyclerView.LayoutParams cellParams = new RecyclerView.LayoutParams(itemWidth, itemHeight);
        int margin = (int) context.getResources().getDimension(R.dimen.puzzle_list_item_padding_dp);
        cellParams.setMargins(margin, margin, margin, margin);
        cell.setLayoutParams(cellParams);

        itemLayout = new PuzzleListItemLayout(context, itemWidth, itemHeight, flippable);
        cell.addView(itemLayout);

        loadingView = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        loadingView.setIndeterminate(true);
        cell.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCellTapped();
            }
        });

        itemLayout.inflateLayout();
    }

    public void bind(StoreItem item, String sectionUuid, PuzzleItemListener listener) {
        this.item = item;
        this.sectionUuid = sectionUuid;
        this.listener = listener;
        this.loadFailed = false;
        rootView.setBackgroundColor(Color.TRANSPARENT);
        // The old-daily-puzzles cell has no thumbnail to wait for.
        boolean noThumbnail = item.getCallToAction().equalsIgnoreCase("oldDailyPuzzles");
        loadingView.setVisibility(noThumbnail ? View.GONE : View.VISIBLE);
        itemLayout.bind(item, true, false, false, this);
    }

    public void recycle() {
        itemLayout.recycle();
        item = null;
        listener = null;
    }

    /**
     * Starts flipping the alternate thumbnails of this cell; both values are only logged.
     * Returns false when the cell cannot flip (yet).
     */
    public boolean hitTest(int interval, int targetChild) {
        return itemLayout.startFlipping(interval, targetChild);
    }

    public boolean isLoadingVisible() {
        return loadingView.getVisibility() == View.VISIBLE;
    }

    private void onCellTapped() {
        if (item == null) {
            return;
        }
        if (loadFailed) {
            loadFailed = false;
            loadingView.setVisibility(View.VISIBLE);
            itemLayout.bind(item, true, true, true, this);
        }
        if (listener != null) {
            listener.onItemTapped(item, sectionUuid);
        }
    }

    @Override
    public void onLoadStateChanged(boolean primaryLoadFailed, boolean animate, int dominantColor) {
        loadFailed = primaryLoadFailed;
        loadingView.setVisibility(View.GONE);
        if (!primaryLoadFailed && dominantColor != 0) {
            rootView.setBackgroundColor(dominantColor);
        }
    }

    @Override
    public void onDeleteRequested(StoreItem item) {
        if (listener != null) {
            listener.onDeleteTapped(item);
        }
    }

    @Override
    public void onThumbnailUrl(String thumbnailUrl) {
    }

    void setSize(int itemWidth, int itemHeight) {
        ViewGroup.LayoutParams params = rootView.getLayoutParams();
        if (params != null && (params.width != itemWidth || params.height != itemHeight)) {
            params.width = itemWidth;
            params.height = itemHeight;
            rootView.setLayoutParams(params);
        }
    }
}
