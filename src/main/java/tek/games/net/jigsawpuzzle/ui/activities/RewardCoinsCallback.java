/*
 * Callback passed to showBonusRewards; it ignores its value and, when the owning runnable's
 * showHint is set, requests the notification permission hint with a 3000 ms delay.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import app.util.NotificationScheduler;

import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

final class RewardCoinsCallback implements ValueCallback {
    public void onValue(Object obj) {
        if (runnable.showHint) {
            NotificationScheduler.showNotificationPermissionHintIfNeeded(runnable.activity, 3000L);
        }
    }
    final RewardCoinsRunnable runnable;
    RewardCoinsCallback(RewardCoinsRunnable runnable) {
        this.runnable = runnable;
    }
}
