package tek.games.net.jigsawpuzzle.ui.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import app.util.AppUtility;

/**
 * Text view used by every screen. On top of a plain TextView it can run two effects, both drawn
 * through a shader on the text paint so the text color set by callers is never changed:
 * a shimmer (a light band sweeping across the text) and a color pulse (the text fades to a color
 * and back). A count of 0 or less repeats an effect until it is stopped.
 */
public class LabelView extends AppCompatTextView {

    /**
     * Only one effect runs at a time; starting either one stops the other.
     */
    private static final int EFFECT_NONE = 0;
    private static final int EFFECT_SHIMMER = 1;
    private static final int EFFECT_PULSE = 2;

    private int effect = EFFECT_NONE;
    private int effectColor;
    private float progress;
    /**
     * -1 repeats without end; any other value counts down to 0.
     */
    private int remainingRuns;
    private long runDelay;
    private ValueAnimator animator;

    private LinearGradient shimmerShader;
    private int shimmerWidth;
    private int shimmerBaseColor;
    private final Matrix shaderMatrix = new Matrix();

    public LabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sweeps a band of shimmerColor across the text. Each pass lasts duration ms and passes are
     * separated by delay ms (the first pass also waits delay ms).
     */
    public void startShimmer(int count, int duration, int delay, int shimmerColor) {
        startEffect(EFFECT_SHIMMER, count, duration, delay, shimmerColor);
    }

    public void stopShimmer() {
        if (effect == EFFECT_SHIMMER) {
            stopEffect();
        }
    }

    /**
     * Pulses the text toward color and back, count times; each pulse lasts duration ms.
     */
    public void animateText(int count, int duration, int delay, int color) {
        startEffect(EFFECT_PULSE, count, duration, delay, color);
    }

    /**
     * Same pulse as animateText, with the color given as a color resource.
     */
    public void startAnimation(int count, int duration, int delay, int colorResId) {
        startEffect(EFFECT_PULSE, count, duration, delay, ContextCompat.getColor(getContext(), colorResId));
    }

    public void stopAnimation() {
        if (effect == EFFECT_PULSE) {
            stopEffect();
        }
    }

    /**
     * The color the dialogs give links: the theme's accent, which reads on their dark panels; the
     * current text color when the theme defines none.
     */
    public int getPrimaryColor() {
        TypedValue value = new TypedValue();
        // Only a color value counts; a reference or any other type falls back to the text color.
        if (getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return getCurrentTextColor();
    }

    private void startEffect(int newEffect, int count, int duration, int delay, int color) {
        try {
            // Any running effect and its shader are removed first.
            stopEffect();
            effect = newEffect;
            effectColor = color;
            // A count of 3 gives three runs; 0 or less is stored as -1.
            remainingRuns = count > 0 ? count : -1;
            runDelay = Math.max(0, delay);
            progress = 0;

            animator = ValueAnimator.ofFloat(0f, 1f);
            // A duration of 0 or less becomes 1 ms.
            animator.setDuration(Math.max(1, duration));
            animator.setInterpolator(new LinearInterpolator());
            animator.setStartDelay(runDelay);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    progress = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                // ValueAnimator calls onAnimationEnd after a cancel as well; this flag keeps a
                // cancelled run from restarting.
                private boolean cancelled = false;

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (cancelled) {
                        return;
                    }
                    // Counts of 0 or less never run out.
                    if (remainingRuns > 0) {
                        remainingRuns--;
                    }
                    if (remainingRuns != 0 && effect != EFFECT_NONE) {
                        progress = 0;
                        // Each repeat waits the delay again, which the animator's own repeat count
                        // would not do.
                        animation.setStartDelay(runDelay);
                        animation.start();
                    } else {
                        clearEffect();
                    }
                }
            });
            animator.start();
            invalidate();
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    private void stopEffect() {
        if (animator != null) {
            ValueAnimator running = animator;
            // Cleared before cancel, so the field never points at a cancelled animator.
            animator = null;
            running.cancel();
        }
        clearEffect();
    }

    private void clearEffect() {
        effect = EFFECT_NONE;
        shimmerShader = null;
        // Without a shader the paint draws the plain text color again.
        getPaint().setShader(null);
        invalidate();
    }

    /**
     * A running effect pauses while the view is off screen (a recycled row, a closed dialog), so
     * the animation system holds no reference to it, and goes on when the view comes back.
     */
    @Override
    protected void onDetachedFromWindow() {
        // Only a started animator is paused; resume in onAttachedToWindow picks up only a paused
        // one.
        if (animator != null && animator.isStarted()) {
            animator.pause();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (animator != null && animator.isPaused()) {
            animator.resume();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (effect == EFFECT_SHIMMER && getWidth() > 0) {
            int baseColor = getCurrentTextColor();
            // The gradient is rebuilt only when the width or the text color changes.
            if (shimmerShader == null || shimmerWidth != getWidth() || shimmerBaseColor != baseColor) {
                shimmerWidth = getWidth();
                shimmerBaseColor = baseColor;
                // The band is a third of the view wide and starts fully left of the text.
                shimmerShader = new LinearGradient(-shimmerWidth / 3f, 0, 0, 0,
                        new int[]{baseColor, effectColor, baseColor}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
            }
            // Example: width 300 makes the band 100 wide; progress 0.5 moves it by 200, to
            // 100..200; at 1 it lies past the right edge.
            shaderMatrix.setTranslate(progress * (shimmerWidth + shimmerWidth / 3f), 0);
            shimmerShader.setLocalMatrix(shaderMatrix);
            getPaint().setShader(shimmerShader);
        } else if (effect == EFFECT_PULSE) {
            // Up to the color in the first half of the run and back in the second half.
            float amount = progress < 0.5f ? progress * 2f : (1f - progress) * 2f;
            int color = ColorUtils.blendARGB(getCurrentTextColor(), effectColor, amount);
            // A one-color gradient tints the text without changing the text color set by callers.
            getPaint().setShader(new LinearGradient(0, 0, 1, 0, color, color, Shader.TileMode.CLAMP));
        }
        super.onDraw(canvas);
    }
}
