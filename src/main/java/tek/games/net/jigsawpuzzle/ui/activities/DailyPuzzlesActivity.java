/*
 * Shows a screen of daily free puzzles. About 300 ms after onCreate, bindViews looks up the views,
 * sets the title labels and header sizes, creates the puzzle dialog host, preloads ads and starts
 * a background thread that builds the puzzle list. That list comes from one fixed section of the
 * PuzzleListDatabase singleton, with one marked entry removed and daily suggestions appended; it
 * is cached in dailyPuzzles and posted back to the UI thread through uiHandler. showPuzzles then
 * fills in the item count, turns the first puzzle's thumbnail into a tinted, faded header and
 * builds a grid sized by calculateGridLayout. A tap opens the dialog host, and its intents (or a
 * pending ad reward) start the next activity after a short delay; the finishing flag stops late
 * header image work once leaving begins.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.GameActivityBase;
import app.dialogs.PuzzleDialogHost;
import app.data.PuzzleCategory;
import app.data.StoreItem;
import app.data.PuzzleListDatabase;
import app.puzzle.list.ImageEffects;
import app.puzzle.list.PuzzleItemListener;
import app.puzzle.list.PuzzleListAdapter;
import app.util.AppUtility;
import app.util.ScreenType;
import app.util.SettingManager;
import ads.AdManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.List;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

/**
 * Receives item taps from PuzzleListAdapter through PuzzleItemListener, and ad rewards from
 * AdManager through PendingRewardListener.
 */
public class DailyPuzzlesActivity extends GameActivityBase implements
        PuzzleItemListener,
        AdManager.PendingRewardListener {

    private LinearLayout contentContainer;
    private LinearLayout contentHolder;
    private LinearLayout categoryTitlePortHolder;
    private LinearLayout categoryTitleLandHolder;
    private RelativeLayout headerHolder;
    private LinearLayout categoryTitleHolder;
    private LabelView categoryTitleLabel;
    private LabelView categoryItemsCountLabel;
    private LabelView categoryTitleLabel2;
    private LabelView categoryItemsCountLabel2;
    private ImageView categoryThumbnail;
    private AppBarLayout appBarLayout;
    private LinearLayout headerTopSpacer;
    private LinearLayout headerContainer;
    private RecyclerView categoryRecycler;
    private PuzzleListAdapter puzzleAdapter;
    private GridLayoutManager gridLayoutManager;
    private PuzzleDialogHost rewardManager;
    /**
     * Created with the activity on the main thread, so it is bound to the main looper. Runnables
     * posted from the loader thread, and the delayed starts, therefore run on the UI thread.
     */
    final Handler uiHandler = new Handler();

    /**
     * Set to true before the activity leaves, either on back or when a dialog intent is launched.
     * The Glide callback and applyHeaderBitmap read it so they do not touch the header after that
     * point.
     */
    private boolean finishing = false;
    /**
     * Cache for loadDailyPuzzles, filled on the background thread. Once it is non-empty, later
     * loads return it without querying the database again.
     */
    private List dailyPuzzles = new ArrayList<>();

    /**
     * Each lookup is guarded by a null check, so a repeated call keeps the references it already
     * has. It needs the content view, so onCreate only calls it from the delayed runnable that
     * follows setContentView.
     */
    private void bindViews() {
        if (appBarLayout == null)
            appBarLayout = findViewById(R.id.pnlCategoryAppBarLayout);
        if (categoryThumbnail == null)
            categoryThumbnail = findViewById(R.id.imgCategoryThumbnail);
        if (headerTopSpacer == null)
            headerTopSpacer = findViewById(R.id.pnlHeaderTopSpacer);
        if (headerContainer == null)
            headerContainer = findViewById(R.id.pnlHeaderContainer);
        if (contentContainer == null)
            contentContainer = findViewById(R.id.pnlContentContainer);
        if (headerHolder == null)
            headerHolder = findViewById(R.id.pnlHeaderHolder);
        if (categoryTitleHolder == null)
            categoryTitleHolder = findViewById(R.id.pnlCategoryTitle);
        if (categoryTitleLabel == null)
            categoryTitleLabel = findViewById(R.id.txtCategoryTitle);
        if (categoryTitleLabel2 == null)
            categoryTitleLabel2 = findViewById(R.id.txtCategoryTitle2);
        if (categoryItemsCountLabel == null)
            categoryItemsCountLabel = findViewById(R.id.txtCategoryItemsCount);
        if (categoryItemsCountLabel2 == null)
            categoryItemsCountLabel2 = findViewById(R.id.txtCategoryItemsCount2);
        if (contentHolder == null)
            contentHolder = findViewById(R.id.pnlContentHolder);
        if (categoryRecycler == null)
            categoryRecycler = findViewById(R.id.puzzleCategory);
        if (categoryTitlePortHolder == null)
            categoryTitlePortHolder = findViewById(R.id.pnlCategoryTitlePortHolder);
        if (categoryTitleLandHolder == null)
            categoryTitleLandHolder = findViewById(R.id.pnlCategoryTitleLandHolder);
        // Both title holders are hidden first. Then only PHONE_LANDSCAPE shows the landscape
        // holder, and every other screen type shows the portrait one.
        categoryTitlePortHolder.setVisibility(View.GONE);
        categoryTitleLandHolder.setVisibility(View.GONE);
        switch (ScreenType.fromActivity(this)) {
            case PHONE_LANDSCAPE:
                categoryTitleLandHolder.setVisibility(View.VISIBLE);
                break;
            default:
                categoryTitlePortHolder.setVisibility(View.VISIBLE);
                break;
        }
        applyThemeDimensions();
        // The app bar offset is zero when expanded and negative when collapsing, hence Math.abs.
        // With a margin of 40 px, an offset of -41 hides the base title bar and -40 shows it
        // again.
        final int margin = AppUtility.dpToPx(this, 20);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                if(Math.abs(offset) > margin) {
                    DailyPuzzlesActivity.super.hideTitleBar();
                } else {
                    DailyPuzzlesActivity.super.showTitleBar();
                }
            }
        });
        categoryTitleHolder.setVisibility(View.VISIBLE);
        categoryTitleLabel.setVisibility(View.VISIBLE);
        categoryTitleLabel2.setVisibility(View.VISIBLE);
        categoryTitleLabel.setText(R.string.daily_free_gifts_str);
        categoryTitleLabel2.setText(R.string.daily_free_gifts_str);
        // The count labels stay hidden until showPuzzles gets a non-empty list.
        categoryItemsCountLabel.setVisibility(View.GONE);
        categoryItemsCountLabel2.setVisibility(View.GONE);
        // Creates the dialog host before the list loads. The host reaches rewardManager only
        // through the onOpened callback, not through a return value.
        initRewardManager();
        preloadAds();
        loadPuzzlesAsync();
    }

    /**
     * Sends an analytics event whose Bundle holds the value under the single key "action".
     */
    private void trackEvent(String name, String value) {
        Bundle data = new Bundle();
        data.putString("action", value);
        AppUtility.logAnalyticsEvent(getApplicationContext(), name, data);
    }

    /**
     * Runs on the UI thread, posted from loadPuzzlesAsync. For a null or empty list, only
     * showBodyLoader runs, so the count labels, header image and grid are left untouched. Any
     * exception is logged and swallowed.
     */
    private void showPuzzles(final List puzzles) {
        try {
            if(puzzles != null && puzzles.size() > 0) {
                categoryItemsCountLabel.setVisibility(View.VISIBLE);
                categoryItemsCountLabel2.setVisibility(View.VISIBLE);
                String stringPuzzles = getResources().getString(R.string.package_puzzle_count);
                // Every "XX" in the resource string is replaced by the list size, so a list of 12
                // puzzles puts "12" where the placeholder was.
                stringPuzzles = stringPuzzles.replace("XX", String.valueOf(puzzles.size()));
                categoryItemsCountLabel.setText(stringPuzzles);
                categoryItemsCountLabel2.setText(stringPuzzles);
                // The header always shows the first item of the list, which is the first item of
                // the section after the marked entry was removed.
                loadHeaderImage((StoreItem) puzzles.get(0));
                setupPuzzleGrid(puzzles);
            }
            super.showBodyLoader(0);
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * Runs only while rewardManager is null. In onIntent, finishing is set before the delayed
     * start. An intent with the showInterstitial extra goes through TransientInterstitialActivity
     * after 150 ms; any other intent goes straight to the play activity after 300 ms.
     */
    private void initRewardManager() {
        if(rewardManager == null) {
            PuzzleDialogHost.show(
                    this,
                    new PuzzleDialogHost.ActionListener() {
                        @Override public void onDismiss() {
                        }
                        @Override public void onIntent(Intent data) {
                            AppUtility.logInfo("DailyPuzzlesActivity", "onConfigurationSelected");
                            if(data.getBooleanExtra("showInterstitial", false)) {
                                data.setClass(DailyPuzzlesActivity.this, TransientInterstitialActivity.class);
                                finishing = true;
                                startActivityDelayed(data, 150);
                            } else {
                                data.setClass(DailyPuzzlesActivity.this, AppUtility.getPlayActivityClass(DailyPuzzlesActivity.this));
                                finishing = true;
                                startActivityDelayed(data, 300);
                            }
                        }
                    },
                    new PuzzleDialogHost.OpenCallback(){
                        @Override public void onOpened(PuzzleDialogHost outsideManager) {
                            rewardManager = outsideManager;
                        }
                    }
            );
        }
    }

    /**
     * Builds the grid only once, while puzzleAdapter is null. Later size changes go through
     * onConfigurationChanged instead.
     */
    private void setupPuzzleGrid(final List items) {
        if(puzzleAdapter == null) {
            boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            int[] screenSize = AppUtility.getScreenDimensionsRaw(this);
            int[] layoutDimension = new int[]{contentHolder.getWidth(), contentHolder.getHeight()};
            int spanCount;
            int thumbWidth;
            int thumbHeight;
            // Prefers the measured width of contentHolder. Only when that is still 0, because no
            // layout pass has run, does it fall back to the raw screen size: element 0 in
            // landscape, element 1 in portrait.
            int targetWidth = screenSize[isLandscape ? 0 : 1];
            int layoutWidth = layoutDimension[0];
            targetWidth = layoutWidth != 0 ? layoutWidth : targetWidth;
            int[] gridParameters = calculateGridLayout(this, targetWidth, items.size());
            spanCount = gridParameters[0];
            thumbWidth = gridParameters[1];
            thumbHeight = gridParameters[2];
            int gap = AppUtility.dpToPx(DailyPuzzlesActivity.this, 7);
            // Adds a 7 dp gap below every item; no other offset is set.
            categoryRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    outRect.bottom = gap;
                }
            });
            gridLayoutManager = new GridLayoutManager(DailyPuzzlesActivity.this, spanCount, GridLayoutManager.VERTICAL, false);
            categoryRecycler.setLayoutManager(gridLayoutManager);
            categoryRecycler.setHasFixedSize(true);
            puzzleAdapter = new PuzzleListAdapter(
                    items,
                "",
                    thumbWidth,
                    thumbHeight,
                    false,
                    DailyPuzzlesActivity.this,
                    this);
            categoryRecycler.setAdapter(puzzleAdapter);
        }
    }
    /**
     * Returns {spanCount, thumbWidth, thumbHeight}. The width left for images is availableWidth
     * minus 10 dp, less dp pixels of padding per column.
     */
    private int[] calculateGridLayout(Context context, int availableWidth, int itemCount) {
        int[] ret = new int[]{0,0,0};
        Configuration configuration = context.getResources().getConfiguration();
        boolean isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean isTablet = AppUtility.isTablet(context);
        float imgResRatio = context.getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio);
        int minThumbWidth = AppUtility.dpToPx(context, isTablet ? 140 : 130);
        float gridResPadding = context.getResources().getDimension(R.dimen.puzzle_list_item_padding_dp);
        // The offset is negative, so dp is twice the item padding minus 2 dp. For example, a
        // padding of 6 px with a 2 dp offset of 2 px gives (6 - 2) * 2 = 8.
        int gridItemOffsetPadding = AppUtility.dpToPx(context, 2) * -1;
        int dp = (int)((gridResPadding + gridItemOffsetPadding) * 2f);
        int gridAvailableWidth = availableWidth - AppUtility.dpToPx(context, 10);
        // The 4-or-5 choice from the item count only survives on a landscape tablet. A landscape
        // phone is forced to 4, and portrait is forced to 3 on tablets and 2 on phones.
        int availableColumns = itemCount <= 8 ? 4 : 5;
        if(isLandscape) {
            if(!isTablet)
                availableColumns = 4;
        } else {
            availableColumns = isTablet ? 3 : 2;
        }
        int currentSpanCount = isLandscape ? (isTablet ? 5 : 4) : (isTablet ? 3 : 2);
        // With fewer items than available columns, the span is max(itemCount, default), so it
        // never drops below the default. For example, one item on a portrait phone gives max(1, 2)
        // = 2. Otherwise the span is availableColumns.
        currentSpanCount = availableColumns > itemCount ? Math.max(itemCount, currentSpanCount) : availableColumns;
        int imageWidth = Math.round((float)(gridAvailableWidth - (currentSpanCount * dp)) / currentSpanCount);
        // Drops columns while thumbnails are narrower than the minimum, but never below 2. Suppose
        // gridAvailableWidth is 900, dp is 8 and the minimum is 260. At 4 columns the width is
        // (900 - 32) / 4 = 217, so it tries 3 columns: (900 - 24) / 3 = 292, which is kept.
        while(imageWidth < minThumbWidth && currentSpanCount > 2) {
            currentSpanCount--;
            imageWidth = Math.round((float)(gridAvailableWidth - (currentSpanCount * dp)) / currentSpanCount);
        }
        // The height follows the aspect ratio resource. With a ratio of 0.75, a width of 292 gives
        // round(219.0) = 219.
        int imageHeight = Math.round(imageWidth * imgResRatio);
        ret[0] = currentSpanCount;
        ret[1] = imageWidth;
        ret[2] = imageHeight;
        return ret;
    }

    /**
     * Hides the thumbnail until a bitmap is ready. Both listener methods return true, which tells
     * Glide the event is handled, so Glide does not put the bitmap into the view itself;
     * applyHeaderBitmap sets the processed bitmap instead.
     */
    private void loadHeaderImage(final StoreItem store) {
        try {
            if(categoryThumbnail != null) {
                categoryThumbnail.setVisibility(View.INVISIBLE);
                Glide.with(DailyPuzzlesActivity.this)
                        .asBitmap()
                        .load(AppUtility.getBestThumbnailPath(DailyPuzzlesActivity.this, store.getThumbnail(DailyPuzzlesActivity.this, true, true), 749, 504))
                        .priority(Priority.HIGH)
                        .listener(new RequestListener<Bitmap>() {
                            @Override public boolean onLoadFailed(GlideException exception, final Object thumbPath, Target target, boolean isFirstResource) {
                                return handleFailure(exception, (String)thumbPath, target, isFirstResource);
                            }
                            @Override public boolean onResourceReady(final Bitmap resource, final Object thumbPath, Target target, DataSource dataSource, boolean isFirstResource) {
                                return handleReady((Bitmap) resource, (String)thumbPath, target, dataSource == DataSource.MEMORY_CACHE, isFirstResource);
                            }
                            public boolean handleFailure(Exception ex, final String thumbPath, Target target, boolean isFirstResource) {
                                // On failure the header image stays invisible; nothing is retried.
                                categoryThumbnail.setVisibility(View.INVISIBLE);
                                return true;
                            }
                            public boolean handleReady(final Bitmap image, final String thumbPath, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                                if(!finishing) {
                                    categoryThumbnail.setVisibility(View.VISIBLE);
                                    // The dominant colour falls back to black with alpha 120 when
                                    // the palette has no dominant swatch. It stays 0 when there is
                                    // no image or Palette throws, and applyHeaderTint then skips
                                    // the tint.
                                    int dominantColor = 0;
                                    if(image != null) {
                                        try {
                                            Palette palette = Palette.from(image).generate();
                                            if (palette != null) {
                                                dominantColor = palette.getDominantColor(Color.argb(120, 0, 0, 0));
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    applyHeaderBitmap(store, image, dominantColor);
                                }
                                return true;
                            }
                        })
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .fitCenter()
                        .into(categoryThumbnail);
            }
        } catch(Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Runs on the loader thread. The callback gets null when the database singleton or the section
     * is missing, and otherwise gets the list, which may be empty. A callback of null is allowed
     * and is skipped.
     */
    private void loadDailyPuzzles(ValueCallback callback) {
        if(dailyPuzzles.size() == 0) {
            if(PuzzleListDatabase.hasInstance()) {
                PuzzleListDatabase session = PuzzleListDatabase.getInstance();
                PuzzleCategory section = session.findVisibleSection("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1");
                if(section != null) {
                    // A new ArrayList, so the removal and additions below do not change the
                    // section's own item list.
                    dailyPuzzles = new ArrayList<>(section.clone().getItems());
                    if(dailyPuzzles.size() > 0) {
                        StoreItem oldDailyPuzzle = null;
                        for(Object puzzleItem : dailyPuzzles) {
                            StoreItem item = (StoreItem)puzzleItem;
                            // Hides the price on every item whose upsell is not due.
                            if(!item.isUpsellDue())
                                item.setPriceShown(false);
                            // If several items carry this call to action, the loop keeps only the
                            // last one, so only that one is removed.
                            if(item.getCallToAction().equalsIgnoreCase("oldDailyPuzzles")) {
                                oldDailyPuzzle = item;
                            }
                        }
                        if(oldDailyPuzzle != null) {
                            dailyPuzzles.remove(oldDailyPuzzle);
                        }
                        // The two forcing settings are merged into one flag with OR. The
                        // oldest-puzzles setting defaults to true, and both forcing settings
                        // default to false.
                        boolean showAll = SettingManager.getInstance(this).getBoolean("forceVideosOnAllDailyPuzzles", false);
                        boolean showOnOlder = SettingManager.getInstance(this).getBoolean("forceVideosOnOlderDailyPuzzles", false);
                        boolean showOnOldestAlways = SettingManager.getInstance(this).getBoolean("randomVideosOnOldestDailyPuzzles", true);
                        // Suggestions are requested from the database using the last remaining
                        // item. A null or empty result leaves the list as it is.
                        ArrayList suggestedPuzzles = session.getDailySuggestions(
                                (StoreItem)dailyPuzzles.get(dailyPuzzles.size() - 1),
                                112,
                                showOnOldestAlways,
                                showAll || showOnOlder
                        );
                        if (suggestedPuzzles != null && suggestedPuzzles.size() > 0) {
                            dailyPuzzles.addAll(suggestedPuzzles);
                        }
                    }
                    // An empty section list is still passed on; showPuzzles then skips the labels
                    // and grid. Because the cache test is size() == 0, an empty result is queried
                    // again on the next call.
                    if (callback != null) {
                        callback.onValue(dailyPuzzles);
                    }
                }
                else {
                    if (callback != null) {
                        callback.onValue(null);
                    }
                }
            }
            else {
                if (callback != null) {
                    callback.onValue(null);
                }
            }
        }
        else {
            if(callback != null) callback.onValue(dailyPuzzles);
        }
    }

    /**
     * The query runs on a new thread. Only a non-null ArrayList result is posted to the UI thread,
     * since showPuzzles touches views. Exceptions on either side are logged, and the screen then
     * stays without a grid.
     */
    private void loadPuzzlesAsync() {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    loadDailyPuzzles(new ValueCallback() {
                        @Override public void onValue(Object value) {
                            if (value != null && value instanceof ArrayList) {
                                try {
                                    final List puzzles = (List) value;
                                    if (uiHandler != null) {
                                        uiHandler.post(new Runnable() {
                                            @Override public void run() {
                                                showPuzzles(puzzles);
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    AppUtility.logException(e);
                                }
                            }
                        }
                    });
                } catch(Exception ex) {
                    AppUtility.logException(ex);
                }
            }
        }).start();
    }

    /**
     * Returns early when leaving, when there is no view, or when the bitmap is null or recycled.
     * For items where revealMystery is true, the bitmap is first framed by ImageEffects. finishing
     * is checked again before each setImageBitmap. The tint is applied even if preparing the
     * bitmap returned null.
     */
    private void applyHeaderBitmap(StoreItem store, Bitmap rawBitmap, int dominantColor) {
        try {
            if (finishing) {
                return;
            }
            if (categoryThumbnail == null) {
                return;
            }
            if (rawBitmap == null || rawBitmap.isRecycled()) {
                return;
            }

            if (store.revealMystery()) {
                Bitmap mysteryBitmap = ImageEffects.createFramedThumbnail(DailyPuzzlesActivity.this, rawBitmap);
                if (!finishing && mysteryBitmap != null && !mysteryBitmap.isRecycled()) {
                    Bitmap preparedBitmap = prepareHeaderBitmap(
                            mysteryBitmap,
                            categoryThumbnail.getWidth(),
                            categoryThumbnail.getHeight()
                    );
                    if (!finishing && preparedBitmap != null && !preparedBitmap.isRecycled()) {
                        categoryThumbnail.setImageBitmap(preparedBitmap);
                    }
                }
            } else {
                Bitmap preparedBitmap = prepareHeaderBitmap(
                        rawBitmap,
                        categoryThumbnail.getWidth(),
                        categoryThumbnail.getHeight()
                );
                if (!finishing && preparedBitmap != null && !preparedBitmap.isRecycled()) {
                    categoryThumbnail.setImageBitmap(preparedBitmap);
                }
            }
            applyHeaderTint(dominantColor);
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }
    /**
     * PUZZLE_REWARD uses the reward intent unchanged except for its target class, and starts the
     * play activity after 300 ms. The two sound ids are received but not read here.
     */
    private void processRewardedVideoReward(String rewardType, Intent data, int rewardAmount, int introSound, int successSound) {
        // A coin reward is applied by calling addEarnedCoins with the reward amount, only when the
        // session exists and the amount is positive.
        if (rewardType != null && rewardType.equalsIgnoreCase("COIN_REWARD")) {
            AppUtility.logDebug("DailyPuzzlesActivity","processRewardedVideoReward -> COIN_REWARD");
            if(PuzzleListDatabase.hasInstance() && rewardAmount > 0) {
                PuzzleListDatabase.getInstance().addEarnedCoins(rewardAmount);
            }
        } else if(rewardType != null && rewardType.equalsIgnoreCase("PUZZLE_REWARD") && data != null) {
            AppUtility.logDebug("DailyPuzzlesActivity","processRewardedVideoReward -> PUZZLE_REWARD");
            data.setClass(DailyPuzzlesActivity.this, AppUtility.getPlayActivityClass(DailyPuzzlesActivity.this));
            startActivityDelayed(data, 300);
        }
    }
    /**
     * Loads a rewarded ad and an interstitial with no listener. This happens only when the
     * database exists with no pending sync and AdManager has been initialized.
     */
    private void preloadAds() {
        try{
            if(PuzzleListDatabase.hasInstance() && !PuzzleListDatabase.getInstance().hasPendingSync()) {
                if (AdManager.isInitialized()) {
                    AdManager.getInstance().loadRewarded(DailyPuzzlesActivity.this, null);
                    AdManager.getInstance().loadInterstitial(DailyPuzzlesActivity.this, null);
                }
            }
        } catch(Exception ex) {
            AppUtility.logException(ex);
        }
    }
    /**
     * Center-crops to the view size, or to the bitmap's own size while the view is still
     * unmeasured (0). For example, an 800x600 bitmap in a 0x0 view is cropped to 800x600. A fade
     * mask then goes from black at alpha 153 (60%) to transparent. It returns null on bad input or
     * on any exception.
     */
    private Bitmap prepareHeaderBitmap(Bitmap rawBitmap, int viewWidth, int viewHeight) {
        try {
            if (rawBitmap == null || rawBitmap.isRecycled()) {
                return null;
            }
            int targetWidth = viewWidth;
            int targetHeight = viewHeight;
            if (targetWidth <= 0 || targetHeight <= 0) {
                targetWidth = rawBitmap.getWidth();
                targetHeight = rawBitmap.getHeight();
            }
            Bitmap resizedBitmap = AppUtility.scaleCenterCrop(rawBitmap, targetWidth, targetHeight);
            if (resizedBitmap == null || resizedBitmap.isRecycled()) {
                return null;
            }
            return AppUtility.applyFadeMask(resizedBitmap, Color.argb(153,0,0,0), Color.TRANSPARENT);
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
        return null;
    }
    /**
     * Reads each dimension from the theme's puzzle_play styleable by index. A value of 0 means
     * unset and leaves the layout's own value in place. Each read obtains a fresh TypedArray.
     */
    private void applyThemeDimensions() {
        try{
            ViewGroup.LayoutParams imageParams = categoryThumbnail.getLayoutParams();
            imageParams.height = (int) getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(13, 0);
            if(imageParams.height != 0)
                categoryThumbnail.setLayoutParams(imageParams);
            ViewGroup.LayoutParams headerParams = headerContainer.getLayoutParams();
            headerParams.height = (int) getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(14, 0);
            if(headerParams.height != 0)
                headerContainer.setLayoutParams(headerParams);
            CoordinatorLayout.LayoutParams contentParams = (CoordinatorLayout.LayoutParams) contentContainer.getLayoutParams();
            int headerHeight = (int) getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(12, 0);
            if(headerHeight != 0) {
                // Pushes the content below the header by the themed header height, so the grid
                // starts under the expanded header.
                contentParams.setMargins(0, headerHeight, 0, 0);
                contentContainer.setLayoutParams(contentParams);
            }
            ViewGroup.LayoutParams headerTopParams = headerTopSpacer.getLayoutParams();
            headerTopParams.height = (int) getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(40, 0);
            if(headerTopParams.height != 0)
                headerTopSpacer.setLayoutParams(headerTopParams);
            int headerBottomPadding = (int) getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(16, 0);
            // Changes only the bottom padding and keeps the other three sides.
            if(headerBottomPadding != 0)
                headerHolder.setPadding(headerHolder.getPaddingLeft(), headerHolder.getPaddingTop(), headerHolder.getPaddingRight(), headerBottomPadding);
        } catch(Exception ex) {
            AppUtility.logException(ex);
        }
    }
    /**
     * Tints with a top-to-bottom gradient from the dominant RGB at alpha 55 down to fully
     * transparent. For example, 0xFF3366CC becomes 0x373366CC at the top. A colour of 0 means no
     * tint.
     */
    private void applyHeaderTint(int dominantColor) {
        if(dominantColor != 0) {
            try {
                GradientDrawable headerTint = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{Color.argb(55, Color.red(dominantColor), Color.green(dominantColor), Color.blue(dominantColor)), 0});
                contentContainer.setBackground(headerTint);
            } catch (Exception e) {
                AppUtility.logException(e);
            }
        }
    }
    /**
     * rewardManager here is the host delivered through onOpened in initRewardManager; setPuzzle
     * must come before displayDialog so the dialog shows the tapped item.
     */
    private void launchPuzzle(StoreItem store) {
        rewardManager.setPuzzle(store);
        rewardManager.displayDialog();
    }
    /**
     * A null intent is ignored. After the delay it starts the intent with a slide-left animation,
     * then calls finishAffinity, which closes this activity and the ones below it in its task.
     */
    private void startActivityDelayed(final Intent intent, long delay) {
        if(intent != null && uiHandler != null) {
            uiHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                    ActivityCompat.finishAffinity(DailyPuzzlesActivity.this);
                    // rewardManager is not yet set when a pending reward starts the game before
                    // the dialog has opened.
                    if (rewardManager != null)
                        rewardManager.setDialogCancelable(false);
                }
            }, delay);
        }
    }
    /**
     * AdManager calls this because onCreate registers the activity in its delayed runnable.
     */
    @Override public void onPendingReward(String rewardType, Intent intent, int rewardAmount, int introSoundId, int successSoundId) {
        AppUtility.logInfo("DailyPuzzlesActivity","onRewardedVideoPendingReward");
        processRewardedVideoReward(rewardType, intent, rewardAmount, introSoundId, successSoundId);
    }
    /**
     * Deleting is not handled on this screen; the tap is ignored.
     */
    @Override public void onDeleteTapped(final StoreItem store) {

    }
    /**
     * Sets finishing after the base back handling so any pending header callback skips its work,
     * then plays the slide-right exit.
     */
    @Override public void onBackPressed() {
        super.onBackPressed();
        this.finishing = true;
        finish();
        overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
    }
    /**
     * Acts only after the grid exists. It sizes from the raw screen dimensions, because
     * contentHolder still has its old width at this point. The layout manager is detached before
     * its span count changes, and the adapter is detached while its size changes, so every item is
     * bound again at the new size. It then swaps the title holders and reapplies the theme sizes,
     * as in bindViews.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(gridLayoutManager != null && puzzleAdapter != null) {
            boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
            int[] screenSize = AppUtility.getScreenDimensionsRaw(this);
            int[] gridParameters = calculateGridLayout(this, isLandscape ? screenSize[0] : screenSize[1], puzzleAdapter.getItemCount());
            int gridColumn = gridParameters[0];
            int imageWidth = gridParameters[1];
            int imageHeight = gridParameters[2];
            categoryRecycler.setLayoutManager(null);
            gridLayoutManager.setSpanCount(gridColumn);
            categoryRecycler.setLayoutManager(gridLayoutManager);
            categoryRecycler.setAdapter(null);
            puzzleAdapter.setSize(imageWidth, imageHeight);
            categoryRecycler.setAdapter(puzzleAdapter);
            switch (ScreenType.fromActivity(DailyPuzzlesActivity.this)) {
                case PHONE_LANDSCAPE:
                    categoryTitlePortHolder.setVisibility(View.GONE);
                    categoryTitleLandHolder.setVisibility(View.VISIBLE);
                    break;
                default:
                    categoryTitleLandHolder.setVisibility(View.GONE);
                    categoryTitlePortHolder.setVisibility(View.VISIBLE);
                    break;
            }
            applyThemeDimensions();
        }
    }
    /**
     * The layout resource id must be set before super.onCreate. If isSplashAllowed is false, it
     * returns before the content view is set, and nothing else is scheduled.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.setLayoutResId(R.layout.custom_app_themed_layout_floating_title);
        super.onCreate(savedInstanceState);
        if(!isSplashAllowed())
            return;
        super.setContentView(R.layout.activity_daily_puzzles);
        AppUtility.logInfo("DailyPuzzlesActivity","onCreate");
        super.setTitleTextRes(-1);
        super.setTitleIcon(-1);
        super.setTitleBackground(-1);
        super.setAppMenuVisibility(View.GONE);
        super.setBackStackVisibility(View.VISIBLE);
        super.hideBodyLoader(View.INVISIBLE);
        // View binding, reward listener registration and the analytics event all wait 300 ms on
        // the UI handler.
        uiHandler.postDelayed(new Runnable() {
            @Override public void run() {
                bindViews();
                if (AdManager.isInitialized()) AdManager.getInstance().setPendingRewardListener(DailyPuzzlesActivity.this);
                trackEvent("daily_puzzles_view", "view_more");
            }
        }, 300);
    }
    @Override protected void onDestroy() {
        super.onDestroy();
        AppUtility.logInfo("DailyPuzzlesActivity","onDestroy");
        // Clears the Glide memory cache when the activity is destroyed.
        Glide.get(this).clearMemory();
    }

    @Override
    public void onPuzzleListChanged(PuzzleCategory puzzleCategory) {

    }

    /**
     * The section id is ignored; every tapped item goes to the dialog host.
     */
    @Override
    public void onItemTapped(StoreItem store, String sectionUuid) {
        this.launchPuzzle(store);
    }
}
