/*
 * Presents the board background choices as a horizontal list in a dialog at the top of the window,
 * optionally shifted left or right. The list is a fixed set of asset pairs. Each pair is built
 * with the currently saved background setting, and the dialog's listener is also passed to the
 * adapter. Closing by cancel or dismiss sends null to the listener. Freeing the adapter's items is
 * a separate step in dismissWindow, and findSelectedTile depends on the adapter still existing.
 */
package app.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.util.AppUtility;
import app.util.SettingManager;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.BackgroundOption;
import tek.games.net.jigsawpuzzle.ui.components.BackgroundSelectionAdapter;
import tek.games.net.jigsawpuzzle.ui.components.LabelSide;

public class BoardBackgroundDialog extends SlideDownDialog
{
    /**
     * Created in setupLayout and set to null by dismissWindow.
     */
    private BackgroundSelectionAdapter adapter;
    private RecyclerView backgroundList;
    private LabelSide alignment;
    private BoardBackgroundListener listener;
    /**
     * Saved setting value, read in each constructor and again in findSelectedTile; buildAdapter
     * hands it to every option.
     */
    private String backgroundImagePath;
    /**
     * Field initializers run before the constructor bodies, so this default is ready when the
     * setting is first read; it equals the board path of the first list entry.
     */
    private String defaultBackgroundPath = "assets/backgroundTiles/board_tile_1.jpg";
    private LinearLayoutManager layoutManager;

    public interface BoardBackgroundListener
    {
        public void onBackgroundSelected(BackgroundOption selectedItem);
    }

    /**
     * Allows only a left or right shift; the other constructor also accepts BOTTOM, which leaves
     * the horizontal offset unchanged.
     */
    public BoardBackgroundDialog(Context context, boolean leftAlign, BoardBackgroundListener listener)
    {
        super(context, R.layout.dialog_board_background_selection, 250, false, false, false, false);
        alignment = leftAlign ? LabelSide.LEFT : LabelSide.RIGHT;
        // Read before setupLayout, because buildAdapter passes this value to every option it
        // creates.
        backgroundImagePath = SettingManager.getInstance(context).getString("board_background_image_path", defaultBackgroundPath);
        // Assigned before setupLayout so the adapter is built with this listener rather than null.
        this.listener = listener;
        setupLayout();
    }

    public BoardBackgroundDialog(Context context, LabelSide alignment, BoardBackgroundListener listener)
    {
        super(context, R.layout.dialog_board_background_selection, 250, false, false, false, false);
        this.alignment = alignment;
        backgroundImagePath = SettingManager.getInstance(context).getString("board_background_image_path", defaultBackgroundPath);
        this.listener = listener;
        setupLayout();
    }

    private void setupLayout()
    {
        int[] layoutSizes = AppUtility.getLayoutSizes(getContext());
        // 85 percent of layoutSizes[0] with no upper limit; for example 1080 gives 91800/100 =
        // 918.
        int requiredWidth = (layoutSizes[0] * 85) / 100;
        WindowManager.LayoutParams wmlp = getWindow().getAttributes();

        wmlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        wmlp.width = requiredWidth;
        // Offset is half of layoutSizes[2], positive for LEFT and negative for RIGHT; BOTTOM keeps
        // the default x.
        if (alignment != LabelSide.BOTTOM) wmlp.x = layoutSizes[2] / 2 * (alignment == LabelSide.LEFT ? 1 : -1);

        // setAttributes applies the changed gravity, width and offset to the window.
        getWindow().setAttributes(wmlp);

        adapter = buildAdapter();
        // Horizontal and not reversed, so items follow the order of the list built in
        // buildAdapter.
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        backgroundList = (RecyclerView) findViewById(R.id.backgroundSelectionList);
        // Tells the RecyclerView its own size does not depend on the adapter's contents, so item
        // changes need not resize it.
        backgroundList.setHasFixedSize(true);
        backgroundList.setLayoutManager(layoutManager);
        backgroundList.setAdapter(adapter);
    }

    @Override
    public void cancel()
    {
        super.dismiss();
        // The listener gets null here, the same as on dismiss, so callers see one close signal
        // either way; releasing the adapter is left to dismissWindow.
        if(listener != null) listener.onBackgroundSelected(null);
    }

    @Override
    public void dismiss()
    {
        super.dismiss();
        if(listener != null) listener.onBackgroundSelected(null);
    }

    // Releases the adapter's items and drops the adapter.
    public void dismissWindow()
    {
        // A second call does nothing because the adapter is already null.
        if (this.adapter != null)
        {
            this.adapter.releaseItems();
            this.adapter = null;
        }
    }

    /**
     * Needs the adapter, so it has to be called before dismissWindow clears it; the result is
     * whatever findItemByKey returns for the saved path.
     */
    public BackgroundOption findSelectedTile()
    {
        // Rereads the setting on every call, so a value saved after construction is used for the
        // lookup.
        backgroundImagePath = SettingManager.getInstance(getContext()).getString("board_background_image_path", defaultBackgroundPath);
        BackgroundOption found = adapter.findItemByKey(backgroundImagePath);
        return found;
    }

    private BackgroundSelectionAdapter buildAdapter()
    {
        ArrayList<BackgroundOption> backgroundOptions = new ArrayList<BackgroundOption>();

        // Every option receives this saved value as well as its own pair of paths.
        String mainInventoryBackgroundPath = backgroundImagePath;
        // Each entry pairs an inventory image with a board image. The last flag is true for all 18
        // entries from backgroundTiles and false for all 15 from backgrounds.
        backgroundOptions.add(new BackgroundOption(getContext(), mainInventoryBackgroundPath,  "assets/backgroundTiles/inventory_tile_1.jpg",  "assets/backgroundTiles/board_tile_1.jpg", true));
        backgroundOptions.add(new BackgroundOption(getContext(), mainInventoryBackgroundPath,  "assets/backgroundTiles/inventory_tile_2.jpg",  "assets/backgroundTiles/board_tile_2.jpg", true));
        backgroundOptions.add(new BackgroundOption(getContext(), mainInventoryBackgroundPath,  "assets/backgroundTiles/inventory_tile_3.jpg",  "assets/backgroundTiles/board_tile_3.jpg", true));
        backgroundOptions.add(new BackgroundOption(getContext(), mainInventoryBackgroundPath,  "assets/backgroundTiles/inventory_tile_4.jpg",  "assets/backgroundTiles/board_tile_4.jpg", true));
        backgroundOptions.add(new BackgroundOption(getContext(), mainInventoryBackgroundPath,  "assets/backgroundTiles/inventory_tile_5.jpg",  "assets/backgroundTiles/board_tile_5.jpg", true));
        backgroundOptions.add(new BackgroundOption(getContext(), mainInventoryBackgroundPath,  "assets/backgroundTiles/inventory_tile_9.jpg",  "assets/backgroundTiles/board_tile_9.jpg", true));
        backgroundOptions.add(new BackgroundOption(getContext(), mainInventoryBackgroundPath,  "assets/backgroundTiles/inventory_tile_15.jpg",  "assets/backgroundTiles/board_tile_15.jpg", true));
        // Board tiles 16 to 21 reuse inventory images that are also paired with other board tiles,
        // such as inventory_tile_1 here and for board_tile_1.
        backgroundOptions.add(new BackgroundOption(getContext(), mainInventoryBackgroundPath,  "assets/backgroundTiles/inventory_tile_1.jpg",  "assets/backgroundTiles/board_tile_16.jpg", true));
        backgroundOptions.add(new BackgroundOption(getContext(), mainInventoryBackgroundPath,  "assets/backgroundTiles/inventory_tile_9.jpg",  "assets/backgroundTiles/board_tile_17.jpg", true));
        backgroundOptions.add(new BackgroundOption(getContext(), mainInventoryBackgroundPath,  "assets/backgroundTiles/inventory_tile_14.jpg",  "assets/backgroundTiles/board_tile_18.jpg", true));
        backgroundOptions.add(new BackgroundOption(getContext(), mainInventoryBackgroundPath,  "assets/backgroundTiles/inventory_tile_13.jpg",  "assets/backgroundTiles/board_tile_19.jpg", true));
        backgroundOptions.add(new BackgroundOption(getContext(), mainInventoryBackgroundPath,  "assets/backgroundTiles/inventory_tile_15.jpg",  "assets/backgroundTiles/board_tile_20.jpg", true));
        backgroundOptions.add(new BackgroundOption(getContext(), mainInventoryBackgroundPath,  "assets/backgroundTiles/inventory_tile_3.jpg",  "assets/backgroundTiles/board_tile_21.jpg", true));

        // Tiles 10 to 14 are added after tile 21, and the adapter receives the entries in this
        // order.
        backgroundOptions.add(new BackgroundOption(getContext(), mainInventoryBackgroundPath,  "assets/backgroundTiles/inventory_tile_10.jpg",  "assets/backgroundTiles/board_tile_10.jpg", true));
        backgroundOptions.add(new BackgroundOption(getContext(), mainInventoryBackgroundPath,  "assets/backgroundTiles/inventory_tile_11.jpg",  "assets/backgroundTiles/board_tile_11.jpg", true));
        backgroundOptions.add(new BackgroundOption(getContext(), mainInventoryBackgroundPath,  "assets/backgroundTiles/inventory_tile_12.jpg",  "assets/backgroundTiles/board_tile_12.jpg", true));
        backgroundOptions.add(new BackgroundOption(getContext(), mainInventoryBackgroundPath,  "assets/backgroundTiles/inventory_tile_13.jpg",  "assets/backgroundTiles/board_tile_13.jpg", true));
        backgroundOptions.add(new BackgroundOption(getContext(), mainInventoryBackgroundPath,  "assets/backgroundTiles/inventory_tile_14.jpg",  "assets/backgroundTiles/board_tile_14.jpg", true));

        // Entries from the backgrounds folder all carry a false flag; number 15 is added before 10
        // to 14.
        backgroundOptions.add(new BackgroundOption(getContext(), mainInventoryBackgroundPath,  "assets/backgrounds/inventory_background_1.jpg",  "assets/backgrounds/board_background_1.jpg", false));
        backgroundOptions.add(new BackgroundOption(getContext(), mainInventoryBackgroundPath,  "assets/backgrounds/inventory_background_2.jpg",  "assets/backgrounds/board_background_2.jpg", false));
        backgroundOptions.add(new BackgroundOption(getContext(), mainInventoryBackgroundPath,  "assets/backgrounds/inventory_background_3.jpg",  "assets/backgrounds/board_background_3.jpg", false));
        backgroundOptions.add(new BackgroundOption(getContext(), mainInventoryBackgroundPath,  "assets/backgrounds/inventory_background_4.jpg",  "assets/backgrounds/board_background_4.jpg", false));
        backgroundOptions.add(new BackgroundOption(getContext(), mainInventoryBackgroundPath,  "assets/backgrounds/inventory_background_5.jpg",  "assets/backgrounds/board_background_5.jpg", false));
        backgroundOptions.add(new BackgroundOption(getContext(), mainInventoryBackgroundPath,  "assets/backgrounds/inventory_background_6.jpg",  "assets/backgrounds/board_background_6.jpg", false));
        backgroundOptions.add(new BackgroundOption(getContext(), mainInventoryBackgroundPath,  "assets/backgrounds/inventory_background_7.jpg",  "assets/backgrounds/board_background_7.jpg", false));
        backgroundOptions.add(new BackgroundOption(getContext(), mainInventoryBackgroundPath,  "assets/backgrounds/inventory_background_8.jpg",  "assets/backgrounds/board_background_8.jpg", false));
        backgroundOptions.add(new BackgroundOption(getContext(), mainInventoryBackgroundPath,  "assets/backgrounds/inventory_background_9.jpg",  "assets/backgrounds/board_background_9.jpg", false));
        backgroundOptions.add(new BackgroundOption(getContext(), mainInventoryBackgroundPath,  "assets/backgrounds/inventory_background_15.jpg",  "assets/backgrounds/board_background_15.jpg", false));

        backgroundOptions.add(new BackgroundOption(getContext(), mainInventoryBackgroundPath,  "assets/backgrounds/inventory_background_10.jpg",  "assets/backgrounds/board_background_10.jpg", false));
        backgroundOptions.add(new BackgroundOption(getContext(), mainInventoryBackgroundPath,  "assets/backgrounds/inventory_background_11.jpg",  "assets/backgrounds/board_background_11.jpg", false));
        backgroundOptions.add(new BackgroundOption(getContext(), mainInventoryBackgroundPath,  "assets/backgrounds/inventory_background_12.jpg",  "assets/backgrounds/board_background_12.jpg", false));
        backgroundOptions.add(new BackgroundOption(getContext(), mainInventoryBackgroundPath,  "assets/backgrounds/inventory_background_13.jpg",  "assets/backgrounds/board_background_13.jpg", false));
        backgroundOptions.add(new BackgroundOption(getContext(), mainInventoryBackgroundPath,  "assets/backgrounds/inventory_background_14.jpg",  "assets/backgrounds/board_background_14.jpg", false));

        // The dialog's listener is passed on to the adapter as well.
        BackgroundSelectionAdapter rval = new BackgroundSelectionAdapter(backgroundOptions, getContext(), listener);
        return rval;
    }


}
