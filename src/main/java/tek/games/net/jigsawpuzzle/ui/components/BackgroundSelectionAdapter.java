/*
 * Shows background options as a RecyclerView list of BackgroundViewHolder rows and moves the
 * single selection when a row is tapped. Each holder calls back into selectBackground, which
 * updates the selected flags in the shared option list, stores the chosen image path under
 * "board_background_image_path" through SettingManager, refreshes the two affected rows and
 * notifies the dialog listener. releaseItems recycles every option and drops the list once it is
 * no longer needed.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.analytics.SoundManager;
import app.dialogs.BoardBackgroundDialog;
import app.util.SettingManager;
import tek.games.net.jigsawpuzzle.R;

public class BackgroundSelectionAdapter extends RecyclerView.Adapter
{
    private ArrayList items;

    private Context context;

    private BoardBackgroundDialog.BoardBackgroundListener listener;

    public BackgroundSelectionAdapter(ArrayList items, Context context, BoardBackgroundDialog.BoardBackgroundListener listener)
    {
        this.items=items;
        this.context=context;
        this.listener=listener;
    }

    /**
     * Plays the named effect through SoundManager with the given amount, and does nothing when no
     * context was supplied.
     */
    private void logEvent(long amount, String action) {
        if (context != null)
            SoundManager.getInstance(context).playEffect(action, amount);
    }

    /**
     * Scans the list comparing image paths case-insensitively and returns the first match, or null
     * when none matches.
     */
    public @Nullable
    BackgroundOption findItemByKey(String itemKey)
    {
        for(int i=0;i<items.size();i++)
        {
            if(itemKey.equalsIgnoreCase(((BackgroundOption)items.get(i)).getImagePath()))
                return (BackgroundOption)items.get(i);
        }
        return null;
    }

    public void bindItem(BackgroundViewHolder holder, int position)
    {
        holder.bind((BackgroundOption)items.get(position));
    }

    @Override
    public BackgroundViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View listItemView = inflater.inflate(R.layout.puzzle_background_selection_row_layout, null);
        BackgroundViewHolder holder = new BackgroundViewHolder(listItemView, this);
        return holder;
    }

    /**
     * Finds the tapped option's index by image path and the currently selected index in one pass.
     * Changes happen only when both are found, so if no option is already marked selected a tap
     * does nothing. Tapping the current option gives equal indexes: its flag is cleared and set
     * again, the setting is rewritten and the listener still fires.
     */
    public void selectBackground(BackgroundOption tile)
    {
        int selectedIndex=-1;
        int previousSelectedIndex=-1;
        for(int i=0;i<items.size();i++)
        {
            if(tile.getImagePath().equalsIgnoreCase(((BackgroundOption)items.get(i)).getImagePath()))
                selectedIndex=i;
            if(((BackgroundOption)items.get(i)).isSelected())
                previousSelectedIndex =i;
        }


        if(selectedIndex!=-1 && previousSelectedIndex!=-1)
        {
            SettingManager.getInstance(context).putValue("board_background_image_path",tile.getImagePath());
            logEvent(50, "button_click");

            ((BackgroundOption)items.get(previousSelectedIndex)).setSelected(false);
            // Only the two changed rows are rebound, which redraws their borders.
            notifyItemChanged(previousSelectedIndex);

            ((BackgroundOption)items.get(selectedIndex)).setSelected(true);
            notifyItemChanged(selectedIndex);

            if(listener!=null)
                listener.onBackgroundSelected(tile);
        }
    }

    @Override
    public int getItemCount() {
        return items!=null?items.size():0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        BackgroundViewHolder holder=(BackgroundViewHolder)viewHolder;
        bindItem(holder, position);
    }

    /**
     * Each option is recycled before the list is cleared; afterwards the list is null and
     * getItemCount reports 0.
     */
    public void releaseItems()
    {
        if(items!=null)
        {
            for(int i=0;i<items.size();i++)
                ((BackgroundOption)items.get(i)).recycle();
            items.clear();
            items =null;
        }
    }
}
