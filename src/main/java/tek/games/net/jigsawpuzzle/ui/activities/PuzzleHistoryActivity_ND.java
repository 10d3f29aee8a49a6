/*
 * Lists the player's completed puzzles from PuzzleListDatabase in a RecyclerView grid and lets
 * each one be reopened as a new game, saved to the gallery or shared. The list is split into pages
 * when it has more items than one page holds. Control starts in onCreate, which runs loadHistory
 * after a delay; showHistory then finds the views, builds the grid and adapter, wires the paging
 * buttons and opens the configuration dialog whose host is later used to start new games. Saving
 * and sharing both go through saveAndHandleImage, which uses the local image or downloads it
 * first. saveScoreImage then stamps the image on a background thread, writes it to the gallery and
 * hands the resulting Uri to a callback. The full list in historyItems, the current pageIndex and
 * the isBusy flag are the state these paths share.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ads.AdManager;

import app.base.GameActivityBase;
import app.data.CompletedPuzzle;
import app.data.PuzzleListDatabase;
import app.data.StoreItem;
import app.dialogs.ConfirmationDialog;
import app.dialogs.PuzzleDialogHost;
import app.util.AppUtility;
import app.util.PermissionHelper;
import app.util.SettingManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.bumptech.glide.Glide;

import puzzle.history.HistoryActionListener;
import puzzle.history.HistoryAdapter;

import app.download.ImageDownloadTask;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

/**
 * Jigsaw Puzzle History activity class
 */
public class PuzzleHistoryActivity_ND extends GameActivityBase implements HistoryActionListener, AdManager.PendingRewardListener {
    /**
     * Created in the field initializer, so it posts to the looper of the thread that constructs
     * the activity. It carries every delayed step here: the first load, page changes and delayed
     * activity starts.
     */
    final Handler handler = new Handler();

    /**
     * The view fields are null until loadHistory or showHistory looks them up, and each is looked
     * up only once.
     */
    private LinearLayout contentHolder;
    private LabelView noHistoryLabel;
    private LabelView itemsCountLabel;
    private CompositeButton showMoreButton;

    private LinearLayout historyTitlePanel;
    private LabelView historyTitleLabel;
    private RecyclerView historyList;
    /**
     * Set only from the onOpened callback in showConfigurationDialog. Until then requestNewGame
     * does nothing.
     */
    private PuzzleDialogHost configDialog;

    /**
     * At most one download runs at a time: loadPuzzleProgress cancels an unfinished task before it
     * starts a new one.
     */
    private ImageDownloadTask loadTask;
    private ConfirmationDialog saveDialog;
    private ConfirmationDialog shareDialog;
    private HistoryAdapter historyAdapter;
    private CompositeButton previousPageButton;
    private CompositeButton nextPageButton;
    private GridLayoutManager gridLayoutManager;

    /**
     * Holds the whole unpaged list. When paging is on, the adapter holds only the current page,
     * and pageOf cuts pages from this list.
     */
    private List historyItems;
    /**
     * True from the start of saveScoreImage until its background thread ends. While it is true,
     * showSaveDialog and showShareDialog open nothing.
     */
    private boolean isBusy = false;
    private RelativeLayout footerPanel;
    /**
     * Zero-based index of the page on screen. Only changePage moves it, and only when the target
     * page has items.
     */
    private int pageIndex = 0;

    /**
     * Overridden method from super class
     *
     * @param savedInstanceState bundle object
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and the history load happen only when isSplashAllowed returns true; otherwise
        // the activity stays without this content.
        if (isSplashAllowed()) {
            super.setContentView(R.layout.activity_puzzle_history_nd);
            super.setTitleTextRes(-1);
            super.setTitleIcon(-1);
            super.setBackStackVisibility(View.VISIBLE);
            // The body stays hidden until showHistory or the empty-history branch of loadHistory
            // shows it again.
            super.hideBodyLoader(View.INVISIBLE);
            // When the delayed load runs, the content holder may already have a width, which
            // setupAdapter prefers; if that width is still 0, it falls back to the screen width.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadHistory();
                }
            }, 300);
        }
    }

    /**
     * Overridden method from super class
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases what Glide holds for this activity once it is destroyed.
        Glide.get(this).clearMemory();
    }

    /**
     * Overridden method from the super class
     */
    @Override
    public void onBackPressed() {
        // loadHistory also calls this method to leave when there is no database or no list can be
        // shown, so that path also gets the slide-to-right exit.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
    }

    /**
     * Overridden interface class from HistoryActionListener
     *
     * @param item selected object
     */
    @Override
    public void onPreview(CompletedPuzzle item) {
        // The item is not used: every preview shows the image-not-found message and logs that
        // event.
        showToastRes(R.string.image_not_found);
        logEvent("puzzle_history", "image_not_found");
    }

    /**
     * Overridden interface class from HistoryActionListener
     *
     * @param item selected object
     */
    @Override
    public void onShare(CompletedPuzzle item) {
        // Null items are ignored. Errors while building the dialog are logged instead of being
        // thrown back to the adapter.
        if (item != null) {
            try {
                showShareDialog(item);
                logEvent("puzzle_history", "share_request");
            } catch (Exception e) {
                AppUtility.logException(e);
            }
        }
    }

    /**
     * Overridden interface class from HistoryActionListener
     *
     * @param item selected object
     */
    @Override
    public void onOpen(CompletedPuzzle item) {
        // The new game starts only if the configuration dialog host has already arrived; see
        // requestNewGame.
        if (item != null) {
            try {
                requestNewGame(item);
            } catch (Exception e) {
                AppUtility.logException(e);
            }
        }
    }

    /**
     * Overridden interface class from HistoryActionListener
     *
     * @param item selected object
     */
    @Override
    public void onSave(CompletedPuzzle item) {
        // Same guard as onShare: null items are ignored and errors are logged.
        if (item != null) {
            try {
                showSaveDialog(item);
                logEvent("puzzle_history", "save_request");
            } catch (Exception e) {
                AppUtility.logException(e);
            }
        }
    }

    /**
     * Overridden method from the super class
     *
     * @param newConfig re-orientation object
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both objects exist only after setupAdapter has run, so a rotation before the history is
        // shown changes nothing here.
        if (gridLayoutManager != null && historyAdapter != null) {
            boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
            int[] screenSize = AppUtility.getScreenDimensionsRaw(this);
            // The raw screen dimensions are picked by orientation to get the width passed to
            // computeGridLayout.
            int screenWidth = landscape ? screenSize[0] : screenSize[1];
            // The count is the adapter's current count, which is one page rather than the whole
            // history when paging is on, so the column choice can differ from the first layout.
            int[] grid = computeGridLayout(this, screenWidth, historyAdapter.getItemCount());
            int spanCount = grid[0];
            int itemWidth = grid[1];
            int itemHeight = grid[2];

            // The layout manager and the adapter are detached and reattached so the list lays out
            // and rebinds every row with the new span count and item size.
            historyList.setLayoutManager(null);
            gridLayoutManager.setSpanCount(spanCount);
            historyList.setLayoutManager(gridLayoutManager);
            historyList.setAdapter(null);
            historyAdapter.setSize(itemWidth, itemHeight);
            historyList.setAdapter(historyAdapter);
        }
    }

    /**
     * a method that shows a dialog offering to save the puzzle image to the gallery
     *
     * @param puzzle selected object
     */
    private void showSaveDialog(final CompletedPuzzle puzzle) {
        // Nothing opens while a previous save or share is still writing its image.
        if (!isBusy) {
            saveDialog = new ConfirmationDialog(this, isLoaded(), new ConfirmationDialog.ResponseListener() {
                @Override
                public void onResponse(String result) {
                    if (saveDialog != null) {
                        // Only the "Positive" response saves; any other response just dismisses
                        // the dialog.
                        if (result.equalsIgnoreCase("Positive")) {
                            // The file name is the current day_month_year hour_minute_second
                            // followed by "_Photo.jpg".
                            String photoName = new SimpleDateFormat("dd_MM_yy HH_mm_ss").format(new Date()) + "_Photo.jpg";
                            // If the permission helper returns false, the dialog stays open and
                            // nothing is saved.
                            if (PermissionHelper.requestWriteStoragePermission(PuzzleHistoryActivity_ND.this, 12345)) {
                                saveDialog.dismiss();
                                // Stores the save time as milliseconds since the epoch, written as
                                // a string.
                                SettingManager.getInstance(PuzzleHistoryActivity_ND.this).putValue("last_puzzle_save_time", String.valueOf(new Date().getTime()));
                                saveAndHandleImage(false, puzzle, photoName, new ValueCallback() {
                                    @Override
                                    public void onValue(Object param) {
                                        // Only a Uri counts as success; null or any other value
                                        // shows the unable-to-save message.
                                        int resId = param != null && param instanceof Uri ? R.string.successfully_saved : R.string.unable_to_save;
                                        showToastRes(resId);
                                        logEvent("common_menu", "save_score");
                                    }
                                });
                            }
                        } else {
                            saveDialog.dismiss();
                        }
                    }
                }

                @Override
                public void onDismissed() {
                }
            });
            saveDialog.setContent(R.string.save_to_gallery, R.drawable.ic_save_white_48dp, R.string.would_you_like_to_save_puzzle, R.string.yes_sure, R.drawable.ic_check_gold_48dp, -1, -1, R.string.cancel, R.drawable.ic_close_white_48dp);
            saveDialog.show();
        }
    }

    /**
     * a method to load the puzzle history and show it, or the empty state when there is none
     */
    private void loadHistory() {
        List<CompletedPuzzle> puzzleList = null;
        // With no database instance, the activity closes at once.
        if (PuzzleListDatabase.hasInstance()) {
            puzzleList = PuzzleListDatabase.getInstance().getRecentPuzzles();
            // A null or empty list takes the empty-state branch below.
            if (puzzleList != null && puzzleList.size() > 0) {
                try {
                    showHistory(puzzleList);
                    if (AdManager.isInitialized()) {
                        // The reward listener is registered only when history exists, so a reward
                        // arriving while the empty state is shown is not handled here.
                        AdManager.getInstance().setPendingRewardListener(this);
                    }

                    logEvent("puzzle_history", "open_history");
                } catch (Exception ex) {
                    // Any failure while building the list closes the activity instead of leaving a
                    // half-built screen.
                    ex.printStackTrace();
                    onBackPressed();
                }
            } else {
                try {
                    // These views are looked up here because showHistory, which normally finds
                    // them, never ran on this path.
                    if (contentHolder == null) {
                        contentHolder = (LinearLayout) findViewById(R.id.pnlContentHolder);
                    }
                    if (noHistoryLabel == null) {
                        noHistoryLabel = (LabelView) findViewById(R.id.txtNoHistoryFound);
                    }
                    if (itemsCountLabel == null) {
                        itemsCountLabel = (LabelView) findViewById(R.id.txtHistoryItemsCount);
                    }
                    if (showMoreButton == null) {
                        showMoreButton = (CompositeButton) findViewById(R.id.btnShowMore);
                    }
                    showMoreButton.setVisibility(View.GONE);
                    itemsCountLabel.setVisibility(View.GONE);
                    contentHolder.setVisibility(View.GONE);
                    noHistoryLabel.setVisibility(View.VISIBLE);
                    // Shows the body again so that the no-history label becomes visible.
                    super.showBodyLoader(View.VISIBLE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    onBackPressed();
                }
            }
        } else {
            onBackPressed();
        }
    }

    /**
     * a method used to update the history list and the adapter
     *
     * @param list a list object
     */
    private void refreshAdapter(List list) {
        try {
            // An empty list leaves the adapter and the current rows as they are.
            if (historyAdapter != null && list.size() > 0) {
                // The adapter is detached around setItems so the list rebinds all rows from the
                // new items when it is attached again.
                historyList.setAdapter(null);
                historyAdapter.setItems(list);
                historyList.setAdapter(historyAdapter);
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * a  method used to load and display the render the logic to setup the history list, footer panel, visibility, page size, historyAdapter and history status label details etc
     *
     * @param list a list object
     */
    private void showHistory(List list) {
        if (historyTitlePanel == null) {
            historyTitlePanel = (LinearLayout) findViewById(R.id.pnlHistoryTitle);
        }

        if (contentHolder == null) {
            contentHolder = (LinearLayout) findViewById(R.id.pnlContentHolder);
        }

        if (historyTitleLabel == null) {
            historyTitleLabel = (LabelView) findViewById(R.id.txtHistoryTitle);
        }

        if (itemsCountLabel == null) {
            itemsCountLabel = (LabelView) findViewById(R.id.txtHistoryItemsCount);
        }

        if (footerPanel == null) {
            footerPanel = (RelativeLayout) findViewById(R.id.pnlFooterHolder);
        }

        if (showMoreButton == null) {
            showMoreButton = (CompositeButton) findViewById(R.id.btnShowMore);
        }

        if (previousPageButton == null) {
            previousPageButton = (CompositeButton) findViewById(R.id.btnPreviousPage);
        }

        if (nextPageButton == null) {
            nextPageButton = (CompositeButton) findViewById(R.id.btnNextPage);
        }

        if (historyList == null) {
            historyList = (RecyclerView) findViewById(R.id.puzzleHistoryList);
        }

        // The full list is kept so later page changes can cut pages from it.
        historyItems = list;
        boolean isPaging = false;
        // Paging turns on only when the list is longer than one page. For example, with the phone
        // page size of 20, 21 items page and 20 items do not.
        if (historyItems != null && historyItems.size() > getPageSize() && historyItems.size() >= getPageSize()) {
            isPaging = true;
        }

        // setupAdapter builds the adapter only on the first call; later calls keep the existing
        // adapter and its items.
        setupAdapter(list, isPaging);
        previousPageButton.setOnClickListener(null);
        previousPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick(50, "button_click");
                goToPreviousPage();
            }
        });

        nextPageButton.setOnClickListener(null);
        nextPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick(50, "button_click");
                goToNextPage();
            }
        });

        // Show more does the same as next page, so the first press moves from page 0 to page 1.
        showMoreButton.setOnClickListener(null);
        showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick(50, "button_click");
                goToNextPage();
            }
        });

        // The label is set before any paging, so it describes the first page or the whole list.
        updateItemsCountLabel(isPaging);
        footerPanel.setVisibility(isPaging ? View.VISIBLE : View.GONE);
        showMoreButton.setVisibility(isPaging ? View.VISIBLE : View.GONE);
        // Previous and next start hidden. changePage fades them in and hides show more after the
        // first page change.
        previousPageButton.setVisibility(View.GONE);
        nextPageButton.setVisibility(View.GONE);
        // Asks PuzzleDialogHost to open the dialog; the host comes back through onOpened and is
        // kept for requestNewGame.
        showConfigurationDialog();
        // Showing the body here ends the loader that onCreate started.
        super.showBodyLoader(View.VISIBLE);
    }

    /**
     * a method that creates the grid layout and the history adapter
     *
     * @param isPaging a Boolean where it's going to work with
     */
    private void setupAdapter(List list, boolean isPaging) {
        // Runs once per activity. Later size changes go through onConfigurationChanged, which
        // reuses the same manager and adapter.
        if (historyAdapter == null) {
            boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            int[] screenSize = AppUtility.getScreenDimensionsRaw(this);
            // Before the holder has been laid out its width is 0, and the screen width chosen
            // below is used instead.
            int[] holderSize = new int[]{contentHolder.getWidth(), contentHolder.getHeight()};
            int screenWidth = landscape ? screenSize[0] : screenSize[1];
            int paramValue = holderSize[0] != 0 ? holderSize[0] : screenWidth;
            int[] grid = computeGridLayout(this, paramValue, list.size());
            // Each row gets a 5 dp gap below it; the other sides stay at 0.
            final int space = AppUtility.dpToPx(this, 5);
            historyList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.bottom = space;
                }
            });

            int spanCount = grid[0];
            int itemWidth = grid[1];
            int itemHeight = grid[2];

            gridLayoutManager = new GridLayoutManager(this, spanCount, GridLayoutManager.VERTICAL, false);
            historyList.setLayoutManager(gridLayoutManager);
            historyList.setHasFixedSize(true);
            if (isPaging) {
                // With paging, the adapter starts with only the page at pageIndex, which is 0 on
                // the first call.
                List filteredList = pageOf(list, pageIndex, getPageSize());
                historyAdapter = new HistoryAdapter(filteredList, itemWidth, itemHeight, this, this);
            } else {
                historyAdapter = new HistoryAdapter(list, itemWidth, itemHeight, this, this);
            }

            historyList.setAdapter(historyAdapter);
        }
    }

    /**
     * a method used to log the events with the action parameters
     *
     * @param eventCategory the category to log the event
     * @param action        the action to be logged
     */
    private void logEvent(String eventCategory, String action) {
        // Each event carries one "action" entry, and the category is passed as the event name.
        Bundle params = new Bundle();
        params.putString("action", action);
        AppUtility.logAnalyticsEvent(this, eventCategory, params);
    }

    /**
     * a  method used make the transition to a smoother visibility if we do anything
     *
     * @param view       view object
     * @param visibility the visibility number that we have given it
     */
    private void fadeToVisibility(final View view, final int visibility) {
        // Does nothing when the view already has the target visibility, so repeated page changes
        // don't restart the fade.
        if (view.getVisibility() != visibility) {
            if (visibility == View.VISIBLE) {
                // The view is made visible before the fade-in starts, otherwise the animation
                // would not be seen.
                view.setVisibility(visibility);
                Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setDuration(250);
                view.startAnimation(fadeIn);
            } else {
                // For GONE or INVISIBLE, the view stays visible during the 250 ms fade-out and
                // takes the new visibility only in onAnimationEnd.
                Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                fadeOut.setDuration(250);
                view.startAnimation(fadeOut);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.setVisibility(visibility);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }
    }

    /**
     * @param timeInSeconds a long timestamp, which will be used to change and get the required value
     * @return a string, which is the formatted output for the passed parameters
     */
    private String formatDuration(long timeInSeconds) {
        // Converts seconds to milliseconds, then prints whole hours, the minutes left over and the
        // seconds left over. For example, 3725 s becomes 3,725,000 ms, which gives 1 h, 62 − 60 =
        // 2 min and 3725 − 3720 = 5 s, printed as "01:02:05". Hours do not wrap at 24, so 90000 s
        // prints "25:00:00".
        timeInSeconds *= 1000;
        return String.format(
                "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(timeInSeconds),
                TimeUnit.MILLISECONDS.toMinutes(timeInSeconds) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeInSeconds)),
                TimeUnit.MILLISECONDS.toSeconds(timeInSeconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeInSeconds))
        );
    }

    /**
     * a method that opens the puzzle configuration dialog
     */
    private void showConfigurationDialog() {
        // The dialog is requested only while no host has been stored.
        if (configDialog == null) {
            PuzzleDialogHost.openDialog(this,
                    new PuzzleDialogHost.ActionListener() {
                        @Override
                        public void onIntent(Intent intent) {
                            AppUtility.logInfo("PuzzleHistoryActivity_ND", "onConfigurationSelected");
                            logEvent("puzzle_history", "new_game_open");
                            // The showInterstitial extra routes the intent through
                            // TransientInterstitialActivity after 150 ms. Without it, the intent
                            // goes straight to the play activity after 300 ms.
                            if (intent.getBooleanExtra("showInterstitial", false)) {
                                intent.setClass(PuzzleHistoryActivity_ND.this, TransientInterstitialActivity.class);
                                startActivityDelayed(intent, 150);
                            } else {
                                intent.setClass(PuzzleHistoryActivity_ND.this, AppUtility.getPlayActivityClass(PuzzleHistoryActivity_ND.this));
                                startActivityDelayed(intent, 300);
                            }
                        }

                        @Override
                        public void onDismiss() {
                        }
                    }, isLoaded(),
                    new PuzzleDialogHost.OpenCallback() {
                        @Override
                        public void onOpened(PuzzleDialogHost dialog) {
                            // Keeping the host lets requestNewGame fill it with a puzzle and show
                            // it later.
                            configDialog = dialog;
                        }
                    });
        }
    }

    /**
     * a method used start an activity with a little delay of ms
     *
     * @param intent intent object
     * @param delay delay time
     */
    private void startActivityDelayed(final Intent intent, long delay) {
        // A null intent is ignored and nothing is scheduled.
        if (intent != null && handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                    // finishAffinity closes this activity and the ones below it with the same
                    // affinity, so the started game is not stacked on top of the history.
                    ActivityCompat.finishAffinity(PuzzleHistoryActivity_ND.this);
                    if (configDialog != null) {
                        // Once the game is starting, the dialog can no longer be cancelled by the
                        // user.
                        configDialog.setDialogCancelable(false);
                    }
                }
            }, delay);
        }
    }

    /**
     * @param bmp    a bitmap to be drawn with info
     * @param width  image's width
     * @param height image's height
     * @return a bitmap
     */
    private Bitmap drawBadgeWatermark(Bitmap bmp, int width, int height) {
        // Returns null if any step throws; saveScoreImage then saves the unstamped image instead.
        Bitmap result = null;
        try {
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Separate x and y scales stretch the source to exactly width by height, so its aspect
            // ratio is not kept.
            float scaleWidth = ((float) width) / bmp.getWidth();
            float scaleHeight = ((float) height) / bmp.getHeight();

            Matrix m2 = new Matrix();
            m2.setScale(scaleWidth, scaleHeight, 0, 0);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

            Canvas stampedCanvas = new Canvas(result);
            stampedCanvas.setMatrix(m2);
            stampedCanvas.drawBitmap(bmp, 0, 0, paint);
            // The matrix is reset so the badge below is drawn in output pixels rather than scaled
            // ones.
            stampedCanvas.setMatrix(null);

            Bitmap markForBmp = BitmapFactory.decodeResource(getResources(), R.drawable.water_mark_badge_smaller);
            // The badge is at most a tenth of the output width and never wider than its own
            // bitmap, and its height keeps the badge's ratio. For example, with width 1070 and a
            // 200 by 80 badge, the width is 107 and the height is 107 × 80 / 200 = 42 in integer
            // division.
            int markForWidth = Math.min(width / 10, markForBmp.getWidth());
            int markForHeight = markForWidth * markForBmp.getHeight() / markForBmp.getWidth();
            Bitmap markForBmpResized = AppUtility.scaleBitmap(markForBmp, markForWidth, markForHeight);
            // The badge sits on the bottom edge, with a gap of a quarter of its width to the right
            // edge. With a 107 px badge at width 1070, x is 1070 − 133 = 937.
            stampedCanvas.drawBitmap(markForBmpResized, width - (markForBmpResized.getWidth() * 5 / 4), height - markForBmpResized.getHeight(), paint);
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }

        return result;
    }

    /**
     * @param bmp       a bitmap to be drawn with info
     * @param width     image's width
     * @param height    image's height
     * @param pieces    the number of pieces for the image
     * @param rotating  a boolean as configuration to rotate the puzzle
     * @param timeTaken the time is taken to finish the puzzle
     * @return a new bitmap with the puzzle info drawn over the image
     */
    private Bitmap drawInfoWatermark(Bitmap bmp, int width, int height, int pieces, boolean rotating, String timeTaken) {
        // Returns null if any step throws, including a missing font asset; the caller then saves
        // the unstamped image.
        Bitmap result = null;
        try {
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            float scaleWidth = ((float) width) / bmp.getWidth();
            float scaleHeight = ((float) height) / bmp.getHeight();

            Matrix m2 = new Matrix();
            m2.setScale(scaleWidth, scaleHeight, 0, 0);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

            Canvas stampedCanvas = new Canvas(result);
            stampedCanvas.setMatrix(m2);
            stampedCanvas.drawBitmap(bmp, 0, 0, paint);
            // The matrix is reset so the bar and the text are placed in output pixels.
            stampedCanvas.setMatrix(null);

            Bitmap waterMarkBmp = BitmapFactory.decodeResource(getResources(), R.drawable.water_mark_bar);
            // The bar is drawn at the left edge with its bottom on the bottom edge of the image.
            stampedCanvas.drawBitmap(waterMarkBmp, 0, height - waterMarkBmp.getHeight(), paint);
            paint = new Paint(Paint.FILTER_BITMAP_FLAG);

            Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/FontTypeFace1.ttf");
            paint.setColor(ContextCompat.getColor(this, R.color.progressbar_color));
            paint.setTextSize(35);
            paint.setTypeface(tf);
            // Text positions are fixed pixel offsets from the left and bottom edges, placed for
            // the 1070 by 720 output that saveScoreImage asks for.
            stampedCanvas.drawText("Size: ", 10, height - 60, paint);
            stampedCanvas.drawText("Rotating: ", 10, height - 15, paint);
            stampedCanvas.drawText("Time: ", 420, height - 35, paint);

            tf = Typeface.createFromAsset(getAssets(), "fonts/FontTypeFace3.ttf");
            paint.setColor(ContextCompat.getColor(this, R.color.colorGold));
            paint.setTypeface(tf);
            paint.setTextSize(35);
            // Values use the second typeface in gold and start just to the right of their labels:
            // size and rotating on two rows at the left, time further right between them.
            stampedCanvas.drawText(String.valueOf(pieces) + " Pieces", 95, height - 60, paint);
            stampedCanvas.drawText(rotating ? "YES" : "NO", 165, height - 15, paint);
            stampedCanvas.drawText(timeTaken, 510, height - 35, paint);
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }

        return result;
    }

    /**
     * a  method that returns the items of the given page
     *
     * @param completedPuzzleList a list containing completedPuzzle objects
     * @param index the page index
     * @param pageSize the number of items per page
     * @return a list containing the completedPuzzle objects of that page
     */
    private List pageOf(List completedPuzzleList, int index, int pageSize) {
        // Takes items from index × pageSize up to, but not including, (index + 1) × pageSize. For
        // example, page 1 of 45 items with size 20 gives positions 20 to 39. An empty list, a
        // negative index or a page past the end gives an empty list, which changePage treats as a
        // page it cannot move to.
        List result = new ArrayList();
        if (completedPuzzleList != null) {
            try {
                if (completedPuzzleList.size() > 0 && index >= 0) {
                    int start = index * pageSize;
                    int end = (index + 1) * pageSize;
                    for (int i = 0; i < completedPuzzleList.size(); i++) {
                        if (i >= start && i < end) {
                            result.add((CompletedPuzzle) completedPuzzleList.get(i));
                        }

                        if (i > end) {
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                // On failure, such as an element that is not a CompletedPuzzle, the partial page
                // is thrown away and an empty list is returned.
                result.clear();
                AppUtility.logException(ex);
            }
        }

        return result;
    }

    /**
     * a method to call the process that needs to be checked before we go to the next page
     */
    private void goToNextPage() {
        schedulePageChange(1);
    }

    /**
     * a method to call the process that needs to be checked before we go to the previous page
     */
    private void goToPreviousPage() {
        schedulePageChange(-1);
    }

    /**
     * a method that moves the current page by the given offset and updates the list and the paging buttons
     *
     * @param increment the number of pages to move by
     */
    private void changePage(int increment) {
        try {
            if (historyItems != null && historyItems.size() > 0) {
                int pageSize = getPageSize();
                // Number of pages, rounded up. For example, 45 items with size 20 gives ceil(2.25)
                // = 3 pages, so the last page index is 2.
                int pageCount = (int) Math.ceil((double) historyItems.size() / pageSize);
                int lastPageNumber = pageCount - 1;
                List pageItems = pageOf(historyItems, pageIndex + increment, pageSize);
                // The index moves only when the target page has items. So pressing previous on
                // page 0 or next on the last page leaves the page as it is.
                if (pageItems != null && pageItems.size() > 0) {
                    pageIndex += increment;
                    refreshAdapter(pageItems);
                    updateItemsCountLabel(true);
                }

                // Button visibility follows the resulting index: no previous on the first page and
                // no next from the last page on.
                if (pageIndex == 0) {
                    fadeToVisibility(previousPageButton, View.GONE);
                } else {
                    fadeToVisibility(previousPageButton, View.VISIBLE);
                }
                if (pageIndex >= lastPageNumber) {
                    fadeToVisibility(nextPageButton, View.GONE);
                } else {
                    fadeToVisibility(nextPageButton, View.VISIBLE);
                }

                // After any page change the previous and next buttons replace show more.
                showMoreButton.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * a method used to update the label showing how many history items there are
     *
     * @param isPaging a Boolean where it's going to work with
     */
    private void updateItemsCountLabel(boolean isPaging) {
        try {
            if (historyItems != null && historyItems.size() > 0) {
                int itemsCount = historyItems.size();
                int pageSize = getPageSize();
                // Gives a one-based range for the current page, cut off at the item count. For
                // example, pageIndex 2, size 20 and 45 items give begin 41 and end 60, cut to 45.
                int begin = (pageIndex * pageSize) + 1;
                int end = (pageIndex + 1) * pageSize;
                if (end >= itemsCount) {
                    end = itemsCount;
                }

                String statusText = getResources().getString(R.string.puzzle_history_count_paging);
                // The paging string's XX, YY and ZZ placeholders become the first item, the last
                // item and the total.
                statusText = statusText.replace("XX", String.valueOf(begin));
                statusText = statusText.replace("YY", String.valueOf(end));
                statusText = statusText.replace("ZZ", String.valueOf(itemsCount));
                // Without paging, the range text is dropped. One item uses the single-item string,
                // and more items use the plural string with XX set to the count.
                statusText = isPaging ? statusText :
                        itemsCount == 1
                                ? getResources().getString(R.string.puzzle_history_single) :
                                getResources().getString(R.string.puzzle_history_multiple).replace("XX", String.valueOf(itemsCount));
                itemsCountLabel.setText(statusText);
                itemsCountLabel.startShimmer(1, 750, 50, ContextCompat.getColor(this, R.color.colorShimmer));
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * a method that shows a dialog offering to share the puzzle image or its score
     *
     * @param puzzle an object of the CompletedPuzzle class  that will be used
     */
    private void showShareDialog(final CompletedPuzzle puzzle) {
        if (!isBusy) {
            shareDialog = new ConfirmationDialog(this, isLoaded(), new ConfirmationDialog.ResponseListener() {
                @Override
                public void onResponse(String result) {
                    if (shareDialog != null) {
                        // Both answers save and then share. "Negative" picks the score watermark,
                        // "Positive" the badge, and any other response just dismisses the dialog.
                        if (result.equalsIgnoreCase("Positive") || result.equalsIgnoreCase("Negative")) {
                            if (PermissionHelper.requestWriteStoragePermission(PuzzleHistoryActivity_ND.this, 12345)) {
                                shareDialog.dismiss();
                                final boolean showScoreWatermark = result.equalsIgnoreCase("Negative");
                                // Same date-time pattern as the save dialog, but the name has no
                                // "_Photo" suffix.
                                String photoName = new SimpleDateFormat("dd_MM_yy HH_mm_ss").format(new Date()) + ".jpg";
                                saveAndHandleImage(showScoreWatermark, puzzle, photoName, new ValueCallback() {
                                    @Override
                                    public void onValue(Object param) {
                                        if (param != null && param instanceof Uri) {
                                            Uri uri = (Uri) param;
                                            String shareLinkText = "";
                                            // A puzzle with a UUID gets a link carrying the SHA-1
                                            // signature and the id. A missing UUID or an empty
                                            // signature falls back to the plain share link below.
                                            String puzzleId = puzzle.getPuzzleUuid();
                                            if (puzzleId != null && puzzleId.length() > 0) {
                                                String requestPostBodyHashKey = AppUtility.sha1Signature("requestPostBodyHash", puzzleId);
                                                if (requestPostBodyHashKey != null && requestPostBodyHashKey.length() > 0) {
                                                    shareLinkText = getResources().getString(R.string.app_score_share_link_no_hash) + "?q=" + requestPostBodyHashKey +
                                                            "&pid=" + puzzleId;
                                                }
                                            }

                                            shareLinkText = shareLinkText.length() == 0 ? getResources().getString(R.string.app_score_share_link) : shareLinkText;
                                            shareScoreImage(uri, shareLinkText);
                                        } else {
                                            // The failure message depends on which variant was
                                            // asked for: score image or plain image.
                                            int messageId = showScoreWatermark ? R.string.unable_to_save_puzzle_score : R.string.unable_to_save;
                                            showToastRes(messageId);
                                        }
                                    }
                                });
                            }
                        } else {
                            shareDialog.dismiss();
                        }
                    }
                }

                @Override
                public void onDismissed() {
                }
            });
            shareDialog.setContent(R.string.share, R.drawable.ic_share_white_48dp, R.string.would_you_like_to_share_puzzle, R.string.share_puzzle, R.drawable.ic_share_gold_48dp, R.string.share_puzzle_score, R.drawable.ic_insert_chart_white_48dp, -1, -1);
            shareDialog.setCloseVisible(true);
            shareDialog.show();
        }
    }

    /**
     * a method that opens the share chooser for the saved image
     *
     * @param uri a Uri which will be shared will use it
     */
    private void shareScoreImage(Uri uri, String shareLinkText) {
        // The share time is recorded under two keys, both as milliseconds since the epoch.
        SettingManager.getInstance(this).putValue("last_score_share_time", String.valueOf(new Date().getTime()));
        SettingManager.getInstance(this).putValue("LastSharedTime", String.valueOf(new Date().getTime()));
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareLinkText);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the receiving app open the gallery Uri.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        shareIntent.setType("image/jpeg");
        try {
            // A failure to start, such as no app handling the send action, is logged and the
            // activity stays as it is.
            startActivity(shareIntent);
            logEvent("puzzle_history", "share_score_open");
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * @param puzzle the puzzle to start a new game with
     */
    private void requestNewGame(CompletedPuzzle puzzle) {
        // Nothing happens when the puzzle cannot be turned into a StoreItem or the dialog host has
        // not arrived yet.
        StoreItem storeItem = StoreItem.fromResource(puzzle, this);
        if (configDialog != null && storeItem != null) {
            configDialog.setPuzzle(storeItem);
            configDialog.displayDialog();
            logEvent("puzzle_history", "new_game_request");
        }
    }

    /**
     * Overridden interface class from PendingRewardListener
     *
     * @param reward         the reward
     * @param intent         the intent object
     * @param livesCount     the livesCount
     * @param totalTimeTaken the totalTimeTaken
     * @param timeTaken      the timeTaken
     */
    @Override
    public void onPendingReward(String reward, Intent intent, int livesCount, int totalTimeTaken, int timeTaken) {
        AppUtility.logInfo("PuzzleHistoryActivity_ND", "onRewardedVideoPendingReward");
        handleRewardedReward(reward, intent, livesCount, totalTimeTaken, timeTaken);
    }

    /**
     * a method to handle the rewarded video data and rules
     *
     * @param reward         the reward
     * @param intent         the intent object
     * @param livesCount     the livesCount
     * @param totalTimeTaken the totalTimeTaken
     * @param timeTaken      the timeTaken
     */
    private void handleRewardedReward(String reward, Intent intent, int livesCount, int totalTimeTaken, int timeTaken) {
        // Reward names are compared case-insensitively. A coin reward adds livesCount coins, but
        // only when it is positive and the database exists.
        if ((reward != null && reward.equalsIgnoreCase("COIN_REWARD"))) {
            AppUtility.logDebug("PuzzleHistoryActivity_ND", "processRewardedVideoReward -> COIN_REWARD");
            if (PuzzleListDatabase.hasInstance() && livesCount > 0) {
                PuzzleListDatabase.getInstance().addEarnedCoins(livesCount);
            }
        } else if (reward != null && reward.equalsIgnoreCase("PUZZLE_REWARD") && intent != null) {
            AppUtility.logDebug("PuzzleHistoryActivity_ND", "processRewardedVideoReward -> PUZZLE_REWARD");
            intent.setClass(this, AppUtility.getPlayActivityClass(this));
            startActivityDelayed(intent, 300);
        }
    }

    /**
     * a method that shows the loader and changes the page after a short delay
     *
     * @param increment the number of pages to move by
     */
    private void schedulePageChange(final int increment) {
        // The body is hidden behind the loader, the page changes after a short delay and then
        // the body shows again.
        super.hideBodyLoader(View.INVISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                changePage(increment);
                showBodyLoader(View.VISIBLE);
            }
        }, 300);
    }

    /**
     * @param puzzle       a puzzle object for the current puzzle in play
     * @param fileNameOnly the name of the file to save
     */
    private void saveAndHandleImage(final boolean showWaterMark, final CompletedPuzzle puzzle, final String fileNameOnly, final ValueCallback callback) {
        try {
            // The wait indicator is hidden right after saveScoreImage starts its thread, so the
            // image is still being written after the indicator goes away.
            super.showPleaseWait();
            StoreItem storeItem = StoreItem.fromResource(puzzle, this);
            if (storeItem != null) {
                // A local image is used in place and kept. Otherwise the image is downloaded first
                // and that copy is deleted after saving.
                if (storeItem.hasImage(this)) {
                    String imagePath = storeItem.getLocalImage(this, true);
                    saveScoreImage(showWaterMark, imagePath, puzzle, fileNameOnly, callback, false);
                    PuzzleHistoryActivity_ND.this.hidePleaseWait();
                } else {
                    loadPuzzleProgress(storeItem, new ValueCallback() {
                        @Override
                        public void onValue(Object param) {
                            // A missing or empty path shows the progress-data message, and the
                            // callback is not called on this path.
                            String tempFileName = param != null && param instanceof String ? String.valueOf(param) : "";
                            if (tempFileName.length() > 0) {
                                saveScoreImage(showWaterMark, tempFileName, puzzle, fileNameOnly, callback, true);
                                PuzzleHistoryActivity_ND.this.hidePleaseWait();
                            } else {
                                PuzzleHistoryActivity_ND.this.hidePleaseWait();
                                showToastRes(R.string.unable_to_access_progress_data_1);
                            }
                        }
                    });
                }
            } else if (callback != null) {
                // Without a StoreItem, the callback gets null, which the dialogs treat as a failed
                // save.
                callback.onValue(null);
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
            if (callback != null) {
                callback.onValue(null);
            }
        }
    }

    /**
     * @param fileName       the path of the image to load
     * @param item           the completed puzzle whose details are drawn
     * @param callback       a callback to a value
     * @param deleteSnapshot whether the image file is deleted afterwards
     */
    private void saveScoreImage(final boolean showWaterMark, final String fileName, final CompletedPuzzle item, final String fileNameNoExt, final ValueCallback callback, final boolean deleteSnapshot) {
        try {
            // isBusy is set before the thread starts, so a second save or share dialog cannot open
            // while this image is being written.
            isBusy = true;
            // The puzzle values are read on the calling thread and captured for the background
            // thread.
            final int piecesCount = item.getPieceCount();
            final boolean rotating = item.isRotating();
            final String timeSpent = formatDuration(item.getDuration());
            Thread loadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bitmap imageBmp = null;
                        if (AppUtility.assetOrFileExists(PuzzleHistoryActivity_ND.this, fileName)) {
                            try {
                                // Loading is sized for a 1070 by 720 target, the same size the
                                // watermark methods draw at; the first value returned is passed on
                                // to loadBitmap.
                                int targetSize[] = AppUtility.getImageSizeAndSample(PuzzleHistoryActivity_ND.this, fileName, 1070, 720);
                                imageBmp = AppUtility.loadBitmap(PuzzleHistoryActivity_ND.this, fileName, targetSize[0], Bitmap.Config.ARGB_8888);
                            } catch (Exception ex) {
                                AppUtility.logException(ex);
                            }
                        }

                        Uri uri = null;
                        if (imageBmp != null) {
                            // showWaterMark picks the score bar with the pieces count, rotation
                            // and time; otherwise the corner badge is drawn.
                            Bitmap newBmp = showWaterMark ? drawInfoWatermark(imageBmp, 1070, 720, piecesCount, rotating, timeSpent) : drawBadgeWatermark(imageBmp, 1070, 720);
                            if (newBmp != null) {
                                uri = AppUtility.saveBitmapToGallery(PuzzleHistoryActivity_ND.this, newBmp, fileNameNoExt);
                                // The stamped copy is recycled once saved. If stamping returned
                                // null, the unstamped bitmap is saved instead.
                                newBmp.recycle();
                            } else {
                                uri = AppUtility.saveBitmapToGallery(PuzzleHistoryActivity_ND.this, imageBmp, fileNameNoExt);
                            }
                        }

                        // Only downloaded copies are deleted; local images passed with
                        // deleteSnapshot false are kept.
                        if (deleteSnapshot) {
                            if (AppUtility.assetOrFileExists(PuzzleHistoryActivity_ND.this, fileName)) {
                                AppUtility.deleteFileOrFolder(fileName);
                            }
                        }

                        // The Uri is null when the file is missing, cannot be decoded or was not
                        // saved.
                        callback.onValue(uri);
                    } catch (Exception e) {
                        AppUtility.logException(e);
                        if (callback != null) {
                            callback.onValue(null);
                        }
                    }

                    // The flag is cleared after the callback, on the success path and after a
                    // caught exception alike.
                    isBusy = false;
                }
            });
            loadThread.start();
        } catch (Exception e) {
            AppUtility.logException(e);
            if (callback != null) {
                callback.onValue(null);
            }
        }
    }

    /**
     * a method that downloads the puzzle image and passes its local path to the callback
     *
     * @param item the puzzle whose image is downloaded
     */
    private void loadPuzzleProgress(StoreItem item, ValueCallback callback) {
        try {
            // A previous download that is still running is cancelled, so only the latest request
            // reports back.
            if (loadTask != null && !loadTask.isCancelled()) {
                loadTask.cancel(true);
            }

            loadTask = new ImageDownloadTask(Glide.with(this), 30, 0, true, new ImageDownloadTask.DownloadResultListener() {
                @Override
                public void onProgress(ImageDownloadTask.DownloadProgressListener param) {
                }

                @Override
                public void onComplete(ImageDownloadTask.DownloadResult param) {
                    // One request is sent, so success means exactly one succeeded entry; the
                    // callback then gets the item's local image path.
                    if (param.succeeded.size() == 1) {
                        if (callback != null) {
                            callback.onValue(item.getLocalImage(PuzzleHistoryActivity_ND.this, true));
                        }
                    } else if (callback != null) {
                        callback.onValue(null);
                    }
                }
            });

            // The file goes into the puzzle images folder named after the item's UUID, which is
            // where getLocalImage finds it afterwards.
            ImageDownloadTask.DownloadRequest snapshotRequest = new ImageDownloadTask.DownloadRequest(this, item.getImageUrl(), AppUtility.getPuzzleImagesDir(this), item.getUuid() + ".jpg");
            loadTask.execute(snapshotRequest);
        } catch (Exception ex) {
            AppUtility.logException(ex);
            if (callback != null) {
                callback.onValue(null);
            }
        }
    }

    /**
     * a  method that returns the number of items per page, larger on tablets
     *
     * @return the number of items per page
     */
    private int getPageSize() {
        boolean isTablet = AppUtility.isTablet(this);
        // Page size drives pageOf, changePage and the count label, so changing it changes all
        // three together.
        return isTablet ? 40 : 20;
    }

    /**
     * @param context        the context will be accessed
     * @param displayWidth   a screen's width
     * @param historyListMaxLen the number of items in the list
     * @return the grid
     */
    private int[] computeGridLayout(Context context, int displayWidth, int historyListMaxLen) {
        boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean isTablet = AppUtility.isTablet(context);

        float ratio = context.getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio);
        // The column padding subtracts 2 dp from the item padding on each side, and mPadding is
        // that amount doubled for each column.
        int padding = AppUtility.dpToPx(context, 2) * -1;
        int mPadding = (int) ((context.getResources().getDimension(R.dimen.puzzle_list_item_padding_dp) + padding) * 2);
        int minItemWidth = AppUtility.dpToPx(context, isTablet ? 130 : 120);
        int screenLeft = 10;
        // 10 dp is taken off the display width before columns are sized.
        int screenWidth = displayWidth - AppUtility.dpToPx(context, screenLeft);

        // Landscape uses 4 columns for up to 8 items and 5 beyond. Portrait uses 2 on phones, and
        // on tablets 3 for up to 12 items and 4 beyond.
        int span_1 = historyListMaxLen <= 8 ? 4 : 5;
        int span_2 = historyListMaxLen <= 12 ? 3 : 4;

        int span_0 = span_1;
        int span_3 = isTablet ? span_2 : 2;

        span_0 = landscape ? span_0 : span_3;

        // Minimum column counts: landscape 5 on tablets and 4 on phones, portrait 3 on tablets and
        // 2 on phones.
        int minSpan_1 = (isTablet ? 5 : 4);
        int minSpan_2 = (isTablet ? 3 : 2);
        minSpan_1 = landscape ? minSpan_1 : minSpan_2;

        int spanCount = span_0;
        // never use more columns than items, unless that drops below the minimum
        if (spanCount > historyListMaxLen) {
            // For example, a portrait phone with 1 item starts at 2 columns, and max(1, 2) keeps
            // it at 2.
            spanCount = Math.max(historyListMaxLen, minSpan_1);
        }
        // Each column gets an equal share of the width left after padding. For example, a 1050 px
        // width, 2 columns and 12 px padding give (1050 − 24) / 2 = 513 px.
        int spanWidth = (int) Math.round((float) (screenWidth - (spanCount * mPadding)) / spanCount);

        // Columns are dropped one at a time until each column is at least the minimum item width,
        // but the count never goes below 2.
        while (spanWidth < minItemWidth && spanCount > 2) {
            spanCount--;
            spanWidth = (int) Math.round((float) (screenWidth - (spanCount * mPadding)) / spanCount);
        }

        // Item height follows the item width through the aspect-ratio dimension, and the result is
        // returned as span count, item width and item height in that order.
        int spanHeight = (int) Math.round(spanWidth * ratio);
        return new int[]{spanCount, spanWidth, spanHeight};
    }

}
