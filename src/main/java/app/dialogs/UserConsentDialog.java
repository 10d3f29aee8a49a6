/*
 * Shows a two-stage dialog that asks the user whether ads may be personalized and stores the
 * answer through ConsentManager2. Stage one offers personalized agree or decline; declining
 * switches the same labels to stage two, which offers non-personalized agree or a back button to
 * stage one. Either agree button hides the buttons, shows a loading indicator, and 50 ms later
 * stores the choice for the owner activity and dismisses the dialog. Back presses and outside
 * touches do not close it, and the dialog listens to its own width changes to pick a taller or
 * shorter minimum panel height.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.wang.avi.AVLoadingIndicatorView;

import ads.ConsentManager2;
import app.util.AppUtility;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class UserConsentDialog extends SlideDownDialog implements SlideDownDialog.WidthChangeListener {

    // FIELD CONSTANTS
    private final Handler handler = new Handler();

    // FIELDS
    private LabelView questionLabel;
    private LabelView footerLabel;

    /**
     * Stage-one buttons; showStageTwo hides them.
     */
    private CompositeButton personalizedDeclineButton;
    private CompositeButton personalizedAgreeButton;

    /**
     * Stage-two buttons; showStageOne hides them, and they start hidden because the constructor
     * shows stage one.
     */
    private CompositeButton nonPersonalizedBackButton;
    private CompositeButton nonPersonalizedAgreeButton;

    /**
     * Swapped in for buttonsHolder once a choice is submitted, so no button stays tappable while
     * consent is being stored.
     */
    private AVLoadingIndicatorView loadingIndicator;
    private LinearLayout buttonsHolder;

    public UserConsentDialog(Context context, boolean closeOnRotate) {
        super(context, R.layout.dialog_user_consent_collection,
                100L, closeOnRotate, true, false, true);

        // Registered before setupViews runs, which is why onWidthModeChanged checks questionLabel
        // for null.
        super.setSizeListener(this);
        // Both outside touches and back presses are ignored, so the shown code closes the dialog
        // only through the dismiss call after an agree button is pressed.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        setupViews();
    }

    private void setupViews() {
        // Set the gravity to restrict to center of screen
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        // getDimension returns pixels as a float; the cast drops the fraction, e.g. 300.6 becomes
        // 300.
        lp.width = (int) getContext().getResources().getDimension(R.dimen.default_dialog_width_dp);
        getWindow().setAttributes(lp);

        questionLabel = findViewById(R.id.txtDialogQuestion);
        footerLabel = findViewById(R.id.txtDialogQuestionFooter);

        personalizedDeclineButton = findViewById(R.id.btnPersonalizedAdsNotAgree);
        personalizedAgreeButton = findViewById(R.id.btnPersonalizedAdsAgree);

        nonPersonalizedBackButton = findViewById(R.id.btnNonPersonalizedAdsBack);
        nonPersonalizedAgreeButton = findViewById(R.id.btnNonPersonalizedAdsAgree);

        loadingIndicator = findViewById(R.id.loadingIndicator);
        buttonsHolder = findViewById(R.id.buttonsHolder);

        personalizedAgreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first tap disables both agree buttons, so a second tap on either one before
                // dismissal fails this check and submitConsent runs once.
                if(personalizedAgreeButton.isEnabled()) {
                    personalizedAgreeButton.setEnabled(false);
                    nonPersonalizedAgreeButton.setEnabled(false);
                    submitConsent(true);
                }
            }
        });
        nonPersonalizedAgreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(nonPersonalizedAgreeButton.isEnabled()) {
                    nonPersonalizedAgreeButton.setEnabled(false);
                    personalizedAgreeButton.setEnabled(false);
                    submitConsent(false);
                }
            }
        });
        personalizedDeclineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining stores nothing; it only logs the tap and moves to stage two, where the
                // user must still pick non-personalized ads or go back.
                trackEvent(25L, "button_click");
                showStageTwo(true);
            }
        });
        nonPersonalizedBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trackEvent(25L, "button_click");
                showStageOne(true);
            }
        });

        // The first stage appears without the fade. The height set next is the narrow-mode value
        // that onWidthModeChanged may later raise to XXLARGE.
        showStageOne(false);
        super.setPanelMinHeight(DialogSize.XLARGE);
    }

    /**
     * userContent is true for the personalized choice and false for the non-personalized one.
     */
    private void submitConsent(final boolean userContent) {
        try {
            buttonsHolder.setVisibility(View.GONE);
            loadingIndicator.smoothToShow();

            // The owner activity is read now and captured by the Runnable, which passes it to
            // ConsentManager2.
            final Activity activity = getOwnerActivity();

            // Store the consent after a short delay, then close the dialog
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ConsentManager2.getOrCreate(activity).setPersonalizedConsent(activity, userContent);
                    loadingIndicator.hide();

                    dismiss();
                }
            }, 50L);

        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * String resources mark links with brackets. '[' opens a privacy-page link, '{' opens a terms
     * link, and ']' closes either one. For example, "See [policy] and {terms]" becomes two anchors
     * around "policy" and "terms", and newlines become <br/> before fromHtml parses the text.
     */
    private void showStageOne(boolean animate) {
        try {
            String mainText = getContext().getResources().getString(R.string.user_consent_dialog_stage_one_question_alt)
                    .replace("\n", "<br/>")
                    .replace("]", "</a>")
                    .replace("[", "<a href=\"http://www.app-site.example/privacy.htm\">")
                    .replace("{", "<a href=\"http://www.app-site.example/terms.htm\">");
            String footerText = getContext().getResources().getString(R.string.user_consent_dialog_stage_one_footer)
                    .replace("\n", "<br/>")
                    .replace("]", "</a>")
                    .replace("[", "<a href=\"http://www.app-site.example/privacy.htm\">")
                    .replace("{", "<a href=\"http://www.app-site.example/terms.htm\">");

            questionLabel.setText(AppUtility.fromHtml(mainText));
            footerLabel.setText(AppUtility.fromHtml(footerText));

            nonPersonalizedBackButton.setVisibility(View.GONE);
            nonPersonalizedAgreeButton.setVisibility(View.GONE);

            personalizedDeclineButton.setVisibility(View.VISIBLE);
            personalizedAgreeButton.setVisibility(View.VISIBLE);

            // LinkMovementMethod makes the anchors from fromHtml respond to taps. The link colour
            // is set to the label's own primary colour.
            questionLabel.setMovementMethod(LinkMovementMethod.getInstance());
            questionLabel.setLinkTextColor(questionLabel.getPrimaryColor());

            footerLabel.setMovementMethod(LinkMovementMethod.getInstance());
            footerLabel.setLinkTextColor(footerLabel.getPrimaryColor());

            if(animate) {
                // A single 400 ms fade-in instance is shared by the labels and the two visible
                // buttons, so they fade in together.
                Animation a = new AlphaAnimation(0.0f, 1.0f);
                a.setDuration(400);

                questionLabel.startAnimation(a);
                footerLabel.startAnimation(a);
                personalizedAgreeButton.startAnimation(a);
                personalizedDeclineButton.startAnimation(a);
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * Mirrors showStageOne, using the stage-two strings and swapping which button pair is visible.
     */
    private void showStageTwo(boolean animate) {
        try {
            String mainText = getContext().getResources().getString(R.string.user_consent_dialog_stage_two_question)
                    .replace("\n", "<br/>")
                    .replace("]", "</a>")
                    .replace("[", "<a href=\"http://www.app-site.example/privacy.htm\">")
                    .replace("{", "<a href=\"http://www.app-site.example/terms.htm\">");
            String footerText = getContext().getResources().getString(R.string.user_consent_dialog_stage_two_footer)
                    .replace("\n", "<br/>")
                    .replace("]", "</a>")
                    .replace("[", "<a href=\"http://www.app-site.example/privacy.htm\">")
                    .replace("{", "<a href=\"http://www.app-site.example/terms.htm\">");

            questionLabel.setText(AppUtility.fromHtml(mainText));
            footerLabel.setText(AppUtility.fromHtml(footerText));

            nonPersonalizedBackButton.setVisibility(View.VISIBLE);
            nonPersonalizedAgreeButton.setVisibility(View.VISIBLE);

            personalizedDeclineButton.setVisibility(View.GONE);
            personalizedAgreeButton.setVisibility(View.GONE);

            questionLabel.setMovementMethod(LinkMovementMethod.getInstance());
            questionLabel.setLinkTextColor(questionLabel.getPrimaryColor());

            footerLabel.setMovementMethod(LinkMovementMethod.getInstance());
            footerLabel.setLinkTextColor(footerLabel.getPrimaryColor());

            if(animate) {
                Animation a = new AlphaAnimation(0.0f, 1.0f);
                a.setDuration(400);

                questionLabel.startAnimation(a);
                footerLabel.startAnimation(a);
                nonPersonalizedBackButton.startAnimation(a);
                nonPersonalizedAgreeButton.startAnimation(a);
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    // ABSTRACTED METHODS : Dialog
    @Override
    public void cancel() {
        // Routed to dismiss so that any cancel closes the dialog the same way.
        super.dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    // ABSTRACTED METHODS : WidthChangeListener
    @Override
    public void onWidthModeChanged(boolean wide, int mode) {
        // The mode argument is unused. Only wide or narrow matters, choosing XXLARGE or XLARGE.
        if(questionLabel != null) {
            if(wide)
                super.setPanelMinHeight(DialogSize.XXLARGE);
            else
                super.setPanelMinHeight(DialogSize.XLARGE);
        }
    }
}
