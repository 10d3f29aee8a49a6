/*
 * Shows language items in a RecyclerView and moves the selection between them. Each row's holder
 * calls selectLanguage on click. It finds the clicked item by code and the currently selected
 * item, swaps their flags and refreshes both rows. It then plays a click sound and reports the
 * choice to the dialog listener. Items are stored untyped and cast to LanguageItem wherever they
 * are read.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.analytics.SoundManager;
import app.dialogs.LocaleDialog;
import tek.games.net.jigsawpuzzle.R;

public class LanguageAdapter extends RecyclerView.Adapter {
    private ArrayList items;
    private Context context;
    private LocaleDialog.Listener listener;

    public LanguageAdapter(ArrayList items, Context ctx, LocaleDialog.Listener listener){
        this.items = items;
        this.context = ctx;
        this.listener = listener;
    }

    @Override
    public LanguageViewHolder onCreateViewHolder(ViewGroup viewGroup, int p) {
        // With a null parent the row's root layout_ attributes from the XML are not applied.
        View rowLayout = LayoutInflater.from(context).inflate(R.layout.app_language_selection_row_layout, null);
        LanguageViewHolder cvh = new LanguageViewHolder(rowLayout, this);

        return cvh;
    }

    /**
     * Only plays the named sound through SoundManager, passing the number as its second argument.
     * Nothing happens when the context is null.
     */
    private void logEvent(long time, String soundName) {
        if (context != null) {
            SoundManager.getInstance(context).playEffect(soundName, time);
        }
    }

    public void selectLanguage(LanguageItem selectedItem){
        int previousIndex = -1;
        int newIndex = -1;
        // Code matching ignores case. If several items match, or several are flagged selected, the
        // last index found wins in each case.
        for(int i=0; i< items.size(); i++){
            if(selectedItem.getCode().equalsIgnoreCase(((LanguageItem)items.get(i)).getCode()))
            {
                newIndex = i;
            }

            if(((LanguageItem)items.get(i)).isSelected()){
                previousIndex = i;
            }
        }

        // Nothing changes unless the clicked code is in the list and some item is already
        // selected. Clicking the selected row again clears and re-sets the same item, still
        // playing the sound and calling the listener.
        if(newIndex != -1 && previousIndex != -1) {
            logEvent(50, "button_click");

            ((LanguageItem)items.get(previousIndex)).setSelected(false);
            notifyItemChanged(previousIndex);

            ((LanguageItem)items.get(newIndex)).setSelected(true);
            notifyItemChanged(newIndex);

            if(listener != null){
                listener.onLanguageSelected(selectedItem);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (items != null ? items.size():0);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((LanguageViewHolder)holder, position);
    }

    public void bindItem(LanguageViewHolder holder, int position) {
        holder.bind((LanguageItem)items.get(position));
    }

}
