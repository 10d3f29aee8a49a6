/*
 * Lets the user choose how section items are sorted from a RecyclerView list of options, starting
 * from the order stored in settings. The listener is handed to the adapter, which reports the
 * chosen option. Closing through dismiss or cancel reports null to the same listener. The static
 * helpers decide whether the user's stored order applies and cache that decision for the process.
 */
package app.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.data.PuzzleListDatabase;
import app.puzzle.list.SortOrder;
import app.util.AppUtility;
import app.util.SettingManager;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.SectionSortAdapter;
import tek.games.net.jigsawpuzzle.ui.components.SortOption;

public class SortSelectionDialog extends SlideDownDialog {
    public static interface SortOrderListener { void onSortOrderSelected(SortOrder oldValue); }

    private SectionSortAdapter adapter;
    private SortOrder sortOrder;
    private LinearLayoutManager layoutManager;
    private RecyclerView sortList;
    private SortOrderListener listener;
    /**
     * Stays null until isSectionSortEnabled first runs. After that the answer is fixed for the
     * life of the process, so later changes to settings or counts are not seen.
     */
    private static Boolean cachedSortEnabled;

    public SortSelectionDialog(Context context, SortOrderListener listener)
    {
        super(context, R.layout.dialog_section_items_sort_selection, 250L, true, true, false, true);
        // Loaded before setupList because createAdapter passes this value to every option.
        this.sortOrder = loadSortOrder(context);
        this.listener=listener;
        setupList();
    }

    /**
     * Returns true only when the setting allows it or the device is a debug device, a
     * PuzzleListDatabase instance exists, more than one item is purchased and more than ten are
     * played. A call made before the database exists caches false, and that value stays.
     */
    public static boolean isSectionSortEnabled(Context context)
    {
        if(cachedSortEnabled==null) {
            if (!(AppUtility.isDebugDevice() || SettingManager.getInstance(context).getBoolean("allowSectionItemsSort", true)) ||
                    !PuzzleListDatabase.hasInstance() ||
                    PuzzleListDatabase.getInstance().getPurchasedCount() <= 1 ||
                    PuzzleListDatabase.getInstance().getPlayedCount() <= 10)
            {
                cachedSortEnabled=false;
            }
            else {
                cachedSortEnabled=true;
            }
        }
        return cachedSortEnabled;
    }
    private void setupList()
    {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);
        adapter = createAdapter(getContext());
        layoutManager=new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        sortList = (RecyclerView) findViewById(R.id.sortSelectionList);
        sortList.setHasFixedSize(true);
        sortList.setLayoutManager(layoutManager);
        sortList.setAdapter(adapter);
    }
    /**
     * Starts from the stored default order and lets the user's stored order override it only when
     * section sort is enabled. An unknown stored name makes valueOf throw; the exception is logged
     * and DEFAULT is returned.
     */
    public static SortOrder loadSortOrder(Context context)
    {
        try{
            SortOrder value = SortOrder.valueOf(SettingManager.getInstance(context).getString("defaultSectionItemsSortOrder", SortOrder.DEFAULT.toString()));
            if(isSectionSortEnabled(context)) {
                value = SortOrder.valueOf(SettingManager.getInstance(context).getString("sectionItemsSortOrder", value.toString()));
            }

            return value;
        }catch (Exception e)
        {
            AppUtility.logException(e);
        }
        return SortOrder.DEFAULT;
    }
    /**
     * Builds three options, or five when pack usage sorting is allowed. Each option receives the
     * current order alongside its own.
     */
    private SectionSortAdapter createAdapter(Context context)
    {
        ArrayList<SortOption> items = new ArrayList<>();

        items.add(new SortOption(sortOrder, SortOrder.DEFAULT, R.string.sort_by_default));
        items.add(new SortOption(sortOrder, SortOrder.ALPHABETICALLY, R.string.sort_by_alphabetically));
        if(SettingManager.getInstance(context).getBoolean("allowPackUsageSorting", true)){
            items.add(new SortOption(sortOrder, SortOrder.MOST_POPULAR_FIRST_COMPLETED_LAST, R.string.sort_by_most_popular_first));
            items.add(new SortOption(sortOrder, SortOrder.NEWEST_FIRST_COMPLETED_LAST, R.string.sort_by_newest_first));
        }
        items.add(new SortOption(sortOrder, SortOrder.DEFAULT_COMPLETED_LAST, R.string.sort_by_completed_last));

        return new SectionSortAdapter(items, getContext(), listener);
    }
    /**
     * Passes null to the listener, so listeners must accept null. cancel goes through
     * super.dismiss(), the same as dismiss().
     */
    @Override
    public void cancel() {
        super.dismiss();
        if(listener!=null) listener.onSortOrderSelected(null);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if(listener!=null) listener.onSortOrderSelected(null);
    }
}
