/*
 * Puts a view's saved background back once an animation ends, taking both the view and the
 * drawable from the owning BadgeFadeListener; if either is null the view is left alone.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.view.animation.Animation;

class BackgroundRestoreListener implements Animation.AnimationListener
{
    final BadgeFadeListener owner;

    BackgroundRestoreListener(BadgeFadeListener owner)
    {
        this.owner = owner;
    }



    @Override
    public void onAnimationStart(Animation animation)
    {

    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        if( owner.target != null && owner.originalBackground != null )
            owner.target.setBackground(owner.originalBackground);
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {

    }
}
