/*
 * Provides a shared screen frame for game activities. It inflates one base layout that holds a
 * title bar with coin and star counters, a menu button, back and reward buttons, a body container,
 * a toast strip, loading spinners, a speech bubble and a bonus-reward overlay, and it routes every
 * subclass setContentView call into that body container. Public methods that change views can be
 * called from any thread, because they check isMainThread and post to the UI thread when needed.
 * Reward effects combine FlareBurst particles with icons that fly from a source rectangle into the
 * counters, and the counter labels then re-read their totals from PuzzleListDatabase. Seasonal
 * particle sets are picked from SettingManager values, kept in activeBursts and cancelled in
 * onPause, while contentShown and titleHidden carry title-bar state between these paths.
 */
package app.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import app.dialogs.ConfirmationDialog;
import app.dialogs.SlideDownDialog;

import app.analytics.SoundManager;

import app.data.PuzzleListDatabase;

import app.menu.AppCommonSettingsMenuFragment;

import app.util.AppUtility;
import app.util.ScreenType;
import app.util.SettingManager;

import app.animation.EaseInterpolator;

import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;


import app.effects.FlareBurst;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.BonusRewardCollectionView;
import tek.games.net.jigsawpuzzle.ui.activities.AchievementsAndRewardsActivity_ND;
import tek.games.net.jigsawpuzzle.ui.activities.InAppPurchaseActivity_ND;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.SpeechBubbleView;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

/**
 * A subclass that wants a different frame must call setLayoutResId before this class's onCreate
 * reaches its inflate step. It must call setContentView only after onCreate has bound
 * bodyContainer, because the override inflates into that container; if it is called earlier, the
 * inflated layout has no parent to attach to. If isSplashAllowed returns false, no view is bound,
 * and every view field below stays null.
 */
public abstract class GameActivityBase extends BaseActivity
{
    /**
     * These title-bar views are bound in bindViews. coinsLabel and starsLabel show the totals that
     * refreshCoinsLabels and getCoinsText read from PuzzleListDatabase, while coinIcon and
     * starIcon give the screen rectangles that flying reward icons travel to.
     */
    private LabelView coinsLabel;
    private LabelView starsLabel;
    private ImageView coinIcon;
    private ImageView starIcon;
    private LabelView titleText;
    private ImageView titleIcon;
    private AppCompatImageView addCoinsIcon;

    /**
     * This spinner is shown or hidden together with the bodyContainer visibility change by
     * hideBodyLoader and showBodyLoader.
     */
    private AVLoadingIndicatorView loadingIndicator;
    private SpeechBubbleView speechBubble;
    /**
     * These make up the blocking please-wait overlay. showPleaseWait and hidePleaseWait always
     * change all three together: holder visibility, indicator and label shimmer.
     */
    private FrameLayout pleaseWaitHolder;
    private LabelView pleaseWaitLabel;
    private AVLoadingIndicatorView pleaseWaitIndicator;
    /**
     * This overlay shows collected rewards. While it is visible, the touch listener set in
     * showBonusRewards swallows touches. It is dismissed from the coin-flight callback in
     * finishBonusReward.
     */
    private BonusRewardCollectionView bonusRewardView;
    /**
     * After recreation, bindViews reuses the fragment already in settingsMenuFragmentHolder, and
     * it creates and adds a new one only when none is found.
     */
    public AppCommonSettingsMenuFragment settingsFragment;
    /**
     * This field holds only the dialog most recently built by showMessageDialog. A response from
     * any dialog dismisses whichever dialog the field holds at that moment.
     */
    ConfirmationDialog confirmDialog;
    /**
     * Every layout passed to the overridden setContentView is inflated into this container.
     * showBodyLoader and hideBodyLoader set its visibility.
     */
    public RelativeLayout bodyContainer;
    /**
     * This is the root frame. flyCoinIcon adds each flying icon here as a child and removes it
     * when its animation ends, and finishCoinAnimation uses the child count as a completion
     * counter.
     */
    private FrameLayout container;
    private RelativeLayout titleContainer;
    private CompositeButton appMenuButton;

    private CompositeButton backStackButton;
    private CompositeButton scoreBoosterButton;
    private CompositeButton returningRewardButton;

    private CompositeButton coinSaleButton;
    private FrameLayout toastHolder;
    private LabelView toastLabel;
    private LinearLayout backHolder;
    private LinearLayout infoHolder;
    private LinearLayout titleTextHolder;
    private LinearLayout topRightHolder;
    private LinearLayout topLeftHolder;
    private LinearLayout topMiddleHolder;
    private LinearLayout scoreCoinsHolder;
    private LinearLayout scoreStarsHolder;
    /**
     * This is true while the title bar counts as shown. showTitleBar and hideTitleBar act only
     * when it differs from the wanted state, and spawnCoinBurst callers read it to decide whether
     * to hide the bar again after a flight.
     */
    private boolean contentShown = false;
    /**
     * This is the base frame layout that onCreate passes to super.setContentView. It can be
     * changed only through setLayoutResId, and only before onCreate runs.
     */
    int layoutResId = R.layout.custom_app_themed_layout;
    /**
     * onConfigurationChanged forwards configuration changes to this dialog when it is set;
     * setConfigListener with null stops the forwarding.
     */
    private SlideDownDialog configListener = null;
    /**
     * This raw list holds FlareBurst objects. Only showSeasonalAnimation adds to it, so onPause
     * cancels and clears seasonal particles but never the one-shot reward flares.
     */
    private ArrayList activeBursts = new ArrayList();
    /**
     * This is true when layoutTitleText, or onConfigurationChanged, has hidden the title text
     * holder. It lets layoutTitleText run again even though the holder is GONE, so the title can
     * come back once there is room.
     */
    private boolean titleHidden = false;

    /**
     * The value takes effect only if it is set before onCreate inflates the frame. Later calls
     * change nothing on screen.
     */
    protected void setLayoutResId(int resId)
    {
        layoutResId = resId;
    }

    /**
     * Plays the sound effect keyed by event through SoundManager and passes duration along. The
     * bindViews button handlers other than the menu button call it with 50 before acting.
     */
    public void trackClick(long duration, String event) {
        SoundManager.getInstance(this).playEffect(event, duration);
    }

    /**
     * Decides whether the title text fits between the back and info holders and, if it does, how
     * to align and pad it. Every branch that touches the holder sets titleHidden to match the
     * visibility it leaves, so later calls know whether the hide came from here. Any exception is
     * logged and swallowed, so a half-bound frame never crashes the caller.
     */
    public void layoutTitleText() {
        try {
            // The method acts only when the holder is already visible or was hidden by this
            // method. A holder made GONE elsewhere with titleHidden false stays untouched; after
            // bindViews this is the starting state.
            if (titleTextHolder.getVisibility() == View.VISIBLE || titleHidden) {
                int backWidth = backHolder.getWidth();
                int infoWidth = infoHolder.getWidth();
                int titleWidth = titleContainer.getWidth();
                // marg is the 3 dp gap kept beside the text, and min is the 200 dp the text needs
                // beyond the two side holders before it is shown.
                int marg = AppUtility.dpToPx(this, 3);
                int min = AppUtility.dpToPx(this, 200);
                // A zero width means the views have not been measured yet. Phones in portrait, and
                // unknown screen types, then hide the title; other screens show it centered with a
                // double left gap.
                if (backWidth <= 0 || titleWidth <= 0 || infoWidth <= 0) {
                    ScreenType type = ScreenType.fromActivity(this);
                    if (type == ScreenType.PHONE_PORTRAIT || type == ScreenType.UNKNOWN) {
                        titleTextHolder.setVisibility(View.GONE);
                        titleHidden = true;
                    } else {
                        titleTextHolder.setGravity(Gravity.CENTER);
                        titleTextHolder.setPadding(2 * marg, 0, marg, 0);
                        titleTextHolder.setVisibility(View.VISIBLE);
                        titleHidden = false;
                    }
                } else if (titleWidth > backWidth + infoWidth + min) {
                    double ratio = 0.4;
                    // With a 1000 px bar the limit is 400 px. A back holder of 420 px, since 420 +
                    // 3 > 400, switches to left alignment with equal 3 px gaps.
                    double maxWidthAllowed = (double) titleWidth * ratio;
                    // If the back button or info button is too wide (>40% of the title bar), left-align the title
                    if (((double) backWidth + marg) > maxWidthAllowed || ((double) infoWidth + marg) > maxWidthAllowed) {
                        titleTextHolder.setGravity(Gravity.LEFT);
                        titleTextHolder.setPadding(marg, 0, marg, 0);
                        titleTextHolder.setVisibility(View.VISIBLE);
                        titleHidden = false;
                    } else {
                        // Otherwise, center it normally
                        titleTextHolder.setGravity(Gravity.CENTER);
                        // The wider side's excess is added as padding on one side. Back 150 and
                        // info 100 give padding left 3 and right 150 − 100 + 3 = 53; back 100 and
                        // info 150 give left 53 and right 3.
                        if (backWidth >= infoWidth) {
                            titleTextHolder.setPadding(marg, 0, backWidth - infoWidth + marg, 0);
                        } else {
                            titleTextHolder.setPadding(infoWidth - backWidth + marg, 0, marg, 0);
                        }
                        titleTextHolder.setVisibility(View.VISIBLE);
                        titleHidden = false;
                    }
                } else {
                    // Not enough room at all, hide title
                    titleTextHolder.setVisibility(View.GONE);
                    titleHidden = true;
                }
            }
        } catch (Exception e) {
            // Failures here are only logged, so a caller never sees them and the holder keeps
            // whatever state it had before the failure.
            AppUtility.logException(e);
        }
    }

    /**
     * Can be called from any thread: the label refresh always runs on the UI thread, either
     * directly or through runOnUiThread. With animate false the new totals are set without the
     * fade.
     */
    public void refreshCoins(final boolean animate) {
        if (isMainThread()) {
            refreshCoinsLabels(animate);
        } else {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshCoinsLabels(animate);
                }
            });
        }
    }

    /**
     * Posts to the UI thread when needed. The actual show or hide happens only on
     * PuzzleListActivity, as decided in updateScoreBooster.
     */
    public void refreshScoreBooster(final boolean animate) {
        if (isMainThread()) {
            updateScoreBooster(animate);
        } else {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateScoreBooster(animate);
                }
            });
        }

    }

    /**
     * This is the only visibility setter that checks for null, so it still works when the layout
     * has no add-coins icon.
     */
    public void setAddCoinsVisibility(int value) {
        if (addCoinsIcon != null) {
            addCoinsIcon.setVisibility(value);
        }
    }

    public void setAppMenuVisibility(int value) {
        appMenuButton.setVisibility(value);
    }

    public void setBackStackVisibility(int value) {
        backStackButton.setVisibility(value);
    }

    /**
     * Shows the reward button when remaining is 0 and hides it otherwise; see
     * updateReturningReward. The burst argument is forwarded as the booster parameter there.
     */
    public void refreshReturningReward(final int remaining, final View.OnClickListener clickListener, final boolean animate, final boolean burst) {
        if (isMainThread()) {
            updateReturningReward(remaining, clickListener, animate, burst);
        } else {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateReturningReward(remaining, clickListener, animate, burst);
                }
            });
        }

    }

    /**
     * Setting null stops configuration changes from being forwarded to any dialog.
     */
    public void setConfigListener(SlideDownDialog listener) {
        configListener = listener;
    }

    /**
     * A value of -1 restores the gradient background and also strips the backgrounds of both score
     * holders and the frames of the back and menu buttons. Any other value replaces only the title
     * container background.
     */
    public void setTitleBackground(int value) {
        if (value != -1) {
            titleContainer.setBackgroundResource(value);
        } else {
            titleContainer.setBackgroundResource(R.drawable.text_background_top_gradient);
            scoreCoinsHolder.setBackgroundResource(0);
            scoreStarsHolder.setBackgroundResource(0);
            backStackButton.setFrameDrawable(0);
            appMenuButton.setFrameDrawable(0);
        }
    }

    /**
     * A real resource shows the icon and forces the text holder visible before re-laying out,
     * which lets layoutTitleText run. A value of -1 hides only the icon and leaves the holder as
     * it is.
     */
    public void setTitleIcon(int value) {
        if (value != -1) {
            titleIcon.setImageResource(value);
            titleIcon.setVisibility(View.VISIBLE);
            titleTextHolder.setVisibility(View.VISIBLE);
            layoutTitleText();
        } else {
            titleIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Works like setTitleIcon for the text. The -1 case hides the label but does not hide the
     * holder or re-run the layout.
     */
    public void setTitleTextRes(int value) {
        if (value != -1) {
            titleText.setText(value);
            titleText.setVisibility(View.VISIBLE);
            titleTextHolder.setVisibility(View.VISIBLE);
            layoutTitleText();
        } else {
            titleText.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the overlay with the amounts and shows it with a background. When the user collects,
     * finishBonusReward flies the icons and the callback receives true. The overlay itself is
     * dismissed only after the flight ends. If bonusRewardView is null, nothing happens and the
     * callback is never called.
     */
    public void showBonusRewards(final int coins, final int booster, final int stars, final boolean shouldPlaySound, final boolean shouldRateApp, final ValueCallback callback) {
        try {
            if (bonusRewardView != null) {
                bonusRewardView.setRewardText(coins, booster, stars, shouldPlaySound, true);
                // Setting shouldRateApp only adds a short dialog-open sound here; nothing else in
                // this method reads it.
                if (shouldRateApp) {
                    trackClick(25, "dialog_open");
                }
                bonusRewardView.showWithBackground(true, true, new BonusRewardCollectionView.OnCollectListener() {
                    @Override
                    public void onCollect() {
                        finishBonusReward(coins, booster, stars);
                        if (callback != null) {
                            callback.onValue(true);
                        }
                    }
                });

                // The old listener is cleared and replaced. The new one returns true while the
                // overlay is visible, so touches never reach the views underneath; once the
                // overlay is hidden, touches pass through.
                bonusRewardView.setOnTouchListener(null);
                bonusRewardView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (bonusRewardView.getVisibility() == View.VISIBLE) { // Consume touch
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }

    }

    /**
     * Launches three FlareBurst layers at the view with the same grade. The booster icon uses the
     * full duration, and the gold and white flares use duration − 50; for 600 that is 600, 550 and
     * 550.
     */
    public void burstBonusFlares(View view, int grade, long duration) {
        long delayOne = duration - 50;
        long delayTwo = duration - 50;
        FlareBurst fourFlares = new FlareBurst(this, grade, R.drawable.ic_four_flare_gold_48dp, delayOne);
        fourFlares.setScale(0.6f, 1.2f);
        fourFlares.setSpeed(0.1f, 0.25f);
        fourFlares.setRotation(90, 180);
        fourFlares.setTiming(175, new AccelerateInterpolator());
        fourFlares.launchAt(view, grade);
        FlareBurst rewardBooster = new FlareBurst(this, grade, R.drawable.ic_reward_booster_alt_on_96dp, duration);
        rewardBooster.setScale(0.2f, 0.50f);
        rewardBooster.setSpeed(0.1f, 0.25f);
        rewardBooster.setRotation(45, 135);
        rewardBooster.setTiming(200, new AccelerateInterpolator());
        rewardBooster.launchAt(view, grade);
        FlareBurst oneFlare = new FlareBurst(this, grade, R.drawable.ic_one_flare_white_48dp, delayTwo);
        oneFlare.setScale(0.5f, 1f);
        oneFlare.setSpeed(0.1f, 0.25f);
        oneFlare.setRotation(90, 180);
        oneFlare.setTiming(175, new AccelerateInterpolator());
        oneFlare.launchAt(view, grade);
    }

    /**
     * Integer division scales the layers. For grade 10 the gold flares get 10, the coins 3 and the
     * white flare 2; for grade 3 the white flare gets 0. Delays are duration, duration − 100 and
     * duration − 50, so 600 gives 600, 500 and 550.
     */
    public void burstCoinFlares(View view, int grade, long duration, boolean shouldPlayTitle) {
        int smallerGrade = grade / 3;
        int extraSmallGrade = grade / 4;
        long delayOne = duration - 100;
        long delayTwo = duration - 50;
        FlareBurst fourFlares = new FlareBurst(this, grade, R.drawable.ic_four_flare_gold_48dp, duration);
        fourFlares.setScale(0.6f, 1.2f);
        fourFlares.setSpeed(0.1f, 0.25f);
        fourFlares.setRotation(90, 180);
        fourFlares.setTiming(175, new AccelerateInterpolator());
        fourFlares.launchAt(view, grade);
        FlareBurst puzzleCoins = new FlareBurst(this, smallerGrade, R.drawable.ic_puzzle_gold_coin_new_48dp, delayOne);
        puzzleCoins.setScale(0.2f, 0.50f);
        puzzleCoins.setSpeed(0.1f, 0.25f);
        puzzleCoins.setRotation(45, 135);
        puzzleCoins.setTiming(200, new AccelerateInterpolator());
        puzzleCoins.launchAt(view, smallerGrade);
        FlareBurst oneFlare = new FlareBurst(this, extraSmallGrade, R.drawable.ic_one_flare_white_48dp, delayTwo);
        oneFlare.setScale(0.5f, 1f);
        oneFlare.setSpeed(0.1f, 0.25f);
        oneFlare.setRotation(90, 180);
        oneFlare.setTiming(175, new AccelerateInterpolator());
        oneFlare.launchAt(view, extraSmallGrade);
        // A mirror set is launched on the coin counter only when the caller asks for it and both
        // the coin holder and the title container are visible. It uses the same grades and delays
        // as the set at the view.
        if (shouldPlayTitle && scoreCoinsHolder.getVisibility() == View.VISIBLE && titleContainer.getVisibility() == View.VISIBLE) {
            FlareBurst fourFlares2 = new FlareBurst(this, grade, R.drawable.ic_four_flare_gold_48dp, duration);
            fourFlares2.setScale(0.6f, 1.2f);
            fourFlares2.setSpeed(0.1f, 0.25f);
            fourFlares2.setRotation(90, 180);
            fourFlares2.setTiming(175, new AccelerateInterpolator());
            fourFlares2.launchAt(scoreCoinsHolder, grade);
            FlareBurst puzzleCoins2 = new FlareBurst(this, smallerGrade, R.drawable.ic_puzzle_gold_coin_new_48dp, delayOne);
            puzzleCoins2.setScale(0.2f, 0.50f);
            puzzleCoins2.setSpeed(0.1f, 0.25f);
            puzzleCoins2.setRotation(45, 135);
            puzzleCoins2.setTiming(200, new AccelerateInterpolator());
            puzzleCoins2.launchAt(scoreCoinsHolder, smallerGrade);
            FlareBurst oneFlare2 = new FlareBurst(this, extraSmallGrade, R.drawable.ic_one_flare_white_48dp, delayTwo);
            oneFlare2.setScale(0.5f, 1f);
            oneFlare2.setSpeed(0.1f, 0.25f);
            oneFlare2.setRotation(90, 180);
            oneFlare2.setTiming(175, new AccelerateInterpolator());
            oneFlare2.launchAt(scoreCoinsHolder, extraSmallGrade);
        }
    }

    /**
     * Flies coins only when a coin fall is requested and the title burst is not. In every other
     * case it falls back to burstCoinFlares at the view.
     */
    public void playCoinBurst(View view, int grade, long duration, boolean shouldPlayTitle, boolean showCoinFall) {
        if (showCoinFall && !shouldPlayTitle) {
            Rect fromRect = new Rect();
            view.getGlobalVisibleRect(fromRect);
            int size = AppUtility.dpToPx(GameActivityBase.this, 48);
            int off = size / 2;
            // This builds a 48 dp square centered on the view's visible rectangle. It serves as
            // both the start and the target of the flight, so the coins gather on the view itself.
            Rect toRect = new Rect(fromRect.centerX() - off, fromRect.centerY() - off, fromRect.centerX() + off, fromRect.centerY() + off);
            // The flag becomes the hide-title-bar argument. It is true only when the title bar was
            // hidden before this call, because spawnCoinBurst shows the bar for the flight and
            // finishCoinAnimation hides it again afterward.
            showCoinFall = true;
            if (contentShown) {
                showCoinFall = false;
            }
            // Ten coins, no stars, the slow 633 ms fade-in, and no callback.
            spawnCoinBurst(toRect, 10, toRect, 0, showCoinFall, true, null);
            flareBurst(view, grade, duration);
        } else {
            burstCoinFlares(view, grade, duration, shouldPlayTitle);
        }
    }

    /**
     * Gold and white flares use three times the grade and duration − 50, and the reward icon uses
     * the grade and the full duration. The call from updateReturningReward, grade 4 and 950, gives
     * 12 at 900 ms and 4 at 950 ms.
     */
    public void burstDailyReward(View view, int grade, long duration) {
        int bigGrade = 3 * grade;
        long delayOne = duration - 50;
        FlareBurst fourFlares = new FlareBurst(this, bigGrade, R.drawable.ic_four_flare_gold_48dp, delayOne);
        fourFlares.setScale(0.6f, 1.2f);
        fourFlares.setSpeed(0.1f, 0.25f);
        fourFlares.setRotation(90, 180);
        fourFlares.setTiming(175, new AccelerateInterpolator());
        fourFlares.launchAt(view, bigGrade);
        FlareBurst puzzleCoins = new FlareBurst(this, grade, R.drawable.ic_daily_reward_1_48dp, duration);
        puzzleCoins.setScale(0.2f, 0.9f);
        puzzleCoins.setSpeed(0.1f, 0.25f);
        puzzleCoins.setRotation(45, 135);
        puzzleCoins.setTiming(200, new AccelerateInterpolator());
        puzzleCoins.launchAt(view, grade);
        FlareBurst oneFlare = new FlareBurst(this, bigGrade, R.drawable.ic_one_flare_white_48dp, delayOne);
        oneFlare.setScale(0.5f, 1f);
        oneFlare.setSpeed(0.1f, 0.25f);
        oneFlare.setRotation(90, 180);
        oneFlare.setTiming(175, new AccelerateInterpolator());
        oneFlare.launchAt(view, bigGrade);
    }

    /**
     * Launches a single layer. Callers pass any drawable as starId, and it is handed directly to
     * FlareBurst.
     */
    public void burstStarFlare(View view, int grade, int starId, long duration) {
        FlareBurst starBurst = new FlareBurst(this, grade, starId, duration);
        starBurst.setScale(0.3f, 0.7f);
        starBurst.setSpeed(0.1f, 0.25f);
        starBurst.setRotation(45, 135);
        starBurst.setTiming(200, new AccelerateInterpolator());
        starBurst.launchAt(view, grade);
    }

    /** Sets the body's visibility and hides the spinner: callers use it once loading is done. */
    public void showBodyLoader(final int status) {
        if (isMainThread()) {
            bodyContainer.setVisibility(status);
            loadingIndicator.hide();
        } else {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bodyContainer.setVisibility(status);
                    loadingIndicator.hide();
                }
            });
        }
    }

    /**
     * super.onBackPressed is skipped once the activity is finishing, and any exception from it is
     * logged instead of propagated.
     */
    @Override
    public void onBackPressed() {
        try {
            if (!super.isFinishing()) {
                super.onBackPressed();
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * The title text is hidden right away and laid out again after 300 ms. Widths are read after
     * that delay rather than the pre-change values the views still hold now. The change is then
     * forwarded to the registered dialog, if there is one.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Setting titleHidden to true before hiding lets the delayed layoutTitleText pass its
        // guard and show the title again when it fits.
        if (titleTextHolder != null && (titleTextHolder.getVisibility() == View.VISIBLE || titleHidden)) {
            titleHidden = true;
            titleTextHolder.setVisibility(View.GONE);
            titleTextHolder.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layoutTitleText();
                }
            }, 300);
        }
        if (configListener != null) {
            configListener.onConfigurationChanged(newConfig);
        }
    }

    /**
     * The frame is inflated and the views bound only when isSplashAllowed returns true. On an
     * early return, no field is set, and methods that use views would meet null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isSplashAllowed()) {
            return;
        }
        // This calls the superclass setContentView on purpose, because this class's override
        // inflates into bodyContainer, which does not exist yet.
        super.setContentView(layoutResId);
        bindViews();
    }

    /**
     * Clearing the root background on destroy releases the drawable's reference to the frame.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (container != null) {
            container.setBackground(null);
        }
    }

    /**
     * Cancels every seasonal FlareBurst still registered and empties the list, so particles do not
     * keep running while the activity is paused. An error is logged, and the remaining bursts may
     * stay in the list.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (activeBursts != null) {
                Iterator<FlareBurst> iterator = activeBursts.iterator();
                while (iterator.hasNext()) {
                    FlareBurst burst = iterator.next();
                    burst.cancel();
                }
                activeBursts.clear();
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Counters are refreshed without animation each time the activity becomes visible, so totals
     * changed on another screen show up at once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        refreshCoins(false);
    }

    /**
     * Asks the speech bubble to point at the menu button after delay. It returns true only when
     * the request was made: the bubble exists, is not already showing, and the title bar is
     * visible. It returns false when any check fails or an exception is logged.
     */
    public boolean showCoinsHint(long delay, long showTime) {
        boolean showed = false;
        try {
            if (speechBubble != null && !speechBubble.isShowing()) {
                if (titleContainer != null && titleContainer.getVisibility() == View.VISIBLE) {
                    int phrase = R.string.login_to_protect_coins;
                    speechBubble.showNearView(phrase, 130, 90, appMenuButton, 5, -4, delay, showTime, true, true, R.drawable.speech_bubble_up_right);
                    showed = true;
                }
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
        return showed;
    }

    /**
     * Can be called from any thread. The overlay, spinner and label shimmer are turned on
     * together; hidePleaseWait reverses all three.
     */
    public void showPleaseWait() {
        if (isMainThread()) {
            pleaseWaitHolder.setVisibility(View.VISIBLE);
            pleaseWaitIndicator.show();
            pleaseWaitLabel.startShimmer(50, 1500, 0, ContextCompat.getColor(this, R.color.colorShimmer));
        } else {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pleaseWaitHolder.setVisibility(View.VISIBLE);
                    pleaseWaitIndicator.show();
                    pleaseWaitLabel.startShimmer(50, 1500, 0, ContextCompat.getColor(GameActivityBase.this, R.color.colorShimmer));
                }
            });
        }
    }


    /**
     * Moves to the UI thread if needed, then builds the dialog; see showMessageDialog for when the
     * callback fires.
     */
    public void showMessage(final String message, final String post, final ValueCallback callback) {
        if (isMainThread()) {
            showMessageDialog(message, post, callback);
        } else {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMessageDialog(message, post, callback);
                }
            });
        }
    }

    /**
     * Every subclass layout is added as a child of bodyContainer, so the title bar, toast and
     * overlays of the base frame stay around it. Calls before onCreate binds bodyContainer inflate
     * without a parent, and nothing is shown.
     */
    @Override
    public void setContentView(int layoutResId) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutResId, bodyContainer);
    }

    /**
     * Same rules as showCoinsHint, but the bubble points at the stars label with the challenge
     * phrase.
     */
    public boolean showChallengeHint(long delay, long showTime) {
        boolean showed = false;
        try {
            if (speechBubble != null && !speechBubble.isShowing()) {
                if (titleContainer != null && titleContainer.getVisibility() == View.VISIBLE) {
                    int phrase = R.string.ready_for_challenge;
                    speechBubble.showNearView(phrase, 130, 90, starsLabel, 5, 4, delay, showTime, true, true, R.drawable.speech_bubble_up_right);
                    showed = true;
                }
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
        return showed;
    }

    /**
     * The sale button is only ever made visible here, never hidden. Any failure reading settings
     * or the database is logged.
     */
    public void showSaleBubble() {
        try {
            boolean isSaleTime = SettingManager.getInstance(this).getBoolean("isSaleTime", false);
            if (isSaleTime) {
                int usageCount = SettingManager.getInstance(this).getInt("appUsageCounter", 0);
                int coins = PuzzleListDatabase.initInstance(this).getCoinCount();
                // By precedence, this is (coins < 4500 and usage > 3) or a debug device. So 3000
                // coins with 5 uses shows the button, and a debug device shows it at any count,
                // but always only while isSaleTime is true.
                if (coins < 4500 && usageCount > 3 || AppUtility.isDebugDevice()) {
                    coinSaleButton.setVisibility(View.VISIBLE);
                    coinSaleButton.startImageAnimation();
                }
            }
        } catch (Exception exception) {
            AppUtility.logException(exception);
        }
    }

    /**
     * Plays at most one seasonal effect per stored request. It runs only after more than two app
     * uses and more than 7,200,000 ms, two hours, since the last show. Each matched name records
     * the time, clears currentSeasonalAnimation and registers its bursts in activeBursts. An empty
     * or unknown name does nothing and leaves the timestamp untouched.
     */
    public void showSeasonalAnimation() {
        try {
            int appUseTimes = SettingManager.getInstance(this).getInt("appUsageCounter", 0);
            long lastShowDateTimeStamp = SettingManager.getInstance(this).getLong("lastSeasonalAnimationViewTime", 0);
            // The elapsed time is the current epoch time in milliseconds minus the stored value. A
            // stored 0 on first run always passes this check.
            if (appUseTimes > 2 && ((new Date().getTime() - lastShowDateTimeStamp) > 7200000)) {
                //Animations
                String currentAnimation = SettingManager.getInstance(this).getString("currentSeasonalAnimation", "");
                // Names are matched ignoring case. Every branch sends the same three holders,
                // right, left and middle, with off/half pairs (90, 175), (5, 90) and (−170, 10),
                // which the helpers forward to setOffset.
                if (currentAnimation.equalsIgnoreCase("snowFall")) {
                    SettingManager.getInstance(this).putValue("lastSeasonalAnimationViewTime", String.valueOf(new Date().getTime()));
                    SettingManager.getInstance(this).putValue("currentSeasonalAnimation", "");
                    ArrayList snowFlakes = snowParticles2(topRightHolder, 15, 8000, 90, 175, 2);
                    activeBursts.addAll(snowFlakes);
                    ArrayList snowFlakes2 = snowParticles2(topLeftHolder, 15, 8000, 5, 90, 2);
                    activeBursts.addAll(snowFlakes2);
                    ArrayList snowFlakesLeft = snowParticles2(topMiddleHolder, 30, 8000, -170, 10, 3);
                    activeBursts.addAll(snowFlakesLeft);
                } else if (currentAnimation.equalsIgnoreCase("leafFall")) {
                    SettingManager.getInstance(this).putValue("lastSeasonalAnimationViewTime", String.valueOf(new Date().getTime()));
                    SettingManager.getInstance(this).putValue("currentSeasonalAnimation", "");
                    ArrayList leafParticles = leafParticles(topRightHolder, 15, 6000, 90, 175, 1);
                    activeBursts.addAll(leafParticles);
                    ArrayList leafParticles2 = leafParticles(topLeftHolder, 15, 6000, 5, 90, 1);
                    activeBursts.addAll(leafParticles2);
                    ArrayList leafParticlesLeft = leafParticles(topMiddleHolder, 20, 6000, -170, 10, 2);
                    activeBursts.addAll(leafParticlesLeft);
                    SettingManager.getInstance(this).putValue("currentSeasonalAnimation", "");
                } else if (currentAnimation.equalsIgnoreCase("thanksGiving")) {
                    SettingManager.getInstance(this).putValue("lastSeasonalAnimationViewTime", String.valueOf(new Date().getTime()));
                    SettingManager.getInstance(this).putValue("currentSeasonalAnimation", "");
                    ArrayList snowFlakes = thanksgivingParticles(topRightHolder, 15, 5000, 90, 175, 1);
                    activeBursts.addAll(snowFlakes);
                    ArrayList snowFlakes2 = thanksgivingParticles(topLeftHolder, 15, 5000, 5, 90, 1);
                    activeBursts.addAll(snowFlakes2);
                    ArrayList snowFlakesLeft = thanksgivingParticles(topMiddleHolder, 25, 5000, -170, 10, 2);
                    activeBursts.addAll(snowFlakesLeft);
                } else if (currentAnimation.equalsIgnoreCase("xmass")) {
                    SettingManager.getInstance(this).putValue("lastSeasonalAnimationViewTime", String.valueOf(new Date().getTime()));
                    SettingManager.getInstance(this).putValue("currentSeasonalAnimation", "");
                    ArrayList snowFlakes = snowParticles(topRightHolder, 20, 8000, 90, 175, 1);
                    activeBursts.addAll(snowFlakes);
                    ArrayList snowFlakes2 = snowParticles(topLeftHolder, 20, 8000, 5, 90, 1);
                    activeBursts.addAll(snowFlakes2);
                    ArrayList snowFlakesLeft = snowParticles(topMiddleHolder, 35, 8000, -170, 10, 2);
                    activeBursts.addAll(snowFlakesLeft);
                } else if (currentAnimation.equalsIgnoreCase("halloween")) {
                    SettingManager.getInstance(this).putValue("lastSeasonalAnimationViewTime", String.valueOf(new Date().getTime()));
                    SettingManager.getInstance(this).putValue("currentSeasonalAnimation", "");
                    // Only the halloween branch changes the title icon, to a ghost drawable, in
                    // addition to launching particles.
                    titleIcon.setImageResource(R.drawable.ic_ghost_1_48dp);
                    ArrayList snowFlakes = halloweenParticles(topRightHolder, 10, 5000, 90, 175, 1);
                    activeBursts.addAll(snowFlakes);
                    ArrayList snowFlakes2 = halloweenParticles(topLeftHolder, 10, 5000, 5, 90, 1);
                    activeBursts.addAll(snowFlakes2);
                    ArrayList snowFlakesLeft = halloweenParticles(topMiddleHolder, 20, 5000, -170, 10, 2);
                    activeBursts.addAll(snowFlakesLeft);
                } else if (currentAnimation.equalsIgnoreCase("newYear")) {
                    SettingManager.getInstance(this).putValue("lastSeasonalAnimationViewTime", String.valueOf(new Date().getTime()));
                    SettingManager.getInstance(this).putValue("currentSeasonalAnimation", "");
                    ArrayList snowFlakes = newYearParticles(topRightHolder, 15, 5000, 90, 175, 1);
                    activeBursts.addAll(snowFlakes);
                    ArrayList snowFlakes2 = newYearParticles(topLeftHolder, 15, 5000, 5, 90, 1);
                    activeBursts.addAll(snowFlakes2);
                    ArrayList snowFlakesLeft = newYearParticles(topMiddleHolder, 30, 5000, -170, 10, 2);
                    activeBursts.addAll(snowFlakesLeft);
                } else if (currentAnimation.equalsIgnoreCase("valentine")) {
                    SettingManager.getInstance(this).putValue("lastSeasonalAnimationViewTime", String.valueOf(new Date().getTime()));
                    SettingManager.getInstance(this).putValue("currentSeasonalAnimation", "");
                    ArrayList snowFlakes = valentineParticles(topRightHolder, 15, 5000, 90, 175, 1);
                    activeBursts.addAll(snowFlakes);
                    ArrayList snowFlakes2 = valentineParticles(topLeftHolder, 15, 5000, 5, 90, 1);
                    activeBursts.addAll(snowFlakes2);
                    ArrayList snowFlakesLeft = valentineParticles(topMiddleHolder, 30, 5000, -170, 10, 2);
                    activeBursts.addAll(snowFlakesLeft);
                } else if (currentAnimation.equalsIgnoreCase("springTime")) {
                    SettingManager.getInstance(this).putValue("lastSeasonalAnimationViewTime", String.valueOf(new Date().getTime()));
                    SettingManager.getInstance(this).putValue("currentSeasonalAnimation", "");
                    ArrayList snowFlakes = springParticles(topRightHolder, 15, 5000, 90, 175, 1);
                    activeBursts.addAll(snowFlakes);
                    ArrayList snowFlakes2 = springParticles(topLeftHolder, 15, 5000, 5, 90, 1);
                    activeBursts.addAll(snowFlakes2);
                    ArrayList snowFlakesLeft = springParticles(topMiddleHolder, 25, 5000, -170, 10, 2);
                    activeBursts.addAll(snowFlakesLeft);
                } else if (currentAnimation.equalsIgnoreCase("summerTime")) {
                    SettingManager.getInstance(this).putValue("lastSeasonalAnimationViewTime", String.valueOf(new Date().getTime()));
                    SettingManager.getInstance(this).putValue("currentSeasonalAnimation", "");
                    ArrayList snowFlakes = summerParticles(topRightHolder, 10, 5000, 90, 175, 1);
                    activeBursts.addAll(snowFlakes);
                    ArrayList snowFlakes2 = summerParticles(topLeftHolder, 10, 5000, 5, 90, 1);
                    activeBursts.addAll(snowFlakes2);
                    ArrayList snowFlakesLeft = summerParticles(topMiddleHolder, 15, 5000, -170, 10, 2);
                    activeBursts.addAll(snowFlakesLeft);
                }
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * Unlike the coin and challenge hints, this one points at a caller-supplied view with a
     * right-pointing bubble. The same visibility and not-already-showing checks decide whether it
     * returns true.
     */
    public boolean showStartHint(View view, long delay, long showTime) {
        boolean showed = false;
        try {
            if (speechBubble != null && !speechBubble.isShowing()) {
                if (titleContainer != null && titleContainer.getVisibility() == View.VISIBLE) {
                    int phrase = R.string.start_playing_welcome_hint;
                    speechBubble.showNearView(phrase, 148, 95, view, 8, 4, delay, showTime, true, true, R.drawable.speech_bubble_right);
                    showed = true;
                }
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
        return showed;
    }

    /**
     * Acts only when contentShown is false, so repeated calls neither re-show the bar nor change
     * state.
     */
    public void showTitleBar() {
        if (!contentShown) {
            contentShown = true;
            titleContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the heart-beat animation only while the button is visible, so calling it while the
     * button is hidden has no effect.
     */
    public void pulseReturningReward() {
        try {
            if (returningRewardButton.getVisibility() == View.VISIBLE) {
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.infinite_heart_beat_anim);
                returningRewardButton.startAnimation(anim);
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * Resolves the string and shows it for the default 4500 ms through showToast.
     */
    public void showToastRes(int value) {
        showToast(getResources().getString(value));
    }

    /**
     * Resolves the string and passes the given duration, which showToastView uses for the fade-out
     * phase.
     */
    public void showToastResDuration(int value, long duration) {
        showToastOnUi(getResources().getString(value), duration);
    }

    /**
     * The toast uses a fixed 4500 ms fade-out after the 500 ms fade-in.
     */
    public void showToast(final String value) {
        showToastOnUi(value, 4500);
    }

    /**
     * Can be called from any thread; the view work always runs on the UI thread.
     */
    public void showToastOnUi(final String value, final long duration) {
        if (isMainThread()) {
            showToastView(value, duration);
        } else {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToastView(value, duration);
                }
            });
        }
    }

    /**
     * Does nothing when called from the achievements screen itself, so tapping the stars counter
     * there never stacks a second copy.
     */
    public void openAchievements() {
        if (!(this instanceof AchievementsAndRewardsActivity_ND)) {
            Intent in = new Intent(this, AchievementsAndRewardsActivity_ND.class);
            startActivity(in);
            overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
        }
    }

    /**
     * The saleIsOn extra is added only for a sale request, so a normal open sends no extra at all.
     * As with openAchievements, the call does nothing from the purchase screen itself.
     */
    public void openInAppPurchase(boolean showDiscountPurchase) {
        if (!(this instanceof InAppPurchaseActivity_ND)) {
            Intent in = new Intent(this, InAppPurchaseActivity_ND.class);
            if (showDiscountPurchase) {
                in.putExtra("saleIsOn", showDiscountPurchase);
            }
            startActivity(in);
            overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
        }
    }

    /** Sets the body's visibility and shows the spinner: callers use it when loading starts. */
    public void hideBodyLoader(final int status) {
        if (isMainThread()) {
            bodyContainer.setVisibility(status);
            loadingIndicator.show();
        } else {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bodyContainer.setVisibility(status);
                    loadingIndicator.show();
                }
            });
        }
    }

    /**
     * Can be called from any thread. It hides the overlay, stops the spinner and stops the label
     * shimmer that showPleaseWait started.
     */
    public void hidePleaseWait() {
        if (isMainThread()) {
            pleaseWaitHolder.setVisibility(View.GONE);
            pleaseWaitIndicator.hide();
            pleaseWaitLabel.stopShimmer();
        } else {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pleaseWaitHolder.setVisibility(View.GONE);
                    pleaseWaitIndicator.hide();
                    pleaseWaitLabel.stopShimmer();
                }
            });
        }
    }

    /**
     * Acts only when contentShown is true. It also hides any open speech bubble, since every hint
     * is anchored to title-bar views.
     */
    public void hideTitleBar() {
        if (contentShown) {
            contentShown = false;
            titleContainer.setVisibility(View.GONE);
            if (speechBubble != null) {
                speechBubble.hide(false, false);
            }
        }
    }

    /*-----------------------------
     private methods
    ------------------------------*/
    private void bindViews() {

        // Binds every frame view by ID. The casts assume the base layout supplies these IDs with
        // these view types, and any missing one makes later use fail.
        container = (FrameLayout) findViewById(R.id.pnlMainContainer);
        titleContainer = (RelativeLayout) findViewById(R.id.titleContainer);
        bodyContainer = (RelativeLayout) findViewById(R.id.bodyContainer);
        appMenuButton = (CompositeButton) findViewById(R.id.btnAppMenu);
        backStackButton = (CompositeButton) findViewById(R.id.btnBackStack);
        scoreBoosterButton = (CompositeButton) findViewById(R.id.btnScoreBooster);
        returningRewardButton = (CompositeButton) findViewById(R.id.btnReturningReward);
        coinSaleButton = (CompositeButton) findViewById(R.id.btnCoinSale);
        toastHolder = (FrameLayout) findViewById(R.id.pnlCustomToastHolder);
        toastLabel = (LabelView) findViewById(R.id.lblToastMessage);
        titleTextHolder = (LinearLayout) findViewById(R.id.pnlTitleTextHolder);
        topRightHolder = (LinearLayout) findViewById(R.id.pnlTopRightHolder);
        topLeftHolder = (LinearLayout) findViewById(R.id.pnlTopLeftHolder);
        topMiddleHolder = (LinearLayout) findViewById(R.id.pnlTopMiddleHolder);
        scoreCoinsHolder = (LinearLayout) findViewById(R.id.pnlScoreCoinsHolder);
        scoreStarsHolder = (LinearLayout) findViewById(R.id.pnlScoreStarsHolder);
        coinsLabel = (LabelView) findViewById(R.id.lblGameCoins);
        starsLabel = (LabelView) findViewById(R.id.lblGameStars);
        coinIcon = (ImageView) findViewById(R.id.imgGameCoins);
        starIcon = (ImageView) findViewById(R.id.imgGameStars);
        backHolder = (LinearLayout) findViewById(R.id.pnlBtnBackHolder);
        infoHolder = (LinearLayout) findViewById(R.id.pnlBtnInfoHolder);
        titleIcon = (ImageView) findViewById(R.id.imgTitleIcon);
        titleText = (LabelView) findViewById(R.id.txtTitleText);
        addCoinsIcon = (AppCompatImageView) findViewById(R.id.imgAddGameCoins);
        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.loadingIndicator);
        speechBubble = (SpeechBubbleView) findViewById(R.id.speechBubbleView);
        pleaseWaitHolder = (FrameLayout) findViewById(R.id.pnlParentPleaseWaitHolder);
        pleaseWaitLabel = (LabelView) findViewById(R.id.txtPleaseWaitParent);
        pleaseWaitIndicator = findViewById(R.id.pleaseWaitIndicatorParent);
        bonusRewardView = findViewById(R.id.bonusRewardCollectionView);
        // Reusing a fragment restored after recreation keeps a second settings menu from being
        // added to the same holder. The commit is asynchronous, so a new fragment is attached
        // later.
        Object restoredFragment = getSupportFragmentManager().findFragmentById(R.id.settingsMenuFragmentHolder);
        if (restoredFragment instanceof AppCommonSettingsMenuFragment) {
            settingsFragment = (AppCommonSettingsMenuFragment) restoredFragment;
        } else {
            settingsFragment = AppCommonSettingsMenuFragment.newInstance(super.isLoaded());
            getSupportFragmentManager().beginTransaction().add(R.id.settingsMenuFragmentHolder, settingsFragment).commit();
        }

        // The menu button plays no click sound, unlike the other title-bar buttons wired below.
        appMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSettingsClicked();
            }
        });

        backStackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick(50, "button_click");
                // The arrow image is set again before navigating back, and then the guarded
                // onBackPressed of this class runs.
                backStackButton.setImageDrawableResource(R.drawable.ic_keyboard_arrow_left_white_48dp);
                onBackPressed();
            }
        });

        scoreCoinsHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick(50, "button_click");
                Animation animation = new AlphaAnimation(0.2f, 1.0f);
                animation.setDuration(300);
                scoreCoinsHolder.startAnimation(animation);
                openInAppPurchase(false);
            }
        });

        scoreStarsHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick(50, "button_click");
                Animation animation = new AlphaAnimation(0.2f, 1.0f);
                animation.setDuration(300);
                scoreStarsHolder.startAnimation(animation);
                openAchievements();
            }
        });

        scoreBoosterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick(50, "button_click");
                Animation animation = new AlphaAnimation(0.2f, 1.0f);
                animation.setDuration(300);
                scoreBoosterButton.startAnimation(animation);
                int boosterNotificationText = R.string.booster_notification_toast;
                showToastRes(boosterNotificationText);
            }
        });

        coinSaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick(50, "button_click");
                Animation animation = new AlphaAnimation(0.2f, 1.0f);
                animation.setDuration(300);
                coinSaleButton.startAnimation(animation);
                openInAppPurchase(true);
            }
        });

        // All optional title-bar elements start hidden. Later calls to refreshScoreBooster,
        // refreshReturningReward, showSaleBubble and the title setters bring them back.
        scoreBoosterButton.setVisibility(View.GONE);
        returningRewardButton.setVisibility(View.GONE);
        coinSaleButton.setVisibility(View.GONE);
        titleTextHolder.setVisibility(View.GONE);
        titleIcon.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);
        // Marking the bar as shown makes the first hideTitleBar call take effect. Until then,
        // showTitleBar does nothing.
        contentShown = true;
        refreshScoreBooster(false);
        // This is queued to run after the current UI message. At that point the holder is GONE and
        // titleHidden is false, so it changes nothing unless a title setter has made the holder
        // visible in between.
        titleTextHolder.post(new Runnable() {
            @Override
            public void run() {
                layoutTitleText();
            }
        });
    }

    /**
     * True when the calling thread's Looper is the main Looper. A worker thread without a Looper
     * gets null and is treated as off the main thread.
     */
    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Returns early when the labels were never bound or PuzzleListDatabase has no instance. It
     * compares the displayed text with the current totals and updates only what differs: with
     * animation, only the changed label fades; without it, both labels are set.
     */
    private void refreshCoinsLabels(boolean animate) {
        if (coinsLabel == null) {
            return;
        }
        if (!PuzzleListDatabase.hasInstance()) {
            return;
        }
        String coinsLabelText = String.valueOf(PuzzleListDatabase.getInstance().getCoinCount());
        String starsLabelText = String.valueOf(PuzzleListDatabase.getInstance().getStarCount());
        String coinCompare = coinsLabel.getText().toString();
        String starCompare = starsLabel.getText().toString();
        // When both labels already match, nothing is animated, so repeated refreshes do not
        // flicker.
        if (coinCompare.equalsIgnoreCase(coinsLabelText) && starCompare.equalsIgnoreCase(starsLabelText)) {
            return;
        }
        if (animate) {
            if (!coinCompare.equalsIgnoreCase(coinsLabelText)) {
                animateLabelChange(coinsLabel, coinsLabelText);
            }
            if (!starCompare.equalsIgnoreCase(starsLabelText)) {
                animateLabelChange(starsLabel, starsLabelText);
            }
        } else {
            coinsLabel.setText(coinsLabelText);
            starsLabel.setText(starsLabelText);
        }
    }

    /**
     * Only acts on PuzzleListActivity. The hasActiveRewardBooster setting decides the state: with
     * a booster the button fades in when it was hidden and animate is set, otherwise it appears at
     * once; without one it fades out before going GONE, or goes GONE directly.
     */
    private void updateScoreBooster(boolean animate) {
        if (scoreBoosterButton != null && this instanceof PuzzleListActivity) {
            SettingManager instance = SettingManager.getInstance(this);
            boolean hasBooster = instance.getBoolean("hasActiveRewardBooster", false);
            if (hasBooster) {
                if (animate && scoreBoosterButton.getVisibility() != View.VISIBLE) {
                    Animation animation = new AlphaAnimation(0.0f, 1.0f);
                    animation.setDuration(300);
                    scoreBoosterButton.startAnimation(animation);
                    scoreBoosterButton.setVisibility(View.VISIBLE);
                    scoreBoosterButton.startImageAnimation();
                } else {
                    scoreBoosterButton.setVisibility(View.VISIBLE);
                    scoreBoosterButton.startImageAnimation();
                }
            } else if (animate && scoreBoosterButton.getVisibility() != View.GONE) {
                Animation animation = new AlphaAnimation(1.0f, 0.1f);
                animation.setDuration(300);
                scoreBoosterButton.startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        scoreBoosterButton.setVisibility(View.GONE);
                        scoreBoosterButton.stopImageAnimation();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            } else {
                scoreBoosterButton.setVisibility(View.GONE);
                scoreBoosterButton.stopImageAnimation();
            }
        }
    }

    /**
     * Only acts on PuzzleListActivity, and remaining decides the state. When remaining is 0, the
     * click handler is installed and the button is shown. Any other value, negative values
     * included, clears the handler and hides the button.
     */
    private void updateReturningReward(final int remaining, final View.OnClickListener clickListener, final boolean animate, final boolean booster) {
        if (returningRewardButton != null && this instanceof PuzzleListActivity) {
            // The new click listener plays a sound and pulses the button before forwarding to the
            // caller's listener. A null listener leaves the pulse with nothing to forward to.
            if (remaining == 0) {
                returningRewardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        trackClick(50, "button_click");
                        Animation animation = new AlphaAnimation(0.2f, 1.0f);
                        animation.setDuration(300);
                        returningRewardButton.startAnimation(animation);
                        if (clickListener != null) {
                            clickListener.onClick(v);
                        }
                    }
                });
                // When the fade-in ends and the button is still visible, it plays the offer sound
                // and bursts daily-reward flares with grade 4 over 950 ms. A button hidden again
                // before the end gets no burst.
                if (animate && returningRewardButton.getVisibility() != View.VISIBLE) {
                    Animation animation = new AlphaAnimation(0.0f, 1.0f);
                    animation.setDuration(300);
                    animation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (returningRewardButton.getVisibility() == View.VISIBLE) {
                                trackClick(50, "daily_reward_offered");
                                burstDailyReward(returningRewardButton, 4, 950);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    returningRewardButton.startAnimation(animation);
                    returningRewardButton.setVisibility(View.VISIBLE);
                    returningRewardButton.startImageAnimation();
                } else {
                    returningRewardButton.setVisibility(View.VISIBLE);
                    returningRewardButton.startImageAnimation();
                }
            } else {
                // The handler is removed before any hiding, so taps during the fade-out do
                // nothing.
                returningRewardButton.setOnClickListener(null);
                if (animate && returningRewardButton.getVisibility() != View.GONE) {
                    Animation animation = new AlphaAnimation(1.0f, 0.1f);
                    animation.setDuration(300);
                    returningRewardButton.startAnimation(animation);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            returningRewardButton.setVisibility(View.GONE);
                            returningRewardButton.stopImageAnimation();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                } else {
                    returningRewardButton.setVisibility(View.GONE);
                    returningRewardButton.stopImageAnimation();
                }
            }
        }
    }

    /**
     * Shows the message with a 500 ms fade-in. Its end starts a second fade to transparent lasting
     * delay milliseconds, and the holder is set GONE when that fade ends.
     */
    private void showToastView(String message, long delay) {
        toastLabel.setText(message);
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(500);
        toastHolder.startAnimation(animation);
        toastHolder.setVisibility(View.VISIBLE);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The fade-out duration is the caller's delay, so showToast's 4500 ms default
                // keeps the toast visible for about 5 seconds in total.
                Animation animation1 = new AlphaAnimation(2.5f, 0.0f);
                animation1.setDuration(delay);
                toastHolder.startAnimation(animation1);
                animation1.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        toastHolder.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Flies up to 10 coin icons from fromRect to the coin counter and up to 10 star icons from
     * starRect to the star counter. The callback receives true once all icons have landed. With
     * zero coins and zero stars no icon is created, so the callback is never invoked; an exception
     * here reports false.
     */
    private void spawnCoinBurst(Rect fromRect, int coins, Rect starRect, int starCount, boolean shouldHideTitleBar, boolean shouldLoadSlowly, ValueCallback callback) {
        try {
            // The title bar is shown first because the targets are the counter icons in it.
            // Callers that pass shouldHideTitleBar get it hidden again in finishCoinAnimation.
            showTitleBar();
            int maxcoin = 10;
            // Counts are capped, so 25 coins and 3 stars fly 10 coin icons and 3 star icons.
            int coinCount = Math.min(coins, maxcoin);
            int starLoop = Math.min(starCount, 10);
            // The icon width and height come from the theme's puzzle_play styleable at fixed
            // indices, with 35 px when the attribute is absent.
            int starSize = (int) getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(41, 35);
            int starHeight = (int) getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(40, 35);
            Rect coinRect = new Rect();
            Rect coinStarRect = new Rect();
            coinIcon.getGlobalVisibleRect(coinRect);
            starIcon.getGlobalVisibleRect(coinStarRect);
            // The child count is taken before any icon is added, so finishCoinAnimation can tell
            // when every icon has been removed again.
            int parentsNumberOfChildren = container.getChildCount();
            for (int f = 0; f < coinCount; f++) {
                // Only the first coin plays the landing sound. The first icon of each kind
                // refreshes its counter label, so each label fades to its new value once.
                boolean playSound = f == 0;
                boolean firstDoesCalc = f == 0;
                flyCoinIcon(parentsNumberOfChildren, f, fromRect, R.drawable.ic_puzzle_gold_coin_new_48dp, starSize, starHeight, coinRect, coinsLabel, playSound, firstDoesCalc, shouldHideTitleBar, shouldLoadSlowly, callback);
            }
            for (int g = 0; g < starLoop; g++) {
                boolean firstDoesCalc2 = g == 0;
                flyCoinIcon(parentsNumberOfChildren, g, starRect, R.drawable.ic_puzzle_gold_star_48dp, starSize, starHeight, coinStarRect, starsLabel, false, firstDoesCalc2, shouldHideTitleBar, shouldLoadSlowly, callback);
            }
        } catch (Exception e) {
            AppUtility.logException(e);
            if (callback != null) {
                callback.onValue(false);
            }
        }
    }

    /**
     * The coins label gets the coin total, and any other label gets the star total. A null label,
     * or no database instance, gives an empty string, which animateLabelChange then displays.
     */
    private String getCoinsText(LabelView label) {
        if (label != null && PuzzleListDatabase.hasInstance()) {
            if (label == coinsLabel) {
                return String.valueOf(PuzzleListDatabase.getInstance().getCoinCount());
            }
            return String.valueOf(PuzzleListDatabase.getInstance().getStarCount());
        }
        return "";
    }

    /**
     * Fades the label to 0.1 over 300 ms. Only when that fade ends does it set the new text, fade
     * back in over 300 ms and start a shimmer, so the swap happens while the label is nearly
     * invisible. A null label is ignored.
     */
    private void animateLabelChange(LabelView labelView, String newValue) {
        if (labelView != null) {
            Animation animation = new AlphaAnimation(1.0f, 0.1f);
            animation.setDuration(300);
            labelView.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    labelView.setText(newValue);
                    Animation animation1 = new AlphaAnimation(0.1f, 1.0f);
                    animation1.setDuration(300);
                    labelView.startAnimation(animation1);
                    labelView.startShimmer(1, 750, 50, ContextCompat.getColor(GameActivityBase.this, R.color.colorShimmer));
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * Example: 5 children before a flight of 10 coins and 3 stars gives 18; the callback runs when
     * the last removal brings the count back to 5. Children added to or removed from container by
     * other code during a flight shift this count.
     */
    private void finishCoinAnimation(int parentsNumberOfChildren, boolean shouldHideTitleBar, ValueCallback valueCallback) {
        // Only completes once every flying icon has been removed from the container again
        int currentChildren = container.getChildCount();
        if (currentChildren == parentsNumberOfChildren) {
            if (shouldHideTitleBar) {
                hideTitleBar();
            }
            if (valueCallback != null) {
                valueCallback.onValue(true);
            }
        }
    }

    /**
     * Used by playCoinBurst: a gold layer at the grade and full duration, and a white layer at a
     * quarter of the grade and duration − 50. Grade 8 with 600 ms gives 8 at 600 and 2 at 550.
     */
    private void flareBurst(View view, int grade, long duration) {

        int smallerGrade = grade / 4;
        FlareBurst flare = new FlareBurst(this, grade, R.drawable.ic_four_flare_gold_48dp, duration);

        flare.setScale(0.6f, 1.2f);
        flare.setSpeed(0.1f, 0.25f);
        flare.setRotation(90, 180);
        flare.setTiming(175, new AccelerateInterpolator());
        flare.launchAt(view, grade);

        FlareBurst flareTwo = new FlareBurst(this, smallerGrade, R.drawable.ic_one_flare_white_48dp, duration - 50);
        flareTwo.setScale(0.5f, 1.0f);
        flareTwo.setSpeed(0.1f, 0.25f);
        flareTwo.setRotation(90, 180);
        flareTwo.setTiming(175, new AccelerateInterpolator());
        flareTwo.launchAt(view, smallerGrade);

    }

    /**
     * Boosters fly as coins, so 5 coins and 2 boosters send 7 coin icons. Icons start from the
     * overlay's coin image and stars from its star image. The overlay is dismissed only after the
     * flight, and that callback ignores its value, so a reported failure dismisses it too.
     */
    private void finishBonusReward(int coinCount, int boosterCount, int starCount) {
        if (bonusRewardView != null) {
            Rect fromRect = new Rect();
            Rect toRect = new Rect();
            bonusRewardView.coinsImage.getGlobalVisibleRect(fromRect);
            bonusRewardView.starsImage.getGlobalVisibleRect(toRect);
            // Read before spawnCoinBurst calls showTitleBar, so the flag is true only when the bar
            // was hidden beforehand. It is passed as the hide-title-bar argument, and the fast
            // fade-in is always used here.
            boolean shouldAnimateSlowly = !contentShown;
            spawnCoinBurst(fromRect, boosterCount + coinCount, toRect, starCount, shouldAnimateSlowly, false, new ValueCallback() {
                @Override
                public void onValue(Object value) {
                    if (bonusRewardView != null) {
                        bonusRewardView.setOnTouchListener(null);
                        bonusRewardView.dismiss(true, null);
                    }
                }
            });
        }

    }

    /**
     * Resets the menu button image and lets the settings fragment open its menu anchored to that
     * button.
     */
    private void onSettingsClicked() {
        appMenuButton.setImageDrawableResource(R.drawable.ic_settings_white_48dp);
        settingsFragment.showMenuWithAnimation(appMenuButton);
    }

    /**
     * Builds a single-button confirmation dialog with an OK label and a check icon, with -1 in the
     * remaining content slots. Negative and neutral buttons are hidden, and the footer is set only
     * when footerText passes its check. The callback is invoked from onDismissed; from onResponse
     * it is called only when confirmDialog is null.
     */
    public void showMessageDialog(String message, String footerText, ValueCallback callback) {
        (confirmDialog = new ConfirmationDialog(this, true, new ConfirmationDialog.ResponseListener() {
            @Override
            public void onResponse(String crossDomainId) {
                // confirmDialog is assigned inside the constructor expression, before show, so by
                // the time a response arrives this branch normally dismisses the dialog.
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
        })).setContent(-1, -1, -1, R.string.ok_with_space, R.drawable.ic_check_gold_48dp, -1, -1, -1, -1);
        confirmDialog.setQuestionText(message);
        confirmDialog.hideNegativeButtons();
        confirmDialog.hideNeutralButtons();
        if (footerText != null && footerText != "" ) {
            confirmDialog.setFooterText(footerText);
        }
        confirmDialog.show();
    }

    /**
     * Creates one transparent ImageView in the root frame and animates it there. It moves by
     * translation from its start margins to toRect's left and top, scales up and then down, and
     * fades in. When the set ends it removes the view, plays the sound, refreshes the label, and
     * checks for overall completion. Failures log and send false to the callback.
     */
    private void flyCoinIcon(int parentsNumberOfChildren, int index, Rect fromRect, int coinRes, int starSize, int starHeight, Rect toRect, LabelView coinLabel, boolean shouldPlaySound, boolean shouldDoCalc, boolean shouldHideTitleBar, boolean shouldLoadSlowly, ValueCallback valueCallback) {
        try {
            ImageView coinImageView = new ImageView(this);
            coinImageView.setImageResource(coinRes);
            // Both axes get the same random offset below half the icon size: for a 35 px icon, 0
            // to 16 px, a diagonal jitter. A size below 2 makes nextInt throw, which is caught and
            // reported as false.
            int rand = new Random().nextInt(starSize / 2);
            int leftMarg = fromRect.left;
            // A left or top of exactly 0, as from an empty rectangle, is replaced by the center of
            // the root frame on that axis.
            if (leftMarg == 0) {
                leftMarg = container.getWidth() / 2;
            }
            int topMarg = fromRect.top;
            if (topMarg == 0) {
                topMarg = container.getHeight() / 2;
            }
            leftMarg += rand;
            topMarg += rand;
            int targCoinLeftMarg = toRect.left;
            int targCoinHeight = toRect.top;
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(starSize, starHeight);
            layout.leftMargin = leftMarg;
            layout.topMargin = topMarg;
            coinImageView.setLayoutParams(layout);
            coinImageView.setAlpha(0.0f);
            coinImageView.setAdjustViewBounds(true);
            coinImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(coinImageView);
            // The start is staggered by index. Icon 3 starts after 285 ms plus 0, 23, …, 115 ms,
            // so icons leave one after another rather than together.
            long truDelay = index * 95 + new Random().nextInt(6) * 23;

            // The travel distance is the target's left and top minus the jittered start margins,
            // so icons land at the counter icon's top-left corner.
            ObjectAnimator xCoinTarget = ObjectAnimator.ofFloat(coinImageView, "translationX", 0f, targCoinLeftMarg - leftMarg);
            ObjectAnimator yCoinTarget = ObjectAnimator.ofFloat(coinImageView, "translationY", 0f, targCoinHeight - topMarg);
            xCoinTarget.setInterpolator(new DecelerateInterpolator());
            yCoinTarget.setInterpolator(new DecelerateInterpolator());
            long multi = 950;
            xCoinTarget.setDuration(multi);
            yCoinTarget.setDuration(multi);
            xCoinTarget.setStartDelay(truDelay);
            yCoinTarget.setStartDelay(truDelay);
            xCoinTarget.setRepeatCount(0);
            yCoinTarget.setRepeatCount(0);
            xCoinTarget.setRepeatMode(ValueAnimator.RESTART);
            yCoinTarget.setRepeatMode(ValueAnimator.RESTART);

            // The scale-up from 0.8 to 1.3 starts with the move. The scale-down from 1.2 to 0.8
            // has no delay of its own and is sequenced by the AnimatorSet after the scale-up.
            int multis = 475;
            ObjectAnimator scaleUpX = ObjectAnimator.ofFloat(coinImageView, "scaleX", 0.8f, 1.3f);
            ObjectAnimator scaleUpY = ObjectAnimator.ofFloat(coinImageView, "scaleY", 0.8f, 1.3f);
            scaleUpX.setDuration(multis);
            scaleUpY.setDuration(multis);
            scaleUpX.setStartDelay(truDelay);
            scaleUpY.setStartDelay(truDelay);
            scaleUpX.setRepeatCount(0);
            scaleUpY.setRepeatCount(0);
            scaleUpX.setRepeatMode(ValueAnimator.RESTART);
            scaleUpY.setRepeatMode(ValueAnimator.RESTART);

            ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(coinImageView, "scaleX", 1.2f, 0.8f);
            ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(coinImageView, "scaleY", 1.2f, 0.8f);
            scaleDownX.setDuration(multis);
            scaleDownY.setDuration(multis);
            scaleDownX.setStartDelay(0);
            scaleDownY.setStartDelay(0);
            scaleDownX.setRepeatCount(0);
            scaleDownY.setRepeatCount(0);
            scaleDownX.setRepeatMode(ValueAnimator.RESTART);
            scaleDownY.setRepeatMode(ValueAnimator.RESTART);

            multis = 633;
            ObjectAnimator animRotGrow = ObjectAnimator.ofFloat(coinImageView, "alpha", 0.0f, 1.0f);
            // A slow load fades in over 633 ms; otherwise the fade takes 47 ms, so icons appear
            // almost at once.
            if (shouldLoadSlowly) {
                animRotGrow.setDuration(multis);
            } else {
                animRotGrow.setDuration(47);
            }
            animRotGrow.setStartDelay(truDelay);
            animRotGrow.setRepeatCount(0);
            animRotGrow.setRepeatMode(ValueAnimator.RESTART);

            AnimatorSet coinAnimSet = new AnimatorSet();
            coinAnimSet.playTogether(xCoinTarget, yCoinTarget, scaleUpX, scaleUpY, animRotGrow);
            // Both scale-down animators start after scaleUpX ends, that is after the stagger plus
            // 475 ms. AnimatorSet.setInterpolator then applies the ease interpolator to every
            // child animation.
            coinAnimSet.play(scaleDownX).after(scaleUpX);
            coinAnimSet.playTogether(scaleDownX, scaleDownY);
            coinAnimSet.setInterpolator(new EaseInterpolator());
            coinAnimSet.start();
            coinAnimSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    try {
                        super.onAnimationEnd(animation);
                        // Removing the icon is what brings the child count back toward the
                        // snapshot that finishCoinAnimation compares against.
                        coinImageView.clearAnimation();
                        container.removeView(coinImageView);
                        if (shouldPlaySound) {
                            trackClick(50, "coin_purchase");
                        }
                        // The label reads the live database total at landing time rather than
                        // adding the flown amount, so the text always shows the stored value.
                        if (shouldDoCalc) {
                            String coinText = getCoinsText(coinLabel);
                            animateLabelChange(coinLabel, coinText);
                        }
                        finishCoinAnimation(parentsNumberOfChildren, shouldHideTitleBar, valueCallback);
                    } catch (Exception e) {
                        AppUtility.logException(e);
                        if (valueCallback != null) {
                            valueCallback.onValue(false);
                        }
                    }
                }
            });

        } catch (Exception e) {
            AppUtility.logException(e);
            if (valueCallback != null) {
                valueCallback.onValue(false);
            }
        }
    }


    /**
     * Launches three summer layers on the view and returns them so the caller can cancel them
     * later. The layer counts are fixed at 4, 6 and 3 instead of using first, and each layer
     * launches with 1. delay serves as constructor duration, timing and launch delay, and off/half
     * go to setOffset.
     */
    private ArrayList summerParticles(View view, int first, int delay, int off, int half, int last) {
        FlareBurst cloudParticleOne = new FlareBurst(this, 4, R.drawable.ic_summer_1_48dp, delay);
        cloudParticleOne.setScale(0.8f, 0.9f);
        cloudParticleOne.setOffset(0.035f, 0.06f, off, half);
        cloudParticleOne.setFade(0.000001f, 10);
        cloudParticleOne.setTiming(delay, new AccelerateInterpolator());
        cloudParticleOne.launch(view, 1, delay);
        FlareBurst cloudParticleFour = new FlareBurst(this, 6, R.drawable.ic_summer_9_48dp, delay);
        cloudParticleFour.setScale(1f, 1.4f);
        cloudParticleFour.setOffset(0.025f, 0.05f, off, half);
        cloudParticleFour.setFade(0.000001f, 10);
        cloudParticleFour.setTiming(delay, new AccelerateInterpolator());
        cloudParticleFour.launch(view, 1, delay);
        FlareBurst cloudParticleThree = new FlareBurst(this, 3, R.drawable.ic_summer_6_48dp, delay);
        cloudParticleThree.setScale(0.75f, 0.85f);
        cloudParticleThree.setOffset(0.035f, 0.06f, off, half);
        cloudParticleThree.setRotation(30f, 85f);
        cloudParticleThree.setFade(0.000001f, 10);
        cloudParticleThree.setTiming(delay, new AccelerateInterpolator());
        cloudParticleThree.launch(view, 1, delay);
        ArrayList result = new ArrayList();
        result.add(cloudParticleOne);
        result.add(cloudParticleFour);
        result.add(cloudParticleThree);
        return result;
    }

    /**
     * Leaf and pumpkin layers take first as their constructor count, and the turkey layer uses 2.
     * The leaf layer launches with last × 2 and the others with 1. All three share delay as
     * duration and launch delay.
     */
    private ArrayList thanksgivingParticles(View view, int first, int delay, int off, int half, int last) {
        FlareBurst cloudParticleFour = new FlareBurst(this, first, R.drawable.ic_leaf_6_48dp, delay);
        cloudParticleFour.setScale(0.65f, 0.7f);
        cloudParticleFour.setOffset(0.03f, 0.07f, off, half);
        cloudParticleFour.setRotation(30f, 85f);
        cloudParticleFour.setFade(0.000001f, 10);
        cloudParticleFour.setTiming(delay, new AccelerateInterpolator());
        cloudParticleFour.launch(view, last * 2, delay);
        FlareBurst cloudParticleOne = new FlareBurst(this, 2, R.drawable.ic_turkey_3_48dp, delay);
        cloudParticleOne.setScale(1.05f, 1.45f);
        cloudParticleOne.setOffset(0.04f, 0.075f, off, half);
        cloudParticleOne.setFade(0.000001f, 10);
        cloudParticleOne.setTiming(delay, new AccelerateInterpolator());
        cloudParticleOne.launch(view, 1, delay);
        FlareBurst cloudParticleThree = new FlareBurst(this, first, R.drawable.ic_pumpkin_3_48dp, delay);
        cloudParticleThree.setScale(0.5f, 0.6f);
        cloudParticleThree.setOffset(0.04f, 0.07f, off, half);
        cloudParticleThree.setRotation(30f, 85f);
        cloudParticleThree.setFade(0.000001f, 10);
        cloudParticleThree.setTiming(delay, new AccelerateInterpolator());
        cloudParticleThree.launch(view, 1, delay);
        ArrayList result = new ArrayList();
        result.add(cloudParticleFour);
        result.add(cloudParticleOne);
        result.add(cloudParticleThree);
        return result;

    }

    /**
     * The witch and pumpkin layers use fixed counts of 2 and 6 and launch with 1. The leaf layer
     * takes first and launches with last × 2, so the middle holder's last of 2 gives 4.
     */
    private ArrayList halloweenParticles(View view, int first, int delay, int off, int half, int last) {
        FlareBurst cloudParticleOne = new FlareBurst(this, 2, R.drawable.ic_witch_2_48dp, delay);
        cloudParticleOne.setScale(1.25f, 1.6f);
        cloudParticleOne.setOffset(0.03f, 0.06f, off, half);
        cloudParticleOne.setFade(0.000001f, 10);
        cloudParticleOne.setTiming(delay, new AccelerateInterpolator());
        cloudParticleOne.launch(view, 1, delay);
        FlareBurst cloudParticleTwo = new FlareBurst(this, 6, R.drawable.ic_pumpkin_1_48dp, delay);
        cloudParticleTwo.setScale(0.5f, 0.65f);
        cloudParticleTwo.setOffset(0.03f, 0.06f, off, half);
        cloudParticleTwo.setFade(0.000001f, 10);
        cloudParticleTwo.setTiming(delay, new AccelerateInterpolator());
        cloudParticleTwo.launch(view, 1, delay);
        FlareBurst cloudParticleThree = new FlareBurst(this, first, R.drawable.ic_leaf_6_48dp, delay);
        cloudParticleThree.setScale(0.5f, 0.65f);
        cloudParticleThree.setOffset(0.03f, 0.07f, off, half);
        cloudParticleThree.setRotation(30f, 85f);
        cloudParticleThree.setFade(0.000001f, 10);
        cloudParticleThree.setTiming(delay, new AccelerateInterpolator());
        cloudParticleThree.launch(view, last * 2, delay);
        ArrayList result = new ArrayList();
        result.add(cloudParticleOne);
        result.add(cloudParticleTwo);
        result.add(cloudParticleThree);
        return result;

    }

    /**
     * The balloon layer uses a fixed 4 and launches with 1. Both flare layers take first and
     * launch with last × 2 at the same offset and rotation ranges, and the three bursts are
     * returned for cancellation.
     */
    private ArrayList newYearParticles(View view, int first, int delay, int off, int half, int last) {
        FlareBurst cloudParticleOne = new FlareBurst(this, 4, R.drawable.ic_balloon_1_48dp, delay);
        cloudParticleOne.setScale(1.2f, 1.6f);
        cloudParticleOne.setOffset(0.03f, 0.055f, off, half);
        cloudParticleOne.setFade(0.000001f, 10);
        cloudParticleOne.setTiming(delay, new AccelerateInterpolator());
        cloudParticleOne.launch(view, 1, delay);
        FlareBurst cloudParticleTwo = new FlareBurst(this, first, R.drawable.ic_one_flare_gold_48dp, delay);
        cloudParticleTwo.setScale(0.5f, 0.85f);
        cloudParticleTwo.setOffset(0.05f, 0.085f, off, half);
        cloudParticleTwo.setRotation(40, 80f);
        cloudParticleTwo.setFade(0.000001f, 10);
        cloudParticleTwo.setTiming(delay, new AccelerateInterpolator());
        cloudParticleTwo.launch(view, last * 2, delay);
        FlareBurst cloudParticleThree = new FlareBurst(this, first, R.drawable.ic_one_flare_white_48dp, delay);
        cloudParticleThree.setScale(0.5f, 0.85f);
        cloudParticleThree.setOffset(0.05f, 0.085f, off, half);
        cloudParticleThree.setRotation(40, 80f);
        cloudParticleThree.setFade(0.000001f, 10);
        cloudParticleThree.setTiming(delay, new AccelerateInterpolator());
        cloudParticleThree.launch(view, last * 2, delay);
        ArrayList result = new ArrayList();
        result.add(cloudParticleOne);
        result.add(cloudParticleTwo);
        result.add(cloudParticleThree);
        return result;

    }

    /**
     * All three leaf layers take first and launch with last. They share one scale, offset and
     * rotation setup and differ only in drawable.
     */
    private ArrayList leafParticles(View view, int first, int delay, int off, int half, int last) {
        FlareBurst cloudParticleOne = new FlareBurst(this, first, R.drawable.ic_leaf_7_48dp, delay);
        cloudParticleOne.setScale(0.55f, 0.65f);
        cloudParticleOne.setOffset(0.03f, 0.07f, off, half);
        cloudParticleOne.setRotation(30f, 85f);
        cloudParticleOne.setFade(0.000001f, 10);
        cloudParticleOne.setTiming(delay, new AccelerateInterpolator());
        cloudParticleOne.launch(view, last, delay);
        FlareBurst cloudParticleFour = new FlareBurst(this, first, R.drawable.ic_leaf_6_48dp, delay);
        cloudParticleFour.setScale(0.55f, 0.65f);
        cloudParticleFour.setOffset(0.03f, 0.07f, off, half);
        cloudParticleFour.setRotation(30f, 85f);
        cloudParticleFour.setFade(0.000001f, 10);
        cloudParticleFour.setTiming(delay, new AccelerateInterpolator());
        cloudParticleFour.launch(view, last, delay);
        FlareBurst cloudParticleThree = new FlareBurst(this, first, R.drawable.ic_leaf_4_48dp, delay);
        cloudParticleThree.setScale(0.55f, 0.65f);
        cloudParticleThree.setOffset(0.03f, 0.07f, off, half);
        cloudParticleThree.setRotation(30f, 85f);
        cloudParticleThree.setFade(0.000001f, 10);
        cloudParticleThree.setTiming(delay, new AccelerateInterpolator());
        cloudParticleThree.launch(view, last, delay);
        ArrayList result = new ArrayList();
        result.add(cloudParticleOne);
        result.add(cloudParticleFour);
        result.add(cloudParticleThree);
        return result;

    }

    /**
     * Used for the xmass request. Two snowflake layers launch with last × 2, and the larger xmas
     * drawable launches with 1. All three take first as their constructor count.
     */
    private ArrayList snowParticles(View view, int first, int delay, int off, int half, int last) {
        FlareBurst snowParticleOne = new FlareBurst(this, first, R.drawable.ic_snow_flake_3_48dp, delay);
        snowParticleOne.setScale(0.2f, 0.4f);
        snowParticleOne.setOffset(0.03f, 0.05f, off, half);
        snowParticleOne.setRotation(30f, 85f);
        snowParticleOne.setFade(0.000001f, 10);
        snowParticleOne.setTiming(delay, new AccelerateInterpolator());
        snowParticleOne.launch(view, last * 2, delay);
        FlareBurst snowParticleThree = new FlareBurst(this, first, R.drawable.ic_snow_flake_4_48dp, delay);
        snowParticleThree.setScale(0.2f, 0.4f);
        snowParticleThree.setOffset(0.03f, 0.06f, off, half);
        snowParticleThree.setRotation(30f, 85f);
        snowParticleThree.setFade(0.000001f, 10);
        snowParticleThree.setTiming(delay, new AccelerateInterpolator());
        snowParticleThree.launch(view, last * 2, delay);
        FlareBurst cloudParticleThree = new FlareBurst(this, first, R.drawable.ic_xmas_7_48dp, delay);
        cloudParticleThree.setScale(0.75f, 0.85f);
        cloudParticleThree.setOffset(0.03f, 0.06f, off, half);
        cloudParticleThree.setRotation(30f, 85f);
        cloudParticleThree.setFade(0.000001f, 10);
        cloudParticleThree.setTiming(delay, new AccelerateInterpolator());
        cloudParticleThree.launch(view, 1, delay);
        ArrayList result = new ArrayList();
        result.add(snowParticleOne);
        result.add(snowParticleThree);
        result.add(cloudParticleThree);
        return result;

    }

    /**
     * Used for the snowFall request. It is smaller than snowParticles, with scale 0.2 to 0.3, uses
     * three snowflake drawables, and launches every layer with last instead of last × 2.
     */
    private ArrayList snowParticles2(View view, int first, int delay, int off, int half, int last) {
        FlareBurst snowParticleOne = new FlareBurst(this, first, R.drawable.ic_snow_flake_3_48dp, delay);
        snowParticleOne.setScale(0.2f, 0.3f);
        snowParticleOne.setOffset(0.03f, 0.05f, off, half);
        snowParticleOne.setRotation(30f, 85f);
        snowParticleOne.setFade(0.000001f, 10);
        snowParticleOne.setTiming(delay, new AccelerateInterpolator());
        snowParticleOne.launch(view, last, delay);
        FlareBurst snowParticleThree = new FlareBurst(this, first, R.drawable.ic_snow_flake_4_48dp, delay);
        snowParticleThree.setScale(0.2f, 0.3f);
        snowParticleThree.setOffset(0.03f, 0.06f, off, half);
        snowParticleThree.setRotation(30f, 85f);
        snowParticleThree.setFade(0.000001f, 10);
        snowParticleThree.setTiming(delay, new AccelerateInterpolator());
        snowParticleThree.launch(view, last, delay);
        FlareBurst cloudParticleThree = new FlareBurst(this, first, R.drawable.ic_snow_flake_1_48dp, delay);
        cloudParticleThree.setScale(0.2f, 0.3f);
        cloudParticleThree.setOffset(0.03f, 0.05f, off, half);
        cloudParticleThree.setRotation(30f, 85f);
        cloudParticleThree.setFade(0.000001f, 10);
        cloudParticleThree.setTiming(delay, new AccelerateInterpolator());
        cloudParticleThree.launch(view, last, delay);
        ArrayList result = new ArrayList();
        result.add(snowParticleOne);
        result.add(snowParticleThree);
        result.add(cloudParticleThree);
        return result;

    }

    /**
     * The first flower layer launches with last × 2, the second with last and the third with 1.
     * All three take first and share delay as duration and launch delay.
     */
    private ArrayList springParticles(View view, int first, int delay, int off, int half, int last) {
        FlareBurst cloudParticleOne = new FlareBurst(this, first, R.drawable.ic_flower_4_48dp, delay);
        cloudParticleOne.setScale(1f, 1.3f);
        cloudParticleOne.setOffset(0.04f, 0.06f, off, half);
        cloudParticleOne.setFade(0.000001f, 10);
        cloudParticleOne.setTiming(delay, new AccelerateInterpolator());
        cloudParticleOne.launch(view, last * 2, delay);
        FlareBurst cloudParticleThree = new FlareBurst(this, first, R.drawable.ic_flower_2_48dp, delay);
        cloudParticleThree.setScale(0.6f, 0.8f);
        cloudParticleThree.setOffset(0.05f, 0.085f, off, half);
        cloudParticleThree.setRotation(30f, 85f);
        cloudParticleThree.setFade(0.000001f, 10);
        cloudParticleThree.setTiming(delay, new AccelerateInterpolator());
        cloudParticleThree.launch(view, last, delay);
        FlareBurst cloudParticleFour = new FlareBurst(this, first, R.drawable.ic_flower_1_48dp, delay);
        cloudParticleFour.setScale(0.5f, 0.7f);
        cloudParticleFour.setOffset(0.045f, 0.075f, off, half);
        cloudParticleFour.setRotation(30f, 85f);
        cloudParticleFour.setFade(0.000001f, 10);
        cloudParticleFour.setTiming(delay, new AccelerateInterpolator());
        cloudParticleFour.launch(view, 1, delay);
        ArrayList result = new ArrayList();
        result.add(cloudParticleOne);
        result.add(cloudParticleThree);
        result.add(cloudParticleFour);
        return result;

    }

    /**
     * The heart layer uses a fixed 4 and launches with 1. Both rose layers take first and launch
     * with last, and the three bursts are returned for cancellation in onPause.
     */
    private ArrayList valentineParticles(View view, int first, int delay, int off, int half, int last) {
        FlareBurst cloudParticleOne = new FlareBurst(this, 4, R.drawable.ic_love_2_48dp, delay);
        cloudParticleOne.setScale(0.9f, 1.2f);
        cloudParticleOne.setOffset(0.035f, 0.055f, off, half);
        cloudParticleOne.setFade(0.000001f, 10);
        cloudParticleOne.setTiming(delay, new AccelerateInterpolator());
        cloudParticleOne.launch(view, 1, delay);
        FlareBurst cloudParticleThree = new FlareBurst(this, first, R.drawable.ic_rose_2_48dp, delay);
        cloudParticleThree.setScale(0.7f, 0.9f);
        cloudParticleThree.setOffset(0.045f, 0.085f, off, half);
        cloudParticleThree.setRotation(30f, 85f);
        cloudParticleThree.setFade(0.000001f, 10);
        cloudParticleThree.setTiming(delay, new AccelerateInterpolator());
        cloudParticleThree.launch(view, last, delay);
        FlareBurst cloudParticleFour = new FlareBurst(this, first, R.drawable.ic_rose_1_48dp, delay);
        cloudParticleFour.setScale(0.5f, 0.7f);
        cloudParticleFour.setOffset(0.045f, 0.075f, off, half);
        cloudParticleFour.setRotation(30f, 85f);
        cloudParticleFour.setFade(0.000001f, 10);
        cloudParticleFour.setTiming(delay, new AccelerateInterpolator());
        cloudParticleFour.launch(view, last, delay);
        ArrayList result = new ArrayList();
        result.add(cloudParticleOne);
        result.add(cloudParticleThree);
        result.add(cloudParticleFour);
        return result;

    }

}
