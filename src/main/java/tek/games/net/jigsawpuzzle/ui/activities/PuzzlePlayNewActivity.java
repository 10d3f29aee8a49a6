/*
 * Runs one jigsaw game screen. It reads the puzzle from the launching intent, sizes the board from
 * the screen insets and builds the pieces on a worker thread. When saved state files exist, it
 * restores that progress and repairs piece counts that do not match. It then links a
 * PuzzleBoardView, a PuzzlePieceInventory tray and a ZoomLayout through listeners, so play events
 * come back here to filter the tray to the visible area, show one-time hints and tutorials, spend
 * location hints, save progress on a background thread and open the completion screen once the
 * tray is empty. onCreate must call showLoading before buildUI runs, because only showLoading
 * looks up the DragContainer that buildUI uses.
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

import app.dialogs.AlphaSelectorDialog;
import app.dialogs.BoardBackgroundDialog;
import app.dialogs.ConfirmationDialog;
import app.dialogs.ImageSizeSelectorDialog;
import app.dialogs.MusicSoundDialog;
import app.dialogs.PanLockDialog;
import app.dialogs.PieceLocationHintDialog;

import ads.AdManager;
import ads.ConsentManager2;
import app.analytics.SoundManager;
import host.AlternateHostActivity;
import app.data.PuzzleListDatabase;
import app.data.StoreItem;
import app.menu.HomeMenuFragment;
import app.menu.items.MenuActionListener;
import app.menu.items.MenuItemType;
import puzzle.PuzzlePiece;
import puzzle.PuzzleSanityChecker;
import com.google.firebase.perf.FirebasePerformance;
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
import tek.games.net.jigsawpuzzle.ui.components.LabelSide;
import tek.games.net.jigsawpuzzle.ui.components.LoadingView;
import tek.games.net.jigsawpuzzle.ui.components.PuzzlePieceInventoryAdapter;
import tek.games.net.jigsawpuzzle.ui.components.SpeechBubbleView;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;
import tek.games.net.jigsawpuzzle.ui.components.ZoomableLayout;
import tek.games.net.jigsawpuzzle.ui.components.zoomable.ZoomLayout;

public class PuzzlePlayNewActivity extends AlternateHostActivity implements MenuActionListener {

    /**
     * Created while the activity is constructed on the UI thread, so every runnable posted here
     * runs on the UI thread. onDestroy removes all pending callbacks, which also cancels any
     * delayed tutorial, inventory check, board fade or music restart.
     */
    private final Handler handler                   = new Handler();
    /**
     * lastZoom, lastOriginX and lastOriginY hold the scale and origin at the last applied
     * magic-zoom filter update, not the live values. onZoomChanged measures its deltas against
     * them, and togglePreviewWindow builds its zoom box from them.
     */
    private float         lastZoom                  = 1.0f;
    private int           lastOriginX               = 0;
    private int           lastOriginY               = 0;
    private boolean       magicZoomOn               = false;
    /**
     * True from showLoading until hideLoading or onDestroy. doBuildPuzzlePieces re-reads it
     * between steps on its worker thread and stops without calling back once it turns false.
     * onBackPressed, onSaveRequest and doEndGameSanityChecks do nothing while it is true.
     */
    private boolean       loading                   = false;
    private String        puzzleItem                = "";
    /**
     * Read from the intent in buildUI, then overwritten in doBuildPuzzlePieces with whether a
     * saved tray or board state file exists. Tutorials, the already-completed check and analytics
     * all see that file-based value.
     */
    private boolean       fromHistory               = false;
    private boolean       templated                 = false;
    private boolean       rotationEnabled           = false;
    private String        puzzleId                  = "";
    private String        metaDataPath              = "";
    private String        puzzleImagePath           = "";
    private int           pieceCount                = 0;
    private int           coinAward                 = 0;
    private int           starAward                 = 0;
    private boolean       isMystery                 = false;
    private String        artistName                = "";
    private String        imageDescription          = "";
    /**
     * Stays -1 until parsePuzzleMetadata copies the store item's value. Only the value 1 makes the
     * generated-image labels visible in either info panel.
     */
    private int           genAIState                = -1;
    private LabelSide     trayPosition              = LabelSide.RIGHT;
    private long          lastLockIconTime          = 0;
    /**
     * zoomThresholdPx and skipIntervalMs are computed lazily on the first magic-zoom change; 0
     * means not yet computed.
     */
    int                   zoomThresholdPx           = 0;
    long                  skipIntervalMs            = 0;
    /**
     * Wall-clock time of the last applied bounding-box filter. It limits filter updates to one per
     * skipIntervalMs unless the zoom was manual.
     */
    long                  lastFilterUpdateMs        = 0;
    /**
     * Set by showCompletion. Once it is true, onSaveRequest and the unfinished-game branch of
     * doEndGameSanityChecks do nothing, onDestroy reports to the completion view, and
     * onSaveInstanceState stores it so a recreated activity goes home.
     */
    private boolean       completed                 = false;
    /**
     * Up to 25 puzzles loaded by loadRecentHistory after completion. It stays null on low-memory
     * devices, so no next-puzzle suggestion appears there.
     */
    private ArrayList     historyPuzzles            = null;
    /**
     * Latched by maybeRequestAds, so that path requests rewarded and interstitial ads at most once
     * per activity.
     */
    private boolean       adsRequested              = false;
    /**
     * Once true, shouldShowBoardHint returns at once for the rest of this activity. It is set when
     * the user declines the hint dialog, when no hints are left, or when extra board hints are
     * turned off in settings.
     */
    private boolean       hintSuppressed            = false;
    /**
     * inventoryCheckPending guards the one-second filter recheck in onInventoryCountChanged, and
     * inventoryCheckScheduled guards scheduleInventoryCheck. Each flag allows only one pending
     * runnable of its kind.
     */
    private boolean       inventoryCheckPending     = false;
    boolean               inventoryCheckScheduled   = false;
    /**
     * In-memory fallback for the stored double-tap counter. onFocusClick shows how it limits the
     * double-tap toast to once per activity.
     */
    int                   doubleTapCount            = 0;
    /**
     * Reentry guard for saveActiveHistory. It is set and cleared inside that synchronized method
     * and read without a lock by saveActiveHistoryAsync.
     */
    private boolean       savingHistory             = false;
    /**
     * The last save worker started by saveActiveHistoryAsync. onDestroy joins it before disposing
     * the views the save reads.
     */
    private Thread        saveThread;
    private boolean       ghostHintShown            = false;
    /**
     * Counts the location hints that succeeded in this activity. computeHintThreshold raises the
     * tray-count threshold by 5 for each one.
     */
    private int           hintsGiven                = 0;

    /**
     * The imageInfo views show the puzzle description while the game loads. The alt views show it
     * again after completion, through showAltImageInfo.
     */
    private RelativeLayout  imageInfoPanel;
    private LabelView       imageDescLabel;
    private LabelView       imageArtistLabel;
    private RelativeLayout  altImageInfoPanel;
    private LabelView       altImageDescLabel;
    /**
     * Replaced on each showConfirmDialog call. Its listener checks this field to decide whether it
     * calls the callback itself.
     */
    ConfirmationDialog confirmDialog;
    private LabelView       altImageArtistLabel;
    private LabelView       genAILabel;
    private LabelView       altGenAILabel;

    private PuzzleCompletionFullScreenView      completionView;
    private HomeMenuFragment optionsMenuFragment;
    private BoardBackgroundDialog             themePicker;
    private MusicSoundDialog              soundOptionsMenu;
    private LoadingView                         loadingView;
    private DragContainer                       dragContainer;
    private AdManager                           adManager;
    private PanLockDialog                       panLockDialog;
    private ZoomLayout                          zoomLayout;
    private PuzzleBoardView                     boardView;
    private PuzzlePieceInventory                pieceInventory;
    private RelativeLayout                      inventoryHolder;
    private CompositeButton                     optionsMenuButton;
    private CompositeButton                     focusButton;
    private CompositeButton                     panLockButton;
    private CompositeButton                     edgeFilterButton;
    private PuzzlePreviewWindow                 previewWindow;
    private RelativeLayout                      bannerAdHolder;
    private RelativeLayout                      nativeAdHolder;
    private RelativeLayout                      completionHolder;
    private FrameLayout                         toastHolder;
    private LabelView                           toastLabel;
    private PuzzleTutorialView                  tutorialView;
    private SpeechBubbleView                    speechBubble;
    private PieceLocationHintDialog             pieceHintDialog;
    private NextPuzzleToPlayView nextPuzzleView;


    /**
     * Fits a board with the inner rect's aspect ratio into at most half the outer rect's area and
     * centres it in the inner rect. It starts from the inner height minus 100 dp and shrinks in 10
     * px steps. Any exception yields null, which buildUI treats as keeping the original inner
     * rect.
     */
    private Rect computeBoardRect(Rect outerRect, Rect innerRect) {
        try {
            int extraSpace = AppUtility.dpToPx(PuzzlePlayNewActivity.this, 100);
            Rect boardRect = null;
            // Example: a 1000x800 outer rect gives maxArea 400000.
            int maxArea = (outerRect.width() * outerRect.height()) / 2;
            float aspect = innerRect.width() * 1.0f / innerRect.height() * 1.0f;
            // Example with a 900x700 inner rect (aspect 1.2857) and 100 dp at 100 px. Height 600
            // and width 771 give 462600, which is too big. The loop then tries 590, 580 and so on
            // until height 550 and width 707 give 388850.
            int height = innerRect.height()-extraSpace;
            int width = (int) (aspect*height);
            boardRect = new Rect();
            // shrink the board until it covers at most half of the outer area
            while ((width * height) > maxArea) {
                // Each step reserves 10 px more and recomputes the width from the same aspect, so
                // the shape is kept while the area drops.
                extraSpace += 10;
                height = innerRect.height()-extraSpace;
                width = (int) (aspect*height);
            }
            // center the board inside the inner area
            int left = innerRect.left + (innerRect.width() - width) / 2;
            // Continuing the example, left is innerRect.left + (900 - 707) / 2, which adds 96, and
            // top is innerRect.top + (700 - 550) / 2, which adds 75.
            int top = innerRect.top + (innerRect.height() - height) / 2;
            int right = left + width;
            int bottom = top + height;
            boardRect.set(left, top, right, bottom);
            return boardRect;
        } catch (Exception ex) {
            AppUtility.logException(ex);
            return null;
        }
    }


    /**
     * Shows one ad slot beside the tray: a banner if the AdManager allows one, otherwise a native
     * ad, otherwise neither holder changes. Nothing loads while the database reports a pending
     * sync, the same flag logGameFinish records as adFree.
     */
    private void showAds() {
        try {
            if (PuzzleListDatabase.initInstance(this).hasPendingSync()) return;

            if (adManager!= null && adManager.canShowBanner()) {
                bannerAdHolder.setVisibility(View.VISIBLE);
                nativeAdHolder.setVisibility(View.GONE);
                String bannerAdId = SettingManager.getInstance(this).getString("adMobBannerAdUnitId", "YOUR_BANNER_AD_UNIT_ID");
                // With useOwnBannerWaterfall set, the banner goes through loadBannerAd with no
                // unit id or tray position. Otherwise loadBannerView receives both.
                boolean listeningMode = SettingManager.getInstance(this).getBoolean("useOwnBannerWaterfall", false);
                if (!listeningMode)
                    adManager.loadBannerView(this, bannerAdHolder, trayPosition, bannerAdId);
                else
                    adManager.loadBannerAd(this, bannerAdHolder);
            } else if (adManager != null && adManager.canShowNative()) {
                bannerAdHolder.setVisibility(View.GONE);
                nativeAdHolder.setVisibility(View.VISIBLE);
                String nativeAdId = SettingManager.getInstance(this).getString("adMobNativeAdUnitId", "YOUR_NATIVE_AD_UNIT_ID");
                adManager.loadNativeAd(this, nativeAdHolder, trayPosition, nativeAdId);
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Clears the tray's and the board's saved state and removes this puzzle from the paused list,
     * passing reloadView to the database call. It does nothing before buildUI has found the two
     * views or after onDestroy has nulled them.
     */
    private void deleteActiveHistory(boolean reloadView) {
        if (boardView == null || pieceInventory == null) return;
        AppUtility.logDebug("PuzzlePlayNewActivity", "deleteActiveHistory -> " + reloadView);
        pieceInventory.clearSavedState();
        boardView.deleteSavedState();
        PuzzleListDatabase.initInstance(this).removeFromPausedList(puzzleId, metaDataPath, templated, false, reloadView);
    }

    /**
     * One-time bubble next to the pan-lock button. The seen flag is stored before the bubble is
     * shown, so the bubble does not come back even if showing it throws. The bottom tray uses the
     * same right-pointing drawable as the right tray.
     */
    private void showBoardLockHint() {
        try {
            // display a hint once
            if (!SettingManager.getInstance(PuzzlePlayNewActivity.this).getBoolean("isBoardLockHintSeen", false)) {
                SettingManager.getInstance(PuzzlePlayNewActivity.this).putValue("isBoardLockHintSeen", "true");
                if (trayPosition == LabelSide.LEFT)
                    speechBubble.showNearView(R.string.lock_board_hint, 114, 78, panLockButton, 8, 1, 1000L, 5500L, true, true, R.drawable.speech_bubble_up_left);
                else if (trayPosition == LabelSide.RIGHT)
                    speechBubble.showNearView(R.string.lock_board_hint, 114, 78, panLockButton, 8, 1, 1000L, 5500L, true, true, R.drawable.speech_bubble_up_right);
                else
                    speechBubble.showNearView(R.string.lock_board_hint, 114, 78, panLockButton, 8, 1, 1000L, 5500L, true, true, R.drawable.speech_bubble_up_right);
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Moves every tray piece onto the board within the current zoom area. It then lets the board
     * make random moves on a new thread, passing it the UI handler. Exceptions on that thread are
     * only printed.
     */
    private void startAutoPlay() {
        if (boardView == null || pieceInventory == null)
            return;
        Rect boundingBox = zoomLayout.getArea();
        // Move all available loose pieces in the inventory on to the board
        boardView.importPieces(pieceInventory.takeAllPieces(), boundingBox, trayPosition);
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

    /**
     * Returns true only when the bubble was requested. It is skipped for templated puzzles, once
     * the hint or the edge-filter tutorial step has been seen, or while a needed view is missing.
     * Both time arguments of the bubble are offset by startDelay.
     */
    private boolean showEdgeFilterHint(long startDelay) {
        boolean result = false;
        try {
            boolean edgeFilterHintSeen = SettingManager.getInstance(PuzzlePlayNewActivity.this).getBoolean("isEdgeFilterHintSeen", false);
            boolean edgeFilterTutorialSeen = SettingManager.getInstance(PuzzlePlayNewActivity.this).getBoolean("gameEdgeFilterTutorialSeen", false);
            if (!templated && (!edgeFilterHintSeen && !edgeFilterTutorialSeen && speechBubble != null && edgeFilterButton != null && boardView != null)) {
                SettingManager.getInstance(PuzzlePlayNewActivity.this).putValue("isEdgeFilterHintSeen", "true");
                if (trayPosition == LabelSide.LEFT)
                    speechBubble.showNearView(R.string.edge_filter_hint, 114, 78, edgeFilterButton, 8, 1, startDelay, startDelay + 5500L, true, true, R.drawable.speech_bubble_left);
                else if (trayPosition == LabelSide.RIGHT)
                    speechBubble.showNearView(R.string.edge_filter_hint, 114, 78, edgeFilterButton, 8, 1, startDelay, startDelay + 5500L, true, true, R.drawable.speech_bubble_right);
                else
                    speechBubble.showNearView(R.string.edge_filter_hint, 114, 78, edgeFilterButton, 8, 1, startDelay, startDelay + 5500L, true, true, R.drawable.speech_bubble_left);
                result = true;
                AppUtility.logInfo("PuzzlePlayNewActivity", "showEdgeFilterHint");
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
        return result;
    }

    /**
     * Does not change the setting. It starts or stops playback to match whatever
     * isInGameBackgroundMusicOn holds now, which defaults to on.
     */
    private void toggleBackgroundMusic() {
        boolean backgroundMusicOn = SettingManager.getInstance(PuzzlePlayNewActivity.this).getBoolean("isInGameBackgroundMusicOn", true);
        if (backgroundMusicOn) {
            // start background music playback
            boardView.startBackgroundMusic();
        } else {
            // stop background music playback
            boardView.stopBackgroundMusic(null);
        }
    }

    /**
     * Opens the completion screen with the miniature, the rewards, the play time in whole seconds
     * (the duration divided by 1000) and the piece count, then records the finish. completed is
     * set before deleteActiveHistory, so later save requests, which all check completed, cannot
     * put the finished game back on the paused list.
     */
    private void showCompletion(long animationDelay, boolean showSlideMenu, Bitmap miniature) {
        try {
            completionHolder.setVisibility(View.VISIBLE);
            completionView.showCompletion(showSlideMenu, animationDelay, puzzleId, metaDataPath, puzzleImagePath, miniature, coinAward, starAward, boardView.getGamePlayDuration() / 1000L, pieceCount, rotationEnabled, new PuzzleCompletionFullScreenView.ContentListener() {
                @Override
                public void onContentOpen() {
                    PuzzlePlayNewActivity.this.completionHolder.setVisibility(View.VISIBLE);
                }

                @Override
                public void onContentClose() {
                    // Closing the completion content first slides the menu in. Only when that
                    // finishes is the tray hidden, the alternate image info faded in over 300 ms
                    // and suggestions shown after 500 ms.
                    completionView.slideInMenu(200L, showSlideMenu, new ValueCallback() {
                        @Override
                        public void onValue(Object result) {
                            PuzzlePlayNewActivity.this.inventoryHolder.setVisibility(View.INVISIBLE);
                            PuzzlePlayNewActivity.this.showAltImageInfo(300L);
                            PuzzlePlayNewActivity.this.showNextPuzzleSuggestion(500L);
                        }
                    });
                }

                @Override
                public void onContentReset() {
                    // A reset keeps the completion holder visible, hides both ad holders and
                    // releases the AdManager.
                    PuzzlePlayNewActivity.this.completionHolder.setVisibility(View.VISIBLE);
                    PuzzlePlayNewActivity.this.bannerAdHolder.setVisibility(View.INVISIBLE);
                    PuzzlePlayNewActivity.this.nativeAdHolder.setVisibility(View.INVISIBLE);
                    if(adManager!=null)
                        adManager.release();
                }
            });
            logGameFinish();
            completed = true;
            deleteActiveHistory(false);
            // Starts fetching recent puzzles now, so they are ready for showNextPuzzleSuggestion
            // when the content closes.
            loadRecentHistory();
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * The board scatters its loose pieces and hands them back as an ArrayList, which goes into the
     * tray. With magic zoom on, the visible-area filter is applied again so the returned pieces
     * follow the same filter as the rest of the tray. Any result that is not an ArrayList is
     * ignored.
     */
    private void sweepPieces() {
        if (boardView != null && pieceInventory != null) {
            boardView.scatterLoosePieces(new ValueCallback() {
                @Override
                public void onValue(Object result) {
                    if (result != null && result instanceof ArrayList) {
                        pieceInventory.importPieces((ArrayList) result);
                        if (magicZoomOn) {
                            Rect actualVisibleZoomArea = zoomLayout.getArea();
                            pieceInventory.setBoundingBoxInventoryFilter(actualVisibleZoomArea);
                        }
                    }
                }
            }, false, trayPosition);
        }
    }

    /**
     * Spends one stored location hint by moving a chosen piece to its correct place on the board.
     * broadcast only picks the log prefix, Hint or NUI_Hint. The suffix names where the piece came
     * from, for example Hint_I_1st for the first tray piece, and _NF is added when the board
     * reports failure.
     */
    private void showPieceLocationHint(boolean broadcast) {
        if (boardView == null || pieceInventory == null)
            return;
        int availableHints = SettingManager.getInstance(PuzzlePlayNewActivity.this).getInt("availablePieceLocationHints", 0);
        // With no hints left nothing moves: the event is logged and a toast says no hints remain.
        if (availableHints > 0) {
            String logTag = broadcast ? "Hint" : "NUI_Hint";
            // 1- find last incorrectly placed piece
            PuzzlePiece piece2Locate = boardView.getLastIncorrectlyPlacedPuzzlePiece();
            if (piece2Locate == null) {
                // 2- find last incorrect piece in the inventory by id
                piece2Locate = pieceInventory.takePieceByName(boardView.getLastIncorrectlyPlacedPuzzlePieceIds(), true);
                if (piece2Locate == null) {
                    // 3- lastLoose any piece in the visible area on the puzzle board
                    piece2Locate = boardView.getLastLoosePuzzlePieceInVisibleArea();
                    if (piece2Locate == null) {
                        // 4- first any piece in the inventory
                        piece2Locate = pieceInventory.takeFirstPiece(true);
                        if (piece2Locate == null) {
                            // 5- find lastLoose loose piece on the board
                            piece2Locate = boardView.getLastLoosePuzzlePieceInPlayArea();
                            // last loose piece on the board
                            if (piece2Locate != null) {
                                logTag = logTag + "_B_1stInBoard";
                                AppUtility.logInfo("PuzzlePlayNewActivity", "showGameHint lastLoose on board");
                            }
                        } else {
                            // first piece in the inventory
                            logTag = logTag + "_I_1st";
                            AppUtility.logInfo("PuzzlePlayNewActivity", "showGameHint firstVisible on inventory");
                        }
                    } else {
                        // there is a loose piece in the visible area
                        logTag = logTag + "_B_1stInView";
                        AppUtility.logInfo("PuzzlePlayNewActivity", "showGameHint lastLoose in view");
                    }
                } else {
                    // last Incorrect piece in the inventory
                    logTag = logTag + "_I_LstBad";
                    AppUtility.logInfo("PuzzlePlayNewActivity", "showGameHint LastIncorrect on inventory");
                }
            } else {
                // last Incorrect piece on board
                logTag = logTag + "_B_LstBad";
                AppUtility.logInfo("PuzzlePlayNewActivity", "showGameHint LastIncorrect on board");
            }
            // The counter is decremented in the callback from the value read at the start of this
            // call, so a placement the board reports as failed costs no hint.
            final PuzzlePiece piece2Place = piece2Locate;
            final String tagFinal = logTag;
            boardView.placeNewPieceInCorrectPlace(piece2Place, trayPosition, 250, new ValueCallback() {
                @Override
                public void onValue(Object result) {
                    if ((Boolean) result) {
                        SettingManager.getInstance(PuzzlePlayNewActivity.this).putValue("availablePieceLocationHints", String.valueOf(availableHints - 1));
                        hintsGiven++;
                        AppUtility.logInfo("PuzzlePlayNewActivity", "showGameHint true -> " + tagFinal);
                        logEvent("PieceLocationHint1", tagFinal, tagFinal);
                    } else {
                        String notFoundTag = tagFinal + "_NF";
                        AppUtility.logInfo("PuzzlePlayNewActivity", "showGameHint false -> " + notFoundTag);
                        logEvent("PieceLocationHint1", notFoundTag, notFoundTag);
                        // alert the user
                        showToastRes(R.string.location_hint_currently_not_available);
                    }
                }
            });
        } else {
            String part2Tag = broadcast ? "UI_noHint" : "NUI_noHint";
            logEvent("PieceLocationHint1", part2Tag, part2Tag);
            showToastRes(R.string.no_more_location_hints_available);
        }
    }

    /**
     * Runs on the worker thread started by buildPuzzlePiecesAsync. It always builds the full
     * scaled piece list. It then either restores saved tray and board state into that list,
     * repairing count mismatches, or starts fresh with every piece in the tray and an empty board.
     * On success the callback gets true on the UI thread. Each early return on !loading stops the
     * trace and leaves the callback uncalled.
     */
    private void doBuildPuzzlePieces(Rect outerRect, Rect innerRect, final ValueCallback callback) {
        Trace trace = FirebasePerformance.startTrace("PuzzlePlayNewActivity->doBuildPuzzlePieces");
        if (metaDataPath.length() > 0 && puzzleImagePath.length() > 0) {
            boolean hasInventoryHistory = pieceInventory.hasSavedStateFile();
            // The fromHistory value from the intent is replaced here: any saved tray or board
            // state file means a resume.
            if (hasInventoryHistory || boardView.hasStateFile())
                fromHistory = true;
            else
                fromHistory = false;
            // For a fresh start, saved files from an earlier session are removed so they cannot be
            // mixed into the new game.
            if (!fromHistory) {
                // keep history only if asked to load history else we can discard them as we start from clean
                deleteActiveHistory(false);
            }
            // we load the piece in any condition.
            ArrayList master = PuzzlePieceBuilder.buildPuzzlePiecesScaled(PuzzlePlayNewActivity.this, metaDataPath, puzzleImagePath, outerRect, innerRect, true, fromHistory ? false : rotationEnabled);
            // The list above was built with rotationEnabled only for a fresh game; on resume the
            // builder gets false. pieceCount comes from this full list and is the reference for
            // every count check below.
            pieceCount = master.size();
            if (!loading) {
                trace.stop();
                return;
            }
            if (fromHistory) {
                // The check may rewrite the saved JSON of both views, so it has to run before
                // either view restores from that JSON.
                applySanityCheck(master, outerRect, rotationEnabled);
                // Each restore returns a pair. Index 0 is summed into loadedRemaining, which must
                // reach 1 for the save to count as found. Index 1 is summed into loadedTotal,
                // which is compared with pieceCount.
                int[] invLoadedAr = pieceInventory.restoreSavedPieces(master, this);
                if (!loading) {
                    trace.stop();
                    return;
                }
                int[] boardLoadedAr = boardView.loadSavedPieces(master);
                int loadedRemaining = invLoadedAr[0] + boardLoadedAr[0];
                int loadedTotal = invLoadedAr[1] + boardLoadedAr[1];
                if (!loading) {
                    trace.stop();
                    return;
                }
                if (loadedRemaining >= 1) {
                    // The log text has the form pieceCount-loadedTotal(i:tray,b:board), for
                    // example 100-95(i:30,b:65). It is later suffixed with +added or -removed.
                    String loadedInfo = String.valueOf(pieceCount) + "-" + loadedTotal + "(i:" + invLoadedAr[1] + ",b:" + boardLoadedAr[1] + ")";
                    // Too few pieces: every master piece held by neither the board nor the tray is
                    // inserted at the front of the tray. With 95 of 100 restored, up to five
                    // pieces are added.
                    if (loadedTotal < pieceCount) {
                        int addedCount = 0;
                        // find the missing pieces and add them back to the inventory
                        for (Object item : master) {
                            PuzzlePiece piece = (PuzzlePiece) item;
                            if (!boardView.containsDuplicate(piece) && !pieceInventory.containsPiece(piece)) {
                                addedCount++;
                                pieceInventory.insertPiece(0, piece, true, false);
                            }
                        }
                        loadedInfo = loadedInfo + "+" + String.valueOf(addedCount);
                        AppUtility.logDebug("PuzzlePlayNewActivity", "Inner pieces less than total " + loadedInfo);
                        logEvent("game_error", "loaded_less_pieces", loadedInfo);
                    } else if (loadedTotal > pieceCount) {
                        int removedCount = 0;
                        // Too many pieces: walks the tray's visible items from the last index down
                        // to 0 and drops each one the board already holds. Going backwards keeps
                        // the lower indices valid after each removal. An empty visible list gives
                        // -1 and skips the walk.
                        int visibleItemsCount = pieceInventory.getVisibleItemsCount() - 1;
                        if (visibleItemsCount >= 0) {
                            // remove inventory pieces that are already on the board
                            int minTargetPos = visibleItemsCount;
                            for (int index = minTargetPos; index >= 0; index--) {
                                PuzzlePiece piece2Drop = (PuzzlePiece) pieceInventory.getAdapter().getPieces().get(index);
                                if (boardView.containsDuplicate(piece2Drop)) {
                                    removedCount++;
                                    pieceInventory.getAdapter().removePieceAt(index, true);
                                }
                            }
                        }
                        loadedInfo = loadedInfo + "-" + String.valueOf(removedCount);
                        AppUtility.logDebug("PuzzlePlayNewActivity", "Inner pieces more than total " + loadedInfo);
                        logEvent("game_error", "loaded_more_pieces", loadedInfo);
                    }
                    if (!loading) {
                        trace.stop();
                        return;
                    }
                    if (callback != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onValue(Boolean.valueOf(true));
                            }
                        });
                    }
                    trace.stop();
                    return;
                }
                // Both restores came back empty, so the saved files are deleted and the code falls
                // through to a fresh start.
                AppUtility.logDebug("PuzzlePlayNewActivity", "doBuildPuzzlePieces load from history request but no history found!");
                deleteActiveHistory(false);
            }
            if (!loading) {
                trace.stop();
                return;
            }
            // Fresh start: the tray gets the whole master list and the board gets an empty list.
            pieceInventory.createAdapter(master, this);
            boardView.setItems(new ArrayList());
            if (callback != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onValue(Boolean.valueOf(true));
                    }
                });
            }
            trace.stop();
            return;
        }
        // Reached only when the metadata path or the image path is empty. The caller passes the
        // exception to the build callback.
        IllegalArgumentException ex = new IllegalArgumentException();
        trace.stop();
        throw ex;
    }

    /**
     * Posts showTutorial on the UI handler after startDelay. If the activity is destroyed first,
     * onDestroy's removeCallbacksAndMessages cancels it.
     */
    private void scheduleTutorial(long startDelay, final boolean completelyRestart) {
        try {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        showTutorial(completelyRestart);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, startDelay);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called from onDestroy. For an unfinished game with pieces on the board and more than one
     * item in total, it checks that the puzzle is in the paused list. If it is not and either view
     * has unsaved changes, it requests a save and checks again, logging an error if the entry is
     * still missing. For a completed game it removes any paused entry still present.
     */
    private void doEndGameSanityChecks() {
        try {
            if (boardView != null && pieceInventory != null && !loading && !completed) {
                int piecesOnBoard = boardView.getItemCount();
                if (piecesOnBoard > 0 && (boardView.getItemCount() + pieceInventory.getAllItemsCount()) > 1) {
                    boolean fileSaved = PuzzleListDatabase.initInstance(PuzzlePlayNewActivity.this).isPuzzlePaused(puzzleId, metaDataPath, rotationEnabled);
                    if (!fileSaved) {
                        AppUtility.logDebug("PuzzlePlayNewActivity", "Progress is NOT saved! b: " + boardView.getItemCount() + ", " + boardView.isModified() + " i: " + pieceInventory.getAllItemsCount() + ", " + pieceInventory.isStateDirty());
                        if (boardView.isModified() || pieceInventory.isStateDirty()) {
                            // onSaveRequest(true) hands the save to a worker thread; onDestroy
                            // joins that thread after this method returns.
                            onSaveRequest(true);
                        }
                        fileSaved = PuzzleListDatabase.initInstance(PuzzlePlayNewActivity.this).isPuzzlePaused(puzzleId, metaDataPath, rotationEnabled);
                        if (fileSaved) {
                            AppUtility.logDebug("PuzzlePlayNewActivity", "Progress data is NOW available");
                        } else {
                            AppUtility.logDebug("PuzzlePlayNewActivity", "Progress data is NOT available");
                            String msg = "Progress is NOT saved! b: " + boardView.getItemCount() + ", " + boardView.isModified() + " i: " + pieceInventory.getAllItemsCount() + ", " + pieceInventory.isStateDirty();
                            logEvent("game_error", "doEndGameSanityChecks", msg);
                            AppUtility.logError("PuzzlePlayNewActivity", msg, new Exception("PuzzlePlayNewActivity -> doEndGameSanityChecks"));
                        }
                        AppUtility.logDebug("PuzzlePlayNewActivity", "Progress is NOT saved! b: " + boardView.getItemCount() + ", " + boardView.isModified() + " i: " + pieceInventory.getAllItemsCount() + ", " + pieceInventory.isStateDirty());
                    } else {
                        AppUtility.logInfo("PuzzlePlayNewActivity", "We are good! game progress is saved!");
                    }
                }
            } else if (boardView != null && pieceInventory != null && !loading && completed) {
                boolean fileSaved = PuzzleListDatabase.initInstance(PuzzlePlayNewActivity.this).isPuzzlePaused(puzzleId, metaDataPath, rotationEnabled);
                if (fileSaved) {
                    AppUtility.logDebug("PuzzlePlayNewActivity", "Progress data is still available for a completed puzzle!");
                    // The log calls this a completed puzzle whose progress data is still present,
                    // so its saved state is cleared here too, in addition to showCompletion's own
                    // deleteActiveHistory call.
                    deleteActiveHistory(true);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows at most one step per call, in this order: drag a piece, tap to rotate (rotating
     * puzzles only), zoom and pan (magic zoom on and over 200 pieces), options menu, edge filter,
     * board focus, board lock (over 200 pieces). Each step stores its own seen flag. This step
     * path runs only when a tutorial setting is on and this is not a full restart; otherwise
     * showMainTutorial takes over.
     */
    private void showTutorial(boolean completelyRestart) {
        boolean firstTemplatedTutorialEnabled = SettingManager.getInstance(PuzzlePlayNewActivity.this).getBoolean("enableFirstTemplatedTutorial", false);
        boolean stepByStepTutorialEnabled = SettingManager.getInstance(PuzzlePlayNewActivity.this).getBoolean("enableStepByStepTutorial", false);
        if (firstTemplatedTutorialEnabled || stepByStepTutorialEnabled) {
            if (!completelyRestart) {
                boolean isGameTutorialSeen = SettingManager.getInstance(PuzzlePlayNewActivity.this).getBoolean("isGameTutorialSeen", false);
                boolean zoomOnlyHintSeen = SettingManager.getInstance(PuzzlePlayNewActivity.this).getBoolean("isGameZoomOnlyTutorialSeen", false);
                boolean magicZoomePlay = SettingManager.getInstance(PuzzlePlayNewActivity.this).getBoolean("isInGameMagicZoomOn", true);
                boolean rotatingTutorialStartSeen = SettingManager.getInstance(PuzzlePlayNewActivity.this).getBoolean("isGameRotatingTutorialSeen", false);
                boolean playTutorialSeen = SettingManager.getInstance(PuzzlePlayNewActivity.this).getBoolean("gameDraggingTutorialSeen", false);
                boolean edgeFilterTutorialSeen = SettingManager.getInstance(PuzzlePlayNewActivity.this).getBoolean("gameEdgeFilterTutorialSeen", false);
                boolean panBoardTutorialSeen = SettingManager.getInstance(PuzzlePlayNewActivity.this).getBoolean("gameBoardLockTutorialSeen", false);
                boolean gameOptionTutorialSeen = SettingManager.getInstance(PuzzlePlayNewActivity.this).getBoolean("gameOptionMenuTutorialSeen", false);
                boolean zoomFocusTutorialSeen = SettingManager.getInstance(PuzzlePlayNewActivity.this).getBoolean("GameBoardFocusTutorialSeen", false);
                // Once isGameTutorialSeen is stored, this path shows nothing more until a full
                // restart.
                if (!isGameTutorialSeen) {
                    if (firstTemplatedTutorialEnabled)
                        SettingManager.getInstance(PuzzlePlayNewActivity.this).putValue("firstTemplatedTutorialSeen", "true");
                    final PuzzleTutorialView.TutorialListener callback = new PuzzleTutorialView.TutorialListener() {
                        @Override
                        public void onSkip() {
                        }

                        @Override
                        public void onComplete() {
                        }
                    };
                    // The drag step points at the first tray piece when one exists and has bounds;
                    // otherwise it shows the general drag demo.
                    if (!playTutorialSeen) {
                        logEvent("tutorial_begin", "tutorial", "started");
                        tutorialView.setTouchPassThrough(true);
                        tutorialView.setPuzzleAreaFrame(zoomLayout.getDefaultVisiblePuzzleTargetAreaRect());
                        if (pieceInventory.getAdapter().getItemCount() > 0) {
                            PuzzlePiece firstPiece = (PuzzlePiece) pieceInventory.getAdapter().getPieces().get(0);
                            if (firstPiece != null) {
                                Rect firstPieceBounds = firstPiece.getExtent();
                                if (firstPieceBounds != null) {
                                    float defaultScale = zoomLayout.getDefaultScale();
                                    float zoomScale = zoomLayout.getScale();
                                    Rect arect2 = zoomLayout.getArea();
                                    // Converts the piece centre from board coordinates to view
                                    // coordinates by scaling it and subtracting the scaled origin
                                    // of the visible area. Example: scale 2, area origin (100, 50)
                                    // and centre (300, 200) give (600 - 200, 400 - 100) = (400,
                                    // 300).
                                    int offset_y = (int) (arect2.top * zoomScale);
                                    int offset_x = (int) (arect2.left * zoomScale);
                                    // With the tray at the bottom, twice a dimension read from the
                                    // puzzle_play styleable, times the default scale, is added to
                                    // the horizontal offset.
                                    if (trayPosition == LabelSide.BOTTOM)
                                        offset_x += (int) getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(21, 50.0f) * 2 * defaultScale;
                                    final int x_final = (int) ((firstPieceBounds.centerX() * zoomScale) - offset_x);
                                    final int y_final = (int) ((firstPieceBounds.centerY() * zoomScale) - offset_y);
                                    tutorialView.startWithTarget(callback, x_final, y_final);
                                } else {
                                    tutorialView.showDragPiece(callback);
                                }
                            } else {
                                tutorialView.showDragPiece(callback);
                            }
                        } else {
                            tutorialView.showDragPiece(callback);
                        }
                        SettingManager.getInstance(PuzzlePlayNewActivity.this).putValue("gameDraggingTutorialSeen", "true");
                    } else if (!rotatingTutorialStartSeen && rotationEnabled) {
                        tutorialView.setTouchPassThrough(true);
                        tutorialView.setPuzzleAreaFrame(zoomLayout.getDefaultVisiblePuzzleTargetAreaRect());
                        tutorialView.showTapToRotate(callback);
                        SettingManager.getInstance(PuzzlePlayNewActivity.this).putValue("isGameRotatingTutorialSeen", "true");
                    } else if (magicZoomePlay && !zoomOnlyHintSeen && pieceCount > 200) {
                        tutorialView.setTouchPassThrough(true);
                        tutorialView.setPuzzleAreaFrame(zoomLayout.getDefaultVisiblePuzzleTargetAreaRect());
                        tutorialView.showZoomPan(callback);
                        SettingManager.getInstance(PuzzlePlayNewActivity.this).putValue("isGameZoomOnlyTutorialSeen", "true");
                    } else if (!gameOptionTutorialSeen) {
                        tutorialView.setTouchPassThrough(true);
                        tutorialView.setPuzzleAreaFrame(zoomLayout.getDefaultVisiblePuzzleTargetAreaRect());
                        tutorialView.showFullOptions(callback);
                        SettingManager.getInstance(PuzzlePlayNewActivity.this).putValue("gameOptionMenuTutorialSeen", "true");
                    } else if (!edgeFilterTutorialSeen) {
                        tutorialView.setTouchPassThrough(true);
                        tutorialView.setPuzzleAreaFrame(zoomLayout.getDefaultVisiblePuzzleTargetAreaRect());
                        tutorialView.showEdgeFilter(callback);
                        SettingManager.getInstance(PuzzlePlayNewActivity.this).putValue("gameEdgeFilterTutorialSeen", "true");
                    } else if (!zoomFocusTutorialSeen) {
                        tutorialView.setTouchPassThrough(true);
                        tutorialView.setPuzzleAreaFrame(zoomLayout.getDefaultVisiblePuzzleTargetAreaRect());
                        tutorialView.showBoardFocus(callback);
                        SettingManager.getInstance(PuzzlePlayNewActivity.this).putValue("GameBoardFocusTutorialSeen", "true");
                    } else if (!panBoardTutorialSeen && pieceCount > 200) {
                        showBoardLockHint();
                        SettingManager.getInstance(PuzzlePlayNewActivity.this).putValue("gameBoardLockTutorialSeen", "true");
                    }
                    // The seen flags were read at the top of this call, before the step above
                    // stored its own flag. So the series is only marked complete on a later call,
                    // once every step had already been seen.
                    if (playTutorialSeen && rotatingTutorialStartSeen && zoomOnlyHintSeen && edgeFilterTutorialSeen && gameOptionTutorialSeen && zoomFocusTutorialSeen && panBoardTutorialSeen) {
                        logEvent("tutorial_complete", "tutorial", "ended");
                        SettingManager.getInstance(PuzzlePlayNewActivity.this).putValue("isGameTutorialSeen", "true");
                    }
                }
            } else {
                // restart the tutorial as user calls it
                showMainTutorial(completelyRestart);
            }
        } else {
            showMainTutorial(completelyRestart);
        }
    }

    /**
     * Handles the SCATTER menu item. Every tray piece is moved onto the board within the current
     * zoom area, the same import startAutoPlay does, without the random moves.
     */
    private void refreshBoardLayout() {
        if (boardView != null && pieceInventory != null) {
            boardView.importPieces(pieceInventory.takeAllPieces(), zoomLayout.getArea(), trayPosition);
        }
    }

    /**
     * Shows the full panel tutorial when the game tutorial was never seen, when a rotating puzzle
     * still lacks the rotate step, or on a restart. The first panel flag is false only in the
     * rotate-only case. Otherwise, for a fresh game over 200 pieces with magic zoom on, it shows
     * only the zoom-and-pan step. Skip and complete store the same flags and then offer the
     * preview hint.
     */
    private void showMainTutorial(final boolean completelyRestart) {
        boolean isGameTutorialSeen = SettingManager.getInstance(PuzzlePlayNewActivity.this).getBoolean("isGameTutorialSeen", false);
        boolean zoomOnlyHintSeen = SettingManager.getInstance(PuzzlePlayNewActivity.this).getBoolean("isGameZoomOnlyTutorialSeen", false);
        boolean magicZoomePlay = SettingManager.getInstance(PuzzlePlayNewActivity.this).getBoolean("isInGameMagicZoomOn", true);
        boolean rotatingTutorialStartSeen = SettingManager.getInstance(PuzzlePlayNewActivity.this).getBoolean("isGameRotatingTutorialSeen", false);
        if (!isGameTutorialSeen || (rotationEnabled && !rotatingTutorialStartSeen) || completelyRestart) {
            tutorialView.setTouchPassThrough(false);
            tutorialView.setPuzzleAreaFrame(zoomLayout.getDefaultVisiblePuzzleTargetAreaRect());
            tutorialView.showTutorialPanels(!isGameTutorialSeen || completelyRestart, true, rotationEnabled, pieceCount > 130, new PuzzleTutorialView.TutorialListener() {
                @Override
                public void onSkip() {
                    SettingManager.getInstance(PuzzlePlayNewActivity.this).putValue("isGameTutorialSeen", "true");
                    if (rotationEnabled)
                        SettingManager.getInstance(PuzzlePlayNewActivity.this).putValue("isGameRotatingTutorialSeen", "true");
                    showPreviewHint(completelyRestart);
                }

                @Override
                public void onComplete() {
                    SettingManager.getInstance(PuzzlePlayNewActivity.this).putValue("isGameTutorialSeen", "true");
                    if (rotationEnabled)
                        SettingManager.getInstance(PuzzlePlayNewActivity.this).putValue("isGameRotatingTutorialSeen", "true");
                    showPreviewHint(completelyRestart);
                }
            });
        } else if (magicZoomePlay && !zoomOnlyHintSeen && pieceCount > 200 && !fromHistory) {
            tutorialView.setTouchPassThrough(false);
            tutorialView.showZoomPan(new PuzzleTutorialView.TutorialListener() {
                @Override
                public void onSkip() {
                    SettingManager.getInstance(PuzzlePlayNewActivity.this).putValue("isGameZoomOnlyTutorialSeen", "true");
                    showPreviewHint(completelyRestart);
                }

                @Override
                public void onComplete() {
                    SettingManager.getInstance(PuzzlePlayNewActivity.this).putValue("isGameZoomOnlyTutorialSeen", "true");
                    showPreviewHint(completelyRestart);
                }
            });
        }
    }

    /**
     * Enabling sets no filter yet; the next zoom or pan in onZoomChanged applies one. Disabling
     * clears the tray's bounding-box filter at once. The new state is logged but not stored, so
     * the next game reads isInGameMagicZoomOn again.
     */
    private void toggleMagicZoom() {
        if (!magicZoomOn) {
            magicZoomOn = true;
            showToastResDuration(R.string.magic_zoom_enabled, 7500L);
        } else {
            //turn off magic zoom
            magicZoomOn = false;
            if (pieceInventory != null) {
                pieceInventory.setBoundingBoxInventoryFilter(null);
            }
            showToastRes(R.string.magic_zoom_disabled);
        }
        logEvent("game_options", "magic_zoom", String.valueOf(magicZoomOn));
    }

    /**
     * Points at the options button once, for non-templated puzzles whose ghost-image option has
     * not been used. ghostHintShown stops shouldShowBoardHint from asking again in this activity.
     * The stored inGameBackgroundPreviewSeen flag is set only by toggleGhostImage.
     */
    private boolean showGhostImageHint(long startDelay) {
        boolean result = false;
        try {
            boolean ghostHintSeen = SettingManager.getInstance(PuzzlePlayNewActivity.this).getBoolean("inGameBackgroundPreviewSeen", false);
            if (!templated && (!ghostHintSeen && speechBubble != null && optionsMenuButton != null && boardView != null)) {
                SettingManager.getInstance(PuzzlePlayNewActivity.this).putValue("isEdgeFilterHintSeen", "true");
                if (trayPosition == LabelSide.LEFT)
                    speechBubble.showNearView(R.string.show_ghost_image, 112, 78, optionsMenuButton, 8, 1, startDelay, startDelay + 5500L, true, true, R.drawable.speech_bubble_left);
                else if (trayPosition == LabelSide.RIGHT)
                    speechBubble.showNearView(R.string.show_ghost_image, 112, 78, optionsMenuButton, 8, 1, startDelay, startDelay + 5500L, true, true, R.drawable.speech_bubble_right);
                else
                    speechBubble.showNearView(R.string.show_ghost_image, 112, 78, optionsMenuButton, 8, 1, startDelay, startDelay + 5500L, true, true, R.drawable.speech_bubble_left);
                result = true;
                ghostHintShown = true;
                AppUtility.logInfo("PuzzlePlayNewActivity", "showGhostImageHint");
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
        return result;
    }

    /**
     * isZoomFilterActive serves as the on state of the edge filter. When it is on, the manual
     * filter is turned off. When it is off, the filter is turned on only if the tray holds edge
     * pieces, so with none a press changes nothing but still schedules the inventory check. The
     * icon follows the new state.
     */
    private void toggleEdgeFilter() {
        if (pieceInventory != null) {
            AppUtility.logInfo("PuzzlePlayNewActivity", "doMenuEdgeFilterToggle -> current state: " + pieceInventory.isZoomFilterActive());
            if (pieceInventory.isZoomFilterActive()) {
                pieceInventory.setManualFilter(false, true);
                edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_white_48dp);
            } else if (pieceInventory.getEdgeItemsCount() > 0) {
                pieceInventory.setManualFilter(true, true);
                edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_edge_white_48dp);
            }
            scheduleInventoryCheck(500L);
        }
        if (!templated)
            SettingManager.getInstance(PuzzlePlayNewActivity.this).putValue("gameEdgeFilterTutorialSeen", "true");
    }

    /**
     * Looks up the loading view and the drag container on first use. buildUI depends on
     * dragContainer being set here, since it never looks it up itself.
     */
    private void showLoading() {
        loading = true;
        if(loadingView==null)
            loadingView = (LoadingView) findViewById(R.id.loadingView);
        if(dragContainer==null)
            dragContainer = (DragContainer) findViewById(R.id.mainLayout);
        dragContainer.setVisibility(View.GONE);
        loadingView.show();
    }

    /**
     * Fades the board's ghost image in or out and stores the choice in inGameBackgroundPreviewOn,
     * which fadeBoardBackground reads in later games. Mystery puzzles refuse it and disable the
     * menu item. Turning it on also opens a short-lived alpha slider.
     */
    private void toggleGhostImage() {
        try {
            if (isMystery) {
                if (optionsMenuFragment != null) optionsMenuFragment.disableGhostImage();
                showToastRes(R.string.option_unavailable_in_mystery_puzzle);
                return;
            }
            if (boardView != null) {
                // mark the availability of the use of the ghost image on the option-menu as seen
                SettingManager.getInstance(this).putValue("inGameBackgroundPreviewSeen", "true");
                boolean ghostImageActive = boardView.hasBoardBitmap();
                if (ghostImageActive) {
                    // user wants to disable the ghost image -> fade out!
                    boardView.fadeOutBoardBitmap(0L);
                    // mark it off for the next time
                    SettingManager.getInstance(this).putValue("inGameBackgroundPreviewOn", "false");
                } else {
                    // mark it on for the next time
                    SettingManager.getInstance(this).putValue("inGameBackgroundPreviewOn", "true");
                    // ghost image is currently off and user is asking it on -> fade in!
                    int alphaValue = AlphaSelectorDialog.getPreviewAlpha(PuzzlePlayNewActivity.this, false);
                    // The sample size is 2 when isMemoryAvailableMoreThan(256) holds and 3 in both
                    // other branches.
                    int sampleSize = 2;
                    if (AppUtility.isMemoryAvailableMoreThan(256))
                        sampleSize = 2;
                    else if(AppUtility.isLowMemoryDevice())
                        sampleSize = 3;
                    else
                        sampleSize = 3;
                    boardView.showBackgroundPreview(alphaValue, sampleSize);
                    AlphaSelectorDialog dlg = new AlphaSelectorDialog(this, 2500L, trayPosition, new AlphaSelectorDialog.AlphaListener() {
                        @Override
                        public void onAlphaChanged(int value) {
                            // Only alpha values from 1 to 255 reach the board; 0 and out-of-range
                            // values are ignored.
                            if (value > 0 && value<256 && boardView != null) {
                                boardView.setBackgroundPreviewAlpha(value);
                            }
                        }
                    });
                    dlg.show();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows suggestions only once history has loaded and is not empty, and only while the view is
     * still GONE, so a visible list is not shown twice. runOnUiThread runs the block at once on
     * the UI thread and posts it from any other thread.
     */
    private void showNextPuzzleSuggestion(long startDelay) {
        try {
            if (historyPuzzles != null &&
                    historyPuzzles != null && historyPuzzles.size() > 0 &&
                    nextPuzzleView != null && nextPuzzleView.getVisibility() == View.GONE) {
                final long finalStartDelay = startDelay;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (nextPuzzleView != null) {
                            nextPuzzleView.showNextPuzzles(finalStartDelay, historyPuzzles, false, -1L);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Opens or closes the floating preview of the whole image. The bitmap is built only the first
     * time, down-sampled by 3, or by 4 unless isMemoryAvailableMoreThan(256) holds. The zoom box
     * comes from the last applied magic-zoom snapshot, not from the live zoom.
     */
    private void togglePreviewWindow() {
        try {
            if (isMystery) {
                if (optionsMenuFragment != null) optionsMenuFragment.disablePreview();
                showToastRes(R.string.option_unavailable_in_mystery_puzzle);
                return;
            }
            if (boardView != null && previewWindow != null) {
                if (previewWindow.getVisibility() == View.GONE) {
                    int[] innerContentSize = boardView.getScaledSize(5);
                    // The saved size percentage becomes a divisor: 50 gives minify 2.0, and 100
                    // gives 1.0.
                    float minify = 100f / ImageSizeSelectorDialog.getSavedSizeScale(this);
                    if (!previewWindow.isImageLoaded()) {
                        int minuffer = 3;
                        if (AppUtility.isMemoryAvailableMoreThan(256))
                            minuffer = 3;
                        else if(AppUtility.isLowMemoryDevice())
                            minuffer = 4;
                        else
                            minuffer = 4;
                        Bitmap boardImage = boardView.createSizedBitmap(minuffer);
                        previewWindow.setPreviewImage(boardImage, 5.0f, minify, innerContentSize[0], innerContentSize[1]);
                    }
                    previewWindow.show();
                    Rect activeZoomLocationInInnerPuzzle = buildZoomRect(lastOriginX, lastOriginY, lastZoom);
                    previewWindow.setZoomBoundingBox(activeZoomLocationInInnerPuzzle);
                    ImageSizeSelectorDialog dlg = new ImageSizeSelectorDialog(this, 2500L, trayPosition, new ImageSizeSelectorDialog.SizeChangeListener() {
                        @Override
                        public void onSizeChanged(int value) {
                            // A value of 0 is ignored, which keeps 100f / value finite.
                            if (value > 0 && previewWindow != null) {
                                float newScale = 100f / value;
                                previewWindow.resizePreview(5.0f, newScale);
                            }
                        }
                    });
                    dlg.show();
                } else {
                    previewWindow.hide();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hides any bubble, resets the menu icon and lets the fragment rebuild its menu against the
     * button. Outside templated games it marks the options tutorial step as seen. It then
     * schedules an empty-tray check.
     */
    private void onOptionsMenuClick() {
        if (speechBubble != null)
            speechBubble.hide(false, false);
        optionsMenuButton.setImageDrawableResource(R.drawable.ic_menu_white_48dp);
        optionsMenuFragment.refreshMenu(optionsMenuButton);
        if (!templated)
            SettingManager.getInstance(PuzzlePlayNewActivity.this).putValue("gameOptionMenuTutorialSeen", "true");
        scheduleInventoryCheck(500L);
    }

    private void showBackgroundPicker() {
        if (themePicker != null) {
            themePicker.show();
        }
    }

    /**
     * Asks the user whether to spend a hint on the piece just placed wrong, and returns true when
     * the dialog was shown. Nothing is shown for templated puzzles, a null piece, or after the
     * user has ticked the box that stores showPieceLocationHintDialog as false.
     */
    private boolean showPieceLocationHintDialog(final PuzzlePiece piece, final int availableHints) {
        boolean result = false;
        try {
            if (!templated && boardView != null) {
                boolean acceptHint = SettingManager.getInstance(PuzzlePlayNewActivity.this).getBoolean("showPieceLocationHintDialog", true);
                if (piece != null && acceptHint) {
                    pieceHintDialog = new PieceLocationHintDialog(this, isLoaded(), new PieceLocationHintDialog.HintListener() {
                        @Override
                        public void onDismissed() {

                        }

                        @Override
                        public void onResponse(String response, boolean checked) {
                            if (pieceHintDialog != null) {
                                if (checked)
                                    logEvent("PieceLocationHint1", "Never", "Never");
                                // The stored value is the inverse of the checkbox, so ticking it
                                // turns the dialog off for later games.
                                SettingManager.getInstance(PuzzlePlayNewActivity.this).putValue("showPieceLocationHintDialog", String.valueOf(!checked));
                                if (response.equalsIgnoreCase("Positive")) {
                                    if (boardView != null) {
                                        pieceHintDialog.dismissWithCallback(new ValueCallback() {
                                            @Override
                                            public void onValue(Object result) {
                                                // The piece moves only after the dialog has finished
                                                // dismissing. A hint is deducted only if the board
                                                // reports success.
                                                boardView.placePieceInCorrectPlace(piece, 200, true, new ValueCallback() {
                                                    @Override
                                                    public void onValue(Object result) {
                                                        if ((Boolean) result) {
                                                            SettingManager.getInstance(PuzzlePlayNewActivity.this).putValue("availablePieceLocationHints", String.valueOf(availableHints - 1));
                                                            hintsGiven++;
                                                            AppUtility.logInfo("PuzzlePlayNewActivity", "showPieceLocationHint");
                                                            logEvent("PieceLocationHint1", "ShowHint", "ShowHint");
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    }
                                } else {
                                    logEvent("PieceLocationHint1", "SkipHint", "SkipHint");
                                    // Declining silences board hints for the rest of this activity
                                    // through shouldShowBoardHint.
                                    hintSuppressed = true;
                                    pieceHintDialog.dismiss();
                                }
                            }
                        }
                    });
                    pieceHintDialog.showHintsLeft(availableHints);
                    pieceHintDialog.show();
                    result = true;
                }
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
        return result;
    }

    private void showMusicMenu() {
        if (soundOptionsMenu != null) {
            soundOptionsMenu.show();
        }
    }

    /**
     * One-time bubble pointing at the options button for the preview. It is never shown on a
     * tutorial restart, and the seen flag is stored before it is shown.
     */
    private void showPreviewHint(boolean completelyRestart) {
        try {
            boolean previewTutorialSeen = SettingManager.getInstance(PuzzlePlayNewActivity.this).getBoolean("isPuzzlePreviewHintSeen", false);
            if (!completelyRestart && !previewTutorialSeen) {
                SettingManager.getInstance(PuzzlePlayNewActivity.this).putValue("isPuzzlePreviewHintSeen", "true");
                if (trayPosition == LabelSide.LEFT)
                    speechBubble.showNearView(R.string.show_puzzle_preview, 112, 78, optionsMenuButton, 8, 1, 1000L, 5500L, true, true, R.drawable.speech_bubble_left);
                else if (trayPosition == LabelSide.RIGHT)
                    speechBubble.showNearView(R.string.show_puzzle_preview, 112, 78, optionsMenuButton, 8, 1, 1000L, 5500L, true, true, R.drawable.speech_bubble_right);
                else
                    speechBubble.showNearView(R.string.show_puzzle_preview, 112, 78, optionsMenuButton, 8, 1, 1000L, 5500L, true, true, R.drawable.speech_bubble_left);
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Builds a message dialog with a single OK button. The callback always receives TRUE, never
     * the answer. It comes from onDismissed, or from onResponse directly only when no dialog
     * reference is held. Must run on the UI thread; showMessageDialog arranges that.
     */
    private void showConfirmDialog(final String prompt, final String footerText, final ValueCallback callback) {
        confirmDialog = new ConfirmationDialog(PuzzlePlayNewActivity.this, isLoaded(), new ConfirmationDialog.ResponseListener() {
            @Override
            public void onDismissed() {
                if (callback != null)
                    callback.onValue(Boolean.TRUE);
            }

            @Override
            public void onResponse(String action) {
                if (confirmDialog != null) {
                    confirmDialog.dismiss();
                } else {
                    if (callback != null)
                        callback.onValue(Boolean.TRUE);
                }
            }
        });
        confirmDialog.setContent(-1, -1, -1, R.string.ok_with_space, R.drawable.ic_check_gold_48dp, -1, -1, -1, -1);
        confirmDialog.setQuestionText(prompt);
        confirmDialog.hideNegativeButtons();
        confirmDialog.hideNeutralButtons();
        if (footerText != null && footerText != "")
            confirmDialog.setFooterText(footerText);
        confirmDialog.show();
    }

    /**
     * Fades the toast in over 500 ms, then fades it out over messageDelay and hides it. Must run
     * on the UI thread; showToastOnUi ensures that.
     */
    private void showToast(String message, final long messageDelay) {
        toastLabel.setText(message);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(500); // Animation duration in milliseconds
        toastHolder.startAnimation(alphaAnimation);
        toastHolder.setVisibility(View.VISIBLE);
        // The listener is attached right after startAnimation. That is still in time, because the
        // view only starts the animation when it next draws, after this method has returned.
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation fadeOutAnimation = new AlphaAnimation(2.5f, 0.0f);
                fadeOutAnimation.setDuration(messageDelay); // Animation duration in milliseconds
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

    /**
     * Copies the mystery, artist, description and generated-image state from the puzzle item JSON.
     * On null input, bad JSON or a null store item the fields keep their defaults: not a mystery,
     * empty strings and genAIState -1.
     */
    private void parsePuzzleMetadata(String stringMetadata) {
        if (stringMetadata != null) {
            try {
                JSONObject metadataObject = new JSONObject(stringMetadata);
                StoreItem storeItem = StoreItem.fromJson(metadataObject);
                if(storeItem!=null) {
                    isMystery = storeItem.revealMystery();
                    artistName = storeItem.getArtist();
                    imageDescription = storeItem.getDesc();
                    genAIState = storeItem.getGenAI();
                }
            } catch (Exception ex) {
                AppUtility.logException(ex);
            }
        }
    }

    /**
     * At game start, shows the full image over the board at alpha 225. After delay, it either
     * fades to the saved ghost alpha over 900 ms or fades out, and updates the menu's ghost item
     * to match. Mystery puzzles skip the whole reveal.
     */
    private void fadeBoardBackground(long delay) {
        if (boardView != null && !isMystery) {
            try {
                int alphaValue = 225;
                boardView.showBackgroundPreview(alphaValue, AppUtility.isLowMemoryDevice() ? 3 : 2);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (boardView != null) {
                                // logDelayedEvent plays this sound effect through SoundManager; it
                                // does not log.
                                logDelayedEvent(0L, "puzzle_background_fade_out");
                                boolean ghostImage = SettingManager.getInstance(PuzzlePlayNewActivity.this).getBoolean("inGameBackgroundPreviewOn", false);
                                if (ghostImage) {
                                    int alphaValue = AlphaSelectorDialog.getPreviewAlpha(PuzzlePlayNewActivity.this, true);
                                    boardView.fadeBoardBitmap(900L, alphaValue);
                                    optionsMenuFragment.enableGhostImage();
                                } else {
                                    boardView.fadeOutBoardBitmap(900L);
                                    optionsMenuFragment.disableGhostImage();
                                }

                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, delay);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Returns the content view's size only on debug devices or API 28 and later. Otherwise, or
     * before the first layout, it stays {0, 0}, and computePositionLayoutInsets receives that.
     */
    private int[] getContentSize() {
        int[] contentSize = new int[]{0, 0};
        try {
            if (AppUtility.isDebugDevice() || Build.VERSION.SDK_INT >= 28) {
                View contentView = findViewById(android.R.id.content);
                if (contentView != null) {
                    int width = contentView.getWidth();
                    int height = contentView.getHeight();
                    contentSize[0] = width;
                    contentSize[1] = height;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return contentSize;
    }

    /**
     * Adds 5 for each hint given beyond the first, capped at maxLimit. With no hints given the
     * result is base - 5. Example with base 20 and cap 30: 15 with no hints, 20 after one, 25
     * after two, 30 after three and after every later hint.
     */
    private int computeHintThreshold(int base, int hintCount, int maxLimit) {
        int target = base + ((hintCount - 1) * 5);
        return Math.min(target, maxLimit);
    }

    private boolean isPanLocked() {
        if (zoomLayout != null) {
            return zoomLayout.getPanLockState();
        }
        return false;
    }

    /**
     * The outer rect starts at 0,0. Its width is inset 0 + inset 3 + inset 4, and its height is
     * inset 1 + inset 5 + inset 6, as returned by computePositionLayoutInsets.
     */
    private Rect buildOuterRect(int[] layoutInsets) {
        Rect rect = new Rect();
        rect.left = 0;
        rect.top = 0;
        rect.right = layoutInsets[0] + layoutInsets[3] + layoutInsets[4];
        rect.bottom = layoutInsets[1] + layoutInsets[5] + layoutInsets[6];
        return rect;
    }

    /**
     * The inner rect is offset by insets 4 and 5. When either of those is positive, it is also
     * pulled in by a 2 dp vertical margin and a horizontal margin scaled by the ratio of inset 0
     * to inset 1. Example: a 6 px margin with insets 1600 and 900 gives a ratio of 1.78 and a
     * horizontal margin of round(10.67) = 11 px.
     */
    private Rect buildInnerRect(int[] layoutInsets) {

        int horizontalPadding = 0;
        int verticalPadding = 0;
        if (layoutInsets[4] > 0 || layoutInsets[5] > 0) {
            float ratio = (float) layoutInsets[0] / (float) layoutInsets[1];
            verticalPadding = AppUtility.dpToPx(this, 2);
            int pxWidth = Math.round(verticalPadding * ratio);
            horizontalPadding = pxWidth;
        }

        Rect rect = new Rect();
        rect.left = horizontalPadding + layoutInsets[4];
        rect.top = verticalPadding + layoutInsets[5];
        rect.right = layoutInsets[0] + layoutInsets[3] - horizontalPadding;
        rect.bottom = layoutInsets[1] + layoutInsets[6] - verticalPadding;
        return rect;
    }


    /**
     * Maps a zoom origin and scale to the board area in view; its size is the layout size divided
     * by scale. Example: origin (200, 100), scale 2 and a 1080x1920 layout give (200, 100, 740,
     * 1060). On an exception the empty rect is returned.
     */
    private Rect buildZoomRect(int originX, int originY, float scale) {
        Rect rect = new Rect();
        try {
            int left2 = originX;
            int top2 = originY;
            int right = Math.round(left2 + (zoomLayout.getWidth() / scale));
            int bottom = Math.round(top2 + (zoomLayout.getHeight() / scale));
            rect.set(left2, top2, right, bottom);
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
        return rect;
    }

    /**
     * The panels are touched only if showLoading has run and found the loading view. The
     * loading-time info panel is hidden together with it.
     */
    private void hideLoading() {
        loading = false;
        if (loadingView != null) {
            loadingView.hide();
            imageInfoPanel.setVisibility(View.GONE);
            dragContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Schedules at most one pending check. If the inventory is still empty after the delay, the
     * board highlights its loose pieces.
     */
    private void scheduleInventoryCheck(final long startDelay) {
        if (pieceInventory != null && pieceInventory.getAllItemsCount() == 0 && !inventoryCheckScheduled) {
            inventoryCheckScheduled = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (pieceInventory != null) {
                            if (pieceInventory.getAllItemsCount() == 0) {
                                boardView.highlightLoosePieces();
                            }
                        }
                        inventoryCheckScheduled = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, startDelay);
        }
    }

    /**
     * Requests up to 25 recent puzzles, passing puzzleId. If the completion content is already
     * hidden when they arrive, suggestions show at once; otherwise the content-close path in
     * showCompletion shows them.
     */
    private void loadRecentHistory() {
        // skip on low memory devices
        if (AppUtility.isLowMemoryDevice()) return;
        PuzzleListDatabase.initInstance(this).loadPuzzlesAsync(puzzleId, 25, new ValueCallback() {
            @Override
            public void onValue(Object puzzles) {
                if (puzzles != null && puzzles instanceof ArrayList && nextPuzzleView != null && completionView != null) {
                    try {
                        historyPuzzles = (ArrayList) puzzles;
                        if (completionView.isContentHidden()) {
                            showNextPuzzleSuggestion(0L);
                        }
                    } catch (Exception ex) {
                        AppUtility.logException(ex);
                    }
                }
            }
        });
    }

    /**
     * After delay, opens the puzzle list with a slide transition. finishAffinity then finishes
     * this activity and the ones below it in the task that share its affinity.
     */
    private void navigateHome(final long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    AppUtility.logInfo("PuzzlePlayNewActivity", "navigateBackToHome");
                    Intent homeIntent = new Intent(PuzzlePlayNewActivity.this, PuzzleListActivity.class);
                    startActivity(homeIntent);
                    overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
                    ActivityCompat.finishAffinity(PuzzlePlayNewActivity.this);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, delay);
    }

    /**
     * The board receives the theme's image path and lock state, the tray only its name. The choice
     * is reported as an analytics event.
     */
    private void applyBackgroundTheme(BackgroundOption opt) {
        if (boardView == null || pieceInventory == null) return;
        if (opt != null) {
            boardView.setBoardBackgroundImage(opt.getImagePath(), opt.isLocked());
            pieceInventory.setInventoryBackgroundImage(opt.getName());
            logEvent("game_options", "background_theme", opt.getImagePath());
        }
    }

    /**
     * Turns the music setting on and asks the board to stop the old track. When the board reports
     * it stopped, playback restarts 500 ms later on the UI handler.
     */
    private void setBackgroundMusic(String trackKey) {
        if (boardView != null) {
            SettingManager.getInstance(PuzzlePlayNewActivity.this).putValue("isInGameBackgroundMusicOn", "true");
            // stop the music of the old selected track.
            boardView.stopBackgroundMusic(new ValueCallback() {
                @Override
                public void onValue(Object result) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            boardView.startBackgroundMusic();
                        }
                    }, 500L);
                }
            });
            logEvent("game_options", "background_music", trackKey);
        }
    }

    /**
     * Reacts to the tray's counts. If nothing is visible but pieces are hidden, one check after a
     * second relaxes the filters: first the edge filter, then the zoom-area filter if the tray
     * still shows nothing. If both counts are 0 the tray is empty, and scheduleInventoryCheck may
     * make the board highlight loose pieces.
     */
    private void onInventoryCountChanged(int visible, int hidden) {
        if (visible == 0 && hidden > 0 && !inventoryCheckPending) {
            AppUtility.logInfo("PuzzlePlayNewActivity", "onInventoryItemCountChanged " + visible + " - " + hidden);
            inventoryCheckPending = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pieceInventory != null) {
                        if (pieceInventory.getVisibleItemsCount() == 0 && pieceInventory.getHiddenItemsCount() > 0) {
                            if (pieceInventory.isZoomFilterActive()) {
                                // The second argument is true only when no edge pieces remain. The
                                // icon is then the plain piece, otherwise the half-edge variant.
                                pieceInventory.setManualFilter(false, (pieceInventory.getEdgeItemsCount() == 0));
                                if (pieceInventory.getEdgeItemsCount() == 0) {
                                    edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_white_48dp);
                                } else {
                                    edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_half_edge_white_48dp);
                                }
                            }
                            if (pieceInventory.hasBoundingBoxFilter()) {
                                if (pieceInventory.getVisibleItemsCount() == 0 && pieceInventory.getHiddenItemsCount() > 0) {
                                    pieceInventory.setBoundingBoxInventoryFilter(null);
                                }
                            }
                        }
                    }
                    inventoryCheckPending = false;
                }
            }, 1000L);
        } else if (visible == 0 && hidden == 0) {
            scheduleInventoryCheck(1000L);
        }
    }

    private void onPreviewComplete() {
        if (optionsMenuFragment != null)
            optionsMenuFragment.disablePreview();
        togglePreviewWindow();
    }

    /**
     * Decides, on a wrong placement, whether to show one hint, and returns true if one was shown.
     * visible is the availableCount the board passes. Users with at most two uses first get the
     * edge-filter hint. After that, with visible at 5 or more, they get the ghost-image hint once,
     * then the location dialog once visible reaches a threshold of 10 to 20. Other users need 15
     * to 30.
     */
    private boolean shouldShowBoardHint(PuzzlePiece piece, int visible, int hidden, boolean allowed) {
        boolean hintDisplayed = false;
        boolean mayHaveMore = !hintSuppressed && !templated;
        if (!mayHaveMore)
            return hintDisplayed;
        boolean allowBoardExtraHints = SettingManager.getInstance(this).getBoolean("allowBoardExtraHints", false);
        if(!allowBoardExtraHints) {
            hintSuppressed = true;
            return hintDisplayed;
        }
        int oldUsage = SettingManager.getInstance(this).getInt("appUsageCounter", 0);
        boolean edgeFilteHintSeen = SettingManager.getInstance(PuzzlePlayNewActivity.this).getBoolean("isEdgeFilterHintSeen", false);
        boolean edgeFilterTutorialSeen = SettingManager.getInstance(PuzzlePlayNewActivity.this).getBoolean("gameEdgeFilterTutorialSeen", false);
        boolean handledEdgeFilter = edgeFilteHintSeen || edgeFilterTutorialSeen;
        boolean ghostImageHandled = SettingManager.getInstance(this).getBoolean("inGameBackgroundPreviewSeen", false);
        int hitPoint = SettingManager.getInstance(this).getInt("availablePieceLocationHints", 0);
        if(!handledEdgeFilter && oldUsage<=2) {
            // turn on the Edge Filter Button first for these group of users
            hintDisplayed = showEdgeFilterHint(500L);
        } else {
            int hintThreshold = 25;
            if (visible >= 5) {
                if (oldUsage <= 2) {
                    int hitPointThreshold = 25;
                    // threshold gets more precise as number of hints increase
                    hitPointThreshold = computeHintThreshold(hitPointThreshold - 10, hintsGiven, 20);
                    if (!ghostImageHandled && !ghostHintShown) {
                        hintDisplayed = showGhostImageHint(500L);
                    } else if (visible >= hitPointThreshold) {
                        if (hitPoint > 0) {
                            hintDisplayed = showPieceLocationHintDialog(piece, hitPoint);
                        } else {
                            logEvent("PieceLocationHint1", "noHint", "noHint");
                            hintSuppressed = true;
                        }
                    }
                } else {
                    // Returning users start from base 20, or 25 from 10 uses on, so the first
                    // dialog needs 15 or 20. Each hint given adds 5, up to 30.
                    hintThreshold = 20;
                    if (oldUsage >= 10) {
                        hintThreshold = 25;
                    }
                    // threshold gets more precise as number of hints increase
                    hintThreshold = computeHintThreshold(hintThreshold, hintsGiven, 30);
                    if (visible >= hintThreshold) {
                        if (hitPoint > 0) {
                            hintDisplayed = showPieceLocationHintDialog(piece, hitPoint);
                        } else {
                            logEvent("PieceLocationHint1", "noHint", "noHint");
                            hintSuppressed = true;
                        }
                    }
                }
            }
        }
        return hintDisplayed;
    }

    /**
     * Shows the tap-to-rotate overlay for rotating puzzles. The stored counter grows on every call
     * that reaches it, whether shown or not, so the overlay appears only on the first three such
     * calls across all games.
     */
    private void showRotationHint(final int totalWrongOrientationPlaced) {
        try {
            if (rotationEnabled && tutorialView != null) {
                int stillDisplayed = SettingManager.getInstance(this).getInt("extraRotatingHintCounter", 0);
                stillDisplayed++;
                SettingManager.getInstance(PuzzlePlayNewActivity.this).putValue("extraRotatingHintCounter", String.valueOf(stillDisplayed));
                if (stillDisplayed <= 3) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (boardView != null && tutorialView != null) {
                                AppUtility.logDebug("PuzzlePlayNewActivity", "onRotationHintRequest");
                                tutorialView.setTouchPassThrough(true);
                                tutorialView.setPuzzleAreaFrame(zoomLayout.getDefaultVisiblePuzzleTargetAreaRect());
                                tutorialView.showTapToRotate(new PuzzleTutorialView.TutorialListener() {
                                    @Override
                                    public void onSkip() {
                                    }

                                    @Override
                                    public void onComplete() {
                                    }
                                });
                            }
                        }
                    }, 10L);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Finishes the game only when the tray is empty, and returns whether it did. It focuses the
     * whole board, hides the preview, logs a piece-count mismatch once, pauses the game and opens
     * the completion screen. canSave becomes the completion view's showSlideMenu flag. While the
     * tray still holds pieces, it only considers requesting ads.
     */
    private boolean onBoardCompleted(long startDelay, boolean canSave) {
        boolean done = false;
        int totalAvailableItemsLeft = pieceInventory.getAllItemsCount();
        if (totalAvailableItemsLeft == 0) {
            done = true;
            // 1- board is complete
            AppUtility.logDebug("PuzzlePlayNewActivity", "onPuzzleBoardViewCompleted");
            if (zoomLayout != null)
                zoomLayout.focusArea(true);
            if (previewWindow != null)
                previewWindow.hide();
            if (completionView != null && boardView != null && completionHolder != null && nextPuzzleView != null) {
                try {
                    if (pieceInventory != null) {
                        int piececount = boardView.getItemCount();
                        int piecekcount = boardView.getItemInnerCount();
                        int inventoryCount = pieceInventory.getAllItemsCount();
                        int inventoryInnerCount = pieceInventory.getAllInnerItemsCount();
                        String info = " b:" + piecekcount + "->" + piececount + " i:" + inventoryInnerCount + "->" + inventoryCount + " t:" + pieceCount;
                        AppUtility.logDebug("PuzzlePlayNewActivity", info);
                        // Compares the board and tray inner counts with pieceCount.
                        // dragContainer.mismatchReported limits this report to once per container.
                        if ((piecekcount + inventoryInnerCount) != pieceCount) {
                            if (!dragContainer.mismatchReported) {
                                dragContainer.mismatchReported = true;
                                logEvent("game_error", "completed_mismatch", "mismatch" + info);
                                AppUtility.logError("PuzzlePlayNewActivity", info, new Exception("PuzzlePlayNewActivity -> onPuzzleBoardViewCompleted"));
                            }
                        }
                    }
                } catch (Exception ex) {
                    AppUtility.logException(ex);
                }
                // More than one item left on the board at completion is logged as a game error
                // with the device model.
                if (boardView.getItemCount() > 1) {
                    AppUtility.logDebug("PuzzlePlayNewActivity", "onPuzzleBoardViewCompleted - > hasMoreThanOnePiece -> " + String.valueOf(boardView.getItemCount()));
                    logEvent("game_error", "completed_more_pieces", "cnt: " + String.valueOf(boardView.getItemCount()) + " " + AppUtility.getModel() + " t:" + pieceCount);
                }
                boardView.pauseGame();
                Bitmap miniBitmap = null;
                PuzzlePiece pp;
                // The remaining item's bitmap becomes the miniature only when exactly one item is
                // left and its bitmap has not been recycled.
                if (boardView.getItemCount() == 1 && (pp = boardView.getPieceAt(0)) != null && pp.getBitmap() != null && !pp.getBitmap().isRecycled())
                    miniBitmap = pp.getBitmap();
                if (completionView != null) {
                    showCompletion(startDelay, canSave, miniBitmap);
                }
            }
        } else {
            AppUtility.logDebug("PuzzlePlayNewActivity", "onPuzzleBoardViewCompleted -> itemsLeftInInventory -> " + String.valueOf(pieceInventory.getAllItemsCount()));
            maybeRequestAds();
        }
        return done;
    }

    /**
     * Saves progress unless the game is loading or completed, and only while board and tray hold
     * more than one item in total. When the tray is empty and the board reports an unlocked piece,
     * the save is skipped. In either case, with more than one item, ads may be requested.
     */
    private void onSaveRequest(boolean triggerReload) {
        if (boardView != null && pieceInventory != null && !loading && !completed) {
            int totalPieces = boardView.getItemCount() + pieceInventory.getAllItemsCount();
            if (totalPieces > 1) {
                AppUtility.logDebug("PuzzlePlayNewActivity", "onPuzzleBoardViewSaveRequest -> " + triggerReload);
                boolean haveOneLooseItem = boardView.getItemCount() > 0 && pieceInventory.getAllItemsCount() == 0 && boardView.hasUnlockedPiece();
                if (!haveOneLooseItem) {
                    saveActiveHistoryAsync(triggerReload);
                } else {
                    AppUtility.logDebug("PuzzlePlayNewActivity", "saving_state -> hasUnlockedItem -> " + String.valueOf(boardView.getItemCount()));
                }
                maybeRequestAds();
            } else {
                if (triggerReload) {
                    AppUtility.logDebug("PuzzlePlayNewActivity", "onPuzzleBoardViewSaveRequest -> used to deleteActiveHistory!");
                }
            }
        }
    }


    /**
     * Every change updates the drag container's scale. With magic zoom on, the tray filter follows
     * the visible area after a pan larger than zoomThresholdPx or a scale change over 0.15 from
     * the last snapshot, but only once skipIntervalMs has passed or the zoom was manual. The
     * preview's zoom box follows each change.
     */
    private void onZoomChanged(float scale, int x, int y, boolean manualZoom) {
        dragContainer.updateScale(scale, x, y);
        if (magicZoomOn) {
            if (lastZoom != scale || lastOriginX != x || lastOriginY != y) {
                float scaleDeltaDetla = Math.abs(lastZoom - scale);
                float panDeltaX = Math.abs(lastOriginX - x);
                float panDeltaY = Math.abs(lastOriginY - y);
                if (zoomThresholdPx == 0) {
                    // API 24 and 25 get a wider 10 dp threshold and a 1500 ms interval; other
                    // versions get 5 dp and 500 ms.
                    zoomThresholdPx = (Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) ? AppUtility.dpToPx(PuzzlePlayNewActivity.this, 10) : AppUtility.dpToPx(PuzzlePlayNewActivity.this, 5);
                }
                if (skipIntervalMs == 0) {
                    skipIntervalMs = (Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) ? 1500L : 500L;
                }
                // Example: from a snapshot scale of 1.0, a change to 1.1 with a 3 px pan and a 15
                // px threshold is ignored and the snapshot stays. A later change to 1.2 then
                // differs by 0.2 and passes.
                if (panDeltaX > zoomThresholdPx || panDeltaY > zoomThresholdPx || scaleDeltaDetla > 0.15) {
                    AppUtility.logInfo("PuzzlePlayNewActivity", "onZoomableLayoutScaleChanged -> " + scale + " " + x + " " + y + " " + manualZoom);
                    long timeInMillis = new Date().getTime();
                    long timeDelta = timeInMillis - lastFilterUpdateMs;
                    if (timeDelta > skipIntervalMs || manualZoom) {
                        lastFilterUpdateMs = timeInMillis;
                        lastZoom = scale;
                        lastOriginX = x;
                        lastOriginY = y;
                        if (pieceInventory != null && scale != 0) {
                            if (pieceInventory.isZoomFilterActive()) {
                                edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_edge_white_48dp);
                            } else {
                                edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_white_48dp);
                            }
                            Rect actualVisibleZoomArea = new Rect();
                            // The visible area in board coordinates: the origin plus the layout
                            // size divided by scale.
                            actualVisibleZoomArea.set(x, y, (int) (x + (zoomLayout.getWidth() / scale)), (int) (y + (zoomLayout.getHeight() / scale)));
                            pieceInventory.setBoundingBoxInventoryFilter(actualVisibleZoomArea);
                            if (!templated)
                                SettingManager.getInstance(PuzzlePlayNewActivity.this).putValue("isGameZoomOnlyTutorialSeen", "true");
                            scheduleInventoryCheck(500L);
                        }
                        lastFilterUpdateMs = timeInMillis;
                    } else {
                        AppUtility.logInfo("PuzzlePlayNewActivity", "Skipped BoundingBoxFilter!!");
                    }
                }
                if (previewWindow != null) {
                    Rect theSpace = buildZoomRect(x, y, scale);
                    previewWindow.setZoomBoundingBox(theSpace);
                }
            }
        }
        if (manualZoom) {
            updateFocusIcon(zoomLayout.isAreaFocused());
        }
    }

    /**
     * Called at the end of each zoom gesture. It sets the locked icon at most once per second.
     */
    private void updateLockIcon() {
        if (panLockButton != null) {
            long currentTimeMillis = new Date().getTime();
            long timeSinceLastLockIconTimeMillis = currentTimeMillis - lastLockIconTime;
            if (timeSinceLastLockIconTimeMillis > 1000) {
                lastLockIconTime = new Date().getTime();
                panLockButton.setImageDrawableResource(R.drawable.ic_lock_screen_white_48dp);
            }
        }
    }

    private void logDelayedEvent(long delay, final String value) {
        SoundManager.getInstance(this).playEffect(value, delay);
    }

    /**
     * Compares the saved tray and board JSON with the newly built master list. When the checker
     * reports a need, or always on debug devices, it repairs both lists for the outer size and
     * rotation. The repaired JSON is written back through both views before they restore from it.
     * Failures are only logged.
     */
    private void applySanityCheck(ArrayList master, Rect outerRect, boolean rotationEnabled) {
        try {
            JSONArray rawInventoryData = pieceInventory.getRawPuzzlePiecesFromSavedState();
            JSONArray rawBoardData = boardView.getRawPuzzlePiecesFromSavedState();
            PuzzleSanityChecker checker = new PuzzleSanityChecker(master, rawInventoryData, rawBoardData);
            // perform check only if the input is valid and the saved lists need it, or in debug-mode.
            if (checker.isValid() && (checker.needsSanityCheck() || AppUtility.isDebugDevice())) {
                boolean good = checker.checkAndFix(outerRect.width(), outerRect.height(), rotationEnabled);
                if (good) {
                    AppUtility.logDebug("PuzzlePlayNewActivity", "GOOD SanityCheck");
                    JSONArray fixedInventoryData = checker.getFirstList().toJson();
                    JSONArray fixedBoardData = checker.getSecondList().toJson();
                    if (fixedInventoryData != null && fixedBoardData != null) {
                        pieceInventory.setFixedPuzzlePiecesAndSaveState(fixedInventoryData);
                        boardView.setFixedPuzzlePiecesAndSaveState(fixedBoardData);
                        logEvent("game_error", "SanityCheck", "GOOD");
                    } else {
                        AppUtility.logDebug("PuzzlePlayNewActivity", "BAD SanityCheck JSON");
                        logEvent("game_error", "SanityCheck", "BAD JSON");
                    }
                } else {
                    AppUtility.logDebug("PuzzlePlayNewActivity", "BAD SanityCheck");
                    logEvent("game_error", "SanityCheck", "BAD");
                }
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * For a resumed game whose board already looks complete, runs completion at once with canSave
     * false. A true result makes buildUI skip the intro fade, tutorial, start event and ads.
     */
    private boolean checkAlreadyCompleted() {
        boolean loadedCompleted = false;
        if (boardView != null && pieceInventory != null && fromHistory && boardView.isCompletionCandidate()) {
            loadedCompleted = onBoardCompleted(1000L, false);
            if (loadedCompleted)
                logEvent("game_error", "puzzle_loaded", "loaded_already_completed");
        }
        return loadedCompleted;
    }

    /**
     * Requests ads the first time 15 or fewer items remain across board and tray; adsRequested
     * keeps it to once.
     */
    private void maybeRequestAds() {
        try {
            if (!adsRequested) {
                if (boardView != null && pieceInventory != null) {
                    int allItemsLeftAvailable = (boardView.getItemCount() + pieceInventory.getAllItemsCount());
                    if (allItemsLeftAvailable <= 15) {
                        adsRequested = true;
                        requestAds();
                    }
                }
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Preloads a rewarded ad and an interstitial ad. buildUI also calls it directly after a
     * successful build.
     */
    private void requestAds() {
        if (adManager != null) {
            adManager.loadRewarded(this, null);
            adManager.loadInterstitial(this, null);
        }
    }

    /**
     * Writes the state files of both views and, if either file exists, adds the puzzle to the
     * paused list with a progress percentage. synchronized plus savingHistory keep saves from
     * overlapping. When neither file exists, or no store item can be built from puzzleItem, the
     * paused entry is removed only if reloadView is true.
     */
    private synchronized void saveActiveHistory(boolean reloadView) {
        if (savingHistory) return;
        savingHistory = true;
        long start = new Date().getTime();
        AppUtility.logDebug("PuzzlePlayNewActivity", "saveActiveHistory -> start");
        if (boardView != null && pieceInventory != null) {
            // first save the inventory state then the board.
            pieceInventory.saveState();
            boardView.saveCurrentState();
            boolean haveAnythingToSave = boardView.hasStateFile() || pieceInventory.hasSavedStateFile();
            if (!haveAnythingToSave) {
                AppUtility.logDebug("PuzzlePlayNewActivity", "saveActiveHistory -> deleteActiveHistory -> NoSavedState");
                if (reloadView)
                    deleteActiveHistory(true);
            } else {
                try {
                    int totalPieces = (boardView.getItemCount() + pieceInventory.getAllItemsCount());
                    int progress = 0;
                    // Progress is (pieceCount - remaining - 1) as a percentage of pieceCount,
                    // clamped to 1..99. It stays 0 if more items remain than pieceCount. Example:
                    // 100 pieces with 40 left gives 59; with all 100 left the -1 gives 0, which is
                    // clamped to 1.
                    if (pieceCount > 0 && totalPieces <= pieceCount) {
                        int value = Math.max((pieceCount - totalPieces - 1), 0);
                        progress = (int) ((100 * 1.0f * value / pieceCount) * 1f);
                        progress = progress > 99 ? 99 : progress < 1 ? 1 : progress;
                    }
                    StoreItem info = StoreItem.fromGameState(puzzleItem, true, rotationEnabled, metaDataPath, progress);
                    if (info != null) {
                        PuzzleListDatabase.initInstance(PuzzlePlayNewActivity.this).addToPausedList(info, reloadView);
                    } else {
                        AppUtility.logDebug("PuzzlePlayNewActivity", "saveActiveHistory -> deleteActiveHistory -> NoPuzzleListSectionItem");
                        if (reloadView)
                            deleteActiveHistory(true);
                    }
                } catch (Exception ex) {
                    AppUtility.logException(ex);
                }
            }
        }
        AppUtility.logDebug("PuzzlePlayNewActivity", "saveActiveHistory -> " + String.valueOf((new Date().getTime() - start)));
        savingHistory = false;
    }

    private void saveActiveHistoryAsync(final boolean reloadView) {
        // This check runs on the caller's thread, but the flag is set on the worker. Two calls
        // close together can therefore both start a thread. saveActiveHistory is synchronized,
        // so the second waits until the first has finished before it saves.
        if (savingHistory) return;
        long start = new Date().getTime();
        saveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    saveActiveHistory(reloadView);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        saveThread.start();
        AppUtility.logDebug("PuzzlePlayNewActivity", "saveActiveHistoryAsync -> " + String.valueOf((new Date().getTime() - start)));
    }

    /**
     * Sends game_play_finish, or templated_game_finish for templated games. Once the database
     * reports the tutorial done, it adds a tablet or mobile event. Before that, if every singleton
     * is ready, it sends no_ad_game_finish with an action that classifies ad eligibility.
     */
    private void logGameFinish() {
        try {
            String action = "adFree";
            Bundle bundle = new Bundle();
            bundle.putBoolean("history", fromHistory);
            bundle.putBoolean("rotating", rotationEnabled);
            bundle.putString("puzzle_id", puzzleId);
            bundle.putString("puzzle_cut", metaDataPath);
            bundle.putInt("piece_count", pieceCount);
            bundle.putInt("award_coins", coinAward);
            bundle.putInt("award_stars", starAward);
            bundle.putBoolean("isMystery", isMystery);
            bundle.putLong("game_duration", boardView.getGamePlayDuration() / 1000L);
            bundle.putString("trayPosition", trayPosition.toString());
            bundle.putBoolean("reward_booster", SettingManager.getInstance(this).getBoolean("hasActiveRewardBooster", false));
            if (!templated) {
                AppUtility.logAnalyticsEvent(getApplicationContext(), "game_play_finish", bundle);
                if (PuzzleListDatabase.hasInstance()) {
                    if (PuzzleListDatabase.initInstance(this).isTutorialDone()) {
                        if (AppUtility.isTablet(this)) {
                            AppUtility.logAnalyticsEvent(getApplicationContext(), "ad_game_finish_tablet", bundle);
                        } else {
                            AppUtility.logAnalyticsEvent(getApplicationContext(), "ad_game_finish_mobile", bundle);
                        }
                    } else if (SettingManager.isInitialized() && ConsentManager2.isInstantiated() && PuzzleListDatabase.hasInstance() && AdManager.isInitialized()) {
                        int appUsage = SettingManager.getInstance(this).getInt("appUsageCounter", 0);
                        String network = AppUtility.getNetworkType(this);
                        boolean isTablet = AppUtility.isTablet(this);
                        boolean lowMem = AppUtility.isLowMemoryDevice();
                        boolean highAnr = AppUtility.isChromebookDevice(this);
                        boolean banner = AdManager.init(this).isBannerEnabled();
                        boolean nativeAds = AdManager.init(this).isNativeEnabled();
                        boolean interstitial = AdManager.init(this).isInterstitialEnabled();
                        boolean rewarded = AdManager.init(this).isRewardVideoEnabled();
                        boolean adFree = PuzzleListDatabase.initInstance(this).hasPendingSync();
                        int consentState = ConsentManager2.getOrCreate(this).getPersonalizedAdsState(this);
                        boolean gdpr = AppUtility.isEuRegion(this);
                        boolean consent = ConsentManager2.getOrCreate(this).isAdsConsentAccepted(this);
                        if (network.length() == 0) {
                            network = "noNetwork";
                        }
                        Bundle adBundle = new Bundle();
                        adBundle.putInt("appUsage", appUsage);
                        adBundle.putString("network", network);
                        adBundle.putInt("consentState", consentState);
                        adBundle.putBoolean("isTablet", isTablet);
                        adBundle.putBoolean("lowMem", lowMem);
                        adBundle.putBoolean("highANR", highAnr);
                        adBundle.putBoolean("banner", banner);
                        adBundle.putBoolean("native", nativeAds);
                        adBundle.putBoolean("interstitial", interstitial);
                        adBundle.putBoolean("rewarded", rewarded);
                        adBundle.putBoolean("adFree", adFree);
                        adBundle.putBoolean("gdpr", gdpr);
                        adBundle.putBoolean("consent", consent);
                        // action stays adFree when hasPendingSync is true. Otherwise the first
                        // match wins: newUser under 3 uses, highANR when isChromebookDevice is
                        // true, lowMem, noSideAds when neither banner nor native is enabled, else
                        // network,gdpr,consent, for example the network name followed by ,1,0 for
                        // an EU user without consent.
                        String actionValue = String.valueOf(consentState);
                        if (!adFree) {
                            if (appUsage >= 3) {
                                if (!highAnr) {
                                    if (!lowMem) {
                                        if (!banner && !nativeAds) {
                                            action = "noSideAds";
                                        } else {
                                            action = network + "," + (gdpr ? "1" : "0") + "," + (consent ? "1" : "0");
                                        }
                                    } else {
                                        action = "lowMem";
                                    }
                                } else {
                                    action = "highANR";
                                }
                            } else {
                                action = "newUser";
                            }
                        }
                        adBundle.putString("action", action);
                        adBundle.putString("actionValue", actionValue);
                        AppUtility.logAnalyticsEvent(getApplicationContext(), "no_ad_game_finish", adBundle);
                    }
                }
            } else {
                AppUtility.logAnalyticsEvent(getApplicationContext(), "templated_game_finish", bundle);
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Analytics events sent through here are dropped on debug devices; logGameStart and
     * logGameFinish call the logger directly instead.
     */
    private void logEvent(String eventName, String action, String actionValue) {
        if (!AppUtility.isDebugDevice()) {
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            bundle.putString("actionValue", actionValue);
            AppUtility.logAnalyticsEvent(getApplicationContext(), eventName, bundle);
        }
    }

    /**
     * Sends the same bundle as logGameFinish without the duration; templated games use a separate
     * event name.
     */
    private void logGameStart() {
        try {
            Bundle bundle = new Bundle();
            bundle.putBoolean("history", fromHistory);
            bundle.putBoolean("rotating", rotationEnabled);
            bundle.putString("puzzle_id", puzzleId);
            bundle.putString("puzzle_cut", metaDataPath);
            bundle.putInt("piece_count", pieceCount);
            bundle.putInt("award_coins", coinAward);
            bundle.putInt("award_stars", starAward);
            bundle.putBoolean("isMystery", isMystery);
            bundle.putString("trayPosition", trayPosition.toString());
            bundle.putBoolean("reward_booster", SettingManager.getInstance(this).getBoolean("hasActiveRewardBooster", false));
            if (!templated) {
                AppUtility.logAnalyticsEvent(getApplicationContext(), "game_play_start", bundle);
            } else {
                AppUtility.logAnalyticsEvent(getApplicationContext(), "templated_game_start", bundle);
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }


    /**
     * Forwarded only after completion, so the completion view receives the reason the user is
     * leaving.
     */
    @Override
    public void setNavigationReason(String value) {
        try {
            if (completed && completionView != null)
                completionView.onLeave(value);
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Runs the dialog on the UI thread whether or not the caller is on it.
     */
    @Override
    public void showMessageDialog(final String prompt, final String footerText, final ValueCallback callback) {
        if (isMainThread()) {
            showConfirmDialog(prompt, footerText, callback);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showConfirmDialog(prompt, footerText, callback);
                }
            });
        }
    }

    public void showToastRes(int message) {
        String resolvedMessage = getResources().getString(message);
        showToastMessage(resolvedMessage);
    }

    /**
     * Plain toasts stay for 4500 ms.
     */
    public void showToastMessage(String resolvedMessage) {
        showToastOnUi(resolvedMessage, 4500L);
    }

    @Override
    public void showToastResDuration(int message, long messageDelay) {
        String resolvedMessage = getResources().getString(message);
        showToastOnUi(resolvedMessage, messageDelay);
    }

    @Override
    public void showToastOnUi(final String message, final long messageDelay) {
        if (isMainThread()) {
            showToast(message, messageDelay);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast(message, messageDelay);
                }
            });
        }
    }

    @Override
    public void showMessage(String message, int resId) {
        // resId is used as a flag here: 1 keeps the toast for 5000 ms, anything else 4000 ms.
        long delay = resId == 1 ? 5000 : 4000;
        try {
            showToastOnUi(message, delay);
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Sends each menu item to its handler; exceptions are logged so a failing action does not end
     * the activity. TUTORIAL restarts the tutorial from the beginning, and HINT logs under the
     * Hint prefix.
     */
    @Override
    public void onMenuItemSelected(MenuItemType itemType) {
        try {
            if (itemType == MenuItemType.SWEEP) {
                sweepPieces();
            }
            if (itemType == MenuItemType.SCATTER) {
                refreshBoardLayout();
            }
            if (itemType == MenuItemType.AUTO_PLAY) {
                startAutoPlay();
            }
            if (itemType == MenuItemType.PREVIEW_IMAGE) {
                togglePreviewWindow();
            }
            if (itemType == MenuItemType.GHOST_IMAGE) {
                toggleGhostImage();
            }
            if (itemType == MenuItemType.BACKGROUND_IMAGE) {
                showBackgroundPicker();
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
            if (itemType == MenuItemType.HINT) {
                showPieceLocationHint(true);
            }
            if (itemType == MenuItemType.SHARE) {
                if (optionsMenuFragment != null)
                    optionsMenuFragment.shareApp();
            }
            if (itemType == MenuItemType.RATE) {
                if (optionsMenuFragment != null)
                    optionsMenuFragment.showRateDialog(true);
            }
            if (itemType == MenuItemType.HOME) {
                if (optionsMenuFragment != null)
                    optionsMenuFragment.goHome();
            }
            if (itemType == MenuItemType.EXIT) {
                if (optionsMenuFragment != null)
                    optionsMenuFragment.showExitDialog(false, true);
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Back is ignored while loading and while a piece is being dragged. Otherwise the exit dialog
     * replaces the default finish whenever the menu fragment exists.
     */
    @Override
    public void onBackPressed() {
        if (!loading) {
            if (optionsMenuFragment != null && (dragContainer != null && dragContainer.isDragging())) {
                AppUtility.logInfo("PuzzlePlayNewActivity", "no back button while dragging.");
            } else if (optionsMenuFragment != null) {
                optionsMenuFragment.showExitDialog(true, true);
                AppUtility.logInfo("PuzzlePlayNewActivity", "onBackPressed 1");
            } else {
                super.onBackPressed();
                AppUtility.logInfo("PuzzlePlayNewActivity", "onBackPressed 2");
            }
        }
    }

    /**
     * Chooses the tray side: the bottom setting takes precedence over left-handed, and right is
     * the default. It then inflates the matching layout and shows the loading view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing else is set up when isSplashAllowed returns false.
        if (!isSplashAllowed()) return;
        boolean showTrayBottom = SettingManager.getInstance(this).getBoolean("showTrayBottomView", false);
        if(showTrayBottom) {
            trayPosition = LabelSide.BOTTOM;
        } else if (SettingManager.getInstance(this).getBoolean("showLeftHandedView", false)) {
            trayPosition = LabelSide.LEFT;
        }
        String alignment = "right_handed";
        if (trayPosition == LabelSide.BOTTOM) {
            setContentView(R.layout.activity_puzzle_play_new_tray_bottom);
            alignment = "tray_bottom";
        } else if (trayPosition == LabelSide.LEFT) {
            setContentView(R.layout.activity_puzzle_play_new_left_handed);
            alignment = "left_handed";
        } else {
            setContentView(R.layout.activity_puzzle_play_new);
        }
        AppUtility.logInfo("PuzzlePlayNewActivity", "inventory_alignment -> " + alignment);
        AppUtility.logDebug("PuzzlePlayNewActivity", "onCreate");
        // Must come before buildUI: showLoading is where dragContainer is looked up.
        showLoading();
        // A game that finished before the activity was recreated is not rebuilt; the home screen
        // handles any pending rewards.
        if (savedInstanceState != null && savedInstanceState.getBoolean("PuzzleCompletedSavedState", false)) {
            AppUtility.logInfo("PuzzlePlayNewActivity", "returning To Already Completed Puzzle");
            AppUtility.logDebug("PuzzlePlayNewActivity", "Going back to home screen to handle any pending rewards there");
            navigateHome(200L);
        } else {
            // getContentSize reads the content view's width and height, which are zero before
            // layout; this 300 ms post gives the first layout a chance to run.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    buildUI(getIntent().getExtras());
                }
            }, 300L);
        }
    }

    /**
     * After the checks and the save wait, it releases the views, dismisses the dialogs and removes
     * all pending handler work, so delayed runnables cannot run against the fields nulled below.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtility.logDebug("PuzzlePlayNewActivity", "onDestroy");
        // ensure the last play history is saved before leaving the game
        doEndGameSanityChecks();
        // a save still running reads the board and the tray, so it finishes before they go
        if (saveThread != null) {
            try {
                saveThread.join();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        if (completed) {
            if (completionView != null) {
                completionView.reportRewardVideoUsage("onDestroy");
                completionView.onLeave("destroy");
            }
        } else if (templated) {
            logEvent("templated_game_skipped", "onDestroy", "PuzzleNotCompleted");
        }
        // Clearing loading makes a build still running on its worker thread stop at its next
        // check.
        loading = false;
        completed = false;
        if (dragContainer != null)
            dragContainer.release();
        if (previewWindow != null)
            previewWindow.clearImage();
        if (boardView != null) {
            boardView.dispose();
        }
        if (pieceInventory != null) {
            pieceInventory.disposeAdapter();
        }
        if (soundOptionsMenu != null) {
            soundOptionsMenu.dismissWindow();
        }
        if (themePicker != null) {
            themePicker.dismissWindow();
        }
        if (nextPuzzleView != null)
            nextPuzzleView.cancelPending();
        if (completionView != null)
            completionView.resetState();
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
        soundOptionsMenu = null;
        themePicker = null;
        completionView = null;
        nextPuzzleView = null;
        historyPuzzles = null;
        // Schedules a settings flush, so values stored during this game get written.
        if(SettingManager.isInitialized())
            SettingManager.getInstance(this).scheduleFlush();
    }

    /**
     * Pauses the board clock and saves with reloadView true each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        try {
            super.onPause();
            AppUtility.logDebug("PuzzlePlayNewActivity", "onPause");
            if (boardView != null) {
                boardView.pauseGame();
                onSaveRequest(true);
            }
            if (adManager != null)
                adManager.onPause();
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppUtility.logDebug("PuzzlePlayNewActivity", "onRestart");
    }
    /**
     * Restarts the board game and resumes ads; maybeRequestAds runs only when an AdManager exists.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppUtility.logDebug("PuzzlePlayNewActivity", "onResume 1");
        if (boardView != null) {
            boardView.startGame();
            AppUtility.logDebug("PuzzlePlayNewActivity", "onResume 2");
        }
        if (adManager != null) {
            adManager.onResume();
            AppUtility.logDebug("PuzzlePlayNewActivity", "onResume 3");
            maybeRequestAds();
            AppUtility.logDebug("PuzzlePlayNewActivity", "onResume 4");
        }
    }

    /**
     * Only the completed flag is kept; onCreate reads it to decide to go home instead of
     * rebuilding.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        AppUtility.logInfo("PuzzlePlayNewActivity", "onSaveInstanceState");
        if (completed) {
            AppUtility.logInfo("PuzzlePlayNewActivity", "PuzzleCompletedSavedState -> true");
            savedState.putBoolean("PuzzleCompletedSavedState", true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppUtility.logDebug("PuzzlePlayNewActivity", "onStop");
    }

    /**
     * Handles the pan-lock confirmation. Positive locks panning, sets the icon, shows a toast and
     * stores showPanLockConfirmation as the inverse of the checkbox. Any response dismisses the
     * dialog; the other responses leave panning unlocked.
     */
    private class PanLockListenerAdapter implements PanLockDialog.PanLockListener {
        private PanLockListenerAdapter() {}

        @Override
        public void onDismissed() {
        }

        @Override
        public void onResponse(String action, boolean state) {
            if (PuzzlePlayNewActivity.this.panLockDialog != null) {
                if (action.equalsIgnoreCase("Positive")) {
                    PuzzlePlayNewActivity.this.setPanLock(true);
                    PuzzlePlayNewActivity.this.panLockButton.setImageDrawableResource(R.drawable.ic_lock_screen_white_48dp);
                    PuzzlePlayNewActivity.this.showToastResDuration(R.string.board_panning_lock_enabled, 2500L);
                    SettingManager.getInstance(PuzzlePlayNewActivity.this).putValue("showPanLockConfirmation", String.valueOf(!state));
                }
                PuzzlePlayNewActivity.this.panLockDialog.dismiss();
            }
        }
    }

    /**
     * Sends the preview window's close action through onPreviewComplete.
     */
    private class PreviewCloseCallbackAdapter implements PuzzlePreviewWindow.PreviewCloseListener {
        private PreviewCloseCallbackAdapter() {}

        @Override
        public void onClose() {
            onPreviewComplete();
        }
    }

    /**
     * Receives the board's mistake reports. Rotation mistakes may show the rotate overlay, and a
     * wrong placement returns whether a hint was shown.
     */
    private class PieceHintCallback implements PuzzleBoardView.MistakeListener {
        @Override
        public void onRotationMistakes(int count) {
            showRotationHint(count);
        }

        @Override
        public boolean onIncorrectPlacement(PuzzlePiece piece, int availableCount, int remainingCount, boolean flag) {
            return shouldShowBoardHint(piece, availableCount, remainingCount, flag);
        }
    }

    /**
     * Exceptions from the focus and pan-lock handlers are caught and logged inside the click
     * listener.
     */
    private void setupMenuButtonListeners() {
        optionsMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsMenuClick();
            }
        });
        focusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    onFocusClick();
                } catch (Exception e) {
                    AppUtility.logException(e);
                }
            }
        });
        panLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    onPanLockClick();
                } catch (Exception e) {
                    AppUtility.logException(e);
                }
            }
        });
        edgeFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEdgeFilter();
            }
        });
    }

    /**
     * Switches between focusing the whole board and going back out. Going out resets the zoom when
     * the default scale equals the minimum scale, and otherwise zooms to the default.
     */
    private void onFocusClick() {
        if (speechBubble != null) {
            speechBubble.hide(false, false);
        }
        logDelayedEvent(50L, "button_click");
        if (!zoomLayout.isAreaFocused()) {
            focusButton.setImageDrawableResource(R.drawable.ic_filter_center_focus_white_48dp);
            zoomLayout.focusArea(true);
        } else {
            if (zoomLayout.getDefaultScale() == zoomLayout.getMinScale()) {
                focusButton.setImageDrawableResource(R.drawable.ic_no_wallpaper_white_48dp);
                zoomLayout.resetZoom(true);
            } else {
                focusButton.setImageDrawableResource(R.drawable.ic_no_wallpaper_white_48dp);
                zoomLayout.zoomToDefault(true);
            }
            // The in-memory count is the default for the stored counter. So the toast shows once
            // per activity until a double tap stores 100, after which it never shows.
            doubleTapCount = SettingManager.getInstance(PuzzlePlayNewActivity.this).getInt("gameBoardDoubleTapUsageCounter", doubleTapCount);
            if (doubleTapCount == 0) {
                long messageDelay = 2500L;
                showToastResDuration(R.string.double_tap_to_zoom_in_out, messageDelay);
                doubleTapCount = 1;
            }
        }
        if (!templated)
            SettingManager.getInstance(PuzzlePlayNewActivity.this).putValue("GameBoardFocusTutorialSeen", "true");
    }

    private void updateFocusIcon(boolean focused) {
        if (focused) {
            focusButton.setImageDrawableResource(R.drawable.ic_filter_center_focus_white_48dp);
        } else {
            focusButton.setImageDrawableResource(R.drawable.ic_no_wallpaper_white_48dp);
        }
    }

    /**
     * Locking applies at once when a tutorial overlay is visible or the user turned confirmation
     * off. Otherwise a PanLockDialog, created once and then reused, asks first. Unlocking never
     * asks.
     */
    private void onPanLockClick() {
        boolean panLocked = isPanLocked();
        if (!panLocked) {
            boolean alreadyTutorialOn = tutorialView != null && tutorialView.getVisibility() == View.VISIBLE;
            boolean confirm = SettingManager.getInstance(PuzzlePlayNewActivity.this).getBoolean("showPanLockConfirmation", true);
            if (alreadyTutorialOn || !confirm) {
                logDelayedEvent(50L, "button_click");
                setPanLock(true);
                panLockButton.setImageDrawableResource(R.drawable.ic_lock_screen_white_48dp);
                showToastResDuration(R.string.board_panning_lock_enabled, 2500L);
            } else {
                // ask for confirmation before locking the board
                if (panLockDialog == null) {
                    panLockDialog = new PanLockDialog(this, isLoaded(), new PanLockListenerAdapter());
                }
                panLockDialog.show();
            }
        } else {
            setPanLock(false);
            logDelayedEvent(50L, "button_click");
            panLockButton.setImageDrawableResource(R.drawable.ic_unlock_screen_white_48dp);
            showToastResDuration(R.string.board_panning_lock_disabled, 2500L);
        }
        if (!templated)
            SettingManager.getInstance(PuzzlePlayNewActivity.this).putValue("gameBoardLockTutorialSeen", "true");
    }

    private void setPanLock(boolean locked) {
        if (zoomLayout != null) {
            zoomLayout.setPanLockState(locked);
        }
    }

    /**
     * Runs doBuildPuzzlePieces on a new thread. Any exception is passed to the callback on the UI
     * thread as the result object, which buildUI tells apart from a Boolean with instanceof.
     */
    private void buildPuzzlePiecesAsync(final Rect outerRect, final Rect innerRect, final ValueCallback callback) {
        AppUtility.logDebug("PuzzlePlayNewActivity", "buildPuzzlePieces");

        // build pieces
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    doBuildPuzzlePieces(outerRect, innerRect, callback);
                } catch (Exception exc) {
                    if (callback != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onValue(exc);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * The loading-time info panel appears only for non-mystery puzzles with a description over 10
     * characters. The artist line needs over 5 characters and otherwise keeps its layout text.
     */
    private void updateImageInfo() {
        try {
            imageInfoPanel.setVisibility(View.GONE);
            String description = imageDescription;
            String artist = artistName;
            if (description != null && description.length() > 10 && !isMystery) {
                imageDescLabel.setText(description);
                if (artist != null && artist.length() > 5) {
                    imageArtistLabel.setText("By: " + artist);
                }
                imageInfoPanel.setVisibility(View.VISIBLE);
                if(genAIState==1) {
                    genAILabel.setVisibility(View.VISIBLE);
                } else {
                    genAILabel.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Runs 300 ms after onCreate. It finds the views, adds the options menu fragment, reads the
     * puzzle extras, sizes the board, connects every listener and starts the piece build; the rest
     * of the start sequence runs in the build callback. A null bundle or any exception finishes
     * the activity, and a missing image sends the user home after 750 ms.
     */
    private void buildUI(Bundle intent) {
        AppUtility.logDebug("PuzzlePlayNewActivity", "buildUI");
        if (intent != null) {
            try {
                adManager = AdManager.init(this);
                edgeFilterButton = (CompositeButton) findViewById(R.id.btnEdgeFilter);
                zoomLayout = (ZoomLayout) findViewById(R.id.zoomableLayout);
                boardView = (PuzzleBoardView) findViewById(R.id.puzzleBoardView);
                optionsMenuButton = (CompositeButton) findViewById(R.id.btnOptionsMenu);
                focusButton = (CompositeButton) findViewById(R.id.btnFocus);
                panLockButton = (CompositeButton) findViewById(R.id.btnPanLock);
                pieceInventory = (PuzzlePieceInventory) findViewById(R.id.pieceInventory);
                previewWindow = (PuzzlePreviewWindow) findViewById(R.id.pnlPreviewHolder);
                inventoryHolder = (RelativeLayout) findViewById(R.id.pnlInventoryWholeHolder);
                completionHolder = (RelativeLayout) findViewById(R.id.pnlCompletionViewHolder);
                nextPuzzleView = (NextPuzzleToPlayView) findViewById(R.id.nextPuzzleToPlayView);
                bannerAdHolder = (RelativeLayout) findViewById(R.id.adViewBannerHolder);
                nativeAdHolder = (RelativeLayout) findViewById(R.id.adViewNativeHolder);
                toastHolder = (FrameLayout) findViewById(R.id.pnlCustomToastHolder);
                toastLabel = (LabelView) findViewById(R.id.lblToastMessage);
                tutorialView = (PuzzleTutorialView) findViewById(R.id.puzzleTutorialView);
                speechBubble = (SpeechBubbleView) findViewById(R.id.speechBubbleBoardView);
                imageInfoPanel = (RelativeLayout) findViewById(R.id.pnlImageInformation);
                imageDescLabel = (LabelView) findViewById(R.id.txtImageDesc);
                imageArtistLabel = (LabelView) findViewById(R.id.txtImageArtist);
                altImageInfoPanel = (RelativeLayout) findViewById(R.id.pnlImageInformationAlt);
                altImageDescLabel = (LabelView) findViewById(R.id.txtImageDescAlt);
                altImageArtistLabel = (LabelView) findViewById(R.id.txtImageArtistAlt);
                genAILabel = (LabelView) findViewById(R.id.txtImageGenAI);
                altGenAILabel = (LabelView) findViewById(R.id.txtImageGenAIAlt);
                completionView = (PuzzleCompletionFullScreenView) findViewById(R.id.completionViewAlt);
                optionsMenuFragment = HomeMenuFragment.newInstance(isLoaded());
                getSupportFragmentManager().beginTransaction().add(R.id.optionsMenuFragmentHolder, optionsMenuFragment).commit();
                puzzleItem = intent.getString("puzzleItem", "");
                fromHistory = intent.getBoolean("fromHistory", false);
                templated = intent.getBoolean("templatedPuzzle", false);
                rotationEnabled = intent.getBoolean("rotationEnabled", false);
                puzzleId = intent.getString("puzzleUUID", "");
                metaDataPath = intent.getString("metaDataPath", "");
                puzzleImagePath = intent.getString("puzzleImagePath", "");
                coinAward = intent.getInt("puzzleCoinAward", 0);
                starAward = intent.getInt("puzzleStarAward", 0);
                parsePuzzleMetadata(puzzleItem);
                if (AppUtility.assetOrFileExists(this, puzzleImagePath)) {
                    int[] innerContentSize = getContentSize();
                    int[] layoutInsets = AppUtility.computePositionLayoutInsets(this, trayPosition, innerContentSize);
                    Rect outerRect = buildOuterRect(layoutInsets);
                    Rect innerRect = buildInnerRect(layoutInsets);
                    // With extra board space, computeBoardRect shrinks the board to at most half
                    // the outer area. The zoom layout then starts scaled by inner height over
                    // board height, for example 700 / 550 = 1.27. innerRect becomes the smaller
                    // board for everything below.
                    boolean extraSpaceForBoard = SettingManager.getInstance(PuzzlePlayNewActivity.this).getBoolean("enableExtraPuzzleBoardSpace", false);
                    if (extraSpaceForBoard) {
                        AppUtility.logDebug("PuzzlePlayNewActivity", "enableExtraPuzzleBoardSpace->true");
                        Rect modifiedRect = computeBoardRect(outerRect, innerRect);
                        if (modifiedRect != null) {
                            int insetTop = outerRect.height() - modifiedRect.height();
                            int insetLeft = outerRect.width() - modifiedRect.width();
                            float scale = innerRect.height() * 1.0f / modifiedRect.height() * 1.0f;
                            zoomLayout.applyLayout(scale, modifiedRect, insetTop, insetLeft);
                            innerRect = modifiedRect;
                        }
                    } else {
                        AppUtility.logDebug("PuzzlePlayNewActivity", "enableExtraPuzzleBoardSpace->false");
                        int insetTop = outerRect.height() - innerRect.height();
                        int insetLeft = outerRect.width() - innerRect.width();
                        // This is the inner height divided by itself, so 1.0 for any non-zero
                        // height, and the board fills innerRect unscaled.
                        float scale = innerRect.height() * 1.0f / innerRect.height() * 1.0f;
                        zoomLayout.applyLayout(scale, innerRect, insetTop, insetLeft);
                    }
                    updateImageInfo();
                    previewWindow.setContentBounds(innerRect, new PreviewCloseCallbackAdapter());
                    dragContainer.setTrayPosition(trayPosition);
                    boardView.initBoard(dragContainer, metaDataPath, puzzleImagePath, puzzleId, outerRect, innerRect, rotationEnabled, new PieceHintCallback());
                    pieceInventory.setupInventoryWithOrientation(dragContainer, metaDataPath, puzzleImagePath, puzzleId, rotationEnabled, trayPosition, new PuzzlePieceInventoryAdapter.OnCountChangedListener() {
                        @Override
                        public void onCountChanged(int progress, int remaining) {
                            onInventoryCountChanged(progress, remaining);
                            // Templated games log each count change with the sum of both counts.
                            if (templated)
                                logEvent("templated_game_progress", "drag", String.valueOf(progress+remaining));
                        }
                    });
                    // Magic zoom starts from the stored setting, on by default; toggleMagicZoom
                    // changes only this field.
                    magicZoomOn = SettingManager.getInstance(PuzzlePlayNewActivity.this).getBoolean("isInGameMagicZoomOn", true);
                    zoomLayout.setOnScaleChangedListener(new ZoomableLayout.OnScaleChangedListener() {
                        @Override
                        public void onScaleChanged(float scale, int offsetX, int offsetY, boolean manualScale) {
                            try {
                                onZoomChanged(scale, offsetX, offsetY, manualScale);
                            } catch (Exception ex) {
                                AppUtility.logException(ex);
                            }
                        }

                        @Override
                        public void onGestureEnd() {
                            try {
                                updateLockIcon();
                            } catch (Exception ex) {
                                AppUtility.logException(ex);
                            }
                        }
                    });
                    boardView.disableHints();
                    zoomLayout.setOnZoomStartListener(new ZoomLayout.ZoomStartListener() {
                        @Override
                        public void onZoomStart(ZoomLayout view, ZoomLayout.ZoomInfo state) {
                            boardView.flashLockedPiece(1000);
                        }
                    });
                    zoomLayout.setOnDoubleTapListener(new ZoomLayout.DoubleTapListener() {
                        @Override
                        public boolean onDoubleTap(ZoomLayout view, ZoomLayout.ZoomInfo state) {
                            // Any double tap stores 100 in the usage counter, which ends
                            // onFocusClick's double-tap toast.
                            SettingManager.getInstance(PuzzlePlayNewActivity.this).putValue("gameBoardDoubleTapUsageCounter", "100");
                            return false;
                        }
                    });
                    zoomLayout.enablePanning();
                    boardView.setZoomLayout(zoomLayout, true);
                    boardView.setOnPuzzleBoardCompleteListener(new PuzzleBoardView.CompletionListener() {
                        @Override
                        public void onCompletionCandidate() {
                            // Live completion uses a 500 ms delay and canSave true, unlike the
                            // resume check, which passes false.
                            onBoardCompleted(500L, true);
                        }
                    });
                    boardView.setOnPuzzleBoardSaveRequestListener(new PuzzleBoardView.SaveRequestListener() {
                        @Override
                        public void onSaveRequested() {
                            // Each board save request also tries the one-time edge-filter hint,
                            // which returns at once after it has been seen.
                            onSaveRequest(false);
                            showEdgeFilterHint(500L);
                        }
                    });
                    // A dropped piece with no target goes back into the tray unless the board
                    // already holds it, so no piece ends up in both places.
                    pieceInventory.setOnItemDragEndWithNoOwnerListener(new PuzzlePieceInventory.ItemDragEndListener() {
                        @Override
                        public void onDragEndNoOwner(int pos, PuzzlePiece item, boolean insertRandom, boolean fromBoardAdd) {
                            if (boardView != null) {
                                if (!boardView.containsDuplicate(item)) {
                                    if (pieceInventory != null) {
                                        pieceInventory.insertPiece(pos, item, insertRandom, fromBoardAdd);
                                        AppUtility.logDebug("PuzzlePlayNewActivity", "setOnItemDragEndWithNoOwnerListener addItem 1");
                                    }
                                } else {
                                    AppUtility.logDebug("PuzzlePlayNewActivity", "This item is already available on the board ..");
                                }
                            } else if (pieceInventory != null) {
                                pieceInventory.insertPiece(pos, item, insertRandom, fromBoardAdd);
                                AppUtility.logDebug("PuzzlePlayNewActivity", "setOnItemDragEndWithNoOwnerListener addItem 2");
                            }
                        }
                    });

                    // The drag-out swipe points away from the tray: left for a right tray, up for
                    // a bottom tray and right for a left tray.
                    DragTouchListener.SwipeDirection inventoryDirection = DragTouchListener.SwipeDirection.LEFT;
                    if (trayPosition == LabelSide.BOTTOM) inventoryDirection = DragTouchListener.SwipeDirection.TOP;
                    else if (trayPosition == LabelSide.LEFT) inventoryDirection = DragTouchListener.SwipeDirection.RIGHT;
                    DragTouchListener dropTouchListener = new DragTouchListener(PuzzlePlayNewActivity.this, inventoryDirection, new DragTouchListener.DragCallback() {
                        @Override
                        public void dropItem(InventoryViewHolder vh, int dy) {
                            if (vh != null && pieceInventory != null) {
                                vh.startDrag(vh.itemView, trayPosition, dy);
                            }
                        }

                        @Override
                        public RectF getBounds() {
                            // Board bounds in screen coordinates, or an empty RectF once the board
                            // reference is gone.
                            if (boardView != null) {
                                int[] coords = new int[2];
                                boardView.getLocationOnScreen(coords);
                                return new RectF(coords[0], coords[1], coords[0] + boardView.getWidth(), coords[1] + boardView.getHeight());
                            }
                            return new RectF();
                        }

                        @Override
                        public InventoryViewHolder findItemAt(MotionEvent evt) {
                            if (pieceInventory != null) {
                                return pieceInventory.getPieceViewAt(evt.getX(), evt.getY());
                            }
                            return null;
                        }
                    });
                    pieceInventory.setOnTouchListener(dropTouchListener);

                    themePicker = new BoardBackgroundDialog(PuzzlePlayNewActivity.this, trayPosition, new BoardBackgroundDialog.BoardBackgroundListener() {
                        @Override
                        public void onBackgroundSelected(BackgroundOption theme) {
                            if (theme != null) {
                                applyBackgroundTheme(theme);
                            }
                        }
                    });
                    // The selected theme is applied directly at start, without the analytics event
                    // that applyBackgroundTheme sends.
                    BackgroundOption defaultTheme = themePicker.findSelectedTile();
                    if (boardView != null && pieceInventory != null) {
                        boardView.setBoardBackgroundImage(defaultTheme.getImagePath(), defaultTheme.isLocked());
                        pieceInventory.setInventoryBackgroundImage(defaultTheme.getName());
                    }
                    soundOptionsMenu = new MusicSoundDialog(PuzzlePlayNewActivity.this, new MusicSoundDialog.MusicSoundCallback() {
                        @Override
                        public void onMusicToggled() {
                            toggleBackgroundMusic();
                        }

                        @Override
                        public void onMusicTrackSelected(String trackKey) {
                            if (trackKey != null) {
                                setBackgroundMusic(trackKey);
                            }
                        }
                    });
                    setupMenuButtonListeners();

                    final Rect finalOuterRect = outerRect;
                    final Rect finalInnerRect = innerRect;
                    buildPuzzlePiecesAsync(finalOuterRect, finalInnerRect, new ValueCallback() {
                        @Override
                        public void onValue(Object result) {
                            if (result instanceof Exception) {
                                Exception exc = (Exception) result;
                                AppUtility.logException(exc);
                                finish();
                            } else {
                                boolean success = ((Boolean) result);
                                if (success) {
                                    AppUtility.logInfo("PuzzlePlayNewActivity", "buildPuzzlePieces callback");
                                    // If panning is locked, the layout returns to the default zoom
                                    // before the loading view is hidden.
                                    if (isPanLocked()) {
                                        zoomLayout.zoomToDefault(true);
                                    }
                                    hideLoading();
                                    // The intro steps run only for a game that is not already
                                    // complete when loaded.
                                    if (!checkAlreadyCompleted()) {
                                        fadeBoardBackground(1200L);
                                        scheduleTutorial(2000L, false);
                                        logGameStart();
                                        showAds();
                                        requestAds();
                                    }
                                }
                            }
                        }
                    });

                } else {
                    AppUtility.logDebug("PuzzlePlayNewActivity", "puzzle image does NOT exist!");
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            logEvent("game_error", "NoPuzzleImage", "NoPuzzleImage");
                            if (optionsMenuFragment != null) {
                                AppUtility.logInfo("PuzzlePlayNewActivity", "home_request");
                                optionsMenuFragment.goHome();
                            } else {
                                finish();
                            }
                        }
                    }, 750L);
                }
            } catch (Exception exc) {
                AppUtility.logException(exc);
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * After completion, fades the description panel in over delay ms, using the same length rules
     * as updateImageInfo. Tapping the panel plays a click sound and hides it.
     */
    private void showAltImageInfo(long delay) {
        try {
            altImageInfoPanel.setVisibility(View.GONE);
            String description = imageDescription;
            String artist = artistName;
            if (description != null && description.length() > 10) {
                altImageDescLabel.setText(description);
                if (artist != null && artist.length() > 5) {
                    altImageArtistLabel.setText("By: " + artist);
                }
                AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.f);
                alphaAnimation.setDuration(delay);
                altImageInfoPanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logDelayedEvent(0L, "button_click");
                        altImageInfoPanel.setVisibility(View.GONE);
                    }
                });
                altImageInfoPanel.startAnimation(alphaAnimation);
                altImageInfoPanel.setVisibility(View.VISIBLE);
                if(genAIState==1) {
                    altGenAILabel.setVisibility(View.VISIBLE);
                } else {
                    altGenAILabel.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

}
