/*
 * Shows a centered confirmation dialog with an optional title, icon, question, footer text with a
 * checkbox, and positive and negative buttons. Callers configure it with showContent and the
 * setters. A button tap reports "Positive" or "Negative" to the ConfirmationListener, unless the
 * footer checkbox is visible, required and unchecked. In that case the footer panel is tinted as a
 * required field, an event is tracked and nothing is reported. The buttons never close the dialog
 * themselves; cancel and dismiss both close it and call onDismissed.
 */
package app.dialogs;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import ads.ConsentManager2;
import app.util.AppUtility;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class UserLoginConfirmationDialog extends SlideDownDialog {
    private LabelView titleLabel;
    private ImageView titleImage;
    private LabelView questionLabel;
    private LabelView footerLabel;
    private AppCompatCheckBox footerCheckBox;

    /**
     * The panel's background doubles as the required-field highlight; checking the box or calling
     * showContent resets it to transparent.
     */
    private LinearLayout footerPanel;

    private CompositeButton positiveButton;
    private CompositeButton negativeButton;

    /**
     * With a null listener, both buttons do nothing at all, not even the checkbox gate.
     */
    private ConfirmationListener listener;
    /**
     * showContent resets this to true, and only setFooter changes it.
     */
    private boolean requireFooterCheck = true;

    /**
     * onOptionSelected receives the literal "Positive" or "Negative"; onDismissed follows every
     * dismiss or cancel.
     */
    public interface ConfirmationListener {
        void onOptionSelected(String option);
        void onDismissed();
    }

    public UserLoginConfirmationDialog(Context context, boolean dismissOnRotate, ConfirmationListener listener) {
        super(context, R.layout.dialog_user_login_confirmation,
                100L, dismissOnRotate, true, false, true);

        this.listener = listener;

        setupViews();
    }

    private void setupViews() {
        // Set the gravity to restrict to center of screen
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = (int) getContext().getResources().getDimension(R.dimen.default_dialog_width_dp);
        getWindow().setAttributes(lp);

        titleLabel = findViewById(R.id.txtDialogTitle);
        titleImage = findViewById(R.id.imgDialogTitle);
        questionLabel = findViewById(R.id.txtDialogQuestion);
        footerLabel = findViewById(R.id.txtDialogQuestionFooter);

        positiveButton = findViewById(R.id.btnPositiveResponse);
        negativeButton = findViewById(R.id.btnNegativeResponse);

        footerCheckBox = findViewById(R.id.chkDialogQuestionFooter);
        footerPanel = findViewById(R.id.pnlDialogQuestionFooter);

        footerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checking the box clears the highlight; unchecking does not bring it back until
                // the next blocked tap.
                if(footerCheckBox.isChecked())
                    footerPanel.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorTransparent));
            }
        });
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    // The gate blocks only when all three conditions hold. For example, after
                    // setFooter(id, false, false) an unchecked box still lets the choice through.
                    if(footerCheckBox != null && footerCheckBox.getVisibility() == View.VISIBLE && requireFooterCheck && !footerCheckBox.isChecked()) {
                        footerPanel.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.required_field_background));
                        trackEvent(50L, "puzzle_package_download_failed");
                    }
                    else
                        listener.onOptionSelected("Positive");
                }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    // The negative button uses the same gate, so a required, visible footer must
                    // be checked even to decline.
                    if(footerCheckBox != null && footerCheckBox.getVisibility() == View.VISIBLE && requireFooterCheck && !footerCheckBox.isChecked()) {
                        footerPanel.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.required_field_background));
                        trackEvent(50L, "puzzle_package_download_failed");
                    }
                    else
                        listener.onOptionSelected("Negative");
                }
            }
        });

        super.setPanelMinHeight(DialogSize.LARGE);
    }

    public boolean isFooterChecked() {
        // A hidden footer checkbox (GONE or INVISIBLE) reports false whatever its checked state.
        if(footerCheckBox.getVisibility() == View.VISIBLE)
            return footerCheckBox.isChecked();

        return false;
    }

    /**
     * Accepts HTML; links are made tappable only when the text contains "<a". It changes neither
     * the checked state nor requireFooterCheck.
     */
    public void setFooterText(String text) {
        if(text != null && text.length() > 0) {
            footerLabel.setVisibility(View.VISIBLE);
            footerCheckBox.setVisibility(View.VISIBLE);
            footerLabel.setText(AppUtility.fromHtml(text));

            if(text.indexOf("<a") > -1) {
                footerLabel.setMovementMethod(LinkMovementMethod.getInstance());
                footerLabel.setLinkTextColor(footerLabel.getPrimaryColor());
            }
        }
        else{
            footerLabel.setVisibility(View.GONE);
            footerCheckBox.setVisibility(View.GONE);
        }
    }

    public void setFooter(int strResId, boolean checkResponse, boolean checkRequired) {
        // Any id above -1 counts as present, and -1 hides the footer. Hiding leaves
        // requireFooterCheck unchanged, but the hidden checkbox no longer blocks the buttons.
        if(strResId > -1) {
            footerLabel.setVisibility(View.VISIBLE);
            footerCheckBox.setVisibility(View.VISIBLE);
            footerLabel.setText(strResId);
            footerCheckBox.setChecked(checkResponse);
            requireFooterCheck = checkRequired;
        }
        else{
            footerLabel.setVisibility(View.GONE);
            footerCheckBox.setVisibility(View.GONE);
        }
    }

    public void setQuestionText(String text) {
        // Null or empty text leaves the label as it was; it does not hide it.
        if(text != null && text.length() > 0) {
            questionLabel.setVisibility(View.VISIBLE);
            questionLabel.setText(text);
        }
    }

    /**
     * A value of -1 omits that element. The method hides everything first, including the footer,
     * so setFooter or setFooterText must be called after it to show a footer. A button appears if
     * either its text or its icon is given.
     */
    public void showContent(int titleRes, int iconRes, int contentRes, int positiveRes, int positiveIconRes, int negativeRes, int negativeIconRes) {
        // Assume we require the footer check by default
        requireFooterCheck = true;

        titleLabel.setVisibility(View.GONE);
        titleImage.setVisibility(View.GONE);
        questionLabel.setVisibility(View.GONE);

        footerLabel.setVisibility(View.GONE);

        positiveButton.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);

        footerCheckBox.setVisibility(View.GONE);

        if(titleRes > -1) {
            titleLabel.setVisibility(View.VISIBLE);
            titleLabel.setText(titleRes);
        }
        if(iconRes > -1) {
            titleImage.setVisibility(View.VISIBLE);
            titleImage.setImageResource(iconRes);
        }
        if(contentRes > -1) {
            questionLabel.setVisibility(View.VISIBLE);
            questionLabel.setText(contentRes);
        }
        if(positiveRes > -1 || positiveIconRes > -1) {
            positiveButton.setVisibility(View.VISIBLE);
            if(positiveRes > -1)
                positiveButton.setText(positiveRes);
            if(positiveIconRes > -1)
                positiveButton.setImageResourceAnimated(positiveIconRes, false);
        }
        if(negativeRes > -1 || negativeIconRes > -1) {
            negativeButton.setVisibility(View.VISIBLE);
            if(negativeRes > -1)
                negativeButton.setText(negativeRes);
            if(negativeIconRes > -1)
                negativeButton.setImageResourceAnimated(negativeIconRes, false);
        }

        // Check the box unless the consent form limited the ads
        footerCheckBox.setChecked(!ConsentManager2.getOrCreate(getContext()).isLimitedAds(getContext()));

        // Clears any required-field tint left from an earlier blocked tap.
        footerPanel.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorTransparent));
    }

    public void setTitleText(String text) {
        // Like setQuestionText, empty text leaves the title untouched.
        if(text != null && text.length() > 0) {
            titleLabel.setVisibility(View.VISIBLE);
            titleLabel.setText(text);
        }
    }

    public void stylePositiveButton() {
        if(positiveButton != null) {
            // Nothing in this class restores the default style, so showContent does not undo this.
            positiveButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            positiveButton.setFrameDrawable(R.drawable.square_button_frame);
        }
    }

    // ABSTRACTED METHODS : Dialog
    @Override
    public void cancel() {
        // Calls super.dismiss rather than this.dismiss, so onDismissed fires once per cancel
        // instead of twice.
        super.dismiss();

        if(listener != null)
            listener.onDismissed();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if(listener != null)
            listener.onDismissed();
    }
}
