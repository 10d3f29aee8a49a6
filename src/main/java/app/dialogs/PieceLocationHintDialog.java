/*
 * Shows a centred prompt that cannot be cancelled by the user. It has positive and negative
 * buttons, a do-not-show-again checkbox and an optional line giving a number of hints left. Button
 * taps report "Positive" or "Negative" and the checkbox state to a HintListener, and closing
 * reports onDismissed.
 */
package app.dialogs;

import android.content.Context;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatCheckBox;

import app.util.AppUtility;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class PieceLocationHintDialog extends SlideDownDialog{

	private HintListener responseListener;

	private CompositeButton positiveButton;
	private CompositeButton negativeButton;
	private AppCompatCheckBox doNotShowAgainCheckBox;
	private LabelView doNotShowAgainLabel;
	private LabelView questionExtraLabel;

	public PieceLocationHintDialog(Context context, boolean animate, HintListener responseListener){
		super(context, R.layout.dialog_piece_location_hint, 100L, animate, true, false, false);
		// setCancelable(false) stops the back key and outside taps from cancelling, so the dialog
		// closes only when code calls dismiss.
		super.setCancelable(false);

		this.responseListener = responseListener;
		setUpViews();
	}

	private void setUpViews(){

		WindowManager.LayoutParams wlp = getWindow().getAttributes();
		wlp.gravity = Gravity.CENTER;
		int width = (int)getContext().getResources().getDimension(R.dimen.default_dialog_width_dp);
		wlp.width = width;
		getWindow().setAttributes(wlp);

		positiveButton = (CompositeButton)findViewById(R.id.btnPositiveResponse);
		negativeButton = (CompositeButton)findViewById(R.id.btnNegativeResponse);

		doNotShowAgainCheckBox = (AppCompatCheckBox)findViewById(R.id.chkDoNotShowAgain);
		doNotShowAgainLabel = (LabelView)findViewById(R.id.txtDoNotShowAgain);
		questionExtraLabel = (LabelView)findViewById(R.id.txtDialogQuestionExtra);
		// Stays hidden until showHintsLeft receives a positive count.
		questionExtraLabel.setVisibility(View.GONE);
		doNotShowAgainLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (doNotShowAgainCheckBox != null){
					doNotShowAgainCheckBox.setChecked(!doNotShowAgainCheckBox.isChecked());
				}
			}
		});

		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (responseListener != null){
					responseListener.onResponse("Positive",
							doNotShowAgainCheckBox != null ? doNotShowAgainCheckBox.isChecked(): false);
				}

			}
		});

		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (responseListener != null){
					responseListener.onResponse("Negative",
							doNotShowAgainCheckBox != null ? doNotShowAgainCheckBox.isChecked(): false);
				}
			}
		});

		super.setPanelMinHeight(DialogSize.LARGE);
	}

	/**
	 * Both replace calls change every XX: the first wraps it in a coloured font tag, and the
	 * second puts the count inside. If the string reads "You have XX hints" and hintsLeft is 3,
	 * the label shows "You have 3 hints" with the 3 coloured. A zero or negative count hides the
	 * line.
	 */
	public void showHintsLeft(int hintsLeft){
		if (hintsLeft > 0){
			String labelHtmlTxt = getContext().getResources().getString(R.string.you_have_xx_hints).replace("XX", "<font color=#fad100>XX</font>")
					.replace("XX",String.valueOf(hintsLeft));

			Spanned message = AppUtility.fromHtml(labelHtmlTxt);
			this.questionExtraLabel.setText(message);
			this.questionExtraLabel.setVisibility(View.VISIBLE);
		}else{
			this.questionExtraLabel.setVisibility(View.GONE);
		}
	}

	/**
	 * Calls the superclass dismiss so that onDismissed fires once.
	 */
	@Override
	public void cancel(){
		super.dismiss();
		if (this.responseListener != null)this.responseListener.onDismissed();
	}

	@Override
	public void dismiss(){
		super.dismiss();
		if (this.responseListener != null)this.responseListener.onDismissed();
	}

	public interface HintListener{

		/**
		 * The second argument carries the do-not-show-again checkbox state, and response is
		 * "Positive" or "Negative".
		 */
		void onResponse(String response, boolean allowReward);
		void onDismissed();
	}


}
