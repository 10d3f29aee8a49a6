/*
 * Feeds completed puzzles to a RecyclerView: each row is inflated and sized once, then bound per
 * position by passing the puzzle, the current size and the shared listener to the view holder.
 * Recycled rows are unbound so they drop their click handlers and image request.
 */
package puzzle.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.data.CompletedPuzzle;

import java.util.ArrayList;
import java.util.List;

import tek.games.net.jigsawpuzzle.R;

public class HistoryAdapter extends RecyclerView.Adapter {
    private Context context;
    private List items = new ArrayList();
    private HistoryActionListener listener;
    private int itemWidth = 0;
    private int itemHeight = 0;

    public HistoryAdapter(List<CompletedPuzzle> items, int itemWidth, int itemHeight, Context context, HistoryActionListener listener) {
        this.context = context;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.listener = listener;
        this.items = items;

        // Stable ids rely on getItemId, which returns each puzzle's hash key, so two puzzles with
        // the same key share an id.
        setHasStableIds(true);
    }

    /**
     * The RecyclerView is not notified here; rows show the new list only after the caller issues a
     * notify call.
     */
    public void setItems(List items) {
        this.items = items;
    }

    /**
     * New sizes reach holders created later and the thumbnail load on later binds; existing
     * holders keep the panel sizes set in their constructor.
     */
    public void setSize(int itemWidth, int itemHeight) {
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
    }

    @Override
    public HistoryItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so layout attributes on the layout's root element are not
        // applied.
        View itemView = LayoutInflater.from(context).inflate(R.layout.puzzle_history_item_layout, null);

        return new HistoryItemViewHolder(itemView, context, itemWidth, itemHeight);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((HistoryItemViewHolder) holder, position);
    }

    public void bindItem(HistoryItemViewHolder holder, int position) {
        final CompletedPuzzle item = (CompletedPuzzle) items.get(position);

        holder.bind(item, itemWidth, itemHeight, listener);
    }

    /* Returns the number of items */
    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of failing.
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return ((CompletedPuzzle) items.get(position)).getHashKey();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleItem((HistoryItemViewHolder) holder);
    }

    public void recycleItem(HistoryItemViewHolder holder) {
        super.onViewRecycled(holder);

        holder.unbind();
    }
}
