/*
 * Draws a rule-of-thirds grid over its bounds as four white lines, each flanked one pixel to
 * either side by faint grey lines, and fades the whole grid out. A ValueAnimator drives the shared
 * alpha field from 1 to 0 over 300 ms, after a 400 ms delay. On each frame the update listener
 * stores the value and invalidates, and draw scales both paints by it. Every setBounds call resets
 * the grid to full opacity and restarts the fade.
 */
package tek.games.net.jigsawpuzzle.ui.components.imageCropper;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

// Rule-of-thirds grid that fades out shortly after its bounds change
public class FocusGridDrawable extends Drawable {

    private float alpha = 1.0f;
    private ValueAnimator animator;
    private Paint linePaint;
    private Paint shadowPaint;

    protected FocusGridDrawable() {
        animator = new ValueAnimator();
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(2);

        shadowPaint = new Paint();
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setColor(Color.argb(68, 136, 136, 136));
        shadowPaint.setStrokeWidth(2);

        animator.setDuration(300);
        animator.setStartDelay(400);
        animator.setFloatValues(1.0f, 0.0f);
        animator.addUpdateListener(updateListener);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }

    @Override
    public void draw(Canvas canvas) {
        // Each paint fades from its own full value: at alpha 0.5 the white lines get 128 and the
        // grey lines get 34.
        linePaint.setAlpha(Math.round(alpha * 255));
        shadowPaint.setAlpha(Math.round(alpha * 68));
        Rect rect = getBounds();
        // Thirds use integer division: bounds 301 wide give 100, so the lines sit 100 and 200 from
        // the left and the spare pixel falls in the last third.
        int width = rect.width() / 3;
        int height = rect.height() / 3;
        int x1 = rect.left + width;
        int x2 = x1 + width;
        int y1 = rect.top + height;
        int y2 = y1 + height;


        // Grey lines are drawn first so the white lines paint over the space between them.
        canvas.drawLine(x1-1, rect.top, x1-1, rect.bottom, shadowPaint);
        canvas.drawLine(x1+1, rect.top, x1+1, rect.bottom, shadowPaint);
        canvas.drawLine(x2-1, rect.top, x2-1, rect.bottom, shadowPaint);
        canvas.drawLine(x2+1, rect.top, x2+1, rect.bottom, shadowPaint);
        canvas.drawLine(rect.left, y1-1, rect.right, y1-1, shadowPaint);
        canvas.drawLine(rect.left, y1+1, rect.right, y1+1, shadowPaint);
        canvas.drawLine(rect.left, y2-1, rect.right, y2-1, shadowPaint);
        canvas.drawLine(rect.left, y2+1, rect.right, y2+1, shadowPaint);

        canvas.drawLine(x1, rect.top, x1, rect.bottom, linePaint);
        canvas.drawLine(x2, rect.top, x2, rect.bottom, linePaint);
        canvas.drawLine(rect.left, y1, rect.right, y1, linePaint);
        canvas.drawLine(rect.left, y2, rect.right, y2, linePaint);
    }

    /**
     * Opacity comes only from the animator, so alpha and color filters set from outside are
     * ignored.
     */
    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        alpha = 1.0f;
        invalidateSelf();
        // Cancel before start, so a fade already under way restarts from full instead of
        // continuing.
        animator.cancel();
        animator.start();
    }

    private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            // Each animation frame stores the new level and asks for a redraw, which is what makes
            // the fade visible.
            alpha = (float) valueAnimator.getAnimatedValue();
            invalidateSelf();
        }
    };
}
