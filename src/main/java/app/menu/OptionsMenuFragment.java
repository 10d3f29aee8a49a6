/*
 * Builds and handles an in-game options menu shown as a vertical list in a MenuLayout. The host
 * activity, if it implements MenuActionListener, receives the type of each selected item. The
 * fragment keeps the ghost and preview flags in memory and stores the magic zoom flag through
 * SettingManager. Each showMenu call rebuilds the items from those flags so labels and icons match
 * the current state. The host can also set the ghost and preview flags directly between showings.
 */
package app.menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.SoundManager;
import app.util.SettingManager;
import app.util.AppUtility;

import app.menu.items.MenuActionListener;
import app.menu.items.MenuAdapter;
import app.menu.items.MenuItem;
import app.menu.items.MenuItemListener;
import app.menu.items.MenuItemType;

import java.util.ArrayList;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuLayout;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.CustomLinearLayoutManager;

public class OptionsMenuFragment extends Fragment implements MenuItemListener {

    private RecyclerView menuItems;
    private MenuAdapter adapter;
    private MenuActionListener listener;
    private MenuLayout menuLayout;
    private boolean showOnStart = false;
    /**
     * Held only by this fragment, so it starts false in each new instance; the ghost toggle,
     * enableGhostImage and disableGhostImage change it.
     */
    private boolean ghostImageOn = false;
    private boolean previewImageOn = false;

    public static OptionsMenuFragment newInstance(boolean showOnStart) {
        OptionsMenuFragment f = new OptionsMenuFragment();
        f.showOnStart = showOnStart;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_game_options_menu, container, false);
        setupMenu(root);
        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only when the attaching context implements MenuActionListener;
        // otherwise it stays null, and selections still flip flags but notify no one.
        if (context instanceof MenuActionListener) {
            listener = (MenuActionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a dispatch after detach does nothing instead of calling into the
        // detached activity.
        listener = null;
    }

    @Override
    public void onItemSelected(MenuItem item) {
        // The menu is hidden with animation before the item is acted on; item types with no case
        // here are ignored.
        setMenuExpanded(true, false);
        switch (item.getType()) {
            case AUTO_PLAY:
                autoPlay();
                break;
            case GHOST_IMAGE:
                toggleGhostImage();
                break;
            case MAGIC_ZOOM:
                toggleMagicZoom();
                break;
            case PREVIEW_IMAGE:
                togglePreviewImage();
                break;
            case SCATTER:
                scatterPieces();
                break;
            case SWEEP:
                sweepBoard();
                break;
        }
    }

    private void autoPlay() {
        dispatchItem(MenuItemType.AUTO_PLAY, false);
    }

    private void toggleGhostImage() {
        // Flipped before the dispatch, so both the host and the next rebuilt list see the new
        // state.
        ghostImageOn = !ghostImageOn;
        dispatchItem(MenuItemType.GHOST_IMAGE, false);
    }

    private void toggleMagicZoom() {
        // Reads the stored flag, which defaults to true when unset, and writes its negation as a
        // string. A stored true becomes "false", so the next buildMenuItems shows magic zoom as
        // off.
        final String magicZoomOn = String.valueOf(!SettingManager.getInstance(getContext()).getBoolean("isInGameMagicZoomOn", true));
        SettingManager.getInstance(getContext()).putValue("isInGameMagicZoomOn", magicZoomOn);
        dispatchItem(MenuItemType.MAGIC_ZOOM, false);
    }

    private void togglePreviewImage() {
        previewImageOn = !previewImageOn;
        dispatchItem(MenuItemType.PREVIEW_IMAGE, false);
    }

    private void scatterPieces() {
        dispatchItem(MenuItemType.SCATTER, false);
    }

    private void sweepBoard() {
        dispatchItem(MenuItemType.SWEEP, false);
    }

    private void dispatchItem(MenuItemType type, boolean silent) {
        // With no listener, no sound plays and nothing is sent; silent only skips the click sound,
        // which is requested with a delay of 50.
        if (listener != null) {
            if (!silent) {trackClick(50, "button_click");}
            listener.onMenuItemSelected(type);
        }
    }

    /**
     * Called from onCreateView; it assigns menuLayout and adapter, which showMenu and
     * setMenuExpanded rely on.
     */
    private void setupMenu(View root) {
        menuLayout = root.findViewById(R.id.menuLayout);
        menuItems = root.findViewById(R.id.menuItemsList);
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        menuItems.setLayoutManager(layoutManager);
        menuItems.setHasFixedSize(true);
        ArrayList<MenuItem> items = buildMenuItems();
        adapter = new MenuAdapter(items, getContext(), this);
        menuItems.setAdapter(adapter);
    }

    private ArrayList<MenuItem> buildMenuItems() {
        // Read on every build, so the magic zoom entry follows the latest persisted value, and it
        // is on when nothing is stored.
        final boolean isMagicZoomOn = SettingManager.getInstance(getContext()).getBoolean("isInGameMagicZoomOn", true);
        ArrayList<MenuItem> rv = new ArrayList<>();
        // Toggle items take an on label and icon, an off label and icon, and the current state,
        // from which the adapter can show one pair.
        rv.add(new MenuItem(MenuItemType.GHOST_IMAGE, R.string.ghost_image_on,
                R.drawable.ic_wallpaper_white_48dp, R.string.ghost_image_off,
                R.drawable.ic_crop_din_white_48dp, ghostImageOn));

        rv.add(new MenuItem(MenuItemType.PREVIEW_IMAGE, R.string.preview_window_on,
                R.drawable.ic_photo_size_select_large_white_48dp, R.string.preview_window_off,
                R.drawable.ic_no_photo_size_select_large_white_48dp, previewImageOn));

        rv.add(new MenuItem(MenuItemType.MAGIC_ZOOM, R.string.magic_zoom_on,
                R.drawable.ic_magic_zoom_on_white_48dp, R.string.magic_zoom_off,
                R.drawable.ic_magic_zoom_off_white_48dp, isMagicZoomOn));

        rv.add(new MenuItem(MenuItemType.SCATTER, R.string.scatter_pieces,
                R.drawable.ic_puzzle_bucket_white_48dp));

        rv.add(new MenuItem(MenuItemType.SWEEP, R.string.clean_board, R.drawable.ic_broom_alt_white_48dp));
        // The result is not used; no item is added here
        if (!AppUtility.isDisplaySizeAllowed(true)) {
            AppUtility.getManufacturer();
        }
        return rv;
    }

    public void showMenu(View anchor) {
        if (menuLayout != null) {
            // The items are rebuilt on each showing so that flags changed by toggles or setters
            // appear; this does nothing before onCreateView has run.
            adapter.setItems(buildMenuItems());
            menuLayout.showFromView(anchor, 75, true, true);
        }
    }

    private void setMenuExpanded(boolean isAnimated, boolean collapse) {
        if (menuLayout != null) {
            menuLayout.hideMenu(isAnimated, collapse);
        }
    }

    private void trackClick(long delay, final String fx) {
        SoundManager.getInstance(getContext()).playEffect(fx, delay);
    }

    /**
     * These setters change only the flag, with no dispatch or sound; the list reflects the change
     * on the next showMenu.
     */
    public void disableGhostImage() {
        ghostImageOn = false;
    }

    public void enableGhostImage() {
        ghostImageOn = true;
    }

    public void disablePreviewImage() {
        previewImageOn = false;
    }
}
