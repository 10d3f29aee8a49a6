/*
 * Shows one puzzle pack, passed in the launch intent as JSON, as a header with its thumbnail,
 * title, count and price, a grid of its puzzles, and buttons to buy, download, remove or favourite
 * it. onCreate defers handleLaunchBundle by 300 ms, and that method parses the pack and calls
 * bindCategory. bindCategory sets the buttons from the pack's state, creates the dialogs and
 * starts loadCategory. buildItemList runs on a worker thread, and its result comes back through
 * CategoryLoadCallbackImpl to uiHandler, where setupPuzzleList builds the grid. Most handlers
 * share the category field and the launching flag.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.GameActivityBase;
import app.data.PuzzleCategory;
import app.data.PuzzleListDatabase;
import app.data.StoreItem;
import app.dialogs.ConfirmationDialog;
import app.dialogs.CoinPurchaseDialog;
import app.dialogs.DownloadDialog;
import app.dialogs.PuzzleDialogHost;
import app.dialogs.PuzzlePurchaseDialog;
import app.puzzle.list.ImageEffects;
import app.puzzle.list.PuzzleItemListener;
import app.puzzle.list.PuzzleListAdapter;
import app.util.AppUtility;
import app.util.ScreenType;
import app.util.SettingManager;

import ads.AdManager;


import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.Glide;

import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.NextPuzzleToPlayView;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.SpeechBubbleView;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

/**
 * Also serves as the grid's listener for puzzle taps and as the ad manager's pending-reward
 * listener; the reward listener is registered in handleLaunchBundle.
 */
public class PuzzleCategoryActivity_ND_SPP extends GameActivityBase implements PuzzleItemListener, AdManager.PendingRewardListener {
    private PuzzleDialogHost dialogHost;
    private PuzzlePurchaseDialog purchaseDialog;
    private DownloadDialog downloadDialog;
    private CoinPurchaseDialog coinPurchaseDialog;
    RecyclerView puzzleRecycler;
    private GridLayoutManager layoutManager;
    private PuzzleListAdapter adapter;
    /**
     * Posts list results from the worker thread, delayed launches and delayed UI steps back onto
     * the thread that created the activity.
     */
    final Handler uiHandler = new Handler();
    /**
     * Holds the uuid of the section this pack was opened from, read from the launch extras. When
     * it is non-empty, buildItemList offers the packs listed after this one in that section as a
     * follow-on row.
     */
    private String parentSectionUuid = "";
    /**
     * Colour taken from the launch extras. A value of 0 means no tint; any other value makes
     * applyPaletteBackground paint a gradient from it.
     */
    private int paletteColor = 0;
    private LinearLayout contentHolder;
    private SpeechBubbleView speechBubble;
    AppBarLayout appBar;
    private ImageView thumbnailView;
    private ImageView buyNowIcon;
    private LinearLayout headerTopSpacer;
    private LinearLayout headerContainer;
    private LinearLayout contentContainer;
    private RelativeLayout headerHolder;
    private LinearLayout categoryTitleLayout;
    private LinearLayout categoryTitlePortHolder;
    private LinearLayout categoryTitleLandHolder;
    private LabelView categoryTitleLabel;
    private LabelView itemsCountLabel;
    private LabelView categoryTitleLabel2;
    private LabelView itemsCountLabel2;
    private LinearLayout priceHolder;
    private ImageView priceUnitIcon;
    private AppCompatTextView priceTagLabel;
    private LinearLayout priceHolder1;
    private LabelView priceTagLabel1;
    private CompositeButton removeFavouriteButton;
    private CompositeButton addFavouriteButton;
    private CompositeButton removeDownloadButton;
    private CompositeButton downloadAllButton;
    private LinearLayout footerContainer;
    private RelativeLayout buyNowButton;
    private CompositeButton removePurchasedButton;
    /**
     * Set when the screen is being left, by a play launch or a back press. Thumbnail callbacks
     * test it so that an image arriving late is not drawn.
     */
    private boolean launching = false;
    /**
     * The pack currently shown; bindCategory replaces it. The action handlers read this field when
     * they run, so they act on the most recent bind.
     */
    private StoreItem category;
    /**
     * Analytics screen name used for most events. handleLaunchBundle switches it for packs whose
     * uuid starts with highlights_.
     */
    private String screenName = "puzzle_category_view";
    private int screenIndex = 0;
    /**
     * Result callback for buildItemList. Each build calls at most one of these methods, on the
     * thread that ran the build: onEmpty for a null category and onLoaded otherwise.
     */
    interface CategoryLoadListener {

        void onEmpty();

        void onLoaded(List<StoreItem> itemList, PuzzleCategory section);
    }
    /**
     * Each confirmation dialog is created anew on every request and kept in a field so that its
     * own response listener can dismiss it.
     */
    ConfirmationDialog deleteConfirm = null;
    ConfirmationDialog downloadConfirm = null;
    ConfirmationDialog removeConfirm = null;
    private NextPuzzleToPlayView nextPuzzleView;

    /**
     * Logs an analytics event for the bound pack under the given event name, with the action as a
     * parameter. The pack's price is sent under the key count. Does nothing when no pack is bound.
     */
    private void trackCategoryEvent(String event, String action) {
        if (category != null) {
            Bundle bundle = new Bundle();
            int price = category.getPrice();
            bundle.putInt("count", price);
            bundle.putString("category_name", category.getName());
            bundle.putString("category_uuid", category.getUuid());
            bundle.putString("action", action);
            AppUtility.logAnalyticsEvent(getApplicationContext(), event, bundle);
        }
    }

    /**
     * Logs a view_item analytics event for the bound pack, with its name, uuid, price and a fixed
     * item_category. Logs nothing when no pack is bound.
     */
    private void trackViewItem() {
        if (category != null) {
            Bundle params = new Bundle();
            params.putString("item_name", category.getName());
            params.putString("item_id", category.getUuid());
            params.putString("item_category", "puzzle_category");
            int price = category.getPrice();
            params.putInt("price", price);
            AppUtility.logAnalyticsEvent(getApplicationContext(), "view_item", params);
        }
    }

    /**
     * Acts only when the pack is not already a favourite. It stores a JSON round trip of the pack
     * in the favourite list and fades the add button over to the remove button. It then shows a
     * toast for 3.5 seconds and logs the action.
     */
    private void addToFavourite() {
        if (category != null) {
            if (!category.isInCollection(true)) {
                StoreItem clone = StoreItem.fromJson(category.toJson(false));
                PuzzleListDatabase.initInstance(PuzzleCategoryActivity_ND_SPP.this).addToFavouriteList(clone);
                transitionButtons(addFavouriteButton, removeFavouriteButton, true);
                showToastResDuration(R.string.pack_added_to_your_list, 3500);
                trackCategoryEvent("puzzle_category_view", "add_favourite");
            }
        }
    }

    /**
     * Starts the coin purchase for a paid pack. The speech bubble is hidden first. A pack that is
     * already purchased, or has a price of 0 or less, stops here. checkOtherPuzzles receives the
     * price and, through its callback, decides whether the coin dialog opens. Nothing happens
     * while setupDialogs has not yet handed over the coin dialog.
     */
    private void purchaseCategory() {
        if (speechBubble != null) {
            speechBubble.hide(false, false);
        }

        if (category.isPurchased(true)) {
            return;
        }
        if (category.getPrice() <= 0) {
            return;
        }
        if (coinPurchaseDialog != null) {
            coinPurchaseDialog.checkOtherPuzzles(PuzzleCategoryActivity_ND_SPP.this,
                category.getPrice(), R.string.purchase_this_package, true,
                new ValueCallback() {
                    @Override
                    public void onValue(Object value) {
                        // Only a Boolean true opens the coin dialog and logs two events. A null or
                        // non-Boolean value throws inside this try and is only logged, so the
                        // dialog stays closed.
                        try {
                            Boolean confirmed = (Boolean) value;
                            if (confirmed) {
                                coinPurchaseDialog.show();
                                trackCategoryEvent(screenName, "purchase_request");
                                trackCategoryEvent("coin_purchase", "category_buy_now");
                            }
                        } catch (Exception ex) {
                            AppUtility.logException(ex);
                        }
                    }
                });
        }
    }

    /**
     * Asks for confirmation before downloading every puzzle in the pack. The first guard lets
     * through only purchased or free packs: an unpurchased pack priced 5 returns here, while one
     * priced 0 goes on. An already saved pack also returns. A Positive answer, compared ignoring
     * case, starts the download dialog with this pack; any other answer only dismisses the
     * confirmation.
     */
    private void downloadCategory() {

        if (!category.isPurchased(true) && category.getPrice() != 0) {
            return;
        }
        if (category.isSaved(true)) {
            return;
        }

        downloadConfirm = new ConfirmationDialog(PuzzleCategoryActivity_ND_SPP.this,
                true, new ConfirmationDialog.ResponseListener() {

            @Override
            public void onResponse(String answer) {
                boolean confirmed = false;
                if (answer.equalsIgnoreCase("Positive")) {
                    confirmed = true;
                }
                if (confirmed) {
                    // The confirmation closes without its animation before the download dialog is
                    // opened.
                    downloadConfirm.dismissWithAnimation(false);
                    downloadDialog.beginDownload(category, true);
                    downloadDialog.show();
                    trackCategoryEvent("puzzle_category_view", "add_download");
                } else {
                    downloadConfirm.dismiss();
                }
            }

            @Override
            public void onDismissed() {}
        });
        downloadConfirm.setContent(
                R.string.download_confirm, R.drawable.ic_file_download_white_48dp,
                R.string.confirm_to_download_puzzle_package, R.string.download,
                R.drawable.ic_check_gold_48dp, R.string.cancel,
                R.drawable.ic_clear_white_48dp, -1, -1);
        downloadConfirm.show();
    }

    /**
     * Asks for confirmation before removing the pack from the downloaded list. Only a saved pack
     * gets the dialog; with no bound pack nothing happens.
     */
    private void removeDownload() {
        if (category == null) {
            return;
        }
        if (!category.isSaved(true)) {
            return;
        }

        removeConfirm = new ConfirmationDialog(PuzzleCategoryActivity_ND_SPP.this,
                true, new ConfirmationDialog.ResponseListener() {

            @Override
            public void onResponse(String answer) {
                boolean confirmed = false;
                if (answer.equalsIgnoreCase("Positive")) {
                    confirmed = true;
                }
                // The database record and the buttons change at once on the UI thread. Deleting
                // the puzzles' images runs on its own thread, one deleteImageIfUnused call per
                // sub-item, so the dialog closes without waiting for it. A pack with no sub-items
                // starts no thread.
                if (confirmed) {
                    PuzzleListDatabase.initInstance(PuzzleCategoryActivity_ND_SPP.this).removeFromDownloadedList(category.getUuid());
                    transitionButtons(removeDownloadButton, downloadAllButton, true);
                    removeConfirm.dismiss();
                    if (category.getSubItems().size() > 0) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for (StoreItem listItem : (List<StoreItem>) category.getSubItems()) {
                                    PuzzleListDatabase.initInstance(PuzzleCategoryActivity_ND_SPP.this).deleteImageIfUnused(listItem.getUuid(), false);
                                }
                            }
                        }).start();
                    }
                    trackCategoryEvent("puzzle_category_view", "remove_download");
                } else {
                    removeConfirm.dismiss();
                }
            }

            @Override
            public void onDismissed() {}
        });
        removeConfirm.setContent(
                R.string.remove_confirm, R.drawable.ic_delete_white_48dp,
                R.string.confirm_to_remove_downloaded_puzzle_package, R.string.remove,
                R.drawable.ic_check_gold_48dp, R.string.cancel,
                R.drawable.ic_clear_white_48dp, -1, -1);
        removeConfirm.show();
    }

    /**
     * Acts only when the pack is a favourite. It removes the pack from the favourite list, fades
     * the remove button back to the add button, shows a toast for 3.5 seconds and logs the action.
     */
    private void removeFromFavourite() {
        if (category != null) {
            if (category.isInCollection(true)) {
                PuzzleListDatabase.initInstance(PuzzleCategoryActivity_ND_SPP.this).removeFromFavouriteList(category.getUuid());
                transitionButtons(removeFavouriteButton, addFavouriteButton,true);
                showToastResDuration(R.string.pack_removed_from_your_list, 3500);
                trackCategoryEvent("puzzle_category_view", "remove_favourite");
            }
        }
    }

    /**
     * Offers to delete the record of a purchased pack; an unpurchased pack gets no dialog. The
     * confirmation uses the positive default style, and a Positive answer, compared ignoring case,
     * starts the removal.
     */
    private void removePurchasedItem() {
        if (category.isPurchased(true)) {
            deleteConfirm = new ConfirmationDialog(PuzzleCategoryActivity_ND_SPP.this,
                    true, new ConfirmationDialog.ResponseListener() {

                @Override
                public void onResponse(String answer) {
                    boolean confirmed = false;
                    if (answer.equalsIgnoreCase("Positive")) {
                        confirmed = true;
                    }
                    if (confirmed) {
                        deleteConfirm.dismissWithAnimation(true);
                        hideBodyLoader(0);
                        trackCategoryEvent(screenName, "purchase_removed");
                        trackCategoryEvent("coin_purchase", "category_remove_buy");
                        // The removal reports back through a ValueCallback, and only a Boolean
                        // true counts as success. On success the remove-purchase button is hidden
                        // 300 ms later and a 5 second toast is shown. A Boolean false, or any
                        // other value, gives an 8 second failure toast.
                        PuzzleListDatabase.initInstance(PuzzleCategoryActivity_ND_SPP.this).removeFromPurchasedList(
                                category.getUuid(), new ValueCallback() {
                            @Override
                            public void onValue(Object value) {
                                hideBodyLoader(0);
                                if (value instanceof Boolean) {
                                    boolean success = (Boolean) value;
                                    if (success) {
                                        if (uiHandler != null) {
                                            uiHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removePurchasedButton.setVisibility(View.GONE);
                                                }
                                            }, 300);
                                        }
                                        showToastResDuration(R.string.successful_delete_purchased_item, 5000);
                                    } else {
                                        showToastResDuration(R.string.unable_to_delete_purchased_item, 8000);
                                    }
                                } else {
                                    showToastResDuration(R.string.unable_to_delete_purchased_item, 8000);
                                }
                            }
                        });
                    } else {
                        deleteConfirm.dismiss();
                    }
                }

                @Override
                public void onDismissed() {}
            });
            deleteConfirm.setContent(
                R.string.delete_confirm, R.drawable.ic_delete_forever_white_48dp,
                R.string.agree_to_delete_purchased_item, R.string.yes_sure,
                R.drawable.ic_delete_forever_white_48dp, R.string.cancel,
                R.drawable.ic_clear_white_48dp, -1, -1);
            deleteConfirm.applyPositiveDefaultStyle();
            deleteConfirm.show();
        }
    }

    /**
     * Builds the ordered list of the pack's puzzles for the grid, plus an optional follow-on
     * section, and reports them through the listener. When started by loadCategory it runs on a
     * worker thread, so it only prepares data and the listener posts the UI work back. Each
     * sub-item is changed in place: it is disabled, and when sorting is on, setPromptShown records
     * whether the item has an entitlement.
     */
    final void buildItemList(StoreItem category, CategoryLoadListener itemList) {
        if (category != null) {
            // The sortItemsByCompletedLast setting defaults to true. When it is off, items keep
            // their source order and their prompt flags are left as they were.
            boolean sortByCompletedLast = SettingManager.getInstance(PuzzleCategoryActivity_ND_SPP.this).getBoolean("sortItemsByCompletedLast", true);
            List<StoreItem> list = new ArrayList<StoreItem>();
            for (int j = 0; j < category.getSubItems().size(); j++) {
                StoreItem item = (StoreItem) category.getSubItems().get(j);
                item.setEnabled(false);
                if (sortByCompletedLast) {
                    if (item.getEntitlement(true) != null) {
                        item.setPromptShown(true);
                    } else {
                        item.setPromptShown(false);
                    }
                }
                // Applies only to packs whose uuid starts with highlights_. An item not yet
                // unlocked is unlocked when the database exists and holds puzzle records under the
                // item's uuid.
                if (category.getUuid().startsWith("highlights_")) {
                    if (!item.isUnlocked()) {
                        if (PuzzleListDatabase.hasInstance()) {
                            if (PuzzleListDatabase.getInstance().hasPuzzleRecords(item.getUuid())) {
                                item.markUnlocked();
                            }
                        }
                    }
                }
                list.add(item);
            }
            if (sortByCompletedLast) {
                // Order: unfinished items come first and completed items last. Among unfinished
                // items, a promoted "one" goes first. Collections.sort is stable, so ties keep
                // the order of the source list.
                Collections.sort(list, new Comparator<StoreItem>() {
                    // Worked order: take A (entitled), B (promoted) and C (plain), in that source
                    // order. The result is B, C, A. A sorts after both because its prompt flag is
                    // set, and B comes before C because it is promoted.
                    public int compareItems(StoreItem one, StoreItem two) {
                        int result = 0;
                        if (one.isPromptShown() && two.isPromptShown()) {
                            result = 0;
                        } else {
                            if (one.isPromptShown()) {
                                result = 1;
                            } else {
                                if (two.isPromptShown()) {
                                    result = -1;
                                } else {
                                    if (one.isShowPromotion()) {
                                        result = -1;
                                    } else {
                                        if (two.isShowPromotion()) {
                                            result = 1;
                                        }
                                    }
                                }
                            }
                        }
                        return result;
                    }
                    @Override
                    public int compare(StoreItem one, StoreItem two) {
                        return compareItems(one, two);
                    }
                });
            }

            // The follow-on section holds the packs that come after this one in the parent
            // section's list, matched by uuid ignoring case. With parent items P, Q, R, S and this
            // pack R, it holds S. If this pack is last, or is not in the parent, the list is empty
            // and section stays null, so no follow-on row is added.
            PuzzleCategory section = null;
            if (parentSectionUuid != null) {
                if (parentSectionUuid.length() > 0) {
                    if (PuzzleListDatabase.hasInstance()) {
                        PuzzleCategory parentSection = PuzzleListDatabase.getInstance().findVisibleSection(parentSectionUuid);
                        if (parentSection != null) {
                            boolean start = false;
                            List<StoreItem> allStoreItems = new ArrayList<StoreItem>();
                            for (StoreItem storeItem : (List<StoreItem>) parentSection.getItems()) {
                                if (start) {
                                    allStoreItems.add(storeItem);
                                }
                                if (storeItem.getUuid().equalsIgnoreCase(category.getUuid())) {
                                    start = true;
                                }
                            }
                            if (allStoreItems.size() > 0) {
                                section = PuzzleCategory.create("FollowOnSection",
                                        "follow_on_puzzle_packs_str", "ic_assistant_white_48dp",
                                        parentSection.getItemsWidthWeight(), allStoreItems);
                            }
                        }
                    }
                }
            }
            if (itemList != null) {
                itemList.onLoaded(list, section);
            }
        } else {
            if (itemList != null) {
                itemList.onEmpty();
            }
        }
    }

    /**
     * Builds the grid on the UI thread. Once an adapter exists it does nothing, unless isFallback
     * asks for a rebuild, as when a follow-on pack is opened. Column count and item size come from
     * computeGridSizes. The width used is the content holder's width once it is laid out, and
     * otherwise a raw screen dimension chosen by orientation (element 0 in landscape, element 1
     * otherwise).
     */
    final void setupPuzzleList(List<StoreItem> list, PuzzleCategory section, boolean isFallback) {

        if (adapter == null || isFallback) {
            Configuration config = getResources().getConfiguration();
            boolean isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
            int[] screenSize = AppUtility.getScreenDimensionsRaw(PuzzleCategoryActivity_ND_SPP.this);
            int[] listSize = new int[2];
            listSize[0] = contentHolder.getWidth();
            listSize[1] = contentHolder.getHeight();
            int sizeAvailable = isLandscape ? screenSize[0] : screenSize[1];
            int minDimension = sizeAvailable;
            // A width of 0 means contentHolder has not been measured yet, so the screen value is
            // kept.
            minDimension = listSize[0] == 0 ? minDimension : listSize[0];
            int[] dimensions = computeGridSizes(
                    PuzzleCategoryActivity_ND_SPP.this, minDimension, list.size());
            // The bottom-spacing decoration is added only on the first build. A rebuild reuses the
            // same RecyclerView, and RecyclerView adds up the offsets of every decoration added,
            // so adding it again would stack the 7 dp spacing.
            if (!isFallback) {
                final int bottomSpacing = AppUtility.dpToPx(PuzzleCategoryActivity_ND_SPP.this, 7);
                puzzleRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
                    // Set bottom space
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        outRect.bottom = bottomSpacing;
                    }
                });
            }

            int gridSpanCount = dimensions[0];
            int gridItemWidth = dimensions[1];
            int gridItemHeight = dimensions[2];

            layoutManager = new GridLayoutManager(PuzzleCategoryActivity_ND_SPP.this,
                    gridSpanCount, GridLayoutManager.VERTICAL, false);
            // Rows whose adapter view type is 1 take every column of the grid. All other rows take
            // one column, and so does every row before an adapter exists.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int col = 1;
                    int viewType = -1;
                    if (adapter != null) {
                        viewType = adapter.getItemViewType(position);
                        if (viewType == 1) {
                            col = layoutManager.getSpanCount();
                        } else {
                            col = 1;
                        }
                    }
                    return col;
                }

            });
            puzzleRecycler.setLayoutManager(layoutManager);
            puzzleRecycler.setHasFixedSize(true);
            // A new adapter is created on every build, so a rebuild replaces the list shown
            // instead of updating it.
            adapter = new PuzzleListAdapter(list, "", gridItemWidth, gridItemHeight,
                    false, this, PuzzleCategoryActivity_ND_SPP.this);
            if (section != null) {
                PuzzleItemListener sectionItemListener = new PuzzleItemListener() {
                    @Override
                    public void onDeleteTapped(StoreItem item) {}

                    @Override
                    public void onPuzzleListChanged(PuzzleCategory section) {}

                    // The follow-on section reports taps through onItemTapped. After a 300
                    // ms delay the tapped pack is rebound in place with isFallback true, which
                    // reloads and rebuilds the list.
                    @Override
                    public void onItemTapped(final StoreItem item, String sectionUuid) {
                        if (uiHandler != null) {
                            // The argument 4 is the value of View.INVISIBLE, the same value
                            // onCreate passes to hideBodyLoader.
                            trackClick(50, "button_click");
                            hideBodyLoader(4);
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    bindCategory(item, true);
                                    trackCategoryEvent(screenName, "follow_category");
                                    trackCategoryEvent("puzzle_category_follow", "open_category");
                                }
                            }, 300);
                        }
                    }
                };
                adapter.setFollowOnSection(section, sectionItemListener);
            }
            puzzleRecycler.setAdapter(adapter);
        }
    }

    /**
     * Starts a worker-thread build of the list only when no adapter exists yet or a rebuild is
     * forced. Otherwise the existing grid is kept, as on the rebind after a purchase, and only
     * hideBodyLoader(0) is called.
     */
    private void loadCategory(StoreItem category, boolean isFallback) {
        if (adapter == null || isFallback) {
            new Thread(new CategoryLoadRunnable(PuzzleCategoryActivity_ND_SPP.this,
                    category, isFallback)).start();
        } else {
            hideBodyLoader(0);
        }
    }

    /**
     * Creates each of the three dialogs once. Each show call hands its dialog back through a
     * callback that fills the field. So the field stays null until that callback runs, and later
     * calls skip any dialog already handed over. The handlers here read the category field when
     * they fire.
     */
    private void setupDialogs() {
        if (dialogHost == null) {
            PuzzleDialogHost.show(
                PuzzleCategoryActivity_ND_SPP.this,
                new PuzzleDialogHost.ActionListener() {
                // The intent's showInterstitial extra picks the target: true routes through
                // TransientInterstitialActivity after 150 ms, otherwise the play activity class
                // opens after 300 ms. launching is set before the delay so that a thumbnail
                // arriving in between is not drawn.
                @Override
                public void onIntent(Intent intent) {
                    AppUtility.logInfo("PuzzleCategoryActivity_ND_SPP", "onConfigurationSelected");
                    boolean isStacked = intent.getBooleanExtra("showInterstitial", false);
                    if (isStacked) {
                        intent.setClass(PuzzleCategoryActivity_ND_SPP.this, TransientInterstitialActivity.class);
                        launching = true;
                        launchAfterDelay(intent, 150);
                    } else {
                        intent.setClass(PuzzleCategoryActivity_ND_SPP.this,
                            AppUtility.getPlayActivityClass(PuzzleCategoryActivity_ND_SPP.this));
                        launching = true;
                        launchAfterDelay(intent, 300);
                    }
                }

                @Override
                public void onDismiss() {}
            }, new PuzzleDialogHost.OpenCallback() {
                @Override
                public void onOpened(PuzzleDialogHost dialog) {
                    dialogHost = dialog;
                }
            });
        }

        if (downloadDialog == null) {
            DownloadDialog.show3(
                PuzzleCategoryActivity_ND_SPP.this,
                new DownloadDialog.DownloadCallback() {
                // Records the pack as downloaded only when a pack is bound and not yet saved, then
                // fades the download button over to the remove-download button. An already saved
                // or missing pack, or any exception, shows an error toast instead. In those cases
                // the dialog is also dismissed when a pack is bound.
                @Override
                public void onDownloaded(StoreItem installedItem) {
                    try {
                        if (category != null && !category.isSaved(true)) {
                            StoreItem clone = StoreItem.fromJson(category.toJson(false));
                            PuzzleListDatabase.initInstance(PuzzleCategoryActivity_ND_SPP.this).addToDownloadedList(clone);
                            trackClick(50, "puzzle_package_downloaded");
                            transitionButtons(downloadAllButton, removeDownloadButton, true);
                        } else {
                            if (category != null) {
                                downloadDialog.dismiss();
                            }
                            String errorMessage = "Unexpected error, we were unable to " +
                                    "finalise your download! Please try again or " +
                                    "alternatively contact support for help.";
                            AppUtility.logDebug("PuzzleCategoryActivity_ND_SPP", errorMessage);
                            showToast(errorMessage);
                        }
                    } catch (Exception fex) {
                        AppUtility.logException(fex);
                        if (category != null) {
                            downloadDialog.dismiss();
                        }
                        String errorMessage = "Unexpected error, we were unable to " +
                                "complete your download! Please try again or " +
                                "alternatively contact support for help.";
                        AppUtility.logDebug("PuzzleCategoryActivity_ND_SPP", errorMessage);
                        showToast(errorMessage);
                    }
                }

                @Override
                public void onDismissed() {}

            }, new DownloadDialog.DialogReadyListener() {
                @Override
                public void onDialogReady(DownloadDialog dialog) {
                    downloadDialog = dialog;
                }
            });
        }

        if (coinPurchaseDialog == null) {
            CoinPurchaseDialog.show(
                PuzzleCategoryActivity_ND_SPP.this,
                new CoinPurchaseDialog.DialogListener() {
                @Override
                public void onDismissed() {}

                // Opens the in-app coin purchase before dismissing the coin dialog. The refusal
                // path below only dismisses it. Both paths log an event even when the dialog has
                // not been handed over.
                @Override
                public void onNotEnoughCoins() {
                    if (coinPurchaseDialog != null) {
                        openInAppPurchase(false);
                        coinPurchaseDialog.dismiss();
                    }
                    trackCategoryEvent(screenName, "purchase_coins");
                }

                @Override
                public void onRefused() {
                    if (coinPurchaseDialog != null) {
                        coinPurchaseDialog.dismiss();
                    }
                    trackCategoryEvent(screenName, "purchase_refused");
                }

                // Completes a coin purchase only for a bound, unpurchased pack with a positive
                // price; any other state just shows an error toast. The pack's price is set to 0
                // before a JSON round trip of it is stored in the purchased list. priceListId is
                // then passed to spendCoins and the coin display is refreshed.
                @Override
                public void onConfirmed(StoreItem purchasedItem, int priceListId) {
                    try {
                        if (category != null && !category.isPurchased(true) && category.getPrice() > 0) {
                            category.setPrice(0);
                            StoreItem clone = StoreItem.fromJson(category.toJson(false));
                            PuzzleListDatabase.initInstance(PuzzleCategoryActivity_ND_SPP.this).addToPurchasedList(clone);
                            PuzzleListDatabase.initInstance(PuzzleCategoryActivity_ND_SPP.this).spendCoins(priceListId);
                            refreshCoins(true);
                            // The flare count grows with priceListId: 100 or less gives 25, 101 to
                            // 1000 gives 45, and above 1000 gives 60. For example, 250 gives 45.
                            int flaresCount = 25;
                            if (priceListId > 100) {
                                flaresCount = 45;
                                if (priceListId > 1000) {
                                    flaresCount = 60;
                                }
                            }
                            burstCoinFlares(puzzleRecycler, flaresCount, 700, true);
                            trackClick(50, "puzzle_package_purchased");
                            // Rebinding with the stored copy and isFallback false keeps the
                            // existing grid, because an adapter already exists. The buy button and
                            // footer are hidden at once. The download and favourite buttons are
                            // hidden and then faded back in over 400 ms.
                            bindCategory(clone, false);
                            fadeOutView(buyNowButton, false);
                            fadeOutView(footerContainer, false);
                            fadeOutView(downloadAllButton, false);
                            fadeInButton(downloadAllButton, true);
                            fadeOutView(addFavouriteButton, false);
                            fadeInButton(addFavouriteButton, true);
                            coinPurchaseDialog.dismissWithAnimation(false);
                            showToastResDuration(R.string.thanks_for_purchase_tap_to_play, 3500);
                            trackCategoryEvent(screenName, "purchase_confirmed");
                        } else {
                            String errorMessage = "Unexpected error, we were unable to " +
                                    "finalise your purchase! Please try again or " +
                                    "alternatively contact support for help.";
                            AppUtility.logDebug("PuzzleCategoryActivity_ND_SPP", errorMessage);
                            showToast(errorMessage);
                        }
                    } catch (Exception fex) {
                        AppUtility.logException(fex);
                        String errorMessage = "Unexpected error, we were unable to " +
                                "complete your purchase! Please try again or " +
                                "alternatively contact support for help.";
                        AppUtility.logDebug("PuzzleCategoryActivity_ND_SPP", errorMessage);
                        showToast(errorMessage);
                    }
                }

                // A non-empty list of other puzzles is shown in the next-puzzle bar. A touch down
                // on that bar hides it and consumes the touch. The coin dialog is dismissed
                // whenever it has been handed over, whether or not a list was shown.
                @Override
                public void onOtherPuzzles(ArrayList<StoreItem> unfinishedPuzzles) {
                    if (coinPurchaseDialog != null) {
                        if (unfinishedPuzzles != null) {
                            if (unfinishedPuzzles.size() > 0) {
                                if (nextPuzzleView != null) {
                                    nextPuzzleView.setOnTouchListener(null);
                                    nextPuzzleView.setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View view, MotionEvent event) {
                                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                                if (nextPuzzleView != null) {
                                                    nextPuzzleView.hideBar(true);
                                                    return true;
                                                }
                                            }
                                            return false;
                                        }
                                    });
                                    nextPuzzleView.setTitle(R.string.play_and_eran);
                                    nextPuzzleView.showNextPuzzles(0, unfinishedPuzzles, true, 300);
                                }
                            }
                        }
                        coinPurchaseDialog.dismiss();
                    }
                    trackCategoryEvent(screenName, "play_others");
                }

            }, new CoinPurchaseDialog.ConfirmCallback() {
                    @Override
                    public void onAccepted(CoinPurchaseDialog dialog) {
                        coinPurchaseDialog = dialog;
                    }
                });
        }
    }

    /**
     * Binds a pack to the header and buttons. Each view lookup runs only while its field is null,
     * so lookups happen on the first bind and later binds reuse the views. Every action view is
     * first set GONE and then shown again from the pack's state. At the end the dialogs are set up
     * and the list load is requested.
     */
    private void bindCategory (StoreItem category, final boolean isFallback) {
        if (appBar == null) {
            appBar = (AppBarLayout)findViewById(R.id.pnlCategoryAppBarLayout);
        }
        if (thumbnailView == null) {
            thumbnailView = (ImageView) findViewById(R.id.imgCategoryThumbnail);
        }
        if (buyNowIcon == null) {
            buyNowIcon = (ImageView) findViewById(R.id.imgBuyNowIcon);
        }
        if (headerTopSpacer == null) {
            headerTopSpacer = (LinearLayout) findViewById(R.id.pnlHeaderTopSpacer);
        }
        if (headerContainer == null) {
            headerContainer = (LinearLayout) findViewById(R.id.pnlHeaderContainer);
        }
        if (contentContainer == null) {
            contentContainer = (LinearLayout) findViewById(R.id.pnlContentContainer);
        }
        if (headerHolder == null) {
            headerHolder = (RelativeLayout) findViewById(R.id.pnlHeaderHolder);
        }
        if (categoryTitleLayout == null) {
            categoryTitleLayout = (LinearLayout) findViewById(R.id.pnlCategoryTitle);
        }
        if (categoryTitleLabel == null) {
            categoryTitleLabel = (LabelView) findViewById(R.id.txtCategoryTitle);
        }
        if (categoryTitleLabel2 == null) {
            categoryTitleLabel2 = (LabelView) findViewById(R.id.txtCategoryTitle2);
        }
        if (priceHolder == null) {
            priceHolder = (LinearLayout) findViewById(R.id.pnlCategoryPriceHolder);
        }
        if (priceUnitIcon == null) {
            priceUnitIcon = (ImageView) findViewById(R.id.imgCategoryPriceUnit);
        }
        if (priceTagLabel == null) {
            priceTagLabel = (AppCompatTextView) findViewById(R.id.txtCategoryPriceTag);
        }
        if (priceHolder1 == null) {
            priceHolder1 = (LinearLayout) findViewById(R.id.pnlCategoryPriceHolder1);
        }
        if (priceTagLabel1 == null) {
            priceTagLabel1 = (LabelView) findViewById(R.id.txtCategoryPriceTag1);
        }
        if (itemsCountLabel == null) {
            itemsCountLabel = (LabelView) findViewById(R.id.txtCategoryItemsCount);
        }
        if (itemsCountLabel2 == null) {
            itemsCountLabel2 = (LabelView) findViewById(R.id.txtCategoryItemsCount2);
        }
        if (removeFavouriteButton == null) {
            removeFavouriteButton = (CompositeButton) findViewById(R.id.btnRemoveFromFavourite);
        }
        if (addFavouriteButton == null) {
            addFavouriteButton = (CompositeButton) findViewById(R.id.btnAddToFavourite);
        }
        if (removeDownloadButton == null) {
            removeDownloadButton = (CompositeButton) findViewById(R.id.btnRemoveFromDownload);
        }
        if (downloadAllButton == null) {
            downloadAllButton = (CompositeButton) findViewById(R.id.btnDownloadAll);
        }
        if (buyNowButton == null) {
            buyNowButton = (RelativeLayout) findViewById(R.id.btnBuyNow);
        }
        if (footerContainer == null) {
            footerContainer = (LinearLayout) findViewById(R.id.footerContainer);
        }
        if (removePurchasedButton == null) {
            removePurchasedButton = (CompositeButton) findViewById(R.id.btnRemovePurchasedItem);
        }
        if (contentHolder == null) {
            contentHolder = (LinearLayout) findViewById(R.id.pnlContentHolder);
        }
        if (puzzleRecycler == null) {
            puzzleRecycler = (RecyclerView) findViewById(R.id.puzzleCategory);
        }
        if (nextPuzzleView == null) {
            nextPuzzleView = (NextPuzzleToPlayView) findViewById(R.id.nextPuzzleToPlayView);
        }
        if (speechBubble == null) {
            speechBubble = (SpeechBubbleView) findViewById(R.id.speechBubbleView);
        }

        if (categoryTitlePortHolder == null) {
            categoryTitlePortHolder = (LinearLayout) findViewById(R.id.pnlCategoryTitlePortHolder);
        }

        if (categoryTitleLandHolder == null) {
            categoryTitleLandHolder = (LinearLayout) findViewById(R.id.pnlCategoryTitleLandHolder);
        }

        // The field is set before anything below reads it, and loadThumbnail starts the image
        // request for the new pack straight away.
        this.category = category;
        loadThumbnail(category);

        priceHolder.setVisibility(View.GONE);
        priceHolder1.setVisibility(View.GONE);
        removeFavouriteButton.setVisibility(View.GONE);
        removeDownloadButton.setVisibility(View.GONE);
        addFavouriteButton.setVisibility(View.GONE);
        downloadAllButton.setVisibility(View.GONE);
        buyNowButton.setVisibility(View.GONE);
        footerContainer.setVisibility(View.GONE);
        removePurchasedButton.setVisibility(View.GONE);
        nextPuzzleView.setVisibility(View.GONE);

        categoryTitlePortHolder.setVisibility(View.GONE);
        categoryTitleLandHolder.setVisibility(View.GONE);
        // A phone in landscape shows the title in the landscape holder; every other screen type
        // uses the portrait holder.
        ScreenType type = ScreenType.fromActivity(PuzzleCategoryActivity_ND_SPP.this);
        if (type == ScreenType.PHONE_LANDSCAPE) {
            categoryTitleLandHolder.setVisibility(View.VISIBLE);
        } else {
            categoryTitlePortHolder.setVisibility(View.VISIBLE);
        }

        applyDimensions();

        // Once the app bar has scrolled more than 20 dp from its expanded position (40 px at
        // density 2), the base title bar is hidden. It comes back when the bar is within that
        // distance. A new listener is added on each bind.
        final int threshold = AppUtility.dpToPx(PuzzleCategoryActivity_ND_SPP.this, 20);
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout layout, int offset) {
                if (Math.abs(offset) > threshold) {
                    PuzzleCategoryActivity_ND_SPP.super.hideTitleBar();
                } else {
                    PuzzleCategoryActivity_ND_SPP.super.showTitleBar();
                }
            }
        });

        removeFavouriteButton.setOnClickListener(null);
        removeFavouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick(50, "button_click");
                removeFromFavourite();
            }
        });

        addFavouriteButton.setOnClickListener(null);
        addFavouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick(50, "button_click");
                addToFavourite();
            }
        });

        removeDownloadButton.setOnClickListener(null);
        removeDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick(50, "button_click");
                removeDownload();
            }
        });

        downloadAllButton.setOnClickListener(null);
        downloadAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick(50, "button_click");
                downloadCategory();
            }
        });

        buyNowButton.setOnClickListener(null);
        buyNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick(50, "button_click");
                purchaseCategory();
            }
        });

        removePurchasedButton.setOnClickListener(null);
        removePurchasedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick(50, "button_click");
                removePurchasedItem();
            }
        });

        // The name is first looked up as a string resource name. A positive id gives the resource
        // text; otherwise the name itself is shown. An empty name, or a pack whose name is not
        // visible, hides the whole title layout.
        if (category.getName().length() > 0 && category.isNameVisible()) {
            categoryTitleLayout.setVisibility(View.VISIBLE);
            categoryTitleLabel.setVisibility(View.VISIBLE);
            categoryTitleLabel2.setVisibility(View.VISIBLE);
            int nameId = AppUtility.getStringResourceId(PuzzleCategoryActivity_ND_SPP.this, category.getName());
            if (nameId > 0) {
                categoryTitleLabel.setText(nameId);
                categoryTitleLabel2.setText(nameId);
            } else {
                categoryTitleLabel.setText(category.getName());
                categoryTitleLabel2.setText(category.getName());
            }
        } else {
            categoryTitleLayout.setVisibility(View.GONE);
        }
        if (category.getSubItems().size() > 0) {
            itemsCountLabel.setVisibility(View.VISIBLE);
            itemsCountLabel2.setVisibility(View.VISIBLE);
            // The count replaces the XX placeholder in the resource text, so a pack of 24 puzzles
            // turns XX into 24.
            String str = getResources().getString(R.string.package_puzzle_count);
            String replacement = str.replace("XX", String.valueOf(category.getSubItems().size()));
            itemsCountLabel.setText(replacement);
            itemsCountLabel2.setText(replacement);
        } else {
            itemsCountLabel.setVisibility(View.GONE);
            itemsCountLabel2.setVisibility(View.GONE);
        }

        // A purchased pack shows remove-download if saved, otherwise download, plus the
        // remove-purchase button and no price. An unpurchased pack with a positive, shown price
        // shows the buy button, the footer and both price labels. In every other case the price
        // views are hidden. A saved pack then offers remove-download, and an unsaved one offers
        // download unless its uuid starts with highlights_.
        if (category.isPurchased(true)) {
            if (category.isSaved(true)) {
                removeDownloadButton.setVisibility(View.VISIBLE);
            } else {
                downloadAllButton.setVisibility(View.VISIBLE);
            }
            buyNowButton.setVisibility(View.GONE);
            footerContainer.setVisibility(View.GONE);
            removePurchasedButton.setVisibility(View.VISIBLE);
            priceHolder.setVisibility(View.GONE);
            priceHolder1.setVisibility(View.GONE);
        } else {
            priceHolder.setVisibility(View.VISIBLE);
            priceHolder1.setVisibility(View.VISIBLE);
            if (!category.isPriceShown()) {
                buyNowButton.setVisibility(View.GONE);
                footerContainer.setVisibility(View.GONE);
                priceHolder.setVisibility(View.GONE);
                priceHolder1.setVisibility(View.GONE);
            }
            if (category.getPrice() > 0 && category.isPriceShown()) {
                buyNowButton.setVisibility(View.VISIBLE);
                footerContainer.setVisibility(View.VISIBLE);
                priceTagLabel.setText(String.valueOf(category.getPrice()));
                priceTagLabel1.setText(String.valueOf(category.getPrice()));
            } else {
                buyNowButton.setVisibility(View.GONE);
                footerContainer.setVisibility(View.GONE);
                priceHolder.setVisibility(View.GONE);
                priceHolder1.setVisibility(View.GONE);
                if (category.isSaved(true)) {
                    removeDownloadButton.setVisibility(View.VISIBLE);
                } else {
                    if (category.getUuid().startsWith("highlights_")) {
                    } else {
                        downloadAllButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // A pack in the favourites offers removal. A pack not in them offers adding, except
        // highlights_ packs, which get neither button.
        if (category.isInCollection(true)) {
            removeFavouriteButton.setVisibility(View.VISIBLE);
        } else {
            if (category.getUuid().startsWith("highlights_")) {
            } else {
                addFavouriteButton.setVisibility(View.VISIBLE);
            }
        }

        setupDialogs();
        loadCategory(category, isFallback);
    }

    /**
     * Returns {columns, item width, item height} in pixels for the given available width and item
     * count. The base column count depends on orientation, device and count. Tablet landscape uses
     * 4 for up to 8 items and 5 above. Tablet portrait uses 3 for up to 12 items and 4 above.
     * Phones use 4 in landscape and 2 in portrait. Height is the width times the
     * puzzle_mask_aspect_ratio dimension, rounded.
     */
    private int[] computeGridSizes(Context context, int sizeAvailable, int dataCount) {
        int[] result = new int[3];
        result[0] = 0;
        result[1] = 0;
        result[2] = 0;

        Configuration config = context.getResources().getConfiguration();
        boolean isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean isTablet = AppUtility.isTablet(context);

        final float f = context.getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio);
        // padding is twice the list item padding dimension less 2 dp, and it is subtracted once
        // per column. With a padding dimension of 8 px at density 2, it comes to (8 - 4) * 2 = 8
        // px.
        final int paddingAdjust = AppUtility.dpToPx(context, 2) * -1;
        final int padding = (int) ((context.getResources().getDimension(R.dimen.puzzle_list_item_padding_dp) + paddingAdjust) * 2);
        int requiredWidth = AppUtility.dpToPx(context, isTablet ? 140 : 130);

        int measuredWidth = sizeAvailable;
        int gridSpacing = (AppUtility.dpToPx(context, 10));
        measuredWidth -= gridSpacing;

        // number of columns is based on number of items
        int thresholdA = 8, thresholdB = 12;
        int gridPhoneLandscapeTablet = (dataCount <= thresholdA) ? 4 : 5;
        int gridPhoneLandscape = 4;
        int gridPhonePortraitTablet = (dataCount <= thresholdB) ? 3 : 4;
        int gridPhonePortrait = 2;

        // number of columns to render
        int gridCount =
                isLandscape ?
                        (isTablet ? gridPhoneLandscapeTablet : gridPhoneLandscape) :
                        (isTablet ? gridPhonePortraitTablet : gridPhonePortrait);
        int gridCountPerLane =
                isLandscape ? (isTablet ? 5 : 4) : (isTablet ? 3 : 2);
                // When the base count is larger than the item count, the count becomes the larger
                // of the item count and the per-lane count. Tablet landscape with 3 items: base 4
                // > 3, so max(3, 5) = 5 columns. Tablet portrait with 2 items gives max(2, 3) = 3.
                gridCount = (gridCount > dataCount) ? Math.max(dataCount, gridCountPerLane) : gridCount;

        // grid element base unit width
        int itemWidth = Math.round((float) (measuredWidth - (gridCount * padding)) / gridCount);
                // Columns are removed one at a time until an item reaches the required width (130
                // dp, or 140 dp on tablets), but never below 2. Example for phone landscape: 1000
                // px measured after the grid spacing, padding 8 px, required 260 px. Four columns
                // give round(968 / 4) = 242, which is too narrow. Three columns give round(976 /
                // 3) = 325, which fits.
                if (itemWidth < requiredWidth) {
                    boolean decreaseLangeCount = (gridCount > 2);
                    while (decreaseLangeCount) {
                        gridCount--;
                        itemWidth = Math.round((float) (measuredWidth - (gridCount * padding)) / gridCount);
                        decreaseLangeCount = itemWidth < requiredWidth && (gridCount > 2);
                    }
                }

        // grid base unit width + height
        int itemHeight = Math.round(itemWidth * f);
        result[0] = gridCount;
        result[1] = itemWidth;
        result[2] = itemHeight;
        return result;
    }

    /**
     * Hides a visible view, either at once or with a 400 ms fade whose end sets it GONE. A view
     * that is not visible is left alone.
     */
    private void fadeOutView(View target, boolean isFallback) {
        if (target.getVisibility() == View.VISIBLE) {
            if (isFallback) {
                Animation fadeOut = new AlphaAnimation(1, 0);
                fadeOut.setDuration(400);
                target.startAnimation(fadeOut);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        target.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
            } else {
                target.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows a button that is not visible. With animation, the button is made visible at once and
     * fades in over 400 ms. A visible button is left alone.
     */
    private void fadeInButton(CompositeButton target, boolean isFallback) {
        if (target.getVisibility() != View.VISIBLE) {
            if (isFallback) {
                Animation fadeIn = new AlphaAnimation(0, 1);
                fadeIn.setDuration(400);
                target.startAnimation(fadeIn);
                target.setVisibility(View.VISIBLE);
            } else {
                target.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Loads the pack's thumbnail with Glide at high priority with full disk caching, keeping the
     * view invisible until an image is ready. Both listener methods return true, which tells Glide
     * the listener has handled the result, so Glide does not place the bitmap itself.
     * applyThumbnail places it after processing. A failed load leaves the view invisible, and an
     * exception is only logged.
     */
    private void loadThumbnail(final StoreItem category) {
        try {
            if (thumbnailView != null) {
                thumbnailView.setVisibility(View.INVISIBLE);
                String url = AppUtility.getBestThumbnailPath(this, category.getThumbnail(this, true, true), 749, 504);
                Glide.with(this).asBitmap().load(url)
                    .priority(com.bumptech.glide.Priority.HIGH)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target target, boolean isFirstResource) {
                            return handleFailure(e, (String)model, target, isFirstResource);
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, com.bumptech.glide.request.target.Target target, com.bumptech.glide.load.DataSource dataSource, boolean isMemoryCache) {
                            return handleReady((Bitmap)resource, (String)model, target, dataSource == com.bumptech.glide.load.DataSource.MEMORY_CACHE, isMemoryCache);
                        }

                        public boolean handleFailure(Exception ex, String target, com.bumptech.glide.request.target.Target imageTarget, boolean isFirstResource) {
                            thumbnailView.setVisibility(View.INVISIBLE);
                            return true;
                        }

                        public boolean handleReady(Bitmap bitmap, String model, com.bumptech.glide.request.target.Target target,
                                                   boolean isFirstResource, boolean isMemoryCache) {
                            if (launching) {
                                // the activity is being left, do not render
                            } else {
                                thumbnailView.setVisibility(View.VISIBLE);
                                applyThumbnail(category, bitmap);
                            }
                            return true;
                        }
                    })
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).fitCenter()
                    .into(thumbnailView);
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Opens the play dialog for a puzzle only when the pack is purchased or free, or the puzzle is
     * a subscription upgrade or promoted; otherwise nothing happens. The dialog host is expected
     * to have been handed over by setupDialogs.
     */
    private void requestPlay(StoreItem item) {
        if (category.isPurchased(true) || category.getPrice() == 0 ||
                item.upgradeSubscription() || item.isShowPromotion()) {
            dialogHost.setPuzzle(item);
            dialogHost.displayDialog();
            trackCategoryEvent(screenName, "play_request");
        }
    }

    /**
     * Reads the launch extras. It requests ads, takes the palette colour (keeping the current
     * value when absent), stores the parent section uuid, and parses and binds the pack JSON.
     * Missing extras, an empty JSON string, or any parse or bind failure closes the screen through
     * onBackPressed. After a successful bind, the activity registers for pending rewards and logs
     * the open.
     */
    private void handleLaunchBundle(Bundle extras) {
        if (extras != null) {
            loadRewardedAdsIfNeeded();
            this.paletteColor = extras.getInt("paletteColor", this.paletteColor);
            String puzzleListSectionItemJson =
                    extras.getString("PuzzleListSectionItem", "");
            parentSectionUuid = extras.getString("parentSectionUUID", "");

            if (puzzleListSectionItemJson.length() > 0) {
                try {
                    JSONObject json = new JSONObject(puzzleListSectionItemJson);
                    StoreItem item = StoreItem.fromJson(json);
                    if (item.getUuid().startsWith("highlights_")) {
                        screenName = "puzzle_highlights_view";
                    }
                    bindCategory(item, false);
                    if (ads.AdManager.hasInstance()) {
                        ads.AdManager.getInstance().setPendingRewardListener(PuzzleCategoryActivity_ND_SPP.this);
                    }
                    trackCategoryEvent(screenName, "open_category");
                    trackViewItem();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    onBackPressed();
                }
            } else {
                onBackPressed();
            }
        } else {
            onBackPressed();
        }
    }

    /**
     * Puts the processed thumbnail into the view unless the screen is being left, checking
     * launching again after each bitmap step. Packs whose revealMystery is true are framed by
     * ImageEffects before scaling. The palette background is applied for any usable source bitmap,
     * even when the processed one is not set.
     */
    private void applyThumbnail(StoreItem category, Bitmap bmp0) {
        try {
            if (!launching && thumbnailView != null) {
                if (bmp0 != null && !bmp0.isRecycled()) {
                    if (category.revealMystery()) {
                        Bitmap bmp2 = ImageEffects.createFramedThumbnail(this, bmp0);
                        if (!launching && bmp2 != null && !bmp2.isRecycled()) {
                            Bitmap prepared = prepareThumbnail(bmp2, thumbnailView.getWidth(), thumbnailView.getHeight());
                            if (!launching && prepared != null && !prepared.isRecycled()) {
                                thumbnailView.setImageBitmap(prepared);
                            }
                        }
                    } else {
                        Bitmap prepared = prepareThumbnail(bmp0, thumbnailView.getWidth(), thumbnailView.getHeight());
                        if (!launching && prepared != null && !prepared.isRecycled()) {
                            thumbnailView.setImageBitmap(prepared);
                        }
                    }
                    applyPaletteBackground();
                }
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * COIN_REWARD adds a positive coin amount to the database, when the database exists.
     * PUZZLE_REWARD with an intent reuses that intent to open the play activity after 300 ms. Any
     * other tag, or a null tag, does nothing. Tags are compared ignoring case.
     */
    private void processRewardedVideoReward(String rewardTag, Intent extras, int coins, int complai1, int complai2) {
        if (rewardTag != null && rewardTag.equalsIgnoreCase("COIN_REWARD")) {
            AppUtility.logDebug("PuzzleCategoryActivity_ND_SPP", "processRewardedVideoReward -> COIN_REWARD");
            if (PuzzleListDatabase.hasInstance()) {
                if (coins > 0) {
                    PuzzleListDatabase.getInstance().addEarnedCoins(coins);
                }
            }
        } else if (rewardTag != null && rewardTag.equalsIgnoreCase("PUZZLE_REWARD") && extras != null) {
            AppUtility.logDebug("PuzzleCategoryActivity_ND_SPP", "processRewardedVideoReward -> PUZZLE_REWARD");
            extras.setClass(PuzzleCategoryActivity_ND_SPP.this,
                    AppUtility.getPlayActivityClass(PuzzleCategoryActivity_ND_SPP.this));
            launchAfterDelay(extras, 300);
        }
    }

    /**
     * Asks the ad manager to load an interstitial and a rewarded ad, but only when the database
     * exists and reports no pending sync.
     */
    private void loadRewardedAdsIfNeeded() {
        try {
            if (PuzzleListDatabase.hasInstance()) {
                if (!PuzzleListDatabase.getInstance().hasPendingSync()) {
                    if (ads.AdManager.hasInstance()) {
                        ads.AdManager.getInstance().loadInterstitial(this, null);
                        ads.AdManager.getInstance().loadRewarded(this, null);
                    }
                }
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Scales the bitmap to the view size and applies AppUtility's fade mask. When the view is not
     * measured yet (width or height 0 or less), the bitmap's own size is used. Returns null for a
     * null or recycled input, for a failed scale, or on any exception.
     */
    private Bitmap prepareThumbnail(Bitmap bitmap, int w, int h) {
        Bitmap result = null;
        try {
            if (bitmap != null && !bitmap.isRecycled()) {
                if (w <= 0 || h <= 0) {
                    w = bitmap.getWidth();
                    h = bitmap.getHeight();
                }
                Bitmap scaled = AppUtility.scaleBitmap(bitmap, w, h);
                if (scaled != null && !scaled.isRecycled()) {
                    result = AppUtility.applyFadeMask(scaled, 0x99000000, 0);
                }
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
        return result;
    }

    /**
     * Applies size overrides read from the theme's puzzle_play attributes: the buy button's
     * weight, the thumbnail and header heights, the content top margin, the header top spacer
     * height, the header bottom padding and the buy icon size. Each value defaults to 0.
     * setLayoutParams or setPadding is called only for a non-zero value, and for the icon only
     * when the width is non-zero. The first failure is logged and the remaining overrides are
     * skipped.
     */
    private void applyDimensions() {
        // load the height and set the view
        try {
            // The flag to indicates where view is weighted
            boolean hasWeightedView = false;
            // The default weight if not loaded
            float weight = 0;
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) LinearLayout.LayoutParams.class.cast(buyNowButton.getLayoutParams());

            // Apply custom weight

            weight = (int) getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(15, 0);
            layoutParams.weight = weight;
            if (weight != 0) {
                hasWeightedView = true;
            }

            if (hasWeightedView) {
                buyNowButton.setLayoutParams(layoutParams);
            }

            ViewGroup.LayoutParams thumbnailViewLayoutParams = thumbnailView.getLayoutParams();
            int customEmbeddedHeight = (int) getTheme()
                .obtainStyledAttributes(R.styleable.puzzle_play)
                .getDimension(13, 0);

            thumbnailViewLayoutParams.height = customEmbeddedHeight;
            if (customEmbeddedHeight != 0) {
                thumbnailView.setLayoutParams(thumbnailViewLayoutParams);
            }

            ViewGroup.LayoutParams headerLayoutParams = headerContainer.getLayoutParams();
            int headerCustomEmbeddedHeight = (int) getTheme()
                .obtainStyledAttributes(R.styleable.puzzle_play)
                .getDimension(14, 0);

            headerLayoutParams.height = headerCustomEmbeddedHeight;
            if (headerCustomEmbeddedHeight != 0) {
                headerContainer.setLayoutParams(headerLayoutParams);
            }

            ViewGroup.MarginLayoutParams contentLayoutParams = (CoordinatorLayout.LayoutParams) contentContainer.getLayoutParams();
            int customEmbeddedMargin = (int) getTheme()
                    .obtainStyledAttributes(R.styleable.puzzle_play).getDimension(
                            12, 0);
            if (customEmbeddedMargin != 0) {
                contentLayoutParams.setMargins(0, customEmbeddedMargin, 0, 0);
                contentContainer.setLayoutParams(contentLayoutParams);
            }

            ViewGroup.LayoutParams headerTopSpacerLayoutParams = headerTopSpacer.getLayoutParams();
            int apHeigth = (int) getTheme()
                .obtainStyledAttributes(R.styleable.puzzle_play)
                .getDimension(40, 0);
            headerTopSpacerLayoutParams.height = apHeigth;
            if (apHeigth != 0) {
                headerTopSpacer.setLayoutParams(headerTopSpacerLayoutParams);
            }

            int headerBottomPadding = (int) getTheme()
                .obtainStyledAttributes(R.styleable.puzzle_play)
                .getDimension(16, 0);
            if (headerBottomPadding != 0) {
                headerHolder.setPadding(
                   headerHolder.getPaddingLeft(), headerHolder.getPaddingTop(),
                   headerHolder.getPaddingRight(), headerBottomPadding);
            }

            ViewGroup.LayoutParams iconLayoutParams = buyNowIcon.getLayoutParams();
            int iconWidth = (int) getTheme()
                .obtainStyledAttributes(R.styleable.puzzle_play)
                .getDimension(11, 0);
            int iconHeight = (int) getTheme()
                .obtainStyledAttributes(R.styleable.puzzle_play)
                .getDimension(10, 0);

            iconLayoutParams.width = iconWidth;
            iconLayoutParams.height = iconHeight;

            if (iconLayoutParams.width != 0) {
                buyNowIcon.setLayoutParams(iconLayoutParams);
            }

        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Tints the content area with a vertical gradient from the palette colour, at alpha 55 of 255
     * at the top, down to fully transparent at the bottom. For palette colour 0xFF336699 the top
     * is argb(55, 0x33, 0x66, 0x99). A palette colour of 0 leaves the background unchanged.
     */
    private void applyPaletteBackground() {
        try {
            if (paletteColor != 0) {
                int c1 = Color.red(paletteColor);
                int c2 = Color.green(paletteColor);
                int c3 = Color.blue(paletteColor);
                int colors[] = new int[] {
                        Color.argb(55, c1, c2, c3),
                        0 };
                GradientDrawable g2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                contentContainer.setBackground(g2);
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * After the delay the intent starts and a slide-left transition runs. finishAffinity then
     * finishes this activity and the activities below it in the task with the same affinity, and
     * the dialog host, if handed over, is made non-cancelable. A null intent does nothing.
     */
    private void launchAfterDelay(final Intent playActivityIntent, long delay) {
        if (playActivityIntent != null) {
            if (uiHandler != null) {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(playActivityIntent);
                        overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                        ActivityCompat.finishAffinity(PuzzleCategoryActivity_ND_SPP.this);
                        if (dialogHost != null)
                            dialogHost.setDialogCancelable(false);
                    }
                }, delay);
            }
        }
    }

    /**
     * Swaps two buttons only when the source is visible and the target is not; in any other state
     * nothing changes. With animation, the source fades out over 400 ms and only then does the
     * target fade in, so the swap takes about 800 ms. Without animation both change at once.
     */
    private void transitionButtons(final CompositeButton source, final CompositeButton target, boolean isFallback) {
        if (source.getVisibility() == View.VISIBLE && target.getVisibility() != View.VISIBLE) {
            if (isFallback) {
                Animation fadeOut = new AlphaAnimation(1, 0);
                fadeOut.setDuration(400);
                source.startAnimation(fadeOut);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        source.setVisibility(View.GONE);
                        fadeInButton(target, true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
            } else {
                source.setVisibility(View.GONE);
                target.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPendingReward(String rewardTag, Intent extras, int coins, int complai1, int complai2) {
        AppUtility.logInfo("PuzzleCategoryActivity_ND_SPP", "onRewardedVideoPendingReward");
        processRewardedVideoReward(rewardTag, extras, coins, complai1, complai2);
    }

    @Override
    public void onDeleteTapped(StoreItem item) {}

    /**
     * After the base back handling runs, the exit is logged and launching is set so pending
     * thumbnail work stops drawing. finish is then called with a slide-right transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        trackCategoryEvent(screenName, "onBackPressed");
        launching = true;
        finish();
        overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
    }

    /**
     * Runs only once a list exists, and recomputes the grid for the new orientation from the raw
     * screen size. Detaching and reattaching the layout manager and the adapter makes the
     * RecyclerView lay out and rebind every item with the new span count and item size. The title
     * holder and theme dimensions are then reapplied as in bindCategory.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (layoutManager != null && adapter != null) {
            boolean isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
            int[] screenSize = AppUtility.getScreenDimensionsRaw(PuzzleCategoryActivity_ND_SPP.this);
            int sizeAvailable = isLandscape ? screenSize[0] : screenSize[1];
            // The count passed is the adapter's item count, not the length of the list first
            // built.
            int[] dimensions = computeGridSizes(this, sizeAvailable, adapter.getItemCount());
            int gridSpanCount = dimensions[0];
            int gridItemWidth = dimensions[1];
            int gridItemHeight = dimensions[2];

            puzzleRecycler.setLayoutManager(null);
            layoutManager.setSpanCount(gridSpanCount);
            puzzleRecycler.setLayoutManager(layoutManager);
            puzzleRecycler.setAdapter(null);
            adapter.setSize(gridItemWidth, gridItemHeight);
            puzzleRecycler.setAdapter(adapter);

            ScreenType type = ScreenType.fromActivity(PuzzleCategoryActivity_ND_SPP.this);
            if (type == ScreenType.PHONE_LANDSCAPE) {
                categoryTitlePortHolder.setVisibility(View.GONE);
                categoryTitleLandHolder.setVisibility(View.VISIBLE);
            } else {
                categoryTitleLandHolder.setVisibility(View.GONE);
                categoryTitlePortHolder.setVisibility(View.VISIBLE);
            }

            applyDimensions();
        }
    }

    /**
     * The base layout resource is set before super.onCreate. When the base class's splash check
     * does not allow going on, the method returns before this screen's content is set. The launch
     * extras are read 300 ms later through uiHandler, and that is when bindCategory first runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setLayoutResId(R.layout.custom_app_themed_layout_floating_title);
        super.onCreate(savedInstanceState);
        boolean canContinue = super.isSplashAllowed();
        if (!canContinue) {
            return;
        }
        super.setContentView(R.layout.activity_puzzle_category_nd);
        AppUtility.logInfo("PuzzleCategoryActivity_ND_SPP", "onCreate");

        super.setTitleTextRes(-1);
        super.setTitleIcon(-1);
        super.setTitleBackground(-1);
        super.setAppMenuVisibility(View.GONE);
        super.setBackStackVisibility(View.VISIBLE);
        super.hideBodyLoader(View.INVISIBLE);

        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bundle extras = getIntent().getExtras();
                handleLaunchBundle(extras);
            }
        }, 300);
    }

    /**
     * Stops the next-puzzle bar's pending work, drops its touch listener and the reference to it,
     * and clears Glide's memory cache.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtility.logInfo("PuzzleCategoryActivity_ND_SPP", "onDestroy");
        if (nextPuzzleView != null) {
            nextPuzzleView.cancelPending();
            nextPuzzleView.setOnTouchListener(null);
            nextPuzzleView = null;
        }
        Glide.get(this).clearMemory();
    }

    /**
     * In a paid, unpurchased pack, only puzzles that are subscription upgrades, promoted or
     * already entitled go to requestPlay. The rest open the puzzle purchase dialog, which is
     * created on first use and rebound to this pack and puzzle on each tap. In a purchased or free
     * pack, every tap goes to requestPlay.
     */
    @Override
    public void onItemTapped(StoreItem item, String sectionUuid) {
        if (!category.isPurchased(true) && category.getPrice() != 0) {
            if (item.upgradeSubscription() || item.isShowPromotion() || item.getEntitlement(true) != null) {
                requestPlay(item);
            } else {
                if (purchaseDialog == null) {
                    purchaseDialog = new PuzzlePurchaseDialog(PuzzleCategoryActivity_ND_SPP.this, new PuzzlePurchaseDialog.DismissListener(){
                        @Override
                        public void onDismissed() {}
                    });
                }
                purchaseDialog.bind(category, item);
                purchaseDialog.show();
                trackCategoryEvent(screenName, "spp_request");
            }
        } else {
            requestPlay(item);
        }
    }

    @Override
    public void onPuzzleListChanged(PuzzleCategory section) {}
}
