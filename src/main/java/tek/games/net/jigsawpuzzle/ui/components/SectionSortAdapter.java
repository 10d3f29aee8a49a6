/*
 * Shows the section sort choices as a single-choice list and applies a new choice. Each row's
 * click reaches selectSortOrder, which finds the option matching the chosen order and the option
 * currently checked. Only when both exist and differ does it save the order under a settings key,
 * play a click sound, move the check mark, and tell the listener.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.analytics.SoundManager;
import app.dialogs.SortSelectionDialog;
import app.puzzle.list.SortOrder;
import app.util.SettingManager;
import tek.games.net.jigsawpuzzle.R;

public class SectionSortAdapter extends RecyclerView.Adapter {
    /**
     * SortOption items in display order; their checked flags are the adapter's only record of
     * which order is selected.
     */
    private ArrayList sortOptions;
    private Context context;
    private SortSelectionDialog.SortOrderListener listener;

    public SectionSortAdapter(ArrayList sortOptions, Context context, SortSelectionDialog.SortOrderListener listener) {
        this.sortOptions = sortOptions;
        this.context = context;
        this.listener = listener;
    }

    private void trackEvent(long waitTime, String eventTracker) {
        if (this.context != null)
            SoundManager.getInstance(this.context).playEffect(eventTracker, waitTime);
    }

    @Override
    public SortOptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(this.context).inflate(R.layout.section_sort_selection_row_layout, null);
        return new SortOptionHolder(itemView, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindSortOption((SortOptionHolder) holder, position);
    }

    public void bindSortOption(SortOptionHolder holder, int position) {
        SortOption option = (SortOption) this.sortOptions.get(position);
        holder.bind(option);
    }

    /**
     * If several options match, the last match wins, as does the last checked option for
     * oldSelection.
     */
    public void selectSortOrder(SortOrder sortOrder) {
        int oldSelection = -1;
        int newSelection = -1;

        for (int i = 0; i < this.sortOptions.size(); i++) {
            SortOrder mOrder = ((SortOption) this.sortOptions.get(i)).getSortOrder();
            if (sortOrder.matches(mOrder))
                newSelection = i;

            if (((SortOption) this.sortOptions.get(i)).isChecked())
                oldSelection = i;
        }

        // Re-choosing the checked option does nothing, so no setting write, sound or listener call
        // happens. For example with options [A checked, B], choosing B gives old 0 and new 1, and
        // both rows are rebound.
        if (newSelection != -1 && oldSelection != -1 && newSelection != oldSelection) {
            // The order is stored as its toString text under "sectionItemsSortOrder".
            SettingManager.getInstance(this.context).putValue("sectionItemsSortOrder", sortOrder.toString());
            trackEvent(50, "button_click");

            //Uncheck old option
            SortOption option = (SortOption) this.sortOptions.get(oldSelection);
            option.setChecked(false);
            notifyItemChanged(oldSelection);

            //Check new option
            option = (SortOption) this.sortOptions.get(newSelection);
            option.setChecked(true);
            notifyItemChanged(newSelection);

            if (this.listener != null)
                this.listener.onSortOrderSelected(sortOrder);
        }
    }

    @Override
    public int getItemCount() {
        if (this.sortOptions != null)
            return this.sortOptions.size();
        return 0;
    }
}
