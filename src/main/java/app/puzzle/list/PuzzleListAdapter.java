package app.puzzle.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.data.PuzzleCategory;
import app.data.StoreItem;

import tek.games.net.jigsawpuzzle.R;

/**
 * Puzzle cells of one section (a horizontal row, a grid or the next-puzzle bar). A follow-on
 * section, when set, is shown after the cells as one full-width row (view type 1) with its own
 * listener.
 */
public class PuzzleListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_PUZZLE = 0;
    private static final int TYPE_FOLLOW_ON = 1;

    private final List items;
    private final String sectionUuid;
    private int itemWidth;
    private int itemHeight;
    private final boolean flippable;
    private final Context context;
    private final PuzzleItemListener listener;

    private PuzzleCategory followOnSection = null;
    private PuzzleItemListener followOnListener = null;

    /**
     * flippable lets cells with sub-items flip through alternate thumbnails (used by the rows of
     * the main list).
     */
    public PuzzleListAdapter(List items, String sectionUuid, int itemWidth, int itemHeight, boolean flippable, Context context, PuzzleItemListener listener) {
        this.items = items;
        this.sectionUuid = sectionUuid;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.flippable = flippable;
        this.context = context;
        this.listener = listener;
    }

    public void setSize(int itemWidth, int itemHeight) {
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        notifyDataSetChanged();
    }

    public void setFollowOnSection(PuzzleCategory section, PuzzleItemListener sectionListener) {
        this.followOnSection = section;
        this.followOnListener = sectionListener;
        notifyDataSetChanged();
    }

    private int getPuzzleCount() {
        return items != null ? items.size() : 0;
    }

    private boolean hasFollowOnSection() {
        return followOnSection != null && followOnSection.getItems() != null && followOnSection.getItems().size() > 0;
    }

    @Override
    public int getItemCount() {
        return getPuzzleCount() + (hasFollowOnSection() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position < getPuzzleCount() ? TYPE_PUZZLE : TYPE_FOLLOW_ON;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOLLOW_ON) {
            View rowView = LayoutInflater.from(context).inflate(R.layout.puzzle_list_row_layout, parent, false);
            return new PromoViewHolder(rowView, null);
        }
        return new PuzzleViewHolder(context, itemWidth, itemHeight, flippable);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PromoViewHolder) {
            ((PromoViewHolder) holder).bind(context, followOnSection, itemWidth, itemHeight, followOnSection.getItemsWidthWeight(), followOnListener);
        } else {
            PuzzleViewHolder puzzleHolder = (PuzzleViewHolder) holder;
            puzzleHolder.setSize(itemWidth, itemHeight);
            puzzleHolder.bind((StoreItem) items.get(position), sectionUuid, listener);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof PuzzleViewHolder) {
            ((PuzzleViewHolder) holder).recycle();
        } else if (holder instanceof PromoViewHolder) {
            ((PromoViewHolder) holder).resetFocus();
        }
    }
}
