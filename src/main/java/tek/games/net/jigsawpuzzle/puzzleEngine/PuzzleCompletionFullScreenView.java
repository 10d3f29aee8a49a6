/*
 * A full-screen view for a finished puzzle. It records the result, animates in the coins, stars
 * and play time, offers a rewarded video for extra coins (through bonus buttons or a lucky
 * spinner), and holds share, save, rate, home and exit buttons. showCompletion reports the result
 * and then runs showContentDialog, at once or after a delay. The entry animation hands off to
 * ContentShowListener, and slideInMenu reveals the menu. Collecting ends in either the exit
 * animation or the bonus collection view, and both call ContentListener.onContentClose.
 * Per-showing flags feed analytics suffixes and usage counters kept in SettingManager.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import ads.AdManager;

import app.data.PuzzleListDatabase;

import app.dialogs.ConfirmationDialog;

import app.menu.items.MenuActionListener;
import app.menu.items.MenuItemType;

import app.effects.FlareBurst;

import app.analytics.SoundManager;


import app.util.AppUtility;
import app.util.PermissionHelper;
import util.RewardCalculator;
import app.util.SettingManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelSide;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.LuckySpinnerView;
import tek.games.net.jigsawpuzzle.ui.components.RewardAnimationLayout;
import tek.games.net.jigsawpuzzle.ui.components.SpeechBubbleView;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

public class PuzzleCompletionFullScreenView extends RelativeLayout {
	RelativeLayout titleHolder;
	private LinearLayout rewardHolder;
	/**
	 * Package-private so the helper listeners in this package can reach it; ContentShowListener
	 * uses it as the origin of the coin flare burst.
	 */
	LinearLayout coinRewardHolder;
	LinearLayout starRewardHolder;
	private LabelView rewardLabel, coinsLabel, starsLabel, durationLabel;
	private ImageView coinsIcon, starsIcon;
	private RelativeLayout menuHolder;
	private RewardAnimationLayout rewardAnimationLayout;
	/**
	 * Only this inner panel is moved and faded by the exit animation; the entry animation moves
	 * the whole view.
	 */
	LinearLayout contentHolder;
	private CompositeButton shareUsButton,  shareOnFbButton, rateUsButton, homeButton,saveButton,exitButton;
	/**
	 * At most these combinations are visible: collect-plus and collect-only when a rewarded video
	 * is ready, otherwise collect-no-video alone. awardBonusCoins switches back to
	 * collect-no-video alone.
	 */
	CompositeButton collectPlusPlayVideoButton,collectOnlyButton,collectNoVideoButton;
	FrameLayout videoBonusHolder;
	FrameLayout videoExtraBonusHolder;
	private FrameLayout playVideoBonusButton,playVideoExtraBonusButton;
	private LabelView videoBonusCoinLabel,videoExtraBonusCoinLabel;
	private SpeechBubbleView speechBubble;
	private CompositeButton scoreBoosterLeftButton,scoreBoosterRightButton;
	/**
	 * Only set when initViews inflated a spinner layout, which needs canUseSpinner to be true; it
	 * stays null otherwise.
	 */
	LuckySpinnerView luckySpinner;
	/**
	 * Set to null by resetState and never looked up again, so startBonusCollection and
	 * collectRewardAnimation do nothing afterwards.
	 */
	BonusRewardCollectionView bonusRewardCollection;
	private String puzzleId,puzzleImagePath;
	private Bitmap puzzleBitmap;
	private int pieceCount;
	/**
	 * Holds the isRotationEnabled value; the stats image prints it as YES or NO.
	 */
	private boolean yesNoFlag;
	private long secondsPlayed;

	public interface ContentListener{
		void onContentOpen();
		void onContentClose();
		void onContentReset();
	}

	/**
	 * Set by each showCompletion call and cleared by resetState; every call on it is null-checked.
	 */
	ContentListener contentListener;
	AdManager adManager;
	private PuzzleListDatabase gameSettings;
	/**
	 * The hosting context when it implements MenuActionListener. It is attached and detached with
	 * the window, and it is null while the view is detached.
	 */
	private MenuActionListener gameEndHost;
	ConfirmationDialog saveDialog;
	private AnimatorSet entryAnimator;
	ConfirmationDialog shareDialog;
	private AnimatorSet exitAnimator;
	/**
	 * Bound to the looper of the thread that builds the view. Every delayed UI step goes through
	 * it, including those of the helper listener classes.
	 */
	final Handler handler = new Handler();
	/**
	 * Chooses the layout set, the speech-bubble drawable and the slide-in direction of the menu.
	 */
	private LabelSide bubbleSide = LabelSide.LEFT;
	/**
	 * Makes onLeave run once until resetState clears it.
	 */
	private boolean leaveReported = false;
	private boolean contentHidden = false;
	/**
	 * Makes sendCompletionResult write the result once until resetState clears it.
	 */
	private boolean resultSent = false;
	/**
	 * Uri of an earlier save in each format. savePuzzleImage hands it back instead of saving
	 * again.
	 */
	Uri savedPhotoUri = null;
	Uri savedPuzzleUri = null;
	/**
	 * True while the save thread runs; the share and save dialogs refuse to open meanwhile.
	 */
	boolean imageSaving = false;
	/**
	 * Guards playBonusVideo against a second start. awardBonusCoins clears it in its delayed step,
	 * and showContentDialog and resetState also clear it.
	 */
	boolean bonusVideoRunning = false;
	/**
	 * null until isSpinnerViewEnabled first decides with a spinner present; after that the
	 * decision is fixed for the view's lifetime.
	 */
	private Boolean spinnerEnabledCache = null;


	/**
	 * The coin reward offered or granted for the end-of-game video, sent in the usage analytics
	 * bundle.
	 */
	private int endRVideoReward = 0;
	boolean extraIncentive = false;
	/**
	 * videoReady, videoWatched and extraIncentive choose the suffixes of result events in
	 * logContentEvent.
	 */
	private boolean videoReady = false;
	private boolean videoWatched = false;
	/**
	 * Makes reportRewardVideoUsage send once per showing.
	 */
	private boolean usageReported = false;

	public PuzzleCompletionFullScreenView(Context context, AttributeSet attrs) {
		// Delegates with a default style of 0.
		this(context, attrs, 0);
	}

	public PuzzleCompletionFullScreenView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context, attrs, defStyle, 0);
	}

	/**
	 * Reads two attributes of the custom_layout styleable. Index 0 is a boolean that picks LEFT
	 * when true and RIGHT otherwise. Index 1, when present, is a string parsed by
	 * LabelSide.fromString, which uses the boolean result as its fallback. The side and
	 * canUseSpinner then choose one of six layouts.
	 */
	protected void initViews(Context context, AttributeSet attrs, int defStyle, int resId) {
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.custom_layout, defStyle, resId);

		boolean isLeftHandSide = a.getBoolean(0, false);

		if (isLeftHandSide){
			bubbleSide = LabelSide.LEFT;
		}
		else{
			bubbleSide = LabelSide.RIGHT;
		}

		String sideValue = a.getString(1);

		if (sideValue!=null){
			// A string such as a third side lets fromString return a value other than LEFT or
			// RIGHT, which sends the code to the bottom layouts below.
			bubbleSide = LabelSide.fromString(sideValue, bubbleSide);
		}

		if (bubbleSide == LabelSide.LEFT){
			if (canUseSpinner()){
				View.inflate(context, R.layout.puzzle_completion_full_screen_spinner_left_handed_view, this);
				luckySpinner = findViewById(R.id.pnlVideoBonusSpinnerHolder);
			}
			else {
				View.inflate(context, R.layout.puzzle_completion_full_screen_left_handed_view, this);
			}
		}
		else if (bubbleSide == LabelSide.RIGHT){
			if (canUseSpinner()){
				View.inflate(context, R.layout.puzzle_completion_full_screen_spinner_view, this);
				luckySpinner = findViewById(R.id.pnlVideoBonusSpinnerHolder);
			}
			else {
				View.inflate(context, R.layout.puzzle_completion_full_screen_view, this);
			}
		}
		else{
			// Neither LEFT nor RIGHT: the bottom layouts are used.
			if (canUseSpinner()){
				View.inflate(context, R.layout.puzzle_completion_full_screen_spinner_bottom_view, this);
				luckySpinner = findViewById(R.id.pnlVideoBonusSpinnerHolder);
			}
			else {
				View.inflate(context, R.layout.puzzle_completion_full_screen_bottom_view, this);
			}
		}

		titleHolder = findViewById(R.id.titleHolder);
		rewardHolder = findViewById(R.id.pnlRewardHolder);
		coinRewardHolder = findViewById(R.id.pnlCoinRewardHolder);
		starRewardHolder = findViewById(R.id.pnlStarRewardHolder);
		rewardLabel = findViewById(R.id.lblGameReward);
		coinsLabel = findViewById(R.id.lblGameCoins);
		starsLabel = findViewById(R.id.lblGameStars);
		coinsIcon = findViewById(R.id.imgGameCoins);
		starsIcon = findViewById(R.id.imgGameStars);
		durationLabel = findViewById(R.id.lblGameDuration);
		menuHolder = findViewById(R.id.pnlMenuHolder);
		rewardAnimationLayout = findViewById(R.id.rewardAnimationLayout);
		contentHolder = findViewById(R.id.pnlContentHolder);
		shareUsButton = findViewById(R.id.btnShareUs);
		shareOnFbButton = findViewById(R.id.btnShareOnFb);
		rateUsButton = findViewById(R.id.btnRateUs);
		homeButton = findViewById(R.id.btnHome);
		saveButton = findViewById(R.id.btnSave);
		exitButton = findViewById(R.id.btnExit);
		collectPlusPlayVideoButton = findViewById(R.id.btnCollectPlusPlayVideo);
		collectOnlyButton = findViewById(R.id.btnCollectOnly);
		collectNoVideoButton = findViewById(R.id.btnCollectNoVid);
		videoBonusHolder = findViewById(R.id.pnlVideoBonusHolder);
		videoExtraBonusHolder = findViewById(R.id.pnlVideoExtraBonusHolder);
		playVideoBonusButton = findViewById(R.id.btnPlayVideoBonus);
		playVideoExtraBonusButton = findViewById(R.id.btnPlayVideoExtraBonus);
		videoBonusCoinLabel = findViewById(R.id.lblVideoBonusCoinCount);
		videoExtraBonusCoinLabel = findViewById(R.id.lblVideoExtraBonusCoinCount);
		speechBubble = findViewById(R.id.speechBubbleView);
		scoreBoosterLeftButton = findViewById(R.id.btnScoreBoosterLeft);
		scoreBoosterRightButton = findViewById(R.id.btnScoreBoosterRight);
		bonusRewardCollection = findViewById(R.id.bonusRewardCollectionView);

		// The cast needs an Activity context; any other context throws ClassCastException while
		// the view is being built.
		adManager = AdManager.init((Activity)getContext());
		gameSettings = PuzzleListDatabase.initInstance(context);
		bonusVideoRunning=false;
		videoReady = false;
		extraIncentive = false;
		videoWatched = false;
		endRVideoReward = 0;
		usageReported = false;

		// Every bonus and collect control starts hidden; showContentDialog decides which ones to
		// show for each puzzle.
		videoBonusHolder.setVisibility(GONE);
		videoExtraBonusHolder.setVisibility(GONE);
		collectPlusPlayVideoButton.setVisibility(GONE);
		if (luckySpinner!=null)
			luckySpinner.setVisibility(GONE);
		collectOnlyButton.setVisibility(GONE);
		collectNoVideoButton.setVisibility(GONE);

		// Each menu button logs a user event first and then acts. Rate and exit pass postOperation
		// true, so notifyHost skips the click sound that home plays.
		shareUsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				logContentEvent(true,"share");

				showShareDialog();
			}
		});

		shareOnFbButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				logContentEvent(true,"share");

				shareOnFacebook();
			}
		});

		rateUsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				logContentEvent(true,"rate");

				notifyHost(MenuItemType.RATE, true);
			}
		});

		homeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				logContentEvent(true,"home");

				notifyHost(MenuItemType.HOME,false);
			}
		});

		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				logContentEvent(true,"save");

				showSaveDialog();
			}
		});

		exitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				logContentEvent(true,"exit");

				notifyHost(MenuItemType.EXIT, true);
			}
		});

		scoreBoosterLeftButton.setVisibility(GONE);
		scoreBoosterRightButton.setVisibility(GONE);

		// Entry parts run 250 ms, and the wobble and fades run 375 ms.
		setupAnimations(250);
	}

	public boolean isContentHidden(){
		// True once hideContent has hidden the panel, either at once or at the end of the exit
		// animation; showCompletion sets it back to false.
		return contentHidden;
	}

	/**
	 * Runs once per showing. It deletes the cached puzzle image if unused, then logs the reason as
	 * a result event with suffixes (for example "back_noWatch") and a "leave" user event. Errors
	 * are logged, not thrown.
	 */
	public void onLeave(String reason){
		try{
			if (!leaveReported) {
				leaveReported = true;

				releaseSavedPuzzle();

				logContentEvent(false, reason);
				logContentEvent(true, "leave");
			}
		}
		catch (Exception ex){
			AppUtility.logException(ex);
		}
	}


	/**
	 * Picks one hint at random from those that qualify. Save, rate and share each qualify while
	 * their action was never taken (stored time ≤ 0) and the hint has been shown at most three
	 * times (count 0 to 2). The home-screen hint qualifies only in the first three uses and until
	 * seen, and it then displaces the others. Every tenth use with no hint qualifying, the three
	 * counts are set to 2 and the share time to 0. That grants each hint whose action time is
	 * still 0 one more showing, from the next call on.
	 */
	final void showRandomHint(){
		try{
		    //On every 10 puzzle.. increase the chance of showing hints
			int usageCount = SettingManager.getInstance(getContext()).getInt("appUsageCounter",0);

			long lastShareTime = SettingManager.getInstance(getContext()).getLong("last_score_share_time",0);
			long lastRateTime = SettingManager.getInstance(getContext()).getLong("LastRateTime",0);
			long lastSaveTime = SettingManager.getInstance(getContext()).getLong("last_puzzle_save_time",0);

			int shareHintCount = SettingManager.getInstance(getContext()).getInt("share_score_hint_count",0);
			int rateHintCount = SettingManager.getInstance(getContext()).getInt("rate_us_hint_count",0);
			int saveHintCount = SettingManager.getInstance(getContext()).getInt("save_puzzle_hint_count",0);

			boolean isHomeScreenHintSeen = SettingManager.getInstance(getContext()).getBoolean("isHomeScreenHintSeen",false);

			// Example: share count 2 and share time 0 qualifies; after this showing the count
			// becomes 3 and the hint stops.
			boolean showShareScoreHint = lastShareTime<= 0 && shareHintCount<=2;
			boolean showRateUsHint = lastRateTime<=0 && rateHintCount<=2;
			boolean showSavePuzzleHint = saveHintCount<=2 && lastSaveTime<=0;

			boolean showHomeScreenHint = usageCount<=2 && !isHomeScreenHintSeen;

			// The reset is written to settings only; the flags above were already computed, so
			// this call still shows nothing.
			if (!showHomeScreenHint && !showSavePuzzleHint && !showRateUsHint && !showShareScoreHint){
				if (usageCount%10==0 && usageCount>0){
					shareHintCount = 2;
					rateHintCount = 2;
					saveHintCount = 2;

					SettingManager.getInstance(getContext()).putValue("share_score_hint_count", String.valueOf(shareHintCount));
					SettingManager.getInstance(getContext()).putValue("rate_us_hint_count", String.valueOf(rateHintCount));
					SettingManager.getInstance(getContext()).putValue("save_puzzle_hint_count", String.valueOf(saveHintCount));
					// SettingManager stores strings here, so numbers and booleans are written with
					// String.valueOf.
					SettingManager.getInstance(getContext()).putValue("last_score_share_time", String.valueOf(0));
				}
			}

			ArrayList<String> activities = new ArrayList<>();

			if (showHomeScreenHint){
				activities.add("showHomeScreenHint");
			}
			else{
				if (showSavePuzzleHint) {
					activities.add("showSavePuzzleHint");
				}

				if (showRateUsHint) {
					activities.add("showRateUsHint");
				}

				if (showShareScoreHint) {
					activities.add("showShareScoreHint");
				}
			}

			if (activities.size()>0){
				Random rnd = new Random();

				// nextInt gives an index from 0 to size-1, so each qualifying hint is equally
				// likely.
				int hintIndex = rnd.nextInt(activities.size());

				if (hintIndex<activities.size()){
					final String hint = activities.get(hintIndex);

					if (hint.equalsIgnoreCase("showHomeScreenHint")){
						// Marked seen as soon as it is chosen, so it shows at most once.
						SettingManager.getInstance(getContext()).putValue("isHomeScreenHintSeen", String.valueOf(true));

						int speechBubbleRes = bubbleSide==LabelSide.LEFT ? R.drawable.speech_bubble_left : R.drawable.speech_bubble_right;

						speechBubble.showNearView(R.string.navigate_to_home_screen, 130, 90, homeButton, 6,-3,1500,6000,true,true,speechBubbleRes);
						homeButton.playFrameTransition(20,1000,200, ContextCompat.getColor(getContext(), R.color.colorShimmer),false,true,false);
					}
					else if (hint.equalsIgnoreCase("showSavePuzzleHint")){
						SettingManager.getInstance(getContext()).putValue("save_puzzle_hint_count", String.valueOf(saveHintCount + 1));

						int speechBubbleRes = bubbleSide==LabelSide.LEFT ? R.drawable.speech_bubble_left : R.drawable.speech_bubble_right;


						speechBubble.showNearView(R.string.save_puzzle_in_gallery,110,78,saveButton,5,-3,1500,6000,true,true,speechBubbleRes);
					}
					else if (hint.equalsIgnoreCase("showRateUsHint")){
						SettingManager.getInstance(getContext()).putValue("rate_us_hint_count", String.valueOf(rateHintCount + 1));

						int speechBubbleRes = bubbleSide==LabelSide.LEFT ? R.drawable.speech_bubble_left : R.drawable.speech_bubble_right;

						speechBubble.showNearView(R.string.rate_us_on_store,120,78,rateUsButton,5,3,1500,6000,true,true,speechBubbleRes);
					}
					else if (hint.equalsIgnoreCase("showShareScoreHint")){
						SettingManager.getInstance(getContext()).putValue("share_score_hint_count", String.valueOf(shareHintCount + 1));

						int speechBubbleRes = bubbleSide==LabelSide.LEFT ? R.drawable.speech_bubble_left : R.drawable.speech_bubble_right;

						speechBubble.showNearView(R.string.share_your_score,100,71,shareUsButton,5,2,1500,6000,true,true,speechBubbleRes);
					}
				}
			}
		}
		catch (Exception ex){
			AppUtility.logException(ex);
		}
	}

	/**
	 * Shows the watch-video hint under the same limits as showRandomHint. The hint needs
	 * showBonusCoin, no pending database sync, at most three earlier showings and no bonus video
	 * ever requested; playBonusVideo writes last_video_watch_time. On every tenth use with the
	 * hint blocked, the count goes back to 2 and that time to 0, allowing one more showing on a
	 * later call. The bubble points at collect-plus in spinner mode, otherwise at the extra or the
	 * plain bonus button.
	 */
	final void showWatchVideoHint(boolean showBonusCoin, boolean showExtraIncentive){
		try{
			boolean pendingCoinLives = PuzzleListDatabase.initInstance(getContext()).hasPendingSync();

			//On every 10 puzzle.. increase the chance of showing hints
			int usageCount = SettingManager.getInstance(getContext()).getInt("appUsageCounter",0);
			int totalWatchVideoHintShown = SettingManager.getInstance(getContext()).getInt("watch_video_hint_count",0);
			long lastWatchVideoShownTime = SettingManager.getInstance(getContext()).getLong("last_video_watch_time",0);

			boolean showWatchVideoHint = !pendingCoinLives && showBonusCoin && totalWatchVideoHintShown<=2 && lastWatchVideoShownTime<=0;

			if (!showWatchVideoHint){
				if (usageCount%10==0 && usageCount>0){
					totalWatchVideoHintShown = 2;

					SettingManager.getInstance(getContext()).putValue("watch_video_hint_count", String.valueOf(totalWatchVideoHintShown));
					SettingManager.getInstance(getContext()).putValue("last_video_watch_time", String.valueOf(0));
				}
			}

			if (showWatchVideoHint){
				SettingManager.getInstance(getContext()).putValue("watch_video_hint_count", String.valueOf(totalWatchVideoHintShown + 1));

				int speechBubbleRes = bubbleSide==LabelSide.LEFT ? R.drawable.speech_bubble_left : R.drawable.speech_bubble_right;

				if (isSpinnerViewEnabled()){
					speechBubble.showNearView(R.string.watch_video_for_reward,130,90,collectPlusPlayVideoButton,8,-5,1000,5500,true,true,speechBubbleRes);
				}
				else{
					if (showExtraIncentive) {
						speechBubble.showNearView(R.string.watch_video_for_reward, 130, 90, playVideoExtraBonusButton, 8, -5, 1000, 5500, true, true, speechBubbleRes);
					} else {
						speechBubble.showNearView(R.string.watch_video_for_reward, 130, 90, playVideoBonusButton, 8, -5, 1000, 5500, true, true, speechBubbleRes);
					}
				}
			}
		}
		catch (Exception ex){
			AppUtility.logException(ex);
		}
	}

	private boolean isMainThread(){
		return (Looper.myLooper() == Looper.getMainLooper());
	}

	private void showToastRes(int messageRes){
		showToast(getResources().getString(messageRes));
	}

	/**
	 * Prefers the host's own message display. Without a host it shows a Toast directly on the main
	 * thread, and from other threads it posts the Toast through handler 50 ms later. The save
	 * callbacks rely on this because they run on a worker thread.
	 */
	final void showToast(final String message){
		if (gameEndHost!=null){
			gameEndHost.showMessage(message,Toast.LENGTH_SHORT);
		}
		else{
			if (isMainThread()){
				Toast.makeText(getContext(),message,Toast.LENGTH_SHORT).show();
			}
			else{
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getContext(),message,Toast.LENGTH_SHORT).show();
					}
				},50);
			}
		}
	}

	/**
	 * Builds both animator sets once. Entry acts on this whole view: it scales 0.4 to 1, turns
	 * from 20° to 0, drops in from 300 dp above, wobbles ±25 px sideways and fades in. The wobble
	 * and fade take 1.5 times the delay, so 250 gives 375 ms. Exit only lifts contentHolder 300 dp
	 * and fades it out.
	 */
	private void setupAnimations(long completionShowDelay){
		entryAnimator = new AnimatorSet();

		entryAnimator.playTogether(
				ObjectAnimator.ofFloat(this,"scaleX",0.4f,0.7f,1.0f).setDuration(completionShowDelay),
				ObjectAnimator.ofFloat(this,"scaleY",0.4f,0.7f,1.0f).setDuration(completionShowDelay),
				ObjectAnimator.ofFloat(this,"rotation",20,0f).setDuration(completionShowDelay),
				ObjectAnimator.ofFloat(this,"translationY",AppUtility.dpToPx(getContext(),300)*-1,0).setDuration(completionShowDelay),
				ObjectAnimator.ofFloat(this,"translationX",0f,0.1f,-25,0.26f,25,0.42f,-25,0.58f,25,0.74f,-25,0.9f,1f,0f).setDuration(completionShowDelay*3/2),
				ObjectAnimator.ofFloat(this,"alpha",0f,1f).setDuration(completionShowDelay*3/2)
		);

		exitAnimator = new AnimatorSet();

		exitAnimator.playTogether(
				ObjectAnimator.ofFloat(contentHolder,"translationY",0,AppUtility.dpToPx(getContext(),300)*-1).setDuration(completionShowDelay),
				ObjectAnimator.ofFloat(contentHolder,"alpha",1f,0f).setDuration(completionShowDelay*3/2)
		);
	}

	/**
	 * Decides whether a spinner layout is inflated. It needs Android O or later, a device that is
	 * not low-memory and the allowSpinnerView setting, which defaults to false; any exception
	 * gives false. It runs during initViews, before any child views exist.
	 */
	private boolean canUseSpinner(){
		try{
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O && !AppUtility.isLowMemoryDevice()){
				return SettingManager.getInstance(getContext()).getBoolean("allowSpinnerView", false);
			}
		}
		catch (Exception ex){
			AppUtility.logException(ex);
		}
		return false;
	}

	final boolean isSunRayAnimationAllowed(){
		try{
			// Unlike the spinner, this setting defaults to true.
			return Build.VERSION.SDK_INT>=Build.VERSION_CODES.O && !AppUtility.isLowMemoryDevice() && SettingManager.getInstance(getContext()).getBoolean("allowSunRayAnimation",true);
		}
		catch (Exception ex){
			AppUtility.logException(ex);
		}
		return false;
	}

	/**
	 * Decides whether an inflated spinner is actually used. That takes a second setting,
	 * isSpinnerViewEnabled, which defaults to false. A low-memory device caches false. With no
	 * spinner view it returns false each time without caching.
	 */
	private boolean isSpinnerViewEnabled(){
		try{
			if (spinnerEnabledCache!=null){
				return spinnerEnabledCache;
			}
			else{
				if (luckySpinner!=null){
					if (AppUtility.isLowMemoryDevice()){
						spinnerEnabledCache = false;
						return false;
					}
					else{
						spinnerEnabledCache = SettingManager.getInstance(getContext()).getBoolean("isSpinnerViewEnabled", false);
						return spinnerEnabledCache;
					}
				}
			}
		}
		catch (Exception ex){
			AppUtility.logException(ex);
		}
		return false;
	}

	/**
	 * Does nothing while no host is attached. The click sound plays only when postOperation is
	 * false.
	 */
	private void notifyHost(MenuItemType menuItem, boolean postOperation){
		if (gameEndHost!=null){
			if (!postOperation){
				trackEvent(50,"button_click");
			}

			gameEndHost.onMenuItemSelected(menuItem);
		}
	}

	/**
	 * Example: 3725 s becomes 3,725,000 ms, which gives 1 hour, 62 minus 60 = 2 minutes and 3725
	 * minus 3720 = 5 seconds, so "01:02:05". Hours are not capped: 360000 s gives "100:00:00".
	 */
	private String formatDuration(long secondsPlayed){
		secondsPlayed = secondsPlayed * 1000;

		return String.format("%02d:%02d:%02d",
				TimeUnit.MILLISECONDS.toHours(secondsPlayed),
				TimeUnit.MILLISECONDS.toMinutes(secondsPlayed) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(secondsPlayed)),
				TimeUnit.MILLISECONDS.toSeconds(secondsPlayed) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(secondsPlayed))
		);
	}

	/**
	 * User actions go to puzzle_completion_event with the action unchanged. Results go to
	 * puzzle_completion_result with suffixes added in a fixed order: video state (_watch, _noWatch
	 * or _noVid), then _incent, then _spin. Example: "back" with a ready but unwatched video,
	 * extra incentive and spinner gives "back_noWatch_incent_spin". A null action logs nothing.
	 */
	final void logContentEvent(boolean userAction, String action){
		try{
			String eventName =  userAction ? "puzzle_completion_event" :"puzzle_completion_result";

			if (action!=null && eventName!="" && action!=""){
				if (!userAction){
					if (videoReady){
						if (videoWatched){
							action += "_watch";
						}
						else{
							action += "_noWatch";
						}
					}
					else{
						action += "_noVid";
					}

					if (extraIncentive)
						action += "_incent";

					if (isSpinnerViewEnabled())
						action += "_spin";
				}

				logEvent(eventName, action);
			}
		}
		catch (Exception ex){
			AppUtility.logException(ex);
		}
	}

	/**
	 * Sends the action as the single "action" string of an analytics event and also writes it to
	 * the info log.
	 */
	private void logEvent(String eventName, String action){
		AppUtility.logInfo("PuzzleCompletionFullScreenView",eventName + " -> " + action);

		Bundle params = new Bundle();
		params.putString("action", action);

		AppUtility.logAnalyticsEvent(getContext(),eventName,params);
	}

	/**
	 * Writes both share-time keys before launching. A non-zero last_score_share_time stops the
	 * share hint until the tenth-use reset clears it. The send intent carries the link text and
	 * the saved JPEG, with read permission on the Uri. Launch failures are only logged, and
	 * share_score_open is logged only after a successful start.
	 */
	private void shareScore(Uri savedPuzzleUri,String providedShareText){
		SettingManager.getInstance(getContext()).putValue("last_score_share_time", String.valueOf(new Date().getTime()));
		SettingManager.getInstance(getContext()).putValue("LastSharedTime", String.valueOf(new Date().getTime()));

		Intent sendIntent = new Intent();

		sendIntent.setAction(Intent.ACTION_SEND);

		sendIntent.putExtra(Intent.EXTRA_TEXT, providedShareText);
		sendIntent.putExtra(Intent.EXTRA_STREAM, savedPuzzleUri); // Attach image here

		sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY| Intent.FLAG_ACTIVITY_MULTIPLE_TASK| Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

		sendIntent.setType("image/jpeg");

		try{
			getContext().startActivity(sendIntent);

			logEvent("common_menu","share_score_open");
		}
		catch (Exception ex){
			AppUtility.logException(ex);
		}
	}

	private void shareOnFacebook(){
	}

	/**
	 * Writes the result and progress at most once until resetState. The caller passes coins as
	 * livesCount and stars as ratingCount.
	 */
	private void sendCompletionResult(String packageId, int livesCount, int ratingCount, String imageName,int pieceCount,boolean isRotationEnabled, long timeSpent){
		if (!resultSent){
			resultSent = true;

			gameSettings.recordPuzzleResult(packageId, livesCount,ratingCount,imageName,pieceCount,isRotationEnabled,timeSpent);
			//update progress of user game
			gameSettings.updateProgress(livesCount, ratingCount, pieceCount, timeSpent);
		}
	}

	private void releaseSavedPuzzle(){
		// Skipped when no puzzle id is set, such as before the first showing or after resetState.
		if (puzzleId!=null && puzzleId.length()>0){
			PuzzleListDatabase.initInstance(getContext()).deleteImageIfUnused(puzzleId,false);
		}
	}

	/**
	 * Scales the source to exactly width by height; the x and y scales are separate, so the aspect
	 * ratio is not kept. It then draws the badge in the bottom-right corner. Example for width
	 * 1070: the badge is at most 107 px wide, or its own width if smaller, with height scaled to
	 * match. It sits flush with the bottom, and its left edge is 1.25 badge widths from the right.
	 * On an exception the partly drawn bitmap, or null if creation failed, is returned.
	 */
	private Bitmap makeWatermarkedPhoto(Bitmap originalImage, int width, int height){
		Bitmap savedImage = null;
		int sourceWidth,sourceHeight;

		try{
			savedImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			sourceWidth = originalImage.getWidth();
			sourceHeight = originalImage.getHeight();

			float xScale = (float) width / sourceWidth;
			float yScale = (float) height / sourceHeight;

			Matrix scaleTransformation = new Matrix();
			scaleTransformation.setScale(xScale, yScale, 0, 0);

			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			Canvas canvas = new Canvas(savedImage);
			canvas.setMatrix(scaleTransformation);
			canvas.drawBitmap(originalImage, 0, 0, paint);

			//Now set the matrix to null
			canvas.setMatrix(null);

			Bitmap sampleWatermarkBmp = BitmapFactory.decodeResource(getResources(), R.drawable.water_mark_badge_smaller);

			int desiredWatermarkWidth = width/10;

			int finalWaterMarkWidth = Math.min(desiredWatermarkWidth,sampleWatermarkBmp.getWidth());

			Bitmap resizedWatermark = AppUtility.scaleCenterCrop(sampleWatermarkBmp,finalWaterMarkWidth,(sampleWatermarkBmp.getHeight()*finalWaterMarkWidth)/sampleWatermarkBmp.getWidth());

			int xPadding = (resizedWatermark.getWidth()*5)/4;
			float yPadding = resizedWatermark.getHeight();

			canvas.drawBitmap(resizedWatermark,width-xPadding,height-yPadding,paint);
		}
		catch (Exception ex){
			AppUtility.logException(ex);
		}

		return savedImage;
	}

	/**
	 * Draws the scaled puzzle, then the bar image along the bottom edge, then labels and values at
	 * fixed pixel spots measured from the bottom. Size is at 60 px up, Time at 35 px up and
	 * Rotating at 15 px up. The x offsets and the 35 px text size do not scale with width;
	 * savePuzzleImage always passes 1070 by 720. Labels use the colour from progressbar_color and
	 * values use gold in a second font.
	 */
	private Bitmap makeStatsImage(Bitmap originalImage, int width, int height,int pieces,boolean rotationEnabled,String duration){
		Bitmap savedImage = null;
		int sourceWidth,sourceHeight;

		try{
			savedImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			sourceWidth = originalImage.getWidth();
			sourceHeight = originalImage.getHeight();

			float xScale = (float) width / sourceWidth;
			float yScale = (float) height / sourceHeight;

			Matrix scaleTransformation = new Matrix();
			scaleTransformation.setScale(xScale, yScale, 0, 0);

			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			Canvas canvas = new Canvas(savedImage);
			canvas.setMatrix(scaleTransformation);
			canvas.drawBitmap(originalImage, 0, 0, paint);

			//Now set the matrix to null
			canvas.setMatrix(null);

			Bitmap sampleWatermarkBmp = BitmapFactory.decodeResource(getResources(), R.drawable.water_mark_bar);

			canvas.drawBitmap(sampleWatermarkBmp,0,height-sampleWatermarkBmp.getHeight(),paint);

			Paint textPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

			Typeface typeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/FontTypeFace1.ttf");

			final int textColor = ContextCompat.getColor(getContext(),R.color.progressbar_color);

			textPaint.setColor(textColor);
			textPaint.setTextSize(35);
			textPaint.setTypeface(typeFace);

			float startIncrementalY = height - 60;

			canvas.drawText("Size: ",10,startIncrementalY,textPaint);

			startIncrementalY = height - 15;

			canvas.drawText("Rotating: ",10,startIncrementalY,textPaint);

			startIncrementalY = height - 35;

			canvas.drawText("Time: ",420,startIncrementalY,textPaint);

			Typeface gameTypeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/FontTypeFace3.ttf");
			final int valueColor = ContextCompat.getColor(getContext(),R.color.colorGold);

			textPaint.setColor(valueColor);
			textPaint.setTypeface(gameTypeFace);
			textPaint.setTextSize(35);

			startIncrementalY = height - 60;

			String value = String.valueOf(pieces) + " Pieces";

			canvas.drawText(value,95,startIncrementalY,textPaint);

			startIncrementalY = height - 15;

			value = "NO";

			if (rotationEnabled)
				value = "YES";

			canvas.drawText(value,165,startIncrementalY,textPaint);

			startIncrementalY = height - 35;

			value = duration;

			canvas.drawText(value,510,startIncrementalY,textPaint);
		}
		catch (Exception ex){
			AppUtility.logException(ex);
		}

		return savedImage;
	}

	/**
	 * If an earlier save's Uri and a callback are given, it answers with that Uri and saves
	 * nothing. Otherwise a worker thread saves: it uses the in-memory bitmap, or decodes
	 * puzzleImagePath sampled for 1070x720 when cropImage is set or the bitmap is null. It builds
	 * a stats image or a watermarked image, saves that under fileName and recycles it. If
	 * processing returned null, the plain image is saved instead. onSaved runs on the worker
	 * thread, with null when nothing could be loaded or an exception occurred.
	 */
	private void savePuzzleImage(final boolean saveStatsImage,final Uri savedPuzzleImageUri, final String fileName, final boolean cropImage, final ValueCallback onSaved){
		try{
			//Saved Puzzle Uri
			if (savedPuzzleImageUri!=null && onSaved!=null){
				onSaved.onValue(savedPuzzleImageUri);
				return;
			}

			imageSaving = true;

			Thread saveThread = new Thread(new Runnable() {
				@Override
				public void run() {
					Uri uri = null;

					try{
						Bitmap finalPuzzleImage = cropImage ? null : puzzleBitmap;

						if (finalPuzzleImage==null){
							//Saving existing cached puzzle image
							if (AppUtility.assetOrFileExists(getContext(), puzzleImagePath)){
								try{
									// The returned array's first entry is used as the sample size
									// for loadBitmap.
									int[] imageSizes = AppUtility.getImageSizeAndSample(getContext(),puzzleImagePath,1070,720);

									finalPuzzleImage = AppUtility.loadBitmap(getContext(),puzzleImagePath,imageSizes[0], Bitmap.Config.ARGB_8888);
								}
								catch (Exception ex){
									AppUtility.logException(ex);
								}
							}
						}

						if (finalPuzzleImage!=null){
							Bitmap finalBimap = finalPuzzleImage;

							if (saveStatsImage){
								finalBimap = makeStatsImage(finalPuzzleImage,1070,720,pieceCount,yesNoFlag,durationLabel.getText().toString());
							}
							else{
								finalBimap = makeWatermarkedPhoto(finalPuzzleImage,1070,720);
							}

							if (finalBimap!=null){
								uri = AppUtility.saveBitmapToGallery(getContext(), finalBimap,fileName);
								//recycle this image now
								finalBimap.recycle();
							}
							else{
								uri = AppUtility.saveBitmapToGallery(getContext(), finalPuzzleImage,fileName);
							}
						}

						onSaved.onValue(uri);
					}
					catch (Exception ex){
						AppUtility.logException(ex);

						if (onSaved!=null){
							onSaved.onValue(null);
						}
					}

					// Also reached after a failure, because the catch above does not rethrow, so
					// the dialogs open again.
					imageSaving = false;
				}
			});

			saveThread.start();
		}
		catch (Exception ex){
			AppUtility.logException(ex);

			if (onSaved!=null){
				onSaved.onValue(null);
			}
		}
	}

	/**
	 * Called when the collect animation starts. After this, taps on these buttons do nothing, so
	 * the collection cannot be started twice and a video cannot start while it runs.
	 */
	private void clearClickListeners(){
		if (collectOnlyButton!=null)
			collectOnlyButton.setOnClickListener(null);

		if (collectPlusPlayVideoButton!=null)
			collectPlusPlayVideoButton.setOnClickListener(null);

		if (collectNoVideoButton!=null)
			collectNoVideoButton.setOnClickListener(null);

		if (playVideoBonusButton!=null)
			playVideoBonusButton.setOnClickListener(null);

		if (playVideoExtraBonusButton!=null)
			playVideoExtraBonusButton.setOnClickListener(null);

		if (collectPlusPlayVideoButton!=null)
			collectPlusPlayVideoButton.setOnClickListener(null);
	}

	/**
	 * Returns true only with a rewarded ad ready, allowExtraVideoIncentive on, at least 8 app uses
	 * and at least 5 recorded video offers. The integer watch rate picks a divisor: above 60%
	 * never qualifies, 50–60% uses 7, below 25% uses 3, and 25–49% uses 5. The result is true when
	 * the offer count divides evenly. Example: 2 watched of 10 is 20%, and 10 % 3 = 1, so false;
	 * at 12 offers it is true. showContentDialog raises the offer count only after this check.
	 */
	private boolean getExtraIncentiveRewardAvailability(){
		boolean result = false;

		try{
			if (adManager!=null && adManager.canShowRewarded() && SettingManager.getInstance(getContext()).getBoolean("allowExtraVideoIncentive",false)){
				int totalAppUsageCount = SettingManager.getInstance(getContext()).getInt("appUsageCounter",0);

				if (totalAppUsageCount>=8){
					int totalRVideoWatched = SettingManager.getInstance(getContext()).getInt("totalGameEndRVideoWatched",0);
					int totalRVideoAvailability = SettingManager.getInstance(getContext()).getInt("totalGameEndRVideoAvailability",0);

					int probability = 5;

					if (totalRVideoAvailability>=5){
						int percentage = (totalRVideoWatched*100)/totalRVideoAvailability;

						if (percentage<=60){
							if (percentage<=60 && percentage>=50){
								//Chance 1 in 7
								probability = 7;
							}
							else if (percentage<25){
								probability = 3;
							}

							result = totalRVideoAvailability%probability==0;
						}
					}

					AppUtility.logInfo("PuzzleCompletionFullScreenView","ExtraIncentiveReward -> VideoWatched: " +  totalRVideoWatched + " VideoReady: " + totalRVideoAvailability + " -> " + result);
				}
			}
		}
		catch (Exception ex){
			AppUtility.logException(ex);
		}

		return result;
	}

	/**
	 * Fills in the bonus collection view and shows it. Tapping collect there flies the coins and
	 * stars home. Nothing happens once resetState has nulled the view.
	 */
	private void startBonusCollection(final int videoReward, final int coinsCollected, final int starsCollected, final boolean isEndReward){
		try{
			if (bonusRewardCollection!=null){
				bonusRewardCollection.setRewardText(videoReward,coinsCollected,starsCollected,isEndReward,false);

				bonusRewardCollection.show(true, new BonusRewardCollectionView.OnCollectListener() {
					@Override
					public void onCollect() {
						collectRewardAnimation(videoReward,coinsCollected,starsCollected);
					}
				});
			}
		}
		catch (Exception ex){
			AppUtility.logException(ex);
		}
	}

	/**
	 * The length grows with the reward: at most 20 gives 950 ms, 21–50 gives 1150, 51–100 gives
	 * 1300 and over 100 gives 1450. The count is capped at 100. Big flares are 3 × count up to
	 * 220, and small flares are a quarter of that. Example, reward 40: 1150 ms, 120 big, 40 reward
	 * icons lasting 1050 ms and 30 small lasting 1100 ms. A reward of 0 launches no particles.
	 */
	final void playFlareBurst(View baseView,final int rewardCount,final int iconResource){
		long animationDuration = 950;

		if (rewardCount>100){
			animationDuration = 1450;
		}
		else if (rewardCount>50){
			animationDuration = 1300;
		}
		else if (rewardCount>20){
			animationDuration = 1150;
		}

		int count = rewardCount>100 ? 100 : rewardCount;

		final int totalBigParticles = Math.min(count * 3,220);
		final int totalSmallParticles = totalBigParticles/4;

		FlareBurst flareBurstBig = new FlareBurst((Activity)getContext(),totalBigParticles,R.drawable.ic_four_flare_gold_48dp, animationDuration);

		flareBurstBig.setScale(0.6f, 1.2f);
		flareBurstBig.setSpeed(0.1f, 0.25f);
		flareBurstBig.setRotation(90f, 180f);
		flareBurstBig.setTiming(175, new AccelerateInterpolator());
		flareBurstBig.launchAt(baseView, totalBigParticles);

		FlareBurst flareBurstMedium = new FlareBurst((Activity)getContext(),count,iconResource, animationDuration -100);

		flareBurstMedium.setScale(0.3f, 0.7f);
		flareBurstMedium.setSpeed(0.1f, 0.25f);
		flareBurstMedium.setRotation(45f, 135f);
		flareBurstMedium.setTiming(200, new AccelerateInterpolator());
		flareBurstMedium.launchAt(baseView, count);

		FlareBurst flareBurstSmall = new FlareBurst((Activity)getContext(),totalSmallParticles,R.drawable.ic_one_flare_white_48dp, animationDuration -50);

		flareBurstSmall.setScale(0.5f, 1.0f);
		flareBurstSmall.setSpeed(0.1f, 0.25f);
		flareBurstSmall.setRotation(90f, 180f);
		flareBurstSmall.setTiming(175, new AccelerateInterpolator());
		flareBurstSmall.launchAt(baseView,totalSmallParticles);
	}

	/**
	 * Flies the base coins plus the video reward, and the stars, from the bonus view's icons. When
	 * the fly finishes it dismisses that view and then calls onContentClose.
	 */
	private void collectRewardAnimation(int videoReward,int coinsCollected,int starsCollected){
		if (rewardAnimationLayout!=null && bonusRewardCollection!=null){
			Rect coinsIconViewPort = new Rect();
			Rect starsIconViewPort = new Rect();

			bonusRewardCollection.coinsImage.getGlobalVisibleRect(coinsIconViewPort);
			bonusRewardCollection.starsImage.getGlobalVisibleRect(starsIconViewPort);

			// Example: 30 base coins and a 20-coin video reward fly as 50 coins.
			rewardAnimationLayout.showRewards(coinsIconViewPort,coinsCollected + videoReward,starsIconViewPort,starsCollected,true, new ValueCallback() {
				@Override
				public void onValue(Object value) {
					if (bonusRewardCollection!=null){
						bonusRewardCollection.dismiss(true, new ValueCallback() {
							@Override
							public void onValue(Object value) {
								if (contentListener!=null){
									contentListener.onContentClose();
								}
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Runs only while the content panel is visible. It flies the base coins and stars from the
	 * main icons, and when the fly finishes it hides the panel with the exit animation, which ends
	 * in onContentClose.
	 */
	final void animateContentCollect(final int coinsCollected,final int starsCollected){
		if (rewardAnimationLayout!=null && contentHolder.getVisibility()==VISIBLE){
			clearClickListeners();

			Rect coinsIconViewPort = new Rect();
			Rect starsIconViewPort = new Rect();

			coinsIcon.getGlobalVisibleRect(coinsIconViewPort);
			starsIcon.getGlobalVisibleRect(starsIconViewPort);

			rewardAnimationLayout.showRewards(coinsIconViewPort,coinsCollected,starsIconViewPort,starsCollected,true, new ValueCallback() {
				@Override
				public void onValue(Object value) {
					hideContent(true);
				}
			});
		}
	}

	/**
	 * errorHappened is actually a success flag: true means the video was watched. The analytics
	 * value hasError is therefore its inverse. The reward is given by calling addEarnedCoins in both
	 * cases, including when no video could be shown.
	 */
	final void awardBonusCoins(final int videoReward, final int coinsCollected, final int starsCollected, final boolean errorHappened){
		try{
			AppUtility.logDebug("PuzzleCompletionFullScreenView","awardCoinsForWatchingBonusVideo");

			// The coins are credited at once, before any animation, so leaving during the delay
			// below still keeps them.
			gameSettings.addEarnedCoins(videoReward);

			Bundle params = new Bundle();

			params.putString("bonus_item_price", String.valueOf(videoReward));
			params.putString("action","on_bonus_Video_watched");
			params.putBoolean("hasError", !errorHappened);

			AppUtility.logAnalyticsEvent(getContext(),"puzzle_completion_bonus",params);

			if (!errorHappened){
				logEvent("rewarded_video_stats","gameEndRVideo_has_error");
			}
			else{
				logEvent("rewarded_video_stats","gameEndRVideo_watched");
			}

			// Hides the panel at once without the exit animation and without onContentClose; the
			// bonus collection view takes over the screen.
			hideContent(false);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Both counters are read back by getExtraIncentiveRewardAvailability and
					// reportRewardVideoUsage. lastGameEndRVideoWatched stores the use count at the
					// time of this award, so later reports can give the number of uses since.
					int totalRVideoWatched = SettingManager.getInstance(getContext()).getInt("totalGameEndRVideoWatched",0);
					SettingManager.getInstance(getContext()).putValue("totalGameEndRVideoWatched", String.valueOf(totalRVideoWatched+1));

					int totalAppUsageCount = SettingManager.getInstance(getContext()).getInt("appUsageCounter",0);
					SettingManager.getInstance(getContext()).putValue("lastGameEndRVideoWatched", String.valueOf(totalAppUsageCount));

					videoBonusHolder.setVisibility(GONE);
					videoExtraBonusHolder.setVisibility(GONE);
					collectPlusPlayVideoButton.setVisibility(GONE);

					if (luckySpinner!=null){
						luckySpinner.setVisibility(GONE);
					}

					collectOnlyButton.setVisibility(GONE);
					collectNoVideoButton.setVisibility(VISIBLE);

					bonusVideoRunning=false;
					videoWatched = true;
					endRVideoReward = videoReward;

					// The coins were credited above; this only shows and animates them.
					startBonusCollection(videoReward,coinsCollected,starsCollected,errorHappened);
				}
			},100);
		}
		catch (Exception ex){
			AppUtility.logException(ex);
		}
	}

	/**
	 * Ignores calls while a video is already in progress; the flag stays set until awardBonusCoins
	 * runs its delayed step. The ad is shown only when one is ready and the context is an
	 * Activity. Otherwise the reward is granted at once through awardBonusCoins with false. Either
	 * way the request time is stored, which stops the watch-video hint from then on.
	 */
	final void playBonusVideo(final int videoReward, final int coinsCollected, final int starsCollected){
		try{
			if (bonusVideoRunning){
				AppUtility.logDebug("PuzzleCompletionFullScreenView","ignoring playBonusVideo, already doing it!");
				return;
			}

			bonusVideoRunning=true;

			AppUtility.logDebug("PuzzleCompletionFullScreenView","playBonusVideo");

			Activity activity = null;

			if (getContext() instanceof Activity){
				activity = (Activity)getContext();
			}

			if (adManager.canShowRewarded() && activity!=null){
				adManager.showRewardedVideo(activity, "COIN_REWARD", null, videoReward, coinsCollected, starsCollected, new BonusVideoCallback(this, coinsCollected, starsCollected));
			}
			else{
				AppUtility.logDebug("PuzzleCompletionFullScreenView","playBonusVideo -> not ready");

				awardBonusCoins(videoReward,coinsCollected,starsCollected,false);
			}



			SettingManager.getInstance(getContext()).putValue("last_video_watch_time", String.valueOf(new Date().getTime()));
		}
		catch (Exception ex){
			AppUtility.logException(ex);
		}
	}

	/**
	 * Plays the named sound effect through SoundManager, passing the value along.
	 */
	final void trackEvent(long value, String message){
		SoundManager.getInstance(getContext()).playEffect(message,value);
	}

	/**
	 * Only reached in spinner mode, which needs luckySpinner to be non-null.
	 */
	private void showSpinnerReward(int coinsCollected,int starsCollected){
		luckySpinner.setVisibility(VISIBLE);

		luckySpinner.start(new BonusSpinnerListener(this,coinsCollected,starsCollected));
	}

	/**
	 * Public entry point for each finished puzzle. It sets up the collect buttons with this
	 * puzzle's counts, writes the result once, and then shows the content now or after showDelay
	 * ms. The result is written even if the delayed show is later skipped because the view is
	 * already visible.
	 */
	public void showCompletion(final boolean allowVideo, long showDelay, final String puzzleId, final String imageName, final String imagePath, final Bitmap compressedBitmap,final int coinsCollected, final int starsCollected, final long secondsPlayed,final int pieceCount, final boolean isRotationEnabled, ContentListener contentListener){
		contentHidden = false;
		this.contentListener = contentListener;

		collectNoVideoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//Animate collection of points
				logContentEvent(true, "collectNoVid");
				trackEvent(50,"button_click");

				animateContentCollect(coinsCollected,starsCollected);
			}
		});

		collectOnlyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//Animate collection of points
				logContentEvent(true, "collectOnly");
				trackEvent(50,"button_click");

				animateContentCollect(coinsCollected,starsCollected);
			}
		});

		if (rewardAnimationLayout!=null){
			// Clears any reward fly left over from an earlier showing; skipped once resetState has
			// nulled the layout.
			rewardAnimationLayout.reset();
		}

		//Report the result
		sendCompletionResult(puzzleId,coinsCollected,starsCollected,imageName,pieceCount,isRotationEnabled,secondsPlayed);

		if (showDelay==0) {
			showContentDialog(allowVideo,puzzleId,imagePath, compressedBitmap,coinsCollected, starsCollected, secondsPlayed,pieceCount,isRotationEnabled);
		}
		else {

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showContentDialog(allowVideo,puzzleId,imagePath, compressedBitmap,coinsCollected, starsCollected, secondsPlayed,pieceCount,isRotationEnabled);
				}
			}, showDelay);
		}
	}

	/**
	 * Acts only while the view is GONE, so a second call during a showing is ignored. It stores
	 * this puzzle's data and resets the per-showing video flags. It fills in labels, uses up any
	 * active reward booster, starts the entry animation, and then sets up either the video bonus
	 * offer or the plain collect button.
	 */
	private void showContentDialog(boolean allowVideo, String puzzleId,String imagePath, Bitmap compressedBitmap, final int coinsCollected, final int starsCollected, long secondsPlayed,int pieceCount, boolean isRotationEnabled){
		if (getVisibility()==View.GONE){
			AppUtility.logDebug("PuzzleCompletionFullScreenView","doShowContentDialog");

			//report show event
			logContentEvent(true,"show");

			if (contentListener!=null)
				contentListener.onContentReset();

			trackEvent(0,"dialog_open");

			this.puzzleId = puzzleId;

			this.puzzleImagePath = imagePath;
			this.puzzleBitmap = compressedBitmap;
			this.pieceCount = pieceCount;
			this.yesNoFlag = isRotationEnabled;
			this.secondsPlayed = secondsPlayed;

			this.bonusVideoRunning = false;
			this.videoReady = false;
			this.videoWatched = false;
			this.usageReported = false;
			// Chosen before the offer counter is raised below, so the divisor check uses the count
			// from earlier showings.
			extraIncentive = getExtraIncentiveRewardAvailability();

			if (coinsCollected>0){
				coinRewardHolder.setVisibility(VISIBLE);
				coinsLabel.setText(String.valueOf(coinsCollected));
				coinsLabel.startShimmer(3,750,50, ContextCompat.getColor(getContext(), R.color.colorShimmer));
			}
			else{
				coinRewardHolder.setVisibility(GONE);
			}

			if (starsCollected>0){
				starRewardHolder.setVisibility(VISIBLE);
				starsLabel.setText(String.valueOf(starsCollected));
				starsLabel.startShimmer(3,750,50, ContextCompat.getColor(getContext(), R.color.colorShimmer));
			}
			else{
				starRewardHolder.setVisibility(GONE);
			}

			rewardLabel.stopShimmer();
			rewardLabel.startShimmer(3,750,50, ContextCompat.getColor(getContext(), R.color.colorShimmer));

			// The label text is also what the stats image prints as the time.
			durationLabel.setText(formatDuration(secondsPlayed));

			final boolean hasRewardBooster = SettingManager.getInstance(getContext()).getBoolean("hasActiveRewardBooster",false);

			// The booster shows on one completion only; the setting is turned off right after.
			if (hasRewardBooster){
				scoreBoosterLeftButton.setVisibility(VISIBLE);
				scoreBoosterLeftButton.startImageAnimation();

				scoreBoosterRightButton.setVisibility(VISIBLE);
				scoreBoosterRightButton.startImageAnimation();

				//Update setting to false
				SettingManager.getInstance(getContext()).putValue("hasActiveRewardBooster", String.valueOf(false));
			}
			else{
				scoreBoosterLeftButton.setVisibility(GONE);
				scoreBoosterLeftButton.stopImageAnimation();

				scoreBoosterRightButton.setVisibility(GONE);
				scoreBoosterRightButton.stopImageAnimation();
			}

			trackEvent(75,"puzzle_game_completed");

			// The menu stays invisible until the host calls slideInMenu.
			menuHolder.setVisibility(INVISIBLE);
			setVisibility(VISIBLE);
			contentHolder.setAlpha(1f);
			contentHolder.setTranslationY(0f);
			contentHolder.setVisibility(VISIBLE);

			//Setup showing content holder effect
			entryAnimator.removeAllListeners();

			// The listeners were cleared just before this, so a listener from an earlier showing
			// cannot fire a second staged reveal.
			entryAnimator.addListener(new ContentShowListener(this,coinsCollected, starsCollected,hasRewardBooster,allowVideo));

			entryAnimator.start();

			// Without a ready ad, the else branch offers only the plain collect button.
			boolean isVideoReady = adManager.canShowRewarded();


			if (isVideoReady){
				final Animation videoBonusAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.game_video_bonus_anim);
				final Animation singleShakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.single_shake_anim);

				// One reward value is used for every label and every way of starting the video.
				final int videoReward = RewardCalculator.getVideoReward(coinsCollected,extraIncentive);

				String bonusText = getResources().getString(R.string.earn_bonus_coins);
				String collectPlusText =  getResources().getString(R.string.collect_plus_xx).replace("XX",String.valueOf(videoReward));
				String collectText = getResources().getString(R.string.collect_reward);

				bonusText = bonusText.replace("XX",String.valueOf(videoReward));

				videoBonusCoinLabel.setText(bonusText);
				videoExtraBonusCoinLabel.setText(bonusText);

				playVideoBonusButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						logContentEvent(true,"rBtn1");

						playBonusVideo(videoReward,coinsCollected,starsCollected);
					}
				});

				collectPlusPlayVideoButton.setText(collectPlusText);
				collectOnlyButton.setText(collectText);

				collectPlusPlayVideoButton.setVisibility(VISIBLE);
				collectOnlyButton.setVisibility(VISIBLE);

				collectNoVideoButton.setVisibility(GONE);

				playVideoExtraBonusButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						logContentEvent(true,"rBtn2");
						playBonusVideo(videoReward,coinsCollected,starsCollected);
					}
				});

				// In spinner mode this tap only stops a spinning wheel; the reward then comes
				// through BonusSpinnerListener.onSpinStop.
				collectPlusPlayVideoButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						logContentEvent(true,"rBtn3");

						if (isSpinnerViewEnabled()){
							if (luckySpinner.isSpinning()){
								luckySpinner.stop();
							}
						}
						else{
							playBonusVideo(videoReward,coinsCollected,starsCollected);
						}
					}
				});

				// Staged timeline on handler: at 75 ms the spinner or bonus panel appears. At 1.5
				// s the spinner starts, or collect-plus flashes and shakes. At 3 s another shake
				// follows. At 4.5 s the bonus panel shakes again, and with extra incentive a gift
				// flare bursts as well.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isSpinnerViewEnabled()){
							luckySpinner.setVisibility(VISIBLE);
							luckySpinner.setDefaultReward(videoReward);
						}
						else if (extraIncentive){
							videoExtraBonusHolder.setVisibility(VISIBLE);
							videoExtraBonusHolder.startAnimation(videoBonusAnimation);

							videoExtraBonusCoinLabel.startShimmer(3,750,50, ContextCompat.getColor(getContext(), R.color.colorShimmer));
						}
						else{
							videoBonusHolder.setVisibility(VISIBLE);
							videoBonusHolder.startAnimation(videoBonusAnimation);

							videoBonusCoinLabel.startShimmer(3,750,50, ContextCompat.getColor(getContext(), R.color.colorShimmer));
						}
					}
				},75);

				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isSpinnerViewEnabled()){
							showSpinnerReward(coinsCollected,starsCollected);
						}
						else{
							if (collectPlusPlayVideoButton.getVisibility()==VISIBLE){
								collectPlusPlayVideoButton.playFrameTransition(1,1200,200,ContextCompat.getColor(getContext(), R.color.colorShimmer),false,true,true);
								collectPlusPlayVideoButton.playAnimation(R.anim.single_shake_anim);
							}
						}
					}
				},1500);

				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isSpinnerViewEnabled()){
							collectPlusPlayVideoButton.playFrameTransition(1,1200,200,ContextCompat.getColor(getContext(), R.color.colorShimmer),false,true,true);
							collectPlusPlayVideoButton.playAnimation(R.anim.single_shake_anim);
						}
						else if (extraIncentive){
							videoExtraBonusHolder.startAnimation(singleShakeAnimation);

							videoExtraBonusCoinLabel.startShimmer(2,750,50, ContextCompat.getColor(getContext(), R.color.colorShimmer));
						}
						else{
							videoBonusHolder.startAnimation(singleShakeAnimation);

							videoBonusCoinLabel.startShimmer(2,750,50, ContextCompat.getColor(getContext(), R.color.colorShimmer));
						}
					}
				},3000);

				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isSpinnerViewEnabled()){
							if (extraIncentive){
								videoExtraBonusHolder.startAnimation(singleShakeAnimation);

								videoExtraBonusCoinLabel.startShimmer(2,750,50, ContextCompat.getColor(getContext(), R.color.colorShimmer));

								playFlareBurst(videoExtraBonusHolder,1,R.drawable.ic_gift_box_corlor_48dp);

								trackEvent(50,"arc_menu_visibility_changed");
							}
							else{
								videoBonusHolder.startAnimation(singleShakeAnimation);

								videoBonusCoinLabel.startShimmer(2,750,50, ContextCompat.getColor(getContext(), R.color.colorShimmer));
							}
						}
					}
				},4500);

				Bundle params = new Bundle();

				params.putString("bonus_item_price", String.valueOf(videoReward));
				params.putString("action","on_bonus_Video_ready");

				AppUtility.logAnalyticsEvent(getContext(),"puzzle_completion_bonus",params);

				logEvent("rewarded_video_stats","gameEndRVideo_ready");

				// These flags decide the analytics suffixes and whether reportRewardVideoUsage
				// sends anything.
				videoReady = true;
				videoWatched = false;
				endRVideoReward = videoReward;

				int totalRVideoAvailability = SettingManager.getInstance(getContext()).getInt("totalGameEndRVideoAvailability",0);
				// The offer count rises once for each showing with a ready video; it is the
				// denominator of the watch rate used elsewhere.
				SettingManager.getInstance(getContext()).putValue("totalGameEndRVideoAvailability", String.valueOf(totalRVideoAvailability+1));
			}
			else{
				// No ad: only the collect-no-video button remains, so there is no bonus.
				String collectText = getResources().getString(R.string.collect_reward);

				collectOnlyButton.setText(collectText);

				videoBonusHolder.setVisibility(GONE);
				videoExtraBonusHolder.setVisibility(GONE);

				if (this.luckySpinner!=null)
					luckySpinner.setVisibility(GONE);

				collectPlusPlayVideoButton.setVisibility(GONE);
				collectOnlyButton.setVisibility(GONE);
				collectNoVideoButton.setVisibility(VISIBLE);
			}
		}
	}

	/**
	 * Slides the menu in from the left for a LEFT bubble side and from the right otherwise.
	 * SlideInListener reports the end through onAnimationEnd and then runs its follow-up.
	 */
	public void slideInMenu(long slideInAnimationDuration, final boolean showBonusContent, final ValueCallback onAnimationEnd){
		Animation slideInAnimation = AnimationUtils.loadAnimation(getContext(), bubbleSide==LabelSide.LEFT ? R.anim.slide_in_left : R.anim.slide_in_right);
		slideInAnimation.setDuration(slideInAnimationDuration);

		slideInAnimation.setAnimationListener(new SlideInListener(this,onAnimationEnd,showBonusContent));

		menuHolder.startAnimation(slideInAnimation);
		// Made visible right after the animation starts, since the menu was set INVISIBLE when the
		// content was shown.
		menuHolder.setVisibility(VISIBLE);
	}

	/**
	 * Refused while a save is running. The dialog is built once and reused. Positive shares a
	 * watermarked puzzle image, Negative a stats image, and any other response only closes it.
	 * When requestWriteStoragePermission returns false, the dialog stays open and nothing is
	 * saved. Each share saves a fresh timestamped JPEG, passing no cached Uri.
	 */
	private void showShareDialog() {
		if (imageSaving){
			return;
		}

		if (shareDialog==null){
			shareDialog = new ConfirmationDialog(getContext(), false, new ConfirmationDialog.ResponseListener() {
				@Override
				public void onDismissed() {
				}

				@Override
				public void onResponse(String responseType) {
					if (shareDialog!=null){
						if (!responseType.equalsIgnoreCase("Positive") && !responseType.equalsIgnoreCase("Negative")){
							shareDialog.dismiss();
						}
						else if (PermissionHelper.requestWriteStoragePermission(getContext(),12345)){
							shareDialog.dismiss();

							final boolean saveStatsImage = responseType.equalsIgnoreCase("Negative");

							final String fileName = new SimpleDateFormat("dd_MM_yy HH_mm_ss").format(new Date()) + ".jpg";

							savePuzzleImage(saveStatsImage,null,fileName, false, new ValueCallback() {
								@Override
								public void onValue(Object value) {
									if (value==null || !(value instanceof Uri)){
										if (saveStatsImage){
											showToastRes(R.string.unable_to_save_puzzle_score);
										}
										else{
											showToastRes(R.string.unable_to_save);
										}
									}
									else{
										final Uri sharedPuzzleUri = (Uri)value;

										String sharingMessage = "";

										// The link carries the signature and the puzzle id as
										// query values. If there is no id or the signature is
										// empty, the plain share link resource is used.
										if (puzzleId!=null && puzzleId.length()>0){
											String signature = AppUtility.sha1Signature("requestPostBodyHash",puzzleId);

											if (signature!=null && signature.length()>0){
												sharingMessage =getResources().getString(R.string.app_score_share_link_no_hash) + "?q=" + signature + "&pid=" + puzzleId;
											}
										}

										if (sharingMessage.length()==0)
											sharingMessage = getResources().getString(R.string.app_score_share_link);

										shareScore(sharedPuzzleUri,sharingMessage);
									}
								}
							});
						}
					}
				}
			});
		}

		shareDialog.setContent(R.string.share,R.drawable.ic_share_white_48dp,R.string.would_you_like_to_share_puzzle, R.string.share_puzzle,R.drawable.ic_share_gold_48dp,R.string.share_puzzle_score,R.drawable.ic_insert_chart_white_48dp,-1,-1);
		shareDialog.setCloseVisible(true);

		shareDialog.show();
	}

	/**
	 * Refused while a save is running, and built once. Negative cancels. Neutral saves a photo,
	 * decoded again from puzzleImagePath. Any other response saves the in-memory puzzle image.
	 * Both are watermarked, never stats. A Uri cached for the chosen format skips the save and
	 * still reports success. The save time is written before saving finishes, which stops the save
	 * hint.
	 */
	private void showSaveDialog() {
		if (imageSaving){
			return;
		}

		if (saveDialog==null){
			saveDialog = new ConfirmationDialog(getContext(), false, new ConfirmationDialog.ResponseListener() {
				@Override
				public void onDismissed() {
				}

				@Override
				public void onResponse(String responseType) {
					if (saveDialog!=null){
						if (responseType.equalsIgnoreCase("Negative")){
							//Cancel
							saveDialog.dismiss();
						}
						else{
							final boolean saveAsPhotoFormat = responseType.equalsIgnoreCase("Neutral");

							final String fileName = new SimpleDateFormat("dd_MM_yy HH_mm_ss").format(new Date()) + (saveAsPhotoFormat ? "_Photo.jpg" : "_Puzzle.jpg");

							if (PermissionHelper.requestWriteStoragePermission(getContext(),12345)){
								saveDialog.dismiss();

								SettingManager.getInstance(getContext()).putValue("last_puzzle_save_time", String.valueOf(new Date().getTime()));

								// The file name suffix tells the two formats apart: _Photo.jpg or
								// _Puzzle.jpg.
								savePuzzleImage(false,(saveAsPhotoFormat ? savedPhotoUri : savedPuzzleUri),fileName,saveAsPhotoFormat, new ValueCallback() {
									@Override
									public void onValue(Object value) {
										int messageRes = R.string.unable_to_save;

										if (value!=null && value instanceof Uri){
											messageRes = R.string.successfully_saved;

											if (saveAsPhotoFormat){
												savedPhotoUri = (Uri)value;
											}
											else{
												savedPuzzleUri = (Uri)value;
											}
										}

										showToastRes(messageRes);

										logEvent("common_menu","save_score");
									}
								});
							}
						}
					}
				}
			});
		}

		saveDialog.setContent(R.string.save_to_gallery,R.drawable.ic_save_white_48dp,R.string.would_you_like_to_save_puzzle, R.string.save_puzzle,R.drawable.ic_four_puzzle_pieces_alt_white_48dp,
				-1,-1,R.string.save_Photo,R.drawable.ic_crop_original_white_48dp);

		saveDialog.applyPositiveDefaultStyle();
		saveDialog.show();
	}

	/**
	 * Does nothing unless the panel is visible. The animated path reports video usage, plays the
	 * close sound, removes the sun-ray background and runs the exit animation, then marks the
	 * panel hidden and calls onContentClose. The immediate path hides at once and sends neither
	 * the report nor onContentClose.
	 */
	private void hideContent(boolean fromAnimation) {
		if (contentHolder.getVisibility()==VISIBLE){
			if (fromAnimation){
				reportRewardVideoUsage("content_dialog_hide");

				trackEvent(25,"dialog_close");

				contentHolder.setBackground(null);

				exitAnimator.removeAllListeners();

				exitAnimator.start();

				// Added after start() but still heard, because the end event fires only when the
				// animation finishes.
				exitAnimator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						contentHidden = true;

						contentHolder.setVisibility(GONE);

						if (contentListener!=null){
							contentListener.onContentClose();
						}
					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}
				});
			}
			else{
				contentHidden = true;

				contentHolder.setBackground(null);

				contentHolder.setVisibility(GONE);
			}
		}
	}

	/**
	 * Returns a watch-rate bucket label. NA means fewer than 5 uses or 5 offers; otherwise it is
	 * the integer percentage in steps of 10. Example: 7 watched of 12 ready is 58%, which gives
	 * "50-60". Any rate of 70 or more, even above 100, falls in the top bucket.
	 */
	private String buildScoreBucket(int totalGameCount,int totalVideoWatched,int totalVideoReady){
		String intakeTypeGrouping = "GERVIT_" + "NA";

		if (totalGameCount<5 || totalVideoReady<5){
			//Too low sample size to justify the sampling
		}
		else{
			try{
				//Calculate the watch/reward ready count now
				int percentage = (totalVideoWatched*100)/totalVideoReady;

				if (percentage>=70){
					intakeTypeGrouping = "GERVIT_" + "70-100";
				}
				else if (percentage>=60){
					intakeTypeGrouping = "GERVIT_" + "60-70";
				}
				else if (percentage>=50){
					intakeTypeGrouping = "GERVIT_" + "50-60";
				}
				else if (percentage>=40){
					intakeTypeGrouping = "GERVIT_" + "40-50";
				}
				else if (percentage>=30){
					intakeTypeGrouping = "GERVIT_" + "30-40";
				}
				else if (percentage>=20){
					intakeTypeGrouping = "GERVIT_" + "20-30";
				}
				else if (percentage>=10){
					intakeTypeGrouping = "GERVIT_" + "10-20";
				}
				else{
					intakeTypeGrouping = "GERVIT_" + "0-10";
				}
			}
			catch (Exception ex){
				AppUtility.logException(ex);

				//Reset to default
				intakeTypeGrouping = "GERVIT_" + "NA";
			}
		}

		return intakeTypeGrouping;
	}

	/**
	 * Writes the bucket to settings and to the analytics user property END_VIDEO_INTAKE only when
	 * it differs from the stored one, case ignored.
	 */
	private void saveVideoIntakeGroup(int totalGameCount, int totalVideoWatched, int totalVideoReady){
		try{
			String currentVideoIntakeGrouping = SettingManager.getInstance(getContext()).getString("gameEndVideoInTakeGroup","");

			String newVideoIntakeGrouping = buildScoreBucket(totalGameCount,totalVideoWatched,totalVideoReady);

			if (!newVideoIntakeGrouping.equalsIgnoreCase(currentVideoIntakeGrouping)){
				SettingManager.getInstance(getContext()).putValue("gameEndVideoInTakeGroup", newVideoIntakeGrouping);

				AppUtility.setAnalyticsProperty(getContext(),"END_VIDEO_INTAKE",newVideoIntakeGrouping);
			}
		}
		catch (Exception ex){
			AppUtility.logException(ex);
		}
	}


	/**
	 * Sends one GAME_END_VIDEO_USAGE event per showing, and only when a video was offered. It
	 * starts from the database stats bundle, adds video counters and flags, and drops five bulky
	 * keys. lastEndRVideoByUsage is the number of uses since the last bonus award. A null bundle
	 * leaves usageReported false, so a later call tries again.
	 */
	public void reportRewardVideoUsage(String sourceEvent){
		try{
			if (videoReady && !usageReported){
				Bundle bundle = PuzzleListDatabase.initInstance(getContext()).getStatsBundle();

				if (bundle!=null){
					int totalRVideoWatched = SettingManager.getInstance(getContext()).getInt("totalGameEndRVideoWatched",0);
					int totalRVideoAvailability = SettingManager.getInstance(getContext()).getInt("totalGameEndRVideoAvailability",0);
					int totalAppUsageCount = SettingManager.getInstance(getContext()).getInt("appUsageCounter",0);
					int lastRVideoWatchedOn = SettingManager.getInstance(getContext()).getInt("lastGameEndRVideoWatched",0);

					bundle.putBoolean("extraIncentive",extraIncentive);
					bundle.putInt("endRVideoWatchCnt", totalRVideoWatched);
					bundle.putInt("endRVideoReadyCnt", totalRVideoAvailability);
					// Example: use counter 40 with the last award at use 33 gives 7.
					bundle.putLong("lastEndRVideoByUsage", totalAppUsageCount-lastRVideoWatchedOn);
					bundle.putInt("endRVideoReward", endRVideoReward);
					bundle.putBoolean("isEndRVideoWatched", videoWatched);
					bundle.putBoolean("isSpinnerViewEnabled", isSpinnerViewEnabled());
					bundle.putString("eventSource", sourceEvent);

					bundle.remove("ownGames");
					bundle.remove("downloadPacks");
					bundle.remove("favPacks");
					bundle.remove("pieceCount");
					bundle.remove("secondsPlayed");

					AppUtility.logAnalyticsEvent(getContext(), "GAME_END_VIDEO_USAGE", bundle);

					// The app use counter serves as the game count for the bucket's sample-size
					// check.
					saveVideoIntakeGroup(totalAppUsageCount,totalRVideoWatched,totalRVideoAvailability);

					usageReported = true;
				}
			}
		}
		catch (Exception ex){
			AppUtility.logException(ex);
		}
	}

	/**
	 * Clears the per-showing flags, guards and listeners, stops shimmers and animators, and
	 * releases the cached puzzle image. The bonus collection view and the reward fly layout are
	 * reset and then set to null for good. contentHidden and the spinner decision are left as they
	 * are.
	 */
	public void resetState(){
		this.contentListener = null;



		this.bonusVideoRunning = false;
		this.videoReady = false;
		this.extraIncentive = false;
		this.videoWatched = false;
		this.usageReported = false;

		this.leaveReported = false;
		this.resultSent = false;

		this.endRVideoReward = 0;
		if (this.coinsLabel!=null)
			this.coinsLabel.stopShimmer();

		if (this.starsLabel!=null)
			this.starsLabel.stopShimmer();

		if (this.rewardLabel!=null)
			this.rewardLabel.stopShimmer();

		//Cleanup bonus reward layout
		if (this.bonusRewardCollection!=null){
			this.bonusRewardCollection.reset();
			this.bonusRewardCollection = null;
		}

		if (this.rewardAnimationLayout!=null){
			this.rewardAnimationLayout.reset();
			this.rewardAnimationLayout = null;
		}

		if (entryAnimator!=null){
			// Listeners are removed before cancel, so cancelling cannot fire an end callback that
			// would hide content or call the old listener.
			entryAnimator.removeAllListeners();
			entryAnimator.cancel();
		}

		if (exitAnimator!=null){
			exitAnimator.removeAllListeners();
			exitAnimator.cancel();
		}

		if (puzzleId!=null && puzzleId.length()>0){
			releaseSavedPuzzle();

			puzzleId = null;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Only a host context that implements MenuActionListener receives menu actions and
		// messages.
		if (getContext() instanceof MenuActionListener) {
			gameEndHost = (MenuActionListener)getContext();	//get reference to the host
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Once detached, notifyHost does nothing and showToast falls back to Toast.
		gameEndHost = null;	//clear reference
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Every touch that passes through raises this view above its siblings. Returning false
		// still delivers the touch to the children.
		bringToFront();

		return false;
	}
}
