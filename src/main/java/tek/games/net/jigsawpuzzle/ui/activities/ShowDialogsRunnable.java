/*
 * A delayed task that makes the consent callback's activity try its startup dialogs with that
 * callback's saved bundle.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

final class ShowDialogsRunnable implements Runnable {
    public void run() {
        consent.activity.tryShowStartupDialogs(consent.bundle, 0);
    }

    final ConsentDoneCallback consent;
    ShowDialogsRunnable(ConsentDoneCallback consent) {
        this.consent = consent;
    }
}
