/*
 * Lists config items in a RecyclerView and tracks the selection through each item's own selected
 * flag rather than a stored index. Lookups by key are case-insensitive and return the first match,
 * and the selected item and index are found by scanning for the first flagged item. selectItem
 * flags exactly one item, refreshes the whole list and tells the SelectionListener, either inline
 * or through a Handler. Each bind gives the holder the current selected index and the listener,
 * and holders are built with the view mode passed to the constructor.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;

import app.util.AppUtility;
import tek.games.net.jigsawpuzzle.R;

public class ConfigSelectorAdapter extends RecyclerView.Adapter {
    /**
     * Starts false, and its current value is passed as the second argument of onItemSelected.
     */
    private boolean selectable;
    private ArrayList items;
    private Context context;
    private int viewMode;
    private SelectionListener listener;

    public ConfigSelectorAdapter(Context context, ArrayList items, int viewMode, SelectionListener listener) {
        this.items = items;
        this.context = context;
        this.viewMode = viewMode;
        this.selectable = false;
        this.listener = listener;
    }

    /**
     * Only clears the flags and requests no refresh, so visible rows keep their old look until the
     * caller rebinds them.
     */
    public void clearSelection() {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                ((ConfigItem)items.get(i)).setSelected(false);
            }
        }
    }

    /**
     * ArrayList.clone is shallow, so the new list shares the same ConfigItem objects and a flag
     * changed through it shows in the adapter too.
     */
    public ArrayList getItemsCopy() {
        return (ArrayList) items.clone();
    }

    /**
     * A null match or a null list returns null, and the do-while loop returns null once the
     * iterator runs out without a match.
     */
    @Nullable
    public ConfigItem findItemByKey(String match) {
        ConfigItem item;

        if (match != null && match != "") {
            if (items != null) {
                Iterator<ConfigItem> allItems = items.iterator();
                do {
                    if (!allItems.hasNext()) {
                        return null;
                    }
                    item = allItems.next();
                } while (!((ConfigItem)item).getKey().equalsIgnoreCase(match));

                return item;
            }
        }

        return null;
    }

    /**
     * The counter starts at -1 and is incremented before each comparison, so it always equals the
     * index of the item just read; a match on the third item gives 2. Returns -1 for a null match,
     * a null list or no match.
     */
    public int indexOfKey(String match) {
        int foundIndex = -1;

        if (match != null && match != "") {
            if (items != null) {
                Iterator<ConfigItem> allItems = items.iterator();
                int i = -1;
                ConfigItem item;
                do {
                    if (!allItems.hasNext()) {
                        return foundIndex;
                    }
                    item = allItems.next();
                    i++;
                } while (!((ConfigItem)item).getKey().equalsIgnoreCase(match));
                foundIndex = i;
            }
        }

        return foundIndex;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList getItems() {
        return items;
    }

    public @Nullable
    ConfigItem getSelectedItem() {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (((ConfigItem)items.get(i)).isSelected()) {
                    return (ConfigItem)items.get(i);
                }
            }
        }

        return null;
    }

    public int getSelectedIndex() {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (((ConfigItem)items.get(i)).isSelected()) {
                    return i;
                }
            }
        }

        return -1;
    }

    public boolean isSelectable() {
        return selectable;
    }

    /**
     * getSelectedIndex rescans the whole list for every row that is bound.
     */
    public void bindItem(PuzzleItemHolder holder, int position) {
        holder.bind((ConfigItem)items.get(position), position, getSelectedIndex(), listener);
    }

    @Override
    public PuzzleItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View listItemView = inflater.inflate(R.layout.puzzle_config_selector_item_layout, null);
        PuzzleItemHolder holder = new PuzzleItemHolder(listItemView, this, viewMode);

        return holder;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * Every item other than index is cleared. An index at or past the end clears them all and
     * leaves selectedIndex at -1, so no refresh or callback follows. With a handler, the full
     * refresh and the callback run later on that handler's thread. The callback fires only when
     * notify is true. Any exception is logged and swallowed.
     */
    public void selectItem(final int index, final boolean notify, final Handler handler) {
        try {
            if (index <= -1 || items == null) {
                return;
            }
            int selectedIndex = -1;
            for (int i = 0; i < items.size(); i++) {
                if (i == index) {
                    ((ConfigItem)items.get(i)).setSelected(true);
                    selectedIndex = index;
                }
                else {
                    ((ConfigItem)items.get(i)).setSelected(false);
                }
            }

            if (selectedIndex != -1) {
                final ConfigItem item = (ConfigItem)items.get(selectedIndex);
                if (handler != null) {
                    handler.post(new Runnable() {

                                      @Override
                                      public void run() {
                                          notifyDataSetChanged();
                                          if (listener != null && notify) {
                                              listener.onItemSelected(item, selectable);
                                          }
                                      }
                    });
                }
                else {
                    notifyDataSetChanged();
                    if (listener != null && notify) {
                        listener.onItemSelected(item, selectable);
                    }
                }

            }

        }
        catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        PuzzleItemHolder holder = (PuzzleItemHolder) viewHolder;
        bindItem(holder, position);
    }

    public interface SelectionListener {
        void onIndexSelected(int value);
        void onItemSelected(ConfigItem item, boolean initialised);
    }
}
