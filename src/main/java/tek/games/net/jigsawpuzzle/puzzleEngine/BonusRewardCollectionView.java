/*
 * Custom layout for a reward dialog that shows earned coins, and stars when any were earned, then
 * waits for the collect button. Callers fill it with setRewardText, which also builds the show and
 * hide animators, then call show or showWithBackground. setRewardText must run first, because
 * those methods and an animated dismiss use its animators. The collect click is rebound on each
 * show and unbinds itself on the first press. That press goes to the OnCollectListener or, when
 * none is set, triggers an animated dismiss, and reset runs after each dismissal.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.analytics.SoundManager;
import app.util.AppUtility;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

public class BonusRewardCollectionView extends RelativeLayout {

    /**
     * contentHolder is the full-area backdrop toggled between transparent and semi-transparent;
     * dialogContainer is the box whose width setRewardText adjusts.
     */
    private RelativeLayout contentHolder, dialogContainer;

    private LinearLayout coinsHolder, starsHolder;

    public ImageView coinsImage, starsImage;

    private LabelView coinsLabel, starsLabel, descLabel;

    private CompositeButton collectButton;

    /**
     * Null until setRewardText calls setupAnimations, which rebuilds both sets on every call.
     */
    private AnimatorSet showAnimator, hideAnimator;

    private OnCollectListener listener;

    /**
     * When a listener is set, the collect press goes to it and the view does not dismiss itself.
     */
    public interface OnCollectListener {
        void onCollect();
    }

    public BonusRewardCollectionView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * Inflates in the constructor so every child view is available as soon as the view exists.
     */
    public BonusRewardCollectionView(Context context, AttributeSet attributeSet, int defStyleAttribute) {
        super(context, attributeSet, defStyleAttribute);
        inflateViews(context);
    }

    private void inflateViews(Context context) {
        inflate(context, R.layout.bonus_reward_collection_view, this);
        this.contentHolder = (RelativeLayout)this.findViewById(R.id.pnlContentHolder);
        this.dialogContainer = (RelativeLayout)this.findViewById(R.id.pnlDialogContainer);
        this.coinsHolder = (LinearLayout)this.findViewById(R.id.pnlBonusRewardCoinsHolder);
        this.starsHolder = (LinearLayout)this.findViewById(R.id.pnlBonusRewardStarsHolder);
        this.coinsImage = (ImageView)this.findViewById(R.id.imgRewardCoins);
        this.starsImage = (ImageView)this.findViewById(R.id.imgRewardStars);
        this.coinsLabel = (LabelView)this.findViewById(R.id.lblRewardCoins);
        this.starsLabel = (LabelView)this.findViewById(R.id.lblRewardStars);
        this.descLabel = (LabelView)this.findViewById(R.id.txtBonusRewardDesc);
        this.collectButton = (CompositeButton) this.findViewById(R.id.btnCollectRewards);
    }

    /**
     * Plays the named sound effect through SoundManager after the given delay.
     */
    private void trackEvent(long delay, String uiItem) {
        SoundManager.getInstance(getContext()).playEffect(uiItem, delay);
    }

    /**
     * The listener stops the shake animations and detaches itself before acting, so extra taps
     * cannot report the collection twice.
     */
    private void bindCollectClick() {
        this.collectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (collectButton != null) {
                    coinsImage.clearAnimation();
                    starsImage.clearAnimation();
                    collectButton.setOnClickListener(null);
                    if (listener != null) {
                        listener.onCollect();
                    } else {
                        dismiss(true, null);
                    }
                }
            }
        });
    }

    /**
     * The show set runs together: scale 0.4 to 1.0, rotation 20° to 0° and a drop from 300 dp
     * above run over duration, while the fade-in and a translationX keyframe track run over 1.5
     * times that. With 200 ms, that is 200 ms and 300 ms. The hide set lifts the view 300 dp over
     * duration and fades it over 1.5 times duration.
     */
    private void setupAnimations(long duration) {
        this.showAnimator = new AnimatorSet();
        this.showAnimator.playTogether(
                ObjectAnimator.ofFloat(this, "scaleX", 0.4f, 0.7f, 1.0f).setDuration(duration),
                ObjectAnimator.ofFloat(this, "scaleY", 0.4f, 0.7f, 1.0f).setDuration(duration),
                ObjectAnimator.ofFloat(this, "rotation", 20.0f, 0.0f).setDuration(duration),
                ObjectAnimator.ofFloat(this, "translationY", AppUtility.dpToPx(getContext(), 300) * -1, 0.0f).setDuration(duration),
                ObjectAnimator.ofFloat(this, "translationX", 0.0f, 0.1f, -25.0f, 0.26f, 25.0f, 0.42f, -25.0f, 0.58f, 25.0f, 0.74f, -25.0f, 0.9f, 1.0f, 0.0f).setDuration(3l * duration / 2),
                ObjectAnimator.ofFloat(this, "alpha", 0.0f, 1.0f).setDuration(3l * duration / 2)
        );

        this.hideAnimator = new AnimatorSet();
        this.hideAnimator.playTogether(
                ObjectAnimator.ofFloat(this, "translationY", 0.0f, AppUtility.dpToPx(getContext(), 300) * -1).setDuration(duration),
                ObjectAnimator.ofFloat(this, "alpha", 1.0f, 0.0f).setDuration(3l * duration / 2)
        );
    }

    /**
     * The star icon shakes only while the stars row is visible, which setRewardText allows only
     * when stars are above 0.
     */
    public void shakeRewards() {
        Animation shakeAnim = AnimationUtils.loadAnimation(getContext(), R.anim.single_shake_anim);
        this.coinsImage.startAnimation(shakeAnim);
        if (this.starsHolder.getVisibility() == View.VISIBLE) { this.starsImage.startAnimation(shakeAnim); }
    }

    /**
     * Listeners are removed before cancelling, because cancelling an animator also fires its end
     * callbacks, which would re-enter dismiss's end handler.
     */
    public void reset() {
        this.listener = null;
        this.coinsImage.clearAnimation();
        this.starsImage.clearAnimation();
        if (this.showAnimator != null) {this.showAnimator.removeAllListeners(); this.showAnimator.cancel();}
        if (this.hideAnimator != null) {this.hideAnimator.removeAllListeners(); this.hideAnimator.cancel();}
    }

    /**
     * Does nothing unless the view is visible. Both paths clear the backdrop, set the view to
     * GONE, pass true to the callback and reset; the animated path does the last three once the
     * hide animator ends.
     */
    public void dismiss(boolean animated, final ValueCallback callback) {
        if (getVisibility() == VISIBLE) {
            if (animated) {
                trackEvent(25, "dialog_close");
                contentHolder.setBackgroundResource(R.color.colorTransparent);
                // Drops listeners from an earlier dismiss so only this call's callback runs.
                hideAnimator.removeAllListeners();
                hideAnimator.start();
                hideAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {}

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setVisibility(GONE);
                        if (callback != null) {callback.onValue(true);}
                        reset();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                });
            } else {
                contentHolder.setBackgroundResource(R.color.colorTransparent);
                setVisibility(GONE);
                if (callback != null) {callback.onValue(true);}
                reset();
            }
        }
    }


    /**
     * The coin label shows standard plus bonus coins: 10 standard and 5 bonus give "+15". With 0
     * stars, the stars row is hidden and the coin-only message is used. Otherwise both rows show,
     * and the message's XX and YY are replaced with the coin total and the star count.
     */
    public void setRewardText(int bonusCoins, int stdCoins, int stars, boolean starPlaceWisdom, boolean useNarrowNotification) {
        try {
            this.coinsLabel.setText("+" + String.valueOf(stdCoins + bonusCoins));
            this.starsLabel.setText("+" + String.valueOf(stars));

            if (stars == 0) {
                this.coinsHolder.setVisibility(View.VISIBLE);
                this.starsHolder.setVisibility(View.GONE);
                String msg = getContext().getResources().getString(R.string.reward_bonus_coin_only_earned).replace("XX", String.valueOf(bonusCoins + stdCoins));
                this.descLabel.setText(msg);
            } else {
                this.coinsHolder.setVisibility(View.VISIBLE);
                this.starsHolder.setVisibility(View.VISIBLE);
                String msg = getContext().getResources().getString(R.string.reward_bonus_coin_and_star_earned).replace("XX", String.valueOf(bonusCoins + stdCoins)).replace("YY", String.valueOf(stars));
                this.descLabel.setText(msg);
            }

            // getDimension returns pixels, truncated here to an int width.
            ViewGroup.LayoutParams params = this.dialogContainer.getLayoutParams();
            if (useNarrowNotification) {
                params.width = (int)getContext().getResources().getDimension(R.dimen.bonus_reward_collection_view_narrow_width_dp);
            } else {
                params.width = (int)getContext().getResources().getDimension(R.dimen.bonus_reward_collection_view_width_dp);
            }
            this.dialogContainer.setLayoutParams(params);

            // 200 ms base duration for both animator sets.
            setupAnimations(200L);
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * Acts only when the view is GONE, so calling it while visible neither rebinds the click nor
     * replaces the listener.
     */
    public void show(boolean animated, OnCollectListener listener) {
        if (getVisibility() == GONE) {
            bindCollectClick();
            this.listener = listener;
            setVisibility(VISIBLE);
            if (animated) {
                this.showAnimator.start();
            } else {
                // An animated dismissal leaves the view faded out and raised; undo that here.
                setAlpha(1.0f);
                setTranslationY(0.0f);
            }
        }
    }

    /**
     * With overlay, earlier showAnimator listeners are replaced by one that applies the
     * semi-transparent backdrop when the show animation ends; without it, the backdrop is set
     * transparent before showing.
     */
    public void showWithBackground(boolean animated, boolean overlay, OnCollectListener listener) {
        if (overlay) {
            this.showAnimator.removeAllListeners();
            this.showAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    contentHolder.setBackgroundResource(R.color.colorSemiTransparent);
                }
            });
        } else {
            contentHolder.setBackgroundResource(R.color.colorTransparent);
        }
        show(animated, listener);
    }

}
