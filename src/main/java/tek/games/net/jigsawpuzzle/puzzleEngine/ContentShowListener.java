/*
 * Drives the staged reveal that follows the completion entry animation. When the animation starts,
 * the content listener is told the content opened. When it ends, delayed steps are posted on the
 * view's handler: coin task at 30 ms, coin flare burst plus optional sun-ray background at 85 ms,
 * star task at 185 ms, content-shown task at 250 ms and booster task at 500 ms. The coin steps
 * only run for a positive coin count, the star step only for a positive star count, and the
 * booster step only when a booster was active.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.animation.Animator;

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import tek.games.net.jigsawpuzzle.R;

class ContentShowListener implements Animator.AnimatorListener {
    final PuzzleCompletionFullScreenView view;
    final int coins, stars;
    final boolean boosterActive;

    final boolean showBonusIntro;

    ContentShowListener(PuzzleCompletionFullScreenView view, int coins, int stars, boolean boosterActive, boolean showBonusIntro) {
        this.view = view;
        this.coins = coins;
        this.stars = stars;
        this.boosterActive = boosterActive;
        this.showBonusIntro = showBonusIntro;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (coins >0){
            view.handler.postDelayed(new CoinRewardTask(this),30);

            view.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The burst's particle count and length grow with the coin count; see
                    // playFlareBurst.
                    view.playFlareBurst(view.coinRewardHolder,coins, R.drawable.ic_puzzle_gold_coin_new_48dp);

                    // The animated ray drawable becomes the content background; hideContent later
                    // sets the background to null.
                    if (view.isSunRayAnimationAllowed()){
                        AnimatedVectorDrawableCompat drawable = AnimatedVectorDrawableCompat.create(view.getContext(), R.drawable.ic_circle_ray_svg_anim);
                        view.contentHolder.setBackground(drawable);
                        drawable.start();
                    }
                }
            },85);
        }
        if (stars>0){
            view.handler.postDelayed(new StarRewardTask(this),185);
        }

        if (boosterActive){
            view.handler.postDelayed(new BoosterRewardTask(this),500);
        }

        // Always posted, even with no coins, stars or booster.
        view.handler.postDelayed(new ContentShownTask(this),250);
    }

    @Override
    public void onAnimationStart(Animator animation) {
        if (view.contentListener != null) {
            view.contentListener.onContentOpen();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
