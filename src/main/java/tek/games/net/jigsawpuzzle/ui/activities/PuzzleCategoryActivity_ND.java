/*
 * Shows one puzzle pack. The activity reads the pack JSON from its launch extras, binds the header
 * views and action buttons to the pack's purchase, download and favourite state, then fills a grid
 * with the pack's puzzles. Items are prepared off the main thread by CategoryLoader calling
 * loadCategoryItems, and LoadCallback posts the result back through the shared handler to
 * populateItems. The purchase, download, removal and play flows use dialogs that initDialogs
 * creates once and that arrive through ready callbacks, so those fields can still be null early
 * on. Most actions read currentCategory, which bindCategory sets, and the leaving flag stops
 * thumbnail work once the screen is closing.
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
import app.dialogs.CoinPurchaseDialog;
import app.dialogs.ConfirmationDialog;
import app.dialogs.DownloadDialog;
import app.dialogs.ImageViewerDialog;
import app.dialogs.PuzzleDialogHost;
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

import org.json.JSONObject;


import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.NextPuzzleToPlayView;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.SpeechBubbleView;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

/**
 * Also receives tap events from the puzzle grid adapter and pending ad rewards; delete and
 * list-change events from the grid are ignored.
 */
public class PuzzleCategoryActivity_ND extends GameActivityBase implements PuzzleItemListener, AdManager.PendingRewardListener {
    /**
     * The pack now on screen. bindCategory sets it, and it is replaced when a follow-on pack is
     * opened or a purchase rebinds a copy priced at zero. Several actions dereference it without a
     * null check, so they assume bindCategory has already run.
     */
    private StoreItem currentCategory;
    /**
     * These three dialogs are rebuilt on every request by startDownloadAll, removePurchasedItem
     * and startRemoveDownloads. Their response listeners read these fields to dismiss the dialog
     * that called them.
     */
    ConfirmationDialog downloadConfirmDialog;
    ConfirmationDialog deleteConfirmDialog;
    ConfirmationDialog removeDownloadDialog;
    private NextPuzzleToPlayView nextPuzzleToPlayView;
    private SpeechBubbleView speechBubble2;
    private ImageViewerDialog imageViewerDialog;
    private DownloadDialog downloadProgressDialog;
    private CoinPurchaseDialog coinPurchaseDialog;
    /**
     * Assigned later by the PuzzleDialogHost open callback in initDialogs; requestPlay uses it
     * without a null check.
     */
    private PuzzleDialogHost playRequestDialog;
    private ImageView thumbnail;
    private LinearLayout headerContainer;
    private LinearLayout headerTopSpacer;
    private LinearLayout contentContainer;
    private RelativeLayout headerHolder;
    private ImageView buyNowIcon;
    /**
     * Package-visible and read by ApplyItemsRunnable, which expands it after a forced reload.
     */
    AppBarLayout appBar;
    private LinearLayout categoryTitleHolder;
    private LinearLayout titlePortHolder;
    private LinearLayout titleLandHolder;
    private LabelView titleLabel;
    private LabelView itemsCountLabel;
    private LabelView titleLabel2;
    private LabelView itemsCountLabel2;
    private LinearLayout priceHolder;
    private ImageView priceUnitIcon;
    private AppCompatTextView priceTagText;
    private LinearLayout priceHolder1;
    private LabelView priceTagLabel1;
    private CompositeButton removeFavouriteButton;
    private CompositeButton addFavouriteButton;
    private CompositeButton removeDownloadButton;
    private CompositeButton downloadAllButton;
    private LinearLayout footerContainer;
    private RelativeLayout buyNowButton;
    private CompositeButton removePurchasedButton;
    private LinearLayout contentHolder;
    /**
     * Package-visible and read by ApplyItemsRunnable, which scrolls it to the top after a forced
     * reload.
     */
    RecyclerView puzzleCategoryList;
    private PuzzleListAdapter puzzleAdapter;
    private GridLayoutManager gridLayoutManager;
    /**
     * Created with the activity, so it posts to the thread that constructs the activity, which is
     * the main thread. Background load results, delayed launches and the deferred bundle read all
     * go through it.
     */
    final Handler handler = new Handler();
    /**
     * Uuid of the section the pack was opened from, read from the extras; an empty value means no
     * follow-on packs are offered.
     */
    private String parentSectionUuid = "";
    /**
     * Colour read from the extras and used for the content gradient; 0 means no gradient is
     * applied.
     */
    private int paletteColor = 0;
    /**
     * Set when the screen is closing or being replaced. The thumbnail callbacks check it and skip
     * any further image work.
     */
    private boolean leaving = false;
    /**
     * Screen name sent with analytics events; readCategoryFromBundle switches it for highlight
     * packs.
     */
    private String currentScreenName = "puzzle_category_view";
    /**
     * Counts speech bubble attempts so the buy-now hint is tried only once per activity.
     */
    private int speechBubbleShownCount = 0;

    /**
     * Result contract for loadCategoryItems. When a callback is given, each call invokes one of
     * these two methods: onLoaded for a non-null pack and onFailure for a null one. The call
     * happens on the loader's thread, not the main thread, and an exception inside
     * loadCategoryItems invokes neither.
     */
    interface ItemsCallback {
        void onLoaded(List<StoreItem> items, PuzzleCategory sectionItem);

        void onFailure();
    }

    @Override
    public void onPendingReward(String type, Intent data, int rewardCoins, int rewardBoosters, int rewardStars) {
        AppUtility.logInfo("PuzzleCategoryActivity_ND", "onRewardedVideoPendingReward");
        processRewardedVideo(type, data, rewardCoins, rewardBoosters, rewardStars);
    }

    @Override
    public void onDeleteTapped(StoreItem item) {
        // we are not interested in these events
    }

    @Override
    public void onPuzzleListChanged(PuzzleCategory puzzleCategory) {
        // we are not interested in these events
    }

    @Override
    public void onItemTapped(StoreItem storeItem, String sectionUuid) {
        if (currentCategory.isPurchased(true) || currentCategory.getPrice() == 0) {
            // the puzzle pack is purchased, user meant to play the puzzle
            requestPlay(storeItem);
        } else {
            if (storeItem.upgradeSubscription() || storeItem.isShowPromotion()) {
                requestPlay(storeItem);
            } else {
                // show the puzzle image in the viewer
                if (imageViewerDialog == null) {
                    imageViewerDialog = new ImageViewerDialog(PuzzleCategoryActivity_ND.this, new ImageViewerDialog.ImageViewerListener() {
                        @Override
                        public void onDismissed() {
                            showSpeechBubble();
                        }
                    });
                }

                imageViewerDialog.setPuzzleItem(storeItem);
                imageViewerDialog.show();
                trackEvent(currentScreenName, "image_viewer");
            }
        }
    }

    /**
     * Logs an analytics event tagged with the current pack, sending the pack price under the count
     * key. Nothing is sent before bindCategory sets currentCategory.
     */
    private void trackEvent(String eventName, String action) {
        if (currentCategory != null) {
            Bundle log = new Bundle();
            log.putInt("count", currentCategory.getPrice());
            log.putString("category_name", currentCategory.getName());
            log.putString("category_uuid", currentCategory.getUuid());
            log.putString("action", action);
            AppUtility.logAnalyticsEvent(getApplicationContext(), eventName, log);
        }
    }

    /**
     * Sends a view_item event that describes the pack as a puzzle_category item with its price; it
     * is skipped when no pack is bound.
     */
    private void trackViewItem() {
        if (currentCategory != null) {
            Bundle data = new Bundle();
            data.putString("item_name", currentCategory.getName());
            data.putString("item_id", currentCategory.getUuid());
            data.putString("item_category", "puzzle_category");
            data.putInt("price", currentCategory.getPrice());
            AppUtility.logAnalyticsEvent(getApplicationContext(), "view_item", data);
        }
    }

    /**
     * Adds the pack to the favourite list only when it is not already there. It stores a StoreItem
     * rebuilt from the pack's JSON instead of the live object, then swaps the add button for the
     * remove button.
     */
    private void addToFavourites() {
        if (currentCategory != null && !currentCategory.isInCollection(true)) {
            StoreItem favouritePuzzle = StoreItem.fromJson(currentCategory.toJson(false));
            PuzzleListDatabase.initInstance(this).addToFavouriteList(favouritePuzzle);
            swapButtons(addFavouriteButton, removeFavouriteButton, true);
            showToastResDuration(R.string.pack_added_to_your_list, 3500L);
            trackEvent("puzzle_category_view", "add_favourite");
        }
    }

    /**
     * Hides any speech bubble. Then, for a priced pack not yet bought, it asks the coin dialog to
     * check other puzzles first. Nothing happens while coinPurchaseDialog is still null, before
     * its ready callback has run.
     */
    private void startPurchase() {
        if (speechBubble2 != null) {
            speechBubble2.hide(false, false);
        }

        if (!currentCategory.isPurchased(true) && currentCategory.getPrice() > 0) {
            // initiate purchase process
            if (coinPurchaseDialog != null) {
                coinPurchaseDialog.checkOtherPuzzles(this, currentCategory.getPrice(), R.string.purchase_this_package, true, new ValueCallback() {
                    @Override
                    public void onValue(Object value) {
                        try {
                            // Only a Boolean true reply opens the purchase dialog; a reply of
                            // another type fails the cast, and the exception is logged.
                            if ((Boolean) value) {
                                coinPurchaseDialog.show();
                                trackEvent(currentScreenName, "purchase_request");
                                trackEvent("coin_purchase", "category_buy_now");
                            }
                        } catch (Exception ex) {
                            AppUtility.logException(ex);
                        }
                    }
                });
            }
        }
    }

    /**
     * Offers a download only for a pack that is bought or free and not yet saved. Each call builds
     * a new confirmation dialog. A positive answer starts the download in downloadProgressDialog,
     * which initDialogs must already have delivered; onDownloaded in initDialogs handles
     * completion.
     */
    private void startDownloadAll() {
        if ((currentCategory.isPurchased(true) ||
                currentCategory.getPrice() == 0) &&
                !currentCategory.isSaved(true)) {
            // ask the user to confirm the download request
            downloadConfirmDialog = new ConfirmationDialog(this, true, new ConfirmationDialog.ResponseListener() {
                @Override
                public void onResponse(String clickedButton) {
                    // The clicked button name is compared case-insensitively with Positive; any
                    // other answer only dismisses the dialog.
                    if (clickedButton.equalsIgnoreCase("Positive")) {
                        downloadConfirmDialog.dismissWithAnimation(false);
                        downloadProgressDialog.beginDownload(currentCategory, true);
                        downloadProgressDialog.show();
                        trackEvent("puzzle_category_view", "add_download");
                    } else {
                        downloadConfirmDialog.dismiss();
                    }
                }

                @Override
                public void onDismissed() {
                    // nothing to do
                }
            });

            downloadConfirmDialog.setContent(R.string.download_confirm, R.drawable.ic_file_download_white_48dp, R.string.confirm_to_download_puzzle_package, R.string.download, R.drawable.ic_check_gold_48dp, R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);
            downloadConfirmDialog.show();
        }
    }

    /**
     * For a saved pack, asks for confirmation, then removes the pack from the downloaded list and
     * swaps the buttons back to download. Image deletion for each puzzle runs on a separate thread
     * after the list change, so the dialog closes without waiting for file work.
     */
    private void startRemoveDownloads() {
        if (currentCategory != null && currentCategory.isSaved(true)) {
            removeDownloadDialog = new ConfirmationDialog(this, true, new ConfirmationDialog.ResponseListener() {
                @Override
                public void onResponse(String clickedButton) {
                    if (clickedButton.equalsIgnoreCase("Positive")) {
                        // remove the downloaded puzzles
                        PuzzleListDatabase.initInstance(PuzzleCategoryActivity_ND.this).removeFromDownloadedList(currentCategory.getUuid());
                        // update user interface
                        swapButtons(removeDownloadButton, downloadAllButton, true);
                        removeDownloadDialog.dismiss();

                        // An empty pack has no images to check, so no thread is started.
                        if (currentCategory.getSubItems().size() > 0) {
                            Runnable removeInBackground = new Runnable() {
                                @Override
                                public void run() {
                                    for (StoreItem pi : (List<StoreItem>) currentCategory.getSubItems()) {
                                        PuzzleListDatabase.initInstance(PuzzleCategoryActivity_ND.this).deleteImageIfUnused(pi.getUuid(), false);
                                    }
                                }
                            };
                            new Thread(removeInBackground).start();
                        }

                        trackEvent("puzzle_category_view", "remove_download");
                    } else {
                        removeDownloadDialog.dismiss();
                    }
                }

                @Override
                public void onDismissed() {
                    // nothing to do
                }
            });

            removeDownloadDialog.setContent(R.string.remove_confirm, R.drawable.ic_delete_white_48dp, R.string.confirm_to_remove_downloaded_puzzle_package, R.string.remove, R.drawable.ic_check_gold_48dp, R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);
            removeDownloadDialog.show();
        }
    }

    private void removeFromFavourites() {
        if (currentCategory != null && currentCategory.isInCollection(true)) {
            PuzzleListDatabase.initInstance(this).removeFromFavouriteList(currentCategory.getUuid());
            swapButtons(removeFavouriteButton, addFavouriteButton, true);
            showToastResDuration(R.string.pack_removed_from_your_list, 3500L);
            trackEvent("puzzle_category_view", "remove_favourite");
        }
    }

    /**
     * For a bought pack, asks for confirmation with the positive button styled as the default,
     * then asks the database to remove the purchase. hideBodyLoader(0) is called before the
     * asynchronous removal, and showBodyLoader(0) is called when its callback reports back.
     */
    private void removePurchasedItem() {
        if (currentCategory.isPurchased(true)) {
            deleteConfirmDialog = new ConfirmationDialog(this, true, new ConfirmationDialog.ResponseListener() {
                @Override
                public void onResponse(String clickedButton) {
                    if (clickedButton.equalsIgnoreCase("Positive")) {
                        deleteConfirmDialog.dismissWithAnimation(true);
                        hideBodyLoader(0);
                        trackEvent(currentScreenName, "purchase_removed");
                        trackEvent("coin_purchase", "category_remove_buy");
                        // attempt to remove the purchased item
                        PuzzleListDatabase.initInstance(PuzzleCategoryActivity_ND.this).removeFromPurchasedList(currentCategory.getUuid(), new ValueCallback() {
                            @Override
                            public void onValue(Object value) {
                                showBodyLoader(0);
                                // Only a Boolean true counts as success. false or a value of any
                                // other type shows the failure toast for 8 seconds. On success,
                                // the remove button is hidden 300 ms later.
                                if (value instanceof Boolean) {
                                    if ((Boolean) value) {
                                        if (handler != null) {
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removePurchasedButton.setVisibility(View.GONE);
                                                }
                                            }, 300L);
                                        }
                                        showToastResDuration(R.string.successful_delete_purchased_item, 5000L);
                                    } else {
                                        showToastResDuration(R.string.unable_to_delete_purchased_item, 8000L);
                                    }
                                } else {
                                    showToastResDuration(R.string.unable_to_delete_purchased_item, 8000L);
                                }
                            }
                        });
                    } else {
                        deleteConfirmDialog.dismiss();
                    }
                }

                @Override
                public void onDismissed() {
                    // nothing to do
                }
            });

            deleteConfirmDialog.setContent(R.string.delete_confirm, R.drawable.ic_delete_forever_white_48dp, R.string.agree_to_delete_purchased_item, R.string.yes_sure, R.drawable.ic_delete_forever_white_48dp, R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);
            deleteConfirmDialog.applyPositiveDefaultStyle();
            deleteConfirmDialog.show();
        }
    }

    /**
     * Builds the list of puzzles for the grid, plus an optional section of follow-on packs, and
     * reports both through the callback. When CategoryLoader calls it, it runs on a background
     * thread and touches no views. The list holds the pack's own sub-item objects, so the flags
     * set here change those items in place.
     */
    final void loadCategoryItems(final StoreItem category, final ItemsCallback callback) {
        if (category != null) {
            // Sorting is on when the setting is absent.
            boolean sortItems = SettingManager.getInstance(this).getBoolean("sortItemsByCompletedLast", true);
            List<StoreItem> puzzleList = new ArrayList<>();
            boolean loadPuzzles = false;
            for (int i = 0; i < category.getSubItems().size(); i++) {
                StoreItem item = (StoreItem) category.getSubItems().get(i);
                item.setEnabled(false);

                if (sortItems) {
                    // We use the promptShown flag to indicate the completion state of the
                    // puzzle and sort the list based on it.
                    if (item.getEntitlement(true) != null) {
                        item.setPromptShown(true);
                    } else {
                        item.setPromptShown(false);
                    }
                }

                // In highlight packs, a locked item is marked unlocked when the database already
                // holds play records for its uuid. Packs without the highlights_ prefix are left
                // as they are.
                if (category.getUuid().startsWith("highlights_") && !item.isUnlocked()) {
                    if (PuzzleListDatabase.hasInstance() && PuzzleListDatabase.getInstance().hasPuzzleRecords(item.getUuid())) {
                        item.markUnlocked();
                    }
                }

                puzzleList.add(item);
            }

            // sort the list if sorting is enabled
            if (sortItems) {
                // Completed items (promptShown true) sort after all the others. Among incomplete
                // items, promotion items come first. Equal items keep their order because
                // Collections.sort is stable. For example, [done A, new B, promo C, done D]
                // becomes [promo C, new B, done A, done D].
                Collections.sort(puzzleList, new Comparator<StoreItem>() {
                    @Override
                    public int compare(StoreItem o1, StoreItem o2) {
                        if (o1.isPromptShown() && o2.isPromptShown()) {
                            // they are the same
                            return 0;
                        } else if (o1.isPromptShown()) {
                            return 1;
                        } else if (o2.isPromptShown()) {
                            return -1;
                        } else return o1.isShowPromotion() == o2.isShowPromotion() ? 0 : o1.isShowPromotion() ? -1 : 1;
                    }
                });
            }

            PuzzleCategory followOnCategory = null;
            // Follow-on packs are the ones listed after this pack in its visible parent section.
            // loadPuzzles turns true once the pack's own uuid has been passed, so only later
            // entries are collected. With parent items [A, B, C, D] and pack B, the section holds
            // [C, D]. If B is last or not found, the list stays empty and no section is created.
            if (parentSectionUuid != null && parentSectionUuid.length() > 0 && PuzzleListDatabase.hasInstance()) {
                PuzzleCategory parentPuzzleCat = PuzzleListDatabase.getInstance().findVisibleSection(parentSectionUuid);
                if (parentPuzzleCat != null) {
                    // collect the packs that follow the current one in the parent section
                    List<StoreItem> mergedList = new ArrayList<>();
                    for (StoreItem pCat : (List<StoreItem>) parentPuzzleCat.getItems()) {
                        if (loadPuzzles) {
                            mergedList.add(pCat);
                        }

                        if (pCat.getUuid().equalsIgnoreCase(category.getUuid())) {
                            loadPuzzles = true;
                        }
                    }

                    if (mergedList.size() > 0) {
                        // The follow-on section reuses the parent section's item width weight.
                        followOnCategory = PuzzleCategory.create("FollowOnSection", "follow_on_puzzle_packs_str", "ic_assistant_white_48dp", parentPuzzleCat.getItemsWidthWeight(), mergedList);
                    }
                }
            }

            // return the result
            if (callback != null) {
                callback.onLoaded(puzzleList, followOnCategory);
            }
        } else if (callback != null) {
            callback.onFailure();
        }
    }

    /**
     * Builds the grid only on the first load or when forced; otherwise the existing adapter is
     * kept. It runs on the handler's thread through ApplyItemsRunnable. Each rebuild replaces the
     * GridLayoutManager and the PuzzleListAdapter with new ones.
     */
    final void populateItems(List<StoreItem> items, PuzzleCategory sectionItem, boolean forceUpdate) {
        if (puzzleAdapter == null || forceUpdate) {
            boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            int[] screenSize = AppUtility.getScreenDimensionsRaw(this);
            int[] pnlContentPadding = new int[2];
            pnlContentPadding[0] = contentHolder.getWidth();
            pnlContentPadding[1] = contentHolder.getHeight();

            // The grid width is the holder's measured width. Before the holder has been laid out
            // it reports 0, and the width falls back to screenSize[0] in landscape and
            // screenSize[1] otherwise.
            int dimenToUse = isLandscape ? screenSize[0] : screenSize[1];
            int gridWidth = pnlContentPadding[0] != 0 ? pnlContentPadding[0] : dimenToUse;
            int[] gridProperties = calculateGridSpans(this, gridWidth, items.size());

            // The spacing decoration is added only on non-forced builds, so forced rebuilds on the
            // same RecyclerView do not add another 7 dp bottom offset.
            if (!forceUpdate) {
                int itemDecor = AppUtility.dpToPx(PuzzleCategoryActivity_ND.this, 7);

                // add item decorator to reduce the vertical spacing
                puzzleCategoryList.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view,
                                               RecyclerView parent, RecyclerView.State state) {
                        outRect.bottom = itemDecor;
                    }
                });
            }

            int gridSpans = gridProperties[0];
            int gridIconWidth = gridProperties[1];
            int gridIconHeight = gridProperties[2];

            gridLayoutManager = new GridLayoutManager(this, gridSpans, RecyclerView.VERTICAL, false);
            // The lookup reads the span count each time it is called, so it stays correct after
            // onConfigurationChanged changes the count. View type 1 spans every column, and all
            // other types take one column.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // prompt items take the full row
                    if (puzzleAdapter != null && puzzleAdapter.getItemViewType(position) == 1) {
                        return gridLayoutManager.getSpanCount();
                    }
                    return 1;
                }
            });
            puzzleCategoryList.setLayoutManager(gridLayoutManager);
            puzzleCategoryList.setHasFixedSize(true);
            puzzleAdapter = new PuzzleListAdapter(items, "", gridIconWidth, gridIconHeight, false, this, this);

            if (sectionItem != null) {
                // assign the section data if any
                puzzleAdapter.setFollowOnSection(sectionItem, new PuzzleItemListener() {
                    @Override
                    public void onDeleteTapped(StoreItem storeItem) {
                        // we are not interested in these events
                    }

                    @Override
                    public void onPuzzleListChanged(PuzzleCategory puzzleCategory) {
                        // we are not interested in these events
                    }

                    @Override
                    public void onItemTapped(StoreItem storeItem, String sectionUuid) {
                        // the user tapped a follow-on pack, track the event and open it
                        if (handler != null) {
                            trackClick(50L, "button_click");
                            hideBodyLoader(View.INVISIBLE);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    bindCategory(storeItem, true, false);
                                    trackEvent(currentScreenName, "follow_category");
                                    trackEvent("puzzle_category_follow", "open_category");
                                }
                            }, 300L);
                        }
                    }
                });
            }

            puzzleCategoryList.setAdapter(puzzleAdapter);
        }
    }

    /**
     * Starts a CategoryLoader on a new thread when there is no grid yet or a reload is forced.
     * Otherwise it only calls showBodyLoader(0), the same call that follows a finished load.
     */
    private void loadItems(StoreItem storeItem, boolean forceReload) {
        if (puzzleAdapter == null || forceReload) {
            Runnable loadAction = new CategoryLoader(this, storeItem, forceReload);
            new Thread(loadAction).start();
        } else {
            showBodyLoader(0);
        }
    }

    /**
     * Requests each shared dialog only while its field is null. The field is filled later by the
     * dialog's ready or open callback. Until those callbacks run, the fields stay null, and the
     * methods that null-check them do nothing.
     */
    private void initDialogs() {
        if (playRequestDialog == null) {
            PuzzleDialogHost.show(this, new PuzzleDialogHost.ActionListener() {
                @Override
                public void onDismiss() {
                    // we are not interested in this event
                }

                @Override
                public void onIntent(Intent data) {
                    AppUtility.logInfo("PuzzleCategoryActivity_ND", "onConfigurationSelected");
                    boolean showAd = data.getBooleanExtra("showInterstitial", false);
                    if (showAd) {
                        data.setClass(PuzzleCategoryActivity_ND.this, TransientInterstitialActivity.class);
                        leaving = true;
                        launchDelayed(data, 150L);
                    } else {
                        data.setClass(PuzzleCategoryActivity_ND.this, AppUtility.getPlayActivityClass(PuzzleCategoryActivity_ND.this));
                        leaving = true;
                        launchDelayed(data, 300L);
                    }
                }
            }, new PuzzleDialogHost.OpenCallback() {
                @Override
                public void onOpened(PuzzleDialogHost dlg) {
                    playRequestDialog = dlg;
                }
            });
        }

        if (downloadProgressDialog == null) {
            DownloadDialog.show3(this, new DownloadDialog.DownloadCallback() {
                @Override
                public void onDownloaded(StoreItem item) {
                    try {
                        if (currentCategory != null &&
                                !currentCategory.isSaved(true)) {
                            StoreItem pack = StoreItem.fromJson(currentCategory.toJson(false));
                            PuzzleListDatabase.initInstance(PuzzleCategoryActivity_ND.this).addToDownloadedList(pack);
                            // raise an event for the good news
                            trackClick(50L, "puzzle_package_downloaded");
                            swapButtons(downloadAllButton, removeDownloadButton, true);
                        } else {
                            if (currentCategory != null) {
                                downloadProgressDialog.dismiss();
                            }

                            final String message = "Unexpected error, we were unable to finalise your download! Please try again or alternatively " +
                                    "contact support for help.";
                            AppUtility.logDebug("PuzzleCategoryActivity_ND", message);
                            showToast(message);
                        }
                    } catch (Exception ex) {
                        AppUtility.logException(ex);
                        if (currentCategory != null) {
                            downloadProgressDialog.dismiss();
                        }

                        final String message = "Unexpected error, we were unable to complete your download! Please try again or alternatively " +
                                "contact support for help.";
                        AppUtility.logDebug("PuzzleCategoryActivity_ND", message);
                        showToast(message);
                    }
                }

                @Override
                public void onDismissed() {
                    // we are not interested in these events
                }
            }, new DownloadDialog.DialogReadyListener() {
                @Override
                public void onDialogReady(DownloadDialog dlg) {
                    downloadProgressDialog = dlg;
                }
            });
        }

        if (coinPurchaseDialog == null) {
            CoinPurchaseDialog.show(this, new CoinPurchaseDialog.DialogListener() {
                @Override
                public void onConfirmed(StoreItem item, int previousLevel) {
                    try {
                        if (currentCategory != null &&
                                !currentCategory.isPurchased(true) &&
                                currentCategory.getPrice() > 0) {
                            // we don't charge for the puzzle anymore since it has been purchased
                            currentCategory.setPrice(0);

                            // take a cloned copy of the pack
                            StoreItem pack = StoreItem.fromJson(currentCategory.toJson(false));
                            PuzzleListDatabase.initInstance(PuzzleCategoryActivity_ND.this).addToPurchasedList(pack);

                            // spendCoins receives previousLevel, and the same value sizes the
                            // reward effect below.
                            PuzzleListDatabase.initInstance(PuzzleCategoryActivity_ND.this).spendCoins(previousLevel);
                            // create reward effect size based on the count of the revealed coins
                            int numberOfFlares = previousLevel > 1000 ? 60 : previousLevel > 100 ? 45 : 25;
                            refreshCoins(true);
                            burstCoinFlares(bodyContainer, numberOfFlares, 700L, true);

                            // raise an event for the good news
                            trackClick(50L, "puzzle_package_purchased");
                            // revealAll true skips loadThumbnail, so the header image stays as it
                            // was.
                            bindCategory(pack, true, true);

                            fadeOutView(buyNowButton, false);
                            fadeOutView(footerContainer, false);

                            // Whatever bindCategory chose, each pair of calls first hides the
                            // button without animation if it is shown, then fades it in. The
                            // download and add-favourite buttons therefore end up visible.
                            fadeOutView(downloadAllButton, false);
                            fadeInButton(downloadAllButton, true);

                            fadeOutView(addFavouriteButton, false);
                            fadeInButton(addFavouriteButton, true);

                            coinPurchaseDialog.dismissWithAnimation(false);
                            showToastResDuration(R.string.thanks_for_purchase_tap_to_play, 3500L);
                            trackEvent(currentScreenName, "purchase_confirmed");
                        } else {
                            final String message = "Unexpected error, we were unable to finalise your purchase! Please try again or alternatively " +
                                    "contact support for help.";
                            AppUtility.logDebug("PuzzleCategoryActivity_ND", message);
                            showToast(message);
                        }
                    } catch (Exception ex) {
                        AppUtility.logException(ex);
                        final String message = "Unexpected error, we were unable to complete your purchase! Please try again or alternatively " +
                                "contact support for help.";
                        AppUtility.logDebug("PuzzleCategoryActivity_ND", message);
                        showToast(message);
                    }
                }

                @Override
                public void onRefused() {
                    if (coinPurchaseDialog != null) {
                        coinPurchaseDialog.dismiss();
                    }
                    trackEvent(currentScreenName, "purchase_refused");
                }

                @Override
                public void onOtherPuzzles(ArrayList<StoreItem> otherPuzzleCategories) {
                    if (coinPurchaseDialog != null) {
                        if (otherPuzzleCategories != null && otherPuzzleCategories.size() > 0) {
                            // load the other puzzles
                            if (nextPuzzleToPlayView != null) {
                                nextPuzzleToPlayView.setOnTouchListener(null);
                                nextPuzzleToPlayView.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        if (event.getAction() == MotionEvent.ACTION_DOWN && nextPuzzleToPlayView != null) {
                                            nextPuzzleToPlayView.hideBar(true);
                                            return true;
                                        }
                                        return false;
                                    }
                                });
                                nextPuzzleToPlayView.setTitle(R.string.play_and_eran);
                                nextPuzzleToPlayView.showNextPuzzles(0L, otherPuzzleCategories, true, 300L);
                            }
                        }
                        coinPurchaseDialog.dismiss();
                    }
                    trackEvent(currentScreenName, "play_others");
                }

                @Override
                public void onNotEnoughCoins() {
                    if (coinPurchaseDialog != null) {
                        openInAppPurchase(false);
                        coinPurchaseDialog.dismiss();
                    }
                    trackEvent(currentScreenName, "purchase_coins");
                }

                @Override
                public void onDismissed() {
                    // we are not interested in these events
                }
            }, new CoinPurchaseDialog.ConfirmCallback() {
                @Override
                public void onAccepted(CoinPurchaseDialog confirmDialog) {
                    coinPurchaseDialog = confirmDialog;
                }
            });
        }
    }

    /**
     * Binds a pack to the screen. It finds each view once, records the pack as current, hides
     * every action control, shows those that fit the pack's state, wires the click handlers, makes
     * sure the dialogs are requested and then loads the grid. reloadItems forces the grid to be
     * rebuilt, and revealAll skips reloading the thumbnail. It is called on open, after a purchase
     * and when a follow-on pack is chosen.
     */
    private void bindCategory(StoreItem category, boolean reloadItems, boolean revealAll) {
        // Views are looked up only while their fields are null, so later binds reuse the same
        // references.
        if (appBar == null) {
            appBar = findViewById(R.id.pnlCategoryAppBarLayout);
        }

        if (thumbnail == null) {
            thumbnail = findViewById(R.id.imgCategoryThumbnail);
        }

        if (buyNowIcon == null) {
            buyNowIcon = findViewById(R.id.imgBuyNowIcon);
        }

        if (headerTopSpacer == null) {
            headerTopSpacer = findViewById(R.id.pnlHeaderTopSpacer);
        }

        if (headerContainer == null) {
            headerContainer = findViewById(R.id.pnlHeaderContainer);
        }

        if (contentContainer == null) {
            contentContainer = findViewById(R.id.pnlContentContainer);
        }

        if (headerHolder == null) {
            headerHolder = findViewById(R.id.pnlHeaderHolder);
        }

        if (categoryTitleHolder == null) {
            categoryTitleHolder = findViewById(R.id.pnlCategoryTitle);
        }

        if (titleLabel == null) {
            titleLabel = findViewById(R.id.txtCategoryTitle);
        }

        if (titleLabel2 == null) {
            titleLabel2 = findViewById(R.id.txtCategoryTitle2);
        }

        if (priceHolder == null) {
            priceHolder = findViewById(R.id.pnlCategoryPriceHolder);
        }

        if (priceUnitIcon == null) {
            priceUnitIcon = findViewById(R.id.imgCategoryPriceUnit);
        }

        if (priceTagText == null) {
            priceTagText = findViewById(R.id.txtCategoryPriceTag);
        }

        if (priceHolder1 == null) {
            priceHolder1 = findViewById(R.id.pnlCategoryPriceHolder1);
        }

        if (priceTagLabel1 == null) {
            priceTagLabel1 = findViewById(R.id.txtCategoryPriceTag1);
        }

        if (itemsCountLabel == null) {
            itemsCountLabel = findViewById(R.id.txtCategoryItemsCount);
        }

        if (itemsCountLabel2 == null) {
            itemsCountLabel2 = findViewById(R.id.txtCategoryItemsCount2);
        }

        if (removeFavouriteButton == null) {
            removeFavouriteButton = findViewById(R.id.btnRemoveFromFavourite);
        }

        if (addFavouriteButton == null) {
            addFavouriteButton = findViewById(R.id.btnAddToFavourite);
        }

        if (removeDownloadButton == null) {
            removeDownloadButton = findViewById(R.id.btnRemoveFromDownload);
        }

        if (downloadAllButton == null) {
            downloadAllButton = findViewById(R.id.btnDownloadAll);
        }

        if (buyNowButton == null) {
            buyNowButton = findViewById(R.id.btnBuyNow);
        }

        if (footerContainer == null) {
            footerContainer = findViewById(R.id.footerContainer);
        }

        if (removePurchasedButton == null) {
            removePurchasedButton = findViewById(R.id.btnRemovePurchasedItem);
        }

        if (contentHolder == null) {
            contentHolder = findViewById(R.id.pnlContentHolder);
        }

        if (puzzleCategoryList == null) {
            puzzleCategoryList = findViewById(R.id.puzzleCategory);
        }

        if (nextPuzzleToPlayView == null) {
            nextPuzzleToPlayView = findViewById(R.id.nextPuzzleToPlayView);
        }

        if (speechBubble2 == null) {
            speechBubble2 = findViewById(R.id.speechBubbleView);
        }

        if (titlePortHolder == null) {
            titlePortHolder = findViewById(R.id.pnlCategoryTitlePortHolder);
        }

        if (titleLandHolder == null) {
            titleLandHolder = findViewById(R.id.pnlCategoryTitleLandHolder);
        }

        currentCategory = category;

        if (!revealAll) {
            loadThumbnail(category);
        }

        // Every action control starts hidden so that only the branches below decide what is shown;
        // nothing from a previously bound pack stays visible.
        priceHolder.setVisibility(View.GONE);
        priceHolder1.setVisibility(View.GONE);
        removeFavouriteButton.setVisibility(View.GONE);
        removeDownloadButton.setVisibility(View.GONE);
        addFavouriteButton.setVisibility(View.GONE);
        downloadAllButton.setVisibility(View.GONE);
        buyNowButton.setVisibility(View.GONE);
        footerContainer.setVisibility(View.GONE);
        removePurchasedButton.setVisibility(View.GONE);
        nextPuzzleToPlayView.setVisibility(View.GONE);

        titlePortHolder.setVisibility(View.GONE);
        titleLandHolder.setVisibility(View.GONE);

        // Phone landscape uses the landscape title holder; every other screen type uses the
        // portrait one.
        if (ScreenType.fromActivity(this) == ScreenType.PHONE_LANDSCAPE) {
            titleLandHolder.setVisibility(View.VISIBLE);
        } else {
            titlePortHolder.setVisibility(View.VISIBLE);
        }

        applyThemeLayout();

        // Collapsing the app bar by more than 20 dp hides the base class title bar; coming back
        // within 20 dp shows it again.
        int titleBarDismissLimit = AppUtility.dpToPx(PuzzleCategoryActivity_ND.this, 20);
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                if (Math.abs(offset) > titleBarDismissLimit) {
                    PuzzleCategoryActivity_ND.super.hideTitleBar();
                } else {
                    PuzzleCategoryActivity_ND.super.showTitleBar();
                }
            }
        });

        removeFavouriteButton.setOnClickListener(null);
        removeFavouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick(50L, "button_click");
                removeFromFavourites();
            }
        });

        addFavouriteButton.setOnClickListener(null);
        addFavouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick(50L, "button_click");
                addToFavourites();
            }
        });

        removeDownloadButton.setOnClickListener(null);
        removeDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick(50L, "button_click");
                startRemoveDownloads();
            }
        });

        downloadAllButton.setOnClickListener(null);
        downloadAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick(50L, "button_click");
                startDownloadAll();
            }
        });

        buyNowButton.setOnClickListener(null);
        buyNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick(50L, "button_click");
                startPurchase();
            }
        });

        removePurchasedButton.setOnClickListener(null);
        removePurchasedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick(50L, "button_click");
                removePurchasedItem();
            }
        });

        // The title is shown only for a non-empty name that is marked visible. The name is first
        // tried as a string resource name. A positive id shows the localised text; otherwise the
        // raw name is shown.
        if (category.getName().length() > 0 && category.isNameVisible()) {
            categoryTitleHolder.setVisibility(View.VISIBLE);
            titleLabel.setVisibility(View.VISIBLE);
            titleLabel2.setVisibility(View.VISIBLE);
            String itemTitle = category.getName();
            int resId = AppUtility.getStringResourceId(this, itemTitle);
            if (resId > 0) {
                titleLabel.setText(resId);
                titleLabel2.setText(resId);
            } else {
                // we couldn't get any match
                titleLabel.setText(itemTitle);
                titleLabel2.setText(itemTitle);
            }
        } else categoryTitleHolder.setVisibility(View.GONE);

        // update collection size
        if (category.getSubItems().size() > 0) {
            itemsCountLabel.setVisibility(View.VISIBLE);
            itemsCountLabel2.setVisibility(View.VISIBLE);
            // The count string's XX placeholder is replaced by the number of puzzles. With 12
            // puzzles, a template reading "XX puzzles" becomes "12 puzzles".
            String itemCountText = getResources().getString(R.string.package_puzzle_count).replace("XX", String.valueOf(category.getSubItems().size()));
            itemsCountLabel.setText(itemCountText);
            itemsCountLabel2.setText(itemCountText);
        } else {
            itemsCountLabel.setVisibility(View.GONE);
            itemsCountLabel2.setVisibility(View.GONE);
        }

        // Bought packs show download or remove-download depending on whether the pack is saved,
        // plus the remove-purchase button. Price and buy-now stay hidden.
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
            // Unbought packs show buy-now, the footer and the price only when the price is above 0
            // and is shown. A free pack, or a priced pack whose price is hidden, falls to the else
            // branch: the price stays hidden and the download controls appear, except that unsaved
            // highlight packs get no download button.
            if (!category.isPriceShown()) {
                buyNowButton.setVisibility(View.GONE);
                footerContainer.setVisibility(View.GONE);
                priceHolder.setVisibility(View.GONE);
                priceHolder1.setVisibility(View.GONE);
            }
            if (category.getPrice() > 0 && category.isPriceShown()) {
                buyNowButton.setVisibility(View.VISIBLE);
                footerContainer.setVisibility(View.VISIBLE);
                priceTagText.setText(String.valueOf(category.getPrice()));
                priceTagLabel1.setText(String.valueOf(category.getPrice()));
            } else {
                buyNowButton.setVisibility(View.GONE);
                footerContainer.setVisibility(View.GONE);
                priceHolder.setVisibility(View.GONE);
                priceHolder1.setVisibility(View.GONE);

                if (category.isSaved(true)) {
                    removeDownloadButton.setVisibility(View.VISIBLE);
                } else {
                    if (!category.getUuid().startsWith("highlights_")) {
                        downloadAllButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // The favourite buttons depend only on collection membership, not on purchase state.
        if (category.isInCollection(true)) {
            removeFavouriteButton.setVisibility(View.VISIBLE);
        } else {
            // highlight packs cannot be added to favourites
            if (!category.getUuid().startsWith("highlights_")) {
                addFavouriteButton.setVisibility(View.VISIBLE);
            }
        }

        // initialize interface dialogs once after the main view has been bound
        initDialogs();

        // load puzzle items in the background
        loadItems(category, reloadItems);
    }

    /**
     * Returns {span count, item width, item height} in pixels for the given width and item count.
     * The starting span depends on orientation, device class and item count. It is raised to a
     * floor when there are fewer items than spans, then lowered while items would be narrower than
     * the minimum, never below 2. The height follows the width through the aspect-ratio dimension.
     */
    private int[] calculateGridSpans(Context context, int dimenToUse, int itemCount) {
        int maxItemCount;
        int minItemWidth;
        int itemWidth;
        int itemHeight;
        int pnlContentWidth;
        int itemSpacing;
        int[] outputvalue = new int[3];

        // default parameters from resources
        boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean isTablet = AppUtility.isTablet(context);
        float aspectRatio = context.getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio);

        // item spacing on either side of an item
        itemSpacing = AppUtility.dpToPx(context, 2) * -1;
        // Spacing per item is twice the item padding minus 2 dp. With a 4 px padding and 1 px per
        // dp, that gives (4 − 2) × 2 = 4 px.
        itemSpacing = (int) ((context.getResources().getDimension(R.dimen.puzzle_list_item_padding_dp) + itemSpacing) * 2.0F);

        // minimum item width, larger on tablets
        minItemWidth = AppUtility.dpToPx(context, isTablet ? 140 : 130);

        pnlContentWidth = dimenToUse - AppUtility.dpToPx(context, 10);

        // span count for tablets in landscape mode
        maxItemCount = itemCount <= 8 ? 4 : 5;

        // calculate based on size of column
        int startingSpan = itemCount <= 12 ? 3 : 4;
        // Starting spans: landscape tablet uses 4 for up to 8 items and 5 otherwise, landscape
        // phone 4, portrait tablet 3 for up to 12 items and 4 otherwise, portrait phone 2.
        int gridSpans = isLandscape ? (isTablet ? maxItemCount : 4) : (isTablet ? startingSpan : 2);

        // calculate the minimum spacing
        int minimumSpanCount = isLandscape ? (!isTablet ? 4 : 5) : (isTablet ? 3 : 2);

        // we can't have item sizes greater than the available item count
        if (gridSpans > itemCount) {
            gridSpans = Math.max(itemCount, minimumSpanCount);
        }

        // Worked example at 1 px per dp: a portrait phone 360 px wide gives 350 px of content and
        // 2 spans. Each item is round((350 − 2 × 4) / 2) = 171 px wide, which is above the 130 px
        // minimum, so the loop below does not run.
        itemWidth = Math.round((pnlContentWidth - (gridSpans * itemSpacing)) / (float) gridSpans);

        // reduce the number of columns while the items are smaller than the minimum item width
        while (itemWidth < minItemWidth && gridSpans > 2) {
            gridSpans--;
            itemWidth = Math.round((pnlContentWidth - (gridSpans * itemSpacing)) / (float) gridSpans);
        }

        // calculate the height of each puzzle item (panel)
        itemHeight = Math.round((float) itemWidth * aspectRatio);

        outputvalue[0] = gridSpans;
        outputvalue[1] = itemWidth;
        outputvalue[2] = itemHeight;

        // return the result to the caller
        return outputvalue;
    }

    /**
     * Acts only on a visible view. With animation, the view becomes GONE when the 400 ms fade
     * ends; without it, the view becomes GONE at once.
     */
    private void fadeOutView(View targetView, boolean activateAnimation) {
        if (targetView.getVisibility() == View.VISIBLE) {
            if (activateAnimation) {
                Animation fadeIn = new AlphaAnimation(1, 0);
                fadeIn.setDuration(400);
                targetView.startAnimation(fadeIn);
                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // do nothing
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        targetView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // do nothing
                    }
                });
            } else {
                targetView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the header image and asks Glide for the pack thumbnail at the best path for 749 × 504.
     * Both listener methods return true, which tells Glide the result was handled, so Glide does
     * not put the bitmap into the view itself. On success, applyThumbnail sets a processed image
     * instead; on failure, the view stays hidden.
     */
    private void loadThumbnail(final StoreItem category) {
        try {
            if (thumbnail != null) {
                thumbnail.setVisibility(View.INVISIBLE);
                com.bumptech.glide.Glide.with(this)
                        .asBitmap()
                        .load(AppUtility.getBestThumbnailPath(PuzzleCategoryActivity_ND.this, category.getThumbnail(PuzzleCategoryActivity_ND.this, true, true), 749, 504))
                        .priority(com.bumptech.glide.Priority.HIGH)
                        .listener(new com.bumptech.glide.request.RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException ex, Object model, com.bumptech.glide.request.target.Target target, boolean isFirstResource) {
                                thumbnail.setVisibility(View.INVISIBLE);
                                return true;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, com.bumptech.glide.request.target.Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                // A bitmap that arrives after leaving is set is ignored.
                                if (!leaving) {
                                    thumbnail.setVisibility(View.VISIBLE);
                                    applyThumbnail(category, (Bitmap) resource);
                                }
                                return true;
                            }
                        }).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                        .fitCenter()
                        .into(thumbnail);
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Runs after onCreate's 300 ms delay. It needs extras with a non-empty PuzzleListSectionItem
     * JSON string. Missing extras, an empty string, or an exception while parsing or binding all
     * close the screen through onBackPressed. Ads are requested whenever extras exist, even if the
     * pack is then rejected.
     */
    private void readCategoryFromBundle(Bundle extras) {
        if (extras != null) {
            initAds();
            paletteColor = extras.getInt("paletteColor", paletteColor);

            String categoryJson = extras.getString("PuzzleListSectionItem", "");
            parentSectionUuid = extras.getString("parentSectionUUID", "");
            if (categoryJson.length() > 0) {
                try {
                    StoreItem category = StoreItem.fromJson(new JSONObject(categoryJson));
                    // The screen name is switched before bindCategory and the open events, so all
                    // of them are logged under the highlights name.
                    if (category.getUuid().startsWith("highlights_")) {
                        // highlight packs are tracked under their own screen name
                        currentScreenName = "puzzle_highlights_view";
                    }
                    // Binds without forcing a reload and with thumbnail loading, so the grid is
                    // built for the first time through the normal loader path.
                    bindCategory(category, false, false);
                    // Pending ad rewards reach this activity only if AdManager is already
                    // initialised at this point.
                    if (AdManager.isInitialized()) {
                        AdManager.getInstance().setPendingRewardListener(this);
                    }
                    trackEvent(currentScreenName, "open_category");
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
     * Turns the loaded bitmap into the header image. Packs whose revealMystery is true get a
     * framed version, the others a copy, and both are cropped to the view with a fade mask. The
     * leaving flag and recycled state are checked again after each step, so work stops once the
     * screen is closing. The palette gradient is applied once the outer checks pass, even if the
     * crop returned null.
     */
    private void applyThumbnail(StoreItem category, Bitmap image) {
        try {
            if (!leaving && thumbnail != null && image != null && !image.isRecycled()) {
                if (category.revealMystery()) {
                    // retrieve the final image instance
                    Bitmap whiteFrame = ImageEffects.createFramedThumbnail(this, image);
                    if (!leaving && whiteFrame != null && !whiteFrame.isRecycled()) {
                        Bitmap resized = createThumbnail(whiteFrame, thumbnail.getWidth(), thumbnail.getHeight());
                        if (!leaving && resized != null && !resized.isRecycled()) {
                            thumbnail.setImageBitmap(resized);
                        }
                    }
                } else {
                    // Glide keeps its own bitmap, and the crop recycles what it is given.
                    Bitmap resized = createThumbnail(image.copy(Bitmap.Config.ARGB_8888, false), thumbnail.getWidth(), thumbnail.getHeight());
                    if (!leaving && resized != null && !resized.isRecycled()) {
                        thumbnail.setImageBitmap(resized);
                    }
                }

                // there is a palette color that we choose for the background
                applyGradientBackground();
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * COIN_REWARD adds the reward coins when the database exists and the amount is positive.
     * PUZZLE_REWARD redirects the given intent to the play activity and launches it after 300 ms.
     * Other types, and the booster and star counts, are not used here.
     */
    private void processRewardedVideo(String type, Intent intent, int rewardCoins, int rewardBoosters, int rewardStars) {
        if (type != null && type.equalsIgnoreCase("COIN_REWARD")) {
            AppUtility.logDebug("PuzzleCategoryActivity_ND", "processRewardedVideoReward -> COIN_REWARD");
            if (PuzzleListDatabase.hasInstance() && rewardCoins > 0) {
                PuzzleListDatabase.getInstance().addEarnedCoins(rewardCoins);
            }
        } else if (type != null && type.equalsIgnoreCase("PUZZLE_REWARD") && intent != null) {
            AppUtility.logDebug("PuzzleCategoryActivity_ND", "processRewardedVideoReward -> PUZZLE_REWARD");

            // re-route the activity to the new class
            intent.setClass(PuzzleCategoryActivity_ND.this, AppUtility.getPlayActivityClass(PuzzleCategoryActivity_ND.this));
            launchDelayed(intent, 300L);
        }
    }

    /**
     * Preloads rewarded and interstitial ads only when the database exists, has no pending sync
     * and AdManager is initialised; errors are logged.
     */
    private void initAds() {
        try {
            if (PuzzleListDatabase.hasInstance() && !PuzzleListDatabase.getInstance().hasPendingSync()) {
                if (AdManager.isInitialized()) {
                    AdManager.getInstance().loadRewarded(this, null);
                    AdManager.getInstance().loadInterstitial(this, null);
                }
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Centre-crops the bitmap to the given size and applies a fade mask. A size of 0 or less, as a
     * view that has not been laid out reports, falls back to the bitmap's own size. Returns null
     * for a null or recycled input or on any exception, and callers check for that.
     */
    private Bitmap createThumbnail(Bitmap original, int screenWidth, int screenHeight) {
        try {
            if (original != null && !original.isRecycled()) {
                int actualWidth = screenWidth;
                int actualHeight = screenHeight;
                if (actualWidth <= 0 || actualHeight <= 0) {
                    actualWidth = original.getWidth();
                    actualHeight = original.getHeight();
                }
                Bitmap resized = AppUtility.scaleCenterCrop(original, actualWidth, actualHeight);
                if (resized != null && !resized.isRecycled()) {
                    return AppUtility.applyFadeMask(resized, -1728053248, 0);
                }
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
        return null;
    }

    /**
     * Applies optional sizes from the theme's puzzle_play style. Each attribute is read with a
     * default of 0, and a result of 0 leaves that view's layout unchanged, so themes without the
     * attribute keep the layout file's values. A failure is logged and the remaining adjustments
     * are skipped.
     */
    private void applyThemeLayout() {
        try {
            LinearLayout.LayoutParams param;
            param = (LinearLayout.LayoutParams) buyNowButton.getLayoutParams();
            // The dimension is truncated to an int before it becomes the button's layout weight.
            param.weight = (int) getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(15, 0);
            if (param.weight != 0) {
                buyNowButton.setLayoutParams(param);
            }

            ViewGroup.LayoutParams layParam;
            layParam = thumbnail.getLayoutParams();
            layParam.height = (int) getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(13, 0);
            if (layParam.height != 0) {
                thumbnail.setLayoutParams(layParam);
            }

            layParam = headerContainer.getLayoutParams();
            layParam.height = (int) getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(14, 0);
            if (layParam.height != 0) {
                headerContainer.setLayoutParams(layParam);
            }

            layParam = headerTopSpacer.getLayoutParams();
            layParam.height = (int) getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(40, 0);
            if (layParam.height != 0) {
                headerTopSpacer.setLayoutParams(layParam);
            }

            ViewGroup.MarginLayoutParams mParam;
            mParam = (CoordinatorLayout.LayoutParams) contentContainer.getLayoutParams();
            int themeContentMargin;
            themeContentMargin = (int) getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(12, 0);
            if (themeContentMargin != 0) {
                mParam.setMargins(0, themeContentMargin, 0, 0);
                contentContainer.setLayoutParams(mParam);
            }

            int themePaddingBottom = (int) getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(16, 0);
            if (themePaddingBottom != 0) {
                headerHolder.setPadding(headerHolder.getPaddingLeft(),
                        headerHolder.getPaddingTop(), headerHolder.getPaddingRight(), themePaddingBottom);
            }

            layParam = buyNowIcon.getLayoutParams();
            layParam.width = (int) getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(11, 0);
            layParam.height = (int) getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(10, 0);
            if (layParam.width != 0) {
                buyNowIcon.setLayoutParams(layParam);
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Paints the content container with a top-to-bottom gradient from the palette colour at alpha
     * 55 of 255 to transparent. With paletteColor 0 nothing changes.
     */
    private void applyGradientBackground() {
        try {
            if (paletteColor != 0) {
                int[] contentShadeColors = new int[2];
                contentShadeColors[0] = Color.argb(55, Color.red(paletteColor),
                        Color.green(paletteColor), Color.blue(paletteColor));
                contentShadeColors[1] = Color.TRANSPARENT;

                // apply gradient shades to the content background
                GradientDrawable shade = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM, contentShadeColors);
                contentContainer.setBackground(shade);
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Makes a hidden button visible, optionally with a 400 ms fade; a visible button is left
     * alone. The button is made visible at once and the animation plays over it.
     */
    private void fadeInButton(CompositeButton button, boolean activateAnimation) {
        if (button.getVisibility() != View.VISIBLE) {
            if (activateAnimation) {
                Animation fadeIn = new AlphaAnimation(0, 1);
                fadeIn.setDuration(400);
                button.startAnimation(fadeIn);
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Uses the same rule as onItemTapped. playRequestDialog must be ready by now, because it
     * is not null-checked.
     */
    private void requestPlay(StoreItem puzzleItem) {
        if (currentCategory.isPurchased(true) || currentCategory.getPrice() == 0 ||
                puzzleItem.upgradeSubscription() || puzzleItem.isShowPromotion()) {
            playRequestDialog.setPuzzle(puzzleItem);
            playRequestDialog.displayDialog();
            trackEvent(currentScreenName, "play_request");
        }
    }

    /**
     * After the delay, starts the intent with a slide-left transition and finishes this activity
     * together with the activities below it in the task that share its affinity. It then stops the
     * play dialog from being cancelled. A null intent is ignored.
     */
    private void launchDelayed(final Intent data, long delay) {
        if (data != null && handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(data);
                    overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                    ActivityCompat.finishAffinity(PuzzleCategoryActivity_ND.this);
                    if (playRequestDialog != null)
                        playRequestDialog.setDialogCancelable(false);
                }
            }, delay);
        }
    }

    /**
     * Tries the buy-now hint once per activity. The counter rises even when the bubble is skipped
     * because it is already showing or the buy button is not visible, so later calls do nothing.
     */
    private void showSpeechBubble() {
        try {
            if (speechBubbleShownCount < 1) {
                speechBubbleShownCount++;
                if (speechBubble2 != null) {
                    if (!speechBubble2.isShowing() && buyNowButton.getVisibility() == View.VISIBLE) {
                        speechBubble2.showNearView(R.string.tap_to_get_it_now, 130, 90, buyNowButton, 5, 4, 350L, 5000L, true, true, R.drawable.speech_bubble_right);
                    }
                }
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Replaces one visible button with a hidden one. Nothing happens unless the first button is
     * visible and the second is not, which makes a repeated call a no-op. An animated swap fades
     * the first button out over 400 ms and only then fades the second in, so it takes about 800
     * ms.
     */
    private void swapButtons(final CompositeButton hideButton, final CompositeButton showButton, boolean activateAnimation) {
        if (hideButton.getVisibility() == View.VISIBLE && showButton.getVisibility() != View.VISIBLE) {
            if (activateAnimation) {
                Animation fadeOut = new AlphaAnimation(1, 0);
                fadeOut.setDuration(400);
                hideButton.startAnimation(fadeOut);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // do nothing
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        hideButton.setVisibility(View.GONE);
                        fadeInButton(showButton, true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // do nothing
                    }
                });
            } else {
                hideButton.setVisibility(View.GONE);
                showButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        trackEvent(currentScreenName, "onBackPressed");
        leaving = true;
        finish();
        overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (gridLayoutManager != null && puzzleAdapter != null) {
            boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
            int[] screenSize = AppUtility.getScreenDimensionsRaw(this);
            int dimenToUse = isLandscape ? screenSize[0] : screenSize[1];
            int itemCount = puzzleAdapter.getItemCount();
            int[] gridProperties = calculateGridSpans(this, dimenToUse, itemCount);

            int gridSpans = gridProperties[0];
            int gridIconWidth = gridProperties[1];
            int gridIconHeight = gridProperties[2];

            puzzleCategoryList.setLayoutManager(null);
            gridLayoutManager.setSpanCount(gridSpans);
            puzzleCategoryList.setLayoutManager(gridLayoutManager);
            puzzleCategoryList.setAdapter(null);
            puzzleAdapter.setSize(gridIconWidth, gridIconHeight);
            puzzleCategoryList.setAdapter(puzzleAdapter);

            if (ScreenType.fromActivity(this) == ScreenType.PHONE_LANDSCAPE) {
                titlePortHolder.setVisibility(View.GONE);
                titleLandHolder.setVisibility(View.VISIBLE);
            } else {
                titleLandHolder.setVisibility(View.GONE);
                titlePortHolder.setVisibility(View.VISIBLE);
            }

            applyThemeLayout();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setLayoutResId(R.layout.custom_app_themed_layout_floating_title);
        super.onCreate(savedInstanceState);
        if (!isSplashAllowed()) return;
        super.setContentView(R.layout.activity_puzzle_category_nd);
        AppUtility.logInfo("PuzzleCategoryActivity_ND", "onCreate");

        super.setTitleTextRes(-1);
        super.setTitleIcon(-1);
        super.setTitleBackground(-1);
        super.setAppMenuVisibility(View.GONE);
        super.setBackStackVisibility(View.VISIBLE);
        super.hideBodyLoader(View.INVISIBLE);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                readCategoryFromBundle(getIntent().getExtras());
            }
        }, 300L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtility.logInfo("PuzzleCategoryActivity_ND", "onDestroy");
        if (nextPuzzleToPlayView != null) {
            nextPuzzleToPlayView.cancelPending();
            nextPuzzleToPlayView.setOnTouchListener(null);
            nextPuzzleToPlayView = null;
        }
        com.bumptech.glide.Glide.get(this).clearMemory();
    }
}
