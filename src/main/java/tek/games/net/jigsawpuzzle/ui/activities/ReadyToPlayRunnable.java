/*
 * Runs once a user-built puzzle has been saved and switches the crop screen to its ready-to-play
 * state. It retitles the screen, hides the price tag and the pre-purchase buttons, and fades in
 * the post-purchase buttons over 400 ms. It also rewires the play-now button to reopen the dialog
 * and opens the configuration dialog straight away. It works directly on the activity's
 * package-private view fields.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import app.data.StoreItem;

import tek.games.net.jigsawpuzzle.R;

class ReadyToPlayRunnable implements Runnable {
    final CropImageActivity_ND activity;
    final StoreItem puzzle;

    ReadyToPlayRunnable(CropImageActivity_ND activity, StoreItem puzzle) {
        this.activity = activity;
        this.puzzle = puzzle;
    }

    @Override
    public void run() {
        activity.setTitleTextRes(R.string.ready_to_play);
        activity.setTitleIcon(R.drawable.ic_check_white_48dp);
        activity.categoryPriceHolder.setVisibility(View.GONE);
        activity.prePurchaseButtonHolder.setVisibility(View.GONE);

        activity.playNowButton.setOnClickListener(null);
        activity.playNowButton.setOnClickListener(new PlayNowClickListener(this));

        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(400);
        activity.postPurchaseButtonHolder.startAnimation(fadeIn);
        activity.postPurchaseButtonHolder.setVisibility(View.VISIBLE);

        activity.showPuzzleInDialog(puzzle);
    }
}
