/*
 * Shows a centred confirmation with positive and negative buttons and a do-not-show-again
 * checkbox, and passes the answer and the checkbox state to a PanLockListener. Dismissing or
 * cancelling reports onDismissed instead.
 */
package app.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatCheckBox;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class PanLockDialog extends SlideDownDialog{

	private PanLockListener responseListener;	

	private CompositeButton positiveButton;
	private CompositeButton negativeButton;
	private AppCompatCheckBox doNotShowAgainCheckBox;
	private LabelView doNotShowAgainLabel;


	/**
	 * Views are looked up in the constructor, so the dialog is ready to show as soon as it is
	 * constructed.
	 */
	public PanLockDialog(Context context, boolean isAnimated, PanLockListener responseListener){

		super(context, R.layout.dialog_pan_lock_confirmation, 100L, isAnimated, true, false, false);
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
		// Tapping the label flips the checkbox as if the box itself had been tapped.
		doNotShowAgainLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (doNotShowAgainCheckBox != null){
					doNotShowAgainCheckBox.setChecked(!doNotShowAgainCheckBox.isChecked());
				}
			}
		});

		// The buttons only report the answer and leave closing to the listener; the flag is false
		// when the checkbox is missing.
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

	public interface PanLockListener{

		void onDismissed();
		/**
		 * response is "Positive" or "Negative", and doNotShowAgain is the checkbox state at the
		 * time of the tap.
		 */
		void onResponse(String response, boolean doNotShowAgain);
	}


}
