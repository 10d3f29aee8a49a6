/*
 * Runs one jigsaw puzzle game screen. It reads the puzzle description from the launching intent,
 * sets up the board and the piece inventory, and builds the pieces on a worker thread. It then
 * either restores saved progress or starts a fresh game. Zoom and pan events from the zoomable
 * layout feed a bounding-box filter on the inventory, and board callbacks drive hints, progress
 * saves and the completion screen. The `loading` flag is set by showLoading and cleared by
 * hideLoading or onDestroy. It blocks saves and the back button, and the background loader checks
 * it so a torn-down screen stops loading. On completion the paused-game entry is deleted, a
 * completion view is shown and a list of next puzzles is fetched.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import app.menu.items.MenuActionListener;
import app.menu.items.MenuItemType;
import ads.AdManager;
import ads.ConsentManager2;
import app.analytics.SoundManager;
import app.data.PuzzleListDatabase;
import app.data.StoreItem;
import app.dialogs.AlphaSelectorDialog;
import app.dialogs.BoardBackgroundDialog;
import app.dialogs.ConfirmationDialog;
import app.dialogs.ImageSizeSelectorDialog;
import app.dialogs.MusicSoundDialog;
import app.dialogs.PanLockDialog;
import app.dialogs.PieceLocationHintDialog;
import host.AlternateHostActivity;
import app.menu.HomeMenuFragment2;
import app.menu.OptionsMenuFragment;
import com.google.firebase.perf.FirebasePerformance;
import puzzle.PuzzlePiece;
import puzzle.PuzzleSanityChecker;
import app.util.AppUtility;
import app.util.PuzzlePieceBuilder;
import app.util.SettingManager;

import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.NextPuzzleToPlayView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleBoardView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleCompletionFullScreenView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePieceInventory;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePreviewWindow;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleTutorialView;
import tek.games.net.jigsawpuzzle.ui.components.BackgroundOption;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.DragContainer;
import tek.games.net.jigsawpuzzle.ui.components.DragTouchListener;
import tek.games.net.jigsawpuzzle.ui.components.InventoryViewHolder;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.LoadingView;
import tek.games.net.jigsawpuzzle.ui.components.PuzzlePieceInventoryAdapter;
import tek.games.net.jigsawpuzzle.ui.components.SpeechBubbleView;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;
import tek.games.net.jigsawpuzzle.ui.components.ZoomableLayout;

/**
 * Receives selections from the in-game menus through onMenuItemSelected and exposes toast and
 * message helpers to them. Every view field stays null until buildUI runs, so most methods below
 * check for null before touching a view. onDestroy nulls several fields again so that late
 * callbacks fall through those same checks.
 */
public class PuzzlePlayActivity extends AlternateHostActivity implements MenuActionListener {

    /**
     * Created with no arguments while the activity is built on the main thread, so every runnable
     * posted here runs on the UI thread. onDestroy removes all pending callbacks, which cancels
     * delayed tutorials, inventory checks and navigation together.
     */
    private final Handler handler = new Handler();

    // layout
    private ZoomableLayout zoomableLayout;
    /**
     * Root layout of the play area. showLoading already looks it up before buildUI runs, because
     * it must be hidden while pieces load. It also carries the once-only mismatch report flag used
     * in onPuzzleCompleted.
     */
    private DragContainer dragContainer;
    private PuzzleBoardView boardView;
    private PuzzlePieceInventory pieceInventory;
    private CompositeButton optionsMenuButton;
    private PuzzlePreviewWindow previewWindow;
    private RelativeLayout bannerAdHolder;
    private RelativeLayout nativeAdHolder;
    private RelativeLayout inventoryHolder;
    private FrameLayout toastHolder;
    private RelativeLayout completionHolder;
    private NextPuzzleToPlayView nextPuzzleView;
    private PuzzleCompletionFullScreenView completionView;
    private LoadingView loadingView;
    private LabelView toastLabel;
    private HomeMenuFragment2 homeMenuFragment;
    private OptionsMenuFragment optionsMenuFragment;
    private PuzzleTutorialView tutorialView;
    private PieceLocationHintDialog pieceLocationHintDialog;

    // scaling and zoom state
    private float zoomScale = 1.0f;
    private int offsetX = 0, offsetY = 0;
    /**
     * When true, each accepted zoom change limits the inventory to the pieces inside the visible
     * board area. The starting value comes from a stored setting, and toggleMagicZoom flips it for
     * the session only.
     */
    private boolean magicZoomOn = false;
    /**
     * True from showLoading until hideLoading or onDestroy. While it is set, onSaveRequest and
     * saveProgressOnExit do nothing and back presses are ignored. loadPuzzlePieces returns early
     * once it turns false, which is how teardown stops a running load.
     */
    private boolean loading = false;

    // inbound game settings
    private String puzzleItemJson = "";
    /**
     * Set from the intent at first, then overwritten in loadPuzzlePieces by whether a saved board
     * or inventory state file exists. restoreCompletedPuzzle, the zoom tutorial and the analytics
     * events all read the overwritten value.
     */
    private boolean fromHistory = false;
    private boolean templatedPuzzle = false;
    private boolean rotationEnabled = false;
    private String puzzleId = "";
    private String metaDataPath = "";
    private String puzzleImagePath = "";

    // puzzle completion state
    private boolean puzzleCompleted = false;
    /**
     * Reward amounts from the intent. They are passed unchanged to the completion view and to both
     * analytics events.
     */
    private int awardCoins = 0;
    private int awardStars = 0;
    /**
     * Puzzles loaded by loadPuzzleHistory. The field stays null until that query answers and is
     * null again after onDestroy. showNextPuzzleList returns early while it is null or empty.
     */
    private ArrayList recentPuzzles = null;
    /**
     * One-shot latch. maybeShowAds sets it the first time the remaining item count drops to 15 or
     * fewer, so the rewarded and interstitial preload is requested only once.
     */
    private boolean adsRequested = false;
    /**
     * Once set, shouldShowBoardHint returns false for the rest of this screen's life. It is set
     * when the hint setting is off, when no location hints are left, or when the player declines
     * the hint dialog.
     */
    private boolean hintsDisabled = false;
    /**
     * Keeps onInventoryCountChanged from stacking several delayed filter checks. It is cleared at
     * the end of the delayed runnable.
     */
    private boolean inventoryCheckPending = false;
    /**
     * Same role for scheduleEmptyInventoryCheck: only one delayed empty-inventory check is pending
     * at a time.
     */
    boolean emptyInventoryCheckPending = false;
    /**
     * Re-entry guard for saves. saveActiveHistoryAsync reads it to avoid starting another thread,
     * and saveActiveHistory sets and clears it around its own work.
     */
    private boolean savingHistory = false;
    /**
     * Number of pieces built for this puzzle. It is the divisor for saved progress and the
     * threshold for the zoom and board-lock tutorials, and it is reported with the sanity and
     * mismatch events.
     */
    private int pieceCount = 0;

    private CompositeButton edgeFilterButton;
    private CompositeButton homeMenuButton;
    private CompositeButton panLockButton;
    /**
     * Taken from the parsed puzzle item. When true, the preview image, ghost image, image
     * information and initial background fade are all refused.
     */
    private boolean mysteryPuzzle = false;
    private String artistName = "";
    private String imageDescription = "";
    /**
     * Stays -1 unless the parsed item sets it. The two generated-image labels are shown only when
     * it equals 1.
     */
    private int genAiFlag = -1;
    private RelativeLayout imageInfoHolder;
    private LabelView imageDescLabel;
    private LabelView imageArtistLabel;
    private RelativeLayout imageInfoAltHolder;
    private LabelView imageDescAltLabel;
    private LabelView imageArtistAltLabel;
    private LabelView genAiLabel;
    private LabelView genAiAltLabel;
    private AdManager adManager;

    private MusicSoundDialog musicSoundDialog;
    private BoardBackgroundDialog backgroundDialog;
    private PanLockDialog panLockDialog;

    private SpeechBubbleView speechBubbleView;
    private boolean leftHandedUi = false;
    /**
     * Time of the last pan-lock icon update from onZoomTouched. It keeps that update to at most
     * once per second.
     */
    private long lastLockIconTime = 0;
    ConfirmationDialog confirmDialog;
    /**
     * Session-only record that the ghost-image hint bubble was shown. It stops shouldShowBoardHint
     * from offering that hint twice even before the stored setting changes.
     */
    private boolean ghostHintShown = false;
    /**
     * Number of piece-location hints used this session. Through clampValue it raises the match
     * count needed before the next hint dialog appears.
     */
    private int pieceLocationHintsShown = 0;

    /**
     * Chooses the mirrored or normal layout from the left-handed setting and shows the loading
     * view. It then either leaves for home when a completed game is being recreated, or schedules
     * buildUI with the intent extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the host refuses, the method returns right after super.onCreate without setting a
        // layout. No other setup in this screen happens.
        if (!isSplashAllowed()) {
            return;
        }

        // The current field value, false, is the default when the setting is absent.
        leftHandedUi = SettingManager.getInstance(this).getBoolean("showLeftHandedView", leftHandedUi);
        String alignLog = "";
        if (leftHandedUi) {
            alignLog = "left_handed";
            setContentView(R.layout.activity_puzzle_play_left_handed);
        } else {
            alignLog = "right_handed";
            setContentView(R.layout.activity_puzzle_play);
        }
        AppUtility.logInfo(PuzzlePlayActivity.class.getSimpleName(), "inventory_alignment -> " + alignLog);
        AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), "onCreate");
        // Runs before the saved-state test so that `loading` is already true and the play area is
        // hidden on every path that continues.
        showLoading();

        // A recreated activity whose puzzle was already completed is not rebuilt.
        // navigateBackToHome starts the list screen after 200 ms and finishes this task's
        // activities.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("PuzzleCompletedSavedState", false)) {
                AppUtility.logInfo(PuzzlePlayActivity.class.getSimpleName(), "returning To Already Completed Puzzle");
                AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), "Going back to home screen to handle any pending rewards there");
                navigateBackToHome(200);
                return;
            }
        }

        //This delay for smooth view initialization
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PuzzlePlayActivity.this.buildUI(PuzzlePlayActivity.this.getIntent().getExtras());
            }
        }, 300);

    }

    /**
     * Builds the whole screen from the intent bundle and finishes the activity when the bundle is
     * null. It looks up views and adds the menu fragments, then reads the puzzle settings and
     * checks that the image exists. Next it computes the frames, wires the board, inventory, zoom
     * and button listeners, and finally starts loading pieces in the background. Any exception
     * thrown while wiring is logged and the activity finishes.
     */
    private void buildUI(Bundle bundle) {

        AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), "buildUI");

        if (bundle != null) {

            try {

                // The manager returned here is used for every ad call in this screen. onDestroy
                // releases its banners and clears the field.
                adManager = AdManager.init(this);

                edgeFilterButton = findViewById(R.id.btnEdgeFilter);
                zoomableLayout = findViewById(R.id.zoomableLayout);
                boardView = findViewById(R.id.puzzleBoardView);
                optionsMenuButton = findViewById(R.id.btnOptionsMenu);
                homeMenuButton = findViewById(R.id.btnHomeMenu);
                panLockButton = findViewById(R.id.btnPanLock);
                pieceInventory = findViewById(R.id.pieceInventory);
                previewWindow = findViewById(R.id.pnlPreviewHolder);
                inventoryHolder = findViewById(R.id.pnlInventoryWholeHolder);
                completionHolder = findViewById(R.id.pnlCompletionViewHolder);
                nextPuzzleView = findViewById(R.id.nextPuzzleToPlayView);
                bannerAdHolder = findViewById(R.id.adViewBannerHolder);
                nativeAdHolder = findViewById(R.id.adViewNativeHolder);
                toastHolder = findViewById(R.id.pnlCustomToastHolder);
                toastLabel = findViewById(R.id.lblToastMessage);
                tutorialView = findViewById(R.id.puzzleTutorialView);
                speechBubbleView = findViewById(R.id.speechBubbleBoardView);

                imageInfoHolder = findViewById(R.id.pnlImageInformation);
                imageDescLabel = findViewById(R.id.txtImageDesc);
                imageArtistLabel = findViewById(R.id.txtImageArtist);

                imageInfoAltHolder = findViewById(R.id.pnlImageInformationAlt);
                imageDescAltLabel = findViewById(R.id.txtImageDescAlt);
                imageArtistAltLabel = findViewById(R.id.txtImageArtistAlt);
                genAiLabel = findViewById(R.id.txtImageGenAI);
                genAiAltLabel = findViewById(R.id.txtImageGenAIAlt);

                completionView = findViewById(R.id.completionViewAlt);
                // Both menu fragments receive the host's isLoaded state. They are added in
                // separate transactions into the same holder view.
                homeMenuFragment = HomeMenuFragment2.newInstance(super.isLoaded());
                optionsMenuFragment = OptionsMenuFragment.newInstance(super.isLoaded());
                getSupportFragmentManager().beginTransaction().add(R.id.optionsMenuFragmentHolder, homeMenuFragment).commit();
                getSupportFragmentManager().beginTransaction().add(R.id.optionsMenuFragmentHolder, optionsMenuFragment).commit();

                // Missing keys fall back to empty strings, false or 0. If the metadata path or
                // image path is empty, loadPuzzlePieces throws IllegalArgumentException, and the
                // build callback then finishes the activity.
                puzzleItemJson = bundle.getString("puzzleItem", "");
                fromHistory = bundle.getBoolean("fromHistory", false);
                templatedPuzzle = bundle.getBoolean("templatedPuzzle", false);
                rotationEnabled = bundle.getBoolean("rotationEnabled", false);
                puzzleId = bundle.getString("puzzleUUID", "");
                metaDataPath = bundle.getString("metaDataPath", "");
                puzzleImagePath = bundle.getString("puzzleImagePath", "");
                awardCoins = bundle.getInt("puzzleCoinAward", 0);
                awardStars = bundle.getInt("puzzleStarAward", 0);
                // Parsed before showImageInfo below, which needs the description, artist and
                // mystery flag that this call fills in.
                parseSavedPuzzle(puzzleItemJson);

                // A missing image file stops setup here. After 750 ms an error event is logged and
                // the home menu navigates home, or the activity finishes if that menu is missing.
                // hideLoading is never reached on this path, so the loading view stays up until
                // the screen leaves.
                if (!AppUtility.assetOrFileExists(this, puzzleImagePath)) {
                    AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), "puzzle image does NOT exist!");
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PuzzlePlayActivity.this.logEvent("game_error", "NoPuzzleImage", "NoPuzzleImage");
                            if (homeMenuFragment != null) {
                                AppUtility.logInfo(PuzzlePlayActivity.class.getSimpleName(), "home_request");
                                homeMenuFragment.goHome();
                            } else {
                                finish();
                            }
                        }
                    }, 750);
                    return;
                }

                // On devices where getContentSize does not read the content view, this array is
                // {0, 0}. The inset computation then receives zeros.
                int[] contentSize = getContentSize();
                // The returned array is read by position in buildInventoryBounds and
                // buildBoardBounds. Both use indexes 0, 1 and 3 to 6.
                int[] dimensions = AppUtility.computeLayoutInsets(this, contentSize);

                // The inventory frame is an inset rectangle, while the board frame starts at the
                // origin. Both are passed to the board, the inventory and the piece builder, so
                // all three work from the same geometry.
                Rect inventoryFrame = buildInventoryBounds(dimensions);
                Rect boardFrame = buildBoardBounds(dimensions);

                showImageInfo();
                // Closing the preview window goes through showPreviewFromMenu. That method
                // unchecks the menu entry and toggles the preview; because the preview is visible
                // at that moment, the toggle hides it.
                previewWindow.setContentBounds(inventoryFrame, new PuzzlePreviewWindow.PreviewCloseListener() {
                    @Override
                    public void onClose() {
                        showPreviewFromMenu();
                    }
                });

                // Set before initBoard so the drag container already knows which side the
                // inventory is on when the board registers with it.
                dragContainer.setLeftHandedUI(leftHandedUi);

                // The mistake listener links the board's error reports to this screen. Rotation
                // mistakes may trigger the tap-to-rotate hint. For an incorrect placement, the
                // board receives whether shouldShowBoardHint actually showed a hint; its second
                // int argument arrives there as matchCount.
                boardView.initBoard(
                        dragContainer,
                        metaDataPath,
                        puzzleImagePath,
                        puzzleId,
                        boardFrame,
                        inventoryFrame,
                        rotationEnabled,
                        new PuzzleBoardView.MistakeListener() {
                            @Override
                            public void onRotationMistakes(int count) {
                                onRotationHintRequest(count);
                            }

                            @Override
                            public boolean onIncorrectPlacement(PuzzlePiece piece, int player, int pCount, boolean dragged) {
                                return shouldShowBoardHint(piece, player, pCount, dragged);
                            }
                        });

                // The count listener hands the two counts to onInventoryCountChanged. For
                // templated puzzles it also logs their sum as a progress event.
                pieceInventory.setupInventory(
                        dragContainer,
                        metaDataPath,
                        puzzleImagePath,
                        puzzleId,
                        rotationEnabled,
                        new PuzzlePieceInventoryAdapter.OnCountChangedListener() {
                            @Override
                            public void onCountChanged(int b, int a) {
                                PuzzlePlayActivity.this.onInventoryCountChanged(b, a);

                                if (PuzzlePlayActivity.this.templatedPuzzle) {
                                    PuzzlePlayActivity.this.logEvent("templated_game_progress", "drag", String.valueOf(b + a));
                                }
                            }
                        }
                );

                // Magic zoom defaults to on when the setting has never been stored.
                magicZoomOn = SettingManager.getInstance(this).getBoolean("isInGameMagicZoomOn", true);
                // Both zoom callbacks catch and log their own exceptions, so an error while
                // filtering or drawing is recorded and does not escape into the layout's touch
                // handling.
                zoomableLayout.setOnScaleChangedListener(new ZoomableLayout.OnScaleChangedListener() {
                    @Override
                    public void onScaleChanged(float s, int x, int y, boolean change) {
                        try {
                            PuzzlePlayActivity.this.onZoomChanged(s, x, y, change);
                        } catch (Exception e) {
                            AppUtility.logException(e);
                        }
                    }

                    @Override
                    public void onGestureEnd() {
                        try {
                            PuzzlePlayActivity.this.onZoomTouched();
                        } catch (Exception ex) {
                            AppUtility.logException(ex);
                        }
                    }
                });

                // The board only reports a candidate. onPuzzleCompleted still requires an empty
                // inventory before it shows the completion screen with a 500 ms delay and stats
                // updates enabled.
                boardView.setOnPuzzleBoardCompleteListener(new PuzzleBoardView.CompletionListener() {
                    @Override
                    public void onCompletionCandidate() {
                        PuzzlePlayActivity.this.onPuzzleCompleted(500, true);
                    }
                });

                // Each board save request triggers a non-immediate save and an edge-filter hint.
                // The hint returns at once after its first showing because showEdgeFilterHint
                // checks stored settings.
                boardView.setOnPuzzleBoardSaveRequestListener(new PuzzleBoardView.SaveRequestListener() {
                    @Override
                    public void onSaveRequested() {
                        PuzzlePlayActivity.this.onSaveRequest(false);
                        showEdgeFilterHint(500);
                    }
                });

                // A piece dropped outside any owner goes back into the inventory at its old index.
                // The exception is a piece the board already holds, which is dropped so it does
                // not exist in both places. Without a board the piece is reinserted
                // unconditionally.
                pieceInventory.setOnItemDragEndWithNoOwnerListener(new PuzzlePieceInventory.ItemDragEndListener() {
                    @Override
                    public void onDragEndNoOwner(int idx, PuzzlePiece puzzlePiece, boolean x, boolean show) {
                        if (boardView != null) {
                            if(!boardView.containsDuplicate(puzzlePiece)) {
                                if (pieceInventory != null) {
                                    pieceInventory.insertPiece(idx, puzzlePiece, x, show);
                                    AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), "setOnItemDragEndWithNoOwnerListener addItem 1");
                                }
                            } else {
                                AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), "This item is already available on the board ..");
                            }
                        } else {
                            if (pieceInventory != null) {
                                pieceInventory.insertPiece(idx, puzzlePiece, x, show);
                                AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), "setOnItemDragEndWithNoOwnerListener addItem 2");
                            }
                        }
                    }
                });

                // The swipe that starts a drag points away from the inventory's side: RIGHT for
                // the left-handed layout, LEFT otherwise.
                DragTouchListener.SwipeDirection swipeDirection = leftHandedUi
                        ? DragTouchListener.SwipeDirection.RIGHT
                        : DragTouchListener.SwipeDirection.LEFT;

                // Supplies the drag listener with three things: the board's on-screen rectangle
                // (an empty RectF once the board is gone), the inventory item under a touch, and
                // the call that starts a sideways drag of that item.
                pieceInventory.setOnTouchListener(new DragTouchListener(this, swipeDirection, new DragTouchListener.DragCallback() {
                    @Override
                    public RectF getBounds() {
                        if (boardView != null) {
                            int[] location = new int[2];
                            boardView.getLocationOnScreen(location);
                            return new RectF(location[0], location[1], location[0] + boardView.getWidth(), location[1] + boardView.getHeight());
                        }
                        return new RectF();
                    }

                    @Override
                    public void dropItem(InventoryViewHolder obj, int index) {
                        if (obj != null && pieceInventory != null) {
                            obj.startDragSide(obj.itemView, leftHandedUi, index);
                        }
                    }

                    @Override
                    public InventoryViewHolder findItemAt(MotionEvent event) {
                        if (pieceInventory != null) {
                            return pieceInventory.getPieceViewAt(event.getX(), event.getY());
                        }
                        return null;
                    }
                }));


                // The chosen option is applied only when it is non-null. applyBackgroundTheme
                // updates the board and the inventory together and logs the choice.
                backgroundDialog = new BoardBackgroundDialog(this, leftHandedUi, new BoardBackgroundDialog.BoardBackgroundListener() {
                    @Override
                    public void onBackgroundSelected(BackgroundOption option) {
                        if (option != null) {
                            PuzzlePlayActivity.this.applyBackgroundTheme(option);
                        }
                    }
                });

                // The stored choice is applied right away so the board and inventory start with
                // the same background as last time.
                BackgroundOption selectedOption = backgroundDialog.findSelectedTile();
                if (boardView != null && pieceInventory != null) {
                    boardView.setBoardBackgroundImage(
                            selectedOption.getImagePath(),
                            selectedOption.isLocked());
                    pieceInventory.setInventoryBackgroundImage(selectedOption.getName());
                }

                // Music toggles and track changes from the dialog are sent to
                // toggleBackgroundMusic and applyBackgroundMusic; a null track name is ignored.
                musicSoundDialog = new MusicSoundDialog(this, new MusicSoundDialog.MusicSoundCallback() {
                    @Override
                    public void onMusicToggled() {
                        PuzzlePlayActivity.this.toggleBackgroundMusic();
                    }

                    @Override
                    public void onMusicTrackSelected(String name) {
                        if (name != null) {
                            PuzzlePlayActivity.this.applyBackgroundMusic(name);
                        }
                    }
                });

                optionsMenuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PuzzlePlayActivity.this.showOptionsMenu();
                    }
                });

                // The pan-lock and home-menu handlers catch and log their own exceptions. The
                // options and edge-filter handlers do not.
                homeMenuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            PuzzlePlayActivity.this.showHomeMenu();
                        } catch (Exception ex) {
                            AppUtility.logException(ex);
                        }
                    }
                });

                panLockButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            PuzzlePlayActivity.this.togglePanLock();
                        } catch (Exception ex) {
                            AppUtility.logException(ex);
                        }
                    }
                });

                edgeFilterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PuzzlePlayActivity.this.toggleEdgeFilter();
                    }
                });

                // The callback always runs on the UI thread and receives either an Exception or a
                // Boolean. An exception finishes the activity. For true the loading view is
                // hidden, and a resumed game that is already complete goes straight to the
                // completion screen. Otherwise the background fades after 1200 ms, the tutorial is
                // scheduled 2000 ms out, the start is logged and ads are requested.
                buildPuzzlePieces(boardFrame, inventoryFrame, new ValueCallback() {
                    @Override
                    public void onValue(Object value) {
                        if (value instanceof Exception) {
                            AppUtility.logException((Exception) value);
                            finish();
                        } else {
                            Boolean res = (Boolean) value;
                            if (res) {
                                AppUtility.logInfo(PuzzlePlayActivity.class.getSimpleName(), "buildPuzzlePieces callback");

                                // Once pieces are loaded
                                PuzzlePlayActivity.this.hideLoading();
                                if (!restoreCompletedPuzzle()) {
                                    PuzzlePlayActivity.this.fadeBoardBackground(1200);
                                    PuzzlePlayActivity.this.scheduleTutorial(2000, false);
                                    PuzzlePlayActivity.this.logGameStart();
                                    // loadAds handles the banner or native slot, and
                                    // loadAdsIfNeeded preloads rewarded and interstitial ads.
                                    // maybeShowAds may later request the same preload a second
                                    // time.
                                    PuzzlePlayActivity.this.loadAds();
                                    PuzzlePlayActivity.this.loadAdsIfNeeded();
                                }
                            }
                        }
                    }
                });

            } catch (Exception e) {
                AppUtility.logException(e);
                finish();
            }

        } else {
            finish();
        }

    }

    /**
     * Moves piece creation onto a new thread so decoding and cutting the image do not block the
     * UI. An exception from loadPuzzlePieces is posted back to the UI thread as the callback
     * value, and the callback in buildUI then finishes the activity.
     */
    private void buildPuzzlePieces(final Rect boardFrame, final Rect inventoryFrame, final ValueCallback callback) {

        AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), "buildPuzzlePieces");
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    PuzzlePlayActivity.this.loadPuzzlePieces(boardFrame, inventoryFrame, callback);
                } catch (Exception e) {
                    if (callback != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onValue(e);
                            }
                        });
                    }
                }

            }
        }).start();

    }

    /**
     * Checks only resumed games (fromHistory) whose board reports itself as a completion
     * candidate. The result comes from onPuzzleCompleted, which is true only when the inventory is
     * empty. It uses a 1000 ms delay and updateStats false, so a finish recorded earlier is not
     * counted again.
     */
    private boolean restoreCompletedPuzzle() {
        if (boardView != null && pieceInventory != null && fromHistory) {
            if ((boardView.isCompletionCandidate())) {
                boolean completed = onPuzzleCompleted(1000, false);
                if (completed) {
                    logEvent("game_error", "puzzle_loaded", "loaded_already_completed");
                }
                return completed;
            }
        }
        return false;
    }

    /**
     * Runs on the worker thread and is timed with a performance trace that is stopped on every
     * return path. It decides between resuming and starting fresh by looking for saved state
     * files, builds the full piece set, and then either restores and reconciles the saved pieces
     * or hands every piece to the inventory. `loading` is checked after each long step so that
     * onDestroy, which clears it, makes the method return without touching released views.
     */
    private void loadPuzzlePieces(Rect boardFrame, Rect inventoryFrame, final ValueCallback sizeChangeCallback) {

        Trace trace = FirebasePerformance.startTrace("PuzzlePlayActivity->doBuildPuzzlePieces");

        // An empty metadata or image path is rejected by throwing. buildPuzzlePieces catches the
        // exception and reports it to the callback.
        if (metaDataPath.length() <= 0 || puzzleImagePath.length() <= 0) {
            IllegalArgumentException e = new IllegalArgumentException();
            trace.stop();
            throw e;
        }

        // A saved state of the inventory or the board means the puzzle is resumed from history
        if (pieceInventory.hasSavedStateFile() || boardView.hasStateFile()) {
            fromHistory = true;
        } else {
            fromHistory = false;
        }

        // A fresh start removes any leftover paused-list entry and internal state for this puzzle.
        if (!fromHistory) {
            deleteActiveHistory(false);
        }

        // Pieces restored from history are not rotated here
        ArrayList<PuzzlePiece> puzzlePieces = PuzzlePieceBuilder.buildPuzzlePiecesAtSize(
                this,
                metaDataPath,
                puzzleImagePath,
                boardFrame,
                inventoryFrame,
                true,
                fromHistory ? false : rotationEnabled);

        // Recorded before any restore, so the later checks compare against the full built set.
        pieceCount = puzzlePieces.size();
        if (!loading) {
            trace.stop();
            return;
        }
        if (fromHistory) {
            // Validates and, if needed, repairs the saved JSON of both components before they
            // restore from it.
            checkSavedPieces(puzzlePieces, boardFrame, rotationEnabled);// make sure pieces are valid.

            // Index 0 of each returned pair is summed into mCount, which decides whether anything
            // was restored. Index 1 is summed into pCount, which is compared with the built piece
            // count.
            int[] res = pieceInventory.restoreSavedPieces(puzzlePieces, this);
            if (!loading) {
                trace.stop();
                return;
            }

            int[] bRes = boardView.loadSavedPieces(puzzlePieces);
            final int mCount = res[0] + bRes[0];
            final int pCount = res[1] + bRes[1];
            if (!loading) {
                trace.stop();
                return;
            }

            // The message records the total, the combined count and each side's share. For
            // example, with 100 built pieces, 40 in the inventory and 57 on the board, it starts
            // as "100-97(i:40,b:57)".
            if (mCount >= 1) {
                // Reconcile the restored pieces with the freshly built set
                String msg = String.valueOf(pieceCount) + "-"
                        + pCount
                        + "(i:" + res[1] + ",b:" + bRes[1] + ")";
                // Too few pieces: every built piece that is neither on the board nor in the
                // inventory is inserted at the front of the inventory. With 3 such pieces, the
                // example message becomes "100-97(i:40,b:57)+3".
                if (pCount < pieceCount) {
                    int m = 0;
                    for (PuzzlePiece p : puzzlePieces) {
                        if (!boardView.containsDuplicate(p) && !pieceInventory.containsPiece(p)) {
                            m++;
                            pieceInventory.insertPiece(0, p, true, false);
                        }
                    }
                    msg += "+" + String.valueOf(m);
                    AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), "Inner pieces less than total " + msg);
                    logEvent("game_error", "loaded_less_pieces", msg);
                } else if (pCount > pieceCount) {
                    int m = pieceInventory.getVisibleItemsCount();
                    int r = 0;
                    if (m >= 0) {
                        for (int k = m - 1; k >= 0; k--) {
                            if (boardView.containsDuplicate((PuzzlePiece) pieceInventory.getAdapter().getPieces().get(k))) {
                                r++;
                                pieceInventory.getAdapter().removePieceAt(k, true);
                            }
                        }
                    }
                    msg += "-" + String.valueOf(r);
                    AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), "Inner pieces more than total " + msg);
                    logEvent("game_error", "loaded_more_pieces", msg);
                }

                if (!loading) {
                    trace.stop();
                    return;
                }
                // Posted to the UI thread because the callback hides the loading view and starts
                // UI work.
                if (sizeChangeCallback != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sizeChangeCallback.onValue(true);
                        }
                    });
                }
                trace.stop();
                return;
            } else {
                // No saved pieces were restored
                AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), "doBuildPuzzlePieces load from history request but no history found!");
                // Nothing usable was restored, so stale saved state and the paused entry are
                // deleted and the method falls through to a fresh build. fromHistory stays true
                // here.
                deleteActiveHistory(false);
            }
        }

        if (!loading) {
            trace.stop();
            return;
        }

        // Fresh game: the inventory receives all built pieces and the board starts with an empty
        // list.
        pieceInventory.createAdapter(puzzlePieces, this);
        boardView.setItems(new ArrayList<PuzzlePiece>()); //Empty board view
        if (sizeChangeCallback != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sizeChangeCallback.onValue(true);
                }
            });
        }

        trace.stop();
    }


    /**
     * Fetches up to 25 puzzles keyed by the current puzzle ID, for the next-puzzle list shown
     * after completion. Low-memory devices skip it. The list is shown at once only if the
     * completion content is already hidden; otherwise the onContentClose handler in showCompletion
     * shows it later.
     */
    private void loadPuzzleHistory() {

        // Low memory devices skip loading the next puzzle list
        if (AppUtility.isLowMemoryDevice()) {
            return;
        }

        PuzzleListDatabase.initInstance(this).loadPuzzlesAsync(puzzleId, 25, new ValueCallback() {
            @Override
            public void onValue(Object value) {

                if (value != null && value instanceof ArrayList) {
                    if (nextPuzzleView != null && completionView != null) {
                        try {
                            recentPuzzles = (ArrayList) value;
                            if (completionView.isContentHidden()) {
                                showNextPuzzleList(0);
                            }
                        } catch (Exception ex) {
                            AppUtility.logException(ex);
                        }

                    }
                }
            }
        });

    }

    /**
     * Clears the inventory's and board's saved state and removes this puzzle from the paused list,
     * passing runSync through. It does nothing unless both views still exist.
     */
    private void deleteActiveHistory(boolean runSync) {
        if (boardView != null) {
            if (pieceInventory != null) {
                AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), "deleteActiveHistory -> " + runSync);
                pieceInventory.clearSavedState(); // remove internal state as well
                boardView.deleteSavedState();// remove internal state as well

                PuzzleListDatabase.initInstance(this).removeFromPausedList(puzzleId, metaDataPath, rotationEnabled,
                        false, runSync);
            }
        }
    }

    /**
     * Writes the inventory state and then the board state, then records or removes the paused-list
     * entry. synchronized together with the savingHistory flag keeps two saves from running at
     * once. If neither component left a state file, the paused entry is deleted, but only for
     * immediate saves. Otherwise a progress percentage is computed and a StoreItem built from the
     * original puzzle JSON is stored.
     */
    private synchronized void saveActiveHistory(boolean immediate) {
        if (!savingHistory) {
            savingHistory = true;
            long startTime = new Date().getTime();
            AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), "saveActiveHistory -> start");
            if (boardView != null) {
                if (pieceInventory != null) {
                    pieceInventory.saveState();
                    boardView.saveCurrentState();
                    if (!boardView.hasStateFile() && !pieceInventory.hasSavedStateFile()) {
                        AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(),
                                "saveActiveHistory -> deleteActiveHistory -> NoSavedState");
                        if (immediate) {
                            deleteActiveHistory(true);
                        }
                    } else {
                        try {
                            // The sum of board items and inventory items, the same measure
                            // onSaveRequest and maybeShowAds use.
                            int remaining = boardView.getItemCount() + pieceInventory.getAllItemsCount();
                            int progress;
                            // Progress is clamped to 1 to 99 when the count is in range and 0
                            // otherwise. With 100 pieces and 40 remaining, (100 - 40 - 1) * 100 /
                            // 100 = 59. With 100 remaining, max(-1, 0) gives 0, which is raised to
                            // 1. With 1 remaining the result is 98. If more items remain than
                            // pieces were built, or pieceCount is 0, progress is 0.
                            if (pieceCount > 0 && remaining <= pieceCount) {
                                // percentage of finished pieces, kept between 1 and 99
                                progress = (int) (Math.max(pieceCount - remaining - 1, 0) * 100.0f / pieceCount);
                                if (progress > 99) {
                                    progress = 99;
                                }
                                if (progress < 1) {
                                    progress = 1;
                                }
                            } else {
                                progress = 0;
                            }
                            // A null item means no paused entry could be built. As with missing
                            // state files, the existing entry is deleted only for immediate saves.
                            StoreItem item = StoreItem.fromGameState(puzzleItemJson, true, rotationEnabled,
                                    metaDataPath, progress);
                            if (item != null) {
                                PuzzleListDatabase.initInstance(this).addToPausedList(item, immediate);
                            } else {
                                AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(),
                                        "saveActiveHistory -> deleteActiveHistory -> NoPuzzleListSectionItem");
                                if (immediate) {
                                    deleteActiveHistory(true);
                                }
                            }
                        } catch (Exception ex) {
                            AppUtility.logException(ex);
                        }
                    }
                }
            }
            AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(),
                    "saveActiveHistory -> " + String.valueOf(new Date().getTime() - startTime));
            // Cleared after the work so the next save request can start.
            savingHistory = false;
        }
    }

    /**
     * Runs saveActiveHistory on a new thread so the file writes stay off the UI thread. The flag
     * test here only avoids starting a thread while a save is already running, and the
     * synchronized method checks the flag again. The logged duration covers starting the thread,
     * not the save itself.
     */
    private void saveActiveHistoryAsync(final boolean immediate) {
        if (!savingHistory) {
            long startTime = new Date().getTime();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        PuzzlePlayActivity.this.saveActiveHistory(immediate);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(),
                    "saveActiveHistoryAsync -> " + String.valueOf(new Date().getTime() - startTime));
        }
    }

    /**
     * Reacts to count changes from the inventory adapter. When b is 0 and a is positive, one check
     * runs a second later: if the inventory shows nothing but still has hidden pieces, the filters
     * are relaxed step by step so the player is not left with an empty strip. When both counts are
     * 0, the empty-inventory check is scheduled instead.
     */
    private void onInventoryCountChanged(int b, int a) {

        if (b == 0 && a > 0 && !inventoryCheckPending) {

            AppUtility.logInfo(PuzzlePlayActivity.class.getSimpleName(), "onInventoryItemCountChanged "
                    + b + " - " + a);

            inventoryCheckPending = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (PuzzlePlayActivity.this.pieceInventory != null) {
                        //Inventory is now empty
                        if (PuzzlePlayActivity.this.pieceInventory.getVisibleItemsCount() == 0) {
                            //But we have hidden items
                            if (PuzzlePlayActivity.this.pieceInventory.getHiddenItemsCount() > 0) {

                                // The zoom or edge filter is switched off first. The second
                                // argument is true when no edge pieces remain, and the button icon
                                // is updated to match.
                                if (PuzzlePlayActivity.this.pieceInventory.isZoomFilterActive()) {
                                    PuzzlePlayActivity.this.pieceInventory.setManualFilter(false, PuzzlePlayActivity.this.pieceInventory.getEdgeItemsCount() == 0);
                                    //If we have edge items left then show the half edge filter button
                                    if (PuzzlePlayActivity.this.pieceInventory.getEdgeItemsCount() == 0) {
                                        PuzzlePlayActivity.this.edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_white_48dp);
                                    } else {
                                        PuzzlePlayActivity.this.edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_half_edge_white_48dp);
                                    }
                                }

                                // Only if the inventory is still empty after that is the area
                                // filter removed, by passing null.
                                if (PuzzlePlayActivity.this.pieceInventory.hasBoundingBoxFilter()) {
                                    if (PuzzlePlayActivity.this.pieceInventory.getVisibleItemsCount() == 0 &&
                                            PuzzlePlayActivity.this.pieceInventory.getHiddenItemsCount() > 0) {
                                        //still no items
                                        PuzzlePlayActivity.this.pieceInventory.setBoundingBoxInventoryFilter(null);
                                    }
                                }
                            }
                        }
                    }
                    // Cleared whether or not any filter changed, so the next count change can
                    // schedule a new check.
                    PuzzlePlayActivity.this.inventoryCheckPending = false;
                }
            }, 1000);
        } else if (b == 0 && a == 0) {
            scheduleEmptyInventoryCheck(1000);
        }

    }

    /**
     * Schedules one delayed check, and only when the inventory currently holds no items at all.
     * After the delay the count is read again. If it is still zero, the board highlights its loose
     * pieces to show where play continues.
     */
    private void scheduleEmptyInventoryCheck(long delay) {
        if (pieceInventory != null) {
            if (pieceInventory.getAllItemsCount() == 0) {
                if (!emptyInventoryCheckPending) {
                    emptyInventoryCheckPending = true;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (pieceInventory != null) {
                                    if (pieceInventory.getAllItemsCount() == 0) {
                                        //Highlight board pieces
                                        boardView.highlightLoosePieces();
                                    }
                                }
                                emptyInventoryCheckPending = false;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, delay);
                }
            }
        }
    }

    /**
     * Called when a zoom gesture ends. It resets the pan-lock button to the locked drawable at
     * most once per second, compared against lastLockIconTime.
     */
    private void onZoomTouched() {
        if (panLockButton != null) {

            long time = new Date().getTime();
            if ((time - lastLockIconTime) > 1000) {
                lastLockIconTime = new Date().getTime();
                panLockButton.setImageDrawableResource(R.drawable.ic_lock_screen_white_48dp);
            }

        }
    }

    /**
     * Always passes the new scale and offset to the drag container. With magic zoom on and the
     * state changed, the inventory filter is updated only when the move exceeds a pixel threshold
     * or the scale changes by more than 0.15. Such an update also waits for a throttle window
     * unless `change` is true. The preview box follows every changed event, whether or not the
     * filter was updated.
     */
    private void onZoomChanged(float s, int x, int y, boolean change) {

        dragContainer.updateZoom(s, x, y);
        if (magicZoomOn && (zoomScale != s || offsetX != x || offsetY != y)) {

            float s1 = Math.abs(zoomScale - s);
            float x1 = Math.abs(offsetX - x);
            float y1 = Math.abs(offsetY - y);

            // pixel threshold, larger on Android 7.x
            if (zoomThresholdPx == 0) {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                    zoomThresholdPx = AppUtility.dpToPx(this, 10);
                } else {
                    zoomThresholdPx = AppUtility.dpToPx(this, 5);
                }
            }

            // throttle time in milliseconds
            if (zoomThrottleMs == 0) {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                    zoomThrottleMs = 1500;
                } else {
                    zoomThrottleMs = 500;
                }
            }

            // Measured against the last accepted state, not the previous event, so slow pans add
            // up. With a 15 px threshold, three 6 px moves pass on the third event.
            if (x1 > zoomThresholdPx || y1 > zoomThresholdPx || s1 > 0.15) {

                AppUtility.logInfo(PuzzlePlayActivity.class.getSimpleName(),
                        "onZoomableLayoutScaleChanged -> " + s + " " + x + " " + y + " " + change);


                long despatchStartTime = new Date().getTime();

                // A true `change` argument bypasses the throttle window and forces the filter
                // update.
                if ((despatchStartTime - lastFilterUpdate) > zoomThrottleMs || change) {

                    lastFilterUpdate = despatchStartTime;
                    zoomScale = s;
                    offsetX = x;
                    offsetY = y;
                    if (pieceInventory != null) {
                        // A zero scale is skipped because the box below divides the layout size by
                        // it.
                        if (s != 0f) {

                            if (pieceInventory.isZoomFilterActive()) {
                                edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_edge_white_48dp);
                            } else {
                                edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_white_48dp);
                            }

                            // The visible area in board coordinates. For example, a 1080 by 1920
                            // layout at scale 2 with offset (100, 200) gives the box (100, 200,
                            // 640, 1160).
                            Rect boundingBox = new Rect();
                            boundingBox.set(x, y,
                                    (int) (x + (float) zoomableLayout.getWidth() / s),
                                    (int) (y + (float) zoomableLayout.getHeight() / s));

                            pieceInventory.setBoundingBoxInventoryFilter(boundingBox);

                            // Using zoom counts as having seen the zoom tutorial, except in
                            // templated puzzles.
                            if (!templatedPuzzle) {
                                SettingManager.getInstance(this).putValue("isGameZoomOnlyTutorialSeen", "true");
                            }
                            // If the new filter leaves the inventory empty, loose board pieces are
                            // highlighted after 500 ms.
                            scheduleEmptyInventoryCheck(500);
                        }
                    }

                    lastFilterUpdate = despatchStartTime;
                } else {
                    AppUtility.logInfo(PuzzlePlayActivity.class.getSimpleName(),
                            "Skipped BoundingBoxFilter!!");
                }
            }

            if (previewWindow != null) {
                Rect boundingBox = buildZoomRect(x, y, s);
                previewWindow.setZoomBoundingBox(boundingBox);
            }

        }
    }

    /**
     * Handles save requests from the board and from lifecycle code. Nothing is saved while
     * loading, after completion, or when at most one item is left. The save is also skipped when
     * the inventory is empty and the board still holds an unlocked piece. Any request that passes
     * the item-count test also gives maybeShowAds a chance to preload ads. `delete` becomes the
     * immediate flag of the save.
     */
    private void onSaveRequest(boolean delete) {

        if (boardView != null && pieceInventory != null) {
            if (!loading && !puzzleCompleted) {
                if ((boardView.getItemCount() + pieceInventory.getAllItemsCount() > 1)) {

                    AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), "onPuzzleBoardViewSaveRequest -> " + delete);
                    if (boardView.getItemCount() > 0 && pieceInventory.getAllItemsCount() == 0
                            && boardView.hasUnlockedPiece()) {
                        AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(),
                                "saving_state -> hasUnlockedItem -> " + String.valueOf(boardView.getItemCount()));
                    } else {
                        saveActiveHistoryAsync(delete);
                    }
                    maybeShowAds();
                } else if (delete) {
                    AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), "onPuzzleBoardViewSaveRequest -> used to deleteActiveHistory!");
                }
            }
        }
    }

    /**
     * Confirms completion by requiring an empty inventory. It then resets zoom, hides the preview,
     * pauses the board and shows the completion view, and returns true. If any completion view is
     * missing it returns true without showing anything. With items left it returns false and only
     * gives maybeShowAds a chance.
     */
    private boolean onPuzzleCompleted(long delay, boolean updateStats) {

        boolean done = false;

        if (pieceInventory.getAllItemsCount() == 0) {

            AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), "onPuzzleBoardViewCompleted");
            if (zoomableLayout != null) {
                zoomableLayout.reset();
            }
            if (previewWindow != null) {
                previewWindow.hide();
            }

            if (completionView == null || boardView == null || completionHolder == null || nextPuzzleView == null) {
                return true;
            }

            //sanity checks
            try {
                if (pieceInventory != null) {

                    int a = boardView.getItemCount();
                    int ai = boardView.getItemInnerCount();
                    int b = pieceInventory.getAllItemsCount();
                    int bi = pieceInventory.getAllInnerItemsCount();

                    String msg = " b:" + ai + "->" + a +
                            " i:" + bi + "->" + b +
                            " t:" + pieceCount;

                    AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), msg);
                    // Inner counts on both sides should add up to the built piece count. The
                    // mismatchReported flag on the drag container makes the report go out at most
                    // once.
                    if ((ai + bi) != pieceCount) {
                        if (!dragContainer.mismatchReported) {
                            dragContainer.mismatchReported = true;
                            logEvent("game_error", "completed_mismatch", "mismatch" + msg);
                            AppUtility.logError(PuzzlePlayActivity.class.getSimpleName(),
                                    msg, new Exception("PuzzlePlayActivity -> onPuzzleBoardViewCompleted"));
                        }
                    }
                }

            } catch (Exception ex) {
                AppUtility.logException(ex);
            }

            // A finished board is expected to hold one merged item. More than one is logged with
            // the device model and the piece count.
            if (boardView.getItemCount() > 1) {
                AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), "onPuzzleBoardViewCompleted - > hasMoreThanOnePiece -> " + String.valueOf(boardView.getItemCount()));
                logEvent("game_error", "completed_more_pieces", "cnt: " + String.valueOf(boardView.getItemCount())
                        + " " + AppUtility.getModel() + " t:" + pieceCount);
            }

            boardView.pauseGame();

            Bitmap puzzleBm = null;
            // The completion view receives the image of the single remaining piece, but only when
            // the board holds exactly one piece and its bitmap is present and not recycled.
            // Otherwise it receives null.
            if (boardView.getItemCount() == 1) {
                PuzzlePiece p = boardView.getPieceAt(0);
                if (p != null && p.getBitmap() != null && !p.getBitmap().isRecycled()) {
                    puzzleBm = p.getBitmap();
                }
            }

            if (completionView != null) {
                showCompletion(delay, updateStats, puzzleBm);
            }

            done = true;

        } else {
            AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), "onPuzzleBoardViewCompleted -> itemsLeftInInventory -> " +
                    String.valueOf(pieceInventory.getAllItemsCount()));

            maybeShowAds();
        }

        return done;
    }

    /**
     * Saves or clears progress first, while the board and inventory are still referenced. It then
     * clears `loading`, which makes a running background load return. Views, dialogs, ads and
     * pending handler work are released, and the main fields are nulled so late callbacks fall
     * through their null checks. Finally a settings flush is scheduled if the settings store
     * exists.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), "onDestroy");
        saveProgressOnExit();
        // For a completed puzzle the completion view reports reward-video use and is told the
        // screen is leaving. An unfinished templated puzzle is logged as skipped.
        if (puzzleCompleted) {

            if (completionView != null) {
                completionView.reportRewardVideoUsage("onDestroy");
                completionView.onLeave("destroy");
            }
        } else {
            if (templatedPuzzle) {
                logEvent("templated_game_skipped", "onDestroy", "PuzzleNotCompleted");
            }
        }

        // Cleared before the views are released, so the worker loader's next `loading` check
        // returns instead of using disposed components.
        loading = false;
        puzzleCompleted = false;

        if (dragContainer != null) {
            dragContainer.reset();
        }

        if (previewWindow != null) {
            previewWindow.clearImage();
        }

        if (boardView != null) {
            boardView.dispose();
        }
        if (pieceInventory != null) {
            pieceInventory.disposeAdapter();
        }

        if (musicSoundDialog != null) {
            musicSoundDialog.dismissWindow();
        }

        if (backgroundDialog != null) {
            backgroundDialog.dismissWindow();
        }

        if (nextPuzzleView != null) {
            nextPuzzleView.cancelPending();
        }

        if (completionView != null) {
            completionView.resetState();
        }
        if (adManager != null) {
            adManager.releaseBanners();
            adManager = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        previewWindow = null;
        boardView = null;
        pieceInventory = null;
        musicSoundDialog = null;
        backgroundDialog = null;
        completionView = null;
        nextPuzzleView = null;
        recentPuzzles = null;

        if (SettingManager.isInitialized()) {
            SettingManager.getInstance(this).scheduleFlush();
        }

    }

    /**
     * For an unfinished game with pieces on the board and more than one item in total, it checks
     * that a paused entry exists. If none exists and the board or inventory changed, it requests
     * an immediate save, checks again, and logs an error event if the entry is still missing. For
     * a completed game, a paused entry that is still present is deleted synchronously. Exceptions
     * are printed.
     */
    private void saveProgressOnExit() {
        try {
            if (boardView != null && pieceInventory != null && !loading && !puzzleCompleted) {
                // Continues only when the board holds at least one item and board plus inventory
                // hold at least two.
                if (!(boardView.getItemCount() <= 0 || (boardView.getItemCount() + pieceInventory.getAllItemsCount() <= 1))) {

                    if (PuzzleListDatabase.initInstance(this).isPuzzlePaused(puzzleId, metaDataPath, rotationEnabled)) {
                        AppUtility.logInfo(PuzzlePlayActivity.class.getSimpleName(), "We are good! game progress is saved!");
                    } else {
                        AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), "Progress is NOT saved!" +
                                " b: " + boardView.getItemCount() + ", " + boardView.isModified() +
                                " i: " + pieceInventory.getAllItemsCount() + ", " + pieceInventory.isStateDirty());

                        if (boardView.isModified() || pieceInventory.isStateDirty()) {
                            onSaveRequest(true);
                        }

                        if (PuzzleListDatabase.initInstance(this).isPuzzlePaused(puzzleId, metaDataPath, rotationEnabled)) {
                            AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), "Progress data is NOW available");
                        } else {
                            AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), "Progress data is NOT available");
                            String stateStr = "Progress is NOT saved!" + " b: " + boardView.getItemCount() + ", " + boardView.isModified() +
                                    " i: " + pieceInventory.getAllItemsCount() + ", " + pieceInventory.isStateDirty();

                            logEvent("game_error", "doEndGameSanityChecks", stateStr);
                            AppUtility.logError(PuzzlePlayActivity.class.getSimpleName(), stateStr,
                                    new Exception("PuzzlePlayActivity -> doEndGameSanityChecks"));

                        }

                        AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), "Progress is NOT saved!" +
                                " b: " + boardView.getItemCount() + ", " + boardView.isModified() +
                                " i: " + pieceInventory.getAllItemsCount() + ", " + pieceInventory.isStateDirty());
                    }
                }
            } else {
                if (boardView != null && pieceInventory != null && !loading && puzzleCompleted) {
                    if (PuzzleListDatabase.initInstance(this).isPuzzlePaused(puzzleId, metaDataPath, rotationEnabled)) {
                        AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), "Progress data is still available for a completed puzzle!");
                        deleteActiveHistory(true);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // -- APP LIFECYCLE ----------------------------------------------

    @Override
    public void onPause() {
        // Pauses the board and requests an immediate save each time the screen goes into the
        // background, then pauses ads. Exceptions are logged, so a failed save does not interrupt
        // the pause.
        try {
            super.onPause();
            AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), "onPause");
            if (boardView != null) {
                boardView.pauseGame();
                onSaveRequest(true);
            }

            if (adManager != null) {
                adManager.onPause();
            }

        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored while loading. With the home menu present, the exit dialog is
        // shown unless a piece is being dragged. Without the menu, the default back behaviour
        // runs.
        if (!loading) {
            if (homeMenuFragment != null) {
                if (dragContainer != null && dragContainer.isDragging()) {
                    AppUtility.logInfo(PuzzlePlayActivity.class.getSimpleName(), "no back button while dragging.");
                } else {
                    homeMenuFragment.showExitDialog(true, true);
                    AppUtility.logInfo(PuzzlePlayActivity.class.getSimpleName(), "onBackPressed 1");
                }
            } else {
                super.onBackPressed();
                AppUtility.logInfo(PuzzlePlayActivity.class.getSimpleName(), "onBackPressed 2");
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), "onStop");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), "onRestart");
    }

    @Override
    protected void onResume() {
        // Restarts the board and resumes ads. maybeShowAds is called again because the item count
        // may already be at or below its threshold.
        super.onResume();

        AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), "onResume 1");

        if (boardView != null) {
            boardView.startGame();
            AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), "onResume 2");
        }

        if (adManager != null) {
            adManager.onResume();
            AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), "onResume 3");
            maybeShowAds();
            AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), "onResume 4");
        }
    }

    /**
     * Preloads rewarded and interstitial ads once, when board plus inventory items drop to 15 or
     * fewer. In a 100-piece game that is near the end. adsRequested keeps later calls from
     * repeating the request.
     */
    private void maybeShowAds() {
        try {
            if (!adsRequested) {
                if (boardView != null && pieceInventory != null) {
                    if ((boardView.getItemCount() + pieceInventory.getAllItemsCount() <= 15)) {
                        adsRequested = true;
                        loadAdsIfNeeded();
                    }
                }
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Starts both full-screen ad preloads with no listener.
     */
    private void loadAdsIfNeeded() {
        if (adManager != null) {
            // Rewarded
            adManager.loadRewarded(this, null);
            // Interstitial
            adManager.loadInterstitial(this, null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores only the completed flag, and only when it is true. onCreate reads it to send a
        // recreated, already finished game back home.
        super.onSaveInstanceState(outState);
        AppUtility.logInfo(PuzzlePlayActivity.class.getSimpleName(), "onSaveInstanceState");
        if (puzzleCompleted) {
            AppUtility.logInfo(PuzzlePlayActivity.class.getSimpleName(), "PuzzleCompletedSavedState -> true");
            outState.putBoolean("PuzzleCompletedSavedState", true);
        }

    }

    // -- AD LOADER & HANDLERS -------------------------------------------

    private void loadAds() {
        try {

            // No side ad is requested while the puzzle database reports a pending sync.
            boolean pendingSync = PuzzleListDatabase.initInstance(this).hasPendingSync();
            if (!pendingSync) {
                if (adManager != null) {

                    // A banner is preferred over a native ad. The unit IDs come from settings. The
                    // banner is placed according to the inventory side unless the waterfall
                    // setting is on.
                    if (adManager.canShowBanner()) {
                        bannerAdHolder.setVisibility(View.VISIBLE);
                        nativeAdHolder.setVisibility(View.GONE);

                        String bannerId = SettingManager.getInstance(this).getString("adMobBannerAdUnitId", "ca-app-pub-0000000000000000/0000000000");
                        boolean useWaterfall = SettingManager.getInstance(this).getBoolean("useOwnBannerWaterfall", false);
                        if (!useWaterfall) {
                            adManager.loadBannerForSide(this, bannerAdHolder, leftHandedUi, bannerId);
                        } else {
                            adManager.loadBannerAd(this, bannerAdHolder);
                        }

                    } else if (adManager.canShowNative()) {
                        bannerAdHolder.setVisibility(View.GONE);
                        nativeAdHolder.setVisibility(View.VISIBLE);

                        String nativeId = SettingManager.getInstance(this).getString("adMobNativeAdUnitId", "ca-app-pub-0000000000000000/1111111111");
                        adManager.loadNativeAdForSide(this, nativeAdHolder, leftHandedUi, nativeId);
                    }

                }
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    // -- END AD LOADER & HANDLERS -------------------------------------------


    // -- UI RESPONSES -------------------------------------------------------

    private void onRotationHintRequest(final int m) {

        try {
            if (rotationEnabled && tutorialView != null) {

                int rCounter = SettingManager.getInstance(this).getInt("extraRotatingHintCounter", 0);
                rCounter++;

                SettingManager.getInstance(this).putValue("extraRotatingHintCounter", String.valueOf(rCounter));

                if (rCounter <= 3) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (boardView != null && tutorialView != null) {
                                AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), "onRotationHintRequest");

                                tutorialView.setTouchPassThrough(true);
                                tutorialView.setPuzzleAreaFrame(boardView.getPuzzleTargetArea());
                                tutorialView.showTapToRotate(new PuzzleTutorialView.TutorialListener() {
                                    @Override
                                    public void onComplete() {

                                    }

                                    @Override
                                    public void onSkip() {

                                    }
                                });
                            }
                        }
                    }, 10L);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Decides whether a wrong placement should show a hint and returns true only if one was shown.
     * Templated puzzles, disabled hints and an unset hint setting return false, and the last also
     * disables hints for the session. Early users who have not yet seen the edge-filter hint get
     * that first. After that nothing is offered below 5 matches. New users get the ghost-image
     * hint once, then the location hint. Others get the location hint at a threshold that rises
     * with each hint used.
     */
    private boolean shouldShowBoardHint(PuzzlePiece p, int matchCount, int correctCount, boolean dragged) {

        if (hintsDisabled) {
            return false;
        }

        if (templatedPuzzle) {
            return false;
        }

        boolean allow = SettingManager.getInstance(this).getBoolean("allowBoardExtraHints", false);
        boolean hintShown = false;

        if (allow) {

            int appUsage = SettingManager.getInstance(this).getInt("appUsageCounter", 0);
            boolean shownEdgeFilter = SettingManager.getInstance(this).getBoolean("isEdgeFilterHintSeen", false);
            boolean tutorialEdgeFilterSeen = SettingManager.getInstance(this).getBoolean("gameEdgeFilterTutorialSeen", false);
            boolean presentedEdgeFilterHint = (shownEdgeFilter || tutorialEdgeFilterSeen);
            boolean ghostBGHint = SettingManager.getInstance(this).getBoolean("inGameBackgroundPreviewSeen", false);

            int hintCount = SettingManager.getInstance(this).getInt("availablePieceLocationHints", 0);

            // Applies only while the stored app usage count is 2 or less and neither the
            // edge-filter hint nor its tutorial has been seen.
            if (!presentedEdgeFilterHint && appUsage <= 2) {
                hintShown = showEdgeFilterHint(500);
            } else {
                int cnt1 = 10;
                int cnt2 = 15;

                // From the tenth app use on, the base threshold for experienced players rises from
                // 15 to 20, which already equals the cap.
                if (appUsage >= 10) {
                    cnt2 = 20;
                }

                if ((matchCount >= 5)) {

                    if (appUsage <= 2) {
                        if (!ghostBGHint && !ghostHintShown) {
                            hintShown = showGhostImageHint(500);
                        } else if (matchCount >= clampValue(cnt1, pieceLocationHintsShown, 15)) {
                            if (hintCount > 0) {
                                hintShown = showPieceLocationHint(p, hintCount);
                            } else {
                                logEvent("PieceLocationHint1", "noHint", "noHint");
                                hintsDisabled = true;
                            }
                        }
                    } else if (matchCount >= clampValue(cnt2, pieceLocationHintsShown, 20)) {
                        if (hintCount > 0) {
                            hintShown = showPieceLocationHint(p, hintCount);
                        } else {
                            logEvent("PieceLocationHint1", "noHint", "noHint");
                            hintsDisabled = true;
                        }
                    }
                }
            }
        } else {
            hintsDisabled = true;
        }

        return hintShown;
    }

    /**
     * Returns base + (inc - 1) * 5, capped at max. Because inc starts at 0, the first value is 5
     * below base: clampValue(15, 0, 20) = 10 and clampValue(15, 3, 20) = min(25, 20) = 20.
     */
    private int clampValue(int base, int inc, int max) {
        int v = base + ((inc - 1) * 5);
        return Math.min(v, max);
    }

    /**
     * Offers to move the given piece to its correct place and returns true once the dialog is
     * shown. It returns false when the puzzle is templated, the board is gone, the piece is null
     * or the player turned the dialog off. The "ask again" setting is written on every answer. A
     * positive answer dismisses the dialog and then places the piece with a 200 ms animation. Only
     * when the placement reports true are the stored hint count decreased and the session counter
     * increased. Any other answer disables hints for the session.
     */
    private boolean showPieceLocationHint(final PuzzlePiece piece, final int hintCount) {
        try {
            if (!templatedPuzzle && boardView != null) {
                boolean allowPieceLocationHint = SettingManager.getInstance(this).getBoolean("showPieceLocationHintDialog", true);
                if (piece != null && allowPieceLocationHint) {
                    pieceLocationHintDialog = new PieceLocationHintDialog(this, super.isLoaded(), new PieceLocationHintDialog.HintListener() {
                        @Override
                        public void onResponse(String action, boolean noAskAgain) {
                            if (pieceLocationHintDialog != null) {

                                if (noAskAgain) {
                                    PuzzlePlayActivity.this.logEvent("PieceLocationHint1", "Never", "Never");
                                }

                                SettingManager.getInstance(PuzzlePlayActivity.this).putValue(
                                        "showPieceLocationHintDialog", String.valueOf(!noAskAgain));

                                if (action.equalsIgnoreCase("Positive")) {

                                    if (boardView != null) {
                                        pieceLocationHintDialog.dismissWithCallback(new ValueCallback() {
                                            @Override
                                            public void onValue(Object value) {

                                                boardView.placePieceInCorrectPlace(piece, 200, true, new ValueCallback() {
                                                    @Override
                                                    public void onValue(Object value) {
                                                        boolean shown = (Boolean) value;
                                                        if (shown) {
                                                            // Writes the count captured when the dialog opened
                                                            // minus one. With 3 hints available, 2 is stored.
                                                            SettingManager.getInstance(PuzzlePlayActivity.this).putValue(
                                                                    "availablePieceLocationHints", String.valueOf(hintCount - 1));
                                                            pieceLocationHintsShown++;
                                                            AppUtility.logInfo(PuzzlePlayActivity.class.getSimpleName(), "showPieceLocationHint");

                                                            PuzzlePlayActivity.this.logEvent("PieceLocationHint1", "ShowHint", "ShowHint");
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    }

                                } else {
                                    PuzzlePlayActivity.this.logEvent("PieceLocationHint1", "SkipHint", "SkipHint");
                                    hintsDisabled = true;
                                    pieceLocationHintDialog.dismiss();
                                }

                            }
                        }

                        @Override
                        public void onDismissed() {

                        }
                    });

                    pieceLocationHintDialog.showHintsLeft(hintCount);
                    pieceLocationHintDialog.show();
                    return true;
                }
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
        return false;
    }

    @Override
    public void showMessageDialog(final String msg1, final String msg2, final ValueCallback callback) {
        if (isMainThread()) {
            showDialog(msg1, msg2, callback);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDialog(msg1, msg2, callback);
                }
            });
        }
    }

    /**
     * Shows a single-button confirmation with the question text and an optional footer. onResponse
     * dismisses the dialog while the confirmDialog field is set, and calls the callback directly
     * only when it is null. onDismissed also calls the callback.
     */
    private void showDialog(final String msg1, final String msg2, final ValueCallback callback) {

        confirmDialog = new ConfirmationDialog(this, super.isLoaded(), new ConfirmationDialog.ResponseListener() {
            @Override
            public void onResponse(String action) {
                if (confirmDialog != null) {
                    confirmDialog.dismiss();
                } else if (callback != null) {
                    callback.onValue(true);
                }
            }

            @Override
            public void onDismissed() {
                if (callback != null) {
                    callback.onValue(true);
                }
            }
        });

        confirmDialog.setContent(
                -1, -1, -1, R.string.ok_with_space,
                R.drawable.ic_check_gold_48dp, -1, -1, -1, -1);

        confirmDialog.setQuestionText(msg1);
        confirmDialog.hideNegativeButtons();
        confirmDialog.hideNeutralButtons();
        if (msg2 != null && !msg2.isEmpty()) {
            confirmDialog.setFooterText(msg2);
        }
        confirmDialog.show();

    }

    private boolean isPanLocked() {
        // Reports unlocked when the zoomable layout does not exist.
        return zoomableLayout != null ?
                zoomableLayout.getPanLockState()
                : false;
    }

    private void setPanLockState(boolean lock) {
        if (zoomableLayout != null) {
            zoomableLayout.setPanLockState(lock);
        }
    }

    /**
     * Unlocking is immediate. Locking happens at once when the tutorial overlay is visible or
     * confirmations are turned off; otherwise a confirmation dialog is shown. That dialog is
     * created on first use and reused. A positive answer locks the board and stores whether to ask
     * again, and every answer dismisses the dialog. Any use of the button counts the board-lock
     * tutorial as seen, except in templated puzzles.
     */
    private void togglePanLock() {

        if (!isPanLocked()) {
            if (tutorialView == null || tutorialView.getVisibility() != View.VISIBLE) {
                boolean showConfirmation = SettingManager.getInstance(this).getBoolean("showPanLockConfirmation", true);

                if (!showConfirmation) {
                    trackEvent(50, "button_click");
                    setPanLockState(true);
                    panLockButton.setImageDrawableResource(R.drawable.ic_lock_screen_white_48dp);
                    showToastResDuration(R.string.board_panning_lock_enabled, 2500L);
                } else {

                    if (panLockDialog == null) {
                        panLockDialog = new PanLockDialog(this, super.isLoaded(), new PanLockDialog.PanLockListener() {
                            @Override
                            public void onResponse(String action, boolean noAskAgain) {
                                if (panLockDialog != null) {
                                    if (action.equalsIgnoreCase("Positive")) {
                                        setPanLockState(true);
                                        panLockButton.setImageDrawableResource(R.drawable.ic_lock_screen_white_48dp);
                                        showToastResDuration(R.string.board_panning_lock_enabled, 2500L);

                                        SettingManager.getInstance(PuzzlePlayActivity.this)
                                                .putValue("showPanLockConfirmation", String.valueOf(!noAskAgain));
                                    }
                                    panLockDialog.dismiss();
                                }
                            }

                            @Override
                            public void onDismissed() {

                            }
                        });
                    }

                    panLockDialog.show();
                }
            } else {
                trackEvent(50, "button_click");
                setPanLockState(true);
                panLockButton.setImageDrawableResource(R.drawable.ic_lock_screen_white_48dp);
                showToastResDuration(R.string.board_panning_lock_enabled, 2500L);
            }

        } else {
            setPanLockState(false);
            trackEvent(50, "button_click");
            panLockButton.setImageDrawableResource(R.drawable.ic_unlock_screen_white_48dp);
            showToastResDuration(R.string.board_panning_lock_disabled, 2500L);
        }

        if (!templatedPuzzle) {
            SettingManager.getInstance(this).putValue("gameBoardLockTutorialSeen", "true");
        }
    }

    /**
     * Builds the inventory frame from the inset array. The edges are index 4 and index 5 for left
     * and top, index 0 plus 3 for the right and index 1 plus 6 for the bottom. A small inset is
     * subtracted on every side only when index 4 or 5 is positive.
     */
    private Rect buildInventoryBounds(int[] rect) {

        int widthInsetPx = 0;
        int heightInsetPx = 0;

        if (rect[4] > 0 || rect[5] > 0) {
            // The height inset is 2 dp, and the width inset is scaled by index 0 over index 1. For
            // example, with 1080 and 1920 and 2 dp equal to 6 px, the width inset is round(0.5625
            // * 6) = 3.
            float vRatio = (float) rect[0] / (float) rect[1];
            heightInsetPx = AppUtility.dpToPx(this, 2);
            widthInsetPx = Math.round((float) (vRatio * (float) heightInsetPx));
        }

        Rect frame = new Rect();
        frame.left = rect[4] + widthInsetPx;
        frame.top = rect[5] + heightInsetPx;
        frame.right = rect[0] + rect[3] - widthInsetPx;
        frame.bottom = rect[1] + rect[6] - heightInsetPx;

        return frame;

    }

    /**
     * Converts a zoom offset and scale into the visible board rectangle, rounding to whole pixels.
     * For example, offset (50, 80), scale 4 and a 1000 by 2000 layout give (50, 80, 300, 580). An
     * exception returns the empty rectangle it started with.
     */
    private Rect buildZoomRect(int x, int y, float scale) {

        Rect bounds = new Rect();
        try {
            int left = x;
            int right = Math.round((float) x + ((float) zoomableLayout.getWidth() / scale));
            int top = y;
            int bottom = Math.round((float) y + ((float) zoomableLayout.getHeight() / scale));
            bounds.set(left, top, right, bottom);
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
        return bounds;
    }

    /**
     * Anchored at the origin. The width is index 0 + 3 + 4 and the height is index 1 + 5 + 6 of
     * the same array. For example, 1000, 40 and 60 across give a right edge of 1100.
     */
    private Rect buildBoardBounds(int[] rect) {
        Rect frame = new Rect();
        frame.left = 0;
        frame.top = 0;
        frame.right = rect[0] + rect[3] + rect[4];
        frame.bottom = rect[1] + rect[5] + rect[6];
        return frame;
    }

    /**
     * Unchecks the preview entry in the options menu before toggling, so the menu matches the
     * window after the close button hides it.
     */
    private void showPreviewFromMenu() {

        if (optionsMenuFragment != null) {
            optionsMenuFragment.disablePreviewImage();
        }
        togglePreviewImage();

    }

    /**
     * Mystery puzzles refuse the preview, uncheck the menu entry and show a toast. Otherwise a
     * hidden window is shown with a scaled image, the zoom box from the last accepted zoom state
     * and a size selector dialog; a visible window is hidden. Exceptions are printed.
     */
    private void togglePreviewImage() {
        try {

            if (mysteryPuzzle) {
                if (optionsMenuFragment != null) {
                    optionsMenuFragment.disablePreviewImage();
                }

                showToastResource(R.string.option_unavailable_in_mystery_puzzle);
                return;
            }

            if (boardView != null && previewWindow != null) {

                if (previewWindow.getVisibility() == View.GONE) {

                    int[] gBounds = boardView.getScaledSize(5);
                    // The saved size is treated as a percentage. For example, a saved 50 gives a
                    // scale factor of 100 / 50 = 2.0, and the size dialog below recomputes it the
                    // same way.
                    float sizeScale = 100f / ImageSizeSelectorDialog.getSavedSizeScale(this);
                    // The preview bitmap is built only once and kept while the window exists. The
                    // sample factor is 3 when more than 256 is reported available and 4 otherwise.
                    if (!previewWindow.isImageLoaded()) {
                        int sampleFactor = 4;
                        if (AppUtility.isMemoryAvailableMoreThan(256)) {
                            sampleFactor = 3;
                        } else {
                            if (AppUtility.isLowMemoryDevice()) {
                                sampleFactor = 4;
                            }
                        }

                        Bitmap previewBitmap = boardView.createSizedBitmap(sampleFactor);
                        previewWindow.setPreviewImage(previewBitmap, 5, sizeScale, gBounds[0], gBounds[1]);
                    }

                    previewWindow.show();
                    Rect selectedRect = buildZoomRect(offsetX, offsetY, zoomScale);
                    previewWindow.setZoomBoundingBox(selectedRect);
                    new ImageSizeSelectorDialog(this, 2500, leftHandedUi, new ImageSizeSelectorDialog.SizeChangeListener() {
                        @Override
                        public void onSizeChanged(int size) {
                            if (size > 0) {
                                if (previewWindow != null) {
                                    float sizeScale = 100f / size;
                                    previewWindow.resizePreview(5, sizeScale);
                                }
                            }
                        }
                    }).show();

                } else {
                    previewWindow.hide();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Hides any speech bubble, switches the button icon and opens the home menu anchored to its
     * button. Opening it counts as seeing the extra-menu tutorial, except in templated puzzles.
     */
    private void showHomeMenu() {

        if (speechBubbleView != null) {
            speechBubbleView.hide(false, false);
        }

        homeMenuButton.setImageDrawableResource(R.drawable.ic_puzzle_piece_crown_cut_out_alt);
        homeMenuFragment.showMenu(homeMenuButton);

        if (!templatedPuzzle) {
            SettingManager.getInstance(this).putValue("gameExtraMenuTutorialSeen", "true");
        }

    }

    /**
     * Like showHomeMenu, but for the options menu. It also schedules the empty-inventory check 500
     * ms out.
     */
    private void showOptionsMenu() {

        if (speechBubbleView != null) {
            speechBubbleView.hide(false, false);
        }

        optionsMenuButton.setImageDrawableResource(R.drawable.ic_menu_white_48dp);
        optionsMenuFragment.showMenu(optionsMenuButton);
        if (!templatedPuzzle) {
            SettingManager.getInstance(this).putValue("gameOptionMenuTutorialSeen", "true");
        }
        scheduleEmptyInventoryCheck(500);
    }

    /**
     * Shows the preview hint bubble once, across sessions. It marks the hint as seen before
     * showing it. A forced call never shows it, so the hint is skipped after a tutorial replay.
     */
    private void showPuzzlePreviewHint(boolean force) {
        try {
            // show hint for preview image (options menu)
            boolean shown = SettingManager.getInstance(this).getBoolean("isPuzzlePreviewHintSeen", false);
            if (!force && !shown) {
                SettingManager.getInstance(this).putValue("isPuzzlePreviewHintSeen", "true");

                if (leftHandedUi) {
                    speechBubbleView.showNearView(R.string.show_puzzle_preview, 112, 78, optionsMenuButton, 8, 1, 1000L, 5500L, true, true, R.drawable.speech_bubble_left);
                } else {
                    speechBubbleView.showNearView(R.string.show_puzzle_preview, 112, 78, optionsMenuButton, 8, 1, 1000L, 5500L, true, true, R.drawable.speech_bubble_right);
                }
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * Shows the ghost-image hint bubble next to the options button, appearing after `delay` and
     * hiding 5500 ms later. It does nothing once the ghost preview has been used. ghostHintShown
     * stops shouldShowBoardHint from offering it twice in one session. It returns true only when
     * the bubble was scheduled.
     */
    private boolean showGhostImageHint(long delay) {
        try {
            // show hint for ghost image (options menu)
            boolean shown = SettingManager.getInstance(this).getBoolean("inGameBackgroundPreviewSeen", false);
            if (!templatedPuzzle && !shown && speechBubbleView != null && optionsMenuButton != null && boardView != null) {
                SettingManager.getInstance(this).putValue("isEdgeFilterHintSeen", "true");

                if (leftHandedUi) {
                    speechBubbleView.showNearView(R.string.show_ghost_image, 112, 78, optionsMenuButton, 8, 1, delay, delay + 5500L, true, true, R.drawable.speech_bubble_left);
                } else {
                    speechBubbleView.showNearView(R.string.show_ghost_image, 112, 78, optionsMenuButton, 8, 1, delay, delay + 5500L, true, true, R.drawable.speech_bubble_right);
                }
                ghostHintShown = true;
                AppUtility.logInfo(PuzzlePlayActivity.class.getSimpleName(), "showGhostImageHint");
                return true;
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
        return false;
    }

    /**
     * Points at the edge-filter button, appearing after `delay` and hiding 5500 ms later. It runs
     * at most once across sessions, because it marks its own setting as seen and also stops once
     * the edge-filter tutorial was shown.
     */
    private boolean showEdgeFilterHint(long delay) {
        try {
            // show hint for edge piece filter
            boolean edgeFilterHint = SettingManager.getInstance(this).getBoolean("isEdgeFilterHintSeen", false);
            boolean tutorialEdgeFilter = SettingManager.getInstance(this).getBoolean("gameEdgeFilterTutorialSeen", false);
            if (!templatedPuzzle && !edgeFilterHint && !tutorialEdgeFilter && speechBubbleView != null && edgeFilterButton != null && boardView != null) {
                SettingManager.getInstance(this).putValue("isEdgeFilterHintSeen", "true");

                if (leftHandedUi) {
                    speechBubbleView.showNearView(R.string.edge_filter_hint, 114, 78, edgeFilterButton, 8, 1, delay, delay + 5500L, true, true, R.drawable.speech_bubble_left);
                } else {
                    speechBubbleView.showNearView(R.string.edge_filter_hint, 114, 78, edgeFilterButton, 8, 1, delay, delay + 5500L, true, true, R.drawable.speech_bubble_right);
                }
                AppUtility.logInfo(PuzzlePlayActivity.class.getSimpleName(), "showEdgeFilterHint");
                return true;
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
        return false;
    }

    /**
     * One-time bubble under the pan-lock button with a fixed 1000 ms delay. showTutorial uses it
     * as the last step of the step-by-step sequence.
     */
    private void showBoardLockHint() {
        try {
            boolean shown = SettingManager.getInstance(this).getBoolean("isBoardLockHintSeen", false);
            if (!shown) {
                SettingManager.getInstance(this).putValue("isBoardLockHintSeen", "true");

                if (leftHandedUi) {
                    speechBubbleView.showNearView(R.string.lock_board_hint, 114, 78, panLockButton, 8, 1, 1000L, 5500L, true, true, R.drawable.speech_bubble_up_left);
                } else {
                    speechBubbleView.showNearView(R.string.lock_board_hint, 114, 78, panLockButton, 8, 1, 1000L, 5500L, true, true, R.drawable.speech_bubble_up_right);
                }
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * Mystery puzzles refuse it. Otherwise it switches the faded board image off or on and stores
     * the choice, which fadeBoardBackground reads at the next start. Turning it on shows the image
     * at the saved alpha and opens an alpha dialog that accepts values from 1 to 255.
     */
    private void toggleGhostImage() {
        try {

            if (mysteryPuzzle) {
                if (optionsMenuFragment != null) {
                    optionsMenuFragment.disableGhostImage();
                }

                showToastResource(R.string.option_unavailable_in_mystery_puzzle);
                return;
            }

            if (boardView != null) {

                SettingManager.getInstance(this).putValue("inGameBackgroundPreviewSeen", "true");
                if (boardView.hasBoardBitmap()) {
                    boardView.fadeOutBoardBitmap(0);
                    SettingManager.getInstance(this).putValue("inGameBackgroundPreviewOn", "false");
                } else {
                    SettingManager.getInstance(this).putValue("inGameBackgroundPreviewOn", "true");
                    int alpha = AlphaSelectorDialog.getPreviewAlpha(this, false);
                    int sampleFactor = 3;
                    if (AppUtility.isMemoryAvailableMoreThan(256)) {
                        sampleFactor = 2;
                    } else {
                        if (AppUtility.isLowMemoryDevice()) {
                            sampleFactor = 3;
                        }
                    }
                    boardView.showBackgroundPreview(alpha, sampleFactor);

                    new AlphaSelectorDialog(this, 2500, leftHandedUi, new AlphaSelectorDialog.AlphaListener() {
                        @Override
                        public void onAlphaChanged(int alpha) {
                            if (alpha > 0 && alpha < 256) {
                                if (boardView != null) {
                                    boardView.setBackgroundPreviewAlpha(alpha);
                                }
                            }
                        }
                    }).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns an active filter off. An inactive filter is turned on only if edge pieces remain, so
     * the filter cannot empty the inventory outright. The empty-inventory check follows either
     * way.
     */
    private void toggleEdgeFilter() {

        if (pieceInventory != null) {

            AppUtility.logInfo(PuzzlePlayActivity.class.getSimpleName(), "doMenuEdgeFilterToggle -> current state: " +
                    pieceInventory.isZoomFilterActive());

            if (pieceInventory.isZoomFilterActive()) {
                pieceInventory.setManualFilter(false, true);
                edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_white_48dp);
            } else {
                if (pieceInventory.getEdgeItemsCount() > 0) {
                    pieceInventory.setManualFilter(true, true);
                    edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_edge_white_48dp);
                }
            }

            scheduleEmptyInventoryCheck(500);

        }

        if (!templatedPuzzle) {
            SettingManager.getInstance(this).putValue("gameEdgeFilterTutorialSeen", "true");
        }

    }

    /**
     * Changes magic zoom for this session only; the stored setting that onCreate read is not
     * written. Disabling it also removes the area filter so every piece shows again.
     */
    private void toggleMagicZoom() {

        if (!magicZoomOn) {
            magicZoomOn = true;
            showToastResDuration(R.string.magic_zoom_enabled, 7500L);
        } else {
            magicZoomOn = false;
            if (pieceInventory != null) {
                pieceInventory.setBoundingBoxInventoryFilter(null);
            }
            showToastResource(R.string.magic_zoom_disabled);
        }
        logEvent("game_options", "magic_zoom", String.valueOf(magicZoomOn));
    }

    /**
     * Used after completion. It shows the alternate information panel only when the description is
     * longer than 10 characters, and adds the artist line only when the name is longer than 5. The
     * panel fades in over `delay` ms and hides when tapped. Unlike showImageInfo it does not check
     * the mystery flag.
     */
    private void showAltImageInfo(long delay) {
        try {
            imageInfoAltHolder.setVisibility(View.GONE);
            String desc = imageDescription;
            String artist = artistName;
            if (desc != null && desc.length() > 10) {
                imageDescAltLabel.setText(desc);
                if (artist != null && artist.length() > 5) {
                    imageArtistAltLabel.setText("By: " + artist);
                }
                Animation fadeOutAnimation = new AlphaAnimation(0.0f, 1.0f);
                fadeOutAnimation.setDuration(delay);
                imageInfoAltHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        trackEvent(0, "button_click");

                        imageInfoAltHolder.setVisibility(View.GONE);
                    }
                });
                imageInfoAltHolder.startAnimation(fadeOutAnimation);
                imageInfoAltHolder.setVisibility(View.VISIBLE);

                if (genAiFlag == 1) {
                    genAiAltLabel.setVisibility(View.VISIBLE);
                } else {
                    genAiAltLabel.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * Shown during loading with the same length rules, but never for mystery puzzles. hideLoading
     * hides the panel again when play begins.
     */
    private void showImageInfo() {
        try {
            imageInfoHolder.setVisibility(View.GONE);
            String desc = imageDescription;
            String artist = artistName;
            if (desc != null && desc.length() > 10 && !mysteryPuzzle) {
                imageDescLabel.setText(desc);
                if (artist != null && artist.length() > 5) {
                    imageArtistLabel.setText("By: " + artist);
                }
                imageInfoHolder.setVisibility(View.VISIBLE);

                if (genAiFlag == 1) {
                    genAiLabel.setVisibility(View.VISIBLE);
                } else {
                    genAiLabel.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    // -- UI RESPONSES -------------------------------------------------------


    @Override
    public void setNavigationReason(String action) {
        // Forwards the reason for leaving to the completion view, but only after the puzzle was
        // completed.
        try {
            if (this.puzzleCompleted && completionView != null) {
                completionView.onLeave(action);
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    @Override
    public void showToastResDuration(int id, long duration) {
        showToastOnUi(getResources().getString(id), duration);

    }

    /**
     * Toasts may be requested from worker threads, so the animation is started on the UI thread.
     */
    @Override
    public void showToastOnUi(final String s, final long duration) {
        if (isMainThread()) {
            showToast(s, duration);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast(s, duration);
                }
            });

        }
    }

    /**
     * Fades the toast in over 500 ms, then starts a second fade that lasts `duration` ms and hides
     * the holder when it ends. The total time on screen is therefore about 500 ms plus `duration`.
     */
    private void showToast(final String text, final long duration) {
        toastLabel.setText(text);
        final Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(500);
        toastHolder.startAnimation(fadeInAnimation);
        toastHolder.setVisibility(View.VISIBLE);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Animation fadeOutAnimation = new AlphaAnimation(2.5f, 0.0f);
                fadeOutAnimation.setDuration(duration);
                toastHolder.startAnimation(fadeOutAnimation);
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        toastHolder.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    public void showToastResource(int resId) {
        String s = getResources().getString(resId);
        showToastText(s);
    }

    /**
     * Text toasts use a fixed 4500 ms fade-out.
     */
    public void showToastText(String str) {
        showToastOnUi(str, 4500L);
    }

    @Override
    public void showMessage(String msg, int msgType) {

        // A message of type 1 stays 5000 ms and every other type 4000 ms.
        long duration = 4000;
        if (msgType == 1) {
            duration = 5000;
        }

        try {
            showToastOnUi(msg, duration);
        } catch (Exception e) {
            AppUtility.logException(e);
        }

    }

    /**
     * Delays the tutorial through the shared handler, so onDestroy cancels it if the screen closes
     * first.
     */
    private void scheduleTutorial(long delay, final boolean replay) {
        try {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        PuzzlePlayActivity.this.showTutorial(replay);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, delay);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // -- TUTORIALS AND HINTS ------------------------------------------------

    private void showTutorial(final boolean replay) {

        boolean enableFirstTemplatedTutorial = SettingManager.getInstance(this).getBoolean("enableFirstTemplatedTutorial", false);
        boolean enableStepByStepTutorial = SettingManager.getInstance(this).getBoolean("enableStepByStepTutorial", false);

        if (enableFirstTemplatedTutorial || enableStepByStepTutorial) {
            if (!replay) {

                boolean presented = SettingManager.getInstance(this).getBoolean("isGameTutorialSeen", false);
                boolean zoomPresented = SettingManager.getInstance(this).getBoolean("isGameZoomOnlyTutorialSeen", false);
                boolean magicZoomEnabled = SettingManager.getInstance(this).getBoolean("isInGameMagicZoomOn", true);
                boolean rotateTutorial = SettingManager.getInstance(this).getBoolean("isGameRotatingTutorialSeen", false);
                boolean draggingTutorial = SettingManager.getInstance(this).getBoolean("gameDraggingTutorialSeen", false);
                boolean edgeFilterTutorial = SettingManager.getInstance(this).getBoolean("gameEdgeFilterTutorialSeen", false);
                boolean boardLockTutorial = SettingManager.getInstance(this).getBoolean("gameBoardLockTutorialSeen", false);
                boolean optionMenuTutorial = SettingManager.getInstance(this).getBoolean("gameOptionMenuTutorialSeen", false);
                boolean romExtraMenuTutorial = SettingManager.getInstance(this).getBoolean("gameExtraMenuTutorialSeen", false);

                if (!presented) {

                    if (enableFirstTemplatedTutorial) {
                        SettingManager.getInstance(PuzzlePlayActivity.this).putValue("firstTemplatedTutorialSeen", "true");
                    }

                    PuzzleTutorialView.TutorialListener tl = new PuzzleTutorialView.TutorialListener() {
                        @Override
                        public void onComplete() {
                        }

                        @Override
                        public void onSkip() {
                        }
                    };

                    if (!draggingTutorial) {
                        PuzzlePlayActivity.this.logEvent("tutorial_begin", "tutorial", "started");
                        tutorialView.setTouchPassThrough(true);
                        tutorialView.setPuzzleAreaFrame(boardView.getPuzzleTargetArea());
                        // The drag step points at the centre of the first inventory piece's
                        // extent. Without a piece or an extent it shows the generic drag overlay.
                        if (pieceInventory.getAdapter().getItemCount() > 0) {

                            PuzzlePiece p = (PuzzlePiece) pieceInventory.getAdapter().getPieces().get(0);
                            if (p != null) {
                                Rect r = p.getExtent();
                                if (r != null) {
                                    tutorialView.startWithTarget(tl, r.centerX(), r.centerY());
                                } else {
                                    tutorialView.showDragPiece(tl);
                                }
                            } else {
                                tutorialView.showDragPiece(tl);
                            }

                        } else {
                            tutorialView.showDragPiece(tl);
                        }
                        SettingManager.getInstance(PuzzlePlayActivity.this).putValue("gameDraggingTutorialSeen", "true");
                    } else {
                        if (!rotateTutorial && rotationEnabled) {
                            tutorialView.setTouchPassThrough(true);
                            tutorialView.setPuzzleAreaFrame(boardView.getPuzzleTargetArea());
                            tutorialView.showTapToRotate(tl);
                            SettingManager.getInstance(PuzzlePlayActivity.this).putValue("isGameRotatingTutorialSeen", "true");
                        } else if (magicZoomEnabled && !zoomPresented && pieceCount > 200) {
                            tutorialView.setTouchPassThrough(true);
                            tutorialView.setPuzzleAreaFrame(boardView.getPuzzleTargetArea());
                            tutorialView.showZoomPan(tl);
                            SettingManager.getInstance(PuzzlePlayActivity.this).putValue("isGameZoomOnlyTutorialSeen", "true");
                        } else if (!optionMenuTutorial) {
                            tutorialView.setTouchPassThrough(true);
                            tutorialView.setPuzzleAreaFrame(boardView.getPuzzleTargetArea());
                            tutorialView.showModeOptions(tl);
                            SettingManager.getInstance(PuzzlePlayActivity.this).putValue("gameOptionMenuTutorialSeen", "true");
                        } else if (!edgeFilterTutorial) {
                            tutorialView.setTouchPassThrough(true);
                            tutorialView.setPuzzleAreaFrame(boardView.getPuzzleTargetArea());
                            tutorialView.showEdgeFilter(tl);
                            SettingManager.getInstance(PuzzlePlayActivity.this).putValue("gameEdgeFilterTutorialSeen", "true");
                        } else if (!romExtraMenuTutorial) {
                            tutorialView.setTouchPassThrough(true);
                            tutorialView.setPuzzleAreaFrame(boardView.getPuzzleTargetArea());
                            tutorialView.showAppSetting(tl);
                            SettingManager.getInstance(PuzzlePlayActivity.this).putValue("gameExtraMenuTutorialSeen", "true");
                        } else if (!boardLockTutorial && pieceCount > 200) {
                            showBoardLockHint();
                            SettingManager.getInstance(PuzzlePlayActivity.this).putValue("gameBoardLockTutorialSeen", "true");
                        }
                    }

                    // The flags were read before this call marked anything, so the whole tutorial
                    // is recorded as seen only on a later game, once every step was already done.
                    // The zoom and lock flags can also be set by using those features, which lets
                    // small puzzles reach this point.
                    if (draggingTutorial && rotateTutorial && zoomPresented && edgeFilterTutorial && optionMenuTutorial && romExtraMenuTutorial && boardLockTutorial) {
                        PuzzlePlayActivity.this.logEvent("tutorial_complete", "tutorial", "ended");
                        SettingManager.getInstance(PuzzlePlayActivity.this).putValue("isGameTutorialSeen", "true");
                    }
                }
            } else {
                showIntroTutorial(replay);
            }
        } else {
            showIntroTutorial(replay);
        }
    }

    /**
     * Shows the full overlay tutorial when it was never completed, when a rotating puzzle arrives
     * before the rotation step was seen, or on replay. Finishing or skipping marks it seen and
     * then tries the preview hint. Otherwise only the zoom and pan overlay may appear, for fresh
     * games with more than 200 pieces, magic zoom on and that overlay not yet seen.
     */
    private void showIntroTutorial(final boolean replay) {

        boolean completelyPresented = SettingManager.getInstance(this).getBoolean("isGameTutorialSeen", false);
        boolean zoomOnlyPresented = SettingManager.getInstance(this).getBoolean("isGameZoomOnlyTutorialSeen", false);
        boolean magicZoomEnabled = SettingManager.getInstance(this).getBoolean("isInGameMagicZoomOn", true);
        boolean rotateTutorial = SettingManager.getInstance(this).getBoolean("isGameRotatingTutorialSeen", false);

        if (!completelyPresented || (!rotateTutorial && rotationEnabled) || replay) {

            tutorialView.setTouchPassThrough(false);
            tutorialView.setPuzzleAreaFrame(boardView.getPuzzleTargetArea());
            // The first flag asks for the full content. The third is true above 130 pieces.
            tutorialView.showTutorial(!completelyPresented || replay, rotationEnabled,
                    pieceCount > 130,
                    new PuzzleTutorialView.TutorialListener() {
                        @Override
                        public void onComplete() {
                            SettingManager.getInstance(PuzzlePlayActivity.this).putValue("isGameTutorialSeen", "true");
                            if (rotationEnabled) {
                                SettingManager.getInstance(PuzzlePlayActivity.this).putValue("isGameRotatingTutorialSeen", "true");
                            }
                            PuzzlePlayActivity.this.showPuzzlePreviewHint(replay);
                        }

                        @Override
                        public void onSkip() {
                            SettingManager.getInstance(PuzzlePlayActivity.this).putValue("isGameTutorialSeen", "true");
                            if (rotationEnabled) {
                                SettingManager.getInstance(PuzzlePlayActivity.this).putValue("isGameRotatingTutorialSeen", "true");
                            }
                            PuzzlePlayActivity.this.showPuzzlePreviewHint(replay);
                        }
                    });

        } else {
            if (magicZoomEnabled && !zoomOnlyPresented && (pieceCount > 200) && !fromHistory) {

                tutorialView.setTouchPassThrough(false);
                tutorialView.showZoomPan(new PuzzleTutorialView.TutorialListener() {
                    @Override
                    public void onComplete() {
                        SettingManager.getInstance(PuzzlePlayActivity.this).putValue("isGameZoomOnlyTutorialSeen", "true");
                        PuzzlePlayActivity.this.showPuzzlePreviewHint(replay);
                    }

                    @Override
                    public void onSkip() {
                        SettingManager.getInstance(PuzzlePlayActivity.this).putValue("isGameZoomOnlyTutorialSeen", "true");
                        PuzzlePlayActivity.this.showPuzzlePreviewHint(replay);
                    }
                });
            }
        }
    }

    // -- OTHER LISTENERS AND STATE MACHINES ---------------------------------

    long lastFilterUpdate = 0;
    /**
     * Zero means not yet computed. onZoomChanged fills both values on first use.
     */
    int zoomThresholdPx = 0;
    long zoomThrottleMs = 0;

    private boolean isMainThread() {
        // True only on the thread that owns the main looper. The toast and dialog helpers use it
        // to decide whether to post to the UI thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Reads the content view's current size only on debug devices or Android 9 and later.
     * Everywhere else, and when the view is missing or not yet laid out, the result stays {0, 0}.
     */
    private int[] getContentSize() {

        int[] size = {0, 0};

        try {

            if (AppUtility.isDebugDevice() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                View v = findViewById(android.R.id.content);
                if (v != null) {
                    int w = v.getWidth();
                    int h = v.getHeight();
                    size[0] = w;
                    size[1] = h;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return size;
    }

    /**
     * Shows the completion overlay with the puzzle data, rewards, playing time in seconds and
     * piece count. Closing its content slides in the menu, then hides the inventory and shows the
     * alternate image information and the next-puzzle list. Resetting it hides and releases the
     * side ads. Afterwards the finish is logged, puzzleCompleted is set so no further progress
     * saves run, saved progress is deleted and the next-puzzle query starts.
     */
    private void showCompletion(long delay, final boolean updateStats, Bitmap bm) {
        try {

            completionHolder.setVisibility(View.VISIBLE);
            completionView.showCompletion(updateStats,
                    delay,
                    puzzleId,
                    metaDataPath,
                    puzzleImagePath,
                    bm,
                    awardCoins,
                    awardStars,
                    (boardView.getGamePlayDuration() / 1000),
                    pieceCount,
                    rotationEnabled,
                    new PuzzleCompletionFullScreenView.ContentListener() {
                        @Override
                        public void onContentOpen() {
                            completionHolder.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onContentClose() {
                            completionView.slideInMenu(200, updateStats, new ValueCallback() {
                                @Override
                                public void onValue(Object value) {
                                    inventoryHolder.setVisibility(View.INVISIBLE);
                                    showAltImageInfo(300);
                                    showNextPuzzleList(500);
                                }
                            });
                        }

                        @Override
                        public void onContentReset() {
                            completionHolder.setVisibility(View.VISIBLE);
                            bannerAdHolder.setVisibility(View.INVISIBLE);
                            nativeAdHolder.setVisibility(View.INVISIBLE);
                            if (adManager != null) {
                                adManager.release();
                            }
                        }
                    }
            );

            logGameFinish();
            puzzleCompleted = true;
            deleteActiveHistory(false);
            loadPuzzleHistory();
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Shows the next-puzzle list only when one was loaded and the view is still hidden. The work
     * is posted to the UI thread because this is also called from the database callback.
     */
    private void showNextPuzzleList(long delay) {
        try {
            if (recentPuzzles == null || recentPuzzles == null || recentPuzzles.size() <= 0) {
                return;
            }
            if (nextPuzzleView != null) {
                if (nextPuzzleView.getVisibility() == View.GONE) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (nextPuzzleView != null) {
                                nextPuzzleView.showNextPuzzles(delay, recentPuzzles, false, -1L);
                            }
                        }
                    });
                }
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    // -- Game Controls ------------------------------------------------------
    private void startAutoPlay() {
        if (boardView != null && pieceInventory != null) {
            ArrayList molded = pieceInventory.takeAllPieces();
            Rect area = zoomableLayout.getArea();
            boardView.importPiecesFromSide(molded, area, leftHandedUi);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        boardView.runRandomMoves(handler, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Asks the board to gather its loose pieces and add them back to the inventory. With magic
     * zoom on, the area filter is applied again so the returned pieces follow the current view.
     */
    private void sweepPieces() {

        if (boardView != null) {
            if (pieceInventory != null) {
                boardView.scatterLoosePiecesSide(new ValueCallback() {
                    @Override
                    public void onValue(Object value) {
                        if (value != null && value instanceof ArrayList) {
                            pieceInventory.importPieces((ArrayList) value);
                            if (magicZoomOn) {
                                pieceInventory.setBoundingBoxInventoryFilter(zoomableLayout.getArea());
                            }
                        }
                    }
                }, false, leftHandedUi);
            }
        }

    }

    /**
     * The reverse of sweepPieces: empties the inventory onto the board within the visible area, on
     * the side that matches the layout.
     */
    private void scatterPieces() {

        if (boardView != null) {
            if (pieceInventory != null) {
                boardView.importPiecesFromSide(pieceInventory.takeAllPieces(), zoomableLayout.getArea(), leftHandedUi);
            }
        }

    }

    // -- Game Controls ------------------------------------------------------


    // -- BACKGROUND IMAGES AND MUSIC ----------------------------------------

    private void applyBackgroundTheme(final BackgroundOption option) {
        if (boardView != null && pieceInventory != null && option != null) {
            boardView.setBoardBackgroundImage(
                    option.getImagePath(),
                    option.isLocked());
            pieceInventory.setInventoryBackgroundImage(option.getName());
            logEvent("game_options", "background_theme", option.getImagePath());
        }
    }

    /**
     * Mystery puzzles and a missing board skip it. The full puzzle image is shown at alpha 225
     * first. After `delay` it fades over 900 ms either to the saved ghost alpha, when the ghost
     * image setting is on, or out completely. The options menu's ghost entry is set to match.
     */
    private void fadeBoardBackground(long delay) {
        View theView = boardView;
        if (theView == null || mysteryPuzzle) {
            return;
        }

        try {

            boardView.showBackgroundPreview(225, AppUtility.isLowMemoryDevice() ? 3 : 2);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (boardView != null) {
                            PuzzlePlayActivity.this.trackEvent(0, "puzzle_background_fade_out");
                            if (SettingManager.getInstance(PuzzlePlayActivity.this).getBoolean("inGameBackgroundPreviewOn", false)) {
                                int alpha = AlphaSelectorDialog.getPreviewAlpha(PuzzlePlayActivity.this, true);
                                boardView.fadeBoardBitmap(900, alpha);
                                optionsMenuFragment.enableGhostImage();
                            } else {
                                boardView.fadeOutBoardBitmap(900);
                                optionsMenuFragment.disableGhostImage();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, delay);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing when the dialog was not created, which happens when buildUI stopped early.
     */
    private void showMusicOptions() {

        if (musicSoundDialog != null) {

            musicSoundDialog.show();

        }

    }

    /**
     * Stores music as on, stops the current track and starts playback 500 ms after the stop
     * completes. The name is only logged.
     */
    private void applyBackgroundMusic(String name) {
        if (boardView != null) {
            SettingManager.getInstance(this).putValue("isInGameBackgroundMusicOn", "true");
            boardView.stopBackgroundMusic(new ValueCallback() {
                @Override
                public void onValue(Object value) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            boardView.startBackgroundMusic();
                        }
                    }, 500);
                }
            });
            logEvent("game_options", "background_music", name);
        }
    }

    private void showBackgroundOptions() {

        if (backgroundDialog != null) {

            backgroundDialog.show();

        }

    }

    /**
     * Follows the stored setting: music starts when it is on, with on as the default, and stops
     * otherwise.
     */
    private void toggleBackgroundMusic() {
        if (SettingManager.getInstance(this).getBoolean("isInGameBackgroundMusicOn", true)) {
            boardView.startBackgroundMusic();
        } else {
            boardView.stopBackgroundMusic(null);
        }
    }

    // -- Game Controls ------------------------------------------------------

    private void navigateBackToHome(long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    AppUtility.logInfo(PuzzlePlayActivity.class.getSimpleName(), "navigateBackToHome");

                    Intent intent = new Intent(PuzzlePlayActivity.this, PuzzleListActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
                    ActivityCompat.finishAffinity(PuzzlePlayActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, delay);
    }

    /**
     * Each menu type is tested separately, and exceptions are logged so a failing action does not
     * crash the menu. TUTORIAL replays the intro tutorial. Share, rate, home and exit go through
     * the home menu fragment when it exists.
     */
    @Override
    public void onMenuItemSelected(MenuItemType itemType) {

        try {

            if (itemType == MenuItemType.SWEEP) {
                sweepPieces();
            }
            if (itemType == MenuItemType.SCATTER) {
                scatterPieces();
            }
            if (itemType == MenuItemType.AUTO_PLAY) {
                startAutoPlay();
            }
            if (itemType == MenuItemType.PREVIEW_IMAGE) {
                togglePreviewImage();
            }
            if (itemType == MenuItemType.GHOST_IMAGE) {
                toggleGhostImage();
            }
            if (itemType == MenuItemType.BACKGROUND_IMAGE) {
                showBackgroundOptions();
            }
            if (itemType == MenuItemType.MUSIC_SOUND) {
                showMusicOptions();
            }
            if (itemType == MenuItemType.MAGIC_ZOOM) {
                toggleMagicZoom();
            }
            if (itemType == MenuItemType.TUTORIAL) {
                showTutorial(true);
            }
            if (itemType == MenuItemType.SHARE) {
                if (homeMenuFragment != null) {
                    homeMenuFragment.shareApp();
                }
            }
            if (itemType == MenuItemType.RATE) {
                if (homeMenuFragment != null) {
                    homeMenuFragment.showRateDialog(true);
                }
            }
            if (itemType == MenuItemType.HOME) {
                if (homeMenuFragment != null) {
                    homeMenuFragment.goHome();
                }
            }
            if (itemType == MenuItemType.EXIT) {
                if (homeMenuFragment != null) {
                    homeMenuFragment.showExitDialog(false, true);
                }
            }

        } catch (Exception e) {
            AppUtility.logException(e);
        }

    }

    // -- APP SPECIFIC UTILS -------------------------------------------------

    public static void clearSavedProgress(Context context, String metaDataPath, boolean pR, String pId) {

        PuzzleBoardView.deleteStateFile(context, metaDataPath, pR, pId);
        PuzzlePieceInventory.deleteSavedState(context, metaDataPath, pR, pId);
        PuzzleListDatabase.initInstance(context).removeFromPausedList(pId, metaDataPath, pR, false, true);
    }

    /**
     * A saved board state or a saved inventory state is each enough, the same rule
     * loadPuzzlePieces uses to decide that a game is resumed.
     */
    public static boolean hasSavedState(Context context, String metaDataPath, boolean pR, String pId) {
        return PuzzleBoardView.hasSavedState(context, metaDataPath, pR, pId)
                || PuzzlePieceInventory.hasSavedState(context, metaDataPath, pR, pId);
    }

    /**
     * Plays the named sound effect through SoundManager after `delay` ms.
     */
    private void trackEvent(long delay, final String name) {
        SoundManager.getInstance(this).playEffect(name, delay);
    }

    /**
     * Looks up the loading view and the drag container on first use, because this runs in onCreate
     * before buildUI. It sets `loading` and hides the play area behind the loading view.
     */
    private void showLoading() {
        loading = true;

        if (loadingView == null) {
            loadingView = findViewById(R.id.loadingView);
        }

        if (dragContainer == null) {
            dragContainer = findViewById(R.id.mainLayout);
        }

        dragContainer.setVisibility(View.GONE);
        loadingView.show();
    }

    /**
     * Clears `loading`, which allows saves and back presses again. It hides the image information
     * panel shown during loading and reveals the play area.
     */
    private void hideLoading() {
        loading = false;
        if (loadingView != null) {
            loadingView.hide();
            imageInfoHolder.setVisibility(View.GONE);
            dragContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null string is skipped. Invalid JSON, including the empty default from the intent, throws
     * JSONException, which is logged, and the fields keep their defaults.
     */
    private void parseSavedPuzzle(final String json) {
        if (json != null) {
            try {
                JSONObject object = new JSONObject(json);
                StoreItem item = StoreItem.fromJson(object);
                if (item != null) {
                    mysteryPuzzle = item.revealMystery();
                    artistName = item.getArtist();
                    imageDescription = item.getDesc();
                    genAiFlag = item.getIndex();
                }
            } catch (Exception ex) {
                AppUtility.logException(ex);
            }
        }
    }

    /**
     * Compares the saved inventory and board JSON against freshly built template pieces. The check
     * is skipped when the input is invalid, and also when the checker says none is needed, except
     * on debug devices. After a successful repair, the corrected lists are written back into both
     * components and their state files before restore. Every outcome is logged as an event.
     */
    private void checkSavedPieces(ArrayList<PuzzlePiece> templates, Rect puzzleFrame, boolean rotating) {

        try {

            JSONArray inventorySaved = pieceInventory.getRawPuzzlePiecesFromSavedState();
            JSONArray boardSaved = boardView.getRawPuzzlePiecesFromSavedState();
            PuzzleSanityChecker checker = new PuzzleSanityChecker(templates, inventorySaved, boardSaved);

            // Nothing is checked without valid input, or when the saved lists need no check, except on
            // debug devices.
            if (!checker.isValid() || (!checker.needsSanityCheck() && !AppUtility.isDebugDevice())) {
                // nothing to check
            } else {

                if (checker.checkAndFix(puzzleFrame.width(), puzzleFrame.height(), rotating)) {
                    AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), "GOOD SanityCheck");

                    JSONArray gInvSaved = checker.getFirstList().toJson();
                    JSONArray gBoardSaved = checker.getSecondList().toJson();

                    if (gInvSaved != null && gBoardSaved != null) {

                        pieceInventory.setFixedPuzzlePiecesAndSaveState(gInvSaved);
                        boardView.setFixedPuzzlePiecesAndSaveState(gBoardSaved);
                        logEvent("game_error", "SanityCheck", "GOOD");
                    } else {
                        AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), "BAD SanityCheck JSON");
                        logEvent("game_error", "SanityCheck", "BAD JSON");
                    }

                } else {
                    AppUtility.logDebug(PuzzlePlayActivity.class.getSimpleName(), "BAD SanityCheck");
                    logEvent("game_error", "SanityCheck", "BAD");
                }
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Sends the start event with the puzzle settings. Templated puzzles use a separate event name.
     */
    private void logGameStart() {

        try {

            Bundle params = new Bundle();
            params.putBoolean("history", fromHistory);
            params.putBoolean("rotating", rotationEnabled);
            params.putString("puzzle_id", puzzleId);
            params.putString("puzzle_cut", metaDataPath);
            params.putInt("piece_count", pieceCount);
            params.putInt("award_coins", awardCoins);
            params.putInt("award_stars", awardStars);
            params.putBoolean("isMystery", mysteryPuzzle);
            params.putBoolean("leftHandedUI", leftHandedUi);
            params.putBoolean("reward_booster", SettingManager.getInstance(this).getBoolean("hasActiveRewardBooster", false));

            if (!templatedPuzzle) {
                AppUtility.logAnalyticsEvent(getApplicationContext(), "game_play_start", params);
            } else {
                AppUtility.logAnalyticsEvent(getApplicationContext(), "templated_game_start", params);
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }

    }

    /**
     * Sends the finish event with the playing time in seconds. For ordinary puzzles that have a
     * database instance, a second event follows. If the database reports isTutorialDone, the
     * second event is split by tablet or phone. Otherwise, when all the required singletons exist,
     * a diagnostic event records the ad settings and a derived action.
     */
    private void logGameFinish() {

        try {
            Bundle params = new Bundle();
            params.putBoolean("history", fromHistory);
            params.putBoolean("rotating", rotationEnabled);
            params.putString("puzzle_id", puzzleId);
            params.putString("puzzle_cut", metaDataPath);
            params.putInt("piece_count", pieceCount);
            params.putInt("award_coins", awardCoins);
            params.putInt("award_stars", awardStars);
            params.putBoolean("isMystery", mysteryPuzzle);
            params.putLong("game_duration", boardView.getGamePlayDuration() / 1000);
            params.putBoolean("leftHandedUI", leftHandedUi);
            params.putBoolean("reward_booster", SettingManager.getInstance(this).getBoolean("hasActiveRewardBooster", false));

            if (!templatedPuzzle) {

                AppUtility.logAnalyticsEvent(getApplicationContext(), "game_play_finish", params);

                if (PuzzleListDatabase.hasInstance()) {
                    boolean adFree = PuzzleListDatabase.initInstance(this).isTutorialDone();
                    if (adFree) {

                        if (AppUtility.isTablet(this)) {
                            AppUtility.logAnalyticsEvent(getApplicationContext(), "ad_game_finish_tablet", params);
                        } else {
                            AppUtility.logAnalyticsEvent(getApplicationContext(), "ad_game_finish_mobile", params);
                        }

                    } else {
                        if (SettingManager.isInitialized() && ConsentManager2.isInstantiated()
                                && PuzzleListDatabase.hasInstance() && AdManager.isInitialized()) {

                            int appUsage = SettingManager.getInstance(this).getInt("appUsageCounter", 0);
                            String network = AppUtility.getNetworkType(this);
                            boolean isTablet = AppUtility.isTablet(this);
                            boolean lowMemory = AppUtility.isLowMemoryDevice();
                            boolean highAnr = AppUtility.isChromebookDevice(this);

                            boolean banner = AdManager.init(this).isBannerEnabled();
                            boolean nativead = AdManager.init(this).isNativeEnabled();
                            boolean iad = AdManager.init(this).isInterstitialEnabled();
                            boolean rad = AdManager.init(this).isRewardVideoEnabled();

                            boolean hasPendingSync = PuzzleListDatabase.initInstance(this).hasPendingSync();
                            int consentStatus = ConsentManager2.getOrCreate(this).getPersonalizedAdsState(this);
                            boolean gdprRegion = AppUtility.isEuRegion(this);
                            boolean consent = ConsentManager2.getOrCreate(this).isAdsConsentAccepted(this);
                            String val = "adFree";

                            // An empty network type is reported as "noNetwork".
                            if (network.length() == 0) {
                                network = "noNetwork";
                            }

                            Bundle noAdParams = new Bundle();
                            noAdParams.putInt("appUsage", appUsage);
                            noAdParams.putString("network", network);
                            noAdParams.putInt("consentState", consentStatus);
                            noAdParams.putBoolean("isTablet", isTablet);
                            noAdParams.putBoolean("lowMem", lowMemory);
                            noAdParams.putBoolean("highANR", highAnr);
                            noAdParams.putBoolean("banner", banner);
                            noAdParams.putBoolean("native", nativead);
                            noAdParams.putBoolean("interstitial", iad);
                            noAdParams.putBoolean("rewarded", rad);
                            noAdParams.putBoolean("adFree", hasPendingSync);
                            noAdParams.putBoolean("gdpr", gdprRegion);
                            noAdParams.putBoolean("consent", consent);

                            String action = val;

                            // The action keeps "adFree" while a sync is pending. Otherwise the
                            // first matching case wins: usage below 3, high-ANR device, low
                            // memory, neither side ad enabled. If none applies, it is a
                            // comma-joined summary such as "wifi,1,0" built from the network type,
                            // the region flag and the consent flag.
                            if (!hasPendingSync) {
                                if (appUsage < 3) {
                                    action = "newUser";
                                } else if (highAnr) {
                                    action = "highANR";
                                } else if (lowMemory) {
                                    action = "lowMem";
                                } else if ((!banner && !nativead)) {
                                    action = "noSideAds";
                                } else {
                                    action = network + "," + (gdprRegion ? "1" : "0") + "," + (consent ? "1" : "0");
                                }
                            }

                            noAdParams.putString("action", action);
                            noAdParams.putString("actionValue", String.valueOf(consentStatus));

                            AppUtility.logAnalyticsEvent(getApplicationContext(), "no_ad_game_finish", noAdParams);
                        }
                    }
                }
            } else {
                AppUtility.logAnalyticsEvent(getApplicationContext(), "templated_game_finish", params);
            }

        } catch (Exception ex) {
            AppUtility.logException(ex);
        }

    }

    /**
     * Sends an analytics event with an action and a value, but never from debug devices.
     */
    private void logEvent(String name, String action, String value) {

        if (!AppUtility.isDebugDevice()) {
            Bundle params = new Bundle();
            params.putString("action", action);
            params.putString("actionValue", value);
            AppUtility.logAnalyticsEvent(getApplicationContext(), name, params);
        }

    }

    // -- APP SPECIFIC UTILS -------------------------------------------------


}
