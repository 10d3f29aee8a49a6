/*
 * Posted for each spinner step, it copies a label the caller has already formatted onto the view's
 * collect-plus-video button.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import app.util.AppUtility;

/**
 * Shows the amount the spinner currently points at on the collect-plus-video button.
 */
class SpinnerTextTask implements Runnable {
    final BonusSpinnerListener listener;
    final String buttonText;

    SpinnerTextTask(BonusSpinnerListener listener, String buttonText) {
        this.listener = listener;
        this.buttonText = buttonText;
    }

    @Override
    public void run() {
        // It is skipped while the button is null; other exceptions are logged, not thrown.
        try {
            if (listener.view.collectPlusPlayVideoButton != null) {
                listener.view.collectPlusPlayVideoButton.setText(buttonText);
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }
}
