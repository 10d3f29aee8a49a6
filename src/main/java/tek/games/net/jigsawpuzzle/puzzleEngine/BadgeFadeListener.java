/*
 * Drives the highlight flash on a tutorial panel's info view. PuzzleTutorialView starts a short
 * fade on that view with this listener. When the fade starts, the view's background becomes the
 * floating_frame_badge_recommended drawable. When it ends, a second 250 ms fade from full to half
 * opacity starts with a BackgroundRestoreListener that restores originalBackground, and the
 * tutorial advances at once through goToNextStep.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import app.util.AppUtility;

import tek.games.net.jigsawpuzzle.R;

class BadgeFadeListener implements Animation.AnimationListener
{
    final PuzzleTutorialView tutorialView;
    final View target;
    final Drawable originalBackground;
    /**
     * Passed to goToNextStep; true there skips the click sound.
     */
    final boolean autoAdvance;
    /**
     * Passed to goToNextStep; if advancing passes the last step, it decides whether the overlay
     * slides out or vanishes at once.
     */
    final boolean animateOut;

    BadgeFadeListener(PuzzleTutorialView tutorialView, View theView, Drawable originalDrawable, boolean animationTrigger, boolean isFakeAction) {
        this.tutorialView = tutorialView;
        this.target = theView;
        this.originalBackground = originalDrawable;
        this.autoAdvance = animationTrigger;
        this.animateOut = isFakeAction;
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        try
        {
            if (target != null)
            {
                Animation completeAnimation = new AlphaAnimation(1.0f, 0.5f);
                completeAnimation.setDuration(250);
                target.startAnimation(completeAnimation);

                completeAnimation.setAnimationListener( new BackgroundRestoreListener(BadgeFadeListener.this) );
            }

            tutorialView.goToNextStep(autoAdvance, animateOut);
        }
        catch( Exception e)
        {
            AppUtility.logException(e);
            // A failure still advances the tutorial, but with no click sound and no slide-out.
            tutorialView.goToNextStep(true, false);
        }
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
        if( target != null)
            target.setBackgroundResource(R.drawable.floating_frame_badge_recommended);
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {

    }
}
