/*
 * The panel pairs the view's own alpha fade with a separate ValueAnimator that spins the arc.
 * show() resets to transparent and starts the spinner at once, while hide() stops the spinner only
 * when its fade-out ends. dispatchDraw paints the arc over the children only while that animator
 * is running, and onTouchEvent consumes touches whenever the panel is VISIBLE.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import app.util.AppUtility;

/**
 * Full-screen loading panel of the play screens: show() fades it in and spins an arc in its
 * centre, hide() fades it out and removes it from the layout. While shown it takes every touch,
 * so nothing underneath can be tapped during loading. Children from XML are drawn under the arc.
 */
public class LoadingView extends FrameLayout {

    private final Paint arcPaint;
    private final RectF arcBounds = new RectF();
    private ValueAnimator spinAnimator;
    private float sweepStart = 0;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(Color.WHITE);
        arcPaint.setStrokeWidth(AppUtility.dpToPx(context, 4));
    }

    public void show() {
        try {
            // Any fade still running is cancelled before the alpha is reset, and visibility and
            // the spinner are set only after that.
            animate().cancel();
            setAlpha(0f);
            setVisibility(VISIBLE);
            // The view's property animator keeps its last listener, so clearing it here stops the
            // hide listener from setting GONE when this fade-in ends.
            animate().alpha(1f).setDuration(250).setListener(null).start();
            startSpinning();
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    public void hide() {
        try {
            animate().cancel();
            animate().alpha(0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The spinner stops only after the panel is already invisible, so the arc
                    // never vanishes during the fade.
                    setVisibility(GONE);
                    stopSpinning();
                }
            }).start();
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    private void startSpinning() {
        // The animator is built once and reused by every later show().
        if (spinAnimator == null) {
            spinAnimator = ValueAnimator.ofFloat(0f, 360f);
            spinAnimator.setDuration(900);
            spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
            spinAnimator.setInterpolator(new LinearInterpolator());
            spinAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    sweepStart = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
        }
        // The isStarted check keeps a second show() from snapping the arc back to 0 degrees.
        if (!spinAnimator.isStarted()) {
            spinAnimator.start();
        }
    }

    private void stopSpinning() {
        if (spinAnimator != null) {
            spinAnimator.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The infinite animator is cancelled on detach and not resumed on attach; the next show()
        // starts it again.
        stopSpinning();
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (spinAnimator != null && spinAnimator.isRunning()) {
            // The arc is a tenth of the shorter side across, centred in the panel.
            float radius = Math.min(getWidth(), getHeight()) / 20f;
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
            // A 270-degree arc leaves a visible gap, and its start angle turns a full 360 degrees
            // every 900 ms.
            canvas.drawArc(arcBounds, sweepStart, 270, false, arcPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An INVISIBLE panel returns false here, so touches pass through it.
        return getVisibility() == VISIBLE;
    }
}
