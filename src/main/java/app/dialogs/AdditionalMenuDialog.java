/*
 * Builds a menu dialog whose buttons each report a fixed integer id to a Listener. It also offers
 * an ads-consent link when consent is required, and a debug-only shortcut on the title. The
 * constructor inflates the default layout, registers itself for width-mode changes and binds the
 * views. Each width change swaps the layout and rebinds the views without resizing the window
 * again. Both cancel and dismiss close the dialog and then call onDismiss, so the listener hears
 * about either way of closing.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import ads.ConsentManager2;
import app.util.AppUtility;
import app.util.SettingManager;
import host.AlternateHostActivity;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.SampleActivity;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class AdditionalMenuDialog extends SlideDownDialog implements SlideDownDialog.WidthChangeListener {

    public interface Listener {
        public void onItemClick(CompositeButton item, int itemId);
        public void onDismiss();
    }

    private CompositeButton
        tutorialButton,
        appLanguageButton,
        musicAndSoundsButton,
        faqButton,
        privacyPolicyButton,
        supportButton,
        termsConditionsButton,
        closeButton,
        sortOptionButton;
    private LabelView
        appVersionLabel,
        personalizedAdsLabel,
        dialogTitleLabel;

    private Listener listener;

    public AdditionalMenuDialog(Context context, boolean fullscreen, Listener listener) {
        super(context, R.layout.dialog_additional_menu_items, 100L, fullscreen, true, false, true);
        super.setSizeListener(this);
        // Views are bound before the listener field is assigned; this works because each click
        // handler reads the field when clicked, not when bound.
        this.bindViews(true);

        this.listener = listener;
    }

    private void bindViews(boolean measureWindow) {

        // Only the constructor passes true, so the window width from resources is set once;
        // rebinding after a layout swap keeps the existing window size.
        if (measureWindow) {
            // Measure dialog width from resources for normal layout
            WindowManager.LayoutParams windowParams = getWindow().getAttributes();
            windowParams.gravity = Gravity.CENTER;
            windowParams.width = (int)(getContext().getResources().getDimension(R.dimen.additional_menu_dialog_width_dp));
            getWindow().setAttributes(windowParams);
        }

        tutorialButton = (CompositeButton)this.findViewById(R.id.btnTutorial);
        appLanguageButton = (CompositeButton)this.findViewById(R.id.btnAppLanguage);
        musicAndSoundsButton = (CompositeButton)this.findViewById(R.id.btnMusicAndSounds);
        faqButton = (CompositeButton)this.findViewById(R.id.btnFaq);
        privacyPolicyButton = (CompositeButton)this.findViewById(R.id.btnPrivacyPolicy);
        supportButton = (CompositeButton)this.findViewById(R.id.btnSupport);
        termsConditionsButton = (CompositeButton)this.findViewById(R.id.btnTermsConditions);
        closeButton = (CompositeButton)this.findViewById(R.id.btnClose);
        sortOptionButton = (CompositeButton)this.findViewById(R.id.btnSortOption);

        appVersionLabel = (LabelView)this.findViewById(R.id.txtAppVersion);
        personalizedAdsLabel = (LabelView)this.findViewById(R.id.txtPersonalizedAds);
        dialogTitleLabel = (LabelView)this.findViewById(R.id.txtDialogTitle);

        // Item ids are fixed per button and do not follow layout order; id 1 is not assigned to
        // any button here.
        bindButton(tutorialButton, 0);
        bindButton(appLanguageButton, 7);
        bindButton(musicAndSoundsButton, 8);
        bindButton(faqButton, 2);
        bindButton(privacyPolicyButton, 3);
        bindButton(supportButton, 4);
        bindButton(termsConditionsButton, 5);
        bindButton(closeButton, 6);
        bindButton(sortOptionButton, 9);

        // Whatever the layout declares, the sort option is always hidden and terms and conditions
        // always shown, on every rebind.
        sortOptionButton.setVisibility(View.GONE);
        termsConditionsButton.setVisibility(View.VISIBLE);

        // Tutorial and app language are mutually exclusive: hosting in AlternateHostActivity shows
        // the tutorial, any other owner (including none) shows the language picker.
        if (this.getOwnerActivity() instanceof AlternateHostActivity) {
            tutorialButton.setVisibility(View.VISIBLE);
            appLanguageButton.setVisibility(View.GONE);
        } else {
            tutorialButton.setVisibility(View.GONE);
            appLanguageButton.setVisibility(View.VISIBLE);
        }

        appVersionLabel.setText("Version: " + AppUtility.getVersionName(this.getContext()));
        personalizedAdsLabel.setVisibility(View.GONE);

        // The consent link stays hidden unless consent is required; when shown, its text is the
        // resource string wrapped in underline markup.
        boolean consentRequired = ConsentManager2.getOrCreate(getContext()).isConsentRequired(getContext());
        if (consentRequired) {
            String label = getContext().getResources().getString(R.string.ads_link_text);
            personalizedAdsLabel.setText(AppUtility.fromHtml("<u>" + label + "</u>"));
            personalizedAdsLabel.setVisibility(View.VISIBLE);
            personalizedAdsLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Activity activity = AdditionalMenuDialog.this.getOwnerActivity();
                    ConsentManager2.getOrCreate(getContext()).showConsentDialog(activity, AdditionalMenuDialog.this.isFullscreen());

                    // On debug devices, opening the consent dialog also resets stored reconsent
                    // and video settings, all written as strings.
                    if (AppUtility.isDebugDevice()) {
                        SettingManager.getInstance(getContext()).putValue("lastReconsentingDialogTime", "0");
                        SettingManager.getInstance(getContext()).putValue("reconsentingDialogHintCount", "0");
                        SettingManager.getInstance(getContext()).putValue("forceVideosOnAllDailyPuzzles", "false");
                        SettingManager.getInstance(getContext()).putValue("forceVideosOnOlderDailyPuzzles", "false");
                        SettingManager.getInstance(getContext()).putValue("allowReconsentingDialog", "true");
                    }
                }
            });
        }

        // The title click opens SampleActivity only on debug devices; otherwise the title has no
        // click handler.
        if (AppUtility.isDebugDevice()) {
            dialogTitleLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent sampleIntent = new Intent(getContext(), SampleActivity.class);
                    getContext().startActivity(sampleIntent);
                }
            });
        }
    }

    private void bindButton(CompositeButton button, int itemId) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null listener makes the click a no-op.
                if (listener != null) {
                    listener.onItemClick(button, itemId);
                }
            }
        });
    }

    @Override
    public void onWidthModeChanged(boolean wideMode, int width) {
        // A true wideMode loads the layout named narrow, false loads the default one; both then
        // rebind because the old view references belong to the replaced layout.
        if (wideMode) {
            super.setContentLayout(R.layout.dialog_additional_menu_items_narrow);
            bindViews(false);
        } else {
            super.setContentLayout(R.layout.dialog_additional_menu_items);
            bindViews(false);
        }
    }

    @Override
    public void cancel() {
        // Calls super.dismiss directly so this class's dismiss override does not run as well,
        // which would report onDismiss twice.
        super.dismiss();
        if (listener != null) {
            listener.onDismiss();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (listener != null) {
            listener.onDismiss();
        }
    }
}
