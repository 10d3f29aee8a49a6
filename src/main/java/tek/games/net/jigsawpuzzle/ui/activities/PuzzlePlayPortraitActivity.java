/*
 * Runs the portrait play screen of a jigsaw puzzle. After a short delay it reads the launch extras
 * and wires a board view, a side piece inventory and a shared drag container. It builds the pieces
 * on a worker thread, then either finishes an already solved restored game or starts the preview,
 * tutorials, hints and ads. Board and inventory events come back through listeners: these save
 * progress to a paused list, filter the inventory to the zoomed area and, once the board is
 * complete, open a completion view with next-puzzle suggestions. The loading, completed and saving
 * flags gate saving and completion, and most deferred work is posted to one handler that onDestroy
 * clears.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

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

import ads.AdManager;
import ads.ConsentManager2;

import host.AlternateHostActivity;

import com.google.firebase.perf.metrics.Trace;

import app.data.PuzzleListDatabase;
import app.data.StoreItem;

import app.dialogs.AlphaSelectorDialog;
import app.dialogs.BoardBackgroundDialog;
import app.dialogs.ConfirmationDialog;
import app.dialogs.ImageSizeSelectorDialog;
import app.dialogs.MusicSoundDialog;
import app.dialogs.PanLockDialog;
import app.dialogs.PieceLocationHintDialog;

import java.util.ArrayList;
import java.util.Date;

import app.menu.HomeMenuFragment2;
import app.menu.OptionsMenuFragment;

import app.menu.items.MenuActionListener;
import app.menu.items.MenuItemType;

import org.json.JSONArray;
import org.json.JSONObject;

import com.google.firebase.perf.FirebasePerformance;

import puzzle.PuzzlePiece;
import puzzle.PuzzleSanityChecker;

import app.analytics.SoundManager;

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

import app.util.AppUtility;
import app.util.PuzzlePieceBuilder;
import app.util.SettingManager;

/**
 * The activity is the MenuActionListener for the home and options menu fragments it adds in
 * buildUI. It also answers their message, toast and dialog requests, marshalling those calls to
 * the UI thread when needed.
 */
public class PuzzlePlayPortraitActivity extends AlternateHostActivity implements MenuActionListener {
    private ZoomableLayout zoomLayout;
    private PuzzleBoardView boardView;
    private PuzzlePieceInventory pieceInventory;
    private CompositeButton edgeFilterButton;
    private CompositeButton optionsButton;
    private CompositeButton homeButton;
    private CompositeButton panLockButton;
    private RelativeLayout inventoryHolder;
    private PuzzlePreviewWindow previewWindow;
    private FrameLayout toastHolder;
    private LabelView toastLabel;
    private PuzzleTutorialView tutorialView;
    private SpeechBubbleView speechBubble;

    /**
     * Bound to the thread that constructs the activity, which is the main thread. Every delayed
     * task in this class is posted here, and onDestroy removes all of them at once so none runs
     * against disposed views.
     */
    private final Handler handler = new Handler();
    private DragContainer dragContainer;
    private LoadingView loadingView;
    private RelativeLayout imageInfoHolder;
    private LabelView imageDescLabel;
    private LabelView imageArtistLabel;

    private RelativeLayout imageInfoAltHolder;
    private LabelView imageDescAltLabel;
    private LabelView imageArtistAltLabel;
    private LabelView genAiLabel;
    private LabelView genAiAltLabel;
    private AdManager adManager;

    private HomeMenuFragment2 homeMenu;
    private OptionsMenuFragment optionsMenu;
    private BoardBackgroundDialog backgroundDialog;
    private MusicSoundDialog musicDialog;

    /**
     * Last zoom scale, left and top that actually updated the inventory filter. onZoomChanged
     * measures new gestures against them, and togglePreviewImage uses them to draw the current
     * view box in the preview.
     */
    private float lastScale = 1.0f;
    private int lastLeft = 0;
    private int lastTop = 0;
    /**
     * When true, zoom and pan changes limit the inventory to pieces inside the visible board area.
     * Only this field changes at runtime; the stored isInGameMagicZoomOn setting is read once in
     * buildUI.
     */
    private boolean magicZoomOn = false;
    /**
     * True from showLoading until hideLoading. The worker in buildPuzzlePieces checks it between
     * steps and quits once onDestroy sets it false. Saves and the back key are ignored while it is
     * true.
     */
    private boolean loading = false;
    /**
     * Raw JSON of the store entry, parsed by parseStoreItem and passed back into
     * StoreItem.fromGameState when progress is saved.
     */
    private String puzzleItem = "";
    /**
     * Starts as the launch extra, but buildPuzzlePieces overwrites it with whether saved board or
     * inventory state files exist.
     */
    private boolean fromHistory = false;
    private boolean templatedPuzzle = false;
    private boolean rotationEnabled = false;
    private String puzzleUuid = "";
    private String metaDataPath = "";
    private String puzzleImagePath = "";
    /**
     * Set from the size of the built piece list. It is the denominator for progress and the total
     * for the completion mismatch check.
     */
    private int pieceCount = 0;
    private int coinAward = 0;
    private int starAward = 0;
    private boolean mystery = false;
    private String artist = "";
    private String desc = "";
    /**
     * A value of 1 makes the generated-image label visible next to the image description.
     */
    private int genAiIndex = -1;

    private boolean leftHandedUI = false;
    /**
     * Timestamp that limits updateLockIcon to at most one icon update per second.
     */
    private long lastCheckTime = 0;
    /**
     * Zoom slop in pixels and the minimum time between filter updates. Both are computed lazily on
     * the first relevant zoom change, with zero meaning not yet computed.
     */
    int zoomSlop = 0;
    long zoomDelay = 0L;
    long lastFilterUpdate = 0L;
    /**
     * Set in showCompletion. Once true, saving is skipped, onSaveInstanceState records it, and
     * onDestroy reports to the completion view instead of logging a skipped game.
     */
    private boolean completed = false;
    private RelativeLayout completionHolder;
    private PuzzleCompletionFullScreenView completionView;
    private NextPuzzleToPlayView nextPuzzleView;
    /**
     * Suggested next puzzles from loadPuzzlesAsync. It stays null on low-memory devices, where
     * loading is skipped.
     */
    private ArrayList suggestions = null;
    private RelativeLayout adBannerHolder;
    private RelativeLayout adNativeHolder;
    /**
     * Lets maybeRequestAds trigger its ad load at most once per activity instance.
     */
    private boolean adsRequested = false;
    /**
     * Once true, shouldShowPlacementHint shows nothing more for the rest of this game.
     */
    private boolean hintsDisabled = false;
    /**
     * Debounces onInventoryCountChanged so that only one relaxed-filter check is queued at a time.
     */
    private boolean countChangedPending = false;
    private PanLockDialog panLockDialog;
    ConfirmationDialog confirmationDialog;
    /**
     * Prevents scheduleEmptyInventoryCheck from queuing a second check while one is pending.
     */
    boolean emptyCheckPending = false;
    /**
     * Read and written by saveActiveHistory and read by saveActiveHistoryAsync to avoid starting
     * overlapping saves.
     */
    private boolean saving = false;
    private boolean ghostHintShown = false;
    private PieceLocationHintDialog pieceHintDialog;
    /**
     * Number of piece-location hints applied in this game. computeHintThreshold raises the
     * wrong-placement threshold as it grows.
     */
    private int hintCount = 0;

    /**
     * Clears both saved state files and removes this puzzle and cut from the paused list. It does
     * nothing before buildUI has bound the views or after onDestroy has nulled them;
     * callDeleteMethod is passed straight through to removeFromPausedList.
     */
    private void deleteActiveHistory(boolean callDeleteMethod) {
        if (boardView != null && pieceInventory != null) {
            AppUtility.logDebug(TAG, "deleteActiveHistory -> " + callDeleteMethod);

            pieceInventory.clearSavedState();
            boardView.deleteSavedState();
            PuzzleListDatabase.initInstance(PuzzlePlayPortraitActivity.this)
                    .removeFromPausedList(puzzleUuid, metaDataPath, rotationEnabled, false, callDeleteMethod);
        }
    }

    private final static String TAG = "PuzzlePlayPortraitActivity";

    /**
     * Shows the loading view first, which also binds dragContainer, so buildUI can rely on it. A
     * recreated instance whose predecessor had finished the puzzle is sent home; otherwise the UI
     * is built 300 ms later from the intent extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning here skips setContentView, so no view fields are bound. The null checks in the
        // lifecycle methods below keep them harmless.
        if(!isSplashAllowed()) {
            return;
        }

        setContentView(R.layout.activity_puzzle_play_portrait);

        String alignment = "portrait";
        AppUtility.logInfo(TAG, "inventory_alignment -> "+alignment);
        AppUtility.logDebug(TAG, "onCreate");

        showLoading();
        // The flag is written only by onSaveInstanceState when completed was true. Such an
        // instance is not rebuilt; the whole task is replaced by the puzzle list.
        if (savedInstanceState != null && savedInstanceState.getBoolean("PuzzleCompletedSavedState", false)) {
            AppUtility.logInfo(TAG, "returning To Already Completed Puzzle");
            AppUtility.logDebug(TAG, "Going back to home screen to handle any pending rewards there");
            navigateBackToHome(200L);
        } else {
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            PuzzlePlayPortraitActivity.this.buildUI(getIntent().getExtras());
                        }
                    }, 300L
            );
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        AppUtility.logDebug(TAG, "onStop");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppUtility.logDebug(TAG, "onRestart");
    }

    /**
     * buildUI is posted 300 ms after onCreate, so on the first resume boardView and adManager are
     * normally still null and nothing here runs. Later resumes restart the board and ads and may
     * trigger the late ad load.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppUtility.logDebug(TAG, "onResume 1");

        if (boardView != null) {
            boardView.startGame();
            AppUtility.logDebug(TAG, "onResume 2");
        }
        if (adManager != null) {
            adManager.onResume();
            AppUtility.logDebug(TAG, "onResume 3");
            maybeRequestAds();
            AppUtility.logDebug(TAG, "onResume 4");
        }
    }


    /**
     * Only a completed game writes a flag. An unfinished game relies on the saved state files and
     * the paused list instead of the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppUtility.logInfo(TAG, "onSaveInstanceState");

        if (completed) {
            AppUtility.logInfo(TAG, "PuzzleCompletedSavedState -> true");
            outState.putBoolean("PuzzleCompletedSavedState", true);
        }
    }

    /**
     * Pausing saves progress with callDeleteMethod true, so a game with no state file is removed
     * from the paused list. Any exception, including one from super.onPause, is logged rather than
     * thrown.
     */
    @Override
    public void onPause() {
        try {
            super.onPause();

            AppUtility.logDebug(TAG, "onPause");
            if (boardView != null) {
                boardView.pauseGame();

                onBoardSaveRequest(true);
            }

            if (adManager != null) {
                adManager.onPause();
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * Teardown order matters: progress is checked and saved while the views are still referenced,
     * completion or skip is reported, then loading is cleared so a running build worker stops.
     * Views are disposed and pending handler tasks removed before the fields are nulled.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtility.logDebug(TAG, "onDestroy");
        // Must run first, because it needs boardView and pieceInventory and these are set to null
        // further down.
        checkSaveProgress();

        if (completed) {
            if (completionView != null) {
                completionView.reportRewardVideoUsage("onDestroy");
                completionView.onLeave("destroy");
            }
        } else if (templatedPuzzle) {
            logEvent("templated_game_skipped", "onDestroy", "PuzzleNotCompleted");

        }

        // The build worker in buildPuzzlePieces returns at its next loading check once this is
        // false.
        loading = false;
        completed = false;

        if (dragContainer != null) {
            dragContainer.dispose();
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

        if (musicDialog != null) {
            musicDialog.dismissWindow();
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

        // Removes every pending delayed task, such as tutorials, hints, toasts or navigation, so
        // none touches the views disposed above.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        previewWindow = null;
        boardView = null;
        pieceInventory = null;
        musicDialog = null;
        backgroundDialog = null;
        completionView = null;
        nextPuzzleView = null;
        suggestions = null;

        // Asks SettingManager to write out the many putValue calls made during play, but only if
        // it was ever initialized.
        if(SettingManager.isInitialized()) {
            SettingManager.getInstance(this).scheduleFlush();
        }
    }


    /**
     * Logs the finish event, named templated_game_finish or game_play_finish, with the same fields
     * as the start event plus the play time. For regular games it also logs device-split or no-ad
     * diagnostics, depending on whether the tutorial is done. Failures are only logged.
     */
    private void logFinishEvent() {
        try {
            String action = "adFree";
            Bundle bundle = new Bundle();
            bundle.putBoolean("history", fromHistory);
            bundle.putBoolean("rotating", rotationEnabled);
            bundle.putString("puzzle_id", puzzleUuid);
            bundle.putString("puzzle_cut", metaDataPath);
            bundle.putInt("piece_count", pieceCount);
            bundle.putInt("award_coins", coinAward);
            bundle.putInt("award_stars", starAward);
            bundle.putBoolean("isMystery", mystery);
            // getGamePlayDuration is in milliseconds and is divided down to whole seconds, so
            // 95,400 ms becomes 95. A null boardView throws here and lands in the catch.
            bundle.putLong("game_duration", boardView.getGamePlayDuration() / 1000L);
            bundle.putBoolean("leftHandedUI", leftHandedUI);
            bundle.putBoolean("reward_booster", SettingManager.getInstance(this).getBoolean("hasActiveRewardBooster", false));


            if (templatedPuzzle) {
                AppUtility.logAnalyticsEvent(getApplicationContext(), "templated_game_finish", bundle);
            } else {
                AppUtility.logAnalyticsEvent(getApplicationContext(), "game_play_finish", bundle);


                if (PuzzleListDatabase.hasInstance()) {
                    if (PuzzleListDatabase.initInstance(this).isTutorialDone()) {
                        if (AppUtility.isTablet(this)) {
                            AppUtility.logAnalyticsEvent(getApplicationContext(), "ad_game_finish_tablet", bundle);
                        } else {
                            AppUtility.logAnalyticsEvent(getApplicationContext(), "ad_game_finish_mobile", bundle);
                        }
                    } else {
                        // Every one of the four singletons must already be initialized; otherwise
                        // the no-ad diagnostics event is not sent at all.
                        if (SettingManager.isInitialized() && ConsentManager2.isInstantiated() && PuzzleListDatabase.hasInstance() && AdManager.isInitialized()) {
                            int appUsage = SettingManager.getInstance(this).getInt("appUsageCounter", 0);
                            String network = AppUtility.getNetworkType(this);
                            boolean isTablet = AppUtility.isTablet(this);
                            boolean isLowMemoryDevice = AppUtility.isLowMemoryDevice();
                            boolean isChromebook = AppUtility.isChromebookDevice(this);
                            boolean canShowBanner = AdManager.init(this).isBannerEnabled();
                            boolean canShowNative = AdManager.init(this).isNativeEnabled();
                            boolean canShowInterstitial = AdManager.init(this).isInterstitialEnabled();
                            boolean canShowRewarded = AdManager.init(this).isRewardVideoEnabled();
                            // The adFree flag comes from hasPendingSync, the same check loadAdSlot
                            // uses to skip the side ad slot.
                            boolean isAdFree = PuzzleListDatabase.initInstance(this).hasPendingSync();

                            int consentState = ConsentManager2.getOrCreate(this).getPersonalizedAdsState(this);
                            boolean isEuRegion = AppUtility.isEuRegion(this);
                            boolean hasConsent = ConsentManager2.getOrCreate(this).isAdsConsentAccepted(this);

                            // An empty network type is replaced so that the composite action below
                            // never starts with a comma.
                            if (network.length() == 0) {
                                network = "noNetwork";
                            }

                            bundle = new Bundle();
                            bundle.putInt("appUsage", appUsage);
                            bundle.putString("network", network);
                            bundle.putInt("consentState", consentState);
                            bundle.putBoolean("isTablet", isTablet);
                            bundle.putBoolean("lowMem", isLowMemoryDevice);
                            bundle.putBoolean("highANR", isChromebook);
                            bundle.putBoolean("banner", canShowBanner);
                            bundle.putBoolean("native", canShowNative);
                            bundle.putBoolean("interstitial", canShowInterstitial);
                            bundle.putBoolean("rewarded", canShowRewarded);
                            bundle.putBoolean("adFree", isAdFree);
                            bundle.putBoolean("gdpr", isEuRegion);
                            bundle.putBoolean("consent", hasConsent);

                            String actionValue = String.valueOf(consentState);

                            // The first matching case names the action: adFree, then newUser under
                            // 3 app uses, then highANR on Chromebooks, then lowMem, then noSideAds
                            // when neither banner nor native ads are allowed. Otherwise the action
                            // is network, EU flag and consent flag joined by commas. For example,
                            // network "x" outside the EU with consent gives "x,0,1".
                            if (isAdFree) {
                                action = "adFree";
                            } else {
                                if (appUsage < 3) {
                                    action = "newUser";
                                } else {
                                    if (isChromebook) {
                                        action = "highANR";
                                    } else {
                                        if (isLowMemoryDevice) {
                                            action = "lowMem";
                                        } else {
                                            if (!canShowBanner && !canShowNative) {
                                                action = "noSideAds";
                                            } else {
                                                if (isEuRegion) {
                                                    action = network + "," + "1";
                                                } else {
                                                    action = network + "," + "0";
                                                }

                                                if (hasConsent) {
                                                    action = action + "," + "1";
                                                } else {
                                                    action = action + "," + "0";
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            bundle.putString("action", action);
                            bundle.putString("actionValue", actionValue);
                            AppUtility.logAnalyticsEvent(getApplicationContext(), "no_ad_game_finish", bundle);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Sends templated_game_start or game_play_start with the puzzle, cut, piece count, awards and
     * UI flags. It is called only from the build callback, after pieceCount is known.
     */
    private void logStartEvent() {
        try {
            Bundle bundle = new Bundle();
            bundle.putBoolean("history", fromHistory);
            bundle.putBoolean("rotating", rotationEnabled);
            bundle.putString("puzzle_id", puzzleUuid);
            bundle.putString("puzzle_cut", metaDataPath);
            bundle.putInt("piece_count", pieceCount);
            bundle.putInt("award_coins", coinAward);
            bundle.putInt("award_stars", starAward);
            bundle.putBoolean("isMystery", mystery);
            bundle.putBoolean("leftHandedUI", leftHandedUI);
            bundle.putBoolean("reward_booster", SettingManager.getInstance(this).getBoolean("hasActiveRewardBooster", false));

            if (templatedPuzzle) {
                AppUtility.logAnalyticsEvent(getApplicationContext(), "templated_game_start", bundle);
            } else {
                AppUtility.logAnalyticsEvent(getApplicationContext(), "game_play_start", bundle);
            }

        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }


    /**
     * Back is ignored while loading. Once the menus exist, it opens the exit dialog unless a piece
     * is being dragged, so a drag is not interrupted. Before buildUI has created homeMenu, the
     * default back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (!loading) {
            if (homeMenu != null) {
                if (dragContainer == null || !dragContainer.isDragging()) {
                    homeMenu.showExitDialog(true, true);
                    AppUtility.logInfo(TAG, "onBackPressed 1");
                } else {
                    AppUtility.logInfo(TAG, "no back button while dragging.");
                }
            } else {
                super.onBackPressed();
                AppUtility.logInfo(TAG, "onBackPressed 2");
            }
        }
    }

    /**
     * Binds views, adds both menu fragments and reads the puzzle extras. It then wires the board,
     * inventory, zoom, drag and dialog listeners and starts the piece build in the background.
     * Missing extras or any exception during setup finishes the activity.
     */
    private void buildUI(Bundle bundle) {
        AppUtility.logDebug(TAG, "buildUI");
        if (bundle != null) {
            try {
                adManager = AdManager.init(this);
                edgeFilterButton = (CompositeButton) findViewById(R.id.btnEdgeFilter);
                zoomLayout = (ZoomableLayout) findViewById(R.id.zoomableLayout);
                boardView = (PuzzleBoardView) findViewById(R.id.puzzleBoardView);
                optionsButton = (CompositeButton) findViewById(R.id.btnOptionsMenu);
                homeButton = (CompositeButton) findViewById(R.id.btnHomeMenu);
                panLockButton = (CompositeButton) findViewById(R.id.btnPanLock);

                pieceInventory = (PuzzlePieceInventory) findViewById(R.id.pieceInventory);

                previewWindow = (PuzzlePreviewWindow) findViewById(R.id.pnlPreviewHolder);


                inventoryHolder = (RelativeLayout) findViewById(R.id.pnlInventoryWholeHolder);
                completionHolder = (RelativeLayout) findViewById(R.id.pnlCompletionViewHolder);
                nextPuzzleView = (NextPuzzleToPlayView) findViewById(R.id.nextPuzzleToPlayView);
                adBannerHolder = (RelativeLayout) findViewById(R.id.adViewBannerHolder);
                adNativeHolder = (RelativeLayout) findViewById(R.id.adViewNativeHolder);
                toastHolder = (FrameLayout) findViewById(R.id.pnlCustomToastHolder);
                toastLabel = (LabelView) findViewById(R.id.lblToastMessage);

                tutorialView = (PuzzleTutorialView) findViewById(R.id.puzzleTutorialView);
                speechBubble = (SpeechBubbleView) findViewById(R.id.speechBubbleBoardView);

                imageInfoHolder = (RelativeLayout) findViewById(R.id.pnlImageInformation);
                imageDescLabel = (LabelView) findViewById(R.id.txtImageDesc);
                imageArtistLabel = (LabelView) findViewById(R.id.txtImageArtist);

                imageInfoAltHolder = (RelativeLayout) findViewById(R.id.pnlImageInformationAlt);
                imageDescAltLabel = (LabelView) findViewById(R.id.txtImageDescAlt);
                imageArtistAltLabel = (LabelView) findViewById(R.id.txtImageArtistAlt);

                genAiLabel = (LabelView) findViewById(R.id.txtImageGenAI);
                genAiAltLabel = (LabelView) findViewById(R.id.txtImageGenAIAlt);

                completionView = (PuzzleCompletionFullScreenView) findViewById(R.id.completionViewAlt);

                // Both fragments are added to the same holder container in separate transactions,
                // home menu first.
                homeMenu = HomeMenuFragment2.newInstance(super.isLoaded());
                optionsMenu = OptionsMenuFragment.newInstance(super.isLoaded());

                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.optionsMenuFragmentHolder, homeMenu)
                        .commit();

                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.optionsMenuFragmentHolder, optionsMenu)
                        .commit();

                // Extras are read before anything else uses them. parseStoreItem then fills
                // mystery, artist, desc and genAiIndex from the JSON string.
                puzzleItem = bundle.getString("puzzleItem", "");
                fromHistory = bundle.getBoolean("fromHistory", false);
                templatedPuzzle = bundle.getBoolean("templatedPuzzle", false);
                rotationEnabled = bundle.getBoolean("rotationEnabled", false);
                puzzleUuid = bundle.getString("puzzleUUID", "");
                metaDataPath = bundle.getString("metaDataPath", "");
                puzzleImagePath = bundle.getString("puzzleImagePath", "");
                coinAward = bundle.getInt("puzzleCoinAward", 0);
                starAward = bundle.getInt("puzzleStarAward", 0);

                parseStoreItem(puzzleItem);

                // With no image, nothing else is set up. After 750 ms the error is logged and the
                // user goes home, falling back to finish if there is no home menu.
                if (!AppUtility.assetOrFileExists(this, puzzleImagePath)) {
                    AppUtility.logDebug(TAG, "puzzle image does NOT exist!");
                    handler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    logEvent("game_error", "NoPuzzleImage", "NoPuzzleImage");
                                    if (homeMenu != null) {
                                        AppUtility.logInfo(TAG, "home_request");
                                        homeMenu.goHome();
                                    } else {
                                        finish();
                                    }
                                }
                            }, 750L);
                    return;
                }


                // bounds is the inset play area and originals is the full area. getContentSize may
                // return zeros before API 28, in which case the insets come only from AppUtility.
                int[] fixedLayoutInsets = AppUtility.computeFixedLayoutInsets(this, this.getContentSize());
                Rect bounds = this.buildInsetRect(fixedLayoutInsets);
                Rect originals = this.buildFullRect(fixedLayoutInsets);

                showPuzzleInfo();
                previewWindow.setContentBounds(bounds, new PuzzlePreviewWindow.PreviewCloseListener() {
                    @Override
                    public void onClose() {
                        closePreviewWindow();
                    }
                });

                // dragContainer was bound by showLoading in onCreate, so it is not null here even
                // though it is never looked up in this method.
                dragContainer.setLeftHandedUI(leftHandedUI);

                // The mistake listener routes wrong rotations to the rotation tutorial hint. For
                // wrong placements it returns whether a hint was shown.
                boardView.initBoard(this.dragContainer, this.metaDataPath, this.puzzleImagePath,
                        this.puzzleUuid, originals, bounds, this.rotationEnabled, new PuzzleBoardView.MistakeListener() {
                            @Override
                            public void onRotationMistakes(int i) {
                                PuzzlePlayPortraitActivity.this.onRotationHintRequest(i);
                            }

                            @Override
                            public boolean onIncorrectPlacement(PuzzlePiece piece, int wrongPlacementCount, int successfulPlacementCount, boolean isCompletionReady) {
                                return PuzzlePlayPortraitActivity.this.shouldShowPlacementHint(piece, wrongPlacementCount, successfulPlacementCount, isCompletionReady);
                            }
                        });

                // Templated puzzles log the sum of both counts on every change as progress.
                pieceInventory.setupInventoryWithBottomFlag(this.dragContainer, this.metaDataPath, this.puzzleImagePath,
                        this.puzzleUuid, this.rotationEnabled, true, new PuzzlePieceInventoryAdapter.OnCountChangedListener() {
                            @Override
                            public void onCountChanged(int i, int i1) {
                                PuzzlePlayPortraitActivity.this.onInventoryCountChanged(i, i1);
                                if (PuzzlePlayPortraitActivity.this.templatedPuzzle) {
                                    PuzzlePlayPortraitActivity.this.logEvent("templated_game_progress", "drag", String.valueOf((i + i1)));
                                }
                            }
                        });

                magicZoomOn = SettingManager.getInstance(this).getBoolean("isInGameMagicZoomOn", true);
                // Gesture callbacks are wrapped so that a filter or icon error is logged instead
                // of crashing a touch event.
                zoomLayout.setOnScaleChangedListener(new ZoomableLayout.OnScaleChangedListener() {
                    public void onScaleChanged(float scale, int left, int top, boolean isDragging) {
                        try {
                            PuzzlePlayPortraitActivity.this.onZoomChanged(scale, left, top, isDragging);
                        } catch (Exception e) {
                            AppUtility.logException(e);
                        }
                    }

                    @Override
                    public void onGestureEnd() {
                        try {
                            PuzzlePlayPortraitActivity.this.updateLockIcon();
                        } catch (Exception e) {
                            AppUtility.logException(e);
                        }
                    }
                });

                // A completion candidate finishes the game with the animated reveal after 500 ms,
                // but only if onPuzzleBoardCompleted finds the inventory empty.
                boardView.setOnPuzzleBoardCompleteListener(new PuzzleBoardView.CompletionListener() {
                    @Override
                    public void onCompletionCandidate() {
                        onPuzzleBoardCompleted(500L, true);
                    }
                });

                // Board-triggered saves keep history even without a state file (callDeleteMethod
                // false). They also try the one-time edge filter hint.
                boardView.setOnPuzzleBoardSaveRequestListener(new PuzzleBoardView.SaveRequestListener() {
                    public void onSaveRequested() {
                        onBoardSaveRequest(false);
                        showEdgeFilterHint(500L);
                    }
                });

                // A dropped piece with no target returns to the inventory at its old index, unless
                // the board already holds the same piece, so a piece never ends up in both places.
                pieceInventory.setOnItemDragEndWithNoOwnerListener(new PuzzlePieceInventory.ItemDragEndListener() {
                    @Override
                    public void onDragEndNoOwner(int index, PuzzlePiece puzzlePiece, boolean fitPiece, boolean removeWithDrag) {

                        if (boardView != null) {
                            if (!boardView.containsDuplicate(puzzlePiece)) {
                                if (pieceInventory != null) {
                                    pieceInventory.insertPiece(index, puzzlePiece, fitPiece, removeWithDrag);
                                    AppUtility.logDebug(TAG, "setOnItemDragEndWithNoOwnerListener addItem 1");
                                }
                            } else {
                                AppUtility.logDebug(TAG, "This item is already available on the board ..");
                            }
                        } else {
                            if (pieceInventory != null) {
                                pieceInventory.insertPiece(index, puzzlePiece, fitPiece, removeWithDrag);
                                AppUtility.logDebug(TAG, "setOnItemDragEndWithNoOwnerListener addItem 2");
                            }
                        }
                    }
                });

                // The swipe that starts a drag points from the inventory toward the board: right
                // for the left-handed layout and left otherwise.
                DragTouchListener.SwipeDirection swipeDirection;
                if (leftHandedUI) {
                    swipeDirection = DragTouchListener.SwipeDirection.RIGHT;
                } else {
                    swipeDirection = DragTouchListener.SwipeDirection.LEFT;
                }

                // getBounds returns the board's on-screen rectangle, or an empty one after
                // disposal. findItemAt maps a touch to an inventory cell, and dropItem starts a
                // side drag from that cell with the initial x offset.
                pieceInventory.setOnTouchListener(new DragTouchListener(PuzzlePlayPortraitActivity.this, swipeDirection, new DragTouchListener.DragCallback() {
                    @Override
                    public RectF getBounds() {
                        if (boardView != null) {
                            final int[] location = new int[2];
                            boardView.getLocationOnScreen(location);
                            return new RectF(location[0], location[1], location[0] + boardView.getWidth(), location[1] + boardView.getHeight());
                        } else {
                            return new RectF();
                        }
                    }

                    @Override
                    public void dropItem(InventoryViewHolder item, int initialXOffset) {
                        if (item != null) {
                            if (pieceInventory != null) {
                                item.startDragSide(item.itemView, leftHandedUI, initialXOffset);
                            }
                        }
                    }

                    @Override
                    public InventoryViewHolder findItemAt(MotionEvent event) {
                        if (pieceInventory != null) {
                            return pieceInventory.getPieceViewAt(event.getX(), event.getY());
                        } else {
                            return null;
                        }
                    }
                }));


                backgroundDialog = new BoardBackgroundDialog(this, leftHandedUI, new BoardBackgroundDialog.BoardBackgroundListener() {
                    @Override
                    public void onBackgroundSelected(BackgroundOption option) {
                        if (option != null) {
                            applyBackground(option);
                        }
                    }
                });

                // The currently selected tile is applied to both board and inventory at startup,
                // before the user opens the dialog.
                BackgroundOption defaultBackgroundOption = backgroundDialog.findSelectedTile();
                if (boardView != null && pieceInventory != null) {
                    boardView.setBoardBackgroundImage(defaultBackgroundOption.getImagePath(), defaultBackgroundOption.isLocked());
                    pieceInventory.setInventoryBackgroundImage(defaultBackgroundOption.getName());
                }


                musicDialog = new MusicSoundDialog(this, new MusicSoundDialog.MusicSoundCallback() {
                    @Override
                    public void onMusicToggled() {
                        PuzzlePlayPortraitActivity.this.syncBackgroundMusic();
                    }

                    @Override
                    public void onMusicTrackSelected(String musicFile) {
                        if (musicFile != null) {
                            PuzzlePlayPortraitActivity.this.applyBackgroundMusic(musicFile);
                        }
                    }
                });

                optionsButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        PuzzlePlayPortraitActivity.this.showOptionsMenu();
                    }
                });

                homeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            PuzzlePlayPortraitActivity.this.showHomeMenu();
                        } catch (Exception e) {
                            AppUtility.logException(e);
                        }
                    }
                });

                panLockButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            PuzzlePlayPortraitActivity.this.onPanLockClicked();
                        } catch (Exception e) {
                            AppUtility.logException(e);
                        }
                    }
                });

                edgeFilterButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        PuzzlePlayPortraitActivity.this.toggleEdgeFilter();
                    }
                });

                // The callback always runs on the UI thread. An exception finishes the activity.
                // TRUE hides the loading view and, unless a restored game turns out to be already
                // solved, starts the preview, tutorial, start event and ads. If the worker quits
                // because loading went false, the callback is never called.
                buildPuzzlePiecesAsync(originals, bounds, new ValueCallback() {
                    @Override
                    public void onValue(Object value) {
                        if (value instanceof Exception) {
                            AppUtility.logException((Exception) value);
                            finish();
                        } else {
                            boolean piecesBuilt = (Boolean) value;
                            if (piecesBuilt) {
                                AppUtility.logInfo(TAG, "buildPuzzlePieces callback");
                                hideLoading();
                                if (!tryRestoreCompleted()) {
                                    showBackgroundPreviewDelayed(1200L);
                                    scheduleTutorial(2000L, false);
                                    logStartEvent();
                                    loadAdSlot();
                                    loadAds();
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

    // briefly shows the background preview, then fades it out unless the ghost image is switched on
    private void showBackgroundPreviewDelayed(long delay) {
        // Skipped for mystery puzzles. The preview starts at alpha 225, with size level 3 on
        // low-memory devices and 2 otherwise. After the delay it fades over 900 ms either to the
        // saved ghost alpha or fully out, and the ghost image menu item is kept in step.
        if (boardView != null && !mystery) {
            try {
                boardView.showBackgroundPreview(225, AppUtility.isLowMemoryDevice() ? 3 : 2);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (boardView != null) {
                                trackEvent(0L, "puzzle_background_fade_out");
                                if (SettingManager.getInstance(PuzzlePlayPortraitActivity.this).getBoolean("inGameBackgroundPreviewOn", false)) {
                                    int alpha = AlphaSelectorDialog.getPreviewAlpha(PuzzlePlayPortraitActivity.this, true);
                                    boardView.fadeBoardBitmap(900L, alpha);
                                    optionsMenu.enableGhostImage();
                                } else {
                                    boardView.fadeOutBoardBitmap(900L);
                                    optionsMenu.disableGhostImage();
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
    }

    /**
     * Posts showTutorial on the shared handler, so onDestroy cancels it if the screen closes
     * first.
     */
    private void scheduleTutorial(long delay, final boolean isManualTrigger) {
        try {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        showTutorial(isManualTrigger);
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
     * Opens the puzzle list with a slide transition, then finishAffinity closes this activity and
     * every activity below it in the task.
     */
    private void navigateBackToHome(long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    AppUtility.logInfo(TAG, "navigateBackToHome");
                    Intent intent = new Intent(PuzzlePlayPortraitActivity.this, PuzzleListActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
                    ActivityCompat.finishAffinity(PuzzlePlayPortraitActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, delay);
    }

    /**
     * Preloads a rewarded and an interstitial ad with no listener. It is called at start and once
     * more from maybeRequestAds.
     */
    private void loadAds() {
        if (adManager != null) {
            adManager.loadRewarded(this, null);
            adManager.loadInterstitial(this, null);
        }
    }

    /**
     * Skipped when hasPendingSync is true. A banner is preferred and a native ad is the fallback;
     * only the chosen holder is made visible. The ad unit IDs come from settings, and
     * useOwnBannerWaterfall switches the banner to the manager's own loader.
     */
    private void loadAdSlot() {
        try {
            if (!PuzzleListDatabase.initInstance(this).hasPendingSync()) {
                if (adManager != null && adManager.canShowBanner()) {
                    adBannerHolder.setVisibility(View.VISIBLE);
                    adNativeHolder.setVisibility(View.GONE);
                    String bannerAdUnitId = SettingManager.getInstance(this).getString("adMobBannerAdUnitId", "YOUR_BANNER_AD_UNIT_ID");

                    if (!SettingManager.getInstance(this).getBoolean("useOwnBannerWaterfall", false)) {
                        adManager.loadBannerForSide(this, adBannerHolder, leftHandedUI, bannerAdUnitId);
                    } else {
                        adManager.loadBannerAd(this, adBannerHolder);
                    }
                } else if (adManager != null && adManager.canShowNative()) {
                    adBannerHolder.setVisibility(View.GONE);
                    adNativeHolder.setVisibility(View.VISIBLE);
                    String nativeAdUnitId = SettingManager.getInstance(this).getString("adMobNativeAdUnitId", "YOUR_NATIVE_AD_UNIT_ID");
                    adManager.loadNativeAdForSide(this, adNativeHolder, leftHandedUI, nativeAdUnitId);
                }

            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * Only a game restored from history that the board already sees as solved is completed here,
     * with a 1 s delay and no animation. A true result tells the build callback to skip the normal
     * start flow.
     */
    private boolean tryRestoreCompleted() {
        if (boardView != null && pieceInventory != null && fromHistory && boardView.isCompletionCandidate()) {
            boolean puzzleCompleted = onPuzzleBoardCompleted(1000L, false);
            if (puzzleCompleted) {
                logEvent("game_error", "puzzle_loaded", "loaded_already_completed");
            }
            return puzzleCompleted;
        } else {
            return false;
        }
    }

    /**
     * Shows the ghost image bubble at most once per session, because of ghostHintShown, and only
     * if the preview was never used. It appears near the options button after the delay and hides
     * 5.5 s later. It also stores isEdgeFilterHintSeen as true, which closes the edge filter
     * branch in shouldShowPlacementHint.
     */
    private boolean showGhostImageHint(long delay) {
        try {
            boolean doGhostHint = !templatedPuzzle && !SettingManager.getInstance(this).getBoolean("inGameBackgroundPreviewSeen", false) && speechBubble != null && optionsButton != null && boardView != null;
            if (doGhostHint) {
                SettingManager.getInstance(this).putValue("isEdgeFilterHintSeen", "true");

                if (leftHandedUI) {
                    speechBubble.showNearView(R.string.show_ghost_image, 112, 78, optionsButton, 8, 1, delay, delay + 5500L, true, true, R.drawable.speech_bubble_left);
                } else {
                    speechBubble.showNearView(R.string.show_ghost_image, 112, 78, optionsButton, 8, 1, delay, delay + 5500L, true, true, R.drawable.speech_bubble_right);
                }

                ghostHintShown = true;
                AppUtility.logInfo(TAG, "showGhostImageHint");
                return true;
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
        return false;
    }

    /**
     * Shows the edge filter bubble next to its button once, then stores the seen flag so neither
     * this method nor shouldShowPlacementHint repeats it. It returns true only when the bubble was
     * scheduled.
     */
    private boolean showEdgeFilterHint(long delay) {
        try {
            boolean doEdgeHint = !templatedPuzzle && !SettingManager.getInstance(this).getBoolean("isEdgeFilterHintSeen", false) && !SettingManager.getInstance(this).getBoolean("gameEdgeFilterTutorialSeen", false) && speechBubble != null && edgeFilterButton != null && boardView != null;
            if (doEdgeHint) {
                SettingManager.getInstance(this).putValue("isEdgeFilterHintSeen", "true");

                if (leftHandedUI) {
                    speechBubble.showNearView(R.string.edge_filter_hint, 114, 78, edgeFilterButton, 8, 1, delay, delay + 5500L, true, true, R.drawable.speech_bubble_left);
                } else {
                    speechBubble.showNearView(R.string.edge_filter_hint, 114, 78, edgeFilterButton, 8, 1, delay, delay + 5500L, true, true, R.drawable.speech_bubble_right);
                }

                AppUtility.logInfo(TAG, "showEdgeFilterHint");
                return true;
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
        return false;
    }

    /**
     * The return value tells the board whether a hint took over this wrong placement. New users (2
     * or fewer app uses) first get the edge filter hint, then the ghost hint after 5 wrong
     * placements, then piece-location hints. Others get piece-location hints once the wrong count
     * reaches the threshold. Running out of hints, or the feature being off, disables hints for
     * the game.
     */
    private boolean shouldShowPlacementHint(PuzzlePiece piece, int wrongPlacementCount, int successfulPlacementCount, boolean isCompletionReady) {
        if (!hintsDisabled && !templatedPuzzle) {
            if (SettingManager.getInstance(this).getBoolean("allowBoardExtraHints", false)) {
                int appUsage = SettingManager.getInstance(this).getInt("appUsageCounter", 0);
                boolean isEdgeFilterHintSeen = SettingManager.getInstance(this).getBoolean("isEdgeFilterHintSeen", false) || SettingManager.getInstance(this).getBoolean("gameEdgeFilterTutorialSeen", false);
                boolean inGameBackgroundPreviewSeen = SettingManager.getInstance(this).getBoolean("inGameBackgroundPreviewSeen", false);
                int availablePieceLocationHints = SettingManager.getInstance(this).getInt("availablePieceLocationHints", 0);
                // This branch is checked before any wrong-placement count, so a new user who has
                // not seen the edge hint gets it on the first mistake.
                if (!isEdgeFilterHintSeen && appUsage <= 2) {
                    return showEdgeFilterHint(500L);
                } else if (wrongPlacementCount >= 5) {
                    if (appUsage <= 2) {
                        if (!inGameBackgroundPreviewSeen && !ghostHintShown) {
                            return showGhostImageHint(500L);
                        } else {
                            // With base 10 and cap 15 the threshold is 5 before any hint, then 10
                            // and 15 after later hints. Combined with the outer check of 5, the
                            // first location hint comes at 5 wrong placements.
                            boolean reachedThreshold = wrongPlacementCount >= computeHintThreshold(10, hintCount, 15);
                            if (reachedThreshold) {
                                if (availablePieceLocationHints > 0) {
                                    return shouldShowPieceLocationHint(piece, availablePieceLocationHints);
                                } else {
                                    // With no hints left the dialog is not shown and all further
                                    // hints stop for this game.
                                    logEvent("PieceLocationHint1", "noHint", "noHint");
                                    hintsDisabled = true;
                                }
                            }
                        }
                    } else {
                        // From 10 app uses the base is 20, so the threshold is 15, then 20 and
                        // capped at 20. Between 3 and 9 uses the base is 15, giving 10, 15 and
                        // then 20.
                        boolean reachedThreshold = wrongPlacementCount >= computeHintThreshold(appUsage >= 10 ? 20 : 15, hintCount, 20);
                        if (reachedThreshold) {
                            if (availablePieceLocationHints > 0) {
                                return shouldShowPieceLocationHint(piece, availablePieceLocationHints);
                            } else {
                                logEvent("PieceLocationHint1", "noHint", "noHint");
                                hintsDisabled = true;
                            }
                        }
                    }
                }
            } else {
                // The remote or stored switch is off, so hints stop for this game without being
                // evaluated again.
                hintsDisabled = true;
            }
        }

        return false;
    }

    /**
     * Builds and shows a dialog offering to place the piece for the user. It returns true once
     * shown. It returns false for templated puzzles, without a piece, or after the user ticked the
     * box that stores showPieceLocationHintDialog as false.
     */
    private boolean shouldShowPieceLocationHint(PuzzlePiece piece, int availablePieceLocationHints) {
        try {
            if (!templatedPuzzle) {
                if (boardView != null && SettingManager.getInstance(this).getBoolean("showPieceLocationHintDialog", true) && piece != null) {
                    pieceHintDialog = new PieceLocationHintDialog(this, super.isLoaded(), new PieceLocationHintDialog.HintListener() {
                        @Override
                        public void onDismissed() {
                        }

                        @Override
                        public void onResponse(String response, boolean isChecked) {
                            if (pieceHintDialog != null) {
                                if (isChecked) {
                                    logEvent("PieceLocationHint1", "Never", "Never");
                                }

                                // The checkbox is stored inverted, so ticking it turns off future
                                // hint dialogs for every later game.
                                SettingManager.getInstance(PuzzlePlayPortraitActivity.this).putValue("showPieceLocationHintDialog", String.valueOf(!isChecked));
                                if (response.equalsIgnoreCase("Positive")) {
                                    if (boardView != null) {
                                        // The piece is moved only after the dialog has finished
                                        // dismissing, so the placement animation is not hidden
                                        // behind it.
                                        pieceHintDialog.dismissWithCallback(new ValueCallback() {
                                            @Override
                                            public void onValue(Object value) {
                                                boardView.placePieceInCorrectPlace(piece, 200, true, new ValueCallback() {
                                                    @Override
                                                    public void onValue(Object value) {
                                                        Boolean success = (Boolean) value;
                                                        if (success) {
                                                            // The count saved is the one captured when the
                                                            // dialog was built, minus one; for example 3
                                                            // available becomes 2. It is decremented only when
                                                            // the board reports that the placement succeeded.
                                                            SettingManager.getInstance(PuzzlePlayPortraitActivity.this).putValue("availablePieceLocationHints", String.valueOf(availablePieceLocationHints - 1));
                                                            ++hintCount;
                                                            AppUtility.logInfo(TAG, "showPieceLocationHint");
                                                            logEvent("PieceLocationHint1", "ShowHint", "ShowHint");
                                                        }

                                                    }
                                                });
                                            }
                                        });
                                    }
                                } else {
                                    // Any response other than Positive counts as skipping and
                                    // turns off hints for this game.
                                    logEvent("PieceLocationHint1", "SkipHint", "SkipHint");
                                    hintsDisabled = true;
                                    pieceHintDialog.dismiss();
                                }
                            }

                        }
                    });
                    pieceHintDialog.showHintsLeft(availablePieceLocationHints);
                    pieceHintDialog.show();
                    return true;
                }
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }

        return false;
    }

    /**
     * Threshold is baseLimit + (hintCount - 1) * 5, capped at maxLimit. For example, base 15 and
     * cap 20 give 10 at hintCount 0, 15 at 1 and 20 from 2 on.
     */
    private int computeHintThreshold(int baseLimit, int hintCount, int maxLimit) {
        return Math.min(baseLimit + (hintCount - 1) * 5, maxLimit);
    }

    /**
     * Unticks the preview item in the options menu and then toggles the window, which hides it
     * because it is open when its close button is used.
     */
    private void closePreviewWindow() {
        if (optionsMenu != null) {
            optionsMenu.disablePreviewImage();
        }

        togglePreviewImage();
    }

    /**
     * Not loaded on low-memory devices. Up to 25 suggestions are requested. If the completion
     * content is already closed they are shown at once; otherwise onContentClose shows them later.
     */
    private void loadSuggestions() {
        if (!AppUtility.isLowMemoryDevice()) {
            PuzzleListDatabase.initInstance(PuzzlePlayPortraitActivity.this).loadPuzzlesAsync(puzzleUuid, 25, new ValueCallback() {
                @Override
                public void onValue(Object value) {
                    if (value != null && value instanceof ArrayList) {
                        if (nextPuzzleView != null && completionView != null) {
                            try {
                                suggestions = (ArrayList) value;
                                if (completionView.isContentHidden()) {
                                    showNextPuzzles(0L);
                                }
                            } catch (Exception e) {
                                AppUtility.logException(e);
                            }

                        }

                    }
                }
            });
        }

    }

    /**
     * Turns music on in settings, stops the current track and restarts playback 500 ms after the
     * stop callback. The track name here goes only into the analytics event; startBackgroundMusic
     * takes no argument.
     */
    private void applyBackgroundMusic(final String musicFile) {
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
                    }, 500L);
                }
            });
            logEvent("game_options", "background_music", musicFile);
        }
    }

    /**
     * A null or malformed string is tolerated; fields then keep their defaults: not mystery, empty
     * artist and description, and genAiIndex -1.
     */
    private void parseStoreItem(String jsonString) {
        if (jsonString != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                StoreItem item = StoreItem.fromJson(jsonObject);
                if (item != null) {
                    mystery = item.revealMystery();
                    artist = item.getArtist();
                    desc = item.getDesc();
                    genAiIndex = item.getIndex();
                }
            } catch (Exception ex) {
                AppUtility.logException(ex);
            }
        }
    }

    /**
     * Applies the chosen option to the board image, honouring its locked flag, and to the
     * inventory background, then logs the image path.
     */
    private void applyBackground(final BackgroundOption option) {
        if (boardView != null && pieceInventory != null && option != null) {
            boardView.setBoardBackgroundImage(option.getImagePath(), option.isLocked());
            pieceInventory.setInventoryBackgroundImage(option.getName());
            logEvent("game_options", "background_theme", option.getImagePath());
        }
    }

    /**
     * Returns {width, height} of the content view. It stays {0, 0} below API 28 on non-debug
     * devices, when the view is missing, or on error.
     */
    private int[] getContentSize() {
        int[] result = {0, 0};
        try {
            if (AppUtility.isDebugDevice() || Build.VERSION.SDK_INT >= 28) {
                View root = findViewById(android.R.id.content);
                if (root != null) {
                    int width = root.getWidth();
                    int height = root.getHeight();
                    result[0] = width;
                    result[1] = height;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds the play area from the layout insets. Left and top come from indexes 4 and 5; right
     * is index 0 plus index 3, and bottom is index 1 plus index 6. When index 4 or 5 is positive,
     * each side is pulled in by 2 dp vertically and by that amount times index 0 over index 1
     * horizontally; for example 6 px vertical and a 0.5 ratio give 3 px horizontal.
     */
    private Rect buildInsetRect(int[] insets) {
        float aspectRatio = 0f;
        int verticalOffset = 0;
        int horizontalOffset = 0;
        if (insets[4] > 0 || insets[5] > 0) {
            aspectRatio = (float) insets[0] / insets[1];
            verticalOffset = AppUtility.dpToPx(this, 2);
            horizontalOffset = Math.round(verticalOffset * aspectRatio);
        }
        Rect result = new Rect();
        result.left = insets[4] + horizontalOffset;
        result.top = insets[5] + verticalOffset;
        result.right = insets[0] + insets[3] - horizontalOffset;
        result.bottom = insets[1] + insets[6] - verticalOffset;
        return result;
    }

    /**
     * Full rectangle from the origin. Width is insets 0, 3 and 4 added together, and height is
     * insets 1, 5 and 6, so it encloses the inset play area.
     */
    private Rect buildFullRect(int[] insets) {
        Rect result = new Rect();
        result.left = 0;
        result.top = 0;
        result.right = insets[0] + insets[3] + insets[4];
        result.bottom = insets[1] + insets[5] + insets[6];
        return result;
    }

    /**
     * Runs the build on a new plain thread. A thrown exception is delivered to the callback on the
     * UI thread, where buildUI finishes the activity.
     */
    private void buildPuzzlePiecesAsync(final Rect originalSize, final Rect puzzlingSize, final ValueCallback callback) {
        AppUtility.logDebug(TAG, "buildPuzzlePieces");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    buildPuzzlePieces(originalSize, puzzlingSize, callback);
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
     * Shows the alternate image info panel after completion, fading it in over the given time.
     * Unlike showPuzzleInfo it is not blocked for mystery puzzles. Descriptions of 10 characters
     * or fewer show nothing, and artists of 5 or fewer are left out. Tapping the panel hides it.
     */
    private void showImageInfo(long duration) {
        try {
            imageInfoAltHolder.setVisibility(View.GONE);
            String boardDesc = desc;
            String boardArtist = artist;
            if (boardDesc != null && boardDesc.length() > 10) {
                imageDescAltLabel.setText(boardDesc);
                if (boardArtist != null && boardArtist.length() > 5) {
                    imageArtistAltLabel.setText("By: " + boardArtist);
                }
                Animation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(duration);

                imageInfoAltHolder.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        PuzzlePlayPortraitActivity.this.trackEvent(0L, "button_click");
                        imageInfoAltHolder.setVisibility(View.GONE);
                    }
                });
                imageInfoAltHolder.startAnimation(anim);
                imageInfoAltHolder.setVisibility(View.VISIBLE);
                if (genAiIndex == 1) {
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
     * Shown during loading for non-mystery puzzles with a description longer than 10 characters.
     * hideLoading hides it again once the pieces are ready.
     */
    private void showPuzzleInfo() {
        try {
            imageInfoHolder.setVisibility(View.GONE);
            String boardDesc = desc;
            String boardArtist = artist;
            if (boardDesc != null && boardDesc.length() > 10 && !mystery) {
                imageDescLabel.setText(boardDesc);
                if (boardArtist != null && boardArtist.length() > 5) {
                    imageArtistLabel.setText("By: " + boardArtist);
                }
                imageInfoHolder.setVisibility(View.VISIBLE);
                if (genAiIndex == 1) {
                    genAiLabel.setVisibility(View.VISIBLE);
                } else {
                    genAiLabel.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * Opens the completion view with the board bitmap and game stats. Closing its content slides
     * in the menu, hides the inventory and shows image info and suggestions. A content reset hides
     * and releases the ads. After that the finish is logged, the game is marked completed, its
     * paused history is removed and suggestions begin loading.
     */
    private void showCompletion(long delay, final boolean canReveal, final Bitmap board) {
        try {
            completionHolder.setVisibility(View.VISIBLE);
            completionView.showCompletion(canReveal, delay, puzzleUuid, metaDataPath, puzzleImagePath, board, coinAward, starAward, boardView.getGamePlayDuration() / 1000L, pieceCount, rotationEnabled, new PuzzleCompletionFullScreenView.ContentListener() {
                @Override
                public void onContentOpen() {
                    completionHolder.setVisibility(View.VISIBLE);
                }

                @Override
                public void onContentClose() {
                    completionView.slideInMenu(200L, canReveal, new ValueCallback() {
                        @Override
                        public void onValue(Object value) {
                            inventoryHolder.setVisibility(View.INVISIBLE);
                            showImageInfo(300L);
                            showNextPuzzles(500L);
                        }
                    });
                }

                @Override
                public void onContentReset() {
                    completionHolder.setVisibility(View.VISIBLE);
                    adBannerHolder.setVisibility(View.INVISIBLE);
                    adNativeHolder.setVisibility(View.INVISIBLE);
                    if (adManager != null) {
                        adManager.release();
                    }
                }
            });

            logFinishEvent();
            // Setting completed makes onBoardSaveRequest and the saving branch of
            // checkSaveProgress skip, so the history removed next is not written back.
            completed = true;
            deleteActiveHistory(false);
            loadSuggestions();

        } catch (Exception e) {
            AppUtility.logException(e);
        }


    }

    /**
     * Moves every inventory piece onto the board, into the currently visible zoom area, on the
     * side chosen by the hand setting.
     */
    private void scatterPieces() {
        if (boardView != null && pieceInventory != null) {
            boardView.importPiecesFromSide(pieceInventory.takeAllPieces(), zoomLayout.getArea(), leftHandedUI);
        }
    }

    /**
     * Empties the inventory onto the board like scatterPieces, then runs random moves on a
     * separate thread and passes it the main handler.
     */
    private void autoPlay() {
        if (boardView != null && pieceInventory != null) {
            boardView.importPiecesFromSide(pieceInventory.takeAllPieces(), zoomLayout.getArea(), leftHandedUI);
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        boardView.runRandomMoves(handler, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            })).start();
        }

    }

    /**
     * The board sends loose pieces back as an ArrayList, and they are imported into the inventory.
     * When magic zoom is on, the visible-area filter is applied again so the new pieces respect
     * it.
     */
    private void sweepBoard() {
        if (boardView != null && pieceInventory != null) {
            boardView.scatterLoosePiecesSide(new ValueCallback() {
                @Override
                public void onValue(Object value) {
                    if (value != null && value instanceof ArrayList) {
                        pieceInventory.importPieces((ArrayList) value);

                        if (magicZoomOn) {
                            pieceInventory.setBoundingBoxInventoryFilter(zoomLayout.getArea());
                        }
                    }
                }
            }, false, leftHandedUI);
        }
    }

    /**
     * Turning on does not filter right away; the filter applies from the next zoom or pan change.
     * Turning off clears the bounding box filter at once.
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
            showNotice(R.string.magic_zoom_disabled);
        }

        logEvent("game_options", "magic_zoom", String.valueOf(magicZoomOn));
    }

    /**
     * Mystery puzzles refuse the ghost image. Otherwise a visible ghost bitmap is removed at once
     * and stored as off. A hidden one is stored as on, shown at the saved alpha with size level 2
     * when more than 256 units of memory are free and 3 otherwise, and an alpha picker is opened.
     */
    private void toggleGhostImage() {
        try {
            if (mystery) {
                if (optionsMenu != null) {
                    optionsMenu.disableGhostImage();
                }

                showNotice(R.string.option_unavailable_in_mystery_puzzle);
            } else {
                if (boardView != null) {
                    SettingManager.getInstance(this).putValue("inGameBackgroundPreviewSeen", "true");

                    if (boardView.hasBoardBitmap()) {
                        boardView.fadeOutBoardBitmap(0L);
                        SettingManager.getInstance(this).putValue("inGameBackgroundPreviewOn", "false");
                    } else {
                        SettingManager.getInstance(this).putValue("inGameBackgroundPreviewOn", "true");
                        int alpha = AlphaSelectorDialog.getPreviewAlpha(this, false);
                        int sizeLevel;
                        if (AppUtility.isMemoryAvailableMoreThan(256)) {
                            sizeLevel = 2;
                        } else {
                            AppUtility.isLowMemoryDevice();
                            sizeLevel = 3;
                        }

                        boardView.showBackgroundPreview(alpha, sizeLevel);
                        new AlphaSelectorDialog(this, 2500L, leftHandedUI, new AlphaSelectorDialog.AlphaListener() {
                            public void onAlphaChanged(int alpha) {
                                // Only alphas from 1 to 255 are applied, so the picker can neither
                                // hide the preview completely nor go past the bitmap alpha range.
                                if (alpha > 0 && alpha < 256 && boardView != null) {
                                    boardView.setBackgroundPreviewAlpha(alpha);
                                }
                            }
                        }).show();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private void showBackgroundMenu() {
        if (backgroundDialog != null) {
            backgroundDialog.show();
        }

    }

    private void showMusicMenu() {
        if (musicDialog != null) {
            musicDialog.show();
        }
    }

    /**
     * With neither tutorial mode enabled, or when opened from the menu, the full tutorial flow
     * runs. Otherwise each game shows at most one step: the first unseen one in the order drag,
     * rotate (rotating puzzles), zoom (more than 200 pieces), options menu, edge filter, extra
     * menu, board lock (more than 200 pieces). It marks that step seen so the next game moves on.
     */
    private void showTutorial(boolean isManualTrigger) {
        boolean firstTutorial = SettingManager.getInstance(this).getBoolean("enableFirstTemplatedTutorial", false);
        boolean stepByStepTutorial = SettingManager.getInstance(this).getBoolean("enableStepByStepTutorial", false);

        // Java groups this as (neither mode enabled) or manual, because && binds tighter than ||.
        if (!firstTutorial && !stepByStepTutorial || isManualTrigger) {
            startTutorialFlow(isManualTrigger);
        } else if (!isManualTrigger) {
            boolean mainTutorialSeen = SettingManager.getInstance(this).getBoolean("isGameTutorialSeen", false);
            boolean zoomTutorialSeen = SettingManager.getInstance(this).getBoolean("isGameZoomOnlyTutorialSeen", false);
            boolean magicZoomEnabled = SettingManager.getInstance(this).getBoolean("isInGameMagicZoomOn", true);
            boolean rotationTutorialSeen = SettingManager.getInstance(this).getBoolean("isGameRotatingTutorialSeen", false);
            boolean draggingTutorialSeen = SettingManager.getInstance(this).getBoolean("gameDraggingTutorialSeen", false);
            boolean edgeFilterTutorialSeen = SettingManager.getInstance(this).getBoolean("gameEdgeFilterTutorialSeen", false);
            boolean boardLockTutorialSeen = SettingManager.getInstance(this).getBoolean("gameBoardLockTutorialSeen", false);
            boolean optionsMenuTutorialSeen = SettingManager.getInstance(this).getBoolean("gameOptionMenuTutorialSeen", false);
            boolean extraMenuTutorialSeen = SettingManager.getInstance(this).getBoolean("gameExtraMenuTutorialSeen", false);

            if (!mainTutorialSeen) {
                if (firstTutorial) {
                    SettingManager.getInstance(this).putValue("firstTemplatedTutorialSeen", "true");
                }

                PuzzleTutorialView.TutorialListener tutorialDone = new PuzzleTutorialView.TutorialListener() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onSkip() {
                    }
                };
                if (!draggingTutorialSeen) {
                    logEvent("tutorial_begin", "tutorial", "started");
                    tutorialView.setTouchPassThrough(true);
                    tutorialView.setPuzzleAreaFrame(boardView.getPuzzleTargetArea());
                    // The drag demonstration targets the centre of the first inventory piece;
                    // without one, the generic drag animation is used.
                    if (pieceInventory.getAdapter().getItemCount() > 0) {
                        PuzzlePiece puzzlePiece = (PuzzlePiece) pieceInventory.getAdapter().getPieces().get(0);
                        if (puzzlePiece != null) {
                            Rect pieceBounds = puzzlePiece.getBounds();
                            if (pieceBounds != null) {
                                tutorialView.startWithTarget(tutorialDone, pieceBounds.centerX(), pieceBounds.centerY());
                            } else {
                                tutorialView.showDragPiece(tutorialDone);
                            }
                        } else {
                            tutorialView.showDragPiece(tutorialDone);
                        }
                    } else {
                        tutorialView.showDragPiece(tutorialDone);
                    }

                    SettingManager.getInstance(this).putValue("gameDraggingTutorialSeen", "true");
                } else if (!rotationTutorialSeen && rotationEnabled) {
                    tutorialView.setTouchPassThrough(true);
                    tutorialView.setPuzzleAreaFrame(boardView.getPuzzleTargetArea());
                    tutorialView.showTapToRotate(tutorialDone);
                    SettingManager.getInstance(this).putValue("isGameRotatingTutorialSeen", "true");
                } else if (magicZoomEnabled && !zoomTutorialSeen && pieceCount > 200) {
                    tutorialView.setTouchPassThrough(true);
                    tutorialView.setPuzzleAreaFrame(boardView.getPuzzleTargetArea());
                    tutorialView.showZoomPan(tutorialDone);
                    SettingManager.getInstance(this).putValue("isGameZoomOnlyTutorialSeen", "true");
                } else if (!optionsMenuTutorialSeen) {
                    tutorialView.setTouchPassThrough(true);
                    tutorialView.setPuzzleAreaFrame(boardView.getPuzzleTargetArea());
                    tutorialView.showModeOptions(tutorialDone);
                    SettingManager.getInstance(this).putValue("gameOptionMenuTutorialSeen", "true");
                } else if (!edgeFilterTutorialSeen) {
                    tutorialView.setTouchPassThrough(true);
                    tutorialView.setPuzzleAreaFrame(boardView.getPuzzleTargetArea());
                    tutorialView.showEdgeFilter(tutorialDone);
                    SettingManager.getInstance(this).putValue("gameEdgeFilterTutorialSeen", "true");
                } else if (!extraMenuTutorialSeen) {
                    tutorialView.setTouchPassThrough(true);
                    tutorialView.setPuzzleAreaFrame(boardView.getPuzzleTargetArea());
                    tutorialView.showAppSetting(tutorialDone);
                    SettingManager.getInstance(this).putValue("gameExtraMenuTutorialSeen", "true");
                } else if (!boardLockTutorialSeen && pieceCount > 200) {
                    showBoardLockHint();

                    SettingManager.getInstance(this).putValue("gameBoardLockTutorialSeen", "true");
                }

                // The flags tested were read before this call's updates, so the whole tutorial is
                // recorded as done only on a later game, once every step had already been marked.
                if (draggingTutorialSeen && rotationTutorialSeen && zoomTutorialSeen && edgeFilterTutorialSeen && optionsMenuTutorialSeen && extraMenuTutorialSeen && boardLockTutorialSeen) {
                    logEvent("tutorial_complete", "tutorial", "ended");
                    SettingManager.getInstance(this).putValue("isGameTutorialSeen", "true");
                }


            }
        }

    }

    /**
     * When the main tutorial was seen, rotation is covered and this is not a manual request, only
     * the zoom tutorial can appear, for new games over 200 pieces. Otherwise the full tutorial
     * runs. Finishing or skipping it stores the seen flags and leads to the preview hint.
     */
    private void startTutorialFlow(boolean isManualTrigger) {
        boolean mainTutorialSeen = SettingManager.getInstance(this).getBoolean("isGameTutorialSeen", false);
        boolean zoomTutorialSeen = SettingManager.getInstance(this).getBoolean("isGameZoomOnlyTutorialSeen", false);
        boolean magicZoomEnabled = SettingManager.getInstance(this).getBoolean("isInGameMagicZoomOn", true);
        boolean rotationTutorialSeen = SettingManager.getInstance(this).getBoolean("isGameRotatingTutorialSeen", false);


        if (mainTutorialSeen && (rotationTutorialSeen || !rotationEnabled) && !isManualTrigger) {
            if (magicZoomEnabled && !zoomTutorialSeen && pieceCount > 200 && !fromHistory) {
                tutorialView.setTouchPassThrough(false);
                tutorialView.showZoomPan(new PuzzleTutorialView.TutorialListener() {
                    @Override
                    public void onComplete() {
                        SettingManager.getInstance(PuzzlePlayPortraitActivity.this).putValue("isGameZoomOnlyTutorialSeen", "true");
                        showPuzzlePreviewHint(isManualTrigger);
                    }

                    @Override
                    public void onSkip() {
                        SettingManager.getInstance(PuzzlePlayPortraitActivity.this).putValue("isGameZoomOnlyTutorialSeen", "true");
                        showPuzzlePreviewHint(isManualTrigger);
                    }
                });
            }
        } else {
            tutorialView.setTouchPassThrough(false);
            tutorialView.setPuzzleAreaFrame(boardView.getPuzzleTargetArea());
            // The first flag asks for the full version when it was never seen or the user asked
            // for it. The third is true for puzzles over 130 pieces.
            tutorialView.showTutorial(!mainTutorialSeen || isManualTrigger, rotationEnabled, pieceCount > 130, new PuzzleTutorialView.TutorialListener() {
                @Override
                public void onComplete() {
                    SettingManager.getInstance(PuzzlePlayPortraitActivity.this).putValue("isGameTutorialSeen", "true");
                    if (rotationEnabled) {
                        SettingManager.getInstance(PuzzlePlayPortraitActivity.this).putValue("isGameRotatingTutorialSeen", "true");
                    }
                    showPuzzlePreviewHint(isManualTrigger);
                }

                @Override
                public void onSkip() {
                    SettingManager.getInstance(PuzzlePlayPortraitActivity.this).putValue("isGameTutorialSeen", "true");
                    if (rotationEnabled) {
                        SettingManager.getInstance(PuzzlePlayPortraitActivity.this).putValue("isGameRotatingTutorialSeen", "true");
                    }
                    showPuzzlePreviewHint(isManualTrigger);
                }
            });
        }

    }

    /**
     * Shown once ever and never after a manually started tutorial, pointing at the options button
     * with a 1 s delay.
     */
    private void showPuzzlePreviewHint(boolean isManualTrigger) {
        try {
            if (!isManualTrigger && !SettingManager.getInstance(this).getBoolean("isPuzzlePreviewHintSeen", false)) {
                SettingManager.getInstance(this).putValue("isPuzzlePreviewHintSeen", "true");

                if (leftHandedUI) {
                    speechBubble.showNearView(R.string.show_puzzle_preview, 112, 78, optionsButton, 8, 1, 1000L, 5500L, true, true, R.drawable.speech_bubble_left);
                } else {
                    speechBubble.showNearView(R.string.show_puzzle_preview, 112, 78, optionsButton, 8, 1, 1000L, 5500L, true, true, R.drawable.speech_bubble_right);
                }
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }

    }

    /**
     * Shown once ever, under the pan lock button, with an upward bubble facing the hand side.
     */
    private void showBoardLockHint() {
        try {
            if (!SettingManager.getInstance(this).getBoolean("isBoardLockHintSeen", false)) {
                SettingManager.getInstance(this).putValue("isBoardLockHintSeen", "true");
                if (leftHandedUI) {
                    speechBubble.showNearView(R.string.lock_board_hint, 114, 78, panLockButton, 8, 1, 1000L, 5500L, true, true, R.drawable.speech_bubble_up_left);
                } else {
                    speechBubble.showNearView(R.string.lock_board_hint, 114, 78, panLockButton, 8, 1, 1000L, 5500L, true, true, R.drawable.speech_bubble_up_right);
                }
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }


    }

    /**
     * isZoomFilterActive is treated as the edge filter state here. The filter turns on only while
     * edge pieces remain in the inventory, and the icon follows the state. Either way an
     * empty-inventory check is queued.
     */
    private void toggleEdgeFilter() {
        if (pieceInventory != null) {
            AppUtility.logInfo(TAG, "doMenuEdgeFilterToggle -> current state: " + pieceInventory.isZoomFilterActive());
            if (pieceInventory.isZoomFilterActive()) {
                pieceInventory.setManualFilter(false, true);
                edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_white_48dp);
            } else {
                if (pieceInventory.getEdgeItemsCount() > 0) {
                    pieceInventory.setManualFilter(true, true);
                    edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_edge_white_48dp);
                }
            }

            scheduleEmptyInventoryCheck(500L);
        }


        if (!templatedPuzzle) {
            SettingManager.getInstance(this).putValue("gameEdgeFilterTutorialSeen", "true");
        }

    }

    /**
     * Uses a counter stored across all games, so the tap-to-rotate hint appears for the first
     * three requests ever. The counter keeps rising after that.
     */
    private void onRotationHintRequest(int wrongRotationCount) {
        try {
            if (rotationEnabled && tutorialView != null) {
                int rotationHintCounter = SettingManager.getInstance(this).getInt("extraRotatingHintCounter", 0);

                ++rotationHintCounter;
                SettingManager.getInstance(this).putValue("extraRotatingHintCounter", String.valueOf(rotationHintCounter));
                if (rotationHintCounter <= 3) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (boardView != null && tutorialView != null) {
                                AppUtility.logDebug(TAG, "onRotationHintRequest");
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
     * Hides any open speech bubble so it does not cover the menu, and marks the options menu
     * tutorial step as seen.
     */
    private void showOptionsMenu() {
        if (speechBubble != null) {
            speechBubble.hide(false, false);
        }

        optionsButton.setImageDrawableResource(R.drawable.ic_menu_white_48dp);
        optionsMenu.showMenu(optionsButton);
        if (!templatedPuzzle) {
            SettingManager.getInstance(this).putValue("gameOptionMenuTutorialSeen", "true");
        }

        scheduleEmptyInventoryCheck(500L);

    }

    /**
     * Starts or stops board music to match the stored setting, which defaults to on when missing.
     */
    private void syncBackgroundMusic() {
        if (SettingManager.getInstance(this).getBoolean("isInGameBackgroundMusicOn", true)) {
            boardView.startBackgroundMusic();
        } else {
            boardView.stopBackgroundMusic(null);
        }
    }


    /**
     * Sets the text and fades the toast in over 500 ms. When that ends, it fades out over the
     * given duration and then removes the toast from layout. It must run on the UI thread;
     * showToastOnUi ensures that.
     */
    private void showToastMessage(String message, long duration) {
        toastLabel.setText(message);
        final Animation fadeIn = new AlphaAnimation(0.0F, 1.0F);
        fadeIn.setDuration(500L);
        toastHolder.startAnimation(fadeIn);
        toastHolder.setVisibility(View.VISIBLE);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation finishedAnimation) {
                Animation fadeOut = new AlphaAnimation(2.5F, 0.0F);
                fadeOut.setDuration(duration);
                toastHolder.startAnimation(fadeOut);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        toastHolder.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
    }

    /**
     * Skipped entirely on debug devices. The start and finish events above call the analytics
     * helper directly and are not filtered this way.
     */
    private void logEvent(String name, String action, String value) {
        if (!AppUtility.isDebugDevice()) {
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            bundle.putString("actionValue", value);
            AppUtility.logAnalyticsEvent(getApplicationContext(), name, bundle);
        }
    }

    /**
     * Loads the full-screen ads once, when board and inventory counts together are 15 or fewer;
     * for example 10 on the board and 5 in the inventory triggers it.
     */
    private void maybeRequestAds() {
        try {
            if (!adsRequested && boardView != null && pieceInventory != null) {

                int totalPiecesLeft = boardView.getItemCount() + pieceInventory.getAllItemsCount();

                if (totalPiecesLeft <= 15) {
                    adsRequested = true;
                    loadAds();
                }
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }


    }

    /**
     * Binds the loading view and the drag container on first use. onCreate calls this before
     * buildUI, which is why buildUI can use dragContainer without looking it up.
     */
    private void showLoading() {
        loading = true;

        if (loadingView == null) {
            loadingView = (LoadingView) findViewById(R.id.loadingView);
        }

        if (dragContainer == null) {
            dragContainer = (DragContainer) findViewById(R.id.mainLayout);
        }

        dragContainer.setVisibility(View.GONE);
        loadingView.show();
    }

    /**
     * Runs only with a non-empty suggestion list and while the next-puzzle view is still GONE, so
     * the suggestions are shown once even though two paths call this.
     */
    private void showNextPuzzles(long delay) {
        try {
            if (suggestions != null && suggestions != null && suggestions.size() > 0 && nextPuzzleView != null && nextPuzzleView.getVisibility() == View.GONE) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (nextPuzzleView != null) {
                            nextPuzzleView.showNextPuzzles(delay, suggestions, false, -1L);
                        }

                    }
                });
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }

    }

    /**
     * When the inventory is empty, the board highlights its loose pieces after the delay so the
     * user can find what is left. The pending flag keeps only one check queued.
     */
    private void scheduleEmptyInventoryCheck(long delay) {
        if (pieceInventory != null && pieceInventory.getAllItemsCount() == 0 && !emptyCheckPending) {
            emptyCheckPending = true;

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (pieceInventory != null && pieceInventory.getAllItemsCount() == 0) {
                            boardView.highlightLoosePieces();
                        }

                        emptyCheckPending = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, delay);
        }

    }

    /**
     * Completes only when the inventory is empty; otherwise it may load ads and returns false. It
     * resets zoom, hides the preview, logs count mismatches, pauses the board and opens the
     * completion screen, using the single remaining piece's bitmap as the finished picture when
     * there is one. It returns true even if some completion views are missing.
     */
    private boolean onPuzzleBoardCompleted(long delay, boolean animated) {
        if (pieceInventory.getAllItemsCount() == 0) {
            AppUtility.logDebug(TAG, "onPuzzleBoardViewCompleted");

            if (zoomLayout != null) {
                zoomLayout.reset();
            }

            if (previewWindow != null) {
                previewWindow.hide();
            }

            if (completionView != null && boardView != null && completionHolder != null && nextPuzzleView != null) {

                try {
                    if (pieceInventory != null) {
                        int boardCount = boardView.getItemCount();
                        int boardInnerCount = boardView.getItemInnerCount();
                        int inventoryCount = pieceInventory.getAllItemsCount();
                        int inventoryInnerCount = pieceInventory.getAllInnerItemsCount();
                        String debugInfo = " b:" + boardInnerCount + "->" + boardCount + " i:" + inventoryInnerCount + "->" + inventoryCount + " t:" + pieceCount;
                        AppUtility.logDebug(TAG, debugInfo);

                        // The flag is kept on the drag container, so a mismatch between inner
                        // counts and pieceCount is reported at most once per container.
                        if (boardInnerCount + inventoryInnerCount != pieceCount && !dragContainer.mismatchReported) {
                            dragContainer.mismatchReported = true;
                            logEvent("game_error", "completed_mismatch", "mismatch" + debugInfo);
                            AppUtility.logError(TAG, debugInfo, new Exception("PuzzlePlayPortraitActivity -> onPuzzleBoardViewCompleted"));
                        }
                    }
                } catch (Exception e) {
                    AppUtility.logException(e);
                }


                // More than one board item at completion is only logged; completion still goes
                // ahead.
                if (boardView.getItemCount() > 1) {
                    AppUtility.logDebug(TAG, "onPuzzleBoardViewCompleted - > hasMoreThanOnePiece -> " + String.valueOf(boardView.getItemCount()));
                    logEvent("game_error", "completed_more_pieces", "cnt: " + String.valueOf(boardView.getItemCount()) + " " + AppUtility.getModel() + " t:" + pieceCount);
                }

                boardView.pauseGame();
                Bitmap board = null;
                if (boardView.getItemCount() == 1) {
                    PuzzlePiece piece = boardView.getPieceAt(0);
                    if (piece != null && piece.getBitmap() != null && !piece.getBitmap().isRecycled()) {
                        board = piece.getBitmap();
                    }
                }

                if (completionView != null) {
                    showCompletion(delay, animated, board);
                }

            }

            return true;
        } else {
            AppUtility.logDebug(TAG, "onPuzzleBoardViewCompleted -> itemsLeftInInventory -> " + String.valueOf(pieceInventory.getAllItemsCount()));
            maybeRequestAds();
        }

        return false;
    }

    /**
     * When the first count is zero and the second is positive, a check runs after 1 s. If no
     * inventory item is visible but some are hidden, the edge filter is turned off and then the
     * visible-area filter is cleared, so hidden pieces come back. When both counts are zero, an
     * empty-inventory check is queued instead.
     */
    private void onInventoryCountChanged(int inventory, int boardItems) {
        if (inventory == 0 && boardItems > 0 && !countChangedPending) {
            AppUtility.logInfo(TAG, "onInventoryItemCountChanged " + inventory + " - " + boardItems);
            countChangedPending = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pieceInventory != null && pieceInventory.getVisibleItemsCount() == 0 && pieceInventory.getHiddenItemsCount() > 0) {
                        if (pieceInventory.isZoomFilterActive()) {
                            // The icon shows the half-edge form while edge pieces remain and the
                            // plain form when none are left.
                            pieceInventory.setManualFilter(false, pieceInventory.getEdgeItemsCount() == 0);
                            if (pieceInventory.getEdgeItemsCount() == 0) {
                                edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_white_48dp);
                            } else {
                                edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_half_edge_white_48dp);
                            }
                        }

                        if (pieceInventory.hasBoundingBoxFilter() && pieceInventory.getVisibleItemsCount() == 0 && pieceInventory.getHiddenItemsCount() > 0) {
                            pieceInventory.setBoundingBoxInventoryFilter(null);
                        }
                    }

                    countChangedPending = false;
                }
            }, 1000L);
        } else if (inventory == 0 && boardItems == 0) {
            scheduleEmptyInventoryCheck(1000L);
        }

    }

    private boolean isPanLocked() {
        return zoomLayout != null ? zoomLayout.getPanLockState() : false;
    }

    /**
     * Sets the locked icon after a gesture, at most once per second.
     */
    private void updateLockIcon() {
        if (panLockButton != null) {
            long now = (new Date()).getTime();
            if (now - lastCheckTime > 1000L) {
                lastCheckTime = (new Date()).getTime();
                panLockButton.setImageDrawableResource(R.drawable.ic_lock_screen_white_48dp);
            }
        }
    }

    /**
     * Runs from onDestroy. For an unfinished game with pieces on the board and more than one item
     * in total, it checks that the paused list holds the puzzle. If not, it saves when either view
     * reports changes and logs an error when the entry is still missing. A completed game still in
     * the paused list is removed instead.
     */
    private void checkSaveProgress() {
        try {
            if (boardView != null && pieceInventory != null && !loading && !completed) {
                if (boardView.getItemCount() > 0 && boardView.getItemCount() + pieceInventory.getAllItemsCount() > 1) {
                    if (PuzzleListDatabase.initInstance(this).isPuzzlePaused(puzzleUuid, metaDataPath, rotationEnabled)) {
                        AppUtility.logInfo(TAG, "We are good! game progress is saved!");
                    } else {
                        String msg1 = "Progress is NOT saved! b: " + boardView.getItemCount() + ", " + boardView.isModified() + " i: " + pieceInventory.getAllItemsCount() + ", " + pieceInventory.isStateDirty();
                        AppUtility.logDebug(TAG, msg1);

                        if (boardView.isModified() || pieceInventory.isStateDirty()) {
                            onBoardSaveRequest(true);
                        }

                        if (PuzzleListDatabase.initInstance(this).isPuzzlePaused(puzzleUuid, metaDataPath, rotationEnabled)) {
                            AppUtility.logDebug(TAG, "Progress data is NOW available");
                        } else {
                            AppUtility.logDebug(TAG, "Progress data is NOT available");
                            msg1 = "Progress is NOT saved! b: " + boardView.getItemCount() + ", " + boardView.isModified() + " i: " + pieceInventory.getAllItemsCount() + ", " + pieceInventory.isStateDirty();
                            logEvent("game_error", "doEndGameSanityChecks", msg1);
                            AppUtility.logError(TAG, msg1, new Exception("PuzzlePlayPortraitActivity -> doEndGameSanityChecks"));
                        }

                        AppUtility.logDebug(TAG, "Progress is NOT saved! b: " + boardView.getItemCount() + ", " + boardView.isModified() + " i: " + pieceInventory.getAllItemsCount() + ", " + pieceInventory.isStateDirty());
                    }
                }
            } else {
                if (boardView != null && pieceInventory != null && !loading && completed) {
                    if (PuzzleListDatabase.initInstance(this).isPuzzlePaused(puzzleUuid, metaDataPath, rotationEnabled)) {
                        AppUtility.logDebug(TAG, "Progress data is still available for a completed puzzle!");
                        deleteActiveHistory(true);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void saveActiveHistory(boolean callDeleteMethod) {
        // Guards against overlapping saves; saveActiveHistoryAsync checks the same flag, but the
        // flag is only set inside the worker thread, so two quick calls can both start a thread.
        // The method is synchronized, so such threads save one after another.
        if (!saving) {
            saving = true;
            long start = (new Date()).getTime();
            AppUtility.logDebug(TAG, "saveActiveHistory -> start");
            if (boardView != null && pieceInventory != null) {
                pieceInventory.saveState();
                boardView.saveCurrentState();

                // A paused-list entry is written only when a state file exists; otherwise the
                // entry may be deleted, depending on callDeleteMethod.
                if (boardView.hasStateFile() || pieceInventory.hasSavedStateFile()) {
                    try {
                        int remainingPieces = boardView.getItemCount() + pieceInventory.getAllItemsCount();
                        int progress = 0;
                        // Progress is (pieceCount - remaining - 1) * 100 / pieceCount, clamped to
                        // 1..99. For example 100 pieces with 40 left gives 59, all 100 left gives
                        // 1 and 1 left gives 98. If more remain than pieceCount, or pieceCount is
                        // 0, progress stays 0.
                        if (pieceCount > 0 && remainingPieces <= pieceCount) {
                            float gameProgress = (float) ((Math.max((pieceCount - remainingPieces - 1), 0) * 100.0F) * 1.0F / (float) pieceCount * 1.0F);
                            progress = (int) gameProgress;
                            if (progress > 99) {
                                progress = 99;
                            }

                            if (progress < 1) {
                                progress = 1;
                            }
                        }

                        // A null StoreItem from the saved JSON means no list entry can be built,
                        // so history is removed when deletion is allowed.
                        StoreItem listData = StoreItem.fromGameState(puzzleItem, true, rotationEnabled, metaDataPath, progress);
                        if (listData != null) {
                            PuzzleListDatabase.initInstance(PuzzlePlayPortraitActivity.this).addToPausedList(listData, callDeleteMethod);
                        } else {
                            AppUtility.logDebug(TAG, "saveActiveHistory -> deleteActiveHistory -> NoPuzzleListSectionItem");
                            if (callDeleteMethod) {
                                deleteActiveHistory(true);
                            }
                        }
                    } catch (Exception ex) {
                        AppUtility.logException(ex);
                    }


                } else {
                    AppUtility.logDebug(TAG, "saveActiveHistory -> deleteActiveHistory -> NoSavedState");
                    if (callDeleteMethod) {
                        deleteActiveHistory(true);
                    }
                }
            }

            long end = (new Date()).getTime();
            AppUtility.logDebug(TAG, "saveActiveHistory -> " + String.valueOf(end - start));

            saving = false;
        }

    }

    /**
     * Starts one thread per call. The logged time covers only starting the thread, not the save
     * itself.
     */
    private void saveActiveHistoryAsync(final boolean deleteIfEmpty) {
        if (!saving) {
            long start = (new Date()).getTime();
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        saveActiveHistory(deleteIfEmpty);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            })).start();
            long end = (new Date()).getTime();
            AppUtility.logDebug(TAG, "saveActiveHistoryAsync -> " + String.valueOf(end - start));
        }

    }

    /**
     * Skipped while loading or after completion, and when board and inventory together hold one
     * item or fewer. When the inventory is empty but the board still has an unlocked piece, this
     * request saves nothing. Otherwise the save runs in the background, and the late ad load is
     * checked either way.
     */
    private void onBoardSaveRequest(boolean callDeleteMethod) {
        if (boardView != null && pieceInventory != null && !loading && !completed) {
            if (boardView.getItemCount() + pieceInventory.getAllItemsCount() > 1) {
                AppUtility.logDebug(TAG, "onPuzzleBoardViewSaveRequest -> " + callDeleteMethod);
                if (boardView.getItemCount() > 0 && pieceInventory.getAllItemsCount() == 0 && boardView.hasUnlockedPiece()) {
                    AppUtility.logDebug(TAG, "saving_state -> hasUnlockedItem -> " + String.valueOf(boardView.getItemCount()));
                } else {
                    saveActiveHistoryAsync(callDeleteMethod);
                }

                maybeRequestAds();
            } else if (callDeleteMethod) {
                AppUtility.logDebug(TAG, "onPuzzleBoardViewSaveRequest -> used to deleteActiveHistory!");
            }
        }

    }

    /**
     * Always forwards the zoom to the drag container. With magic zoom on, the inventory filter is
     * updated only when pan moved more than the slop or scale changed by more than 0.15, and
     * either the delay has passed or a drag is running. Small moves are not stored, so they add up
     * until they pass the slop. The preview box follows every change.
     */
    private void onZoomChanged(float scale, int left, int top, boolean isDragging) {
        dragContainer.updateZoom(scale, left, top);
        if (magicZoomOn && (lastScale != scale || lastLeft != left || lastTop != top) ){
            float scaleDiff = Math.abs(lastScale - scale);
            float leftDiff = Math.abs(lastLeft - left);
            float topDiff = Math.abs(lastTop - top);
            if(zoomSlop == 0) {
                // Slop is 5 dp, and delay 500 ms, on most API levels; API 24 and 25 use 10 dp and
                // 1500 ms, which makes the filter update less often there.
                zoomSlop = AppUtility.dpToPx(this, Build.VERSION.SDK_INT != 24 && Build.VERSION.SDK_INT != 25 ? 5 : 10);
            }

            if(zoomDelay == 0L) {
                zoomDelay = (long)(Build.VERSION.SDK_INT != 24 && Build.VERSION.SDK_INT != 25 ? 500 : 1500);
            }

            if (leftDiff > (float)this.zoomSlop || topDiff > (float)this.zoomSlop || scaleDiff > 0.15D) {
                AppUtility.logInfo(TAG, "onZoomableLayoutScaleChanged -> " + scale + " " + left + " " + top + " " + isDragging);

                long delta = (new Date()).getTime();
                if (delta - this.lastFilterUpdate > zoomDelay || isDragging) {
                    this.lastFilterUpdate = delta;
                    this.lastScale = scale;
                    this.lastLeft = left;
                    this.lastTop = top;

                    if (this.pieceInventory != null && scale != 0.0F) {
                        if (this.pieceInventory.isZoomFilterActive()) {
                            this.edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_edge_white_48dp);
                        } else {
                            this.edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_white_48dp);
                        }


                        // The visible area in board coordinates: for example left 100, width 1080
                        // and scale 2 give a right edge of 640.
                        Rect newArea = new Rect();
                        newArea.set(
                                left,
                                top,
                                (int) ((float) left + (float) this.zoomLayout.getWidth() / scale),
                                (int) ((float) top + (float) this.zoomLayout.getHeight() / scale)
                        );
                        this.pieceInventory.setBoundingBoxInventoryFilter(newArea);
                        if (!this.templatedPuzzle) {
                            SettingManager.getInstance(this).putValue("isGameZoomOnlyTutorialSeen", "true");
                        }

                        this.scheduleEmptyInventoryCheck(500L);
                    }

                    this.lastFilterUpdate = delta;

                } else {
                    AppUtility.logInfo(TAG, "Skipped BoundingBoxFilter!!");
                }
            }

            if (previewWindow != null) {
                Rect boundingBox = computeZoomRect(left, top, scale);
                previewWindow.setZoomBoundingBox(boundingBox);
            }
        }

    }

    /**
     * Same visible-area rectangle as onZoomChanged but rounded. If zoomLayout is null the
     * exception is logged and an empty rectangle is returned.
     */
    private Rect computeZoomRect(int left, int top, float scale) {
        Rect boundingBox = new Rect();

        try {
            int right = Math.round(left + zoomLayout.getWidth() / scale);
            int bottom = Math.round(top + zoomLayout.getHeight() / scale);
            boundingBox.set(left, top, right, bottom);
        } catch (Exception e) {
            AppUtility.logException(e);
        }
        return boundingBox;
    }

    /**
     * Mystery puzzles refuse the preview. Otherwise a hidden window loads its image the first
     * time, at size level 3 when more than 256 units of memory are free and 4 otherwise. It then
     * opens with the current view box and a size picker. An open window is hidden.
     */
    private void togglePreviewImage() {
        try {
            if (mystery) {
                if (optionsMenu != null) {
                    optionsMenu.disablePreviewImage();
                }

                showNotice(R.string.option_unavailable_in_mystery_puzzle);
            } else {
                if (boardView != null && previewWindow != null) {
                    if (previewWindow.getVisibility() == View.GONE) {
                        int scaled[] = boardView.getScaledSize(5);
                        int scalePercent = ImageSizeSelectorDialog.getSavedSizeScale(this);
                        // The saved size percentage becomes a divisor: 50 percent gives a factor
                        // of 2.0, and 100 percent gives 1.0.
                        float scaleFactor = 100.0F / (float) scalePercent;
                        if (!previewWindow.isImageLoaded()) {
                            int sizeLevel;
                            if (AppUtility.isMemoryAvailableMoreThan(256)) {
                                sizeLevel = 3;
                            } else {
                                AppUtility.isLowMemoryDevice();
                                sizeLevel = 4;
                            }

                            Bitmap image = boardView.createSizedBitmap(sizeLevel);
                            previewWindow.setPreviewImage(image, 5.0F, scaleFactor, scaled[0], scaled[1]);
                        }

                        previewWindow.show();
                        Rect boundingBox = computeZoomRect(lastLeft, lastTop, lastScale);
                        previewWindow.setZoomBoundingBox(boundingBox);
                        new ImageSizeSelectorDialog(this, 2500L, leftHandedUI, new ImageSizeSelectorDialog.SizeChangeListener() {
                            public void onSizeChanged(int size) {
                                if (size > 0 && previewWindow != null) {
                                    previewWindow.resizePreview(5.0F, 100.0F / (float) size);
                                }
                            }
                        }).show();
                    } else {
                        previewWindow.hide();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Clearing loading lets saves proceed and lets back open the menu. The image info shown during
     * loading is hidden as the board appears.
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
     * Hides any speech bubble first, so it does not cover the menu, and marks the extra menu
     * tutorial step as seen.
     */
    private void showHomeMenu() {
        if (speechBubble != null) {
            speechBubble.hide(false, false);
        }
        homeButton.setImageDrawableResource(R.drawable.ic_puzzle_piece_crown_cut_out_alt);
        homeMenu.showMenu(homeButton);

        if (!templatedPuzzle) {
            SettingManager.getInstance(this).putValue("gameExtraMenuTutorialSeen", "true");
        }

    }


    /**
     * Unlocking happens at once. Locking asks for confirmation unless a tutorial is visible or the
     * user opted out, and only a Positive answer locks. The dialog is created once and reused. The
     * board lock tutorial step is marked seen even if the user declines.
     */
    private void onPanLockClicked() {
        if (isPanLocked()) {
            setPanLocked(false);
            trackEvent(50L, "button_click");
            panLockButton.setImageDrawableResource(R.drawable.ic_unlock_screen_white_48dp);
            showToastResDuration(R.string.board_panning_lock_disabled, 2500L);
        } else {
            if ((tutorialView == null || tutorialView.getVisibility() != View.VISIBLE)
                    && SettingManager.getInstance(this).getBoolean("showPanLockConfirmation", true)) {
                if (panLockDialog == null) {
                    panLockDialog = new PanLockDialog(this, super.isLoaded(), new PanLockDialog.PanLockListener() {
                        @Override
                        public void onDismissed() {
                        }

                        @Override
                        public void onResponse(String response, boolean isChecked) {
                            if (panLockDialog != null) {
                                if (response.equalsIgnoreCase("Positive")) {
                                    setPanLocked(true);
                                    panLockButton.setImageDrawableResource(R.drawable.ic_lock_screen_white_48dp);
                                    showToastResDuration(R.string.board_panning_lock_enabled, 2500L);
                                    // Ticking the checkbox stores showPanLockConfirmation as
                                    // false, so later locks skip the dialog.
                                    SettingManager.getInstance(PuzzlePlayPortraitActivity.this).putValue("showPanLockConfirmation", String.valueOf(!isChecked));
                                }

                                panLockDialog.dismiss();
                            }

                        }
                    });
                }
                panLockDialog.show();
            } else {
                trackEvent(50L, "button_click");
                setPanLocked(true);
                panLockButton.setImageDrawableResource(R.drawable.ic_lock_screen_white_48dp);
                showToastResDuration(R.string.board_panning_lock_enabled, 2500L);
            }
        }


        if (!templatedPuzzle) {
            SettingManager.getInstance(this).putValue("gameBoardLockTutorialSeen", "true");
        }

    }

    private void setPanLocked(boolean isLocked) {
        if (zoomLayout != null) {
            zoomLayout.setPanLockState(isLocked);
        }

    }

    /**
     * Shows a one-button confirmation dialog, with the title as footer text when given. The
     * callback receives TRUE on dismissal, or directly from onResponse if the dialog field is
     * null.
     */
    private void showConfirmationDialog(final String message, final String title, final ValueCallback callback) {
        confirmationDialog = new ConfirmationDialog(this, super.isLoaded(), new ConfirmationDialog.ResponseListener() {
            @Override
            public void onDismissed() {
                if (callback != null) {
                    callback.onValue(Boolean.TRUE);
                }

            }

            @Override
            public void onResponse(String response) {
                if (confirmationDialog != null) {
                    confirmationDialog.dismiss();
                } else {
                    if (callback != null) {
                        callback.onValue(Boolean.TRUE);
                    }
                }

            }
        });
        confirmationDialog.setContent(-1, -1, -1, R.string.ok_with_space, R.drawable.ic_check_gold_48dp, -1, -1, -1, -1);
        confirmationDialog.setQuestionText(message);
        confirmationDialog.hideNegativeButtons();
        confirmationDialog.hideNeutralButtons();
        if (title != null && title != "") {
            confirmationDialog.setFooterText(title);
        }

        confirmationDialog.show();
    }

    /**
     * Compares the calling thread's Looper with the main one; it is true only on the UI thread.
     */
    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs on the worker thread. Both paths must be non-empty, or it throws. It decides from the
     * saved files whether this is a restore, builds the pieces, and then either restores and
     * reconciles saved pieces or starts fresh with every piece in the inventory. It stops without
     * calling back whenever loading turns false, for example after onDestroy.
     */
    private void buildPuzzlePieces(Rect originalSize, Rect puzzlingSize, final ValueCallback callback) {
        Trace trace = FirebasePerformance.startTrace("PuzzlePlayPortraitActivity->doBuildPuzzlePieces");
        if (metaDataPath.length() <= 0 || puzzleImagePath.length() <= 0) {
            IllegalArgumentException exception = new IllegalArgumentException();
            trace.stop();
            throw exception;
        }

        // Saved files decide whether the game resumes. A fresh game first removes any stale paused
        // entry.
        fromHistory = pieceInventory.hasSavedStateFile() || boardView.hasStateFile();
        if (!fromHistory) {
            deleteActiveHistory(false);
        }

        // Random rotation is requested only for a fresh game; a restore passes false.
        ArrayList pieces = PuzzlePieceBuilder.buildPuzzlePiecesScaled(this, metaDataPath, puzzleImagePath, originalSize, puzzlingSize, true, fromHistory ? false : rotationEnabled);
        pieceCount = pieces.size();
        if (!loading) {
            trace.stop();
            return;
        }

        if (fromHistory) {
            // The sanity check must run before either view reads its saved state, because it may
            // rewrite both saved lists.
            checkPieceSanity(pieces, originalSize, rotationEnabled);
            int[] inventoryCounts = pieceInventory.restoreSavedPieces(pieces, this);
            if (!loading) {
                trace.stop();
                return;
            }

            int[] boardCounts = boardView.loadSavedPieces(pieces);
            // Each restore call returns two counts, restored items and inner pieces. Their sums
            // decide whether anything was restored and whether the total matches pieceCount.
            int restoredCount = inventoryCounts[0] + boardCounts[0];
            int innerCount = inventoryCounts[1] + boardCounts[1];
            if (!loading) {
                trace.stop();
                return;
            }

            if (restoredCount >= 1) {
                String countInfo = String.valueOf(pieceCount) + "-" + innerCount + "(i:" + inventoryCounts[1] + ",b:" + boardCounts[1] + ")";
                // For example 100 pieces with 98 inner ones: the 2 pieces found neither on the
                // board nor in the inventory go to the front of the inventory, and "100-98(...)+2"
                // is logged.
                if (innerCount < pieceCount) {
                    // put back pieces that are neither on the board nor in the inventory
                    int addedCount = 0;
                    for (PuzzlePiece piece : (ArrayList<PuzzlePiece>) pieces) {
                        if (!boardView.containsDuplicate(piece) && !pieceInventory.containsPiece(piece)) {
                            addedCount++;
                            pieceInventory.insertPiece(0, piece, true, false);
                        }
                    }
                    String info = countInfo + "+" + String.valueOf(addedCount);
                    AppUtility.logDebug(TAG, "Inner pieces less than total " + info);
                    logEvent("game_error", "loaded_less_pieces", info);
                } else if (innerCount > pieceCount) {
                    // drop inventory pieces that are already on the board
                    int removedCount = 0;
                    // Walks backward, so removing an item does not shift the indexes still to be
                    // checked. Only visible inventory items are examined.
                    for (int index = pieceInventory.getVisibleItemsCount() - 1; index >= 0; index--) {
                        if (boardView.containsDuplicate((PuzzlePiece) pieceInventory.getAdapter().getPieces().get(index))) {
                            removedCount++;
                            pieceInventory.getAdapter().removePieceAt(index, true);
                        }
                    }
                    String info = countInfo + "-" + String.valueOf(removedCount);
                    AppUtility.logDebug(TAG, "Inner pieces more than total " + info);
                    logEvent("game_error", "loaded_more_pieces", info);
                }

                if (!loading) {
                    trace.stop();
                    return;
                }

                if (callback != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onValue(Boolean.TRUE);
                        }
                    });
                }
                trace.stop();
                return;
            }

            // Saved files existed but nothing was restored, so the history is removed and the code
            // below builds a fresh game.
            AppUtility.logDebug(TAG, "doBuildPuzzlePieces load from history request but no history found!");
            deleteActiveHistory(false);
        }

        if (!loading) {
            trace.stop();
            return;
        }

        // Fresh game: all pieces start in the inventory and the board starts empty.
        pieceInventory.createAdapter(pieces, this);
        boardView.setItems(new ArrayList<>());
        if (callback != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onValue(Boolean.TRUE);
                }
            });
        }
        trace.stop();
    }

    /**
     * Despite the name, this plays the sound effect of that name after the given delay; nothing is
     * sent to analytics.
     */
    private void trackEvent(long delay, String eventName) {
        SoundManager.getInstance(this).playEffect(eventName, delay);
    }

    /**
     * Compares the built pieces with the raw saved inventory and board JSON. When the checker is
     * valid and asks for it, or always on debug devices, it tries to fix them within the bounding
     * size. A good result is written back to both saved states before restore reads them; every
     * outcome is logged.
     */
    private void checkPieceSanity(ArrayList sectionalPieces, Rect bounding, boolean triggerCheck) {
        try {
            JSONArray savedInventoryItems = pieceInventory.getRawPuzzlePiecesFromSavedState();
            JSONArray savedBoardItems = boardView.getRawPuzzlePiecesFromSavedState();
            PuzzleSanityChecker sanityCheck = new PuzzleSanityChecker(sectionalPieces, savedInventoryItems, savedBoardItems);
            if (sanityCheck.isValid()) {
                if (sanityCheck.needsSanityCheck() || AppUtility.isDebugDevice()) {
                    boolean isGood = sanityCheck.checkAndFix(bounding.width(), bounding.height(), triggerCheck);
                    if (isGood) {
                        AppUtility.logDebug(TAG, "GOOD SanityCheck");
                        JSONArray inventoryResult = sanityCheck.getFirstList().toJson();
                        JSONArray boardResult = sanityCheck.getSecondList().toJson();
                        if (inventoryResult != null && boardResult != null) {
                            pieceInventory.setFixedPuzzlePiecesAndSaveState(inventoryResult);
                            boardView.setFixedPuzzlePiecesAndSaveState(boardResult);
                            logEvent("game_error", "SanityCheck", "GOOD");
                        } else {
                            AppUtility.logDebug(TAG, "BAD SanityCheck JSON");
                            logEvent("game_error", "SanityCheck", "BAD JSON");
                        }
                    } else {
                        AppUtility.logDebug(TAG, "BAD SanityCheck");
                        logEvent("game_error", "SanityCheck", "BAD");
                    }
                }
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Notices stay for 4.5 s and go through showToastOnUi, so they can be sent from any thread.
     */
    public void showNotice(int str) {
        showNotice(getResources().getString(str));
    }

    public void showNotice(String msg) {
        final long delay = 4500L;
        showToastOnUi(msg, delay);
    }

    /**
     * Reported only after completion, so the completion view can record why the user left.
     */
    @Override
    public void setNavigationReason(String action) {
        try {
            if (completed && completionView != null) {
                completionView.onLeave(action);
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Called by both menu fragments. At most one branch matches, since each test compares the same
     * item type. The tutorial entry starts the full flow as a manual request.
     */
    @Override
    public void onMenuItemSelected(MenuItemType itemType) {
        try {
            if (itemType == MenuItemType.SWEEP) {
                sweepBoard();
            }

            if (itemType == MenuItemType.SCATTER) {
                scatterPieces();
            }

            if (itemType == MenuItemType.AUTO_PLAY) {
                autoPlay();
            }

            if (itemType == MenuItemType.PREVIEW_IMAGE) {
                togglePreviewImage();
            }

            if (itemType == MenuItemType.GHOST_IMAGE) {
                toggleGhostImage();
            }

            if (itemType == MenuItemType.BACKGROUND_IMAGE) {
                showBackgroundMenu();
            }

            if (itemType == MenuItemType.MUSIC_SOUND) {
                showMusicMenu();
            }

            if (itemType == MenuItemType.MAGIC_ZOOM) {
                toggleMagicZoom();
            }

            if (itemType == MenuItemType.TUTORIAL) {
                showTutorial(true);
            }

            if (itemType == MenuItemType.SHARE) {
                if (homeMenu != null) {
                    homeMenu.shareApp();
                }
            }

            if (itemType == MenuItemType.RATE) {
                if (homeMenu != null) {
                    homeMenu.showRateDialog(true);
                }

            }

            if (itemType == MenuItemType.HOME) {
                if (homeMenu != null) {
                    homeMenu.goHome();
                }
            }

            if (itemType == MenuItemType.EXIT) {
                if (homeMenu != null) {
                    homeMenu.showExitDialog(false, true);
                }
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * A length of 1 keeps the toast for 5 s; any other value keeps it for 4 s.
     */
    @Override
    public void showMessage(String message, int length) {
        long delay = 4000;
        if (length == 1) {
            delay += 1000;
        }

        try {
            showToastOnUi(message, delay);
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    @Override
    public void showToastResDuration(final int msg_id, final long duration) {
        showToastOnUi(getResources().getString(msg_id), duration);
    }

    /**
     * Menu fragments and worker threads may call this, so off the main thread the toast is posted
     * with runOnUiThread.
     */
    @Override
    public void showToastOnUi(final String msg, final long duration) {
        if (isMainThread()) {
            showToastMessage(msg, duration);
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    showToastMessage(msg, duration);
                }
            });
        }
    }

    /**
     * Dialogs must be built on the UI thread, so calls from other threads are posted there first.
     */
    @Override
    public void showMessageDialog(final String message, final String title, final ValueCallback callback) {
        if (isMainThread()) {
            showConfirmationDialog(message, title, callback);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showConfirmationDialog(message, title, callback);
                }
            });
        }
    }
}
