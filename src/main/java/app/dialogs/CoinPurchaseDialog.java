/*
 * Shows a centered dialog for spending coins on a puzzle, and switches its text and buttons by
 * whether the stored coin balance covers the price. show inflates the layout and, once inflation
 * finishes, binds the views and hands the dialog to ConfirmCallback. checkOtherPuzzles, called on
 * that dialog, may load alternative puzzles and passes the result through PuzzleLoadCallback and
 * ShowDialogTask to updateContent on the UI thread. Each button press logs an analytics event and
 * reports to the single DialogListener, which is also told when the dialog is dismissed or
 * cancelled.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.ArrayList;

import app.data.PuzzleListDatabase;
import app.data.StoreItem;
import app.util.AppUtility;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

public class CoinPurchaseDialog extends SlideDownDialog {
	private LabelView titleView;
	private ImageView titleIcon;
	private LabelView questionView;
	private CompositeButton confirmButton;
	private CompositeButton refuseButton;
	private CompositeButton moreCoinsButton;
	private CompositeButton otherPuzzlesButton;
	private CompositeButton closeButton;
	/**
	 * Receives each user action and the dismiss notice; it may be null, in which case the handlers
	 * only log.
	 */
	private DialogListener listener;

	private CoinPurchaseDialog(Context context, final DialogListener listener) {
		super(context, 100L, true, true, false, true);
		this.listener = listener;

	}

	/**
	 * initViews runs only inside the inflate callback, because the views exist only after
	 * inflation, and only when confirmCallback is non-null; updateContent relies on the fields it
	 * sets.
	 */
	public static void show(final Context context, final DialogListener listener,
			final ConfirmCallback confirmCallback) {
		final CoinPurchaseDialog dialog = new CoinPurchaseDialog(context, listener);
		dialog.inflateContent(R.layout.dialog_puzzle_purchase_confirmation, new ValueCallback() {
			@Override
			public void onValue(final Object result) {
				if (confirmCallback != null) {
					dialog.initViews();
					
					confirmCallback.onAccepted(dialog);
				}
			}
		});
	}

	private void initViews() {
		// center the dialog and set its width
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.gravity = Gravity.CENTER;
		// getDimension returns pixels as a float, which is cast down to int for the window width.
		params.width = (int) getContext().getResources().getDimension(R.dimen.default_dialog_width_dp);
		getWindow().setAttributes(params);
		titleView = (LabelView) findViewById(R.id.txtDialogTitle);
		titleIcon = (ImageView) findViewById(R.id.imgDialogTitle);
		questionView = (LabelView) findViewById(R.id.txtDialogQuestion);
		confirmButton = (CompositeButton) findViewById(R.id.btnConfirmPurchase);
		refuseButton = (CompositeButton) findViewById(R.id.btnRefusePurchase);
		moreCoinsButton = (CompositeButton) findViewById(R.id.btnGetMoreCoins);
		otherPuzzlesButton = (CompositeButton) findViewById(R.id.btnPlayOtherPuzzles);
		closeButton = (CompositeButton) findViewById(R.id.btnClose);

		// Close and refuse log the same "user_refused" action and call onRefused; neither handler
		// dismisses the dialog itself.
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("action", "user_refused");
				AppUtility.logAnalyticsEvent(getContext(), "coin_purchase", bundle);

				if (listener != null) {
					listener.onRefused();
				}
			}
		});
		refuseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("action", "user_refused");
				AppUtility.logAnalyticsEvent(getContext(), "coin_purchase", bundle);
				if (listener != null) {
					listener.onRefused();
				}
			}
		});
		// Reports onNotEnoughCoins without a coin count. This handler is bound once, while the
		// confirm and other-puzzles handlers are rebound in updateContent.
		moreCoinsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("action", "not_enough_coins");
				AppUtility.logAnalyticsEvent(getContext(), "coin_purchase", bundle);
				if (listener != null) {
					listener.onNotEnoughCoins();
				}
			}
		});
	}

	/**
	 * The loaded puzzles reach callback only when loading is allowed, the device is not low on
	 * memory, the balance is short of coinCount, and more than allowedFreePuzzlesCount puzzles
	 * come back. When the load is skipped, returns too few, or throws, an empty list is passed
	 * instead. Example with allowedFreePuzzlesCount 3: four loaded puzzles are forwarded, while
	 * three give an empty list.
	 */
	private void fetchOtherPuzzles(boolean allowLoad, final int coinCount, final int allowedFreePuzzlesCount, int limit,
			final ValueCallback callback) {
		try {
			if (allowLoad && (!AppUtility.isLowMemoryDevice()) && (!hasEnoughCoins(coinCount))) {

				// Loading only matters when coins are short, since updateContent ignores the list
				// when the balance is enough.
				PuzzleListDatabase.initInstance(getContext()).loadPuzzlesAsync(
						"OTHER_PUZZLES_UUID", limit, new ValueCallback() {

							@Override
							public void onValue(Object result) {
								if (result != null && result instanceof ArrayList) {
									try {
										@SuppressWarnings("unchecked")
										ArrayList<StoreItem> otherPuzzles = (ArrayList<StoreItem>) result;

										if (otherPuzzles.size() > allowedFreePuzzlesCount) {
											if (callback != null) {
												callback.onValue(otherPuzzles);
											}
										} else if (callback != null) {
											callback.onValue(new ArrayList<StoreItem>());
										}

									} catch (Exception e) {
										AppUtility.logException(e);
										if (callback != null) {
											callback.onValue(new ArrayList<StoreItem>());
										}
									}

								}
							}

						});
			} else if (callback != null) {
				callback.onValue(new ArrayList<StoreItem>());
			}
		} catch (Exception e) {
			AppUtility.logException(e);
			if (callback != null) {
				callback.onValue(new ArrayList<StoreItem>());
			}
		}
	}

	/**
	 * Returns false when no database instance exists yet, so the dialog then shows a
	 * not-enough-coins layout. Example: a price of 50 with a balance of 40 gives false, and with a
	 * balance of 50 gives true.
	 */
	private boolean hasEnoughCoins(final int coinCount) {
		return PuzzleListDatabase.hasInstance()
				&& (coinCount <= PuzzleListDatabase.getInstance().getCoinCount());
	}

	/**
	 * Picks one of three layouts. With enough coins it shows confirm and refuse; with too few
	 * coins and alternatives, more-coins and other-puzzles; with too few and none, more-coins and
	 * refuse. It touches views, so it must run on the UI thread after initViews.
	 */
	final void updateContent(final ArrayList<StoreItem> otherPuzzles, final int coinCount, final int puzzleNameResId) {
		String dialogText = null;
		if (hasEnoughCoins(coinCount)) {
			dialogText = getContext().getResources().getString(R.string.would_you_spend_some_of_your_coins);
			titleIcon.setImageResource(R.drawable.ic_help_outline_white_48dp);
			titleView.setText(R.string.please_confirm);
			moreCoinsButton.setVisibility(View.GONE);
			confirmButton.setVisibility(View.VISIBLE);
			otherPuzzlesButton.setVisibility(View.GONE);
			refuseButton.setVisibility(View.VISIBLE);
			super.setPanelMinHeight(DialogSize.MEDIUM);
		} else {
			if (otherPuzzles.size() > 0) {
				dialogText = getContext().getResources().getString(
						R.string.would_you_like_to_get_more_coins_or_play_others);
				titleIcon.setImageResource(R.drawable.ic_priority_high_white_48dp);
				titleView.setText(R.string.not_enough_coins);
				moreCoinsButton.setVisibility(View.VISIBLE);
				otherPuzzlesButton.setVisibility(View.VISIBLE);
				confirmButton.setVisibility(View.GONE);
				refuseButton.setVisibility(View.GONE);
				super.setPanelMinHeight(DialogSize.LARGE);
			} else {
				dialogText = getContext().getResources().getString(R.string.would_you_like_to_get_more_coins);
				titleIcon.setImageResource(R.drawable.ic_priority_high_white_48dp);
				titleView.setText(R.string.not_enough_coins);
				moreCoinsButton.setVisibility(View.VISIBLE);
				confirmButton.setVisibility(View.GONE);
				otherPuzzlesButton.setVisibility(View.GONE);
				refuseButton.setVisibility(View.VISIBLE);
				super.setPanelMinHeight(DialogSize.LARGE);
			}

			trackEvent(75L, "not_enough_coins_available");
		}

		// XX is wrapped in a font tag before it is replaced, so the count itself is colored:
		// "Spend XX coins" with 50 becomes "Spend <font color=#fad100>50</font> coins". Newlines
		// become <br /> because the text is rendered as HTML, where plain newlines collapse.
		dialogText = dialogText.replace("XX", "<font color=#fad100>XX</font>");
		dialogText = dialogText.replace("\n", "<br />");
		dialogText = dialogText.replace("XX", String.valueOf(coinCount));
		// YY becomes the localized puzzle name from the given string resource.
		dialogText = dialogText.replace("YY", getContext().getResources().getString(puzzleNameResId));

		questionView.setText(AppUtility.fromHtml(dialogText));
		// Both listeners are replaced on each call, so they capture this call's coinCount and
		// list.
		confirmButton.setOnClickListener(null);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putInt("count", coinCount);
				bundle.putString("action", "confirm_purchase");
				AppUtility.logAnalyticsEvent(getContext(), "coin_purchase", bundle);
				// proceed with purchase here:
				if (listener != null) {
					// No single puzzle is chosen here, so otherPuzzle is always null from this
					// dialog.
					listener.onConfirmed(null, coinCount);
				}

			}
		});

		otherPuzzlesButton.setOnClickListener(null);
		otherPuzzlesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putInt("count", coinCount);
				bundle.putInt("other_puzzles", otherPuzzles.size());
				AppUtility.logAnalyticsEvent(getContext(), "try_other_puzzles", bundle);
				if (listener != null) {
					listener.onOtherPuzzles(otherPuzzles);
				}
			}
		});
	}

	/**
	 * The limits are fixed: at most 25 puzzles are requested, and more than 3 must load before
	 * alternatives are offered. callback finally receives TRUE once the content is updated, or
	 * FALSE on failure.
	 */
	public void checkOtherPuzzles(final Activity activity, final int coinCount, final int puzzleNameResId,
			boolean allowLoad, final ValueCallback callback) {

		fetchOtherPuzzles(allowLoad, coinCount, 3, 25, new PuzzleLoadCallback(this, activity, coinCount,
				puzzleNameResId, callback));

	}

	/**
	 * Cancel goes through super.dismiss, not super.cancel, so the listener gets onDismissed for
	 * cancel just as for dismiss.
	 */
	@Override
	public void cancel() {
		super.dismiss();

		if (this.listener != null) {
			this.listener.onDismissed();
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();

		if (this.listener != null) {
			this.listener.onDismissed();
		}
	}

	/**
	 * The click-driven methods run on the UI thread; onDismissed follows both dismiss and cancel.
	 */
	public static interface DialogListener {

		public void onDismissed();

		public void onConfirmed(final StoreItem otherPuzzle, final int coinCount);

		public void onOtherPuzzles(final ArrayList<StoreItem> otherPuzzles);

		public void onRefused();

		public void onNotEnoughCoins();

	}

	/**
	 * onAccepted gets the dialog after its layout is inflated and its views are bound, ready for
	 * checkOtherPuzzles.
	 */
	public static interface ConfirmCallback {

		void onAccepted(CoinPurchaseDialog dialog);

	}

}
