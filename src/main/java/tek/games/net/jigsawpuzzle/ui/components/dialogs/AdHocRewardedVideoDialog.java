/*
 * Hosts a rewarded-video dialog inside a FrameLayout: construction inflates the layout and wires
 * five bottom controls (exit, watch, collect and reward-ended buttons plus a loading indicator),
 * and showPanel leaves only one of them showing. Callers push ad progress through
 * setVideoAvailability, which stores a VideoState and lets refreshButtons pick the control for it.
 * Once the stored watched-video count reaches the limit, refreshButtons shows the reward-ended
 * button instead. Closing, by button or by a touch outside the main container, runs a hide
 * animation and then sets the view GONE. The watched-video count lives in SettingManager under one
 * key, read and written by static helpers.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.wang.avi.AVLoadingIndicatorView;

import app.util.SettingManager;
import app.util.AppUtility;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

import app.analytics.SoundManager;

public class AdHocRewardedVideoDialog extends FrameLayout {
    /**
     * States of the rewarded video as reported by callers; refreshButtons maps each to a control
     * except COLLECTED, which only setVideoAvailability acts on and which has no case in
     * refreshButtons.
     */
    public enum VideoState {
        NA, LOADING, LOADED, OPENED, WATCHED, COLLECTED, FAILED
    }

    /**
     * Limit checked by isVideoAllowed: with a stored count of 0 to 4 videos are allowed, and at 5
     * or more they are not.
     */
    private static int MAX_WATCHED_VIDEOS = 5;
    private LinearLayout mainContainer;
    private LabelView bodyText;
    private LabelView progressLabel1;
    private LabelView progressLabel2;
    private LabelView progressLabel3;
    private LabelView progressLabel4;
    private LabelView progressLabel5;
    private LabelView stepLabel1, stepLabel2, stepLabel3, stepLabel4, stepLabel5;
    private ProgressBar progressBar;
    private LabelView videoCounterLabel;
    private CompositeButton
            closeButton,
            exitButton,
            watchVideoButton,
            collectCoinsButton,
            rewardEndedButton;

    private AVLoadingIndicatorView loadingIndicator;

    //Aniations
    private AnimatorSet showAnimatorSet;
    private AnimatorSet hideAnimatorSet;

    private boolean onSale = false;
    /**
     * True while the hide animation runs, so repeated close calls do nothing; cancelAnimations
     * sets it back to false after the hide ends.
     */
    private boolean closing = false;
    /**
     * Set when a WATCHED state is drawn, and cleared by COLLECTED; while true,
     * setVideoAvailability stores new states without redrawing.
     */
    private boolean watched = false;

    /**
     * Last state stored by setVideoAvailability; refreshButtons reads it to pick the visible
     * control.
     */
    private AdHocRewardedVideoDialog.VideoState videoState = AdHocRewardedVideoDialog.VideoState.NA;
    public AdHocRewardedVideoDialog(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Builds, but does not start, both animator sets for target. With the 250 ms passed by
     * initViews, scale, rotation and the drop from 300 dp above run 250 ms, while the horizontal
     * keyframes and the fade-in run 375 ms (250 * 3 / 2 in integer math).
     */
    private void playEntranceAnimation(View target, long duration) {
        //SCALE
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(target, "scaleX", 0.4f, 0.7f, 1.0f).setDuration(duration);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(target, "scaleY", 0.4f, 0.7f, 1.0f).setDuration(duration);

        ObjectAnimator rotateAnimator = ObjectAnimator.ofFloat(target, "rotation", 20.0f, 0.0f).setDuration(duration );

        // dpToPx turns the 300 dp offset into pixels, and the negation starts the view above its
        // resting place.
        ObjectAnimator translationYAnimator = ObjectAnimator.ofFloat(target, "translationY", AppUtility.dpToPx(getContext(), 300)*-1, 0.0f).setDuration(duration);

        ObjectAnimator translationXAnimator = ObjectAnimator.ofFloat(target,"translationX",
                0.0f, 0.1f, -25f, 0.26f, 25f, 0.42f, -25f, 0.58f, 25f, 0.74f, -25f, 0.90f, 1f, 0.0f).setDuration(duration * 3 / 2);
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(target, "alpha", 0f, 1f).setDuration(duration * 3 / 2);


        showAnimatorSet = new AnimatorSet();
        showAnimatorSet.playTogether(scaleXAnimator, scaleYAnimator, rotateAnimator, translationYAnimator, translationXAnimator, alphaAnimator);

        // The hide set reverses the drop and the fade; hideDialog starts it and restores alpha and
        // translation once it ends.
        hideAnimatorSet = new AnimatorSet();
        hideAnimatorSet.playTogether(ObjectAnimator.ofFloat(target, "translationY", 0.0f, AppUtility.dpToPx(getContext(), 300)*-1).setDuration(duration),
                ObjectAnimator.ofFloat(target, "alpha", 1f, 0f).setDuration(duration * 3 / 2));
    }

    /**
     * Makes pnl the only visible control among the exit, collect, reward-ended, watch buttons and
     * loading indicator. When the dialog is hidden, animation is off or pnl is already showing,
     * the swap is immediate; otherwise the first other visible control fades out for 300 ms, then
     * pnl fades in for 300 ms and callback gets true. With no other control visible, pnl shows at
     * once and callback gets true. The callback is only invoked on the animated path.
     */
    private void showPanel(final View pnl, boolean animated, final ValueCallback callback)
    {
        if(!isDialogVisible() || !animated){
            this.exitButton.setVisibility(View.GONE);
            this.collectCoinsButton.setVisibility(View.GONE);
            this.rewardEndedButton.setVisibility(View.GONE);
            this.watchVideoButton.setVisibility(View.GONE);
            this.loadingIndicator.setVisibility(View.GONE);
            pnl.setVisibility(View.VISIBLE);
            return;
        }

        if(pnl.getVisibility() ==View.VISIBLE)
        {
            this.exitButton.setVisibility(View.GONE);
            this.collectCoinsButton.setVisibility(View.GONE);
            this.rewardEndedButton.setVisibility(View.GONE);
            this.watchVideoButton.setVisibility(View.GONE);
            this.loadingIndicator.setVisibility(View.GONE);
            pnl.setVisibility(View.VISIBLE);
            return;
        }

        // One fade-out is shared by whichever control is faded; its end listener hides all five
        // controls, the faded one included, before fading pnl in.
        Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(300);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                exitButton.setVisibility(View.GONE);
                collectCoinsButton.setVisibility(View.GONE);
                rewardEndedButton.setVisibility(View.GONE);
                watchVideoButton.setVisibility(View.GONE);
                loadingIndicator.setVisibility(View.GONE);

                Animation fadInAnimation = new AlphaAnimation(0.0f, 1.0f);
                fadInAnimation.setDuration(300);
                pnl.startAnimation(fadInAnimation);
                // pnl becomes visible as its fade-in starts, so the fade is what the user sees.
                pnl.setVisibility(View.VISIBLE);
                if(callback != null)
                    callback.onValue(true);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Only one control is faded out; the rest are hidden at once. If none of the others is
        // visible, no animation starts and pnl is shown at once.
        if(exitButton != pnl && exitButton.getVisibility()==View.VISIBLE)
        {
            exitButton.startAnimation(fadeOutAnimation);
            collectCoinsButton.setVisibility(View.GONE);
            rewardEndedButton.setVisibility(View.GONE);
            watchVideoButton.setVisibility(View.GONE);
            loadingIndicator.setVisibility(View.GONE);
        }
        else
        if(collectCoinsButton != pnl && collectCoinsButton.getVisibility()==View.VISIBLE)
        {
            collectCoinsButton.startAnimation(fadeOutAnimation);
            exitButton.setVisibility(View.GONE);
            rewardEndedButton.setVisibility(View.GONE);
            watchVideoButton.setVisibility(View.GONE);
            loadingIndicator.setVisibility(View.GONE);
        }
        else
        if(rewardEndedButton != pnl && rewardEndedButton.getVisibility()==View.VISIBLE)
        {
            rewardEndedButton.startAnimation(fadeOutAnimation);
            exitButton.setVisibility(View.GONE);
            collectCoinsButton.setVisibility(View.GONE);
            watchVideoButton.setVisibility(View.GONE);
            loadingIndicator.setVisibility(View.GONE);
        }
        else
        if(watchVideoButton != pnl && watchVideoButton.getVisibility()==View.VISIBLE)
        {
            watchVideoButton.startAnimation(fadeOutAnimation);
            exitButton.setVisibility(View.GONE);
            collectCoinsButton.setVisibility(View.GONE);
            rewardEndedButton.setVisibility(View.GONE);
            loadingIndicator.setVisibility(View.GONE);
        }
        else
        if(loadingIndicator != pnl && loadingIndicator.getVisibility()==View.VISIBLE)
        {
            loadingIndicator.startAnimation(fadeOutAnimation);
            exitButton.setVisibility(View.GONE);
            collectCoinsButton.setVisibility(View.GONE);
            rewardEndedButton.setVisibility(View.GONE);
            watchVideoButton.setVisibility(View.GONE);
        }
        else
        {
            pnl.setVisibility(View.VISIBLE);
            if(callback != null)
                callback.onValue(true);
        }
    }

    /**
     * Reads the stored count each call, e.g. a count of 3 gives true and a count of 5 gives false.
     */
    public static boolean isVideoAllowed(Context context) {
        return getWatchedVideoCount(context) < MAX_WATCHED_VIDEOS;
    }

    /**
     * Both the exit and the close buttons route here.
     */
    private void onCloseClicked() {
        close();
    }

    private void onCollectClicked()
    {
    }

    private void onRewardEndedClicked()
    {
        close();
    }

    private void onWatchVideoClicked()
    {
    }

    /**
     * Must run after the layout is inflated into this view, since every lookup searches its
     * children. All five bottom controls start GONE, so the first refreshButtons decides which one
     * appears.
     */
    private void initViews() {
        mainContainer = findViewById(R.id.pnlMainContainer);

        bodyText = findViewById(R.id.lblBodyText);
        progressLabel1 = findViewById(R.id.txtProgressLabel1);
        progressLabel2 = findViewById(R.id.txtProgressLabel2);
        progressLabel3 = findViewById(R.id.txtProgressLabel3);
        progressLabel4 = findViewById(R.id.txtProgressLabel4);
        progressLabel5 = findViewById(R.id.txtProgressLabel5);

        stepLabel1 = findViewById(R.id.txtProgressStepLabel1);
        stepLabel2 = findViewById(R.id.txtProgressStepLabel2);
        stepLabel3 = findViewById(R.id.txtProgressStepLabel3);
        stepLabel4 = findViewById(R.id.txtProgressStepLabel4);
        stepLabel5 = findViewById(R.id.txtProgressStepLabel5);



        progressBar = findViewById(R.id.rewardedVideoProgress);
        videoCounterLabel = findViewById(R.id.lblVideoCounter);
        exitButton = findViewById(R.id.btnExit);
        closeButton = findViewById(R.id.btnClose);
        watchVideoButton = findViewById(R.id.btnWatchVideo);
        collectCoinsButton = findViewById(R.id.btnCollectCoins);
        rewardEndedButton = findViewById(R.id.btnRewardEnded);

        loadingIndicator = findViewById(R.id.videoLoadingIndicator);

        exitButton.setVisibility(View.GONE);
        collectCoinsButton.setVisibility(View.GONE);
        rewardEndedButton.setVisibility(View.GONE);
        watchVideoButton.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.GONE);

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClicked();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClicked();
            }
        });

        watchVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWatchVideoClicked();
            }
        });

        collectCoinsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCollectClicked();
            }
        });

        rewardEndedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRewardEndedClicked();
            }
        });

        // Only prepares the animator sets against the dialog itself; hideDialog relies on
        // hideAnimatorSet having been built here.
        playEntranceAnimation(this, 250);
    }

    /**
     * Listeners are removed before cancel so the cancel fires no callbacks; this matters because
     * the hide listener calls this method from its own end callback.
     */
    private void cancelAnimations() {

        closing = false;
        if (showAnimatorSet != null) {
            showAnimatorSet.removeAllListeners();
            showAnimatorSet.cancel();
        }

        if (hideAnimatorSet != null) {
            hideAnimatorSet.removeAllListeners();
            hideAnimatorSet.cancel();
        }
    }

    /**
     * Returns 0 when nothing has been stored under the key.
     */
    private static int getWatchedVideoCount(Context context) {
        return SettingManager.getInstance(context).getInt("numberOfWatchedRewardedVideos", 0);
    }

    /**
     * Acts once per close: it does nothing if the dialog is already GONE or a hide is running. The
     * listener is added after start and still receives the end, which arrives on a later frame.
     */
    private void hideDialog() {
        if (isDialogVisible() && !closing) {
            closing = true;
            logAnalyticsEvent(25L, "dialog_close");
            hideAnimatorSet.removeAllListeners();
            hideAnimatorSet.start();
            hideAnimatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    // GONE is set only after the hide finishes, so isDialogVisible stays true
                    // during the animation.
                    setVisibility(View.GONE);
                    // Undo the fade and rise so the dialog shows again when made visible.
                    setAlpha(1f);
                    setTranslationY(0f);
                    cancelAnimations();
                }

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }

    /**
     * The parameter order here is seconds then event, while playEffect receives event then
     * seconds.
     */
    private void logAnalyticsEvent(long seconds, String event) {
        SoundManager.getInstance(getContext()).playEffect(event, seconds);
    }

    /**
     * Chooses the control for the stored videoState while the limit is not reached; COLLECTED
     * matches no case and leaves the controls as they are.
     */
    private void refreshButtons() {
        if (isVideoAllowed(getContext())) {
            switch (videoState) {
                // Hides every control at once without going through showPanel, so nothing is left
                // showing.
                case NA: {
                    exitButton.setVisibility(View.GONE);
                    collectCoinsButton.setVisibility(View.GONE);
                    rewardEndedButton.setVisibility(View.GONE);
                    watchVideoButton.setVisibility(View.GONE);
                    loadingIndicator.setVisibility(View.GONE);
                }
                break;
                case LOADED: {
                    showPanel(watchVideoButton, true, null);
                }
                break;
                case WATCHED: {
                    // Set before drawing, so later states are only stored until COLLECTED arrives;
                    // the collect button then appears without a fade.
                    watched = true;

                    showPanel(collectCoinsButton, false, null);
                }
                break;
                // Loading and an opened video both show the spinner.
                case LOADING:
                case OPENED: {
                    showPanel(loadingIndicator, true, null);
                }
                break;
                case FAILED: {
                    // The failure message goes into the counter label before the exit button is
                    // shown.
                    videoCounterLabel.setText(R.string.unable_to_load_reward_video);
                    showPanel(exitButton, true, null);
                }
                break;
            }
        } else {
            // Limit reached: every state, WATCHED included, shows the reward-ended button, and the
            // watched flag stays false.
            showPanel(rewardEndedButton, true, null);
        }
    }


    /**
     * Resets only once the limit is reached, e.g. a count of 3 stays 3 and a count of 5 becomes 0.
     */
    public static void resetWatchedVideos(Context context) {
        if (!isVideoAllowed(context))
            setWatchedVideoCount(context, 0);
    }

    private static void setWatchedVideoCount(Context context, int count) {
        // The count is written as its decimal string under the same key that getWatchedVideoCount
        // reads with getInt.
        SettingManager.getInstance(context).putValue("numberOfWatchedRewardedVideos", String.valueOf(count));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //If the touch is outside the dialog, then close the dialog
        Rect outerRect = new Rect();
        mainContainer.getGlobalVisibleRect(outerRect);
        if (!outerRect.contains((int)event.getRawX(), (int)event.getRawY())) {
            close();
        }
        return true;
    }

    public void close() {
        hideDialog();
    }

    /**
     * Replaces every XX in the collect_xx_coins string with baseValue, e.g. 50 puts 50 in place of
     * XX, then runs the button's frame transition in the shimmer color.
     */
    public void setCollectRewardButton(int baseValue)
    {
        String label = getContext().getResources().getString(R.string.collect_xx_coins);
        label = label.replace("XX",String.valueOf(baseValue));

        this.collectCoinsButton.setText(label);

        collectCoinsButton.playFrameTransition(20, 1000, 200,  ContextCompat.getColor(getContext(), R.color.colorShimmer),true, false, true);
    }

    /**
     * Once a video is WATCHED, later states are stored but do not redraw the buttons, so the
     * collect button stays up until COLLECTED arrives. COLLECTED clears the watched flag and
     * redraws from the last stored state; a state still WATCHED becomes NA first, so the redraw
     * takes the collect button down and does not set the watched flag again.
     */
    public synchronized void setVideoAvailability(AdHocRewardedVideoDialog.VideoState state)
    {
        if(!watched)
        {
            videoState = state;
            refreshButtons();
        }
        else
        if(state == VideoState.COLLECTED)
        {
            watched = false;
            if(videoState == VideoState.WATCHED)
                videoState = VideoState.NA;
            refreshButtons();
        }
        else
        {
            videoState = state;
        }
    }

    /**
     * Inflates the layout into this view before initViews looks up its children; attrs and the
     * style arguments are not read.
     */
    protected void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        View.inflate(context, R.layout.dialog_adhoc_rewarded_video, this);
        initViews();
    }

    public boolean isDialogVisible() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Both constructors end here, so the layout is inflated and the animator sets are built during
     * construction.
     */
    public AdHocRewardedVideoDialog(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }


    //region Public Methods
    public void setSale(boolean value)
    {
        this.onSale = value;
    }

    //endregion
}
