package app.animation;

import android.view.animation.Interpolator;

/**
 * Ease-in-out curve (cubic): starts slowly, speeds up through the middle and slows down again
 * before the end, e.g. for coins flying to their counter.
 */
public class EaseInterpolator implements Interpolator {

    public EaseInterpolator() {
    }

    @Override
    public float getInterpolation(float input) {
        if (input < 0.5f) {
            return 4f * input * input * input;
        }
        float t = -2f * input + 2f;
        return 1f - t * t * t / 2f;
    }
}
