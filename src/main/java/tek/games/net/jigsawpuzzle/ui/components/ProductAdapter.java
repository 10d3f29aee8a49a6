/*
 * Shows ProductItem objects as store tiles in a RecyclerView: each tile is inflated from the
 * product row layout into a ProductViewHolder, bound with the one shared click listener, and
 * released through recycle when it scrolls away.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import tek.games.net.jigsawpuzzle.R;

/**
 * Store grid adapter; items are ProductItem objects and a tap on a tile goes to the listener.
 */
public class ProductAdapter extends RecyclerView.Adapter {
    /**
     * Raw list; every element is cast to ProductItem when it is bound or asked for its id.
     */
    private List items;
    private Context context;
    private ProductClickListener listener;

    public ProductAdapter(List items, Context context, ProductClickListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
        // Product keys are unique, so their ids keep tiles stable across refreshes.
        setHasStableIds(true);
    }

    /**
     * Does not notify the grid; call refresh afterwards so the new list is shown.
     */
    public void setItems(List items) {
        this.items = items;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.in_app_purchase_product_row_layout, parent, false);
        return new ProductViewHolder(itemView, context);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ProductViewHolder) holder).bind((ProductItem) items.get(position), listener);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        ((ProductViewHolder) holder).recycle();
    }

    /**
     * With stable ids on, RecyclerView uses this value to match tiles to items after a refresh.
     */
    @Override
    public long getItemId(int position) {
        return ((ProductItem) items.get(position)).getId();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so binding and getItemId never read it.
        return items != null ? items.size() : 0;
    }
}
