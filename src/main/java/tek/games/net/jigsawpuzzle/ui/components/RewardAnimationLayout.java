/*
 * Shows an overlay in which coin and star icons fly from an origin point to the coin and star
 * counters, which are then refreshed from PuzzleListDatabase. showRewards makes the layout visible
 * and slides its title in. When that slide ends, it spawns up to ten coin icons and ten star
 * icons, each added to the container as its own ImageView with a staggered move, scale and fade.
 * When an icon's animation ends, the icon is removed, the first icon of each kind re-reads its
 * counter and animates the label, and the first coin plays a sound. Depending on hideBar, finished
 * icons either report straight to the callback or go through hideLayout, which slides the title
 * out and hides the whole layout so showRewards can run again.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.Random;

import app.animation.EaseInterpolator;
import app.analytics.SoundManager;
import app.data.PuzzleListDatabase;
import app.util.AppUtility;
import tek.games.net.jigsawpuzzle.R;

public class RewardAnimationLayout extends FrameLayout {

        /**
         * Used only to drop pending messages on detach.
         */
        private Handler handler;

        /**
         * Host for the flying icons: spawnRewardIcon adds one child per icon and removes it when
         * that icon finishes, and hideLayout reads its child count.
         */
        private FrameLayout container;
        private LinearLayout backButtonHolder;
        private RelativeLayout titleContainer;
        private RelativeLayout bodyContainer;
        private LinearLayout coinsHolder;
        private LinearLayout starsHolder;
        /**
         * coinsImage and starsImage mark where the icons land; their on-screen rectangles become
         * the target of every flight.
         */
        private ImageView coinsImage;
        private ImageView starsImage;
        /**
         * The label passed in decides the text shown, because getLabelText compares it against
         * coinsLabel by identity.
         */
        private LabelView coinsLabel;
        private LabelView starsLabel;

        public RewardAnimationLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public RewardAnimationLayout(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);

            this.handler=  new Handler();

            init(context, attrs, defStyleAttr, 0);
        }

        /**
         * Creates one flying icon and wires its cleanup. iconWidth must be at least 2, because
         * Random.nextInt(iconWidth / 2) throws for a bound of 0; that lands in the catch and
         * reports false. The icon is placed at its start point with alpha 0, and all movement is
         * done through translation, so its margins stay at the start.
         */
        private void spawnRewardIcon(int index, Rect originRect, int iconId, int iconWidth, int iconHeight, Rect targetRect, LabelView label, boolean playAudio, boolean animateText, boolean hideBar, ValueCallback callback)
        {
            try
            {
                final ImageView iconView = new ImageView(getContext());

                iconView.setImageResource(iconId);

                // The same offset goes on both axes, so icons scatter along a diagonal; with
                // iconWidth 48 it is 0 to 23.
                int progressOffset = new Random().nextInt(iconWidth / 2);

                int startX = 0;
                int startY = 0;
                int endX = 0;
                int endY = 0;

                // A zero left or top in originRect makes that axis start from the container's
                // centre: with a 1080-wide container and left 0, startX is 540 before the offset.
                if( originRect.left == 0 )
                {
                    startX = this.container.getWidth() / 2;
                }
                else
                {
                    startX = originRect.left;
                }

                if( originRect.top == 0 )
                {
                    startY = this.container.getHeight() / 2;
                }
                else
                {
                    startY = originRect.top;
                }

                startX += progressOffset;
                startY += progressOffset;

                // Only the target's top-left corner is used, so each icon lands at the counter
                // image's corner.
                endX = targetRect.left;
                endY = targetRect.top;

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(iconWidth, iconHeight);

                layoutParams.leftMargin = startX;
                layoutParams.topMargin = startY;

                iconView.setLayoutParams(layoutParams);
                iconView.setAlpha(0f);
                iconView.setAdjustViewBounds(true);
                iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                this.container.addView(iconView);

                // Staggers icons by 95 ms per index plus up to 115 ms of jitter: index 3 with a
                // random 2 waits 285 + 46 = 331 ms.
                int moveDelay = (index * 95) + (new Random().nextInt(6) * 23);

                // Translations run from 0 to end minus start, so from its start margins the icon
                // finishes at endX, endY.
                ObjectAnimator translateXAnimation = ObjectAnimator.ofFloat(iconView, "translationX", 0, endX - startX);

                ObjectAnimator translateYAnimation = ObjectAnimator.ofFloat(iconView, "translationY", 0, endY - startY);

                translateXAnimation.setInterpolator(new DecelerateInterpolator());
                translateYAnimation.setInterpolator(new DecelerateInterpolator());

                float translateAnimationDuration = 950;

                translateXAnimation.setDuration((long) translateAnimationDuration);
                translateYAnimation.setDuration((long) translateAnimationDuration);

                translateXAnimation.setStartDelay(moveDelay);
                translateYAnimation.setStartDelay(moveDelay);

                translateXAnimation.setRepeatCount(0);
                translateYAnimation.setRepeatCount(0);

                translateXAnimation.setRepeatMode(ValueAnimator.RESTART);
                translateYAnimation.setRepeatMode(ValueAnimator.RESTART);

                // Grows from 0.8 to 1.3 over the first half of the 950 ms flight; the scale-down
                // that follows starts from 1.2, not 1.3.
                ObjectAnimator scaleUpXAnimation = ObjectAnimator.ofFloat(iconView, "scaleX", 0.8f, 1.3f);
                ObjectAnimator scaleUpYAnimation = ObjectAnimator.ofFloat(iconView, "scaleY", 0.8f, 1.3f);

                scaleUpXAnimation.setDuration(475);
                scaleUpYAnimation.setDuration(475);

                scaleUpXAnimation.setStartDelay(moveDelay);
                scaleUpYAnimation.setStartDelay(moveDelay);

                scaleUpXAnimation.setRepeatCount(0);
                scaleUpYAnimation.setRepeatCount(0);

                scaleUpXAnimation.setRepeatMode(ValueAnimator.RESTART);
                scaleUpYAnimation.setRepeatMode(ValueAnimator.RESTART);

                ObjectAnimator scaleDownXAnimation = ObjectAnimator.ofFloat(iconView, "scaleX", 1.2f, 0.8f);
                ObjectAnimator scaleDownYAnimation = ObjectAnimator.ofFloat(iconView, "scaleY", 1.2f, 0.8f);

                scaleDownXAnimation.setDuration(475);
                scaleDownYAnimation.setDuration(475);

                scaleDownXAnimation.setStartDelay(0);
                scaleDownYAnimation.setStartDelay(0);

                scaleDownXAnimation.setRepeatCount(0);
                scaleDownYAnimation.setRepeatCount(0);

                scaleDownXAnimation.setRepeatMode(ValueAnimator.RESTART);
                scaleDownYAnimation.setRepeatMode(ValueAnimator.RESTART);

                // The fade-in is nearly instant, but it waits for moveDelay, so staggered icons
                // stay invisible at the origin until their own turn.
                ObjectAnimator fadeInAnimation = ObjectAnimator.ofFloat(iconView, "alpha", 0.0f, 1.0f);

                fadeInAnimation.setDuration(47);
                fadeInAnimation.setStartDelay(moveDelay);

                fadeInAnimation.setRepeatCount(0);
                fadeInAnimation.setRepeatMode(ValueAnimator.RESTART);

                AnimatorSet animatorSet = new AnimatorSet();
                // Within the set, the flight, scale-up and fade start together after moveDelay.
                // The X scale-down waits for the X scale-up to end, and the Y scale-down is tied
                // to start with it.
                animatorSet.playTogether(translateXAnimation, translateYAnimation, scaleUpXAnimation, scaleUpYAnimation, fadeInAnimation);
                animatorSet.play( scaleDownXAnimation ).after( scaleUpXAnimation );
                animatorSet.playTogether(scaleDownXAnimation, scaleDownYAnimation);
                animatorSet.setInterpolator(new EaseInterpolator());
                animatorSet.start();
                // The set ends only after all its children have finished, so the cleanup below
                // runs after both the flight and the two scale phases.
                animatorSet.addListener( new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        try
                        {
                            iconView.clearAnimation();

                            // Each icon removes only itself, which lowers the container's child
                            // count that hideLayout checks.
                            container.removeView(iconView);

                            if( playAudio )
                            {
                                trackCoinPurchase(50, "coin_purchase");
                            }

                            if( animateText )
                            {
                                String text = getLabelText( label );

                                animateLabelText(label, text);
                            }

                            // With hideBar set, only hideLayout reports to the callback. Without
                            // it, every finished icon calls onValue(true), so 3 coins and 2 stars
                            // report five times.
                            if( hideBar )
                            {
                                hideLayout(callback);
                            }
                            else if( callback != null )
                            {
                                callback.onValue(true);
                            }
                        }
                        catch (Exception e)
                        {
                            // A failure in cleanup reports false for that icon alone, so one
                            // reward can deliver both true and false to the same callback.
                            AppUtility.logException(e);

                            if( callback != null )
                            {
                                callback.onValue(false);
                            }
                        }
                    }
                });
            }
            catch (Exception e)
            {
                AppUtility.logException(e);

                if( callback != null )
                {
                    callback.onValue(false);
                }
            }
        }

        /**
         * Fades the label out over 300 ms, swaps in the text when the fade ends, then fades back
         * in over 300 ms and starts a shimmer in colorShimmer; a null label does nothing.
         */
        private void animateLabelText(LabelView label, String text)
        {
            if( label != null )
            {
                Animation animation = new AlphaAnimation(1.00f, 0.1f);

                animation.setDuration(300);

                label.startAnimation(animation);

                final LabelView updateView = label;

                animation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animation finishedAnimation)
                    {
                        updateView.setText(text);

                        Animation animation = new AlphaAnimation(0.1f, 1.00f);

                        animation.setDuration(300);

                        label.startAnimation(animation);

                        int textColor = ContextCompat.getColor(getContext(), R.color.colorShimmer );

                        updateView.startShimmer(1, 750, 50, textColor);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }
                });
            }
        }

        /**
         * coinsLabel shows game coins, and any other label shows the star count. Returns an empty
         * string when the database isn't initialized, which blanks the label.
         */
        private String getLabelText(LabelView label)
        {
            String result = "";

            if( label != null && PuzzleListDatabase.hasInstance() )
            {
                if( label == coinsLabel )
                {
                    int count = PuzzleListDatabase.getInstance().getCoinCount();

                    result = String.valueOf(count);
                }
                else
                {
                    int count = PuzzleListDatabase.getInstance().getStarCount();

                    result = String.valueOf(count);
                }
            }

            return result;
        }

        /**
         * Acts only when exactly one child remains in the container; otherwise it returns without
         * animating or calling the callback. The slide-out waits 500 ms, then hides the title and
         * the whole layout before reporting true, which lets showRewards run again.
         */
        private void hideLayout(ValueCallback callback)
        {
            if( this.container.getChildCount() == 1 )
            {
                Animation titleAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_up);

                titleAnimation.setStartOffset(500);
                titleAnimation.setAnimationListener( new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animation finishedAnimation)
                    {
                        titleContainer.setVisibility(View.GONE);
                        setVisibility(View.GONE);

                        if( callback != null )
                        {
                            callback.onValue(true);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }
                });

                this.titleContainer.startAnimation(titleAnimation);
            }
        }

        /**
         * Plays the sound effect named by trackingEvent through SoundManager, passing value along;
         * the coin flight calls it with 50 and coin_purchase.
         */
        private void trackCoinPurchase(long value, String trackingEvent)
        {
            SoundManager.getInstance(getContext()).playEffect(trackingEvent, value);
        }

        /**
         * Stops both shimmers, cancels the title animation and removes every child of the
         * container, including icons still in flight. It leaves visibility unchanged, so a layout
         * that is still visible keeps blocking showRewards.
         */
        public void reset()
        {
            if( this.coinsLabel != null )
            {
                this.coinsLabel.stopShimmer();
            }

            if( this.starsLabel != null )
            {
                this.starsLabel.stopShimmer();
            }

            if( this.titleContainer != null )
            {
                this.titleContainer.clearAnimation();
            }

            if( this.container != null )
            {
                this.container.removeAllViews();
            }
        }

        @Override
        protected void onDetachedFromWindow()
        {
            super.onDetachedFromWindow();

            if( this.handler != null )
            {
                this.handler.removeCallbacksAndMessages(null);
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom)
        {
            super.onLayout(changed, left, top, right, bottom);
        }

        /**
         * Inflates the overlay and binds its views, then fills the counters once so they show the
         * database values from the start.
         */
        protected void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
        {
            inflate(context, R.layout.reward_animation_layout, this);

            this.container = (FrameLayout) findViewById(R.id.pnlMainContainer);
            this.backButtonHolder = (LinearLayout) findViewById(R.id.pnlBtnBackHolder);
            this.titleContainer = (RelativeLayout)findViewById(R.id.titleContainer);
            this.bodyContainer = (RelativeLayout)findViewById(R.id.bodyContainer);
            this.coinsHolder = (LinearLayout) findViewById(R.id.pnlScoreCoinsHolder);
            this.starsHolder = (LinearLayout) findViewById(R.id.pnlScoreStarsHolder);
            this.coinsImage = (ImageView) findViewById(R.id.imgGameCoins);
            this.starsImage = (ImageView) findViewById(R.id.imgGameStars);
            this.coinsLabel = (LabelView) findViewById(R.id.lblGameCoins);
            this.starsLabel = (LabelView) findViewById(R.id.lblGameStars);

            refreshLabels();
        }

        /**
         * Rewrites both counters only when either text differs from the database value; it does
         * nothing until the database instance exists.
         */
        public void refreshLabels()
        {
            if( this.coinsLabel != null && PuzzleListDatabase.hasInstance() )
            {
                int coins = PuzzleListDatabase.getInstance().getCoinCount();
                int stars = PuzzleListDatabase.getInstance().getStarCount();

                String labelCoins = String.valueOf(coins);
                String labelStars = String.valueOf(stars);

                String textCoins = coinsLabel.getText().toString();
                String textStars = starsLabel.getText().toString();

                if( !textCoins.equalsIgnoreCase(labelCoins) || !textStars.equalsIgnoreCase(labelStars) )
                {
                    this.coinsLabel.setText( labelCoins );
                    this.starsLabel.setText( labelStars );
                }
            }
        }

        /**
         * Runs only when the layout is GONE; a call while it is visible or invisible does nothing
         * and never calls the callback. Each kind is capped at ten icons, so 25 coins and 3 stars
         * spawn 10 coin icons and 3 star icons. If both counts are zero or negative, no icons
         * spawn and neither hideLayout nor the callback runs.
         */
        public void showRewards(Rect originCoins, int numCoins, Rect originStars, int numStars, boolean hideBar, ValueCallback callback)
        {
            try
            {
                if( getVisibility() == View.GONE )
                {
                    int iconCount = Math.min(numCoins, 10);
                    int egResults = Math.min(numStars, 10);

                    setVisibility(View.VISIBLE);
                    this.titleContainer.setVisibility(View.VISIBLE);

                    Animation titleAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_up);

                    titleAnimation.setAnimationListener( new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {
                        }

                        @Override
                        public void onAnimationEnd(Animation finishedAnimation)
                        {
                            // Icon width and height come from the theme's puzzle_play attributes,
                            // with 35 as the fallback, and are read only after the title has slid
                            // in.
                            int width = (int) getContext().getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(41, 35);
                            int height = (int) getContext().getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(40, 35);

                            Rect targetCoins = new Rect();
                            Rect targetStars = new Rect();

                            // Targets are taken from the counter images' visible on-screen
                            // rectangles at the moment the slide-in ends.
                            coinsImage.getGlobalVisibleRect(targetCoins);
                            starsImage.getGlobalVisibleRect(targetStars);

                            for( int index = 0; index < iconCount; index++ )
                            {
                                // Only the first coin plays the sound, and only the first icon of
                                // each kind refreshes its label, so one reward gives one sound and
                                // one text change per counter.
                                boolean playAudio = index == 0;
                                boolean animateText = index == 0;

                                spawnRewardIcon(index, originCoins, R.drawable.ic_puzzle_gold_coin_new_48dp, width, height, targetCoins, coinsLabel, playAudio, animateText, hideBar, callback);
                            }

                            for( int index = 0; index < egResults; index++ )
                            {
                                boolean animateText = index == 0;

                                spawnRewardIcon(index, originStars, R.drawable.ic_puzzle_gold_star_48dp, width, height, targetStars, starsLabel, false, animateText, hideBar, callback);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {
                        }
                    });

                    // Icons are spawned from this animation's end listener, so nothing flies until
                    // the title has finished sliding in.
                    this.titleContainer.startAnimation(titleAnimation);
                }
            }
            catch (Exception e)
            {
                AppUtility.logException(e);

                if( callback != null )
                {
                    callback.onValue(false);
                }
            }
        }
    }
