/*
 * Adapter in which each item is one category shown as a vertical grid inside a
 * PuzzleSectionViewHolder. updateDimensions derives orientation, device type, padding, minimum
 * item width and available width. bindSection counts a section's items, and computeLayout turns
 * that count into {columns, item width, item height, gap}. The holder builds its grid from that
 * array. refreshLayout re-measures for a new width; sections already bound keep their old layout
 * until they are bound again.
 */
package app.puzzle.list;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.data.PuzzleCategory;
import app.util.AppUtility;

import tek.games.net.jigsawpuzzle.R;

public class PuzzleSectionAdapter extends RecyclerView.Adapter {
    private Context context = null;
    private PuzzleItemListener listener = null;
    private PuzzleSectionViewHolder.TopStateListener sectionListener = null;
    private List sections = null;

    private boolean isLandscape = false;
    private boolean isTablet = false;
    private int availableWidth = 0;
    private int itemPadding = 0;
    private int minItemWidth = 0;
    private float aspectRatio = 0f;
    private int gap = 0;

    private int[] computeLayout(int totalItems) {
        int[] rowSize = new int[]{0, 0, 0, 0}; // count, width, height, gap
        int rowCount;

        // defaults
        int phonePortraitRowCount = 2;
        int tabletPortraitRowCount = 3;
        int tabletLandscapeRowCount = 5;
        int phoneLandscapeRowCount = 4;
        
        // Item-count thresholds pick the preferred columns. A tablet gets 3 in portrait (4 above
        // 12 items) and 5 in landscape (6 above 12). A phone gets 2 in portrait and 4 in landscape
        // (5 above 8 items).
        int maxTabletPreference = (totalItems <= 12) ? 5 : 6;
        int maxPhonePreference = (totalItems <= 8) ? 4 : 5;
        int tabletMinItems = (totalItems <= 12) ? 3 : 4;
        
        // Preferred rows by mode
        if (isLandscape) {
            rowCount = isTablet ? maxTabletPreference : maxPhonePreference;
        } else {
            rowCount = isTablet ? tabletMinItems : phonePortraitRowCount;
        }

        // Minimum guarantee per mode
        int minGuarantee;
        if (isLandscape) {
            minGuarantee = isTablet ? tabletLandscapeRowCount : phoneLandscapeRowCount;
        } else {
            minGuarantee = isTablet ? tabletPortraitRowCount : phonePortraitRowCount;
        }

        // When there are fewer items than preferred columns, the count never drops below the
        // mode's minimum. For example, a tablet in landscape with 2 items keeps 5 columns rather
        // than stretching two items across the width. A negative total from bindSection is also
        // lifted to the minimum here.
        if (rowCount > totalItems) {
            rowCount = Math.max(totalItems, minGuarantee);
        }

        // compute item width
        int itemWidth = Math.round(((float) (availableWidth - (itemPadding * rowCount)) / rowCount));

        // Enforce minimum item width
        while (itemWidth < minItemWidth && rowCount > 2) {
            rowCount--;
            itemWidth = Math.round(((float) (availableWidth - (itemPadding * rowCount)) / rowCount));
        }

        // compute item height
        int itemHeight = Math.round(itemWidth * aspectRatio);

        // set results
        rowSize[0] = rowCount;
        rowSize[1] = itemWidth;
        rowSize[2] = itemHeight;
        // The gap goes to the holder, which uses it for item spacing.
        rowSize[3] = gap;
        return rowSize;
    }

    private void updateDimensions(Context context, int width) {
        // Unlike PuzzleListAdapter2, every value is re-read on each call. Orientation comes from
        // the configuration, not from comparing width and height.
        isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        isTablet = AppUtility.isTablet(context);
        aspectRatio = context.getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio);
        gap = AppUtility.dpToPx(context, 2);
        // Truncated after doubling: for example, gap 4 and padding 7.5 give (11.5 * 2) = 23.
        itemPadding = (int)((gap + (context.getResources().getDimension(R.dimen.puzzle_list_item_padding_dp)))*2);
        int minWidthDp = isTablet ? 140 : 130; 
        minItemWidth = AppUtility.dpToPx(context, minWidthDp);
        availableWidth = width;
        // 10 dp is reserved out of the given width before columns are computed.
        availableWidth -= AppUtility.dpToPx(context, 10);
    }

    public void bindSection(PuzzleSectionViewHolder holder, int position) {
        PuzzleCategory section = (PuzzleCategory)sections.get(position);
        int itemCount = section.getItems().size();
        if (section.getUuid().equalsIgnoreCase("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B"))
            itemCount -= 2;
        int[] itemLayout = computeLayout(itemCount);
        holder.bindItems(context, section, itemLayout, listener);
    }

    @Override
    public PuzzleSectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // return a row view
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated against the parent for its layout params but not attached; RecyclerView
        // attaches the view itself.
        View containerView = inflater.inflate(R.layout.puzzle_list_tab_layout, parent, false);

        // wrap the row view subclass for binding
        return new PuzzleSectionViewHolder(containerView, sectionListener);
    }

    /**
     * Reached through the onViewRecycled override; it clears the holder's scroll flag after the superclass
     * call.
     */
    public void recycleSection(PuzzleSectionViewHolder holder) {
        super.onViewRecycled(holder);
        holder.resetScrollFlag();
    }

    public PuzzleSectionAdapter(Context context, List sections, int width, PuzzleItemListener listener, PuzzleSectionViewHolder.TopStateListener sectionListener) {
        this.sections = sections;
        this.context = context;
        this.listener = listener;
        this.sectionListener = sectionListener;
        updateDimensions(context, width);
        this.setHasStableIds(true);
    }

    public void setSections(List sections) {
        // Only the reference is swapped; no notify call is made here.
        this.sections = sections;
    }

    /**
     * Index errors come from List.get, for example IndexOutOfBoundsException for a position past
     * the end.
     */
    public PuzzleCategory getSection(int position) { return (PuzzleCategory)sections.get(position); }

    public void refreshLayout(Context context, int width) {
        updateDimensions(context, width);
    }

    @Override
    public int getItemCount() {
        return (sections != null) ? sections.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return ((PuzzleCategory) sections.get(position)).getHashKey();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSection((PuzzleSectionViewHolder) holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleSection((PuzzleSectionViewHolder) holder);
    }
}
