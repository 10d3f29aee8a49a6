/*
 * Relays lucky-spinner events to the completion view. Start and stop are logged, and reward
 * changes and the stop rebuild the collect-plus label by putting the coin count in place of XX in
 * collect_plus_xx. All UI work is posted through the view's handler, and nothing is posted while
 * that handler or collectPlusPlayVideoButton is null. The coins and stars given at construction
 * are the base reward that this listener carries into the tasks it posts.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import app.util.AppUtility;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LuckySpinnerView;

class BonusSpinnerListener implements LuckySpinnerView.SpinnerEventListener {
    final PuzzleCompletionFullScreenView view;
    final int coins,stars;

    BonusSpinnerListener(PuzzleCompletionFullScreenView view, int coins, int stars) {
        this.view = view;
        this.coins = coins;
        this.stars = stars;
    }

    @Override
    public void onSpinEnd(int id, int rewardCoins) {

    }

    @Override
    public void onSpinStart(int id, int rewardCoins) {
        AppUtility.logInfo("BonusSpinner", "onLuckySpinnerStart -> degree: " +  id + " reward: " + rewardCoins);
    }

    @Override
    public void onSpinRepeat(int id, int rewardCoins) {

    }

    @Override
    public void onRewardChange(int id, final int rewardCoins) {
        if (view.handler!=null && view.collectPlusPlayVideoButton!=null){
            final String buttonText =  view.getResources().getString(R.string.collect_plus_xx).replace("XX", String.valueOf(rewardCoins));

            // Posting keeps the label update on the handler's looper, whatever thread the spinner
            // reports from.
            view.handler.post(new SpinnerTextTask(this,buttonText));
        }
    }

    @Override
    public void onSpinAnimationStart(int id, int rewardCoins) {

    }

    @Override
    public void onSpinStop(final int id, final int rewardCoins) {
        AppUtility.logInfo("BonusSpinner", "onLuckySpinnerStop -> degree: " +  id + " reward: " + rewardCoins);

        if (view.handler!=null && view.collectPlusPlayVideoButton != null){
            final String buttonText =  view.getResources().getString(R.string.collect_plus_xx).replace("XX", String.valueOf(rewardCoins));

            view.handler.post(new SpinnerStopTask(this,rewardCoins,buttonText));

            // The one-second delay lets SpinnerStopTask, posted just before, run before the reward
            // task that gets the same final reward.
            view.handler.postDelayed(new SpinnerRewardTask(this,rewardCoins),1000);
        }
    }

    @Override
    public void onSectorChange(int id, int rewardCoins) {

    }
}
