/*
 * Binds one category row: a title bar with an optional icon, a "see all" link whose label and
 * presence depend on the section's uuid and item count, and a nested horizontal list of puzzle
 * items. PuzzleListAdapter2 creates the holder and calls bind each time the row is bound. Each
 * bind builds a new PuzzleListAdapter, wrapped in an alpha adapter and then a scale animation
 * adapter. selectVisibleItem and getItemHolder query the nested list's layout manager, so they
 * only reach items currently laid out. hasFocusedItem is set by a successful hit test and cleared
 * by resetFocus when the row is recycled.
 */
package app.puzzle.list;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.security.SecureRandom;

import app.data.PuzzleCategory;
import app.util.AppUtility;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class PromoViewHolder extends RecyclerView.ViewHolder {
    private RecyclerView rowList;
    private LinearLayoutManager layoutManager;
    private PuzzleListAdapter rowAdapter;
    /**
     * Becomes true when selectVisibleItem finds an item whose hitTest accepts the drag position.
     * It is cleared by resetFocus, which PuzzleListAdapter2.recycleRow calls, so a reused holder
     * starts unfocused.
     */
    private boolean hasFocusedItem = false;

    private LinearLayout titleRow;
    private ImageView titleIcon;
    private LabelView titleLabel;
    private LinearLayout seeAllPanel;
    private LabelView seeAllLabel;
    private LinearLayout sortSectionPanel;

    public PromoViewHolder(View itemView, PuzzleListAdapter2 owner) {
        super(itemView);
        titleRow = (LinearLayout)itemView.findViewById(R.id.pnlRowTitle);
        titleIcon = (ImageView)itemView.findViewById(R.id.imgRowTitle);
        titleLabel = (LabelView) itemView.findViewById(R.id.txtRowTitle);
        seeAllPanel = (LinearLayout)itemView.findViewById(R.id.pnlRowSeeAll);
        seeAllLabel = (LabelView) itemView.findViewById(R.id.txtRowSeeAll);
        sortSectionPanel = (LinearLayout)itemView.findViewById(R.id.pnlSortSectionItems);
        rowList = (RecyclerView) itemView.findViewById(R.id.lstHorizontalRow);
        // Horizontal and not reversed, so layout positions increase from left to right. The
        // manager is kept in a field because selectVisibleItem and getItemHolder read its visible
        // range.
        layoutManager = new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false);
        layoutManager.setItemPrefetchEnabled(true);
        rowList.setLayoutManager(layoutManager);
        // Adapter changes do not resize the nested RecyclerView itself, so swapping adapters in
        // bind does not force the outer row to be measured again.
        rowList.setHasFixedSize(true);
        hasFocusedItem = false;
    }

    /**
     * Does nothing when no listener was given. Otherwise it hands over the whole section, not only
     * the items shown in the row.
     */
    private void notifySeeAll(PuzzleCategory section, PuzzleItemListener listener) {
        if (null != listener)
            listener.onPuzzleListChanged(section);
    }

    /**
     * Makes at most (lastVisible - firstVisible + 1) draws. Each draw picks a random position in
     * the visible range and stops at the first PuzzleViewHolder whose hitTest accepts it. For
     * example, with positions 3..6 visible there are up to 4 draws, each from nextInt(4) + 3.
     */
    public void selectVisibleItem(int dragPosition) {
        try {
            if (null != layoutManager && null != rowList) {
                int firstVisible = layoutManager.findFirstVisibleItemPosition();
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                for (int pick = firstVisible; pick <= lastVisible; pick++) {
                    SecureRandom random = new SecureRandom();
                    // pick a random visible item position
                    int itemPosition = random.nextInt((lastVisible - firstVisible) + 1) + firstVisible;
                    RecyclerView.ViewHolder holder = rowList.findViewHolderForLayoutPosition(itemPosition);
                    if (holder instanceof PuzzleViewHolder) {
                        PuzzleViewHolder puzzleHolder = (PuzzleViewHolder) holder;
                        if (puzzleHolder.hitTest(dragPosition, itemPosition)) {
                            hasFocusedItem = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    public void resetFocus() {
        hasFocusedItem = false;
    }

    /**
     * Returns null unless the position lies between the first and last visible positions and its holder is a
     * PuzzleViewHolder. An exception also gives null after logging.
     */
    public PuzzleViewHolder getItemHolder(int position) {
        try {
            if (null != layoutManager && null != rowList && (position > -1)) {
                int firstVisible = layoutManager.findFirstVisibleItemPosition();
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                // Holders still cached outside the visible range are not returned. For example,
                // with 2..5 visible, position 6 gives null.
                if (firstVisible <= position && lastVisible >= position) {
                    RecyclerView.ViewHolder holder = rowList.findViewHolderForLayoutPosition(position);
                    if (holder instanceof PuzzleViewHolder) {
                        return (PuzzleViewHolder) holder;
                    }
                }
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
        return null;
    }

    public void bind(Context context, PuzzleCategory section, int itemWidth, int itemHeight, int itemCount, PuzzleItemListener listener) {
        // A string resource named by the section title is used when it resolves to a positive id;
        // otherwise the title text is shown as is.
        int resourceId = AppUtility.getStringResourceId(context, section.getTitle());
        if (resourceId > 0) {
            titleLabel.setText(resourceId);
        } else {
            titleLabel.setText(section.getTitle());
        }

        int iconId = AppUtility.getDrawableResourceId(context, section.getTitleImage());
        // GONE rather than INVISIBLE, so a row without an icon gives its space to the title label.
        if (iconId > 0) {
            titleIcon.setImageResource(iconId);
            titleIcon.setVisibility(View.VISIBLE);
        } else {
            titleIcon.setVisibility(View.GONE);
        }

        if (section.isTitleVisible()) {
            titleRow.setVisibility(View.VISIBLE);
        } else {
            titleRow.setVisibility(View.GONE);
        }

        int sectionCount = section.getItems().size();
        String sectionUuid = section.getUuid();

        // The sort panel is hidden on every bind, whichever branch below runs.
        sortSectionPanel.setVisibility(View.GONE);
        // The main branch runs only when the section holds more than itemCount + 1 items. For
        // example, with itemCount 3, a section of 5 items takes this branch, while one of 4 falls
        // to the else branch, where only the history section keeps a link.
        if (sectionCount != 0 && sectionCount > itemCount + 1) {
            if (sectionCount > 0 && sectionUuid.equalsIgnoreCase("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1")) {
                seeAllLabel.setText(R.string.view_more);
                seeAllPanel.setVisibility(View.VISIBLE);
                // The click listener is set again on every bind, so a recycled panel always opens
                // the section bound last. Branches that hide the panel leave the old listener in
                // place, but a GONE panel cannot be clicked.
                seeAllPanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        notifySeeAll(section, listener);
                    }
                });
            } else if (sectionUuid.equalsIgnoreCase("E777052E-BE76-49E8-B994-5A06544D138B")) {
                seeAllLabel.setText(R.string.puzzle_history);
                seeAllPanel.setVisibility(View.VISIBLE);
                seeAllPanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        notifySeeAll(section, listener);
                    }
                });
            } else if (sectionUuid.equalsIgnoreCase("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B") && sectionCount <= 2) {
                seeAllPanel.setVisibility(View.GONE);
            } else if(sectionUuid.equalsIgnoreCase("FollowOnSection")){
                //No "View All" link for follow-on-section.
                seeAllPanel.setVisibility(View.GONE);
            }
            else {
                // Every other section that overflows its row gets the "view all" link.
                seeAllLabel.setText(R.string.view_all);
                seeAllPanel.setVisibility(View.VISIBLE);
                seeAllPanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        notifySeeAll(section, listener);
                    }
                });
            }
        } else {
            // The history section shows its link whenever it has any items, even when they all fit
            // in the row; every other section hides the link here.
            if (sectionCount > 0 && sectionUuid.equalsIgnoreCase("E777052E-BE76-49E8-B994-5A06544D138B")) {
                seeAllLabel.setText(R.string.puzzle_history);
                seeAllPanel.setVisibility(View.VISIBLE);
                seeAllPanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        notifySeeAll(section, listener);
                    }
                });
            } else {
                seeAllPanel.setVisibility(View.GONE);
            }
        }

        // When the outer list prefetches this row, itemCount + 1 nested items are laid out ahead.
        // For example, a row sized for 3 items prefetches 4.
        layoutManager.setInitialPrefetchItemCount(itemCount + 1);

        // A fresh adapter is built on every bind, replacing the items of whichever section the
        // recycled row showed before.
        rowAdapter = new PuzzleListAdapter(section.getItems(), sectionUuid, itemWidth, itemHeight, true, context, listener);
        // add animation
        AnimationAdapter cellAnimationAdapter = new AlphaInAnimationAdapter(rowAdapter);
        // Fades items in over 500 ms.
        cellAnimationAdapter.setDuration(500);
        cellAnimationAdapter.setAnimateOnlyNew(false);
        // add scale
        AnimationAdapter animationAdapter = new ScaleInAnimationAdapter(cellAnimationAdapter, 0.96f);
        animationAdapter.setDuration(300);
        animationAdapter.setAnimateOnlyNew(false);
        // set the adapter
        rowList.setAdapter(animationAdapter);
    }
}
