/*
 * A full-size overlay that shows one text bubble at a time near another view, opened and closed on
 * timers. showNearView turns the reference view's window position into dp margins inside the
 * parent. configureAndSchedule then cancels earlier timers, hides the old bubble and applies text,
 * background, padding, rotation, size and margins. It posts delayed show and hide actions on a
 * Handler. show and hide toggle this view's visibility, optionally animating the inner bubble
 * holder and playing open and close sounds when triggered by a click, and a tap inside the bubble
 * closes it.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.analytics.SoundManager;
import app.util.AppUtility;
import tek.games.net.jigsawpuzzle.R;

public class SpeechBubbleView extends FrameLayout {
    private LabelView label;
    private FrameLayout bubbleHolder;
    private Handler handler = null;
    /**
     * When true, a tap that closes the bubble is not reported as handled, so it stays available to
     * other handlers.
     */
    private boolean touchPassThrough = true;

    public SpeechBubbleView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpeechBubbleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs, defStyle, 0);
    }

    private void show(final boolean animate, final boolean fromClick) {
        try {
            // Already visible means nothing to do, which also keeps a repeated scheduled show from
            // restarting the animation.
            if(this.getVisibility() == View.VISIBLE) {
                return;
            }
            if(bubbleHolder != null) {
                // Both branches make this view visible; only the inner holder is animated.
                if(animate) {
                    setVisibility(View.VISIBLE);
                    Animation myFadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.game_video_bonus_anim);
                    bubbleHolder.startAnimation(myFadeInAnimation);
                } else {
                    setVisibility(View.VISIBLE);
                }

                // Only user-triggered shows play the open sound; 25 is passed as the sound's
                // second argument.
                if (fromClick) {
                    logEvent(25, "speech_bubble_open");
                }
            } else {
                // Without a bubble holder there is nothing to show, so the overlay falls back to
                // hidden.
                hide(false, false);
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    public void hide(final boolean animate, final boolean fromClick) {
        try {
            // Returns at once when already gone, so repeated hides play no sound.
            if(this.getVisibility() == View.GONE) {
                return;
            }
            if(bubbleHolder != null) {
                // With animation, the visibility only changes when the fade-out ends, through a
                // non-animated hide. The close sound below still plays as the fade starts.
                if (animate) {
                    Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
                    bubbleHolder.startAnimation(fadeOut);
                    fadeOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // fromClick is false here so the close sound is not played a second
                            // time.
                            hide(false, false);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                } else {
                    setVisibility(View.GONE);
                    clearAnimation();
                }

                if (fromClick) {
                    logEvent(0, "speech_bubble_close");
                }
            } else {
                // Without a holder the overlay is simply made gone.
                setVisibility(View.GONE);
                clearAnimation();
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * Inflates the bubble layout into this view and hides it without animation or sound, so the
     * overlay begins gone.
     */
    protected void initViews(Context context, AttributeSet attrs, int defStyle, final int pos) {
        View.inflate(context, R.layout.speech_bubble_layout, this);
        bubbleHolder = (FrameLayout) findViewById(R.id.speech_bubble_holder);
        label = (LabelView) findViewById(R.id.speech_bubble_text);
        hide(false, false);
    }

    public boolean isShowing() {
        return this.getVisibility() == View.VISIBLE;
    }

    /**
     * Sizes and padding are in dp and timeouts are milliseconds from this call. The bubble is
     * placed according to which of three bubble drawables is given; any other drawable leaves both
     * margins at 0, the parent's top-left.
     */
    public void showNearView(final int stringID, final int horizontalSize, final int verticalSize,
                             View referenceView, final int paddingAmount, int textRotation,
                             final long timeoutStart, final long timeoutEnd, final boolean animate,
                             final boolean fromClick, int bgDrawableID) {

        //apply scale factor for the bubble
        int bubbleHorizontalSize = horizontalSize;
        int bubbleVerticalSize = verticalSize;
        // On tablets both sizes grow by 5 percent, truncated: 200 dp becomes 210.
        if(AppUtility.isTablet(getContext())) {
            bubbleHorizontalSize = (int)(bubbleHorizontalSize * 1.05);
            bubbleVerticalSize = (int)(bubbleVerticalSize * 1.05);
        }

        //convert sizes to pixels
        int horSizePx = AppUtility.dpToPx(getContext(), bubbleHorizontalSize);
        int verSizePx = AppUtility.dpToPx(getContext(), bubbleVerticalSize);

        //place the bubble relative to the reference view
        int[] location = {0,0};
        int marginTop = 0;
        int marginLeft = 0;
        int[] parentLocation = {0, 0};
        Rect rect = new Rect();
        // The visible rect supplies the reference view's width and height. The window locations of
        // it and of the parent give its offset inside the parent.
        referenceView.getLocalVisibleRect(rect);
        referenceView.getLocationInWindow(location);
        ((View)getParent()).getLocationInWindow(parentLocation);
        if(bgDrawableID == R.drawable.speech_bubble_right) {
            // The bubble sits above the reference view, raised by 90 percent of its own height.
            // Its right edge lines up with the view's horizontal centre.
            marginTop = (int) (location[1] - parentLocation[1] - verSizePx*0.9);
            marginLeft = (location[0] - parentLocation[0] - (horSizePx - (rect.width() / 2)));
        } else if(bgDrawableID == R.drawable.speech_bubble_left) {
            marginTop = (int) (location[1] - parentLocation[1] - verSizePx*0.9);
            // The bubble's left edge lines up with the reference view's left edge.
            marginLeft = (location[0] - parentLocation[0]);
        } else if(bgDrawableID == R.drawable.speech_bubble_up_right) {
            // The bubble's top starts at the reference view's vertical centre, with its right edge
            // at the view's horizontal centre.
            marginTop = (location[1] - parentLocation[1] + (rect.height() / 2));
            marginLeft = (location[0] - parentLocation[0] - (horSizePx - (rect.width() / 2)));
        }
        //convert margins back to dp
        marginTop *= 10;
        marginTop /= AppUtility.dpToPx(getContext(), 10);
        marginLeft *= 10;
        marginLeft /= AppUtility.dpToPx(getContext(), 10);
        // A negative margin would push the bubble past the left or top edge, so both are clamped
        // to 0.
        if(marginLeft < 0) {
            marginLeft = 0;
        }
        if(marginTop < 0) {
            marginTop = 0;
        }

        // The scaled dp sizes are passed on; configureAndSchedule converts them to pixels again.
        configureAndSchedule(stringID, bubbleHorizontalSize, bubbleVerticalSize, marginLeft, marginTop, paddingAmount, textRotation, timeoutStart, timeoutEnd, animate, fromClick, bgDrawableID);
    }

    private void configureAndSchedule(final int stringID, final int horizontalSize, final int verticalSize, final int leftMargin,
                                      final int topMargin, final int paddingAmount, final int textRotation, final long timeoutStart,
                                      final long timeoutEnd, final boolean animate, final boolean fromClick, final int bgDrawableID) {
        try {
            //cancel pending show and hide of any previous bubble
            if(handler != null) {
                // All callbacks of the old Handler are removed before the field is replaced, so an
                // earlier bubble's timers cannot show or hide this one.
                handler.removeCallbacksAndMessages(null);
            }

            //hide any previous bubble
            hide(false, false);

            //get text to be shown
            final String bubbleText = getContext().getResources().getString(stringID);

            //convert sizes to pixels
            int horSizePx = AppUtility.dpToPx(getContext(), horizontalSize);
            int verSizePx = AppUtility.dpToPx(getContext(), verticalSize);
            int marLeft = AppUtility.dpToPx(getContext(), leftMargin);
            int marTop = AppUtility.dpToPx(getContext(), topMargin);
            int padding = AppUtility.dpToPx(getContext(), paddingAmount);

            //set bubble text
            label.setText(bubbleText);

            //set bubble background drawable
            bubbleHolder.setBackgroundResource(bgDrawableID);

            //set padding for the bubble
            bubbleHolder.setPadding(padding, padding, padding, padding);

            //set text rotation
            bubbleHolder.setRotation(textRotation);

            //set size and margins for the bubble
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bubbleHolder.getLayoutParams();
            layoutParams.width = horSizePx;
            layoutParams.height = verSizePx;
            layoutParams.setMargins(marLeft, marTop, 0, 0);
            bubbleHolder.setLayoutParams(layoutParams);

            //schedule show action
            handler = new Handler();
            Runnable runnableStart = new Runnable()
            {
                @Override
                public void run()
                {
                    show(animate, fromClick);
                }
            };
            // Delays count from this call, not from the show. A start of 500 and an end of 3000
            // keeps the bubble up for about 2.5 seconds.
            handler.postDelayed(runnableStart, timeoutStart);

            //if needed schedule hide action
            if(timeoutEnd > timeoutStart) {
                Runnable runnableEnd = new Runnable() {
                    @Override
                    public void run() {
                        hide(animate, fromClick);
                    }
                };
                handler.postDelayed(runnableEnd, timeoutEnd);
            }
        }
        catch(Exception e) {
            AppUtility.logException(e);
        }
    }

    private void logEvent(long delay, String soundName) {
        // The delay is handed to SoundManager along with the sound name.
        SoundManager.getInstance(getContext()).playEffect(soundName, delay);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Margins were computed from the old layout, so a configuration change hides the bubble at
        // once, without sound.
        if(isShowing()) {
            hide(false, false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping queued callbacks keeps a delayed show or hide from running after the view has
        // left the window.
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Compares the point against the view's window-position bounds, edges included.
     */
    private boolean isTouchInside(final View view, final int touchX, final int touchY) {
        int[] l = new int[2];
        view.getLocationInWindow(l);
        int pX = l[0];
        int pY = l[1];
        int pWidth = view.getWidth();
        int pHeight = view.getHeight();

        return touchX >= pX && touchX <= (pX + pWidth) && touchY >= pY && touchY <= (pY + pHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean tapInside = false;
        // Only a press while visible is examined. A press inside the holder closes the bubble and
        // plays the close sound.
        if (this.getVisibility() == View.VISIBLE) {
            final int action = ev.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    if (bubbleHolder != null) {
                        tapInside = isTouchInside(bubbleHolder, (int) ev.getX(), (int) ev.getY());
                        if (tapInside) {
                            hide(false, true);
                        }
                    }
                    break;
                }
            }
        }

        // The event counts as handled only for a closing tap with pass-through switched off.
        return tapInside && !touchPassThrough;
    }

    public void setTouchPassThrough(boolean state) {
        this.touchPassThrough = state;
    }
}
