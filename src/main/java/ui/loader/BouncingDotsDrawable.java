/*
 * Draws three dots in a row whose sizes come from dotScales. onCreateAnimators sets up three
 * looping animators that write those scales and trigger a redraw, so the pulse moves across the
 * dots.
 */
package ui.loader;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

import com.wang.avi.Indicator;

public class BouncingDotsDrawable extends Indicator {
    private float[] dotScales = {1f, 1f, 1f};

    @Override
    public void draw(Canvas canvas, Paint paint) {
        // Three diameters plus two 4-pixel gaps fill the smaller side, since 6r + 8 = min; for
        // example, 60 gives r ≈ 8.67.
        float radius = (Math.min(getWidth(), getHeight()) - 8) / 6f;
        // the middle dot sits at the horizontal center
        float startX = getWidth() / 2 - (radius * 2 + 4);
        float centerY = getHeight() / 2;

        for (int i = 0; i < 3; i++) {
            canvas.save();
            float cx = startX + i * (radius * 2 + 4);
            // Translating to the dot center before scaling shrinks each dot around its own center;
            // save and restore keep the transforms from piling up.
            canvas.translate(cx, centerY);
            canvas.scale(dotScales[i], dotScales[i]);
            canvas.drawCircle(0, 0, radius, paint);
            canvas.restore();
        }
    }

    @Override
    public ArrayList<ValueAnimator> onCreateAnimators() {
        ArrayList<ValueAnimator> animators = new ArrayList<>();
        int[] delays = {120, 240, 360};
        for (int i = 0; i < 3; i++) {
            final int index = i;
            ValueAnimator anim = ValueAnimator.ofFloat(1f, 0.3f, 1f);
            anim.setDuration(750);
            anim.setRepeatCount(ValueAnimator.INFINITE);
            // The staggered delays set the wave order from left to right.
            anim.setStartDelay(delays[i]);
            addUpdateListener(anim, new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    dotScales[index] = (float) animation.getAnimatedValue();
                    postInvalidate();
                }
            });
            animators.add(anim);
        }
        return animators;
    }
}
