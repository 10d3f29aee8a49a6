/*
 * Carries the dialog, activity, price and puzzle-name resource from checkOtherPuzzles to the point
 * where the puzzle list arrives. It then moves the dialog update onto the UI thread through
 * ShowDialogTask, because updateContent changes views. Failures while posting are logged and
 * reported to the outer callback as false.
 */
package app.dialogs;

import android.app.Activity;

import java.util.ArrayList;

import app.data.StoreItem;
import app.util.AppUtility;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

class PuzzleLoadCallback implements ValueCallback {
	final CoinPurchaseDialog owner;
	final Activity activity;
	final int coins;
	final int nameResId;
	final ValueCallback callback;

	PuzzleLoadCallback(final CoinPurchaseDialog owner, Activity activity, int coins, int nameResId,
			final ValueCallback callback) {
		this.owner = owner;
		this.activity = activity;
		this.coins = coins;
		this.nameResId = nameResId;
		this.callback = callback;
	}

	@Override
	public void onValue(final Object result) {
		try {
			if (result != null && result instanceof ArrayList) {
				try {
					@SuppressWarnings("unchecked")
					final ArrayList<StoreItem> otherPuzzles = (ArrayList<StoreItem>) result;
					// runOnUiThread runs the task at once when already on the UI thread, and
					// otherwise queues it.
					activity.runOnUiThread(new ShowDialogTask(PuzzleLoadCallback.this, otherPuzzles));
				} catch (Exception e) {
					AppUtility.logException(e);
					if (callback != null) {
						callback.onValue(false);
					}
				}

			}
		} catch (Exception e) {
			AppUtility.logException(e);
			if (callback != null) {
				callback.onValue(false);
			}
		}

	}

}
