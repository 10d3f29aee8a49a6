/*
 * Wraps another adapter and gives each item view two animators that scale it from the given factor
 * up to full size, on both axes at once.
 */
package app.puzzle.list;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ScaleInAnimationAdapter extends AnimationAdapter {
    private final float scaleFrom;

    public ScaleInAnimationAdapter(RecyclerView.Adapter wrapped, float from) {
        super(wrapped);
        scaleFrom = from;
    }

    @Override protected Animator[] createAnimators(View view) {
        // For example, PromoViewHolder passes 0.96, so items grow from 96% to 100% of their size.
        return new ObjectAnimator[] {
                ObjectAnimator.ofFloat(view, "scaleX", scaleFrom, 1f),
                ObjectAnimator.ofFloat(view, "scaleY", scaleFrom, 1f)
        };
    }
}
