/*
 * Feeds the nested completion history list. It keeps its own list of CompletedPuzzle entries,
 * filtered on every setItems call, and hands each entry to a CompletionHistoryViewHolder to draw.
 * When the RecyclerView recycles a holder, the adapter frees that holder's thumbnail.
 */
package app.challenges;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.data.CompletedPuzzle;

import tek.games.net.jigsawpuzzle.R;

public class CompletionHistoryAdapter extends RecyclerView.Adapter<CompletionHistoryViewHolder> {

    private List completions;
    private Context context;
    /**
     * Can be changed through setLayoutResId; only holders created afterwards use the new layout.
     */
    private int layoutResId = R.layout.puzzle_completion_history_item_layout; //default layout

    public CompletionHistoryAdapter(List items, Context context) {
        // The list is created before setItems runs, since setItems clears it first.
        completions = new ArrayList();
        this.context = context;
        setItems(items);
        super.setHasStableIds(true);
    }

    public void bindItem(CompletionHistoryViewHolder holder, int position) {
        CompletedPuzzle item = (CompletedPuzzle) completions.get(position);
        holder.bind(item);
    }

    @Override
    public CompletionHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View view = inflater.inflate(layoutResId, null);
        CompletionHistoryViewHolder holder = new CompletionHistoryViewHolder(view, this.context);
        return holder;
    }

    /**
     * Calls the base onViewRecycled directly rather than the override below, which itself routes
     * here, so there is no recursion.
     */
    public void recycleItem(CompletionHistoryViewHolder holder) {
        super.onViewRecycled(holder);
        holder.releaseThumbnail();
    }

    /**
     * Only empties the list; no change notification is sent from here.
     */
    public void clearItems() {
        if (completions != null) {
            completions.clear();
        }
    }

    public void setLayoutResId(int value) {
        layoutResId = value;
    }

    // Only completions with a recorded duration are listed
    public void setItems(List items) {
        completions.clear();
        for (Object item : items) {
            if (((CompletedPuzzle)item).getDuration()>0){
                completions.add(item);
            }
        }
    }

    @Override
    public int getItemCount() {
        if (completions != null) {
            return completions.size();
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // Uses the completion's hash key as the stable id, which setHasStableIds in the
        // constructor relies on.
        return ((CompletedPuzzle) completions.get(position)).getHashKey();
    }

    @Override
    public void onViewRecycled(CompletionHistoryViewHolder holder) {
        recycleItem(holder);
    }

    @Override
    public void onBindViewHolder(CompletionHistoryViewHolder holder, int position) {
        bindItem(holder, position);
    }
}
