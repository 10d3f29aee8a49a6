/*
 * Presents a slide-down dialog where the player picks piece style, piece count and rotation for
 * one puzzle, previews its image and hands a launch Intent to the host's action listener.
 * showDialog inflates the layout and binds the views; the caller then passes a StoreItem to
 * setPuzzleItem, which restores or recommends selections, wires the five option groups and loads
 * or downloads the thumbnail. Each group selection updates shared fields (puzzleStyle, the
 * per-style selected item, rotationEnabled), and those fields drive the coin and star rewards, the
 * cut preview and whether Continue/Remove or Start is shown. Starting a puzzle can first go
 * through a templated tutorial board, an interstitial or a rewarded video before the listener gets
 * the Intent. A change of width mode swaps the layout, rebinds the views and replays
 * setPuzzleItem. Selections and hint counters persist across sessions through SettingManager
 * string values.
 */
package app.dialogs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ads.AdManager;
import androidx.core.content.ContextCompat;
import app.base.GameActivityBase;
import app.data.PuzzleListDatabase;
import app.data.StoreItem;
import app.download.ImageDownloadTask;
import host.AlternateHostActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import app.network.RemoteHttpMethods;
import com.google.firebase.perf.FirebasePerformance;
import app.puzzle.list.ImageEffects;
import app.util.AppUtility;
import app.util.PuzzleConfig;
import app.util.SettingManager;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.SpeechBubbleView;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

/**
 * Registers itself as the width listener of its own base dialog, so onWidthModeChanged is how
 * narrow and wide layouts get swapped while the dialog is alive.
 */
public class PuzzleConfigDialog extends SlideDownDialog implements SlideDownDialog.WidthChangeListener {

    /**
     * Anchor view for the piece-count speech bubble; showPieceCountHint does nothing while it is
     * null.
     */
    private LinearLayout pieceCountHolder;
    private CompositeButton continueGameButton;
    private CompositeButton startNowButton;
    private CompositeButton removeGameButton;
    private LabelView rewardCoinCountLabel;
    private LabelView rewardStarCountLabel;
    private LabelView pleaseWaitLabel;
    private LabelView downloadLabel;
    private LinearLayout thumbnailLoadingHolder;
    private LinearLayout thumbnailErrorHolder;
    private RelativeLayout thumbnailHolder;
    private RelativeLayout footerHolder;
    private LinearLayout thumbnailSpaceHolder;
    private LinearLayout rewardCoinHolder;
    private LinearLayout rewardStarHolder;
    private LinearLayout classicPieceCountHolder;
    private LinearLayout figuralPieceCountHolder;
    private LinearLayout spiralPieceCountHolder;
    private CompositeButton rotatingPiecesButton;
    private CompositeButton noneRotatingPiecesButton;
    private CompositeButton scoreBoosterLeftButton;
    private CompositeButton scoreBoosterRightButton;
    private CompositeButton puzzleInfoButton;
    private CompositeButton puzzleZoomButton;
    private CompositeButton inventoryAlignmentButton;
    private SpeechBubbleView speechBubbleView;
    private AlignmentDialog alignmentDialog;
    private ConfirmationDialog deleteConfirmDialog;
    private ConfirmationDialog downloadErrorDialog;
    private ImageViewerDialog zoomDialog;
    private LabelView classicPiecesLabel;
    private LabelView figuralPiecesLabel;
    private LabelView spiralPiecesLabel;
    private LabelView pieceCount35Label;
    private LabelView pieceCount70Label;
    private LabelView pieceCount90Label;
    private LabelView pieceCount140Label;
    private LabelView pieceCount266Label;
    private LabelView pieceCount450Label;
    private LabelView pieceCount660Label;
    private ImageView previewImage;
    private ImageView cutPreviewImage;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the dialog. The delayed thumbnail reveal, the hint animation and the delayed
     * piece-count bubble all run through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Called once with fromUser false when a group is first set up, and with fromUser true on each
     * tap. Listeners use the flag to decide whether to persist the choice and whether to animate
     * the play buttons.
     */
    public interface OnGroupSelectListener {
        void onSelected(PieceGroupItem item, boolean fromUser);
    }
    /**
     * Host callback that receives the launch Intent and is told when the dialog closes; when it is
     * null, the start paths just dismiss.
     */
    private PuzzleDialogHost.ActionListener listener;
    /**
     * Holds the current thumbnail download so a newer load or a layout swap can cancel it before
     * starting another.
     */
    private ImageDownloadTask downloadTask;
    /**
     * Set only by the rotation group listener; it chooses between the plain and rotating reward
     * columns, and it is part of the key for saved progress.
     */
    private boolean rotationEnabled = false;
    /**
     * One of "classic", "figural" or "spiral"; getSelectedGroupItem reads it to decide which
     * per-style selection is current.
     */
    private String puzzleStyle = "classic";

    /**
     * Figural count buttons; the figural listener swaps their icons between white and gold
     * versions to mark the selection.
     */
    private CompositeButton figuralCount265Button;
    private CompositeButton figuralCount445Button;

    /**
     * Spiral count buttons, handled like the figural pair with their own icon swaps.
     */
    private CompositeButton spiralCount258Button;
    private CompositeButton spiralCount522Button;

    /**
     * Last selection in each count group. Each group keeps its own entry, so switching style and
     * back restores the earlier count without a new tap.
     */
    private PieceGroupItem classicSelected = null;
    private PieceGroupItem figuralSelected = null;
    private PieceGroupItem spiralSelected = null;

    /**
     * Rebuilt on each setupViews call because the items hold views from the layout that is current
     * at that time.
     */
    private List styleItems;
    private List rotationItems;
    private List classicCountItems;
    private List figuralItems;
    private List spiralItems;

    /**
     * Read from settings in setPuzzleItem; when true, getCoinReward doubles the coin amount and
     * both booster buttons are shown.
     */
    private boolean hasRewardBooster = false;
    private StoreItem puzzleItem;
    /**
     * Starts at 1 and grows by one on each thumbnail retry tap, so the modulo test in
     * showDownloadErrorDialog fires on the 3rd, 6th, 9th tap and so on.
     */
    private int dialogShowCount = 1;
    /**
     * Set by the rewarded-video watched callback and read when the video closes; reset before each
     * show so a previous view cannot carry over.
     */
    private boolean rewardVideoWatched = false;
    /**
     * Cached result of isRewardVideoReady, refreshed in updatePlayButtons; it picks the Start
     * icon, the thumbnail delay and the ad branch in startPuzzle.
     */
    private boolean videoReady = false;

    /**
     * Private because instances are created only through showDialog, which also inflates the
     * layout the other methods depend on.
     */
    private PuzzleConfigDialog(Context ownerActivity, PuzzleDialogHost.ActionListener listener, boolean restoreOnCancel) {

        super(ownerActivity, 250L, restoreOnCancel, true, false, true);
        super.setSizeListener(this);
        this.listener = listener;
    }

    /**
     * Writes one line to the app log tagged with the dialog name, and sends the same event to
     * analytics with a single "action" string parameter.
     */
    private void logEvent(String event, String action) {

        AppUtility.logInfo("PuzzleConfigDialog", event + " -> " + action);

        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        AppUtility.logAnalyticsEvent(getContext(), event, bundle);
    }

    /**
     * Resumes a saved game for the current style, count and rotation. It checks the same things as
     * onStartNowClicked, but passes fromHistory true and does not touch the mystery usage
     * counters.
     */
    private void onContinueClicked() {

        trackEvent(25L, "button_click");

        // A missing selection or a missing puzzle item leaves nothing to launch, so the dialog
        // closes and only a debug line is logged.
        PieceGroupItem selection = getSelectedGroupItem();

        if (selection == null || puzzleItem == null) {

            dismiss();
            AppUtility.logDebug("PuzzleConfigDialog", "btnStartNowOnClick unexpected result");
            return;
        }

        boolean withRotation = rotationEnabled;
        String metaDataFile = selection.getKey();
        String puzzleUUID = puzzleItem.getUuid();
        // Local image path of the puzzle; an empty path means the image is not on disk yet, and
        // the empty check below closes the dialog in that case.
        String puzzleImage = puzzleItem.getLocalImage(getContext(), true);
        // Rewards are worked out at click time, so they reflect the current rotation and booster
        // state.
        int puzzleCoinAward = getCoinReward();
        int puzzleStarAward = getStarReward();

        // Empty strings for either path end the flow the same way as a missing selection: dismiss
        // and log the values.
        if (metaDataFile.length() <= 0 || puzzleImage.length() <= 0) {

            dismiss();
            AppUtility.logDebug("PuzzleConfigDialog", "btnStartNowOnClick " + metaDataFile + ", " + puzzleImage);
            return;
        }

        if (listener != null) {

            logEvent("puzzle_start_tag", "continue_" + puzzleItem.getDataTagOrDefault());

            // Subscription items also get a second tag event, so they can be counted apart from
            // all puzzle starts.
            if (puzzleItem.isSubscription()) {

                logEvent("subItem_start_tag", "continue_" + puzzleItem.getDataTagOrDefault());
            }

            startPuzzle(puzzleItem, true, withRotation, metaDataFile, puzzleImage, puzzleUUID, puzzleCoinAward, puzzleStarAward);
        } else {

            dismiss();
        }
    }

    /**
     * Lets the player choose where the piece tray sits (right, left or, on tablets with the new
     * play layout, bottom) and whether extra board space is on. The choice is stored as string
     * settings that setupViews and this dialog read back.
     */
    private void showInventoryAlignmentDialog() {

        if (puzzleItem == null) {

            return;
        }

        // The alignment dialog is built once and reused, but its labels and highlight are
        // reapplied below on every open to match the stored settings.
        if (alignmentDialog == null) {

            alignmentDialog = new AlignmentDialog(getContext(), true, new AlignmentDialog.ResponseListener() {

                @Override
                public void onResponse(String option, boolean enabled, boolean isOn) {

                    // Guards against a late callback after the field has been cleared.
                    if (alignmentDialog == null) {

                        return;
                    }

                    // Answers map as "Negative" to left-handed, "Neutral" to bottom and anything
                    // else to right-handed; exactly one layout results.
                    boolean inventoryLeftHanded = false;
                    boolean inventoryAtBottom = false;

                    if (option.equalsIgnoreCase("Negative")) {

                        inventoryLeftHanded = true;
                    } else if (option.equalsIgnoreCase("Neutral")) {

                        inventoryAtBottom = true;
                    }

                    // Updates the button icon first, then persists the choice in a separate block;
                    // both blocks use the same three-way test.
                    if (inventoryAtBottom) {

                        inventoryAlignmentButton.setImageResourceAnimated(R.drawable.ic_flip_bottom_white_48dp, true);
                        AppUtility.logInfo("PuzzleConfigDialog", "inventory_alignment -> bottom_view");

                    } else if (inventoryLeftHanded) {

                        inventoryAlignmentButton.setImageResourceAnimated(R.drawable.ic_flip_white_48dp, true);
                        AppUtility.logInfo("PuzzleConfigDialog", "inventory_alignment -> left_handed");

                    } else {

                        inventoryAlignmentButton.setImageResourceAnimated(R.drawable.ic_flip_right_white_48dp, true);
                        AppUtility.logInfo("PuzzleConfigDialog", "inventory_alignment -> right_handed");
                    }

                    // Both settings are written each time so the two flags never conflict. Bottom
                    // clears left-handed and left-handed clears bottom.
                    if (inventoryAtBottom) {

                        logEvent("inventory_alignment_config", "bottom_view");

                        SettingManager.getInstance(getContext()).putValue(
                                "showLeftHandedView", "false");

                        SettingManager.getInstance(getContext()).putValue(
                                "showTrayBottomView", "true");

                    } else if (inventoryLeftHanded) {

                        logEvent("inventory_alignment_config", "left_handed");

                        SettingManager.getInstance(getContext()).putValue(
                                "showLeftHandedView", String.valueOf(true));

                        SettingManager.getInstance(getContext()).putValue(
                                "showTrayBottomView", "false");

                    } else {

                        logEvent("inventory_alignment_config", "right_handed");

                        SettingManager.getInstance(getContext()).putValue(
                                "showLeftHandedView", String.valueOf(false));

                        SettingManager.getInstance(getContext()).putValue(
                                "showTrayBottomView", "false");
                    }

                    // The extra-space switch is only saved when the alignment dialog reports it as
                    // enabled, which happens when allowExtraPuzzleBoardSpace turned it on below.
                    if (enabled) {

                        SettingManager.getInstance(getContext()).putValue(
                                "enableExtraPuzzleBoardSpace", String.valueOf(isOn));
                    }

                    // The dialog is dismissed here, after the settings are written, so the choice
                    // is stored before it closes.
                    alignmentDialog.dismiss();
                }

                @Override
                public void onDismissed() {
                }
            });
        }

        // The bottom option exists only on tablets with the new play layout; elsewhere -1 goes in
        // place of its label and icon.
        boolean isTabletNewPlay = AppUtility.isTabletWithNewPlay(getContext());

        alignmentDialog.configure(R.string.inventory_alignment, R.drawable.ic_help_outline_white_48dp,
                R.string.where_would_you_like_to_have_the_inventory,
                R.string.right, R.drawable.ic_flip_right_white_48dp,
                R.string.left, R.drawable.ic_flip_white_48dp,
                isTabletNewPlay ? R.string.bottom : -1,
                isTabletNewPlay ? R.drawable.ic_flip_bottom_white_48dp : -1);

        // The stored values pick the option drawn with the gold icon and the recommended style, so
        // the current choice stands out when the dialog opens.
        boolean isTrayBottomView = SettingManager.getInstance(getContext()).getBoolean(
                "showTrayBottomView", false);

        boolean isLeftHandedView = SettingManager.getInstance(getContext()).getBoolean(
                "showLeftHandedView", false);

        // A stored bottom view counts only when the bottom option is offered; otherwise the
        // left-handed flag decides, and right is the fallback.
        if (isTrayBottomView && isTabletNewPlay) {

            alignmentDialog.setNegativeButtonLabels(R.drawable.ic_flip_white_48dp, R.string.left);
            alignmentDialog.setPositiveButtonLabels(R.drawable.ic_flip_right_white_48dp, R.string.right);
            alignmentDialog.setNeutralButtonLabels(R.drawable.ic_flip_bottom_gold_48dp, R.string.bottom);

            alignmentDialog.setNegativeButtonsPlain();
            alignmentDialog.setPositiveButtonsPlain();
            alignmentDialog.setNeutralButtonsRecommended();

        } else if (isLeftHandedView) {

            alignmentDialog.setNegativeButtonLabels(R.drawable.ic_flip_gold_48dp, R.string.left);
            alignmentDialog.setPositiveButtonLabels(R.drawable.ic_flip_right_white_48dp, R.string.right);
            alignmentDialog.setNeutralButtonLabels(R.drawable.ic_flip_bottom_white_48dp, R.string.bottom);

            alignmentDialog.setNegativeButtonsRecommended();
            alignmentDialog.setPositiveButtonsPlain();
            alignmentDialog.setNeutralButtonsPlain();

        } else {

            alignmentDialog.setNegativeButtonLabels(R.drawable.ic_flip_white_48dp, R.string.left);
            alignmentDialog.setPositiveButtonLabels(R.drawable.ic_flip_right_gold_48dp, R.string.right);
            alignmentDialog.setNeutralButtonLabels(R.drawable.ic_flip_bottom_white_48dp, R.string.bottom);

            alignmentDialog.setPositiveButtonsRecommended();
            alignmentDialog.setNegativeButtonsPlain();
            alignmentDialog.setNeutralButtonsPlain();
        }

        // The extra-space control appears only when this feature flag is on, and it starts at the
        // last stored on/off value.
        boolean allowExtraSpace = SettingManager.getInstance(getContext()).getBoolean(
                "allowExtraPuzzleBoardSpace", false);

        if (allowExtraSpace) {

            boolean isExtraSpaceEnabled = SettingManager.getInstance(getContext()).getBoolean(
                    "enableExtraPuzzleBoardSpace", false);

            alignmentDialog.showExtraSpace(isExtraSpaceEnabled);
        } else {

            alignmentDialog.hideExtraSpace();
        }

        alignmentDialog.setDefaultOrder(false);
        alignmentDialog.show();
    }

    /**
     * Shows the image description and artist in a message dialog from the host activity. Both text
     * fields must be non-empty; otherwise the info button is hidden.
     */
    private void showPuzzleInfo() {

        if (puzzleItem == null) {

            return;
        }

        if (puzzleItem.getArtist() != null && puzzleItem.getArtist().length() > 0 && puzzleItem.getDesc() != null && puzzleItem.getDesc().length() > 0) {

            puzzleInfoButton.setVisibility(View.VISIBLE);

            // Two host activity types are handled with the same code; for any other owner the info
            // button is hidden because there is no dialog to show.
            if (getOwnerActivity() instanceof GameActivityBase) {

                // Setting the hint counter to 100 takes it past the limit of 3 checked in
                // showHints, so the "see image info" bubble stops once the player has opened the
                // info.
                SettingManager.getInstance(getContext()).putValue("seePuzzleImageInfoHintCount", "100");

                if (speechBubbleView != null) {

                    speechBubbleView.hide(false, false);
                }

                trackEvent(25L, "button_click");

                // The AI note is passed as the second dialog argument only when getGenAI returns
                // 1; otherwise an empty string goes in its place.
                String aiNote = getContext().getResources().getString(R.string.made_enhanced_by_ai);

                ((GameActivityBase) getOwnerActivity()).showMessageDialog(
                        "Image information: \r\n\r\n" + puzzleItem.getDesc() + "\r\n\r\nBy: " + puzzleItem.getArtist(),
                        puzzleItem.getGenAI() == 1 ? aiNote : "", null);

            } else if (getOwnerActivity() instanceof AlternateHostActivity) {

                SettingManager.getInstance(getContext()).putValue("seePuzzleImageInfoHintCount", "100");

                if (speechBubbleView != null) {

                    speechBubbleView.hide(false, false);
                }

                trackEvent(25L, "button_click");

                String aiNote = getContext().getResources().getString(R.string.made_enhanced_by_ai);

                ((AlternateHostActivity) getOwnerActivity()).showMessageDialog(
                        "Image information: \r\n\r\n" + puzzleItem.getDesc() + "\r\n\r\nBy: " + puzzleItem.getArtist(),
                        puzzleItem.getGenAI() == 1 ? aiNote : "", null);
            } else {

                puzzleInfoButton.setVisibility(View.GONE);
            }
        } else {

            puzzleInfoButton.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a full image viewer for the current puzzle. The viewer is created once and given the
     * current item on each open.
     */
    private void showZoomDialog() {

        if (puzzleItem == null) {

            return;
        }

        if (zoomDialog == null) {

            zoomDialog = new ImageViewerDialog(getContext(), null);
        }

        zoomDialog.setPuzzleItem(puzzleItem);
        zoomDialog.show();
    }

    /**
     * Asks before deleting saved progress; a "Positive" answer clears the save for the current
     * style, count and rotation, then swaps back to the Start button.
     */
    private void showDeleteConfirm() {

        if (deleteConfirmDialog == null) {

            deleteConfirmDialog = new ConfirmationDialog(getContext(), true, new ConfirmationDialog.ResponseListener() {

                @Override
                public void onResponse(String option) {

                    if (deleteConfirmDialog == null) {

                        return;
                    }

                    // The option string is compared without case, so "positive" and "Positive"
                    // both confirm.
                    boolean agreed = option.equalsIgnoreCase("Positive");

                    if (agreed) {

                        // removeSavedGame runs before updatePlayButtons, so the buttons are
                        // switched only after the save is gone.
                        removeSavedGame();
                        updatePlayButtons(true);
                    }

                    deleteConfirmDialog.dismiss();
                }

                @Override
                public void onDismissed() {
                }
            });
        }

        // The trailing -1 values leave out the third option, so the confirm dialog has just the
        // yes and cancel choices.
        deleteConfirmDialog.setContent(R.string.delete_confirm, R.drawable.ic_delete_forever_white_48dp,
                R.string.agree_to_delete_game_history, R.string.yes_sure,
                R.drawable.ic_check_gold_48dp, R.string.cancel,
                R.drawable.ic_clear_white_48dp, -1, -1);

        deleteConfirmDialog.show();
    }

    /**
     * Starts a new game with the current selections. It counts the start as mystery or non-mystery
     * in settings before handing off to startPuzzle with fromHistory false.
     */
    private void onStartNowClicked() {

        trackEvent(25L, "button_click");

        PieceGroupItem selection = getSelectedGroupItem();

        // Same early exits as onContinueClicked: no selection or no item closes the dialog.
        if (selection == null || puzzleItem == null) {

            dismiss();
            AppUtility.logDebug("PuzzleConfigDialog", "btnStartNowOnClick unexpected result");
            return;
        }

        boolean withRotation = rotationEnabled;
        String metaDataFile = selection.getKey();
        String puzzleUUID = puzzleItem.getUuid();
        String puzzleImage = puzzleItem.getLocalImage(getContext(), true);
        int puzzleCoinAward = getCoinReward();
        int puzzleStarAward = getStarReward();

        if (metaDataFile.length() <= 0 || puzzleImage.length() <= 0) {

            dismiss();
            AppUtility.logDebug("PuzzleConfigDialog", "btnStartNowOnClick " + metaDataFile + ", " + puzzleImage);
            return;
        }

        if (listener != null) {

            // Each counter is read, increased by one and written back as a string. For example, a
            // stored 4 becomes "5".
            if (puzzleItem.revealMystery()) {

                int mysteryPuzzleCount = SettingManager.getInstance(getContext()).getInt(
                        "mysteryPuzzleUsageCounter", 0);

                SettingManager.getInstance(getContext()).putValue(
                        "mysteryPuzzleUsageCounter", String.valueOf(mysteryPuzzleCount + 1));
            } else {
                int nonMysteryPuzzleCount = SettingManager.getInstance(getContext()).getInt(
                        "nonMysteryPuzzleUsageCounter", 0);

                SettingManager.getInstance(getContext()).putValue(
                        "nonMysteryPuzzleUsageCounter", String.valueOf(nonMysteryPuzzleCount + 1));
            }

            logEvent("puzzle_start_tag", "start_" + puzzleItem.getDataTagOrDefault());

            if (puzzleItem.isSubscription()) {

                logEvent("subItem_start_tag", "start_" + puzzleItem.getDataTagOrDefault());
            }

            // startPuzzle may still divert to a templated board or an ad before the listener
            // receives the Intent.
            startPuzzle(puzzleItem, false, withRotation, metaDataFile, puzzleImage, puzzleUUID, puzzleCoinAward, puzzleStarAward);
        } else {

            dismiss();
        }
    }

    /**
     * Entry point. It builds the dialog, inflates its layout and, once inflation reports back,
     * binds the views and passes the dialog to readyListener. The caller is expected to call
     * setPuzzleItem and show from onReady.
     */
    public static void showDialog(Context ownerActivity,
                                  PuzzleDialogHost.ActionListener listener,
                                  boolean restoreOnCancel,
                                  final OnConfigReadyListener readyListener) {

        final PuzzleConfigDialog dialog = new PuzzleConfigDialog(ownerActivity, listener, restoreOnCancel);

        dialog.inflateContent(R.layout.dialog_puzzle_config, new ValueCallback() {

            @Override
            public void onValue(Object value) {

                // Views are bound only when a ready listener is given, so onReady always receives
                // a dialog whose views are set up.
                if (readyListener != null) {

                    dialog.setupViews(true);
                    readyListener.onReady(dialog);
                }
            }
        });
    }

    /**
     * Looks up all views in the current layout, builds the option lists and sizes the preview
     * images. It runs again after each layout swap, so every view field points into the latest
     * content. refreshDialogSize only controls whether the window width is reset from the
     * dimension resource.
     */
    private void setupViews(boolean refreshDialogSize) {

        WindowManager.LayoutParams lp = getWindow().getAttributes();

        if (refreshDialogSize) {

            lp.gravity = Gravity.CENTER;
            // Window width comes from a dimension resource; the preview size below is derived from
            // the window width.
            lp.width = (int) getContext().getResources().getDimension(R.dimen.puzzle_config_dialog_width_dp);
            getWindow().setAttributes(lp);
        }

        previewImage = (ImageView) findViewById(R.id.imgPuzzlePreview);
        cutPreviewImage = (ImageView) findViewById(R.id.imgPuzzleCutPreview);
        rewardCoinCountLabel = (LabelView) findViewById(R.id.txtPuzzleRewardCoinCount);
        rewardStarCountLabel = (LabelView) findViewById(R.id.txtPuzzleRewardStarCount);

        startNowButton = (CompositeButton) findViewById(R.id.btnStartNow);
        removeGameButton = (CompositeButton) findViewById(R.id.btnRemoveGame);
        continueGameButton = (CompositeButton) findViewById(R.id.btnContinueGame);
        puzzleInfoButton = (CompositeButton) findViewById(R.id.btnPuzzleInfo);
        puzzleZoomButton = (CompositeButton) findViewById(R.id.btnPuzzleZoom);
        inventoryAlignmentButton = (CompositeButton) findViewById(R.id.btnInventoryAlignment);

        thumbnailErrorHolder = (LinearLayout) findViewById(R.id.thumbnailErrorHolder);
        thumbnailLoadingHolder = (LinearLayout) findViewById(R.id.thumbnailLoadingHolder);
        thumbnailHolder = (RelativeLayout) findViewById(R.id.pnlThumbnailHolder);
        thumbnailSpaceHolder = (LinearLayout) findViewById(R.id.pnlThumbnailSpaceHolder);
        footerHolder = (RelativeLayout) findViewById(R.id.footerHolder);

        pleaseWaitLabel = (LabelView) findViewById(R.id.txtPleaseWait);
        downloadLabel = (LabelView) findViewById(R.id.txtDownloadInProgress);

        pieceCountHolder = (LinearLayout) findViewById(R.id.pnlPieceCountHolder);
        classicPieceCountHolder = (LinearLayout) findViewById(R.id.pnlClassicPieceCountHolder);
        figuralPieceCountHolder = (LinearLayout) findViewById(R.id.pnlFiguralPieceCountHolder);
        spiralPieceCountHolder = (LinearLayout) findViewById(R.id.pnlSpiralPieceCountHolder);
        rewardCoinHolder = (LinearLayout) findViewById(R.id.pnlPuzzleRewardCoinHolder);
        rewardStarHolder = (LinearLayout) findViewById(R.id.pnlPuzzleRewardStarHolder);

        rotatingPiecesButton = (CompositeButton) findViewById(R.id.btnRotatingPieces);
        noneRotatingPiecesButton = (CompositeButton) findViewById(R.id.btnNoneRotatingPieces);
        scoreBoosterLeftButton = (CompositeButton) findViewById(R.id.btnScoreBoosterLeft);
        scoreBoosterRightButton = (CompositeButton) findViewById(R.id.btnScoreBoosterRight);

        speechBubbleView = (SpeechBubbleView) findViewById(R.id.speechBubbleBoardView);
        classicPiecesLabel = (LabelView) findViewById(R.id.btnClassicPieces);
        figuralPiecesLabel = (LabelView) findViewById(R.id.btnFiguralPieces);
        spiralPiecesLabel = (LabelView) findViewById(R.id.btnSpiralPieces);
        pieceCount35Label = (LabelView) findViewById(R.id.btnPieceCount35);
        pieceCount70Label = (LabelView) findViewById(R.id.btnPieceCount70);
        pieceCount90Label = (LabelView) findViewById(R.id.btnPieceCount90);
        pieceCount140Label = (LabelView) findViewById(R.id.btnPieceCount140);
        pieceCount266Label = (LabelView) findViewById(R.id.btnPieceCount266);
        pieceCount450Label = (LabelView) findViewById(R.id.btnPieceCount450);
        pieceCount660Label = (LabelView) findViewById(R.id.btnPieceCount660);

        figuralCount265Button = (CompositeButton) findViewById(R.id.btnFiguralPieceCount265);
        figuralCount445Button = (CompositeButton) findViewById(R.id.btnFiguralPieceCount445);

        spiralCount258Button = (CompositeButton) findViewById(R.id.btnSpiralPieceCount258);
        spiralCount522Button = (CompositeButton) findViewById(R.id.btnSpiralPieceCount522);

        // Lists are rebuilt from scratch, so items from a previous layout do not linger.
        styleItems = new ArrayList<>();
        rotationItems = new ArrayList<>();
        classicCountItems = new ArrayList<>();
        figuralItems = new ArrayList<>();
        spiralItems = new ArrayList<>();

        // Style and rotation items carry no rewards and -1 as the preview resource;
        // updateCutPreview skips -1, so only count items change the cut image.
        styleItems.add(new PieceGroupItem(classicPiecesLabel, "classic", 0, 0, 0, 0, -1));
        styleItems.add(new PieceGroupItem(figuralPiecesLabel, "figural", 0, 0, 0, 0, -1));
        styleItems.add(new PieceGroupItem(spiralPiecesLabel, "spiral", 0, 0, 0, 0, -1));

        // Rotation keys are the strings "false" and "true", the same form String.valueOf produces
        // from a saved game's rotation flag in setPuzzleItem.
        rotationItems.add(new PieceGroupItem(noneRotatingPiecesButton, "false", 0, 0, 0, 0, -1));
        rotationItems.add(new PieceGroupItem(rotatingPiecesButton, "true", 0, 0, 0, 0, -1));

        // Each count item pairs its label with a metadata asset path as key, and takes four reward
        // values from PuzzleConfig.getGridParams for the grid name. Indexes 0 to 3 fill
        // coinsPlain, starsPlain, coinsRotating and starsRotating in that order, following the
        // PieceGroupItem constructor.
        classicCountItems.add(new PieceGroupItem(pieceCount35Label,
                "assets/metaData/7x5.json",
                PuzzleConfig.getGridParams(getContext(), "7x5")[0],
                PuzzleConfig.getGridParams(getContext(), "7x5")[1],
                PuzzleConfig.getGridParams(getContext(), "7x5")[2],
                PuzzleConfig.getGridParams(getContext(), "7x5")[3],
                R.drawable.puzzle_5_7));

        classicCountItems.add(new PieceGroupItem(pieceCount70Label,
                "assets/metaData/10x7.json",
                PuzzleConfig.getGridParams(getContext(), "10x7")[0],
                PuzzleConfig.getGridParams(getContext(), "10x7")[1],
                PuzzleConfig.getGridParams(getContext(), "10x7")[2],
                PuzzleConfig.getGridParams(getContext(), "10x7")[3],
                R.drawable.puzzle_7_10));

        classicCountItems.add(new PieceGroupItem(pieceCount90Label,
                "assets/metaData/10x9.json",
                PuzzleConfig.getGridParams(getContext(), "10x9")[0],
                PuzzleConfig.getGridParams(getContext(), "10x9")[1],
                PuzzleConfig.getGridParams(getContext(), "10x9")[2],
                PuzzleConfig.getGridParams(getContext(), "10x9")[3],
                R.drawable.puzzle_9_10));

        classicCountItems.add(new PieceGroupItem(pieceCount140Label,
                "assets/metaData/14x10.json",
                PuzzleConfig.getGridParams(getContext(), "14x10")[0],
                PuzzleConfig.getGridParams(getContext(), "14x10")[1],
                PuzzleConfig.getGridParams(getContext(), "14x10")[2],
                PuzzleConfig.getGridParams(getContext(), "14x10")[3],
                R.drawable.puzzle_10_14));

        classicCountItems.add(new PieceGroupItem(pieceCount266Label,
                "assets/metaData/19x14.json",
                PuzzleConfig.getGridParams(getContext(), "19x14")[0],
                PuzzleConfig.getGridParams(getContext(), "19x14")[1],
                PuzzleConfig.getGridParams(getContext(), "19x14")[2],
                PuzzleConfig.getGridParams(getContext(), "19x14")[3],
                R.drawable.puzzle_14_19));

        classicCountItems.add(new PieceGroupItem(pieceCount450Label,
                "assets/metaData/25x18.json",
                PuzzleConfig.getGridParams(getContext(), "25x18")[0],
                PuzzleConfig.getGridParams(getContext(), "25x18")[1],
                PuzzleConfig.getGridParams(getContext(), "25x18")[2],
                PuzzleConfig.getGridParams(getContext(), "25x18")[3],
                R.drawable.puzzle_18_25));

        classicCountItems.add(new PieceGroupItem(pieceCount660Label,
                "assets/metaData/30x22.json",
                PuzzleConfig.getGridParams(getContext(), "30x22")[0],
                PuzzleConfig.getGridParams(getContext(), "30x22")[1],
                PuzzleConfig.getGridParams(getContext(), "30x22")[2],
                PuzzleConfig.getGridParams(getContext(), "30x22")[3],
                R.drawable.puzzle_22_30));

        // Figural items use CompositeButton views instead of labels; selectGroupItem and
        // bindItemClick handle both view types.
        figuralItems.add(new PieceGroupItem(figuralCount265Button,
                "assets/metaData/figuralx265.json",
                PuzzleConfig.getGridParams(getContext(), "figuralx265")[0],
                PuzzleConfig.getGridParams(getContext(), "figuralx265")[1],
                PuzzleConfig.getGridParams(getContext(), "figuralx265")[2],
                PuzzleConfig.getGridParams(getContext(), "figuralx265")[3],
                R.drawable.puzzle_figural_265));

        figuralItems.add(new PieceGroupItem(figuralCount445Button,
                "assets/metaData/figuralx445.json",
                PuzzleConfig.getGridParams(getContext(), "figuralx445")[0],
                PuzzleConfig.getGridParams(getContext(), "figuralx445")[1],
                PuzzleConfig.getGridParams(getContext(), "figuralx445")[2],
                PuzzleConfig.getGridParams(getContext(), "figuralx445")[3],
                R.drawable.puzzle_figural_445));

        // Spiral items follow the same layout as the figural ones: a key path, four reward values
        // and a preview drawable.
        spiralItems.add(new PieceGroupItem(spiralCount258Button,
                "assets/metaData/spiralx258.json",
                PuzzleConfig.getGridParams(getContext(), "spiralx258")[0],
                PuzzleConfig.getGridParams(getContext(), "spiralx258")[1],
                PuzzleConfig.getGridParams(getContext(), "spiralx258")[2],
                PuzzleConfig.getGridParams(getContext(), "spiralx258")[3],
                R.drawable.puzzle_spiral_258));

        spiralItems.add(new PieceGroupItem(spiralCount522Button,
                "assets/metaData/spiralx522.json",
                PuzzleConfig.getGridParams(getContext(), "spiralx522")[0],
                PuzzleConfig.getGridParams(getContext(), "spiralx522")[1],
                PuzzleConfig.getGridParams(getContext(), "spiralx522")[2],
                PuzzleConfig.getGridParams(getContext(), "spiralx522")[3],
                R.drawable.puzzle_spiral_522));

        // Everything that depends on the puzzle item or a selection starts hidden; setPuzzleItem
        // and the group listeners reveal it.
        removeGameButton.setVisibility(View.GONE);
        puzzleInfoButton.setVisibility(View.GONE);
        puzzleZoomButton.setVisibility(View.GONE);
        continueGameButton.setVisibility(View.GONE);
        classicPieceCountHolder.setVisibility(View.GONE);
        figuralPieceCountHolder.setVisibility(View.GONE);
        spiralPieceCountHolder.setVisibility(View.GONE);
        scoreBoosterLeftButton.setVisibility(View.GONE);
        scoreBoosterRightButton.setVisibility(View.GONE);

        // Density converts the screen's second layout size from pixels to dp for the short-screen
        // check below.
        float density = getContext().getResources().getDisplayMetrics().density;

        int[] screenSize = AppUtility.getLayoutSizes(getContext());

        // The same LayoutParams object is applied to both the preview and the cut overlay, so the
        // two always share one size.
        ViewGroup.LayoutParams previewImgLp = previewImage.getLayoutParams();
        // Preview width is the window width divided by 2.5, and height is that width times the
        // aspect ratio dimension. For example, a 500 px window gives a 200 px wide preview, and a
        // ratio of 0.75 gives 150 px height.
        previewImgLp.width = (int) (lp.width * 1.0 / 2.5);
        float ratio = getContext().getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio);
        previewImgLp.height = (int) ((previewImgLp.width) * 1.0 * ratio);

        // Zero density or zero size skips the check, so a missing measurement cannot cause a
        // division by zero.
        if (density > 0 && screenSize[1] > 0) {

            // On screens under 340 dp for the measured value, the preview is made 20 dp shorter.
            // At density 2 with a value of 600 px (300 dp), the height loses 40 px.
            if (screenSize[1] / density < 340) {

                previewImgLp.height -= (int) (20 * density);
            }
        }

        previewImage.setLayoutParams(previewImgLp);
        cutPreviewImage.setLayoutParams(previewImgLp);

        // Click handlers are bound again after each layout swap because the buttons are new view
        // objects.
        startNowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onStartNowClicked();
            }
        });

        continueGameButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onContinueClicked();
            }
        });

        removeGameButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showDeleteConfirm();
            }
        });

        puzzleInfoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showPuzzleInfo();
            }
        });

        puzzleZoomButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showZoomDialog();
            }
        });

        // The initial tray icon uses the same bottom, left, right priority as
        // showInventoryAlignmentDialog, so the button matches the stored choice.
        boolean isTabletNewPlay = AppUtility.isTabletWithNewPlay(getContext());

        boolean isTrayBottomView = SettingManager.getInstance(getContext()).getBoolean(
                "showTrayBottomView", false);

        boolean isLeftHandedView = SettingManager.getInstance(getContext()).getBoolean(
                "showLeftHandedView", false);

        if (isTrayBottomView && isTabletNewPlay) {

            inventoryAlignmentButton.setImageDrawableResource(R.drawable.ic_flip_bottom_white_48dp);

        } else if (isLeftHandedView) {

            inventoryAlignmentButton.setImageDrawableResource(R.drawable.ic_flip_white_48dp);
        } else {

            inventoryAlignmentButton.setImageDrawableResource(R.drawable.ic_flip_right_white_48dp);
        }

        inventoryAlignmentButton.setVisibility(View.VISIBLE);
        inventoryAlignmentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showInventoryAlignmentDialog();
            }
        });
    }

    /**
     * Base coins come from the selected item's plain or rotating column. Mystery items add
     * whatever PuzzleConfig.clampPercent returns for that base, and the booster then doubles the
     * total. For example, a base of 40 with no mystery and an active booster gives 80.
     */
    private int getCoinReward() {

        // With no selection the base stays 0, and the later steps can only act on that 0.
        int puzzleCoinAward = 0;
        PieceGroupItem selection = getSelectedGroupItem();

        if (selection != null) {

            if (rotationEnabled) {

                puzzleCoinAward = selection.getCoinsRotating();
            } else {
                puzzleCoinAward = selection.getCoinsPlain();
            }
        }

        if (puzzleItem != null) {

            if (puzzleItem.revealMystery()) {

                puzzleCoinAward += PuzzleConfig.clampPercent(puzzleCoinAward);
            }
        }

        // Doubling is applied last, so it also covers the mystery bonus.
        if (hasRewardBooster) {

            puzzleCoinAward *= 2;
        }

        return puzzleCoinAward;
    }

    /**
     * Stars come only from the selected item's plain or rotating column; the mystery bonus and the
     * booster do not change them.
     */
    private int getStarReward() {

        PieceGroupItem selection = getSelectedGroupItem();
        int puzzleStarAward;

        if (selection != null) {

            if (rotationEnabled) {

                puzzleStarAward = selection.getStarsRotating();
            } else {

                puzzleStarAward = selection.getStarsPlain();
            }
        } else {

            puzzleStarAward = 0;
        }

        return puzzleStarAward;
    }

    /**
     * True only when the item offers a subscription upgrade, its upsell is due, the puzzle list
     * database exists and it has no pending sync. Any exception is logged and counts as false.
     */
    private boolean isRewardVideoReady() {

        try {

            StoreItem item = puzzleItem;

            if (item != null && item.upgradeSubscription()) {

                // If the upsell is not due, the method returns false right away without checking
                // the database.
                if (!item.isUpsellDue()) {

                    return false;
                }

                if (PuzzleListDatabase.hasInstance() && PuzzleListDatabase.getInstance().hasPendingSync() == false) {

                    return true;
                }
            }

        } catch (Exception e) {

            AppUtility.logException(e);
        }

        return false;
    }

    /**
     * Clears any image or pending Glide request on the preview, then shows the loading panel with
     * shimmering text. The footer is hidden until a thumbnail is actually displayed.
     */
    private void showLoadingThumbnail() {

        Glide.with(getContext()).clear(previewImage);
        previewImage.setImageBitmap(null);

        footerHolder.setVisibility(View.INVISIBLE);
        thumbnailErrorHolder.setVisibility(View.INVISIBLE);
        thumbnailLoadingHolder.setVisibility(View.VISIBLE);
        pleaseWaitLabel.startShimmer(20, 1000, 1500,  ContextCompat.getColor(getContext(), R.color.colorShimmer));
        downloadLabel.startShimmer(20, 1000, 1500,  ContextCompat.getColor(getContext(), R.color.colorShimmer));
    }

    /**
     * Decides whether to show the thumbnail now or after maxDelay milliseconds. When a video may
     * play on Start and the ad it would need is not loaded yet, the wait gives it time to load.
     * The image is shown after the delay even if the ad never becomes ready.
     */
    private void showThumbnailDelayed(final Bitmap bitmap, final long maxDelay) {

        try {

            if (puzzleItem != null && bitmap != null) {

                // Start being visible means this is a new game rather than a saved one; for saved
                // games or items without a video, the thumbnail shows at once.
                if (videoReady && startNowButton != null && startNowButton.getVisibility() == View.VISIBLE) {

                    boolean showingRewarded;

                    boolean canShowRewarded = AdManager.init(getOwnerActivity()).canShowRewarded();
                    boolean canShowAsInterstitial = AdManager.init(getOwnerActivity()).canShowInterstitial();

                    // Skippable-video items use the interstitial check unless the
                    // rewarded-as-interstitial switch is on; all others use the rewarded check.
                    if (puzzleItem.canPlaySkippableVideo() && AppUtility.shouldShowRewardedAsInterstitial() == false) {

                        showingRewarded = canShowAsInterstitial;
                    } else {

                        showingRewarded = canShowRewarded;
                    }

                    if (showingRewarded) {

                        AppUtility.logDebug("PuzzleConfigDialog", "doShowThumbnail new game & has video");
                        showThumbnail(bitmap);
                    } else {

                        AppUtility.logDebug("PuzzleConfigDialog", "doShowThumbnail new game & wait for video");

                        // The runnable does not recheck isShowing, so the thumbnail is set even if
                        // the dialog closed during the wait.
                        uiHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                showThumbnail(bitmap);
                            }
                        }, maxDelay);
                    }

                } else {

                    AppUtility.logDebug("PuzzleConfigDialog", "doShowThumbnail not a new game or no video needed");
                    showThumbnail(bitmap);
                }
            }

        } catch (Exception e) {

            AppUtility.logException(e);
        }
    }

    /**
     * Hides the loading and error panels, stops the shimmer and places the bitmap. Mystery items
     * get a framed thumbnail and no info, zoom or cut preview; other items get all three. Both
     * paths then schedule the hint animation.
     */
    private void showThumbnail(Bitmap bitmap) {

        try {

            AppUtility.logDebug("PuzzleConfigDialog", "doShowThumbnail showing Thumbnail");

            thumbnailLoadingHolder.setVisibility(View.INVISIBLE);
            thumbnailErrorHolder.setVisibility(View.INVISIBLE);
            pleaseWaitLabel.stopShimmer();
            downloadLabel.stopShimmer();

            // Framing comes from ImageEffects.createFramedThumbnail, applied to the loaded bitmap.
            if (puzzleItem.revealMystery()) {

                fadeInFooter();
                previewImage.setImageBitmap(ImageEffects.createFramedThumbnail(getContext(), bitmap));
            } else {
                // The info and zoom buttons come before the footer fade, so they appear together
                // with the image.
                showInfoAndZoomButtons();
                fadeInFooter();
                previewImage.setImageBitmap(bitmap);
                cutPreviewImage.setVisibility(View.VISIBLE);
            }

            scheduleHintAnimation();

        } catch (Exception e) {

            AppUtility.logException(e);
        }
    }

    /**
     * Uses the local image if the item has one; otherwise downloads it into the puzzle images
     * folder as the item's UUID plus ".jpg" and then loads the preview from disk. showErrorDialog
     * only chooses between error and debug logging of the first failure.
     */
    private void loadThumbnail(final StoreItem item, final boolean showErrorDialog) {

        if (item.hasImage(getContext())) {

            loadPreviewImage(item);

        } else {

            // Only one download runs at a time; a download that has not been cancelled yet is
            // cancelled before a new one starts.
            if (downloadTask != null && downloadTask.isCancelled() == false) {

                downloadTask.cancel(true);
            }

            downloadTask = new ImageDownloadTask(
                    Glide.with(getContext()),
                    30,
                    0,
                    true,
                    new ImageDownloadTask.DownloadResultListener() {

                        @Override
                        public void onComplete(ImageDownloadTask.DownloadResult result) {

                            // Exactly one success is expected because one request is queued; any
                            // other count shows the tap-to-retry error panel.
                            if (result.succeeded.size() == 1) {

                                loadPreviewImage(item);

                            } else {

                                thumbnailLoadingHolder.setVisibility(View.INVISIBLE);
                                thumbnailErrorHolder.setVisibility(View.VISIBLE);
                                pleaseWaitLabel.stopShimmer();
                                downloadLabel.stopShimmer();

                                try {

                                    // The image host switch happens on each failed download,
                                    // before any logging, so the next retry from the thumbnail tap
                                    // goes through RemoteHttpMethods with its base URL swapped.
                                    RemoteHttpMethods.swapImageHostBaseUrl();

                                    // Only the first collected error is logged; the errors map is
                                    // copied into a list just to index it.
                                    if (result.errors.size() > 0) {

                                        List<Exception> errors = new ArrayList<>(result.errors.values());

                                        if (showErrorDialog) {

                                            AppUtility.logError("PuzzleConfigDialog", "image download retry failed", errors.get(0));
                                        } else {

                                            AppUtility.logDebug("PuzzleConfigDialog", errors.get(0).getMessage());
                                        }
                                    }

                                } catch (Exception e) {

                                    AppUtility.logException(e);
                                }
                            }
                        }

                        @Override
                        public void onProgress(ImageDownloadTask.DownloadProgressListener progress) {
                        }
                    });

            // The request stores the file under the UUID, which is the name hasImage and
            // getThumbnail later look up through StoreItem.
            ImageDownloadTask.DownloadRequest request = new ImageDownloadTask.DownloadRequest(
                    getContext(),
                    item.getImageUrl(),
                    AppUtility.getPuzzleImagesDir(getContext()),
                    item.getUuid() + ".jpg");

            downloadTask.execute(request);
        }
    }

    /**
     * Builds the launch Intent and chooses the route to the listener: a templated first puzzle, an
     * interstitial, a rewarded video or a direct hand-off. Each route ends with listener.onIntent,
     * except a rewarded video closed without being watched, which dismisses instead.
     */
    private void startPuzzle(final StoreItem item,
                             final boolean fromHistory,
                             final boolean useRotation,
                             final String metaDataPath,
                             final String puzzleImagePath,
                             final String puzzleUUID,
                             final int puzzleCoinAward,
                             final int puzzleStarAward) {

        if (listener == null) {

            return;
        }

        // The puzzle item is sent as a JSON string, along with the cut path, image path, UUID,
        // rotation flag and the rewards worked out at click time.
        final Intent intent = new Intent();
        intent.putExtra("puzzleItem", item.toJsonString());
        intent.putExtra("fromHistory", fromHistory);
        intent.putExtra("rotationEnabled", useRotation);
        intent.putExtra("puzzleUUID", puzzleUUID);
        intent.putExtra("metaDataPath", metaDataPath);
        intent.putExtra("puzzleImagePath", puzzleImagePath);
        intent.putExtra("puzzleCoinAward", puzzleCoinAward);
        intent.putExtra("puzzleStarAward", puzzleStarAward);

        // The templated board applies only to a new, non-rotating game on the 7x5 cut;
        // maybeEnableTemplatedPuzzle then checks usage and tutorial settings.
        if (fromHistory == false && useRotation == false && metaDataPath.indexOf("7x5.json") > -1) {

            boolean tryTemplatedFirst = maybeEnableTemplatedPuzzle(puzzleUUID);

            if (tryTemplatedFirst) {

                // fromHistory is overwritten to true, so the play screen loads the board files
                // just written, as if it were resuming a save.
                intent.putExtra("templatedPuzzle", true);
                intent.putExtra("fromHistory", true);
                listener.onIntent(intent);
                return;
            }
        }

        // Ads apply only to new games while videoReady holds; continued games and games with no
        // ready upsell take the final else.
        if (fromHistory == false && videoReady) {

            boolean canShowRewarded = AdManager.init(getOwnerActivity()).canShowRewarded();
            boolean canShowAsInterstitial = AdManager.init(getOwnerActivity()).canShowInterstitial();

            // Skippable items are moved off the rewarded route unless the rewarded-as-interstitial
            // switch is on.
            boolean showingRewarded = canShowRewarded;

            if (item.canPlaySkippableVideo() && AppUtility.shouldShowRewardedAsInterstitial() == false) {

                showingRewarded = false;
            }

            // For skippable items an available interstitial comes first: the Intent carries a flag
            // and the request time in milliseconds, and the receiver shows the ad.
            if (item.canPlaySkippableVideo() && canShowAsInterstitial) {

                logEvent("rewarded_video_stats", "gameStart_Interstitial");

                intent.putExtra("showInterstitial", true);
                intent.putExtra("showInterstitialRequestTime", new Date().getTime());
                listener.onIntent(intent);
                return;
            }

            if (showingRewarded) {

                // Reset before the video starts, because only the watched callback sets it and the
                // closed callback reads it.
                rewardVideoWatched = false;

                // The placement name "PUZZLE_REWARD" is what the callbacks compare against to
                // ignore events from other placements. The three zeros are passed as the coin,
                // star and heart amounts.
                AdManager.init(getOwnerActivity()).showRewardedVideo(
                        getOwnerActivity(),
                        "PUZZLE_REWARD",
                        intent,
                        0,
                        0,
                        0,
                        new AdManager.RewardedVideoListener() {

                            @Override
                            public void onRewardedClosed(String placement, Intent extras, int coinsAward, int starsAward, int heartsAward, boolean finished) {

                                if (placement != null && placement.equalsIgnoreCase("PUZZLE_REWARD")) {

                                    // Closing after a full watch launches the puzzle. Closing
                                    // early preloads new ads and dismisses without launching.
                                    if (rewardVideoWatched) {

                                        AppUtility.logInfo("PuzzleConfigDialog", "showRewardedVideoAd-onClosed");
                                        listener.onIntent(intent);
                                    } else {

                                        logEvent("rewarded_video_stats", "gameStartRVideo_cancelled");

                                        preloadAds();
                                        dismiss();
                                    }
                                }
                            }

                            @Override
                            public void onRewardedWatched(String placement, Intent extras, int coinsAward, int starsAward, int heartsAward) {

                                if (placement != null && placement.equalsIgnoreCase("PUZZLE_REWARD")) {

                                    rewardVideoWatched = true;
                                    logEvent("rewarded_video_stats", "gameStartRVideo_watched");
                                }
                            }

                            @Override
                            public void onRewardedFailed(String reason, Intent extras, int coinsAward, int starsAward, int heartsAward, Exception error) {

                                // The first string argument is compared to the placement name. A
                                // failed video still launches the puzzle, so an ad error never
                                // blocks play.
                                if (reason != null && reason.equalsIgnoreCase("PUZZLE_REWARD")) {

                                    logEvent("rewarded_video_stats", "gameStartRVideo_error");
                                    listener.onIntent(intent);
                                }
                            }
                        });

                // Logged right after the show request returns, not after the video finishes.
                logEvent("rewarded_video_stats", "gameStartRVideo_Ready");

            } else {

                // With no ad to show, the log tells a skippable item without an interstitial apart
                // from everything else; the game starts either way.
                if (item.canPlaySkippableVideo() && canShowAsInterstitial == false) {

                    logEvent("rewarded_video_stats", "gameStart_Interstitial_NR");
                } else {

                    logEvent("rewarded_video_stats", "gameStartRVideo_NotReady2");
                }

                listener.onIntent(intent);
            }
        } else {

            // Logged when the item would otherwise qualify for an upsell video but videoReady is
            // false; the start goes ahead unchanged.
            if (fromHistory == false && item.upgradeSubscription()) {

                if (PuzzleListDatabase.hasInstance() && PuzzleListDatabase.getInstance().hasPendingSync() == false) {

                    logEvent("rewarded_video_stats", "gameStartRVideo_NotReady1");
                }
            }

            listener.onIntent(intent);
        }
    }

    /**
     * Finds which style's list holds the given cut path, comparing without case, and checks
     * classic, then figural, then spiral. Empty or unknown paths return "", which makes the caller
     * fall back to stored selections.
     */
    private String findStyleOf(String metaDataPath) {

        if (metaDataPath == null || metaDataPath.length() <= 0) {

            return "";
        }

        if (classicCountItems != null && classicCountItems.size() > 0) {

            for (int i = 0; i < classicCountItems.size(); i++) {

                if (((PieceGroupItem) classicCountItems.get(i)).getKey().equalsIgnoreCase(metaDataPath)) {

                    return "classic";
                }
            }
        }

        if (figuralItems != null && figuralItems.size() > 0) {

            for (int i = 0; i < figuralItems.size(); i++) {

                if (((PieceGroupItem) figuralItems.get(i)).getKey().equalsIgnoreCase(metaDataPath)) {

                    return "figural";
                }
            }
        }

        if (spiralItems != null && spiralItems.size() > 0) {

            for (int i = 0; i < spiralItems.size(); i++) {

                if (((PieceGroupItem) spiralItems.get(i)).getKey().equalsIgnoreCase(metaDataPath)) {

                    return "spiral";
                }
            }
        }

        return "";
    }

    /**
     * Returns the stored selection for the current puzzleStyle, or null when that group has not
     * reported a selection yet.
     */
    private PieceGroupItem getSelectedGroupItem() {

        if (puzzleStyle.equalsIgnoreCase("classic")) {

            if (classicSelected != null) {

                return classicSelected;
            }
        } else if (puzzleStyle.equalsIgnoreCase("figural")) {

            if (figuralSelected != null) {

                return figuralSelected;
            }
        } else {

            if (figuralSelected != null) {

                return spiralSelected;
            }
        }

        return null;
    }

    /**
     * True when a saved game exists for the selected cut, the current rotation and the puzzle
     * UUID. Any missing piece gives false, so Start is shown instead of Continue.
     */
    private boolean hasPlayablePuzzle() {

        PieceGroupItem selection = getSelectedGroupItem();

        if (selection == null || puzzleItem == null) {

            return false;
        }

        String metaDataFile = selection.getKey();
        String puzzleUUID = puzzleItem.getUuid();

        if (puzzleUUID == null || puzzleUUID.length() <= 0 || metaDataFile == null || metaDataFile.length() <= 0) {

            return false;
        }

        // Saved progress is keyed by cut, rotation and UUID, so switching rotation or count can
        // change the answer.
        return PuzzlePlayActivity.hasSavedState(getContext(), metaDataFile, rotationEnabled, puzzleUUID);
    }

    /**
     * Refreshes videoReady and the Start icon, then shows Start in place of Continue/Remove. With
     * animate, the swap waits for a 400 ms fade-out of the two buttons.
     */
    private void updatePlayButtons(boolean animate) {

        videoReady = isRewardVideoReady();

        // Icon priority: a skippable item with a ready video uses the interstitial icon or the
        // plain play icon, depending on AppUtility; a ready non-skippable video uses the ad icon;
        // everything else uses the plain play icon.
        if (videoReady && puzzleItem != null && puzzleItem.canPlaySkippableVideo()) {

            if (AppUtility.shouldShowInterstitialIcon()) {

                startNowButton.setImageResourceAnimated(R.drawable.ic_ad_play_white_alt_48dp, false);
            } else {

                startNowButton.setImageResourceAnimated(R.drawable.ic_play_arrow_white_48dp, false);
            }

        } else if (videoReady) {

            startNowButton.setImageResourceAnimated(R.drawable.ic_ad_play_white_48dp, false);
        } else {

            startNowButton.setImageResourceAnimated(R.drawable.ic_play_arrow_white_48dp, false);
        }

        // The fade only makes sense when both saved-game buttons are on screen; otherwise the
        // visibilities are set at once.
        if (continueGameButton.getVisibility() == View.VISIBLE && removeGameButton.getVisibility() == View.VISIBLE) {

            if (animate) {

                // One animation instance runs on both buttons, and the listener on it sets the
                // final visibilities once the fade ends.
                Animation fadeOut = new AlphaAnimation(1, 0);
                fadeOut.setDuration(400);

                continueGameButton.startAnimation(fadeOut);
                removeGameButton.startAnimation(fadeOut);

                fadeOut.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        continueGameButton.setVisibility(View.GONE);
                        removeGameButton.setVisibility(View.GONE);
                        startNowButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }
                });
            } else {

                continueGameButton.setVisibility(View.GONE);
                removeGameButton.setVisibility(View.GONE);
                startNowButton.setVisibility(View.VISIBLE);
            }
        } else {

            continueGameButton.setVisibility(View.GONE);
            removeGameButton.setVisibility(View.GONE);
            startNowButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called before a new item is applied, so buttons and the cut overlay from a previous item do
     * not show while the next thumbnail loads.
     */
    private void hideInfoButtons() {

        puzzleInfoButton.setVisibility(View.GONE);
        puzzleZoomButton.setVisibility(View.GONE);
        cutPreviewImage.setVisibility(View.GONE);
    }

    /**
     * Hints run only for an unpaused puzzle with zero progress, 500 ms after the thumbnail shows,
     * and only if the dialog is still open then.
     */
    private void scheduleHintAnimation() {

        if (puzzleItem == null || puzzleItem.isGamePaused() == true || puzzleItem.getGameProgress() != 0) {

            return;
        }

        uiHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                if (isShowing()) {

                    showHints();

                    // After showHints, a visible info button gets a single shake, whichever hint
                    // ran.
                    if (puzzleInfoButton != null && puzzleInfoButton.getVisibility() == View.VISIBLE) {

                        puzzleInfoButton.playAnimation(R.anim.single_shake_anim);
                    }
                }

            }
        }, 500);
    }

    /**
     * Clears the selected look on every item, marks the item whose key matches without case (or
     * the first item when none match), binds click handlers and reports the pick with fromUser
     * false. For example, an empty key over the classic list selects the 7x5 item.
     */
    private void selectGroupItem(List<PieceGroupItem> items, OnGroupSelectListener listener, String selectedKey) {

        // An empty list has nothing to select and no listener call is made.
        if (items == null || items.size() <= 0) {

            return;
        }

        // Index 0 is the fallback; a later match overwrites it, so with duplicate keys the last
        // match wins.
        int selectedIndex = 0;

        for (int i = 0; i < items.size(); i++) {

            ((PieceGroupItem) items.get(i)).getView().setSelected(false);

            if (((PieceGroupItem) items.get(i)).getKey().equalsIgnoreCase(selectedKey)) {

                selectedIndex = i;
            }

            if (((PieceGroupItem) items.get(i)).getView() instanceof LabelView) {

                ((LabelView) ((PieceGroupItem) items.get(i)).getView()).setTextColor(
                        ContextCompat.getColor(getContext(), R.color.colorWhite));
            }

            if (((PieceGroupItem) items.get(i)).getView() instanceof CompositeButton) {

                ((CompositeButton) ((PieceGroupItem) items.get(i)).getView()).setTextColor(
                        ContextCompat.getColor(getContext(), R.color.colorWhite));
            }

            // Click handlers are bound here for every item each time a group is set up, replacing
            // the handlers from the previous setup.
            bindItemClick((PieceGroupItem) items.get(i), items, listener);
        }

        ((PieceGroupItem) items.get(selectedIndex)).getView().setSelected(true);

        if (((PieceGroupItem) items.get(selectedIndex)).getView() instanceof LabelView) {

            ((LabelView) ((PieceGroupItem) items.get(selectedIndex)).getView()).setTextColor(
                    ContextCompat.getColor(getContext(), R.color.colorGold));
        }

        if (((PieceGroupItem) items.get(selectedIndex)).getView() instanceof CompositeButton) {

            ((CompositeButton) ((PieceGroupItem) items.get(selectedIndex)).getView()).setTextColor(
                    ContextCompat.getColor(getContext(), R.color.colorGold));
        }

        // The programmatic pick goes through the same listener as a tap, so rewards, the cut
        // preview and the buttons update on setup too.
        if (listener != null) {

            listener.onSelected((PieceGroupItem) items.get(selectedIndex), false);
        }
    }

    /**
     * On an early session with the feature flag on and no tutorial seen, writes board and
     * inventory files for the 7x5 non-rotating cut from bundled assets into the history folder.
     * Returns true when the files were written; any exception is logged and returns false.
     */
    private boolean maybeEnableTemplatedPuzzle(String uuid) {

        try {

            int usageCount = SettingManager.getInstance(getContext()).getInt("appUsageCounter", 0);

            // Requires fewer than 3 app uses; at the third use and after, normal starts apply.
            if (usageCount < 3 && SettingManager.getInstance(getContext()).getBoolean("enableFirstPuzzleAsTemplated", false)) {

                boolean tutorialSeen = SettingManager.getInstance(getContext()).getBoolean("isGameTutorialSeen", false);
                boolean templatedTutorialSeen = SettingManager.getInstance(getContext()).getBoolean("firstTemplatedTutorialSeen", false);

                // All three tutorial flags must still be false; seeing any of them skips the
                // templated board.
                if (SettingManager.getInstance(getContext()).getBoolean("gameDraggingTutorialSeen", false) == false && templatedTutorialSeen == false && tutorialSeen == false) {

                    String historyDir = AppUtility.getPuzzleHistoryDir(getContext());

                    // Slashes and dots become underscores in both the UUID and the cut path to
                    // form folder names. For example, "assets/metaData/7x5.json" becomes
                    // "assets_metaData_7x5_json".
                    String puzzleUUID = uuid.replace("/", "_");
                    puzzleUUID = puzzleUUID.replace(".", "_");
                    String hardCoded = "assets/metaData/7x5.json";
                    hardCoded = hardCoded.replace("/", "_");
                    hardCoded = hardCoded.replace(".", "_");

                    // The path is history folder, cut folder, "noneRotating", UUID folder, then
                    // the file. This layout is what the play screen reads as saved progress when
                    // fromHistory is true.
                    String tempBoardFile = historyDir + "/" + hardCoded + "/" + "noneRotating" + "/" + puzzleUUID + "/" + "puzzleBoard.tmp";
                    String tempInventoryFile = historyDir + "/" + hardCoded + "/" + "noneRotating" + "/" + puzzleUUID + "/" + "puzzleInventory.tmp";

                    // Each target is deleted, then created empty, and only then filled from the
                    // asset, so nothing from an older save stays behind.
                    AppUtility.deleteFileOrFolder(tempBoardFile);
                    AppUtility.ensureFile(tempBoardFile);

                    AppUtility.deleteFileOrFolder(tempInventoryFile);
                    AppUtility.ensureFile(tempInventoryFile);

                    AppUtility.copyAssetToFile(getContext(), "assets/templatedData/board7x5.json", tempBoardFile);
                    AppUtility.copyAssetToFile(getContext(), "assets/templatedData/inventory7x5.json", tempInventoryFile);
                    return true;
                }
            }
        } catch (Exception e) {

            AppUtility.logException(e);
        }

        return false;
    }

    /**
     * Makes one item selectable by tap. The handler selects it by identity within its list, turns
     * the others white, records a click event and reports fromUser true.
     */
    private void bindItemClick(final PieceGroupItem item, final List<PieceGroupItem> items, final OnGroupSelectListener listener) {

        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                for (int i = 0; i < items.size(); i++) {

                    // Items are compared by reference, so two items with the same key are still
                    // told apart.
                    if (items.get(i) == item) {

                        ((PieceGroupItem) items.get(i)).getView().setSelected(true);

                        if (((PieceGroupItem) items.get(i)).getView() instanceof LabelView) {

                            ((LabelView) ((PieceGroupItem) items.get(i)).getView()).setTextColor(
                                    ContextCompat.getColor(getContext(), R.color.colorGold));
                        }

                        if (((PieceGroupItem) items.get(i)).getView() instanceof CompositeButton) {

                            ((CompositeButton) ((PieceGroupItem) items.get(i)).getView()).setTextColor(
                                    ContextCompat.getColor(getContext(), R.color.colorGold));
                        }

                    } else {

                        ((PieceGroupItem) items.get(i)).getView().setSelected(false);

                        if (((PieceGroupItem) items.get(i)).getView() instanceof LabelView) {

                            ((LabelView) ((PieceGroupItem) items.get(i)).getView()).setTextColor(
                                    ContextCompat.getColor(getContext(), R.color.colorWhite));
                        }

                        if (((PieceGroupItem) items.get(i)).getView() instanceof CompositeButton) {

                            ((CompositeButton) ((PieceGroupItem) items.get(i)).getView()).setTextColor(
                                    ContextCompat.getColor(getContext(), R.color.colorWhite));
                        }
                    }
                }

                trackEvent(25L, "button_click");

                if (listener != null) {

                    listener.onSelected(item, true);
                }
            }
        };

        // A CompositeButton with wrap-content width is smaller than its row, so the parent
        // LinearLayout also gets the handler and a tap anywhere on the row selects the item.
        if (item.getView() instanceof CompositeButton && item.getView().getLayoutParams().width == LinearLayout.LayoutParams.WRAP_CONTENT && item.getView().getParent() != null && item.getView().getParent() instanceof LinearLayout) {

            ((LinearLayout) item.getView().getParent()).setOnClickListener(clickListener);
        }

        item.getView().setOnClickListener(clickListener);
    }

    /**
     * Deletes saved progress for the current cut, rotation and UUID, but only when
     * hasPlayablePuzzle confirms a save exists. The repeated null and empty checks keep the delete
     * call from getting partial keys.
     */
    private void removeSavedGame() {

        if (hasPlayablePuzzle() == false) {

            return;
        }

        PieceGroupItem selection = getSelectedGroupItem();

        if (selection == null || puzzleItem == null) {

            return;
        }

        String metaDataFile = selection.getKey();
        String puzzleUUID = puzzleItem.getUuid();

        if (puzzleUUID != null && puzzleUUID.length() > 0 && metaDataFile != null && metaDataFile.length() > 0) {

            PuzzlePlayActivity.clearSavedProgress(getContext(), metaDataFile, rotationEnabled, puzzleUUID);
        }
    }

    /**
     * Asks AdManager to load a rewarded and an interstitial ad, but only when the item's
     * subscription upsell is due. Called on each new item and after a rewarded video closes
     * without being watched.
     */
    private void preloadAds() {

        try {

            StoreItem item = puzzleItem;

            if (item != null && item.upgradeSubscription() && item.isUpsellDue()) {

                AdManager.init(getOwnerActivity()).loadRewarded(getOwnerActivity(), null);
                AdManager.init(getOwnerActivity()).loadInterstitial(getOwnerActivity(), null);
            }
        } catch (Exception e) {

            AppUtility.logException(e);
        }
    }

    /**
     * Wires the classic count group. A tapped choice is saved and marks the piece-count hint as
     * done; every pick, tapped or programmatic, updates classicSelected, the rewards, the cut
     * preview and the play buttons.
     */
    private void setupClassicGroup(String selectedItem) {

        OnGroupSelectListener listener = new OnGroupSelectListener() {

            @Override
            public void onSelected(PieceGroupItem item, boolean fromUser) {

                // Only taps are persisted; programmatic picks restoring a saved or recommended cut
                // do not overwrite the stored preference.
                if (fromUser) {

                    SettingManager.getInstance(getContext()).putValue("ClassicPieceCountGroupSelectedItem", item.getKey());
                    // Writing 100 moves the counter off 0, so showHints will not offer the
                    // piece-count bubble again.
                    SettingManager.getInstance(getContext()).putValue("selectNumberOfPiecesHintCount", "100");
                }

                classicSelected = item;
                updateCoinReward();
                updateStarReward();
                updateCutPreview();

                // A saved game for the new selection shows Continue/Remove; otherwise Start.
                // Animation happens only for taps.
                if (hasPlayablePuzzle()) {

                    showContinueButtons(fromUser);
                } else {

                    updatePlayButtons(fromUser);
                }
            }
        };

        // With no cut from a saved game or a recommendation, the last tapped classic cut from
        // settings is used, and an empty stored value selects the first item.
        if (selectedItem.length() == 0) {

            selectedItem = SettingManager.getInstance(getContext()).getString("ClassicPieceCountGroupSelectedItem", "");
        }

        selectGroupItem(classicCountItems, listener, selectedItem);
    }

    /**
     * Wires the figural count group like the classic one, and also swaps both button icons to
     * white and marks the tapped one's row and icon gold.
     */
    private void setupFiguralGroup(String selectedItem) {

        OnGroupSelectListener listener = new OnGroupSelectListener() {

            @Override
            public void onSelected(PieceGroupItem item, boolean fromUser) {

                if (fromUser) {

                    SettingManager.getInstance(getContext()).putValue("FiguralPieceCountGroupSelectedItem", item.getKey());
                    SettingManager.getInstance(getContext()).putValue("selectNumberOfPiecesHintCount", "100");
                }

                // Both icons and both rows are reset first, so exactly one ends up highlighted.
                if (item.getView() instanceof CompositeButton) {

                    figuralCount265Button.setImageResourceAnimated(R.drawable.ic_cow_white_48dp, false);
                    figuralCount445Button.setImageResourceAnimated(R.drawable.ic_elephant_white_48dp, false);

                    ((LinearLayout) figuralCount265Button.getParent()).setSelected(false);
                    ((LinearLayout) figuralCount445Button.getParent()).setSelected(false);

                    if (item.getView() == figuralCount265Button) {

                        figuralCount265Button.setImageResourceAnimated(R.drawable.ic_cow_gold_48dp, true);
                        ((LinearLayout) figuralCount265Button.getParent()).setSelected(true);
                    }

                    if (item.getView() == figuralCount445Button) {

                        figuralCount445Button.setImageResourceAnimated(R.drawable.ic_elephant_gold_48dp, true);
                        ((LinearLayout) figuralCount445Button.getParent()).setSelected(true);
                    }
                }

                figuralSelected = item;
                updateCoinReward();
                updateStarReward();
                updateCutPreview();

                if (hasPlayablePuzzle()) {

                    showContinueButtons(fromUser);
                } else {

                    updatePlayButtons(fromUser);
                }
            }
        };

        if (selectedItem.length() == 0) {

            selectedItem = SettingManager.getInstance(getContext()).getString("FiguralPieceCountGroupSelectedItem", "");
        }

        selectGroupItem(figuralItems, listener, selectedItem);
    }

    /**
     * Wires the rotation group. The chosen button sets rotationEnabled and its gold icon; the
     * other turns white. Rewards, cut preview and play buttons are then refreshed, because all
     * three depend on rotation.
     */
    private void setupRotationGroup(String selectedItem) {

        OnGroupSelectListener listener = new OnGroupSelectListener() {

            @Override
            public void onSelected(PieceGroupItem item, boolean fromUser) {

                if (fromUser) {

                    SettingManager.getInstance(getContext()).putValue("PieceRotationGroupSelectedItem", item.getKey());
                }

                // Both rotation items are CompositeButtons, so this block runs for either pick; a
                // non-button view would leave rotationEnabled unchanged.
                if (item.getView() instanceof CompositeButton) {

                    if (item.getView() == rotatingPiecesButton) {

                        rotationEnabled = true;
                        // The selected icon is set directly and the other is animated, so only the
                        // icon going white animates.
                        rotatingPiecesButton.setImageDrawableResource(R.drawable.ic_rotating_piece_alt_gold_48dp);
                        noneRotatingPiecesButton.setImageResourceAnimated(R.drawable.ic_none_rotating_piece_white_48dp, false);
                    } else {

                        rotationEnabled = false;
                        noneRotatingPiecesButton.setImageDrawableResource(R.drawable.ic_none_rotating_piece_gold_48dp);
                        rotatingPiecesButton.setImageResourceAnimated(R.drawable.ic_rotating_piece_alt_white_48dp, false);
                    }

                    updateCoinReward();
                    updateStarReward();
                    updateCutPreview();

                    if (hasPlayablePuzzle()) {

                        showContinueButtons(fromUser);
                    } else {

                        updatePlayButtons(fromUser);
                    }
                }
            }
        };

        // A saved game passes "true" or "false" here; otherwise the last tapped rotation key from
        // settings is used.
        if (selectedItem.length() == 0) {

            selectedItem = SettingManager.getInstance(getContext()).getString("PieceRotationGroupSelectedItem", "");
        }

        selectGroupItem(rotationItems, listener, selectedItem);
    }

    /**
     * Wires the style group. The pick sets puzzleStyle, shows that style's count row with a 400 ms
     * fade and hides the other two, then refreshes rewards, cut preview and play buttons for the
     * selection held by that style.
     */
    private void setupStyleGroup(String selectedItem) {

        OnGroupSelectListener listener = new OnGroupSelectListener() {

            @Override
            public void onSelected(PieceGroupItem item, boolean fromUser) {

                if (fromUser) {

                    SettingManager.getInstance(getContext()).putValue("PuzzleStyleGroupSelectedItem", item.getKey());
                }

                // Any key other than classic or figural falls to the spiral branch.
                if (item.getKey().equalsIgnoreCase("classic")) {

                    puzzleStyle = "classic";
                    classicPieceCountHolder.setVisibility(View.VISIBLE);
                    figuralPieceCountHolder.setVisibility(View.GONE);
                    spiralPieceCountHolder.setVisibility(View.GONE);

                    Animation fadeInAnim = new AlphaAnimation(0, 1);
                    fadeInAnim.setDuration(400);
                    classicPieceCountHolder.startAnimation(fadeInAnim);

                } else if (item.getKey().equalsIgnoreCase("figural")) {

                    puzzleStyle = "figural";
                    classicPieceCountHolder.setVisibility(View.GONE);
                    figuralPieceCountHolder.setVisibility(View.VISIBLE);
                    spiralPieceCountHolder.setVisibility(View.GONE);

                    // The first tap on a non-classic style, while the counter is not 100, queues
                    // the piece-count bubble for the end of the fade, with a further 100 ms delay.
                    // The counter is then set to 100, so this happens once.
                    int tryOtherStylesHintCount = SettingManager.getInstance(getContext()).getInt("tryOtherPuzzleStylesHintCount", 0);

                    Animation fadeInAnim = new AlphaAnimation(0, 1);
                    fadeInAnim.setDuration(400);
                    figuralPieceCountHolder.startAnimation(fadeInAnim);

                    // Only taps trigger the bubble; restoring a figural game on open does not,
                    // though the counter is still set to 100.
                    if (tryOtherStylesHintCount != 100 && fromUser) {

                        fadeInAnim.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationEnd(Animation arg0) {

                                showPieceCountHint(100);
                            }

                            @Override
                            public void onAnimationRepeat(Animation arg0) {
                            }

                            @Override
                            public void onAnimationStart(Animation arg0) {
                            }
                        });
                    }

                    // Written after the check above, so the current tap can still show the hint.
                    SettingManager.getInstance(getContext()).putValue("tryOtherPuzzleStylesHintCount", "100");

                    if (speechBubbleView != null) {

                        speechBubbleView.hide(false, false);
                    }

                } else {

                    // Spiral mirrors the figural branch, including the one-time piece-count hint.
                    puzzleStyle = "spiral";
                    classicPieceCountHolder.setVisibility(View.GONE);
                    figuralPieceCountHolder.setVisibility(View.GONE);
                    spiralPieceCountHolder.setVisibility(View.VISIBLE);

                    int tryOtherStylesHintCount = SettingManager.getInstance(getContext()).getInt("tryOtherPuzzleStylesHintCount", 0);

                    Animation fadeInAnim = new AlphaAnimation(0, 1);
                    fadeInAnim.setDuration(400);
                    spiralPieceCountHolder.startAnimation(fadeInAnim);

                    if (tryOtherStylesHintCount != 100 && fromUser) {

                        fadeInAnim.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationEnd(Animation arg0) {

                                showPieceCountHint(100);
                            }

                            @Override
                            public void onAnimationRepeat(Animation arg0) {
                            }

                            @Override
                            public void onAnimationStart(Animation arg0) {
                            }
                        });
                    }

                    SettingManager.getInstance(getContext()).putValue("tryOtherPuzzleStylesHintCount", "100");

                    if (speechBubbleView != null) {

                        speechBubbleView.hide(false, false);
                    }
                }

                // Runs after puzzleStyle changes, so these calls read the selection of the newly
                // chosen style.
                updateCoinReward();
                updateStarReward();
                updateCutPreview();

                if (hasPlayablePuzzle()) {

                    showContinueButtons(fromUser);
                } else {

                    updatePlayButtons(fromUser);
                }
            }
        };

        // When no style comes from a saved game or a recommendation, the last tapped style is
        // used; an empty stored value picks classic, the first item.
        if (selectedItem.length() == 0) {

            selectedItem = SettingManager.getInstance(getContext()).getString("PuzzleStyleGroupSelectedItem", "");
        }

        selectGroupItem(styleItems, listener, selectedItem);
    }

    /**
     * Wires the spiral count group like the figural one, with medium and large spiral icons as the
     * highlight.
     */
    private void setupSpiralGroup(String selectedItem) {

        OnGroupSelectListener listener = new OnGroupSelectListener() {

            @Override
            public void onSelected(PieceGroupItem item, boolean fromUser) {

                if (fromUser) {

                    SettingManager.getInstance(getContext()).putValue("SpiralPieceCountGroupSelectedItem", item.getKey());
                    SettingManager.getInstance(getContext()).putValue("selectNumberOfPiecesHintCount", "100");
                }

                // Both buttons and rows are reset before the tapped one is turned gold.
                if (item.getView() instanceof CompositeButton) {

                    spiralCount258Button.setImageResourceAnimated(R.drawable.ic_medium_spiral_alt_white_48dp, false);
                    spiralCount522Button.setImageResourceAnimated(R.drawable.ic_large_spiral_white_48dp, false);

                    ((LinearLayout) spiralCount258Button.getParent()).setSelected(false);
                    ((LinearLayout) spiralCount522Button.getParent()).setSelected(false);

                    if (item.getView() == spiralCount258Button) {

                        spiralCount258Button.setImageResourceAnimated(R.drawable.ic_medium_spiral_alt_gold_48dp, true);
                        ((LinearLayout) spiralCount258Button.getParent()).setSelected(true);
                    }

                    if (item.getView() == spiralCount522Button) {

                        spiralCount522Button.setImageResourceAnimated(R.drawable.ic_large_spiral_gold_48dp, true);
                        ((LinearLayout) spiralCount522Button.getParent()).setSelected(true);
                    }
                }

                spiralSelected = item;
                updateCoinReward();
                updateStarReward();
                updateCutPreview();

                if (hasPlayablePuzzle()) {

                    showContinueButtons(fromUser);
                } else {

                    updatePlayButtons(fromUser);
                }
            }
        };

        if (selectedItem.length() == 0) {

            selectedItem = SettingManager.getInstance(getContext()).getString("SpiralPieceCountGroupSelectedItem", "");
        }

        selectGroupItem(spiralItems, listener, selectedItem);
    }

    /**
     * Shows at most one first-run hint. Within the first 3 uses with Start visible, the Start
     * button shimmers. Otherwise, within 10 uses once the tutorial is seen or after 5 uses, the
     * piece-count bubble shows once. Otherwise, after the first use, the image-info bubble shows
     * up to three times. Exceptions are logged and stop the hints.
     */
    private void showHints() {

        try {

            SettingManager.getInstance(getContext()).getInt(
                    "firstInstallBuildNo", AppUtility.getVersionCode(getContext()));

            // The usage counter is read from settings here; it sets the thresholds for all three
            // hint branches.
            int appUsageCount = SettingManager.getInstance(getContext()).getInt("appUsageCounter", 0);

            SettingManager.getInstance(getContext()).getInt("tryOtherPuzzleStylesHintCount", 0);

            int seePuzzleImageInfoCount = SettingManager.getInstance(getContext()).getInt("seePuzzleImageInfoHintCount", 0);

            // The shimmer branch returns, so on a third or earlier use the later hints never run.
            if (speechBubbleView != null && appUsageCount <= 3 && startNowButton.getVisibility() == View.VISIBLE) {

                startNowButton.playFrameTransition(20, 1000, 200,  ContextCompat.getColor(getContext(), R.color.colorShimmer), true, true, false);
                return;
            }

            // A zero counter is raised to 1 before the bubble shows, so each hint appears once;
            // tapping a count sets 100, which also stops it.
            if (speechBubbleView != null && appUsageCount <= 10 && (SettingManager.getInstance(getContext()).getBoolean("isGameTutorialSeen", false) || appUsageCount >= 5)) {

                int selectNumberOfPiecesCounter = SettingManager.getInstance(getContext()).getInt("selectNumberOfPiecesHintCount", 0);

                if (selectNumberOfPiecesCounter == 0) {

                    SettingManager.getInstance(getContext()).putValue("selectNumberOfPiecesHintCount", String.valueOf(selectNumberOfPiecesCounter + 1));

                    showPieceCountHint(0);
                    return;
                }
            }

            // Counts below 3 allow the info bubble; each display raises the count by one, and
            // opening the info sets 100.
            if (speechBubbleView != null && puzzleInfoButton != null && puzzleInfoButton.getVisibility() == View.VISIBLE && appUsageCount > 1 && seePuzzleImageInfoCount < 3) {

                SettingManager.getInstance(getContext()).putValue("seePuzzleImageInfoHintCount", String.valueOf(seePuzzleImageInfoCount + 1));

                speechBubbleView.showNearView(
                        R.string.see_image_info,
                        110,
                        67,
                        puzzleInfoButton,
                        8,
                        -2,
                        100L,
                        4100L,
                        true,
                        true,
                        R.drawable.speech_bubble_up_right);
            }
        } catch (Exception e) {

            AppUtility.logException(e);
        }
    }

    /**
     * Starts the fade before making the footer visible; the 400 ms fade from transparent plays as
     * soon as the view is drawn.
     */
    private void fadeInFooter() {

        Animation fadeInAnim = new AlphaAnimation(0, 1);
        fadeInAnim.setDuration(400);

        footerHolder.startAnimation(fadeInAnim);
        footerHolder.setVisibility(View.VISIBLE);
    }

    /**
     * Shows Continue and Remove in place of Start. If either button is already visible, nothing
     * happens, so repeated selections that keep a saved game do not replay the fade.
     */
    private void showContinueButtons(boolean animate) {

        if (continueGameButton.getVisibility() != View.GONE || removeGameButton.getVisibility() != View.GONE) {

            return;
        }

        // Only taps fade the buttons in; programmatic picks set the visibilities at once.
        if (animate) {

            Animation fadeInAnim = new AlphaAnimation(0, 1);
            fadeInAnim.setDuration(400);

            continueGameButton.startAnimation(fadeInAnim);
            removeGameButton.startAnimation(fadeInAnim);
        }

        continueGameButton.setVisibility(View.VISIBLE);
        removeGameButton.setVisibility(View.VISIBLE);
        startNowButton.setVisibility(View.GONE);
    }

    /**
     * Shown on thumbnail retry taps, alongside the retry itself. The confirm dialog is built on
     * demand and cleared on answer or dismiss, so each showing gets a fresh instance.
     */
    private void showDownloadErrorDialog() {

        try {

            // Only every third retry shows the dialog
            if (dialogShowCount % 3 == 0) {

                if (downloadErrorDialog == null) {

                    downloadErrorDialog = new ConfirmationDialog(getContext(), true, new ConfirmationDialog.ResponseListener() {

                        @Override
                        public void onResponse(String option) {

                            // Dismiss and clear happen together, so the next qualifying retry
                            // builds a new dialog.
                            if (downloadErrorDialog != null) {

                                downloadErrorDialog.dismiss();
                                downloadErrorDialog = null;
                            }
                        }

                        @Override
                        public void onDismissed() {

                            downloadErrorDialog = null;
                        }
                    });
                }

                // Only the OK choice is configured; the trailing -1 values leave out the other
                // options.
                downloadErrorDialog.setContent(R.string.download_error, R.drawable.ic_feedback_white_48dp,
                        R.string.image_download_error_hint, R.string.ok_with_space,
                        R.drawable.ic_check_gold_48dp, -1, -1, -1, -1);

                downloadErrorDialog.applyPositiveRecommendedStyle();
                downloadErrorDialog.show();
            }

            // The counter grows on every call, including calls that show nothing, so the modulo
            // test counts taps.
            dialogShowCount++;

        } catch (Exception e) {

            AppUtility.logException(e);
        }
    }

    /**
     * Shows the "select piece count" bubble near the count row. A zero delay shows it at once; any
     * other delay posts it. Both paths need the bubble, the row and an open dialog.
     */
    private void showPieceCountHint(final long delayMs) {

        try {

            if (speechBubbleView == null || pieceCountHolder == null || isShowing() == false) {

                return;
            }

            // Any bubble already showing is hidden first, so only one is visible.
            speechBubbleView.hide(false, false);

            if (delayMs == 0) {

                speechBubbleView.showNearView(
                        R.string.select_puzzle_piece_count,
                        135,
                        75,
                        pieceCountHolder,
                        6,
                        -3,
                        100L,
                        4000L,
                        true,
                        true,
                        R.drawable.speech_bubble_up_right);
            } else {

                // The conditions are checked again inside the runnable because the dialog may
                // close during the delay.
                uiHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        try {

                            if (speechBubbleView == null || pieceCountHolder == null || isShowing() == false) {

                                return;
                            }

                            speechBubbleView.showNearView(
                                    R.string.select_puzzle_piece_count,
                                    135,
                                    75,
                                    pieceCountHolder,
                                    6,
                                    -3,
                                    100L,
                                    4000L,
                                    true,
                                    true,
                                    R.drawable.speech_bubble_up_right);

                        } catch (Exception e) {

                            AppUtility.logException(e);
                        }

                    }
                }, delayMs);
            }
        } catch (Exception e) {

            AppUtility.logException(e);
        }
    }

    /**
     * Fades in the info button when both artist and description are non-empty, always fades in
     * zoom, and reveals the cut preview overlay. Used only for non-mystery items.
     */
    private void showInfoAndZoomButtons() {

        if (puzzleItem == null) {

            return;
        }

        if (puzzleItem.getArtist() != null && puzzleItem.getArtist().length() > 0 && puzzleItem.getDesc() != null && puzzleItem.getDesc().length() > 0) {

            Animation fadeInAnim = new AlphaAnimation(0, 1);
            fadeInAnim.setDuration(400);
            puzzleInfoButton.startAnimation(fadeInAnim);
            puzzleInfoButton.setVisibility(View.VISIBLE);

        } else {

            puzzleInfoButton.setVisibility(View.GONE);
        }

        // Zoom gets its own animation instance because the info one belongs to an inner block.
        Animation fadeInAnim = new AlphaAnimation(0, 1);
        fadeInAnim.setDuration(400);
        puzzleZoomButton.startAnimation(fadeInAnim);
        puzzleZoomButton.setVisibility(View.VISIBLE);

        cutPreviewImage.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the item's thumbnail with Glide at high priority and no disk cache. Both listener
     * callbacks return true, so Glide never places the bitmap or an error image itself;
     * showThumbnail and the error panel handle display.
     */
    private void loadPreviewImage(final StoreItem item) {

        try {

            // The cut overlay stays hidden while loading and comes back only in showThumbnail for
            // non-mystery items.
            cutPreviewImage.setVisibility(View.GONE);

            Glide
                    .with(getContext())
                    .asBitmap()
                    .load(item.getThumbnail(getContext(), true, false))
                    .priority(Priority.HIGH)
                    .listener(new RequestListener<Bitmap>() {

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {

                            // A load failure shows the same tap-to-retry panel as a failed
                            // download.
                            thumbnailLoadingHolder.setVisibility(View.INVISIBLE);
                            thumbnailErrorHolder.setVisibility(View.VISIBLE);
                            pleaseWaitLabel.stopShimmer();
                            downloadLabel.stopShimmer();

                            return true;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {

                            // The thumbnail delay defaults to 3000 ms when the setting is missing;
                            // zero or less skips the ad wait and shows the image at once.
                            long maxDelay = SettingManager.getInstance(getContext()).getLong("delayForRVBeforeThumbnail", 3000L);

                            if (maxDelay > 0) {

                                showThumbnailDelayed((Bitmap) resource, maxDelay);
                            } else {

                                showThumbnail((Bitmap) resource);
                            }

                            return true;
                        }
                    })
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .fitCenter()
                    .into(previewImage);

        } catch (Exception e) {

            AppUtility.logException(e);
        }
    }

    /**
     * Shows the current coin reward with a 400 ms fade when it is above zero, and hides the holder
     * when it drops to zero. The fade replays on every refresh, even when the number is unchanged.
     */
    private void updateCoinReward() {

        int coinReward = getCoinReward();

        if (coinReward > 0) {

            rewardCoinHolder.setVisibility(View.VISIBLE);

            Animation fadeInAnim = new AlphaAnimation(0, 1);
            fadeInAnim.setDuration(400);
            rewardCoinHolder.startAnimation(fadeInAnim);
            rewardCoinCountLabel.setText(String.valueOf(coinReward));
        } else if (rewardCoinHolder.getVisibility() == View.VISIBLE) {

            // Hides the holder only when it is visible, so a holder that is already hidden is not
            // touched.
            rewardCoinHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Same show-or-hide rule as the coin reward, using the star amount.
     */
    private void updateStarReward() {

        int starReward = getStarReward();

        if (starReward > 0) {

            rewardStarHolder.setVisibility(View.VISIBLE);

            Animation fadeInAnim = new AlphaAnimation(0, 1);
            fadeInAnim.setDuration(400);
            rewardStarHolder.startAnimation(fadeInAnim);
            rewardStarCountLabel.setText(String.valueOf(starReward));
        } else if (rewardStarHolder.getVisibility() == View.VISIBLE) {

            rewardStarHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the cut overlay to the preview drawable of the selected count item. Mystery items and
     * items with -1 (style and rotation items) leave the image unchanged.
     */
    private void updateCutPreview() {

        try {

            if (puzzleItem != null && puzzleItem.revealMystery() == false) {

                PieceGroupItem selection = getSelectedGroupItem();

                if (selection != null) {

                    int puzzleCutPreviewRes = selection.getPreviewRes();

                    if (puzzleCutPreviewRes != -1) {

                        cutPreviewImage.setImageResource(puzzleCutPreviewRes);
                    }
                }
            }

        } catch (Exception e) {

            AppUtility.logException(e);
        }
    }

    /**
     * Swaps between the wide and narrow layouts. It rebinds views, cancels any running download
     * and calls setPuzzleItem again, so the new views get the same selections and thumbnail. The
     * narrow branch also sizes the thumbnail area from the window width.
     */
    @Override
    public void onWidthModeChanged(boolean isNarrow, int modeWidthPx) {

        // A null preview means setupViews has not run yet, so there are no views to swap.
        if (previewImage == null) {

            return;
        }

        if (isNarrow == false) {

            // setupViews(false) keeps the current window size and only rebinds views and
            // recomputes the preview size from it.
            setContentLayout(R.layout.dialog_puzzle_config);
            setupViews(false);

            if (puzzleItem != null) {

                if (downloadTask != null && downloadTask.isCancelled() == false) {

                    downloadTask.cancel(true);
                }

                setPuzzleItem(puzzleItem);
            }
        } else {

            setContentLayout(R.layout.dialog_puzzle_config_narrow);
            setupViews(false);

            WindowManager.LayoutParams lp = getWindow().getAttributes();

            // In narrow mode the thumbnail area spans the window width with height from the images
            // aspect ratio. For example, a 400 px window with a ratio of 0.75 gives 300 px, and
            // the previews fill that area.
            ViewGroup.LayoutParams thumbnailSpaceLp = thumbnailSpaceHolder.getLayoutParams();
            thumbnailSpaceLp.width = lp.width;
            float ratio = getContext().getResources().getDimension(R.dimen.puzzle_images_aspect_ratio);
            thumbnailSpaceLp.height = (int) ((thumbnailSpaceLp.width) * 1.0 * ratio);
            thumbnailSpaceHolder.setLayoutParams(thumbnailSpaceLp);

            ViewGroup.LayoutParams previewImgLp = previewImage.getLayoutParams();
            previewImgLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            previewImgLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            previewImage.setLayoutParams(previewImgLp);
            cutPreviewImage.setLayoutParams(previewImgLp);

            // The running download is cancelled first, because its callbacks would touch views
            // from the replaced layout.
            if (puzzleItem != null) {

                if (downloadTask != null && downloadTask.isCancelled() == false) {

                    downloadTask.cancel(true);
                }

                setPuzzleItem(puzzleItem);
            }
        }
    }

    /**
     * Ends the same way as dismiss: the base dialog closes, the listener hears onDismiss and any
     * speech bubble is hidden.
     */
    @Override
    public void cancel() {

        super.dismiss();

        if (listener != null) {

            listener.onDismiss();
        }

        if (speechBubbleView != null) {

            speechBubbleView.hide(false, false);
        }
    }

    /**
     * Applies a puzzle to the dialog. It stores the item, preloads ads, arms the thumbnail retry
     * tap, picks the initial style, rotation and cuts from a paused game or the recommended cut,
     * shows booster state, wires the five groups and starts loading the thumbnail. A Firebase
     * performance trace times the whole call.
     */
    public void setPuzzleItem(final StoreItem item) {

        Trace trace = FirebasePerformance.startTrace("PuzzleConfigDialog->setPuzzleItem");

        // Runs before the item changes, so buttons from a previous puzzle stay hidden until the
        // new thumbnail is ready.
        hideInfoButtons();

        this.puzzleItem = item;

        preloadAds();

        // A tap only acts while the error panel is visible, and it retries with error-level
        // logging. Taps during loading or after success do nothing.
        thumbnailHolder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (thumbnailErrorHolder.getVisibility() == View.VISIBLE) {

                    showLoadingThumbnail();
                    showDownloadErrorDialog();
                    loadThumbnail(item, true);
                }
            }
        });

        // Empty strings mean "no preference from the item"; each setup method then falls back to
        // the stored user choice.
        String selectedStyle = "";
        String selectedRotation = "";
        String selectedClassicCut = "";
        String selectedFiguralCut = "";
        String selectedSpiralCut = "";

        // A paused game with progress restores its own rotation and cut. Otherwise a recommended
        // cut, if present, sets style and cut but leaves rotation to the stored choice.
        if (item.isGamePaused() == true && item.getGameProgress() > 0) {

            // String.valueOf gives "true" or "false", which matches the rotation item keys.
            selectedRotation = String.valueOf(item.isGameRotation());
            String style = findStyleOf(item.getGameCut());

            if (style.length() > 0) {

                if (style.equalsIgnoreCase("classic")) {

                    selectedStyle = "classic";
                    selectedClassicCut = item.getGameCut();

                } else if (style.equalsIgnoreCase("figural")) {

                    selectedStyle = "figural";
                    selectedFiguralCut = item.getGameCut();

                } else {

                    selectedStyle = "spiral";
                    selectedSpiralCut = item.getGameCut();
                }
            }

        } else if (item.getRecommendedCut() != null && item.getRecommendedCut().length() > 0) {

            // An unknown recommended cut leaves every selection empty, so the stored choices
            // apply.
            String style = findStyleOf(item.getRecommendedCut());

            if (style.length() > 0) {

                if (style.equalsIgnoreCase("classic")) {

                    selectedStyle = "classic";
                    selectedClassicCut = item.getRecommendedCut();

                } else if (style.equalsIgnoreCase("figural")) {

                    selectedStyle = "figural";
                    selectedFiguralCut = item.getRecommendedCut();

                } else {

                    selectedStyle = "spiral";
                    selectedSpiralCut = item.getRecommendedCut();
                }
            }
        }

        // The booster flag is read for each new item, so a booster that started or ended since the
        // last item is reflected here and in getCoinReward.
        hasRewardBooster = SettingManager.getInstance(getContext()).getBoolean("hasActiveRewardBooster", false);

        if (hasRewardBooster) {

            scoreBoosterLeftButton.setVisibility(View.VISIBLE);
            scoreBoosterLeftButton.startImageAnimation();
            scoreBoosterRightButton.setVisibility(View.VISIBLE);
            scoreBoosterRightButton.startImageAnimation();
        } else {

            scoreBoosterLeftButton.setVisibility(View.GONE);
            scoreBoosterLeftButton.stopImageAnimation();
            scoreBoosterRightButton.setVisibility(View.GONE);
            scoreBoosterRightButton.stopImageAnimation();
        }

        // Style goes first so puzzleStyle is set, and rotation second so rotationEnabled is set
        // before the count groups compute rewards. The last count group to run leaves the final
        // reward and button state.
        setupStyleGroup(selectedStyle);
        setupRotationGroup(selectedRotation);
        setupClassicGroup(selectedClassicCut);
        setupFiguralGroup(selectedFiguralCut);
        setupSpiralGroup(selectedSpiralCut);

        // The loading panel shows before the load starts, so a cached image that returns quickly
        // still replaces it correctly.
        showLoadingThumbnail();
        loadThumbnail(item, false);

        trace.stop();
    }

    /**
     * Closes the base dialog, tells the listener and hides any speech bubble, in that order.
     */
    @Override
    public void dismiss() {

        super.dismiss();

        if (listener != null) {

            listener.onDismiss();
        }

        if (speechBubbleView != null) {

            speechBubbleView.hide(false, false);
        }
    }

    /**
     * Shows nothing until a puzzle item is set. A bundle item that is missing its bundle and not
     * paused shows a 5.5-second toast on a known host instead, while a paused one still opens.
     */
    @Override
    public void show() {

        if (puzzleItem != null) {

            logEvent("puzzleConfigDialog", "show");

            if (puzzleItem.isBundleMissing()) {

                // A paused bundle game can still be resumed, so it opens even though the bundle is
                // missing.
                if (puzzleItem.isGamePaused()) {

                    super.show();

                } else if (getOwnerActivity() instanceof GameActivityBase) {

                    ((GameActivityBase) getOwnerActivity()).showToastResDuration(
                            R.string.to_play_bonus_puzzle_complete_others_first, 5500L);

                } else if (getOwnerActivity() instanceof AlternateHostActivity) {

                    ((AlternateHostActivity) getOwnerActivity()).showToastResDuration(
                            R.string.to_play_bonus_puzzle_complete_others_first, 5500L);
                } else {

                    // An owner that is neither known activity has no toast method here, so the
                    // dialog opens anyway.
                    super.show();
                }
            } else {

                super.show();
            }
        }
    }

    /**
     * One selectable option. The key is the style name for style items, "true"/"false" for
     * rotation items and the metadata asset path for count items. The four reward values and the
     * preview drawable matter only for count items.
     */
    public class PieceGroupItem {

        /**
         * The view that shows selection and takes taps; it may be a LabelView or a
         * CompositeButton.
         */
        private View view;
        private String key;
        private int coinsPlain;
        private int coinsRotating;
        private int starsPlain;
        private int starsRotating;
        private int previewRes;

        /**
         * The argument order is plain coins, plain stars, rotating coins, rotating stars, which
         * differs from the field order, so new items must follow this order.
         */
        PieceGroupItem(View view, String key, int coinsPlain, int starsPlain, int coinsRotating, int starsRotating, int previewRes) {

            this.view = view;
            this.key = key;
            this.coinsPlain = coinsPlain;
            this.starsPlain = starsPlain;
            this.coinsRotating = coinsRotating;
            this.starsRotating = starsRotating;
            this.previewRes = previewRes;
        }

        int getCoinsPlain() {

            return coinsPlain;
        }

        int getCoinsRotating() {

            return coinsRotating;
        }

        int getStarsPlain() {

            return starsPlain;
        }

        int getStarsRotating() {

            return starsRotating;
        }

        int getPreviewRes() {

            return previewRes;
        }

        String getKey() {

            return key;
        }

        View getView() {

            return view;
        }
    }

    /**
     * Receives the dialog once its layout is inflated and its views are bound; the caller then
     * sets the item and shows it.
     */
    public interface OnConfigReadyListener {

        void onReady(PuzzleConfigDialog dialog);
    }


}
