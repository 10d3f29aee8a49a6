/*
 * Draws a prize wheel from a background image and a pointer image, turning them in opposite
 * directions with two linear rotations that repeat forever. The pointer makes a full turn every
 * 750–900 ms and the background every 6–6.5 s. On each animation frame the moving image stores its
 * own angle and calls updateSector. That method takes the pointer angle minus the background
 * angle, wraps it into 0–359, and maps it to one of six 60-degree bands in the active reward
 * table. Sector and reward events fire only after start has been called with a listener; stop ends
 * both rotations and reports the last angle and its prize. setDefaultReward swaps the wheel face
 * and its table, which changes the prizes that later events report.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Random;

import app.util.AppUtility;
import tek.games.net.jigsawpuzzle.R;

public class LuckySpinnerView extends FrameLayout {

        /**
         * Every callback receives the relative pointer angle in degrees (passed as sector) and
         * that angle's prize from the active table; onSectorChange and onRewardChange come only
         * from updateSector while spinning.
         */
        public interface SpinnerEventListener {
            void onSpinStart(int sector, int prize);
            void onSpinStop(int sector, int prize);
            void onSectorChange(int sector, int prize);
            void onRewardChange(int sector, int prize);
            void onSpinAnimationStart(int sector, int prize);
            void onSpinRepeat(int sector, int prize);
            void onSpinEnd(int sector, int prize);
        }

        /**
         * Assigned only by start, so stop and the animation callbacks report to the last listener
         * that start accepted.
         */
        private SpinnerEventListener listener;

        private ImageView backgroundView;
        private ImageView pointerView;
        /**
         * Used only to drop pending messages when the view detaches.
         */
        private Handler handler;
        private RotateAnimation spinAnimation;
        private RotateAnimation backgroundAnimation;

        /**
         * Holds the last relative angle in degrees (0–359) seen by updateSector, not a band index;
         * getRewardForAngle turns it into a prize.
         */
        private int currentSector = 0;
        /**
         * Written on every frame by the two animations, and copied onto the views as static
         * rotations when the pointer animation ends.
         */
        private int backgroundRotation = 0;
        private int pointerRotation = 0;
        /**
         * The pointer runs from startAngle to endAngle and the background runs the same span in
         * reverse, so the two turn against each other.
         */
        private float startAngle = 0f;
        private float endAngle = 359f;

        /**
         * All three tables are indexed by band: index 0 is the band around 0 degrees, index 1
         * around 60, and so on up to index 5 around 300.
         */
        private int[] defaultRewards = new int[] {
                30,
                60,
                20,
                70,
                40,
                50
        };
        /**
         * Each entry is the matching defaultRewards entry plus 10; rewards60 adds 20 instead.
         */
        private int[] rewards50 = new int[] {
                40,
                70,
                30,
                80,
                50,
                60
        };

        private int[] rewards60 = new int[] {
                50,
                80,
                40,
                90,
                60,
                70
    };

        private int[] currentRewards;

        /**
         * True between an accepted start and stop; it gates updateSector's events and keeps start
         * from running twice.
         */
        private boolean spinning;


        public LuckySpinnerView(@NonNull Context context, @Nullable AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public LuckySpinnerView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);

            this.handler=  new Handler();
            this.currentRewards = defaultRewards;
            this.spinning = false;

            init(context, attrs, defStyleAttr, 0);
        }

        /**
         * Called once from init, so the random durations picked here stay the same for the whole
         * life of this view.
         */
        private void setupAnimations()
        {
            try
            {
                spinAnimation = new RotateAnimation(startAngle,
                        endAngle, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f) {

                    @Override
                    protected void applyTransformation(float interpolatedTime,
                                                       Transformation transformation)
                    {
                        super.applyTransformation(interpolatedTime, transformation);

                        // Recomputes the angle from the same start, end and progress the base
                        // class uses; with 0 to 359 and t = 0.5 it gives Math.round(179.5) = 180.
                        int angle = Math.round(startAngle +
                                (endAngle - startAngle) * interpolatedTime);

                        pointerRotation = angle < 0 ? 360 + angle : angle;

                        // Both animations call this on their frames, so the relative angle is
                        // re-evaluated whenever either image moves.
                        updateSector();
                    }
                };

                spinAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                        if( listener != null ) {
                            listener.onSpinAnimationStart(currentSector, getRewardForAngle(currentSector));
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        if( listener != null ) {
                            listener.onSpinEnd(currentSector, getRewardForAngle(currentSector));
                        }

                        // Puts the last computed angles on the views themselves, so the wheel
                        // keeps its final position once the animation no longer drives it.
                        pointerView.setRotation(pointerRotation);
                        backgroundView.setRotation(backgroundRotation);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                        if( listener != null ) {
                            listener.onSpinRepeat(currentSector, getRewardForAngle(currentSector));
                        }
                    }
                });

                spinAnimation.setInterpolator(new LinearInterpolator());

                // Randomize animation duration
                int duration = (new Random().nextInt(16) + 75) * 10; //750 to 900 milliseconds

                spinAnimation.setDuration(duration);
                // With INFINITE repeats neither rotation ends on its own; stop is what ends a
                // spin.
                spinAnimation.setRepeatCount(Animation.INFINITE);
                spinAnimation.setFillAfter(true);

                backgroundAnimation = new RotateAnimation(endAngle,
                        startAngle, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f) {

                    @Override
                    protected void applyTransformation(float interpolatedTime,
                                                       Transformation transformation)
                    {
                        super.applyTransformation(interpolatedTime, transformation);

                        // Runs the angle downward: at t = 0.25 it is Math.round(-89.75) = -90,
                        // which the next line stores as 270.
                        int angle = Math.round(startAngle +
                                (startAngle - endAngle) * interpolatedTime);

                        backgroundRotation = angle < 0 ? 360 + angle : angle;

                        updateSector();
                    }
                };

                backgroundAnimation.setInterpolator(new LinearInterpolator());

                // Randomize animation duration
                duration = (new Random().nextInt(6) + 60) * 100; //6000 to 6500 milliseconds

                backgroundAnimation.setDuration(duration);
                backgroundAnimation.setRepeatCount(Animation.INFINITE);
                backgroundAnimation.setFillAfter(true);
            }
            catch (Exception e)
            {
                AppUtility.logException(e);
            }
        }

        private void updateSector()
        {
            try
            {
                // Example: pointer 100 and background 300 give -200, wrapped to 160; that falls in
                // band 3 (150–210) and pays 70 with the default table.
                int rotation = pointerRotation - backgroundRotation;
                if( rotation < 0 )
                {
                    rotation = 360+rotation;
                }

                // Because the raw angle is compared, onSectorChange fires whenever the
                // whole-degree angle changes, while onRewardChange fires only when the new band
                // pays a different prize.
                if( currentSector != rotation && spinning )
                {
                    // The old prize is read before currentSector is overwritten, so the comparison
                    // below is between the previous band and the new one.
                    int currentReward = getRewardForAngle(currentSector);
                    int newReward = getRewardForAngle(rotation);

                    currentSector = rotation;

                    if( listener != null )
                    {
                        listener.onSectorChange(currentSector, newReward);

                        if( currentReward != newReward )
                        {
                            listener.onRewardChange(currentSector, newReward);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                AppUtility.logException(e);
            }
        }

        /**
         * Six 60-degree bands centred on 0, 60, …, 300 degrees. The boundary angles 30, 90, 150,
         * 210, 270 and 330 fall in bands 1, 1, 3, 3, 5 and 5, because those bands use inclusive
         * limits. Any int, negative or above 359 included, matches some branch, so the initial 0
         * is never returned.
         */
        private int getRewardForAngle(int angle)
        {
            int reward = 0;

            if( angle > 330 || angle < 30 )
            {
                reward = currentRewards[0];
            }
            else if( angle >= 30 && angle <= 90 )
            {
                reward = currentRewards[1];
            }
            else if( angle > 90 && angle < 150 )
            {
                reward = currentRewards[2];
            }
            else if( angle >= 150 && angle <= 210 )
            {
                reward = currentRewards[3];
            }
            else if( angle > 210 && angle < 270 )
            {
                reward = currentRewards[4];
            }
            else if( angle >= 270 && angle <= 330 )
            {
                reward = currentRewards[5];
            }

            return reward;
        }

        @Override
        protected void onDetachedFromWindow()
        {
            super.onDetachedFromWindow();

            if( this.handler != null )
            {
                // Removes every message still queued on this view's handler once the view leaves
                // the window.
                this.handler.removeCallbacksAndMessages(null);
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom)
        {
            super.onLayout(changed, left, top, right, bottom);
        }

        /**
         * Inflates the wheel layout into this view and looks up both images before
         * setupAnimations; the animation end listener later calls setRotation on these views.
         */
        protected void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)

          {



                  inflate(context, R.layout.lucky_spinner_layout, this);



                  this.backgroundView = (ImageView)findViewById(R.id.imgSpinnerBackground);
                  this.pointerView = (ImageView)findViewById(R.id.imgSpinnerPointer);

                  setupAnimations();
          }

        public boolean isSpinning()
        {
            return this.spinning;
        }

        /**
         * Does nothing unless a listener is given and no spin is running. When it acts, it zeroes
         * both images before starting their animations and reports angle 0 with its prize,
         * currentRewards[0].
         */
        public void start(SpinnerEventListener listener)
        {
            try
            {
                if( spinAnimation != null && listener != null && !this.spinning && backgroundAnimation != null ) {
                    this.spinning = true;
                    this.listener = listener;

                    pointerView.setRotation(0f);
                    pointerView.startAnimation(spinAnimation);

                    backgroundView.setRotation(0f);
                    backgroundView.startAnimation(backgroundAnimation);

                    this.listener.onSpinStart(0, getRewardForAngle(0));
                }
            }
            catch (Exception e)
            {
                AppUtility.logException(e);
            }
        }

        /**
         * Ignored unless a spin is running. It clears spinning so no further sector events are
         * raised, cancels and resets both rotations, then reports the last stored angle and its
         * prize.
         */
        public void stop()
        {
            try
            {
                if( spinAnimation != null && listener != null && spinning && backgroundAnimation != null ) {
                    this.spinning = false;

                    spinAnimation.cancel();
                    spinAnimation.reset();

                    backgroundAnimation.cancel();
                    backgroundAnimation.reset();

                    this.listener.onSpinStop(currentSector, getRewardForAngle(currentSector));
                }
            }
            catch (Exception e)
            {
                AppUtility.logException(e);
            }
        }

        /**
         * Picks the wheel face and its table. 40 and any unlisted value use the default table, 50
         * and 55 share rewards50, and 60 uses rewards60; a change during a spin alters the prizes
         * that later events report.
         */
        public void setDefaultReward(int reward)
        {
            try
            {
                if( reward == 40 )
                {
                    this.backgroundView.setImageResource(R.drawable.ic_lucky_wheel_face_40);
                    this.currentRewards = defaultRewards;
                }
                else if( reward == 60 )
                {
                    this.backgroundView.setImageResource(R.drawable.ic_lucky_wheel_face_60);
                    this.currentRewards = rewards60;
                }
                else if( reward == 50 || reward == 55 )
                {
                    this.backgroundView.setImageResource(R.drawable.ic_lucky_wheel_face_50);
                    this.currentRewards = rewards50;
                }
                else
                {
                    this.backgroundView.setImageResource(R.drawable.ic_lucky_wheel_face_40);
                    this.currentRewards = defaultRewards;
                }
            }
            catch (Exception e)
            {
                AppUtility.logException(e);
            }
        }
    }
