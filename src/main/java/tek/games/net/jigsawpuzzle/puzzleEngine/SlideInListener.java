/*
 * Listens to the menu slide-in animation. The start plays the dialog-open sound. The end passes
 * true to the optional callback and then posts a SlideInFollowUpTask after 500 ms, with the
 * bonus-content flag given at construction.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.view.animation.Animation;

import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

class SlideInListener implements Animation.AnimationListener {
    final PuzzleCompletionFullScreenView view;
    final ValueCallback onEnd;
    final boolean animateContent;

    SlideInListener(PuzzleCompletionFullScreenView view, ValueCallback onEnd, boolean animateContent) {
        this.view = view;
        this.onEnd = onEnd;
        this.animateContent = animateContent;
    }

    @Override
	public void onAnimationEnd(Animation animation) {
        if (onEnd!=null){
            onEnd.onValue(true);
        }

        // Posted after the callback, so the host has already handled the slide-in end.
        view.handler.postDelayed(new SlideInFollowUpTask(this),500);
	}

	@Override
	public void onAnimationStart(Animation animation) {
        view.trackEvent(25,"dialog_open");
	}
	@Override
	public void onAnimationRepeat(Animation animation) {

	}
}
