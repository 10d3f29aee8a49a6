package app.puzzle.list;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Each bound view fades in from transparent to fully opaque.
 */
public class AlphaInAnimationAdapter extends AnimationAdapter {

    public AlphaInAnimationAdapter(RecyclerView.Adapter wrapped) {
        super(wrapped);
    }

    @Override
    protected Animator[] createAnimators(View view) {
        return new ObjectAnimator[] {
                ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
        };
    }
}
