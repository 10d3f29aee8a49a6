/*
 * Lets the player set up a jigsaw puzzle before playing it, in a slide-down dialog. The player
 * picks a style from one snapping horizontal list, a piece count from that style's own list, and
 * piece rotation, and sees the coin and star rewards and any saved progress. create inflates the
 * layout for the current orientation, and layoutForOrientation sizes the window, binds views and
 * builds the four lists. The caller then passes the item to setPuzzleItem, which loads or
 * downloads the thumbnail; show restores saved choices and waits for the first layout before
 * applying them to the adapters. selectedStyle, the three per-style ConfigItem selections and
 * rotationEnabled together decide the rewards, the saved-game lookup and the Intent handed to the
 * listener when a game is started or resumed.
 */
package app.dialogs;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.base.GameActivityBase;
import app.data.PuzzleListDatabase;
import app.data.StoreItem;
import app.download.ImageDownloadTask;
import host.AlternateHostActivity;
import app.network.RemoteHttpMethods;
import app.puzzle.list.ImageEffects;
import app.util.AppUtility;
import app.util.PuzzleConfig;
import app.util.SettingManager;
import ads.AdManager;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.ConfigItem;
import tek.games.net.jigsawpuzzle.ui.components.ConfigSelectorAdapter;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.SpeechBubbleView;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.CenterScrollingLinearLayoutManager;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.CustomRecyclerView;

/**
 * Acts as its own orientation listener so a rotation rebuilds the layout, and as a global layout
 * listener so restored selections reach the adapters only after the style list has been laid out.
 */
public class PuzzleConfigDialog2 extends SlideDownDialog implements SlideDownDialog.OrientationListener, ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * Called from create once the content is inflated and laid out for the orientation; views are
	 * bound only at that point, so setPuzzleItem and show should be called from here or later.
	 */
	public interface ConfigReadyListener {
		void onReady(PuzzleConfigDialog2 dialog);
	}

	/**
	 * Shows the puzzle thumbnail; in landscape its width also sets the list widths when
	 * buildRecyclerViews gets -1.
	 */
	private ImageView previewImage;
    private RelativeLayout thumbnailHolder;
	/**
	 * Overlay for the selected cut's preview drawable; it shares previewImage's layout params and
	 * stays hidden for mystery items.
	 */
	private ImageView cutPreviewImage;
    /**
     * Portrait-only sizing container whose width follows the window and whose height follows the
     * images aspect ratio dimension.
     */
    private LinearLayout thumbnailSpaceHolder;
	private LinearLayout thumbnailErrorHolder;
	private LinearLayout thumbnailLoadingHolder;
    private RelativeLayout footerHolder;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the dialog; every
	 * delayed hint, selection and thumbnail runnable in this class goes through it.
	 */
	private final Handler handler = new Handler();

	private LabelView coinCountLabel;
	private LabelView starCountLabel;
	private LabelView pleaseWaitLabel;
	private LabelView downloadLabel;
	private CompositeButton closeButton;
	private CompositeButton startButton;
	private CompositeButton removeButton;
	private LinearLayout continueButton;
	private CompositeButton infoButton;
	private CompositeButton zoomButton;
	private CompositeButton alignmentButton;
	private LinearLayout pieceCountHolder;
	private LinearLayout styleSelectorHolder;
	private LinearLayout cutSelectorHolder;
	private LinearLayout classicCountHolder;
	private LinearLayout figuralCountHolder;
	private LinearLayout spiralCountHolder;
	private LinearLayout coinRewardHolder;
	private LinearLayout starRewardHolder;
	private AppCompatCheckBox rotationCheckBox;
	private CompositeButton boosterLeftButton;
	private CompositeButton boosterRightButton;
	private SpeechBubbleView speechBubble;
	private CustomRecyclerView stylesRecycler;
	private CustomRecyclerView classicCutsRecycler;
	private CustomRecyclerView figuralCutsRecycler;
	private CustomRecyclerView spiralCutsRecycler;

    /**
     * Together with progressImage this shows either a saved game's percentage or a plain icon, as
     * chosen in updateProgress.
     */
    private ArcProgress progressIndicator;
    private AppCompatImageView progressImage;

    /**
     * Created on the first zoom tap and reused afterwards.
     */
    private ImageViewerDialog detailDialog;

	/**
	 * Set by setPuzzleItem; most methods check it for null and do nothing without it.
	 */
	private StoreItem puzzleItem;
	/**
	 * Receives the launch Intent from launchPuzzle and an onDismiss call from every cancel or
	 * dismiss.
	 */
	private PuzzleDialogHost.ActionListener launchListener;

	/**
	 * The four adapters are replaced each time the lists are built, but the build methods copy
	 * items from the previous adapter so item state survives a rebuild.
	 */
	private ConfigSelectorAdapter styleAdapter;
	private ConfigSelectorAdapter classicCutAdapter;
	private ConfigSelectorAdapter figuralCutAdapter;
	private ConfigSelectorAdapter spiralCutAdapter;

	/**
	 * Selection state shared by rewards, saved-game lookup and launch; these defaults match the
	 * reset at the top of restoreSelectionsFor.
	 */
	private boolean rotationEnabled = false;
	/**
	 * Must be "classic", "figural" or "spiral" (case-insensitive) for getSelectedOption to return
	 * anything; set from the style key in onStyleChanged.
	 */
	private String selectedStyle = "classic";
	/**
	 * Each style keeps its own piece-count selection, so switching styles back and forth returns
	 * to the count chosen earlier for that style.
	 */
	private ConfigItem classicSelection = null;
	private ConfigItem figuralSelection = null;
	private ConfigItem spiralSelection = null;

	/**
	 * Read from settings in setPuzzleItem; when true getCoinReward doubles the coin reward.
	 */
	private boolean hasBooster = false;
	/**
	 * Reset before a rewarded video is shown and set by its watched callback; the close callback
	 * launches the game only when it is true.
	 */
	private boolean rewardWatched = false;
	/**
	 * Cached result of canShowVideoAd, refreshed whenever updateRewardButton runs; used to decide
	 * about ads at launch and while showing the thumbnail.
	 */
	private boolean videoAdReady = false;

    /**
     * Starts at 1 and is checked before it is incremented, so the error dialog appears on the
     * third, sixth, ninth retry tap and so on (checks 1, 2, 3 → dialog on 3).
     */
    private int errorCount = 1;

    private AlignmentDialog alignmentDialog;
	private ConfirmationDialog deleteDialog;
    private ConfirmationDialog downloadErrorDialog;

    /**
     * The download in flight for a puzzle with no local image; cancelled before a new download
     * starts and on orientation change.
     */
    private ImageDownloadTask thumbnailTask;

	/**
	 * Private so callers go through create, which inflates content and lays it out before handing
	 * the dialog over.
	 */
	private PuzzleConfigDialog2(Context context, PuzzleDialogHost.ActionListener listener, boolean allowImmersiveMode) {
		super(context, 250L,allowImmersiveMode,true,false, false);
		// Orientation changes then come back through onOrientationChanged, which swaps the layout
		// and reloads the item.
		super.setOrientationListener(this);
		this.launchListener = listener;
	}

	/**
	 * Runs only when at least one cut selection was restored. It marks the style item without
	 * counting a user click, then on the next frame centers it and runs onStyleChanged with
	 * realUserClick false, so no click is tracked and the classic list animates into place.
	 */
	private void scrollToSelectedStyle() {
		if((spiralSelection != null || figuralSelection != null || classicSelection != null)
			&& stylesRecycler != null) {
			if(styleAdapter == null) {
				return;
			}
			final int position = styleAdapter.indexOfKey(selectedStyle);
			// A saved style key missing from the adapter gives -1 and leaves the style list
			// untouched.
			if(position != -1) {
				styleAdapter.selectItem(position,false,null);
				// Posting to the list waits for it to process the new selection before centering
				// and reacting.
				stylesRecycler.post(new Runnable() {
					@Override
					public void run() {
						stylesRecycler.centerOnPosition(position);
						onStyleChanged(styleAdapter.getSelectedItem(), false);
					}
				});
			}
		}
	}

	/**
	 * Marks the spiral adapter item whose key matches spiralSelection without counting a user
	 * click; it returns quietly when the selection, list or adapter is missing or the key is not
	 * found.
	 */
	private void selectSavedSpiralCut() {
		if(spiralSelection == null) {
			return;
		}
		String key = spiralSelection.getKey();
		if(spiralCutsRecycler == null) {
			return;
		}
		if(spiralCutAdapter == null) {
			return;
		}
		int index = spiralCutAdapter.indexOfKey(key);
		if(index == -1) {
			return;
		}
		spiralCutAdapter.selectItem(index,false,null);
	}

	/**
	 * Each event is written to the info log and sent as an analytics event carrying a single
	 * "action" string.
	 */
	private void logTrackedEvent(String eventName, String action) {
		AppUtility.logInfo("PuzzleConfigDialog_ND", eventName + " -> " + action);
		Bundle bundle = new Bundle();
		bundle.putString("action", action);
		AppUtility.logAnalyticsEvent(getContext(), eventName, bundle);
	}

	/**
	 * The start-button shimmer is independent, but at most one speech bubble is shown per call, in
	 * priority order: piece count, then remove progress, then image info. Each bubble's
	 * shown-count is stored before showing; other code writes 100 into these counters so their
	 * thresholds are never met again. Any exception, such as from a view that is not bound, is
	 * only logged.
	 */
	private void showHints() {
		try {
            int usageCountForTooltips = SettingManager.getInstance(getContext()).getInt("appUsageCounter", 0);
            int seePuzzleImageHint = SettingManager.getInstance(getContext()).getInt("seePuzzleImageInfoHintCount", 0);
			int removePuzzleHint = SettingManager.getInstance(getContext()).getInt("seePuzzleRemoveHintCount", 0);
			// The shimmer plays only during the first two app uses (counter 0, 1 or 2) and only
			// while a new game can be started.
			if (speechBubble != null && usageCountForTooltips <= 2
				&& startButton.getVisibility() == View.VISIBLE) {
				startButton.playFrameTransition(5, 1500, 250,
					ContextCompat.getColor(getContext(),
						tek.games.net.jigsawpuzzle.R.color.colorShimmer), true, true, true);
			}
            // During the first five uses, the piece-count bubble takes priority and ends the
            // method after at most two showings.
            if (speechBubble != null && usageCountForTooltips <= 5) {
                int hintCount = SettingManager.getInstance(getContext()).getInt("selectNumberOfPiecesHintCount", 0);
				if (hintCount < 2) {
					// The counter is stored as a string and incremented before the delayed bubble
					// appears, so it counts even if the dialog closes before the 200 ms delay
					// ends.
					SettingManager.getInstance(getContext()).putValue("selectNumberOfPiecesHintCount", String.valueOf(hintCount + 1));
					showPieceCountHint(200L);
					return;
				}
			}
			// The remove bubble is shown at most once, only while a saved game is present (remove
			// button visible) and only before the tenth use.
			if (speechBubble != null && removeButton != null
				&& removeButton.getVisibility() == View.VISIBLE && usageCountForTooltips < 10
				&& removePuzzleHint < 1) {
				SettingManager.getInstance(getContext()).putValue("seePuzzleRemoveHintCount", String.valueOf(removePuzzleHint + 1));
                speechBubble.showNearView(tek.games.net.jigsawpuzzle.R.string.remove_progress_info,
					135, 80, removeButton, 6, -2, 250L, 4000L, true, true,
					tek.games.net.jigsawpuzzle.R.drawable.speech_bubble_left);
				return;
			}
			// The info bubble appears up to twice, from the second use on, and only when the info
			// button is visible, which needs both artist and description.
			if (speechBubble != null && infoButton != null
				&& infoButton.getVisibility() == View.VISIBLE
				&& usageCountForTooltips > 1 && seePuzzleImageHint < 2) {
				SettingManager.getInstance(getContext()).putValue("seePuzzleImageInfoHintCount", String.valueOf(seePuzzleImageHint + 1));
                speechBubble.showNearView(tek.games.net.jigsawpuzzle.R.string.see_image_info,
					130, 75, infoButton, 6, -2, 100L, 4100L, true, true,
						tek.games.net.jigsawpuzzle.R.drawable.speech_bubble_up_right);
			}
		} catch (Exception ex) {
			AppUtility.logException(ex);
		}
	}

	/**
	 * Resumes the saved game for the current cut and rotation. It gathers the same launch data as
	 * startPuzzle but passes fromHistory true and leaves the mystery usage counters alone.
	 */
	private void continuePuzzle() {

		trackEvent(25L, "button_click");

		// A null result means the current style has no selected cut; the dialog then just closes.
		SelectionInfo selectionInfo = this.getSelectionInfo();

		if(selectionInfo != null && this.puzzleItem != null) {

			boolean isRotationEnabled = this.rotationEnabled;
			String puzzleCut = selectionInfo.getName();
			String puzzleUuid = this.puzzleItem.getUuid();
			String puzzleImage = this.puzzleItem.getLocalImage(getContext(), true);
			int coinAward = this.getCoinReward();
			int starAward = this.getStarReward();

			// Both the cut key and the local image path must be non-empty; otherwise the dialog
			// closes and the values are logged.
			if(puzzleCut.length() > 0 && puzzleImage.length() > 0) {

				if (this.launchListener != null) {

					// The data tag is logged with a "continue_" prefix so resumed games can be
					// told apart from "start_" ones.
					logTrackedEvent("puzzle_start_tag", "continue_" + puzzleItem.getDataTagOrDefault());
					if(this.puzzleItem.isSubscription()) {
						logTrackedEvent("subItem_start_tag", "continue_" + puzzleItem.getDataTagOrDefault());
					}
					launchPuzzle(puzzleItem, true, isRotationEnabled, puzzleCut, puzzleImage, puzzleUuid, coinAward,starAward);
				} else {
					dismiss();
				}
			}
			else {
				dismiss();
				AppUtility.logDebug("PuzzleConfigDialog_ND", "btnStartNowOnClick " + puzzleCut + ", " + puzzleImage);
			}
		}
		else {
			dismiss();
			AppUtility.logDebug("PuzzleConfigDialog_ND","btnStartNowOnClick unexpected result");
		}
	}

    /**
     * Fades the footer from alpha 0 to 1 over 400 ms while making it visible.
     */
    private void fadeInFooter() {
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(400);
        footerHolder.startAnimation(fadeIn);
        footerHolder.setVisibility(View.VISIBLE);
    }

	/**
	 * Builds the inventory alignment dialog once and reuses it. Each call reconfigures it so the
	 * stored choice shows a gold icon and the recommended style. "Negative" maps to left-handed,
	 * "Neutral" to the bottom tray, and any other response to right-handed; the choice is written
	 * to showLeftHandedView and showTrayBottomView.
	 */
	private void showAlignmentDialog() {

		if (this.puzzleItem != null) {

			if(this.alignmentDialog == null) {
				this.alignmentDialog = new AlignmentDialog(getContext(), true,
					new AlignmentDialog.ResponseListener() {

						@Override
						public void onResponse(String which, boolean showExtraSpace, boolean enableExtraSpace) {
							// Guards against a response arriving once the field no longer holds
							// the dialog.
							if (alignmentDialog != null) {

								boolean negativeClick = which.equalsIgnoreCase("Negative");
								boolean positiveClick = false;
								boolean neutralClick = false;

								// Only one of the three outcomes is true afterwards; for example
								// "Positive" leaves negativeClick and neutralClick false and sets
								// positiveClick.
								if(negativeClick) {
									positiveClick = false;
								} else if(which.equalsIgnoreCase("Neutral")) {
									positiveClick = false;
									neutralClick = true;
								}
								else {
									positiveClick = true;
								}
								// The alignment button icon changes right away to match the chosen
								// layout.
								if(neutralClick) {
									alignmentButton.setImageResourceAnimated(
										tek.games.net.jigsawpuzzle.R.drawable.ic_flip_bottom_white_48dp, true);
									AppUtility.logInfo("PuzzleConfigDialog_ND","inventory_alignment -> bottom_view");
								}
								else if(positiveClick) {
									alignmentButton.setImageResourceAnimated(
										tek.games.net.jigsawpuzzle.R.drawable.ic_flip_right_white_48dp, true);
									AppUtility.logInfo("PuzzleConfigDialog_ND","inventory_alignment -> right_handed");
								}
								else {
									alignmentButton.setImageResourceAnimated(
										tek.games.net.jigsawpuzzle.R.drawable.ic_flip_white_48dp, true);
									AppUtility.logInfo("PuzzleConfigDialog_ND","inventory_alignment -> left_handed");
								}
								// A bottom choice clears left-handed mode; a side choice clears
								// the bottom tray, so at most one of the two layout flags is
								// "true".
								if(neutralClick) {
									logTrackedEvent("inventory_alignment_config","bottom_view");
									SettingManager.getInstance(getContext()).putValue("showLeftHandedView", "false");
									SettingManager.getInstance(getContext()).putValue("showTrayBottomView", "true");
								}
								else {
									logTrackedEvent("inventory_alignment_config", positiveClick ? "right_handed" : "left_handed");
									// Stores !positiveClick, so right-handed writes "false" and
									// left-handed writes "true".
									SettingManager.getInstance(getContext()).putValue("showLeftHandedView", String.valueOf(!positiveClick));
									SettingManager.getInstance(getContext()).putValue("showTrayBottomView", "false");
								}

								// The extra board space setting is written only when the dialog
								// actually offered that option.
								if(showExtraSpace) {
									SettingManager.getInstance(getContext()).putValue("enableExtraPuzzleBoardSpace",
										String.valueOf(enableExtraSpace));
								}

								alignmentDialog.dismiss();
							}
						}
						@Override
						public void onDismissed() {

						}
					});
			}

			// The bottom option is offered only on devices where isTabletWithNewPlay is true;
			// otherwise -1 is passed in place of its label and icon.
			boolean showBottomView = AppUtility.isTabletWithNewPlay(getContext());

			alignmentDialog.configure(
				tek.games.net.jigsawpuzzle.R.string.inventory_alignment,
				tek.games.net.jigsawpuzzle.R.drawable.ic_help_outline_white_48dp,
				tek.games.net.jigsawpuzzle.R.string.where_would_you_like_to_have_the_inventory,
				tek.games.net.jigsawpuzzle.R.string.right, tek.games.net.jigsawpuzzle.R.drawable.ic_flip_right_white_48dp,
				tek.games.net.jigsawpuzzle.R.string.left, tek.games.net.jigsawpuzzle.R.drawable.ic_flip_white_48dp,
				(showBottomView ? tek.games.net.jigsawpuzzle.R.string.bottom : -1),
				(showBottomView ? tek.games.net.jigsawpuzzle.R.drawable.ic_flip_bottom_white_48dp : -1)
			);

            boolean showTrayBottomView = SettingManager.getInstance(getContext()).getBoolean("showTrayBottomView", false);
			boolean showLeftHandedView = SettingManager.getInstance(getContext()).getBoolean("showLeftHandedView", false);
			
			// A stored bottom preference counts only where the bottom option exists; otherwise a
			// stored left-handed flag wins, and right-handed is highlighted as the default.
			if(showTrayBottomView && showBottomView) {
				alignmentDialog.setNegativeButtonLabels(tek.games.net.jigsawpuzzle.R.drawable.ic_flip_white_48dp,tek.games.net.jigsawpuzzle.R.string.left);
				alignmentDialog.setPositiveButtonLabels(tek.games.net.jigsawpuzzle.R.drawable.ic_flip_right_white_48dp,tek.games.net.jigsawpuzzle.R.string.right);
				alignmentDialog.setNeutralButtonLabels(tek.games.net.jigsawpuzzle.R.drawable.ic_flip_bottom_gold_48dp,tek.games.net.jigsawpuzzle.R.string.bottom);
				alignmentDialog.setNegativeButtonsPlain();
				alignmentDialog.setPositiveButtonsPlain();
				alignmentDialog.setNeutralButtonsRecommended();
			}
			else if(showLeftHandedView) {
				alignmentDialog.setNegativeButtonLabels(tek.games.net.jigsawpuzzle.R.drawable.ic_flip_gold_48dp,tek.games.net.jigsawpuzzle.R.string.left);
				alignmentDialog.setPositiveButtonLabels(tek.games.net.jigsawpuzzle.R.drawable.ic_flip_right_white_48dp,tek.games.net.jigsawpuzzle.R.string.right);
				alignmentDialog.setNeutralButtonLabels(tek.games.net.jigsawpuzzle.R.drawable.ic_flip_bottom_white_48dp,tek.games.net.jigsawpuzzle.R.string.bottom);
				alignmentDialog.setNegativeButtonsRecommended();
				alignmentDialog.setPositiveButtonsPlain();
				alignmentDialog.setNeutralButtonsPlain();
			}
			else {
				alignmentDialog.setNegativeButtonLabels(tek.games.net.jigsawpuzzle.R.drawable.ic_flip_white_48dp, tek.games.net.jigsawpuzzle.R.string.left);
				alignmentDialog.setPositiveButtonLabels(tek.games.net.jigsawpuzzle.R.drawable.ic_flip_right_gold_48dp, tek.games.net.jigsawpuzzle.R.string.right);
				alignmentDialog.setNeutralButtonLabels(tek.games.net.jigsawpuzzle.R.drawable.ic_flip_bottom_white_48dp, tek.games.net.jigsawpuzzle.R.string.bottom);
				alignmentDialog.setPositiveButtonsRecommended();
				alignmentDialog.setNegativeButtonsPlain();
				alignmentDialog.setNeutralButtonsPlain();
			}

			// The extra-space option appears only when allowExtraPuzzleBoardSpace is set, preset
			// to the stored enableExtraPuzzleBoardSpace value.
			if(SettingManager.getInstance(getContext()).getBoolean("allowExtraPuzzleBoardSpace",false)) {
				boolean extraSpace = SettingManager.getInstance(getContext()).getBoolean("enableExtraPuzzleBoardSpace", false);
				alignmentDialog.showExtraSpace(extraSpace);
			} else {
			 alignmentDialog.hideExtraSpace();
			}

			alignmentDialog.setDefaultOrder(false);
			alignmentDialog.show();
		}
	}

	/**
	 * Called when a saved game exists for the current choices. A positive progress shows the arc
	 * with that value; 0 shows the plain icon instead. The start button is swapped for the
	 * continue and remove buttons only when both are hidden, and the swap fades in only for real
	 * user clicks.
	 */
	private void updateProgress(boolean realUserClick, int progress) {

	    if(progress > 0) {
            progressImage.setVisibility(View.GONE);
            progressIndicator.setVisibility(View.VISIBLE);
            progressIndicator.setProgress(progress);
        } else {
            progressIndicator.setVisibility(View.GONE);
            progressImage.setVisibility(View.VISIBLE);
        }

		// When continue and remove are already visible, only the progress view is updated, so
		// repeated calls do not replay the fade.
		if(continueButton.getVisibility() == View.GONE && removeButton.getVisibility() == View.GONE) {
			if (realUserClick) {
				Animation fadeIn = new AlphaAnimation(0, 1);
				fadeIn.setDuration(400);
				continueButton.startAnimation(fadeIn);
				removeButton.startAnimation(fadeIn);
			}
			continueButton.setVisibility(View.VISIBLE);
			removeButton.setVisibility(View.VISIBLE);
			startButton.setVisibility(View.GONE);
		}
	}

    /**
     * Needs both artist and description; the text goes to whichever message method the owner
     * activity type offers, and any other owner hides the info button. Writing 100 to
     * seePuzzleImageInfoHintCount stops the info bubble, which shows only below 2.
     */
    private void showPuzzleInfo() {

        if (this.puzzleItem != null) {

            StoreItem item = this.puzzleItem;

            if (item.getArtist() != null && item.getArtist().length() > 0
                    && item.getDesc() != null && item.getDesc().length() > 0) {

                infoButton.setVisibility(View.VISIBLE);

                if(getOwnerActivity() instanceof GameActivityBase) {
                    SettingManager.getInstance(getContext()).putValue("seePuzzleImageInfoHintCount",String.valueOf(100));
                    if(speechBubble != null) {
                        speechBubble.hide(false, false);
                    }
                    trackEvent(25L, "button_click");
					// The AI note is passed only when getGenAI() returns 1; otherwise an empty
					// string goes in its place.
					String ownerDetails = getContext().getResources().getString(tek.games.net.jigsawpuzzle.R.string.made_enhanced_by_ai);
					((GameActivityBase) getOwnerActivity()).showMessage(
						"Image information: \r\n\r\n" + item.getDesc()
							+ "\r\n\r\nBy: " + item.getArtist(),
							item.getGenAI() == 1 ? ownerDetails : "", null);
                }
                else if(getOwnerActivity() instanceof AlternateHostActivity) {
                    SettingManager.getInstance(getContext()).putValue("seePuzzleImageInfoHintCount",String.valueOf(100));
                    if(speechBubble != null) {
                        speechBubble.hide(false, false);
                    }
                    trackEvent(25L, "button_click");
					String ownerDetails = getContext().getResources().getString(tek.games.net.jigsawpuzzle.R.string.made_enhanced_by_ai);
					((AlternateHostActivity) getOwnerActivity()).showMessageDialog(
						"Image information: \r\n\r\n" + item.getDesc()
							+ "\r\n\r\nBy: " + item.getArtist(),
							item.getGenAI() == 1 ? ownerDetails : "", null);
                }
				else {
                    infoButton.setVisibility(View.GONE);
                }
            }
            else {
                infoButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Counts every retry tap but shows the dialog only on every third one (see errorCount);
     * exceptions while building or showing it are only logged.
     */
    private void showDownloadError() {

        try {
			if (errorCount % 3 == 0 ) {
				if (downloadErrorDialog == null) {
					downloadErrorDialog = new ConfirmationDialog(getContext(), true,
						new ConfirmationDialog.ResponseListener() {
							@Override
							public void onResponse(String which) {
								// Clearing the field after dismissing makes the next third failure
								// build a fresh dialog.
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

				// The -1 values fill the content slots of the second and third buttons.
				downloadErrorDialog.setContent(tek.games.net.jigsawpuzzle.R.string.download_error,
					tek.games.net.jigsawpuzzle.R.drawable.ic_feedback_white_48dp, tek.games.net.jigsawpuzzle.R.string.image_download_error_hint,
					tek.games.net.jigsawpuzzle.R.string.ok_with_space, tek.games.net.jigsawpuzzle.R.drawable.ic_check_gold_48dp, -1, -1, -1, -1);

				downloadErrorDialog.applyPositiveRecommendedStyle();
				downloadErrorDialog.show();
			}
			errorCount++;
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Opens the full image viewer for the current item; nothing happens when no item is set.
     */
    private void showPuzzleZoom() {

        if (this.puzzleItem != null) {
            if(detailDialog == null) {
                detailDialog = new ImageViewerDialog(getContext(), null);
            }
            this.detailDialog.setPuzzleItem(puzzleItem);
            this.detailDialog.show();
        }
    }

	/**
	 * Hides any current bubble first. A zero delay shows the piece-count bubble at once; otherwise
	 * it is posted and all conditions are checked again when it runs, since the dialog may have
	 * closed in the meantime.
	 */
	private void showPieceCountHint(long delay) {

		try {
			if (speechBubble != null && pieceCountHolder != null && isShowing()) {

				speechBubble.hide(false, false);
				if (delay == 0) {
					speechBubble.showNearView(tek.games.net.jigsawpuzzle.R.string.select_puzzle_piece_count,
						150, 85, pieceCountHolder, 6, -3, 100L, 4500L, true, true,
						tek.games.net.jigsawpuzzle.R.drawable.speech_bubble_up_right);
				}
				else {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								if (speechBubble != null && pieceCountHolder != null && isShowing()) {
									speechBubble.showNearView(tek.games.net.jigsawpuzzle.R.string.select_puzzle_piece_count,
										150, 85, pieceCountHolder, 6, -3, 100L, 4500L, true, true,
										tek.games.net.jigsawpuzzle.R.drawable.speech_bubble_up_right);
								}
							} catch (Exception ex) {
								AppUtility.logException(ex);
							}
						}
					}, delay);
				}
			}
		} catch (Exception ex) {
			AppUtility.logException(ex);
		}
	}


    /**
     * Writing 100 to seePuzzleRemoveHintCount stops the remove bubble, which shows only below 1.
     * The dialog is built once; "Positive" deletes the saved game for the current cut and rotation
     * and then brings the start button back with a fade.
     */
    private void confirmRemoveGame() {

        SettingManager.getInstance(getContext()).putValue("seePuzzleRemoveHintCount", String.valueOf(100));

        if(deleteDialog == null) {
            deleteDialog = new ConfirmationDialog(getContext(), true,
                    new ConfirmationDialog.ResponseListener() {
						@Override
						public void onDismissed() {

						}
						@Override
						public void onResponse(String which) {
                            if(deleteDialog != null) {
                                boolean deleteClick = which.equalsIgnoreCase("Positive");
                                if(deleteClick) {
                                    deleteSavedGame();
                                    updateRewardButton(true);
                                }
                                deleteDialog.dismiss();
                            }
                        }
                    });
        }

        deleteDialog.setContent(tek.games.net.jigsawpuzzle.R.string.delete_confirm,
                tek.games.net.jigsawpuzzle.R.drawable.ic_delete_forever_white_48dp,
                tek.games.net.jigsawpuzzle.R.string.agree_to_delete_game_history,
                tek.games.net.jigsawpuzzle.R.string.yes_sure, tek.games.net.jigsawpuzzle.R.drawable.ic_check_gold_48dp,
                tek.games.net.jigsawpuzzle.R.string.cancel, tek.games.net.jigsawpuzzle.R.drawable.ic_clear_white_48dp,
                -1, -1);
        deleteDialog.show();
    }

    /**
     * The info button fades in only when artist and description are both present; zoom and the cut
     * preview are shown for any non-null item.
     */
    private void showInfoAndZoomButtons() {

        if(this.puzzleItem != null) {
            StoreItem item = this.puzzleItem;
            if (item.getArtist() != null && item.getArtist().length() > 0
                    && item.getDesc() != null && item.getDesc().length() > 0) {
                Animation fadeIn = new AlphaAnimation(0, 1);
                fadeIn.setDuration(400);
                infoButton.startAnimation(fadeIn);
                infoButton.setVisibility(View.VISIBLE);
            } else {
                infoButton.setVisibility(View.GONE);
            }

            Animation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(400);
            zoomButton.startAnimation(fadeIn);

            zoomButton.setVisibility(View.VISIBLE);
            cutPreviewImage.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Starts a new game for the current choices. Mystery items increment mysteryPuzzleUsageCounter
     * and others nonMysteryPuzzleUsageCounter before launch; a missing selection, empty cut or
     * empty image just closes the dialog.
     */
    private void startPuzzle() {

		trackEvent(25L, "button_click");

        SelectionInfo selectionInfo = this.getSelectionInfo();

        if(selectionInfo != null && this.puzzleItem != null) {

            boolean isRotationEnabled = this.rotationEnabled;
            String puzzleCut = selectionInfo.getName();
            String puzzleUuid = this.puzzleItem.getUuid();
            String puzzleImage = this.puzzleItem.getLocalImage(getContext(), true);
            int coinAward = this.getCoinReward();
            int starAward = this.getStarReward();

            if(puzzleCut.length() > 0 && puzzleImage.length() > 0) {
                if (this.launchListener != null) {
                    // Counters are read as ints and written back as strings, so 4 becomes "5".
                    if (this.puzzleItem.revealMystery()) {
                        int mysteryUsageCounter = SettingManager.getInstance(getContext()).getInt("mysteryPuzzleUsageCounter", 0);
                        SettingManager.getInstance(getContext()).putValue("mysteryPuzzleUsageCounter", String.valueOf(mysteryUsageCounter + 1));
                    } else {
                        int nonMysteryUsageCounter = SettingManager.getInstance(getContext()).getInt("nonMysteryPuzzleUsageCounter", 0);
                        SettingManager.getInstance(getContext()).putValue("nonMysteryPuzzleUsageCounter", String.valueOf(nonMysteryUsageCounter + 1));
                    }

                   logTrackedEvent("puzzle_start_tag", "start_" + puzzleItem.getDataTagOrDefault());
					if (this.puzzleItem.isSubscription()) {
						logTrackedEvent("subItem_start_tag", "start_" + puzzleItem.getDataTagOrDefault());
					}

                    launchPuzzle(puzzleItem, false, isRotationEnabled, puzzleCut, puzzleImage,  puzzleUuid, coinAward,starAward);

                } else {
                    dismiss();
                }
            } else {
                dismiss();
                AppUtility.logDebug("PuzzleConfigDialog_ND","btnStartNowOnClick " + puzzleCut + ", " + puzzleImage);
            }
        } else {
            dismiss();
            AppUtility.logDebug("PuzzleConfigDialog_ND","btnStartNowOnClick unexpected result");
        }
    }

	/**
	 * Glide loads the item's thumbnail as a bitmap with high priority and no disk cache. Both
	 * listener callbacks return true, so Glide does not place the bitmap into previewImage itself;
	 * showThumbnail or showThumbnailDelayed does that. A failure shows the error panel, which the
	 * thumbnail holder's click listener uses to offer a retry.
	 */
	private void loadPreviewImage(StoreItem puzzleItem) {

		try {

		    // The cut preview stays hidden until showThumbnail decides whether the item needs it.
		    cutPreviewImage.setVisibility(View.GONE);

            com.bumptech.glide.Glide
                    .with(getContext())
                    .asBitmap()
                    .load(puzzleItem.getThumbnail(getContext(), true, false))
                    .priority(com.bumptech.glide.Priority.HIGH)
                    .listener(new com.bumptech.glide.request.RequestListener<Bitmap>() {
						@Override
						public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target target, boolean isFirstResource) {
							return handleFailure(e, (String) model, target, isFirstResource);
						}
						@Override
						public boolean onResourceReady(Bitmap bitmap, Object model, com.bumptech.glide.request.target.Target target, com.bumptech.glide.load.DataSource dataSource,
                                                       boolean isFirstResource) {
							// Whether the bitmap came from the memory cache is worked out here but
							// plays no part in the delay decision.
							return handleReady((Bitmap) bitmap, (String) model, target, dataSource == com.bumptech.glide.load.DataSource.MEMORY_CACHE, isFirstResource);
						}

						public boolean handleFailure(Exception e, String model, com.bumptech.glide.request.target.Target target, boolean isFirstResource) {
							thumbnailLoadingHolder.setVisibility(View.INVISIBLE);
							thumbnailErrorHolder.setVisibility(View.VISIBLE);
							pleaseWaitLabel.stopShimmer();
							downloadLabel.stopShimmer();
							return true;
                        }

                        public boolean handleReady(Bitmap bitmap, String model, com.bumptech.glide.request.target.Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // Defaults to 3000 ms; a stored value of 0 or less skips the ad-aware
                            // path and shows the thumbnail at once.
                            long delayBeforeThumbnail = SettingManager.getInstance(getContext()).getLong("delayForRVBeforeThumbnail", 3000L);
                            if(delayBeforeThumbnail > 0) {
                                showThumbnailDelayed(bitmap, delayBeforeThumbnail);
                            } else {
                                showThumbnail(bitmap);
                            }
                            return true;
                        }
					})
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                    .fitCenter()
                    .into(previewImage);
		}
		catch (Exception ex) {
			AppUtility.logException(ex);
		}
	}

	/**
	 * A positive star reward is written to the label and fades in, on every update even if already
	 * visible; zero hides the holder.
	 */
	private void updateStarReward() {

		int starReward = this.getStarReward();
		if(starReward > 0) {

            starRewardHolder.setVisibility(View.VISIBLE);
            Animation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(400);
            starRewardHolder.startAnimation(fadeIn);
			starCountLabel.setText(String.valueOf(starReward));
		}
		else {
			if(starRewardHolder.getVisibility() == View.VISIBLE) {
				starRewardHolder.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Same rule as stars, using getCoinReward, which already includes the mystery bonus and
	 * booster doubling.
	 */
	private void updateCoinReward() {

        int coinReward = this.getCoinReward();
        if(coinReward > 0) {
            coinRewardHolder.setVisibility(View.VISIBLE);
            Animation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(400);
            coinRewardHolder.startAnimation(fadeIn);
            coinCountLabel.setText(String.valueOf(coinReward));
        }
        else {
            if(coinRewardHolder.getVisibility() == View.VISIBLE) {
                coinRewardHolder.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Mystery items keep their cut overlay as it is; otherwise the drawable of the current
     * selection is applied unless it is -1.
     */
    private void updatePreviewCutImage() {
        try {
            if (puzzleItem != null && !puzzleItem.revealMystery()) {
                SelectionInfo selectionInfo = this.getSelectionInfo();
                if (selectionInfo != null) {
                    int imageRes = selectionInfo.getImageRes();
                    if (imageRes != -1) {
                        cutPreviewImage.setImageResource(imageRes);
                    }
                }
            }
        }
        catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Public entry point. The layout is chosen from the current orientation, with the landscape
     * layout for landscape and the narrow one otherwise. inflateContent reports back through a
     * callback, and only then are views bound and lists built. Layout and binding happen only when
     * readyListener is non-null.
     */
    public static void create(Context context, PuzzleDialogHost.ActionListener listener, boolean allowImmersiveMode,
                              final ConfigReadyListener readyListener) {
        boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int layoutId = isLandscape ? tek.games.net.jigsawpuzzle.R.layout.dialog_puzzle_config_nd
                : tek.games.net.jigsawpuzzle.R.layout.dialog_puzzle_config_narrow_nd;
        final PuzzleConfigDialog2 dialog = new PuzzleConfigDialog2(context, listener, allowImmersiveMode);
        final boolean landscape = isLandscape;
        dialog.inflateContent(layoutId, new ValueCallback() {
            @Override
            public void onValue(Object value) {
                if (readyListener != null) {
                    dialog.layoutForOrientation(landscape);
                    readyListener.onReady(dialog);
                }
            }
        });
    }

	/**
	 * A width of -1 means landscape, where the lists are sized from the preview image: a 400 px
	 * preview gives 600 px. The style list uses that width, and the cut lists use the narrower
	 * width from computeCutsWidth.
	 */
	private void buildRecyclerViews(int parentWidth) {

		if(parentWidth == -1) {
            parentWidth = (int)Math.round(previewImage.getLayoutParams().width * 1.5);
        }

        AppUtility.logInfo("PuzzleConfigDialog_ND", "buildAllRecyclerViews recyclerViewWidth: " + parentWidth);

		buildStyleRecycler(parentWidth);
		parentWidth = this.computeCutsWidth(parentWidth);

        buildClassicCuts(parentWidth);
		buildFiguralCuts(parentWidth);
        buildSpiralCuts(parentWidth);

		// Listening for the next layout lets applySelectionsDelayed run once the rebuilt lists
		// have real sizes.
		this.registerLayoutListener();
	}

	/**
	 * The first build creates seven classic grid options from 35 to 660 pieces; later builds copy
	 * the previous adapter's items. Each item takes four values from PuzzleConfig.getGridParams
	 * for its grid key, indexes 0 to 3. The new adapter is wired to a snap helper and a centering
	 * layout manager, and a scroll listener selects whichever item snaps to the center.
	 */
	private void buildClassicCuts(int translatedWidthPx){

	    try {

            List<ConfigItem> items = new ArrayList<>();
            if (classicCutAdapter == null) {
                items.add(new ConfigItem("assets/metaData/7x5.json", 2,
                    tek.games.net.jigsawpuzzle.R.string.puzzle_piece_count_35,
                    tek.games.net.jigsawpuzzle.R.drawable.ic_none_rotating_piece_white_48dp,
                    tek.games.net.jigsawpuzzle.R.drawable.ic_none_rotating_piece_gold_48dp,
                    28, 1,
                    PuzzleConfig.getGridParams(getContext(), "7x5")[0], PuzzleConfig.getGridParams(getContext(), "7x5")[1],
                    PuzzleConfig.getGridParams(getContext(), "7x5")[2], PuzzleConfig.getGridParams(getContext(), "7x5")[3],
                    tek.games.net.jigsawpuzzle.R.drawable.puzzle_5_7));
                items.add(new ConfigItem("assets/metaData/10x7.json", 2,
                    tek.games.net.jigsawpuzzle.R.string.puzzle_piece_count_70,
                    tek.games.net.jigsawpuzzle.R.drawable.ic_none_rotating_piece_white_48dp,
                    tek.games.net.jigsawpuzzle.R.drawable.ic_none_rotating_piece_gold_48dp,
                    28, 1,
                    PuzzleConfig.getGridParams(getContext(), "10x7")[0], PuzzleConfig.getGridParams(getContext(), "10x7")[1],
                    PuzzleConfig.getGridParams(getContext(), "10x7")[2], PuzzleConfig.getGridParams(getContext(), "10x7")[3],
                    tek.games.net.jigsawpuzzle.R.drawable.puzzle_7_10));
                items.add(new ConfigItem("assets/metaData/10x9.json", 2,
                    tek.games.net.jigsawpuzzle.R.string.puzzle_piece_count_90,
                    tek.games.net.jigsawpuzzle.R.drawable.ic_none_rotating_piece_white_48dp,
                    tek.games.net.jigsawpuzzle.R.drawable.ic_none_rotating_piece_gold_48dp,
                    28, 1,
                    PuzzleConfig.getGridParams(getContext(), "10x9")[0], PuzzleConfig.getGridParams(getContext(), "10x9")[1],
                    PuzzleConfig.getGridParams(getContext(), "10x9")[2], PuzzleConfig.getGridParams(getContext(), "10x9")[3],
                    tek.games.net.jigsawpuzzle.R.drawable.puzzle_9_10));
                items.add(new ConfigItem("assets/metaData/14x10.json", 2,
                    tek.games.net.jigsawpuzzle.R.string.puzzle_piece_count_140,
                    tek.games.net.jigsawpuzzle.R.drawable.ic_none_rotating_piece_white_48dp,
                    tek.games.net.jigsawpuzzle.R.drawable.ic_none_rotating_piece_gold_48dp,
                    28, 1,
                    PuzzleConfig.getGridParams(getContext(), "14x10")[0], PuzzleConfig.getGridParams(getContext(), "14x10")[1],
                    PuzzleConfig.getGridParams(getContext(), "14x10")[2], PuzzleConfig.getGridParams(getContext(), "14x10")[3],
                    tek.games.net.jigsawpuzzle.R.drawable.puzzle_10_14));
                items.add(new ConfigItem("assets/metaData/19x14.json", 2,
                    tek.games.net.jigsawpuzzle.R.string.puzzle_piece_count_266,
                    tek.games.net.jigsawpuzzle.R.drawable.ic_none_rotating_piece_white_48dp,
                    tek.games.net.jigsawpuzzle.R.drawable.ic_none_rotating_piece_gold_48dp,
                    28, 1,
                    PuzzleConfig.getGridParams(getContext(), "19x14")[0], PuzzleConfig.getGridParams(getContext(), "19x14")[1],
                    PuzzleConfig.getGridParams(getContext(), "19x14")[2], PuzzleConfig.getGridParams(getContext(), "19x14")[3],
                    tek.games.net.jigsawpuzzle.R.drawable.puzzle_14_19));
                items.add(new ConfigItem("assets/metaData/25x18.json", 2,
                    tek.games.net.jigsawpuzzle.R.string.puzzle_piece_count_450,
                    tek.games.net.jigsawpuzzle.R.drawable.ic_none_rotating_piece_white_48dp,
                    tek.games.net.jigsawpuzzle.R.drawable.ic_none_rotating_piece_gold_48dp,
                    28, 1,
                    PuzzleConfig.getGridParams(getContext(), "25x18")[0], PuzzleConfig.getGridParams(getContext(), "25x18")[1],
                    PuzzleConfig.getGridParams(getContext(), "25x18")[2], PuzzleConfig.getGridParams(getContext(), "25x18")[3],
                    tek.games.net.jigsawpuzzle.R.drawable.puzzle_18_25));
                items.add(new ConfigItem("assets/metaData/30x22.json", 2,
                    tek.games.net.jigsawpuzzle.R.string.puzzle_piece_count_660,
                    tek.games.net.jigsawpuzzle.R.drawable.ic_none_rotating_piece_white_48dp,
                    tek.games.net.jigsawpuzzle.R.drawable.ic_none_rotating_piece_gold_48dp,
                    28, 1,
                    PuzzleConfig.getGridParams(getContext(), "30x22")[0], PuzzleConfig.getGridParams(getContext(), "30x22")[1],
                    PuzzleConfig.getGridParams(getContext(), "30x22")[2], PuzzleConfig.getGridParams(getContext(), "30x22")[3],
                    tek.games.net.jigsawpuzzle.R.drawable.puzzle_22_30));
                // During the first 15 uses, and while allowPuzzleConfigNDTAG is true, one option
                // is flagged as recommended: index 3 (140 pieces) on tablets and index 1 (70
                // pieces) on phones.
                int usageCountForTooltips = SettingManager.getInstance(getContext()).getInt("appUsageCounter", 0);
                boolean showPuzzleConfigHint =
                    SettingManager.getInstance(getContext()).getBoolean("allowPuzzleConfigNDTAG", true);
                if (usageCountForTooltips <= 15 && showPuzzleConfigHint) {
                    if (AppUtility.isTablet(getContext())) {
                        items.get(3).setRecommended(true);
                    } else {
                        items.get(1).setRecommended(true);
                    }
                }
            } else {
                items = classicCutAdapter.getItemsCopy();
            }

            // A tap on an item arrives through onIndexSelected, while a scroll that changes the
            // centered item arrives through onItemSelected.
            classicCutAdapter = new ConfigSelectorAdapter(getContext(), (ArrayList) items, translatedWidthPx,
                new ConfigSelectorAdapter.SelectionListener() {
                    @Override
                    public void onItemSelected(ConfigItem selectedItem, boolean realUserClick) {
                        onClassicCutChanged(selectedItem, realUserClick);
                    }
                    @Override
                    public void onIndexSelected(int position) {
                        // Taps on the item already selected are ignored.
                        if(classicCutAdapter != null && classicCutAdapter.getSelectedIndex() != position) {
                            if(handler != null) {
                                // After 100 ms the tapped item is selected without the user flag.
                                // The list is made unselectable first so the scroll caused by
                                // centering cannot pick a different item, and only then does the
                                // change handler run with realUserClick true.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        classicCutAdapter.setSelectable(false);
                                        classicCutAdapter.selectItem(position,false,null);
                                        classicCutsRecycler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                classicCutsRecycler.centerOnPosition(position);
                                                onClassicCutChanged(classicCutAdapter.getSelectedItem(), true);
                                            }
                                        });
                                    }
                                },100L);
                            }
                        }
                    }
                });

            // The snap helper decides which child counts as centered; both scroll callbacks ask it
            // for that view.
            final androidx.recyclerview.widget.LinearSnapHelper snapHelper = new androidx.recyclerview.widget.LinearSnapHelper();
            snapHelper.attachToRecyclerView(classicCutsRecycler);

            final CenterScrollingLinearLayoutManager layoutManager = new CenterScrollingLinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);

            classicCutsRecycler.setLayoutManager(layoutManager);
            classicCutsRecycler.setHasFixedSize(true);
            classicCutsRecycler.setAdapter(classicCutAdapter);
            // The view cache holds as many views as there are items, so scrolling back and forth
            // keeps every option's view.
            classicCutsRecycler.setItemViewCacheSize(classicCutAdapter.getItemCount());
            classicCutsRecycler.setScrollFactors(0.35,0.35);

            // Selection follows the scroll only while the adapter is selectable, which a drag
            // turns on and settling turns off, so programmatic centering does not change the
            // selection.
            classicCutsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if(classicCutAdapter != null) {
                        View centerView = snapHelper.findSnapView(layoutManager);
                        if (centerView != null && classicCutAdapter.isSelectable()) {
                            int position = layoutManager.getPosition(centerView);
                            if (classicCutAdapter.getSelectedIndex() != position) {
                                classicCutAdapter.selectItem(position, true, handler);
                            }
                        }
                    }
                }
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if(classicCutAdapter != null) {
                        // When the list settles after a drag, the snapped item becomes the final
                        // selection and further scroll events are ignored until the next drag.
                        if (newState == RecyclerView.SCROLL_STATE_IDLE && classicCutAdapter.isSelectable()) {
                            classicCutAdapter.setSelectable(false);
                            View centerView = snapHelper.findSnapView(layoutManager);
                            if (centerView != null) {
                                int position = layoutManager.getPosition(centerView);
                                if (classicCutAdapter.getSelectedIndex() != position) {
                                    classicCutAdapter.selectItem(position, true, handler);
                                }
                            }
                        } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                            classicCutAdapter.setSelectable(true);
                        }
                    }
                }
            });
        }
        catch (Exception ex) {
	        AppUtility.logException(ex);
        }
	}

	/**
	 * Builds the figural piece-count list with two options, 265 and 445 pieces, using the same
	 * build, tap and scroll logic as the classic list but with no recommended item.
	 */
	private void buildFiguralCuts(int translatedWidthPx){

        try {
            List<ConfigItem> items = new ArrayList<>();
            if (figuralCutAdapter == null) {
                items.add(new ConfigItem("assets/metaData/figuralx265.json", 2,
                    tek.games.net.jigsawpuzzle.R.string.puzzle_piece_count_265,
                    tek.games.net.jigsawpuzzle.R.drawable.ic_cow_white_48dp,
                    tek.games.net.jigsawpuzzle.R.drawable.ic_cow_gold_48dp,
                    28, 1,
                    PuzzleConfig.getGridParams(getContext(), "figuralx265")[0],
                    PuzzleConfig.getGridParams(getContext(), "figuralx265")[1],
                    PuzzleConfig.getGridParams(getContext(), "figuralx265")[2],
                    PuzzleConfig.getGridParams(getContext(), "figuralx265")[3],
                    tek.games.net.jigsawpuzzle.R.drawable.puzzle_figural_265));
                items.add(new ConfigItem("assets/metaData/figuralx445.json", 2,
                    tek.games.net.jigsawpuzzle.R.string.puzzle_piece_count_445,
                    tek.games.net.jigsawpuzzle.R.drawable.ic_elephant_white_48dp,
                    tek.games.net.jigsawpuzzle.R.drawable.ic_elephant_gold_48dp,
                    28, 1,
                    PuzzleConfig.getGridParams(getContext(), "figuralx445")[0],
                    PuzzleConfig.getGridParams(getContext(), "figuralx445")[1],
                    PuzzleConfig.getGridParams(getContext(), "figuralx445")[2],
                    PuzzleConfig.getGridParams(getContext(), "figuralx445")[3],
                    tek.games.net.jigsawpuzzle.R.drawable.puzzle_figural_445));
            }
            else {
                items = figuralCutAdapter.getItemsCopy();
            }

            figuralCutAdapter = new ConfigSelectorAdapter(getContext(), (ArrayList) items, translatedWidthPx,
                new ConfigSelectorAdapter.SelectionListener() {
                    @Override
                    public void onItemSelected(ConfigItem selectedItem, boolean realUserClick) {
                        onFiguralCutChanged(selectedItem, realUserClick);
                    }
                    @Override
                    public void onIndexSelected(int position) {
                        if(figuralCutAdapter != null && figuralCutAdapter.getSelectedIndex() != position) {
                            if(handler != null) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        figuralCutAdapter.setSelectable(false);
                                        figuralCutAdapter.selectItem(position,false,null);
                                        figuralCutsRecycler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                figuralCutsRecycler.centerOnPosition(position);
                                                onFiguralCutChanged(figuralCutAdapter.getSelectedItem(), true);
                                            }
                                        });
                                    }
                                },100L);
                            }
                        }
                    }
                });

            final androidx.recyclerview.widget.LinearSnapHelper snapHelper = new androidx.recyclerview.widget.LinearSnapHelper();
            snapHelper.attachToRecyclerView(figuralCutsRecycler);

            final CenterScrollingLinearLayoutManager layoutManager = new CenterScrollingLinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);

            figuralCutsRecycler.setLayoutManager(layoutManager);
            figuralCutsRecycler.setHasFixedSize(true);
            figuralCutsRecycler.setAdapter(figuralCutAdapter);
            figuralCutsRecycler.setItemViewCacheSize(figuralCutAdapter.getItemCount());
            figuralCutsRecycler.setScrollFactors(0.35,0.35);

            figuralCutsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if(figuralCutAdapter != null) {
                        View centerView = snapHelper.findSnapView(layoutManager);
                        if (centerView != null && figuralCutAdapter.isSelectable()) {
                            int position = layoutManager.getPosition(centerView);
                            if (figuralCutAdapter.getSelectedIndex() != position) {
                                figuralCutAdapter.selectItem(position, true, handler);
                            }
                        }
                    }
                }
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if(figuralCutAdapter != null) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE && figuralCutAdapter.isSelectable()) {
                            figuralCutAdapter.setSelectable(false);
                            View centerView = snapHelper.findSnapView(layoutManager);
                            if (centerView != null) {
                                int position = layoutManager.getPosition(centerView);
                                if (figuralCutAdapter.getSelectedIndex() != position) {
                                    figuralCutAdapter.selectItem(position, true, handler);
                                }
                            }
                        } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                            figuralCutAdapter.setSelectable(true);
                        }
                    }
                }
            });
        }
        catch (Exception ex) {
	        AppUtility.logException(ex);
        }
	}

	/**
	 * Each style item is one third of the space left after 15dp of padding on each side. At
	 * density 3, 600 px gives (600 − 90) / 3 = 170 px; a non-positive result falls back to the
	 * style width dimension. The holder itself is always set to that dimension, whatever width the
	 * items get.
	 */
	private void buildStyleRecycler(int translatedWidthPx) {

	    try {
            // Holds 15dp converted to pixels for the current screen density.
            int translatedWidthDp = AppUtility.dpToPx(getContext(), 15);
            if (translatedWidthPx > 0) {
                translatedWidthPx = (int) ((translatedWidthPx - (translatedWidthDp * 2)) / 3);
            } else {
                translatedWidthPx = 0;
            }
            if (translatedWidthPx <= 0) {
                translatedWidthPx = (int) getContext().getResources().getDimension(tek.games.net.jigsawpuzzle.R.dimen.puzzle_config_dialog_nd_style_width_dp);
            }

            ViewGroup.LayoutParams params = styleSelectorHolder.getLayoutParams();
            params.width = (int) getContext().getResources().getDimension(tek.games.net.jigsawpuzzle.R.dimen.puzzle_config_dialog_nd_style_width_dp);
            styleSelectorHolder.setLayoutParams(params);

            List<ConfigItem> items = new ArrayList<>();
            // The keys "figural", "classic" and "spiral" are the values onStyleChanged and
            // getSelectedOption compare against, and the list order puts classic in the middle.
            if (styleAdapter == null) {
                items.add(new ConfigItem("figural", 1, tek.games.net.jigsawpuzzle.R.string.puzzle_style_figural,
                    tek.games.net.jigsawpuzzle.R.drawable.ic_elephant_white_48dp,
                    tek.games.net.jigsawpuzzle.R.drawable.ic_elephant_gold_48dp, 25, 2, 0, 0, 0, 0, 0));
                items.add(new ConfigItem("classic", 1, tek.games.net.jigsawpuzzle.R.string.puzzle_style_classic,
                    tek.games.net.jigsawpuzzle.R.drawable.ic_none_rotating_piece_white_48dp,
                    tek.games.net.jigsawpuzzle.R.drawable.ic_none_rotating_piece_gold_48dp, 28, 1, 0, 0, 0, 0, 0));
                items.add(new ConfigItem("spiral", 1, tek.games.net.jigsawpuzzle.R.string.puzzle_style_spiral,
                    tek.games.net.jigsawpuzzle.R.drawable.ic_medium_spiral_white_48dp,
                    tek.games.net.jigsawpuzzle.R.drawable.ic_medium_spiral_gold_48dp, 20, 5, 0, 0, 0, 0, 0));
            }
            else {
                items = styleAdapter.getItemsCopy();
            }

            styleAdapter = new ConfigSelectorAdapter(getContext(), (ArrayList) items, translatedWidthPx, new ConfigSelectorAdapter.SelectionListener() {
                @Override
                public void onItemSelected(ConfigItem selectedItem, boolean realUserClick) {
                    onStyleChanged(selectedItem, realUserClick);
                }
                @Override
                public void onIndexSelected(int position) {
                    if(styleAdapter != null && styleAdapter.getSelectedIndex() != position) {
                        if(handler != null) {
                            // Same delayed tap handling as the cut lists: lock selection, select
                            // without the user flag, center on the next frame, then react as a
                            // user click.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    styleAdapter.setSelectable(false);
                                    styleAdapter.selectItem(position,false,null);
                                    stylesRecycler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            stylesRecycler.centerOnPosition(position);
                                            onStyleChanged(styleAdapter.getSelectedItem(), true);
                                        }
                                    });
                                    AppUtility.logInfo("PuzzleConfigDialog_ND","PuzzleStyles onItemClick position: " + position);
                                }
                            },100L);
                        }
                    }
                }
            });

            final androidx.recyclerview.widget.LinearSnapHelper snapHelper = new androidx.recyclerview.widget.LinearSnapHelper();
            snapHelper.attachToRecyclerView(stylesRecycler);

            final CenterScrollingLinearLayoutManager layoutManager = new CenterScrollingLinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);

            stylesRecycler.setLayoutManager(layoutManager);
            stylesRecycler.setHasFixedSize(true);
            stylesRecycler.setAdapter(styleAdapter);
            stylesRecycler.setItemViewCacheSize(styleAdapter.getItemCount());
            stylesRecycler.setScrollFactors(0.35,0.35);

            stylesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Unlike the cut lists, every selection change made by scrolling is written to
                    // the info log here.
                    if(styleAdapter != null) {
                        View centerView = snapHelper.findSnapView(layoutManager);
                        if (centerView != null) {
                            if (styleAdapter.isSelectable()) {
                                int position = layoutManager.getPosition(centerView);
                                if (styleAdapter.getSelectedIndex() != position) {
                                    AppUtility.logInfo("PuzzleConfigDialog_ND","PuzzleStyles onScrolled position: " + position);
                                    styleAdapter.selectItem(position, true, handler);
                                }
                            }
                        }
                    }
                }
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if(styleAdapter != null) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE && styleAdapter.isSelectable()) {
                            styleAdapter.setSelectable(false);
                            View centerView = snapHelper.findSnapView(layoutManager);
                            if (centerView != null) {
                                int position = layoutManager.getPosition(centerView);
                                if (styleAdapter.getSelectedIndex() != position) {
                                    AppUtility.logInfo("PuzzleConfigDialog_ND","PuzzleStyles onScrollChanged position: " + position);
                                    styleAdapter.selectItem(position, true, handler);
                                }
                            }
                        } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                            styleAdapter.setSelectable(true);
                        }
                    }
                }
            });
        }
        catch (Exception ex) {
	        AppUtility.logException(ex);
        }
	}

	/**
	 * Builds the spiral piece-count list with two options, 258 and 522 pieces, using the same
	 * build, tap and scroll logic as the classic list.
	 */
	private void buildSpiralCuts(int translatedWidthPx){

	    try {
            List<ConfigItem> items = new ArrayList<>();
            if (spiralCutAdapter == null) {
                items.add(new ConfigItem("assets/metaData/spiralx258.json", 2,
                    tek.games.net.jigsawpuzzle.R.string.puzzle_piece_count_258,
                    tek.games.net.jigsawpuzzle.R.drawable.ic_medium_spiral_alt_white_48dp,
                    tek.games.net.jigsawpuzzle.R.drawable.ic_medium_spiral_alt_gold_48dp,
                    28, 1,
                    PuzzleConfig.getGridParams(getContext(), "spiralx258")[0],
                    PuzzleConfig.getGridParams(getContext(), "spiralx258")[1],
                    PuzzleConfig.getGridParams(getContext(), "spiralx258")[2],
                    PuzzleConfig.getGridParams(getContext(), "spiralx258")[3],
                    tek.games.net.jigsawpuzzle.R.drawable.puzzle_spiral_258));
                items.add(new ConfigItem("assets/metaData/spiralx522.json", 2,
                    tek.games.net.jigsawpuzzle.R.string.puzzle_piece_count_522,
                    tek.games.net.jigsawpuzzle.R.drawable.ic_large_spiral_white_48dp,
                    tek.games.net.jigsawpuzzle.R.drawable.ic_large_spiral_gold_48dp,
                    28, 1,
                    PuzzleConfig.getGridParams(getContext(), "spiralx522")[0],
                    PuzzleConfig.getGridParams(getContext(), "spiralx522")[1],
                    PuzzleConfig.getGridParams(getContext(), "spiralx522")[2],
                    PuzzleConfig.getGridParams(getContext(), "spiralx522")[3],
                    tek.games.net.jigsawpuzzle.R.drawable.puzzle_spiral_522));
            } else {
                items = spiralCutAdapter.getItemsCopy();
            }

            spiralCutAdapter = new ConfigSelectorAdapter(getContext(), (ArrayList) items, translatedWidthPx,
                new ConfigSelectorAdapter.SelectionListener() {
                    @Override
                    public void onItemSelected(ConfigItem selectedItem, boolean realUserClick) {
                        onSpiralCutChanged(selectedItem, realUserClick);
                    }
                    @Override
                    public void onIndexSelected(int position) {
                        if(spiralCutAdapter != null && spiralCutAdapter.getSelectedIndex() != position) {
                            if (handler != null) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        spiralCutAdapter.setSelectable(false);
                                        spiralCutAdapter.selectItem(position, false, null);
                                        spiralCutsRecycler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                spiralCutsRecycler.centerOnPosition(position);
                                                onSpiralCutChanged(spiralCutAdapter.getSelectedItem(), true);
                                            }
                                        });
                                    }
                                }, 100L);
                            }
                        }
                    }
                });

            final androidx.recyclerview.widget.LinearSnapHelper snapHelper = new androidx.recyclerview.widget.LinearSnapHelper();
            snapHelper.attachToRecyclerView(spiralCutsRecycler);

            final CenterScrollingLinearLayoutManager layoutManager = new CenterScrollingLinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);

            spiralCutsRecycler.setLayoutManager(layoutManager);
            spiralCutsRecycler.setHasFixedSize(true);
            spiralCutsRecycler.setAdapter(spiralCutAdapter);
            spiralCutsRecycler.setItemViewCacheSize(spiralCutAdapter.getItemCount());
            spiralCutsRecycler.setScrollFactors(0.35,0.35);

            spiralCutsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if(spiralCutAdapter != null) {
                        View centerView = snapHelper.findSnapView(layoutManager);
                        if (centerView != null && spiralCutAdapter.isSelectable()) {
                            int position = layoutManager.getPosition(centerView);
                            if (spiralCutAdapter.getSelectedIndex() != position) {
                                spiralCutAdapter.selectItem(position, true, handler);
                            }
                        }
                    }
                }
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if(spiralCutAdapter != null) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE && spiralCutAdapter.isSelectable()) {
                            spiralCutAdapter.setSelectable(false);
                            View centerView = snapHelper.findSnapView(layoutManager);
                            if (centerView != null) {
                                int position = layoutManager.getPosition(centerView);
                                if (spiralCutAdapter.getSelectedIndex() != position) {
                                    spiralCutAdapter.selectItem(position, true, handler);
                                }
                            }
                        } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                            spiralCutAdapter.setSelectable(true);
                        }
                    }
                }
            });
        }
        catch (Exception ex) {
	        AppUtility.logException(ex);
        }
	}

	/**
	 * The window width is the smaller of getDialogWidth (90% of a screen dimension) and the
	 * maximum width dimension for the orientation. Views are bound right after, since everything
	 * below reads them. Landscape sizes the preview from the window and lets the lists follow the
	 * preview; portrait sizes the thumbnail area to the window and builds the lists at window
	 * width.
	 */
	private void layoutForOrientation(boolean isLandscape)
	{
		final Window window = this.getWindow();
		WindowManager.LayoutParams windowParam = window.getAttributes();
		windowParam.gravity = Gravity.CENTER;
		int dialogWidthPx = getDialogWidth(isLandscape);
        // When getDialogWidth fails it returns MATCH_PARENT (-1), and min(-1, dimension) keeps -1,
        // so the window fills its parent.
        windowParam.width = Math.min(dialogWidthPx,(int)getContext().getResources().getDimension(isLandscape ? tek.games.net.jigsawpuzzle.R.dimen.puzzle_config_dialog_nd_land_width_dp : tek.games.net.jigsawpuzzle.R.dimen.puzzle_config_dialog_nd_port_width_dp));
		window.setAttributes(windowParam);

        bindViews();

		if(isLandscape) {
			float scale = getContext().getResources().getDisplayMetrics().density;
			int[] layoutSizes = AppUtility.getLayoutSizes(getContext());
			ViewGroup.LayoutParams imageParam = previewImage.getLayoutParams();
			// In landscape the preview takes 1/2.5 of the window: a 1000 px window gives a 400 px
			// image and, through buildRecyclerViews(-1), 600 px of list width.
			imageParam.width = (int)((windowParam.width * 1.0) / 2.5);
			imageParam.height = (int) ((imageParam.width * 1.0) * getContext().getResources().getDimension(tek.games.net.jigsawpuzzle.R.dimen.puzzle_mask_aspect_ratio));
			// When the layout height in dp is under 340, the preview loses 20dp of height so
			// everything fits.
			if(scale > 0 && layoutSizes[1] > 0) {
                float layoutHeight = layoutSizes[1] / scale;
                if(layoutHeight < 340) {
                    //show smaller image in landscape mode
                    imageParam.height -= (int)(scale * 20);
                }
            }
			previewImage.setLayoutParams(imageParam);
			// The cut overlay shares the preview's layout params so the two images line up.
			cutPreviewImage.setLayoutParams(imageParam);

			AppUtility.logInfo("PuzzleConfigDialog_ND","buildUI Landscape: windowParam.width: " + windowParam.width  + " imageParam.width: " + imageParam.width);
			buildRecyclerViews(-1);
		}
		else {
			ViewGroup.LayoutParams params = thumbnailSpaceHolder.getLayoutParams();
			params.width = windowParam.width;
			// In portrait the thumbnail area spans the window width, with its height taken from
			// the images aspect ratio dimension.
			params.height = (int) ((params.width *1.0) * getContext().getResources().getDimension(tek.games.net.jigsawpuzzle.R.dimen.puzzle_images_aspect_ratio));
			thumbnailSpaceHolder.setLayoutParams(params);

            ViewGroup.LayoutParams imageParam = previewImage.getLayoutParams();
            imageParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
            imageParam.height = ViewGroup.LayoutParams.MATCH_PARENT;
            previewImage.setLayoutParams(imageParam);
            cutPreviewImage.setLayoutParams(imageParam);

			AppUtility.logInfo("PuzzleConfigDialog_ND","buildUI Portrait: windowParam.width: " + windowParam.width  + " params.width: " + params.width);
			buildRecyclerViews(params.width);
		}
	}

	/**
	 * The base is the selection's rotated coins when rotation is on, otherwise its plain coins,
	 * and 0 when nothing is selected. Mystery items add PuzzleConfig.clampPercent of that base,
	 * and a booster then doubles the total. Because the bonus is added first, the booster doubles
	 * the bonus as well: for example, a base of 30 with no mystery bonus and a booster gives 60.
	 */
	private int getCoinReward(){

		int coinReward = 0;
		SelectionInfo selectionInfo = this.getSelectionInfo();
		if(selectionInfo != null) {
			if(this.rotationEnabled){
				coinReward = selectionInfo.getRotatedCoins();
			}
			else{
				coinReward = selectionInfo.getCoins();
			}
		}

		if(puzzleItem != null) {
			if(puzzleItem.revealMystery()) {
				coinReward += PuzzleConfig.clampPercent(coinReward);
			}
		}

        if(hasBooster){
			coinReward *= 2;
		}

		return coinReward;
	}

	/**
	 * Stars come only from the selection (rotated or plain) and get no mystery bonus or booster
	 * doubling.
	 */
	private int getStarReward(){

        int starReward = 0;
        SelectionInfo selectionInfo = this.getSelectionInfo();
        if(selectionInfo != null) {
            if(this.rotationEnabled){
                starReward = selectionInfo.getRotatedStars();
            }
            else{
                starReward = selectionInfo.getStars();
            }
        }

        return starReward;
	}

	/**
	 * True only for items marked for subscription upgrade whose upsell is due, and only when the
	 * puzzle list database exists with no sync pending; any exception gives false.
	 */
	private boolean canShowVideoAd() {
		try{
		    if(puzzleItem != null && puzzleItem.upgradeSubscription() && puzzleItem.isUpsellDue()
                && PuzzleListDatabase.hasInstance() && !PuzzleListDatabase.getInstance().hasPendingSync()) {
                return true;
            }
        }
		catch (Exception ex) {
			AppUtility.logException(ex);
		}
		return false;
	}

    /**
     * Clearing Glide's request on previewImage keeps an earlier load from landing over the new
     * item. The footer and error panel are hidden and both loading labels start shimmering until
     * the thumbnail resolves.
     */
    private void showLoadingState() {
        com.bumptech.glide.Glide.with(getContext()).clear(previewImage);
        previewImage.setImageBitmap(null);
        footerHolder.setVisibility(View.INVISIBLE);
        thumbnailErrorHolder.setVisibility(View.INVISIBLE);
        thumbnailLoadingHolder.setVisibility(View.VISIBLE);
        pleaseWaitLabel.startShimmer(20, 1000, 1500,
                ContextCompat.getColor(getContext(), tek.games.net.jigsawpuzzle.R.color.colorShimmer));
        downloadLabel.startShimmer(20, 1000, 1500,
                ContextCompat.getColor(getContext(), tek.games.net.jigsawpuzzle.R.color.colorShimmer));
    }

    /**
     * Delays the thumbnail only when a pre-game ad is expected (videoAdReady) and a new game can
     * be started. If the ad type that will be used is already loaded the thumbnail appears at
     * once; otherwise it appears after delayMs whether or not the ad loads. Resumed games and
     * items without ads show immediately.
     */
    private void showThumbnailDelayed(final Bitmap bitmap, final long delayMs) {
        try {
            if(puzzleItem != null && bitmap != null) {
                if (videoAdReady && startButton != null && startButton.getVisibility() == View.VISIBLE) {

					boolean ad_on_rv_placement = AdManager.init(getOwnerActivity()).canShowRewarded();
					boolean ad_on_interstitial_placement = AdManager.init(getOwnerActivity()).canShowInterstitial();

					// Interstitial readiness counts when the item can play a skippable video and
					// rewarded ads are not shown as interstitials; in every other case rewarded
					// readiness counts, matching the choice made in launchPuzzle.
					if((puzzleItem.canPlaySkippableVideo() && !AppUtility.shouldShowRewardedAsInterstitial() ?
						ad_on_interstitial_placement : ad_on_rv_placement)){
						AppUtility.logDebug("PuzzleConfigDialog_ND", "doShowThumbnail new game & has video");
						showThumbnail(bitmap);
					}
					else {
						AppUtility.logDebug("PuzzleConfigDialog_ND", "doShowThumbnail new game & wait for video");
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								showThumbnail(bitmap);
							}
						}, delayMs);
					}
                } else {
                    AppUtility.logDebug("PuzzleConfigDialog_ND", "doShowThumbnail not a new game or no video needed");
                    showThumbnail(bitmap);
                }
            }
        }
        catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

	/**
	 * Stops the loading state. Mystery items get a framed thumbnail with no info, zoom or cut
	 * overlay; other items show the raw bitmap plus those controls. Afterwards it schedules hints
	 * and re-centers the lists 750 ms later.
	 */
	private void showThumbnail(final Bitmap bitmap) {
		try {
			AppUtility.logDebug("PuzzleConfigDialog_ND", "doShowThumbnail showing Thumbnail");
			thumbnailLoadingHolder.setVisibility(View.INVISIBLE);
			thumbnailErrorHolder.setVisibility(View.INVISIBLE);
			pleaseWaitLabel.stopShimmer();
			downloadLabel.stopShimmer();

			if(puzzleItem.revealMystery()) {
				fadeInFooter();
				previewImage.setImageBitmap(ImageEffects.createFramedThumbnail(getContext(), bitmap));
			}
			else {

				showInfoAndZoomButtons();

				fadeInFooter();
				previewImage.setImageBitmap(bitmap);
				cutPreviewImage.setVisibility(View.VISIBLE);
			}

			scheduleHint();
			restoreSelectionsDelayed();
		}
		catch (Exception ex) {
			AppUtility.logException(ex);
		}
	}

	/**
	 * Items with a local image go straight to Glide. Otherwise any running download is cancelled
	 * and the image is downloaded into the puzzle images directory as the item's uuid plus ".jpg".
	 * Only exactly one successful file counts as success; a failure shows the error panel, whose
	 * tap retries with withBackupHost true.
	 */
	private void loadThumbnail(final StoreItem puzzleItem, final boolean withBackupHost) {
	    if(puzzleItem.hasImage(getContext())) {
            loadPreviewImage(puzzleItem);
        }
        else {

            if(thumbnailTask != null && !thumbnailTask.isCancelled()) {
                thumbnailTask.cancel(true);
            }

            thumbnailTask = new ImageDownloadTask(com.bumptech.glide.Glide.with(getContext()),30, 0,
                true, new ImageDownloadTask.DownloadResultListener() {
                    @Override
                    public void onComplete(ImageDownloadTask.DownloadResult result) {
                        // Success means the single request is listed as succeeded; anything else
                        // is treated as failure.
                        if(result.succeeded.size() == 1) {
                            loadPreviewImage(puzzleItem);
                        }
                        else {
                            thumbnailLoadingHolder.setVisibility(View.INVISIBLE);
                            thumbnailErrorHolder.setVisibility(View.VISIBLE);
                            pleaseWaitLabel.stopShimmer();
                            downloadLabel.stopShimmer();
                            try {
                                // The image host base URL is swapped on every failure, so the next
                                // retry requests from the other host.
                                RemoteHttpMethods.swapImageHostBaseUrl();
                                if (result.errors.size() > 0) {
                                    List<Exception> exceptions = new ArrayList<>(result.errors.values());
                                    // The first failure is logged at debug level and a failed
                                    // retry as an error, each time with the first recorded
                                    // exception.
                                    if(withBackupHost) {
                                        AppUtility.logError("PuzzleConfigDialog_ND", "image download retry failed", exceptions.get(0));
                                    }
                                    else {
                                        AppUtility.logDebug("PuzzleConfigDialog_ND",exceptions.get(0).getMessage());
                                    }
                                }
                            }
                            catch (Exception ex) {
                                AppUtility.logException(ex);
                            }
                        }
                    }
                    @Override
                    public void onProgress(ImageDownloadTask.DownloadProgressListener progressEntry) {}
                });

            ImageDownloadTask.DownloadRequest puzzleImageTask = new ImageDownloadTask.DownloadRequest(getContext(),
                    puzzleItem.getImageUrl(), AppUtility.getPuzzleImagesDir(getContext()),
                puzzleItem.getUuid() + ".jpg");

            thumbnailTask.execute(puzzleImageTask);
        }
    }

	/**
	 * Saves the current choices so the next dialog opens with them, then builds the launch Intent.
	 * A first 7x5 non-rotating game may become the templated tutorial; a new game with an ad ready
	 * goes through an interstitial or rewarded video; all other cases hand the Intent over at
	 * once. Nothing happens without a listener.
	 */
	private void launchPuzzle(StoreItem puzzle, boolean fromHistory, boolean isRotationEnabled, String puzzleCut, String puzzleImage, String puzzleUuid, int coinAward, int starAward) {

		if(launchListener != null) {

            saveSelections();

            final Intent intent = new Intent();
            String puzzleJson = puzzle.toJsonString();
            intent.putExtra("puzzleItem",puzzleJson);
            intent.putExtra("fromHistory",fromHistory);
            intent.putExtra("rotationEnabled",isRotationEnabled);
            intent.putExtra("puzzleUUID",puzzleUuid);
            intent.putExtra("metaDataPath",puzzleCut);
            intent.putExtra("puzzleImagePath",puzzleImage);
            intent.putExtra("puzzleCoinAward",coinAward);
            intent.putExtra("puzzleStarAward",starAward);

			// The tutorial applies only to a new, non-rotating game on a key containing
			// "7x5.json", and only when maybeShowTemplatedTutorial managed to prefill the save
			// files. fromHistory is then overwritten to true so the game loads those files.
			if(!fromHistory && !isRotationEnabled && puzzleCut.indexOf("7x5.json") > -1 && maybeShowTemplatedTutorial(puzzleUuid)) {
				intent.putExtra("templatedPuzzle",true);
				intent.putExtra("fromHistory",true);
				launchListener.onIntent(intent);
				return;
			}

			// Ads apply only to new games, and videoAdReady reflects the last updateRewardButton
			// call, not a fresh check.
			if(!fromHistory && videoAdReady) {

                boolean ad_on_rv_placement = AdManager.init(getOwnerActivity()).canShowRewarded();
                boolean ad_on_interstitial_placement = AdManager.init(getOwnerActivity()).canShowInterstitial();

                // For skippable items, unless rewarded ads are shown as interstitials, the
                // rewarded path is turned off; if the interstitial is not ready, the game then
                // starts without any ad.
                if(puzzle.canPlaySkippableVideo() && !AppUtility.shouldShowRewardedAsInterstitial()) {
                    ad_on_rv_placement = false;
                }

                if(puzzle.canPlaySkippableVideo() && ad_on_interstitial_placement ) {
                    logTrackedEvent("rewarded_video_stats","gameStart_Interstitial");
					// The interstitial is not shown here; the Intent carries the flag and the
					// request time in milliseconds, and the listener receives it right away.
					intent.putExtra("showInterstitial", true);
					intent.putExtra("showInterstitialRequestTime", new Date().getTime());
					launchListener.onIntent(intent);
				}
                else if(ad_on_rv_placement) {
					// Reset before showing so a watched flag from an earlier video cannot launch
					// the game.
					rewardWatched = false;
                    AdManager.init(getOwnerActivity()).showRewardedVideo(getOwnerActivity(), "PUZZLE_REWARD", intent, 0, 0, 0, new AdManager.RewardedVideoListener() {
                        @Override
                        public void onRewardedClosed(String placementId, Intent callbackIntent, int x, int y, int z, boolean isLeftApplication) {
                            // Callbacks for other placements are ignored; closing without having
                            // watched counts as cancelling, so ads are reloaded and the dialog
                            // closes without launching.
                            if (placementId != null && placementId.equalsIgnoreCase("PUZZLE_REWARD")) {
                                if (rewardWatched) {
                                    AppUtility.logInfo("PuzzleConfigDialog_ND", "showRewardedVideoAd-onClosed");
                                    launchListener.onIntent(intent);
                                } else {
                                    logTrackedEvent("rewarded_video_stats", "gameStartRVideo_cancelled");
                                    clearRewardAds();
                                    dismiss();
                                }
                            }
                        }

                        @Override
                        public void onRewardedFailed(String placementId, Intent callbackIntent, int x, int y, int z, Exception e) {
                            // A failed video still launches the game, so an ad error never blocks
                            // play.
                            if (placementId != null && placementId.equalsIgnoreCase("PUZZLE_REWARD")) {
                                logTrackedEvent("rewarded_video_stats", "gameStartRVideo_error");
                                launchListener.onIntent(intent);
                            }
                        }

                        @Override
                        public void onRewardedWatched(String placementId, Intent callbackIntent, int x, int y, int z) {
                            if (placementId != null && placementId.equalsIgnoreCase("PUZZLE_REWARD")) {
                                rewardWatched = true;
                                logTrackedEvent("rewarded_video_stats", "gameStartRVideo_watched");
                            }
                        }
                    });
					logTrackedEvent("rewarded_video_stats","gameStartRVideo_Ready");
                }
				else {
                    // The log tells a skippable item whose interstitial was not ready apart from
                    // any other case where the rewarded video was not ready; the game launches
                    // either way.
                    if( puzzle.canPlaySkippableVideo() && !ad_on_interstitial_placement) {
						logTrackedEvent("rewarded_video_stats", "gameStart_Interstitial_NR");
					}
					else {
						logTrackedEvent("rewarded_video_stats", "gameStartRVideo_NotReady2");
					}
					launchListener.onIntent(intent);
				}
            }
            else {
				// Logs when a new game of an upgrade item with a synced database starts with no
				// ad. Given canShowVideoAd's checks this covers the upsell not being due, or a
				// cached flag that is out of date.
				if (!fromHistory && puzzle.upgradeSubscription() && PuzzleListDatabase.hasInstance()
					&& !PuzzleListDatabase.getInstance().hasPendingSync()) {
					logTrackedEvent("rewarded_video_stats", "gameStartRVideo_NotReady1");
				}
                launchListener.onIntent(intent);
            }
        }
	}

    /**
     * Looks up the user's saved copy of this puzzle by uuid, cut key and rotation; returns 0 when
     * there is no selection, an empty key or uuid, no database, or no saved copy.
     */
    private int getSavedProgress() {
        int progressPercentage =  0;
        SelectionInfo selectionInfo = this.getSelectionInfo();
        if(selectionInfo != null && this.puzzleItem != null) {
            String puzzleUuid = this.puzzleItem.getUuid();
            String puzzleCut = selectionInfo.getName();
            if(puzzleUuid != null && puzzleUuid.length() > 0 && puzzleCut != null
                &&puzzleCut.length() > 0 ) {
                if(PuzzleListDatabase.hasInstance()) {
                    StoreItem savedPuzzle = PuzzleListDatabase.getInstance().findMadeByUserPuzzle(puzzleUuid, puzzleCut, this.rotationEnabled);
                    if(savedPuzzle != null) {
                        progressPercentage = savedPuzzle.getGameProgress();
                    }
                }
            }
        }
        return progressPercentage;
    }

	/**
	 * 90% of screen dimension index 0 in landscape or index 1 in portrait, in integer math: 2340
	 * gives 2106. A missing context or an exception leaves MATCH_PARENT.
	 */
	private int getDialogWidth(boolean isLandscape) {

	    int dialogWidth = ViewGroup.LayoutParams.MATCH_PARENT;
	    try {
	        if(getContext() != null) {
	            int[] screenSizes = AppUtility.getScreenDimensionsRaw(getContext());
	            int compareWidth = isLandscape ? screenSizes[0] : screenSizes[1];
	            dialogWidth = ((compareWidth * 90) / 100);
            }
        }
	    catch (Exception ex) {
	        AppUtility.logException(ex);
        }

		return dialogWidth;
	}

	/**
	 * Cut items get 10/55 of the width left after 15dp padding on each side. At density 3, 600 px
	 * gives (555 × 10) / 55 = 100 px after integer division; a non-positive result falls back to
	 * the cuts width dimension. The cut holder is always set to that dimension.
	 */
	private int computeCutsWidth(int widthPx) {

		int widthDp = AppUtility.dpToPx(getContext(), 15);
		if(widthPx > 0) {
			widthPx = ((10 * (widthPx - (widthDp * 2)))/(10+45));
		} else {
			widthPx = 0;
		}
		if(widthPx <= 0) {
			widthPx = (int)getContext().getResources().getDimension(tek.games.net.jigsawpuzzle.R.dimen.puzzle_config_dialog_nd_cuts_width_dp);
		}

		ViewGroup.LayoutParams params = cutSelectorHolder.getLayoutParams();
		params.width = (int)getContext().getResources().getDimension(tek.games.net.jigsawpuzzle.R.dimen.puzzle_config_dialog_nd_cuts_width_dp);
		cutSelectorHolder.setLayoutParams(params);

	    return widthPx;
    }

    /**
     * Finds which style owns a cut key by a case-insensitive search of the classic, figural and
     * spiral items in that order. Returns "" for a null or empty key, an unknown key, or adapters
     * not yet built, which callers treat as no match.
     */
    private String findStyleOf(String gameKey){

		if(gameKey != null && gameKey.length() > 0) {

			List<ConfigItem> classicItems = classicCutAdapter != null ? classicCutAdapter.getItems() : null;
			List<ConfigItem> figuralItems = figuralCutAdapter != null ? figuralCutAdapter.getItems() : null;
			List<ConfigItem> spiralItems = spiralCutAdapter != null ? spiralCutAdapter.getItems() : null;

			if (classicItems != null && classicItems.size() > 0) {
				for (int i = 0; i < classicItems.size(); i++) {
					if (classicItems.get(i).getKey().equalsIgnoreCase(gameKey)) {
						return "classic";
					}
				}
			}
			if (figuralItems != null && figuralItems.size() > 0) {
				for (int i = 0; i < figuralItems.size(); i++) {
					if (figuralItems.get(i).getKey().equalsIgnoreCase(gameKey)) {
						return "figural";
					}
				}
			}
			if (spiralItems != null && spiralItems.size() > 0) {
				for (int i = 0; i < spiralItems.size(); i++) {
					if (spiralItems.get(i).getKey().equalsIgnoreCase(gameKey)) {
						return "spiral";
					}
				}
			}
		}

		return "";
	}

	/**
	 * Copies the selected option's key, rewards and preview drawable into a new SelectionInfo on
	 * every call; null when the current style has nothing selected.
	 */
	private SelectionInfo getSelectionInfo(){

		SelectionInfo selectionInfo = null;
		ConfigItem selectedOption = this.getSelectedOption();

		if(selectedOption != null) {
			selectionInfo = new SelectionInfo(selectedOption.getKey(),
				selectedOption.getCoins(),
				selectedOption.getStars(),
				selectedOption.getRotatedCoins(),
				selectedOption.getRotatedStars(),
				selectedOption.getImageRes());
		}

		return  selectionInfo;
	}

	/**
	 * Only the current style's selection is returned; the other two are kept but ignored until
	 * their style is chosen again.
	 */
	private ConfigItem getSelectedOption() {
		if (selectedStyle.equalsIgnoreCase("classic") && classicSelection != null) {
			return classicSelection;
		} else if (selectedStyle.equalsIgnoreCase("figural") && figuralSelection != null) {
			return figuralSelection;
		} else if (selectedStyle.equalsIgnoreCase("spiral") && spiralSelection != null) {
			return spiralSelection;
		}
		return null;
	}

	/**
	 * Asks the play screen whether state is saved under this cut, rotation and uuid; because
	 * rotation is part of the key, toggling it can switch between start and continue.
	 */
	private boolean hasSavedPuzzle(){

		SelectionInfo selectionInfo = this.getSelectionInfo();
		if(selectionInfo != null && this.puzzleItem != null) {

			String puzzleUuid = this.puzzleItem.getUuid();
			String puzzleCut = selectionInfo.getName();
			if (puzzleUuid != null && puzzleUuid.length() > 0
				&& puzzleCut != null && puzzleCut.length() > 0) {

				return PuzzlePlayActivity.hasSavedState(getContext(), puzzleCut, rotationEnabled, puzzleUuid);
			}
		}

		return false;
	}

	/**
	 * Stores canShowVideoAd's result in videoAdReady and branches on it. With an ad due, skippable
	 * items get the alternate ad icon or a plain play icon, depending on
	 * shouldShowInterstitialIcon, and other items get the ad-play icon. Without one, the plain
	 * play icon is used. It always ends with the start button showing and continue/remove hidden,
	 * fading out over 400 ms only when animate is true and both were visible.
	 */
	private void updateRewardButton(boolean animate) {
        if(videoAdReady = canShowVideoAd()){
			if(puzzleItem != null && puzzleItem.canPlaySkippableVideo()) {
				if(AppUtility.shouldShowInterstitialIcon()) {
					startButton.setImageResourceAnimated(
							tek.games.net.jigsawpuzzle.R.drawable.ic_ad_play_white_alt_48dp, false);
				}
				else {
					startButton.setImageResourceAnimated(
							tek.games.net.jigsawpuzzle.R.drawable.ic_play_arrow_white_48dp, false);
				}
			}
			else {
				startButton.setImageResourceAnimated(
						tek.games.net.jigsawpuzzle.R.drawable.ic_ad_play_white_48dp, false);
			}
		}
        else {
            startButton.setImageResourceAnimated(tek.games.net.jigsawpuzzle.R.drawable.ic_play_arrow_white_48dp, false);
        }

        if(continueButton.getVisibility() == View.VISIBLE && removeButton.getVisibility() == View.VISIBLE) {
            if(animate) {
                Animation fadeOut = new AlphaAnimation(1, 0);
                fadeOut.setDuration(400);
                continueButton.startAnimation(fadeOut);
                removeButton.startAnimation(fadeOut);
                // The buttons are swapped when the fade ends, so they do not vanish before the
                // animation finishes.
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        continueButton.setVisibility(View.GONE);
                        removeButton.setVisibility(View.GONE);
                        startButton.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
            }
            else {
                continueButton.setVisibility(View.GONE);
                removeButton.setVisibility(View.GONE);
                startButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            continueButton.setVisibility(View.GONE);
            removeButton.setVisibility(View.GONE);
            startButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets per-item controls before a new item loads; showThumbnail brings back the ones that
     * apply.
     */
    private void hideOptionalButtons() {
        infoButton.setVisibility(View.GONE);
        zoomButton.setVisibility(View.GONE);
        cutPreviewImage.setVisibility(View.GONE);
    }

    /**
     * Only untouched games (not paused, zero progress) get hints, 500 ms later and only if the
     * dialog is still showing; a visible info button also shakes once.
     */
    private void scheduleHint() {
        if (puzzleItem != null && !puzzleItem.isGamePaused() && puzzleItem.getGameProgress() == 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isShowing()) {
                        showHints();
                        if(infoButton != null && infoButton.getVisibility() == View.VISIBLE) {
                            infoButton.playAnimation(tek.games.net.jigsawpuzzle.R.anim.single_shake_anim);
                        }
                    }
                }
            }, 500L);
        }
    }

    /**
     * Looks up every view in the current content layout and must run after each layout change,
     * which layoutForOrientation does. It also resets the buttons and count holders to hidden and
     * attaches all click handlers, so a rebuilt layout starts in the same state.
     */
    private void bindViews() {

	    this.previewImage = (ImageView) findViewById(tek.games.net.jigsawpuzzle.R.id.imgPuzzlePreview);
		this.cutPreviewImage = (ImageView) findViewById(tek.games.net.jigsawpuzzle.R.id.imgPuzzleCutPreview);
		this.coinCountLabel = (LabelView) findViewById(tek.games.net.jigsawpuzzle.R.id.txtPuzzleRewardCoinCount);
		this.starCountLabel = (LabelView) findViewById(tek.games.net.jigsawpuzzle.R.id.txtPuzzleRewardStarCount);

		this.closeButton = (CompositeButton) findViewById(tek.games.net.jigsawpuzzle.R.id.btnClose);
		this.startButton = (CompositeButton) findViewById(tek.games.net.jigsawpuzzle.R.id.btnStartNow);
		this.removeButton = (CompositeButton) findViewById(tek.games.net.jigsawpuzzle.R.id.btnRemoveGame);
		this.continueButton = (LinearLayout) findViewById(tek.games.net.jigsawpuzzle.R.id.btnContinueGame);
		this.infoButton = (CompositeButton) findViewById(tek.games.net.jigsawpuzzle.R.id.btnPuzzleInfo);
		this.zoomButton = (CompositeButton) findViewById(tek.games.net.jigsawpuzzle.R.id.btnPuzzleZoom);
		this.alignmentButton = (CompositeButton) findViewById(tek.games.net.jigsawpuzzle.R.id.btnInventoryAlignment);

		this.thumbnailErrorHolder = (LinearLayout) findViewById(tek.games.net.jigsawpuzzle.R.id.thumbnailErrorHolder);
        this.thumbnailLoadingHolder = (LinearLayout) findViewById(tek.games.net.jigsawpuzzle.R.id.thumbnailLoadingHolder);
		this.thumbnailHolder = (RelativeLayout) findViewById(tek.games.net.jigsawpuzzle.R.id.pnlThumbnailHolder);
		this.thumbnailSpaceHolder = (LinearLayout) findViewById(tek.games.net.jigsawpuzzle.R.id.pnlThumbnailSpaceHolder);
		this.footerHolder = (RelativeLayout) findViewById(tek.games.net.jigsawpuzzle.R.id.footerHolder);

		this.pleaseWaitLabel = (LabelView) findViewById(tek.games.net.jigsawpuzzle.R.id.txtPleaseWait);
		this.downloadLabel = (LabelView) findViewById(tek.games.net.jigsawpuzzle.R.id.txtDownloadInProgress);

		this.pieceCountHolder = (LinearLayout) findViewById(tek.games.net.jigsawpuzzle.R.id.pnlPieceCountHolder);
		this.styleSelectorHolder = (LinearLayout) findViewById(tek.games.net.jigsawpuzzle.R.id.pnlPuzzleStyleSelector);
		this.cutSelectorHolder = (LinearLayout) findViewById(tek.games.net.jigsawpuzzle.R.id.pnlPuzzleCutSelector);
		this.classicCountHolder = (LinearLayout) findViewById(tek.games.net.jigsawpuzzle.R.id.pnlClassicPieceCountHolder);
		this.figuralCountHolder = (LinearLayout) findViewById(tek.games.net.jigsawpuzzle.R.id.pnlFiguralPieceCountHolder);
		this.spiralCountHolder = (LinearLayout) findViewById(tek.games.net.jigsawpuzzle.R.id.pnlSpiralPieceCountHolder);
		this.coinRewardHolder = (LinearLayout) findViewById(tek.games.net.jigsawpuzzle.R.id.pnlPuzzleRewardCoinHolder);
		this.starRewardHolder = (LinearLayout) findViewById(tek.games.net.jigsawpuzzle.R.id.pnlPuzzleRewardStarHolder);

		this.stylesRecycler = (CustomRecyclerView) findViewById(tek.games.net.jigsawpuzzle.R.id.puzzleStylesRecyclerView);
		this.classicCutsRecycler = (CustomRecyclerView) findViewById(tek.games.net.jigsawpuzzle.R.id.classicCutsRecyclerView);
		this.figuralCutsRecycler = (CustomRecyclerView) findViewById(tek.games.net.jigsawpuzzle.R.id.figuralCutsRecyclerView);
		this.spiralCutsRecycler = (CustomRecyclerView) findViewById(tek.games.net.jigsawpuzzle.R.id.spiralCutsRecyclerView);

		this.rotationCheckBox = (AppCompatCheckBox) findViewById(tek.games.net.jigsawpuzzle.R.id.chkRotatingPieces);

        this.boosterLeftButton = (CompositeButton) findViewById(tek.games.net.jigsawpuzzle.R.id.btnScoreBoosterLeft);
		this.boosterRightButton = (CompositeButton) findViewById(tek.games.net.jigsawpuzzle.R.id.btnScoreBoosterRight);

		this.speechBubble = (SpeechBubbleView) findViewById(tek.games.net.jigsawpuzzle.R.id.speechBubbleBoardView);

		this.progressIndicator = (ArcProgress) findViewById(tek.games.net.jigsawpuzzle.R.id.txtGameProgressIndicator);
		this.progressImage = (AppCompatImageView) findViewById(tek.games.net.jigsawpuzzle.R.id.imgGameProgressIndicator);

		removeButton.setVisibility(View.GONE);
		infoButton.setVisibility(View.GONE);
        zoomButton.setVisibility(View.GONE);
		continueButton.setVisibility(View.GONE);

        classicCountHolder.setVisibility(View.GONE);
        figuralCountHolder.setVisibility(View.GONE);
        spiralCountHolder.setVisibility(View.GONE);

		this.boosterLeftButton.setVisibility(View.GONE);
		this.boosterRightButton.setVisibility(View.GONE);
		// Touches are not passed through the speech bubble to the views underneath.
		this.speechBubble.setTouchPassThrough(false);

        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

		this.startButton.setImageTint(tek.games.net.jigsawpuzzle.R.color.colorGold);
		this.startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPuzzle();
			}
		});
		this.continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				continuePuzzle();
			}
		});

        this.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRemoveGame();
            }
        });

        this.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPuzzleInfo();
            }
        });

        this.zoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPuzzleZoom();
            }
        });

		// Only presses by the user are handled, so setChecked calls in setRotationEnabled do not
		// loop back here.
		this.rotationCheckBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
				if(buttonView.isPressed()) {
					setRotationEnabled(isChecked, true);
				}
			}
		});

        // The alignment icon shows the stored layout, with bottom counting only where that option
        // exists, matching the choice shown in showAlignmentDialog.
        boolean trayBottomViewEnabled = AppUtility.isTabletWithNewPlay(getContext());
		boolean showTrayBottomView = SettingManager.getInstance(getContext()).getBoolean("showTrayBottomView", false);

		if(showTrayBottomView && trayBottomViewEnabled) {
			this.alignmentButton.setImageDrawableResource(tek.games.net.jigsawpuzzle.R.drawable.ic_flip_bottom_white_48dp);
		}
		else if(SettingManager.getInstance(getContext()).getBoolean("showLeftHandedView", false)) {
			this.alignmentButton.setImageDrawableResource(tek.games.net.jigsawpuzzle.R.drawable.ic_flip_white_48dp);
		}
		else {
			this.alignmentButton.setImageDrawableResource(tek.games.net.jigsawpuzzle.R.drawable.ic_flip_right_white_48dp);
		}
		this.alignmentButton.setVisibility(View.VISIBLE);
        this.alignmentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAlignmentDialog();
			}
		});
    }

	/**
	 * Applies only in the first three uses, with enableFirstPuzzleAsTemplated set and none of the
	 * three tutorial flags seen. It then recreates the 7x5 non-rotating board and inventory save
	 * files for this uuid from template assets. Returns true only when all steps complete; an
	 * exception is logged and gives false.
	 */
	private boolean maybeShowTemplatedTutorial(String puzzleUUID) {

		boolean showTutorial = false;

		try {
			int usageCounter = SettingManager.getInstance(getContext()).getInt("appUsageCounter", 0);
			boolean enableTemplatedPuzzle = SettingManager.getInstance(getContext()).getBoolean("enableFirstPuzzleAsTemplated", false);

			if (usageCounter < 3 && enableTemplatedPuzzle) {

				boolean gameTutorialSeen = SettingManager.getInstance(getContext()).getBoolean("isGameTutorialSeen", false);
				boolean tutorialSeenBefore = SettingManager.getInstance(getContext()).getBoolean("firstTemplatedTutorialSeen", false);
				boolean draggingTutorialSeenBefore = SettingManager.getInstance(getContext()).getBoolean("gameDraggingTutorialSeen", false);

				if (!draggingTutorialSeenBefore && !tutorialSeenBefore && !gameTutorialSeen) {

					// pre-fill the saved game with the templated board and inventory
					String gameHistoryDir = AppUtility.getPuzzleHistoryDir(getContext());

					// Slashes and dots become underscores in the directory name, so "a/b.c"
					// becomes "a_b_c".
					puzzleUUID = puzzleUUID.replace("/","_");
					puzzleUUID = puzzleUUID.replace(".","_");

					// The meta key becomes "assets_metaData_7x5_json", giving paths like
					// historyDir/assets_metaData_7x5_json/noneRotating/<uuid>/puzzleBoard.tmp.
					String metaKey = "assets/metaData/7x5.json";
					metaKey = metaKey.replace("/","_");
					metaKey = metaKey.replace(".","_");

					final String gameBoardPath = gameHistoryDir +
						"/" + metaKey + "/noneRotating/" + puzzleUUID + "/puzzleBoard.tmp";

					final String gameInventoryPath = gameHistoryDir +
						"/" + metaKey + "/noneRotating/" + puzzleUUID + "/puzzleInventory.tmp";

					// Each file is deleted and recreated empty before the template is copied in,
					// so no earlier save survives.
					AppUtility.deleteFileOrFolder(gameBoardPath);
					AppUtility.ensureFile(gameBoardPath);

					AppUtility.deleteFileOrFolder(gameInventoryPath);
					AppUtility.ensureFile(gameInventoryPath);

					AppUtility.copyAssetToFile(getContext(),
						"assets/templatedData/board7x5.json", gameBoardPath);

					AppUtility.copyAssetToFile(getContext(),
						"assets/templatedData/inventory7x5.json", gameInventoryPath);

					showTutorial = true;
				}
			}
		}
		catch (Exception ex) {
			AppUtility.logException(ex);
		}

		return showTutorial;
	}

    /**
     * Stores the new classic choice and refreshes rewards, the cut preview and the start/continue
     * state. A real click also sets selectNumberOfPiecesHintCount to 100, which ends the
     * piece-count hint for good. A null item throws inside the try and is only logged.
     */
    private void onClassicCutChanged(ConfigItem selectedItem, boolean realUserClick) {

		try {

			AppUtility.logInfo("PuzzleConfigDialog_ND","ClassicCut ItemChanged selectedItem: " + selectedItem.getKey() + " realUserClick: " + realUserClick);

			if (classicCutAdapter != null) {
				if(realUserClick) {
					SettingManager.getInstance(getContext()).putValue("selectNumberOfPiecesHintCount", String.valueOf(100));
					trackEvent(25L, "button_click");
				}
				classicSelection = selectedItem;
				updateCoinReward();
				updateStarReward();
				updatePreviewCutImage();

				// A saved game for this cut and rotation shows its progress; otherwise the start
				// button comes back.
				if (this.hasSavedPuzzle()) {
					int progressPercentage = this.getSavedProgress();
					updateProgress(realUserClick, progressPercentage);
				} else {
					updateRewardButton(realUserClick);
				}
			}
		}
		catch (Exception ex) {
			AppUtility.logException(ex);
		}
	}

    /**
     * Same flow as the classic handler, for the figural list and figuralSelection.
     */
    private void onFiguralCutChanged(ConfigItem selectedItem, boolean realUserClick) {

		try {

			AppUtility.logInfo("PuzzleConfigDialog_ND","FiguralCut ItemChanged selectedItem: " + selectedItem.getKey() + " realUserClick: " + realUserClick);

			if (figuralCutAdapter != null) {
				if(realUserClick) {
					SettingManager.getInstance(getContext()).putValue("selectNumberOfPiecesHintCount", String.valueOf(100));
					trackEvent(25L, "button_click");
				}
				figuralSelection = selectedItem;
				updateCoinReward();
				updateStarReward();
				updatePreviewCutImage();

				if (this.hasSavedPuzzle()) {
					int progressPercentage = this.getSavedProgress();
					updateProgress(realUserClick, progressPercentage);
				} else {
					updateRewardButton(realUserClick);
				}
			}
		}
		catch (Exception ex) {
			AppUtility.logException(ex);
		}
	}

    /**
     * Sets selectedStyle from the item key and shows only that style's piece-count holder with a
     * 250 ms fade. On the next frame it centers that style's cut list on its selected index and
     * re-runs the cut handler without the user flag. Rewards and start/continue state are
     * refreshed at once from the stored selection of the new style.
     */
    private void onStyleChanged(ConfigItem selectedItem, final boolean realUserClick) {

		try {

			AppUtility.logInfo("PuzzleConfigDialog_ND","PuzzleStyles ItemChanged selectedItem: " + selectedItem.getKey() + " realUserClick: " + realUserClick);

			if(styleAdapter != null) {
				if(realUserClick) {
					trackEvent(25L, "button_click");
				}
				int selectedIndex;
				if (selectedItem.getKey().equalsIgnoreCase("classic")) {
					selectedStyle = "classic";
					classicCountHolder.setVisibility(View.VISIBLE);
					figuralCountHolder.setVisibility(View.GONE);
					spiralCountHolder.setVisibility(View.GONE);
					Animation fadeIn = new AlphaAnimation(0, 1);
					fadeIn.setDuration(250);
					classicCountHolder.startAnimation(fadeIn);
					if(classicCutAdapter != null && classicCutsRecycler != null) {
						selectedIndex = classicCutAdapter.getSelectedIndex();
						if (selectedIndex != -1) {
							// For restored (not clicked) selections the classic list uses
							// smoothCenterOnPosition, given the last index, the selected index and
							// 75L; clicks use the direct centerOnPosition.
							classicCutsRecycler.post(new Runnable() {
								@Override
								public void run() {
									if(!realUserClick) {
										int lastPosition = classicCutAdapter.getItemCount() - 1;
										classicCutsRecycler.smoothCenterOnPosition(lastPosition, selectedIndex, 75L);
									}
									else {
										classicCutsRecycler.centerOnPosition(selectedIndex);
									}
									onClassicCutChanged(classicCutAdapter.getSelectedItem(), false);
								}
							});
						}
					}
				} else if (selectedItem.getKey().equalsIgnoreCase("figural")) {
					selectedStyle = "figural";
					classicCountHolder.setVisibility(View.GONE);
					figuralCountHolder.setVisibility(View.VISIBLE);
					spiralCountHolder.setVisibility(View.GONE);
					int tryOtherPuzzleStylesHint = SettingManager.getInstance(getContext()).getInt("tryOtherPuzzleStylesHintCount",0);
					Animation fadeIn = new AlphaAnimation(0, 1);
					fadeIn.setDuration(250);
					figuralCountHolder.startAnimation(fadeIn);
					// The first real switch to figural or spiral shows the piece-count bubble once
					// the fade ends, unless the counter already holds 100.
					if(tryOtherPuzzleStylesHint != 100 && realUserClick) {
						fadeIn.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								showPieceCountHint(100L);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}
						});
					}
					// String.valueOf(100L) stores "100", so later getInt reads give 100 and the
					// hint stays off.
					SettingManager.getInstance(getContext()).putValue("tryOtherPuzzleStylesHintCount", String.valueOf(100L));
					if(speechBubble != null) {
						speechBubble.hide(false, false);
					}

					if(figuralCutAdapter != null && figuralCutsRecycler != null) {
						selectedIndex = figuralCutAdapter.getSelectedIndex();
						if (selectedIndex != -1) {
							figuralCutsRecycler.post(new Runnable() {
								@Override
								public void run() {
									figuralCutsRecycler.centerOnPosition(selectedIndex);
									onFiguralCutChanged(figuralCutAdapter.getSelectedItem(),false);
								}
							});
						}
					}
				} else if (selectedItem.getKey().equalsIgnoreCase("spiral")) {
					selectedStyle = "spiral";
					classicCountHolder.setVisibility(View.GONE);
					figuralCountHolder.setVisibility(View.GONE);
					spiralCountHolder.setVisibility(View.VISIBLE);
					int tryOtherPuzzleStylesHint = SettingManager.getInstance(getContext()).getInt("tryOtherPuzzleStylesHintCount",0);
					Animation fadeIn = new AlphaAnimation(0, 1);
					fadeIn.setDuration(250);
					spiralCountHolder.startAnimation(fadeIn);
					if(tryOtherPuzzleStylesHint != 100 && realUserClick) {
						fadeIn.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								showPieceCountHint(100L);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}
						});
					}
					SettingManager.getInstance(getContext()).putValue("tryOtherPuzzleStylesHintCount", String.valueOf(100L));
					if(speechBubble != null) {
						speechBubble.hide(false, false);
					}

					if(spiralCutAdapter != null && spiralCutsRecycler != null) {
						selectedIndex = spiralCutAdapter.getSelectedIndex();
						if (selectedIndex != -1) {
							spiralCutsRecycler.post(new Runnable() {
								@Override
								public void run() {
									spiralCutsRecycler.centerOnPosition(selectedIndex);
									onSpiralCutChanged(spiralCutAdapter.getSelectedItem(), false);
								}
							});
						}
					}
				}
				updateCoinReward();
				updateStarReward();
				updatePreviewCutImage();

				if (this.hasSavedPuzzle()) {
					int progressPercentage = this.getSavedProgress();
					this.updateProgress(realUserClick, progressPercentage);
				} else {
					updateRewardButton(realUserClick);
				}
			}
		}
		catch (Exception ex) {
			AppUtility.logException(ex);
		}
	}

    /**
     * Sets checkbox tint, text colour and "rotation: on/off" text, with gold for on and white for
     * off, then refreshes rewards and the start/continue state. Rotation changes both the reward
     * values and the saved-game key.
     */
    private void setRotationEnabled(boolean enabled, boolean realUserClick) {

	    if(realUserClick) {
            trackEvent(25L, "button_click");
        }

        if(enabled) {
            this.rotationCheckBox.setButtonTintList(
                ColorStateList.valueOf(
                    ContextCompat.getColor(getContext(),
                    tek.games.net.jigsawpuzzle.R.color.colorGold)));
            this.rotationCheckBox.setTextColor(ContextCompat.getColor(getContext(),
                tek.games.net.jigsawpuzzle.R.color.colorGold));
            this.rotationEnabled = true;
            // setChecked with an unchanged value does not notify the checked-change listener, so
            // calling this from that listener does not repeat.
            this.rotationCheckBox.setChecked(true);
            String rotation = getContext().getResources().getString(tek.games.net.jigsawpuzzle.R.string.rotation);
            String on = getContext().getResources().getString(tek.games.net.jigsawpuzzle.R.string.on);
            this.rotationCheckBox.setText(rotation + ": " + on);

        }
        else {
            this.rotationCheckBox.setButtonTintList(
                ColorStateList.valueOf(
                    ContextCompat.getColor(getContext(),
                    tek.games.net.jigsawpuzzle.R.color.colorWhite)));
            this.rotationCheckBox.setTextColor(ContextCompat.getColor(getContext(),
                tek.games.net.jigsawpuzzle.R.color.colorWhite));
            this.rotationEnabled = false;
            this.rotationCheckBox.setChecked(false);
            String rotation = getContext().getResources().getString(tek.games.net.jigsawpuzzle.R.string.rotation);
            String off = getContext().getResources().getString(tek.games.net.jigsawpuzzle.R.string.off);
            this.rotationCheckBox.setText(rotation + ": " + off);
        }

		this.updateCoinReward();
        this.updateStarReward();
        this.updatePreviewCutImage();

        if(this.hasSavedPuzzle()) {
            int progressPercentage = this.getSavedProgress();
            this.updateProgress(realUserClick, progressPercentage);
        }
        else{
            updateRewardButton(realUserClick);
        }
	}

    /**
     * Same flow as the classic handler, for the spiral list and spiralSelection.
     */
    private void onSpiralCutChanged(ConfigItem selectedItem, boolean realUserClick) {

		try {

			AppUtility.logInfo("PuzzleConfigDialog_ND","SpiralCut ItemChanged selectedItem: " + selectedItem.getKey() + " realUserClick: " + realUserClick);

			if (spiralCutAdapter != null) {
				if(realUserClick) {
					SettingManager.getInstance(getContext()).putValue("selectNumberOfPiecesHintCount", String.valueOf(100));
					trackEvent(25L, "button_click");
				}
				spiralSelection = selectedItem;
				updateCoinReward();
				updateStarReward();
				updatePreviewCutImage();

				if (this.hasSavedPuzzle()) {
					int progressPercentage = this.getSavedProgress();
					updateProgress(realUserClick, progressPercentage);
				} else {
					updateRewardButton(realUserClick);
				}
			}
		}
		catch (Exception ex) {
			AppUtility.logException(ex);
		}
	}

    /**
     * Removing before adding keeps the listener registered at most once, since both
     * buildRecyclerViews and show call this.
     */
    private void registerLayoutListener() {
		stylesRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		stylesRecycler.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

    /**
     * 750 ms after the thumbnail appears, and only while showing, re-centers the style list and
     * the current style's cut list on their selected indexes without changing any selection.
     */
    private void restoreSelectionsDelayed() {

		if(puzzleItem != null && stylesRecycler != null) {
			stylesRecycler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isShowing()) {

						AppUtility.logInfo("PuzzleConfigDialog_ND", "recyclerViewsSelectedItemsSanityCheck");

						if(stylesRecycler != null && styleAdapter != null) {
							int selectedPosition = styleAdapter.getSelectedIndex();
							if(selectedPosition != -1) {
								stylesRecycler.centerOnPosition(selectedPosition);
							}
						}

						if (selectedStyle.equalsIgnoreCase("classic")) {
							if(classicCutsRecycler != null && classicCutAdapter != null) {
								int selectedPosition = classicCutAdapter.getSelectedIndex();
								if(selectedPosition != -1) {
									classicCutsRecycler.centerOnPosition(selectedPosition);
								}
							}
						} else if (selectedStyle.equalsIgnoreCase("figural")) {
							if(figuralCutsRecycler != null && figuralCutAdapter != null) {
								int selectedPosition = figuralCutAdapter.getSelectedIndex();
								if(selectedPosition != -1) {
									figuralCutsRecycler.centerOnPosition(selectedPosition);
								}
							}
						} else if (selectedStyle.equalsIgnoreCase("spiral")) {
							if(spiralCutsRecycler != null && spiralCutAdapter != null) {
								int selectedPosition = spiralCutAdapter.getSelectedIndex();
								if(selectedPosition != -1) {
									spiralCutsRecycler.centerOnPosition(selectedPosition);
								}
							}
						}
					}
				}
			}, 750L);
		}
	}

    /**
     * Clears saved progress only when a saved game exists for the current uuid, cut and rotation;
     * other cuts and the other rotation setting keep their saves.
     */
    private void deleteSavedGame() {

		if (this.hasSavedPuzzle()) {

			SelectionInfo selectionInfo = this.getSelectionInfo();
            if(selectionInfo != null && this.puzzleItem != null) {

                String puzzleUuid = this.puzzleItem.getUuid();
                String puzzleCut = selectionInfo.getName();
                if (puzzleUuid != null && puzzleUuid.length() > 0
                    && puzzleCut != null && puzzleCut.length() > 0) {

                    PuzzlePlayActivity.clearSavedProgress(getContext(), puzzleCut, rotationEnabled, puzzleUuid);
                }
            }
		}
	}

    /**
     * For items that would show ads (upgrade item with the upsell due), asks AdManager to load a
     * new rewarded and interstitial ad, passing null callbacks; exceptions are only logged.
     */
    private void clearRewardAds() {
        try {
            if (puzzleItem != null && puzzleItem.upgradeSubscription() && puzzleItem.isUpsellDue()) {
                 AdManager.init(getOwnerActivity()).loadRewarded(getOwnerActivity(), null);
				 AdManager.init(getOwnerActivity()).loadInterstitial(getOwnerActivity(), null);
            }
        }
        catch (Exception ex){
            AppUtility.logException(ex);
        }
    }

    /**
     * Writes the style, rotation and each per-style cut key as strings; restoreSelectionsFor reads
     * them back with the same keys.
     */
    private void saveSelections() {

	    if (selectedStyle != null) {
			SettingManager.getInstance(getContext()).putValue("PuzzleStyleGroupSelectedItem", selectedStyle);
            SettingManager.getInstance(getContext()).putValue("PieceRotationGroupSelectedItem", String.valueOf(rotationEnabled));
        }
		if (classicSelection != null) {
			SettingManager.getInstance(getContext()).putValue("ClassicPieceCountGroupSelectedItem", classicSelection.getKey());
        }
		if (figuralSelection != null) {
			SettingManager.getInstance(getContext()).putValue("FiguralPieceCountGroupSelectedItem", figuralSelection.getKey());
        }
		if (spiralSelection != null) {
			SettingManager.getInstance(getContext()).putValue("SpiralPieceCountGroupSelectedItem", spiralSelection.getKey());
        }
    }

    /**
     * Clears all selections and adapter marks, then reads the saved choices, defaulting to classic
     * 7x5, figural 265, spiral 258 and no rotation. A paused game with progress overrides
     * rotation, style and that style's cut with its own values; otherwise a recommended cut
     * overrides style and cut. For example, a paused game on "assets/metaData/10x7.json" with
     * rotation on gives style classic, that classic key and rotation true.
     */
    private void restoreSelectionsFor(StoreItem puzzleItem) {

		rotationEnabled = false;
		selectedStyle = "classic";
		classicSelection = null;
		figuralSelection = null;
		spiralSelection = null;

		if (classicCutAdapter != null) {
			classicCutAdapter.clearSelection();
		}
		if (figuralCutAdapter != null) {
			figuralCutAdapter.clearSelection();
		}
		if (spiralCutAdapter != null) {
			spiralCutAdapter.clearSelection();
		}
		if (styleAdapter != null) {
			styleAdapter.clearSelection();
		}

		if (puzzleItem != null) {

			String style = SettingManager.getInstance(getContext()).getString("PuzzleStyleGroupSelectedItem", "classic");
			String classic = SettingManager.getInstance(getContext()).getString("ClassicPieceCountGroupSelectedItem", "assets/metaData/7x5.json");
			String figural = SettingManager.getInstance(getContext()).getString("FiguralPieceCountGroupSelectedItem", "assets/metaData/figuralx265.json");
			String spiral = SettingManager.getInstance(getContext()).getString("SpiralPieceCountGroupSelectedItem", "assets/metaData/spiralx258.json");
			String rotation = SettingManager.getInstance(getContext()).getString("PieceRotationGroupSelectedItem", "false");

			if (puzzleItem.isGamePaused() && puzzleItem.getGameProgress() > 0) {
				rotation = String.valueOf(puzzleItem.isGameRotation());
				String pausedStyle = findStyleOf(puzzleItem.getGameCut());
				// A paused or recommended cut not found in any list ("" from findStyleOf) leaves
				// the saved defaults in place.
				if (pausedStyle.length() > 0) {
					if (pausedStyle.equalsIgnoreCase("classic")) {
						classic = puzzleItem.getGameCut();
					} else if (pausedStyle.equalsIgnoreCase("figural")) {
						figural = puzzleItem.getGameCut();
					} else if (pausedStyle.equalsIgnoreCase("spiral")) {
						spiral = puzzleItem.getGameCut();
					}
					AppUtility.logInfo("PuzzleConfigDialog_ND","pausedSelectItems " + pausedStyle + " " + puzzleItem.getGameCut());
					style = pausedStyle;
				}
			}
			else if(puzzleItem.getRecommendedCut() != null && puzzleItem.getRecommendedCut().length() > 0){
				String recommendedStyle = findStyleOf(puzzleItem.getRecommendedCut());
				if (recommendedStyle.length() > 0) {
					if (recommendedStyle.equalsIgnoreCase("classic")) {
						classic = puzzleItem.getRecommendedCut();
					}
					else if (recommendedStyle.equalsIgnoreCase("figural")) {
						figural = puzzleItem.getRecommendedCut();
					}
					else if (recommendedStyle.equalsIgnoreCase("spiral")) {
						spiral = puzzleItem.getRecommendedCut();
					}
                    AppUtility.logInfo("PuzzleConfigDialog_ND","recommendedSelectItems " + recommendedStyle + " " + puzzleItem.getRecommendedCut());
					style = recommendedStyle;
				}
            }

			// Rotation stays a string until here; only "true" in any case turns it on.
			rotationEnabled = rotation.equalsIgnoreCase("true");

			selectedStyle = style;
			if (classicCutAdapter != null) {
				// Adapters resolve keys to their own items; these are applied to the lists later
				// by applySelectionsDelayed.
				classicSelection = (classicCutAdapter.findItemByKey(classic));
			}
			if (figuralCutAdapter != null) {
				figuralSelection = (figuralCutAdapter.findItemByKey(figural));
			}
			if (spiralCutAdapter != null) {
				spiralSelection = (spiralCutAdapter.findItemByKey(spiral));
			}

			if (selectedStyle.equalsIgnoreCase("classic")) {
				AppUtility.logInfo("PuzzleConfigDialog_ND","setCurrentSelections " + classicSelection.getKey() + " " + rotationEnabled);
			}
			else if (selectedStyle.equalsIgnoreCase("figural")) {
				AppUtility.logInfo("PuzzleConfigDialog_ND","setCurrentSelections " + figuralSelection.getKey() + " " + rotationEnabled);
			}
			else if (selectedStyle.equalsIgnoreCase("spiral")) {
				AppUtility.logInfo("PuzzleConfigDialog_ND","setCurrentSelections " + spiralSelection.getKey() + " " + rotationEnabled);
			}
		}
	}

	/**
	 * Runs 250 ms after the first layout of the style list. Rotation and the three cut selections
	 * are applied before the style, because scrollToSelectedStyle runs onStyleChanged, which reads
	 * the selected index of the style's cut adapter.
	 */
	private void applySelectionsDelayed() {

		if(handler != null && puzzleItem != null) {

			AppUtility.logInfo("PuzzleConfigDialog_ND","setRecyclerViewsSelectItems");

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					applyRotationSetting();
					selectSavedClassicCut();
					selectSavedFiguralCut();
					selectSavedSpiralCut();
					scrollToSelectedStyle();
				}
			}, 250L);
		}
	}

	/**
	 * Marks the classic adapter item matching classicSelection without a user click, returning
	 * quietly if anything needed is missing or the key is unknown.
	 */
	private void selectSavedClassicCut() {

		if(classicSelection == null) {
			return;
		}
		String key = classicSelection.getKey();
        if(classicCutsRecycler == null) {
            return;
        }
		if(classicCutAdapter == null) {
			return;
		}
        int index = classicCutAdapter.indexOfKey(key);
		if(index == -1) {
			return;
		}
		classicCutAdapter.selectItem(index,false,null);
	}

	/**
	 * Same as the classic version, for figuralSelection and the figural list.
	 */
	private void selectSavedFiguralCut() {

		if(figuralSelection == null) {
			return;
		}
		String key = figuralSelection.getKey();
        if(figuralCutsRecycler == null) {
            return;
        }
		if(figuralCutAdapter == null) {
			return;
		}
        int index = figuralCutAdapter.indexOfKey(key);
		if(index == -1) {
			return;
		}
		figuralCutAdapter.selectItem(index,false,null);
	}

	/**
	 * Re-applies the current rotationEnabled as a non-user change, so the checkbox look matches
	 * and rewards are refreshed without tracking a click.
	 */
	private void applyRotationSetting() {
		setRotationEnabled(String.valueOf(rotationEnabled).equalsIgnoreCase("true"),false);
	}

	/**
	 * Runs only once views are bound. It swaps in the layout for the new orientation and rebuilds
	 * sizes, views and lists, with adapters keeping their items. For an existing item it cancels
	 * the download and calls setPuzzleItem again; the layout listener registered during the
	 * rebuild then re-applies the stored selections.
	 */
	@Override
	public void onOrientationChanged(Configuration configuration) {

    	if(previewImage != null) {

			boolean isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
			AppUtility.logInfo("PuzzleConfigDialog_ND", "onOrientationChanged isLandscape: " + isLandscape);

			super.setContentLayout(isLandscape ? tek.games.net.jigsawpuzzle.R.layout.dialog_puzzle_config_nd
				: tek.games.net.jigsawpuzzle.R.layout.dialog_puzzle_config_narrow_nd);

			this.layoutForOrientation(isLandscape);

			if (puzzleItem != null) {
				if(thumbnailTask != null && !thumbnailTask.isCancelled()) {
					thumbnailTask.cancel(true);
				}
				this.setPuzzleItem(puzzleItem);
			}
		}
	}

    /**
     * Does the same as dismiss: super.dismiss, notify the listener and hide the bubble.
     */
    @Override
    public void cancel() {
        super.dismiss();
        if (this.launchListener != null) {
            this.launchListener.onDismiss();
        }
        if(this.speechBubble != null) {
            speechBubble.hide(false, false);
        }
    }

	/**
	 * Every close path, including failed launches and cancelled rewarded videos, notifies the
	 * listener's onDismiss.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		if (this.launchListener != null) {
			this.launchListener.onDismiss();
		}
		if(this.speechBubble != null) {
			speechBubble.hide(false, false);
		}
	}

	/**
	 * One-shot: the listener removes itself on the first layout of the style list, then schedules
	 * the selections.
	 */
	@Override
	public void onGlobalLayout() {
		if(stylesRecycler != null) {
			stylesRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			applySelectionsDelayed();
		}
	}

	/**
	 * Nothing is shown without an item. Selections are restored and the layout listener registered
	 * before super.show, so the first layout applies them. An item with a missing bundle that is
	 * not paused shows a toast in the two known host activities instead of opening.
	 */
	@Override
	public void show() {

		if(puzzleItem != null) {
			logTrackedEvent("puzzleConfigDialog", "show");
			// restore rotation & cutType selections
			restoreSelectionsFor(puzzleItem);
			registerLayoutListener();

			if (puzzleItem.isBundleMissing()) {
				if (puzzleItem.isGamePaused()) {
					super.show();
				} else {
					if (getOwnerActivity() instanceof GameActivityBase) {
						((GameActivityBase) getOwnerActivity()).showToastResDuration(tek.games.net.jigsawpuzzle.R.string.to_play_bonus_puzzle_complete_others_first, 5500L);
					}
					else if (getOwnerActivity() instanceof AlternateHostActivity){
						((AlternateHostActivity) getOwnerActivity()).showToastResDuration(tek.games.net.jigsawpuzzle.R.string.to_play_bonus_puzzle_complete_others_first, 5500L);
					}
					else {
						super.show();
					}
				}
			} else {
				super.show();
			}
		}
	}

	/**
	 * Must run after create's callback, because it uses bound views. It records a performance
	 * trace, hides per-item controls, stores the item, requests fresh ads and sets up booster
	 * buttons from hasActiveRewardBooster. It then shows the loading state and starts the
	 * thumbnail load.
	 */
	public void setPuzzleItem(final StoreItem puzzleItem){

		final Trace myTrace = com.google.firebase.perf.FirebasePerformance.startTrace("PuzzleConfigDialog->setPuzzleItem");

        hideOptionalButtons();
		this.puzzleItem = puzzleItem;

		clearRewardAds();

        // A tap on the thumbnail retries only while the error panel is visible; each retry counts
        // toward the error dialog and uses the backup-host flag.
        thumbnailHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(thumbnailErrorHolder.getVisibility() == View.VISIBLE) {
                    showLoadingState();
                    showDownloadError();
                    loadThumbnail(puzzleItem, true);
                }
            }
        });

		hasBooster = SettingManager.getInstance(getContext()).getBoolean("hasActiveRewardBooster", false);
		if (hasBooster) {
			boosterLeftButton.setVisibility(View.VISIBLE);
			boosterLeftButton.startImageAnimation();
			boosterRightButton.setVisibility(View.VISIBLE);
			boosterRightButton.startImageAnimation();
		}
        else {
			boosterLeftButton.setVisibility(View.GONE);
			boosterLeftButton.stopImageAnimation();
			boosterRightButton.setVisibility(View.GONE);
			boosterRightButton.stopImageAnimation();
		}

        showLoadingState();
        loadThumbnail(puzzleItem,false);

		myTrace.stop();
	}

	/**
	 * Snapshot of one selected option, built by getSelectionInfo on each call; its fields are
	 * private and have no setters, so it cannot change later.
	 */
	public class SelectionInfo {

		/**
		 * The cut key, for example "assets/metaData/7x5.json", used as the metadata path at launch
		 * and in saved-game lookups.
		 */
		private String name;
		private int coins;
		private int stars;
		private int rotatedCoins;
		private int rotatedStars;
		private int imageRes;

		SelectionInfo(String name, int coins, int stars, int rotatedCoins, int rotatedStars, int imageRes) {
			this.name = name;
			this.coins = coins;
			this.stars = stars;
			this.rotatedCoins = rotatedCoins;
			this.rotatedStars = rotatedStars;
			this.imageRes = imageRes;
		}

		int getCoins() {
			return coins;
		}

		int getRotatedCoins() {
			return rotatedCoins;
		}

		int getStars() {
			return stars;
		}

		int getRotatedStars() {
			return rotatedStars;
		}

		int getImageRes() {
			return imageRes;
		}

		String getName() {
			return name;
		}
	}
}
