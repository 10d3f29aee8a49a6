/*
 * Builds a centred yes/no prompt with an optional title, image, question text and a checkbox for
 * reward notifications, and reports the answer to a NotificationListener. Instances come only from
 * show2. show2 inflates the layout through the superclass and, once inflateContent calls back,
 * looks up the views and hands the dialog to the ResultCallback. The caller then configures it:
 * resetDialog hides every part, and the show and set methods turn on only the parts that are
 * needed.
 */
package app.dialogs;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatCheckBox;

import app.util.AppUtility;
import app.util.SettingManager;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

public class NotificationConfirmationDialog extends SlideDownDialog{

	/**
	 * Private, so show2 is the only way to obtain a dialog; this superclass constructor takes no
	 * layout, which inflateContent supplies later.
	 */
	private NotificationConfirmationDialog(Context context, boolean showFullScreen){
		super(context, 100L, showFullScreen, true, false,  true);	
	}
	
	/**
	 * Views are looked up only inside the inflation callback, and only when callback is non-null;
	 * with a null callback the view fields stay null and nobody receives the dialog.
	 */
	public static void show2(final Context context, boolean showFullScreen, final ResultCallback callback){
		
		final NotificationConfirmationDialog dialog = new NotificationConfirmationDialog(context, showFullScreen);
		dialog.inflateContent(R.layout.dialog_notification_confirmation,
			new ValueCallback() {				
				@Override
				public void onValue(Object value) {
					if (callback != null){
						dialog.setUpViews();
						callback.onResult(dialog);						
					}
				}
			});
	}
	
	private LabelView titleView;
	private ImageView titleImage;
	private LabelView questionView;
	private CompositeButton positiveButton;
	private CompositeButton negativeButton;
	private AppCompatCheckBox rewardCheckBox;
	private LabelView rewardLabel;

	/**
	 * Cleared by resetDialog, so setListener must be called after any reset.
	 */
	private NotificationListener responseListener;	
	
	private void setUpViews(){
	
		WindowManager.LayoutParams wlp = getWindow().getAttributes();
		wlp.gravity = Gravity.CENTER;						
		int width = (int)getContext().getResources().getDimension(R.dimen.default_dialog_width_dp);
		wlp.width = width;
				
		getWindow().setAttributes(wlp);
				
		titleView = (LabelView)findViewById(R.id.txtDialogTitle);
		titleImage = (ImageView)findViewById(R.id.imgDialogTitle);

		questionView = (LabelView)findViewById(R.id.txtDialogQuestion);
		positiveButton = (CompositeButton)findViewById(R.id.btnPositiveResponse);
		negativeButton = (CompositeButton)findViewById(R.id.btnNegativeResponse);

		rewardCheckBox = (AppCompatCheckBox)findViewById(R.id.chkAllowRewardNotifications);
		rewardLabel = (LabelView)findViewById(R.id.txtAllowRewardNotifications);
		// Tapping the label flips the checkbox, so the text acts as part of the box.
		rewardLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (rewardCheckBox != null){
					rewardCheckBox.setChecked(!rewardCheckBox.isChecked());
				}
			}
		});

		// Neither button dismisses the dialog. The listener gets "Positive" or "Negative" plus the
		// checkbox state, which is false when there is no checkbox, and decides what happens next.
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (responseListener != null){
					responseListener.onResponse("Positive",
							rewardCheckBox != null ? rewardCheckBox.isChecked(): false);
				}
			}
		});

		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (responseListener != null){
					responseListener.onResponse("Negative",
							rewardCheckBox != null ? rewardCheckBox.isChecked(): false);
				}
			}
		});

		super.setPanelMinHeight(DialogSize.LARGE);
	}
			
	public void hidePositiveButton(){
		if (positiveButton != null){
			positiveButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Hides every part and drops the listener, leaving a blank dialog for the show and set methods
	 * to fill in.
	 */
	public void resetDialog(){		
		if (titleView != null){
			titleView.setVisibility(View.GONE);
		}
		
		if (titleImage != null){
			titleImage.setVisibility(View.GONE);
		}
		if (questionView != null){
			questionView.setVisibility(View.GONE);
		}
		
		if (positiveButton != null){
			positiveButton.setVisibility(View.GONE);
		}
		
		if (negativeButton != null){
			negativeButton.setVisibility(View.GONE);
		}

		if (rewardCheckBox != null){
			rewardCheckBox.setVisibility(View.GONE);
		}

		if (rewardLabel != null){
			rewardLabel.setVisibility(View.GONE);
		}

		responseListener = null;
		
		
	}

	/**
	 * Treats the text as HTML through AppUtility.fromHtml; null or empty text leaves the question
	 * as it is. Like showQuestion and showTitle, it needs setUpViews to have run first.
	 */
	public void showLocalizedQuestion(String localizedQuestion) {
		if (localizedQuestion != null && localizedQuestion.length() > 0){
			this.questionView.setVisibility(View.VISIBLE);
			Spanned resultSpannable = AppUtility.fromHtml(localizedQuestion);
			this.questionView.setText(resultSpannable);
		}
	}
	
	public void showQuestion(String question) {
		if (question != null && question.length() > 0){
			this.questionView.setVisibility(View.VISIBLE);
			this.questionView.setText(question);
		}		
	}


	public void showTitle(String title) {
		if (title != null && title.length() > 0){
			this.titleView.setVisibility(View.VISIBLE);
			this.titleView.setText(title);
		}
	}
	
	/**
	 * A negative resource id, such as -1, means no image, and the image view keeps its current
	 * visibility.
	 */
	public void showImage(int imageRes) {
		if (imageRes > -1){
			this.titleImage.setVisibility(View.VISIBLE);
			this.titleImage.setImageResource(imageRes);
		}
	}
	
	/**
	 * Either argument may be -1 to keep that part unchanged; the button's visibility is not
	 * touched.
	 */
	public void setNegativeButton(int labelRes, int imageRes) {
		if (this.negativeButton != null){
			if (labelRes > -1){
				this.negativeButton.setText(labelRes);
			}
			if (imageRes > -1){
				this.negativeButton.setImageResourceAnimated(imageRes, false);
			}
		}
	}
	public void setPositiveButton(int labelRes, int imageRes) {
		if (this.positiveButton != null){
			if (labelRes > -1){
				this.positiveButton.setText(labelRes);
			}
			if (imageRes > -1){
				this.positiveButton.setImageResourceAnimated(imageRes, false);
			}
		}
	}
    public void setListener(NotificationListener listener) {
        this.responseListener = listener;
    }

	/**
	 * Starts the checkbox from the allowLocalNotifications setting, default true; the new choice
	 * is only passed to onResponse and is not stored here.
	 */
	public void showRewardOption(){
		if (rewardCheckBox != null){
			rewardCheckBox.setChecked(SettingManager.getInstance(getContext()).getBoolean("allowLocalNotifications", true));
			rewardCheckBox.setVisibility(View.VISIBLE);
		}
		if (rewardLabel != null){
			rewardLabel.setVisibility(View.VISIBLE);
		}

	}

	public void showNegativeButton() {
		if (negativeButton != null){
			negativeButton.setVisibility(View.VISIBLE);
		}
	}
	public void showPositiveButton() {
		if (positiveButton != null){
			positiveButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts the title animation only if the image's drawable is an AnimationDrawable that is not
	 * already running, then starts the positive button's animation. Nothing happens before
	 * setUpViews, because titleImage is still null.
	 */
	public void startImageAnimation(){
		if (this.titleImage != null){
			if (this.titleImage.getDrawable() instanceof AnimationDrawable){
				AnimationDrawable titleAnim = (AnimationDrawable)this.titleImage.getDrawable();
				if (!titleAnim.isRunning()){
					titleAnim.start();
				}
			}
			if (this.positiveButton != null){
				this.positiveButton.startImageAnimation();
			}
		}
	}

	public void stopImageAnimation(){
		if (this.titleImage != null){
			if (this.titleImage.getDrawable() instanceof AnimationDrawable){
				AnimationDrawable titleAnim = (AnimationDrawable)this.titleImage.getDrawable();
				if (titleAnim.isRunning()){
					titleAnim.stop();
				}
			}
			if (this.positiveButton != null){
				this.positiveButton.stopImageAnimation();
			}
		}
	}




	
	/**
	 * Goes to the superclass dismiss so that onDismissed fires once, not a second time through
	 * this class's dismiss.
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

	public interface ResultCallback{
		void onResult(NotificationConfirmationDialog dialog);
	}

	public interface NotificationListener{
		void onResponse(String response, boolean allowReward);
		void onDismissed();
	}
	
	
}
