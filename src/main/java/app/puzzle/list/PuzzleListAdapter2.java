/*
 * Vertical adapter whose rows are category sections, each bound into a PromoViewHolder. The
 * constructor keeps the caller's section list, measures the screen through updateDimensions and
 * sorts unless DEFAULT is asked for. bindRow turns a section's width weight, adjusted for device
 * type and orientation, into an item count. computeRowSize then turns that count into pixel width
 * and height for the row's items. Row ids come from each section's hash key, and stable ids are
 * enabled.
 */
package app.puzzle.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.perf.metrics.Trace;

import java.util.Date;
import java.util.List;

import app.data.PuzzleCategory;
import app.data.StoreItem;
import com.google.firebase.perf.FirebasePerformance;
import app.util.AppUtility;

import tek.games.net.jigsawpuzzle.R;

public class PuzzleListAdapter2 extends RecyclerView.Adapter {
    private Context context = null;
    private PuzzleItemListener listener = null;
    /**
     * Holds PuzzleCategory objects; every access casts, so an element of another type throws
     * ClassCastException.
     */
    private List sections = null;

    private int width = 0;
    private int minWidth = 0;
    private int height = 0;
    private int itemPadding = 0;
    private float aspectRatio = 0f;
    private int titleBarHeight = 0;
    /**
     * Tallest item height allowed: 65% of the screen height below the title bar, set in
     * updateDimensions.
     */
    private int rowHeight = 0;

    private boolean isTablet = false;
    private boolean isPortrait = false;

    // compute row sizing
    private int[] computeRowSize(int itemCount, int scalePenalty) {
        // Returns {itemWidth, itemHeight} in pixels. The width shares out what is left after
        // itemCount + 1 paddings (both ends and between items). For example, width 1080, padding
        // 20 and count 3 give (1080 - 80) / 3 = 333; with aspect ratio 1.0 the height is also 333.
        // Items narrower than minWidth trigger a retry with one item fewer. The penalty counter
        // caps the retries at six, which also stops shrink and grow steps from alternating without
        // end.
        int[] rowSize = new int[]{0, 0};
        // account for zero count
        if (0 == itemCount)
            itemCount = 1;
        // compute item width
        rowSize[0] = Math.round(((float)(width - (itemPadding * (itemCount + 1))) / itemCount));
        // compute item height
        rowSize[1] = Math.round(rowSize[0] * aspectRatio);
        // if item is not wider than the minimum width, count is not 1 and penalty allows
        if ((rowSize[0] <= minWidth) && (itemCount > 1) && (scalePenalty <= 5)) {
            // recompute size with count-1
            rowSize = computeRowSize(itemCount - 1, scalePenalty + 1);
        } else {
            // Checked only when the width check did not fire: items taller than rowHeight trigger
            // a retry with one more, narrower item.
            if ((rowSize[1] > rowHeight) && (scalePenalty <= 5)) {
                rowSize = computeRowSize(itemCount + 1, scalePenalty + 1);
            }
        }
        return rowSize;
    }

    private void updateDimensions(Context context, int width, int height) {
        // Resource values are read once, while their fields are still zero; width, height,
        // isPortrait and rowHeight are recomputed on every call. The cast truncates before
        // doubling: for example, 7.5 px becomes 7 and then 14.
        if (itemPadding == 0)
            itemPadding = (int) context.getResources().getDimension(R.dimen.puzzle_list_item_padding_dp) * 2;

        if (aspectRatio == 0f)
            aspectRatio = context.getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio);

        if (titleBarHeight == 0) {
            // Set only inside this block, so the device type is fixed at the first call.
            isTablet = AppUtility.isTablet(context);
            titleBarHeight = (int) context.getResources().getDimension(isTablet ? R.dimen.title_bar_custom_button_height_dp_tablet : R.dimen.title_bar_custom_button_height_dp_phone);
        }

        if (minWidth == 0)
            minWidth =  AppUtility.dpToPx(context, 140);

        // A square size counts as landscape.
        isPortrait = false;
        if (width < height)
            isPortrait = true;

        this.width = width;
        this.height = height;
        // For example, height 1920 with a 150 px title bar gives (1770 * 0.65) = 1150.5, truncated
        // to 1150.
        this.rowHeight = (int)((height - titleBarHeight) * 0.65);
    }

    private void sortItems() {
        // For each item, promptShown is first cleared and then set only when
        // resolveGroupAccess(true) is true; after that, each section is sorted by priority. An
        // exception is logged and skips the remaining sections. The elapsed time in milliseconds
        // is logged at debug level.
        try {
            Date nowPolicy = new Date();
            long sortStart = nowPolicy.getTime();
            for (Object object : sections) {
                PuzzleCategory section = (PuzzleCategory) object;
                for (Object objectItem : section.getItems()) {
                    StoreItem storeItem = (StoreItem) objectItem;
                    storeItem.setPromptShown(false);
                    if (storeItem.resolveGroupAccess(true))
                        storeItem.setPromptShown(true);
                }
                // sort with complete last
                section.sortByPriority();
            }
            long sortEnd = new Date().getTime();
            long sortInterval = sortEnd - sortStart;
            AppUtility.logDebug("PuzzleListVerticalAdapter", "sortDuration: " + sortInterval);

        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * Re-sorts every section by index. sortBy uses it for every order except
     * DEFAULT_COMPLETED_LAST.
     */
    private void refreshSections() {
        for (Object objectSection : sections) {
            PuzzleCategory section = (PuzzleCategory) objectSection;
            section.sortByIndex();
        }
    }

    public void bindRow(PromoViewHolder holder, int position) {
        PuzzleCategory section = (PuzzleCategory)sections.get(position);
        // The count is changed only for a tablet in landscape (+1) and a phone in portrait (-1).
        // For example, weight 3 on a phone in portrait gives 2. computeRowSize treats 0 as 1, but
        // holder.bind still receives the unadjusted value for its see-all threshold.
        int itemCount = section.getItemsWidthWeight();
        if (isTablet) {
            // in landscape we can do one more item per row
            if (!isPortrait)
                itemCount++;
        } else {
            // in portrait we do one less item per row
            if (isPortrait)
                itemCount--;
        }
        int[] rowSize = computeRowSize(itemCount, 0);
        holder.bind(context, section, rowSize[0], rowSize[1], itemCount, listener);
    }

    @Override
    public PromoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // return a row view
        LayoutInflater inflater = LayoutInflater.from(context);
        View rowContainerView = inflater.inflate(R.layout.puzzle_list_row_layout, null);

        // wrap the row view subclass for binding
        return new PromoViewHolder(rowContainerView, this);
    }

    /**
     * Runs the superclass default, then clears the row's focus flag so a reused holder starts
     * unfocused.
     */
    public void recycleRow(PromoViewHolder holder) {
        super.onViewRecycled(holder);
        holder.resetFocus();
    }

    /**
     * Swaps the stored width and height, so the dimensions become those of the other orientation
     * and isPortrait flips. Nothing is rebound here; rows pick up the new sizes on their next
     * bind.
     */
    public void reflowIfPortrait(Context context) {
        if (isPortrait)
            updateDimensions(context, height, width);
    }

    public void reflowIfLandscape(Context context) {
        if (!isPortrait)
            updateDimensions(context, height, width);
    }

    public void sortBy(SortOrder sortOrder) {
        try {
            switch (sortOrder) {
                case DEFAULT_COMPLETED_LAST: {
                    // Wraps only the completed-last sort in a Firebase Performance trace.
                    final Trace myTrace = FirebasePerformance.getInstance().newTrace("ListSortCompletedLast");
                    myTrace.start();
                    sortItems();
                    myTrace.stop();
                    break;
                }
                default: {
                    refreshSections();
                    break;
                }
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    public PuzzleListAdapter2(List sections, SortOrder sortOrder, int width, int height, Context context, PuzzleItemListener listener) {
        this.sections = sections;
        this.context = context;
        this.listener = listener;
        this.updateDimensions(context, width, height);
        // DEFAULT keeps the list in the order given; every other order goes through sortBy.
        if (sortOrder != SortOrder.DEFAULT) {
            this.sortBy(sortOrder);
        }
        // Set in the constructor, before any RecyclerView registers an observer; RecyclerView
        // rejects changing this once observers exist.
        this.setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return (sections != null) ? sections.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // With stable ids on, RecyclerView matches rows across updates by these hash keys.
        return ((PuzzleCategory) sections.get(position)).getHashKey();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((PromoViewHolder) holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleRow((PromoViewHolder) holder);
    }
}
