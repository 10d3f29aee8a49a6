/*
 * Shows a centred confirmation dialog with a title, a question, an optional footer text and up to
 * three response buttons. Each button exists twice: one copy sits in a wide footer row and an
 * "Alt" copy sits in a narrow footer. Callers fill the dialog with setContent or with the label,
 * style and visibility setters, and those setters update both copies together. show() and each
 * width-mode change call rebuildFooter, which orders the buttons around the one with the
 * recommended frame and chooses which footer is visible. Clicks report "Positive", "Negative" or
 * "Neutral" through ResponseListener, and dismiss() and cancel() both report onDismissed.
 */
package app.dialogs;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import app.util.AppUtility;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

public class ConfirmationDialog  extends SlideDownDialog implements SlideDownDialog.WidthChangeListener {
    /**
     * Receives the dialog from create() once its layout has been inflated and its views bound.
     * Before that point the view fields are still null.
     */
    public static interface ConfirmationCallback { void onCreated(ConfirmationDialog dialog); }

    /**
     * onResponse receives one of the fixed strings "Positive", "Negative" or "Neutral". A response
     * click does not close the dialog, so the listener decides whether to dismiss it. onDismissed
     * fires from both dismiss() and cancel().
     */
    public static interface ResponseListener {
        void onResponse(String response);
        void onDismissed();
    }

    private LabelView titleView;
    private LabelView questionView;
    private ImageView titleImage;
    private LabelView footerView;
    /**
     * The primary buttons live in the wide footer row, and their Alt twins live in the narrow
     * footer. countVisibleButtons checks only the primary buttons.
     */
    private CompositeButton positiveButton;
    private CompositeButton negativeButton;
    private CompositeButton positiveAltButton;
    private CompositeButton negativeAltButton;
    private CompositeButton neutralButton;
    private CompositeButton neutralAltButton;
    /**
     * setupViews starts with the wide holder visible and the narrow one gone. onWidthModeChanged
     * always sets one of them VISIBLE and the other GONE.
     */
    private LinearLayout footerButtons;
    private LinearLayout footerButtonsNarrow;
    private CompositeButton closeButton;
    private ResponseListener listener;
    /**
     * These are layout weights that rebuildFooter applies only when exactly two primary buttons
     * are visible. The recommended button gets singleWeight and the others get pairWeight.
     * setButtonWeights can replace both values.
     */
    private int singleWeight = 3;
    private int pairWeight = 4;
    /**
     * When this is false, rebuildFooter ignores the recommended style and uses a fixed order in
     * each footer.
     */
    private boolean primaryFooter = true;

    /**
     * Only create() uses this constructor. It passes no layout, so the views stay unbound until
     * inflateContent reports back and setupViews runs.
     */
    private ConfirmationDialog(Context context, boolean fullScreen, boolean lockOrientation, ResponseListener listener) {
        super(context, 100L, fullScreen, true, false, true);
        super.setSizeListener(this);
        this.listener = listener;
    }
    /**
     * Inflates the layout through the superclass and binds the views immediately, so the dialog
     * can be configured right after construction.
     */
    public ConfirmationDialog(Context context, boolean fullScreen, ResponseListener listener)
    {
        super(context, R.layout.dialog_request_user_confirmation, 100L, fullScreen, true, false, true);
        super.setSizeListener(this);
        this.listener = listener;
        setupViews();
    }

    /**
     * Must run only after the layout is inflated, because the click listeners are attached without
     * null checks. Both copies of a response report the same string. The close button goes through
     * dismiss(), so it also reaches onDismissed.
     */
    private void setupViews()
    {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = (int) getContext().getResources().getDimension(R.dimen.default_dialog_width_dp);
        getWindow().setAttributes(params);

        titleView = (LabelView)findViewById(R.id.txtDialogTitle);
        titleImage = (ImageView)findViewById(R.id.imgDialogTitle);
        questionView = (LabelView)findViewById(R.id.txtDialogQuestion);
        footerView = (LabelView)findViewById(R.id.txtDialogQuestionFooter);
        footerButtons = (LinearLayout) findViewById(R.id.footerButtonsHolder);
        footerButtonsNarrow = (LinearLayout) findViewById(R.id.footerButtonsHolderNarrow);
        positiveButton = (CompositeButton)findViewById(R.id.btnPositiveResponse);
        negativeButton = (CompositeButton)findViewById(R.id.btnNegativeResponse);
        neutralButton = (CompositeButton)findViewById(R.id.btnNeutralResponse);
        positiveAltButton = (CompositeButton)findViewById(R.id.btnPositiveResponseAlt);
        negativeAltButton = (CompositeButton)findViewById(R.id.btnNegativeResponseAlt);
        neutralAltButton = (CompositeButton)findViewById(R.id.btnNeutralResponseAlt);
        closeButton = (CompositeButton)findViewById(R.id.btnClose);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              if(listener!=null)listener.onResponse("Positive");
            }
        });
        positiveAltButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener!=null)listener.onResponse("Positive");
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener!=null)listener.onResponse("Negative");
            }
        });
        negativeAltButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener!=null)listener.onResponse("Negative");
            }
        });
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener!=null)listener.onResponse("Neutral");
            }
        });
        neutralAltButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener!=null)listener.onResponse("Neutral");
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Starts on the wide footer; onWidthModeChanged may later switch to the narrow one.
        footerButtons.setVisibility(View.VISIBLE);
        footerButtonsNarrow.setVisibility(View.GONE);
    }

    /**
     * Counts only the three primary buttons. The Alt copies follow them through setContent and the
     * show/hide setters, but they are not checked here.
     */
    private int countVisibleButtons()
    {
        int res = 0;
        if(isVisible(positiveButton)) res++;
        if(isVisible(negativeButton)) res++;
        if(isVisible(neutralButton)) res++;

        return res;
    }
    /**
     * A button counts as recommended only while it is visible and framed with the recommended
     * drawable. applyPositiveRecommendedStyle and applyNeutralRecommendedStyle set that frame, and
     * the matching default-style methods replace it.
     */
    private boolean isRecommended(CompositeButton btn)
    {
        return btn!=null && btn.getVisibility()==View.VISIBLE && btn.getFrameDrawable()==R.drawable.square_button_frame_recommended;
    }
    private boolean isVisible(CompositeButton btn) { return btn!=null && btn.getVisibility()==View.VISIBLE; }
    /**
     * Rebuilds both footers from the same buttons on every call from show() and
     * onWidthModeChanged. Each footer is emptied first, so each call starts from scratch. All
     * three buttons are added even when hidden, since GONE views take no space. Any exception is
     * logged rather than thrown, so show() still goes ahead.
     */
    private void rebuildFooter()
    {
        try {
            if (footerButtons != null) {
                footerButtons.removeAllViews();
                boolean hasNeutral = false, hasPositive = false;
                // Weights are reassigned only when exactly two primary buttons are visible. With
                // one or three visible, the weights from the layout or from an earlier rebuild
                // stay as they are.
                boolean isWide = countVisibleButtons()==2;

                if(isWide)
                {
                    // Every button first gets pairWeight, and the recommended one is lowered to
                    // singleWeight below. Example with the defaults: positive recommended and
                    // negative visible gives positive a weight of 3 and negative a weight of 4.
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
                    lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    lp.weight = pairWeight;
                    positiveButton.setLayoutParams(lp);

                    lp = (LinearLayout.LayoutParams) neutralButton.getLayoutParams();
                    lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    lp.weight = pairWeight;
                    neutralButton.setLayoutParams(lp);

                    lp = (LinearLayout.LayoutParams) negativeButton.getLayoutParams();
                    lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    lp.weight = pairWeight;
                    negativeButton.setLayoutParams(lp);
                }

                // The recommended button is added first; the others are inserted before it.
                boolean hasNegative = false;
                // If several buttons carry the recommended frame, negative is checked first, then
                // neutral, then positive. Only one of them is placed here.
                if(isRecommended(negativeButton))
                {
                    footerButtons.addView(negativeButton);
                    if(isWide)
                    {
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) negativeButton.getLayoutParams();
                        lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        lp.weight = singleWeight;
                        negativeButton.setLayoutParams(lp);
                    }
                    hasNegative = true;
                }
                else if(isRecommended(neutralButton))
                {
                    footerButtons.addView(neutralButton);
                    if(isWide)
                    {
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) neutralButton.getLayoutParams();
                        lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        lp.weight = singleWeight;
                        neutralButton.setLayoutParams(lp);
                    }
                    hasNeutral=true;
                }
                else if(isRecommended(positiveButton)){
                    footerButtons.addView(positiveButton);
                    if(isWide) {
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
                        lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        lp.weight = singleWeight;
                        positiveButton.setLayoutParams(lp);
                    }
                    hasPositive = true;
                }

                // The button placed first ends up last, because the rest are inserted at index 0.
                // With negative recommended the order is neutral, positive, negative. With neutral
                // recommended it is negative, positive, neutral. With positive recommended, or
                // with none recommended, it is negative, neutral, positive.
                if(!hasPositive) {
                    footerButtons.addView(positiveButton, 0);
                    hasPositive=true;
                }
                else {
                    footerButtons.addView(neutralButton, 0);
                    hasNeutral = true;
                }
                if(!hasPositive) {
                    footerButtons.addView(positiveButton, 0);
                }
                if(!hasNeutral) {
                    footerButtons.addView(neutralButton, 0);
                }
                if(!hasNegative) {
                    footerButtons.addView(negativeButton, 0);
                }

                // Replaces the order computed above with a fixed negative, neutral, positive order
                // when primaryFooter is off.
                if (!primaryFooter) {
                    footerButtons.removeAllViews();
                    footerButtons.addView(negativeButton);
                    footerButtons.addView(neutralButton);
                    footerButtons.addView(positiveButton);
                }
            }
            if (footerButtonsNarrow != null) {
                footerButtonsNarrow.removeAllViews();
                // With primaryFooter off, the narrow order is positive, neutral, negative, which
                // is the reverse of the wide fixed order.
                if (!primaryFooter) {
                    footerButtonsNarrow.addView(positiveAltButton);
                    footerButtonsNarrow.addView(neutralAltButton);
                    footerButtonsNarrow.addView(negativeAltButton);
                } else {
                    // The recommended button comes first, the rest are appended after it.
                    boolean hasNeutral = false;
                    boolean hasPositive = false;
                    boolean hasNegative = false;

                    if (isRecommended(negativeAltButton)) {
                        footerButtonsNarrow.addView(negativeAltButton);
                        hasNegative=true;
                    }
                    else if (isRecommended(neutralAltButton)) {
                        footerButtonsNarrow.addView(neutralAltButton);
                        hasNeutral = true;
                    }
                    else if (isRecommended(positiveAltButton)) {
                        footerButtonsNarrow.addView(positiveAltButton);
                        hasPositive = true;
                    }

                    // Appending keeps the recommended button at the front. With negative
                    // recommended the order is negative, positive, neutral. With neutral
                    // recommended it is neutral, positive, negative. With positive recommended, or
                    // with none, it is positive, neutral, negative. No weights are changed in this
                    // footer.
                    if (!hasPositive) {
                        footerButtonsNarrow.addView(positiveAltButton);
                        hasPositive = true;
                    } else {
                        footerButtonsNarrow.addView(neutralAltButton);
                        hasNeutral = true;
                    }
                    if (!hasPositive) {
                        footerButtonsNarrow.addView(positiveAltButton);
                    }
                    if (!hasNeutral) {
                        footerButtonsNarrow.addView(neutralAltButton);
                    }
                    if(!hasNegative)
                    {
                        footerButtonsNarrow.addView(negativeAltButton);
                    }
                }
            }
        }
        catch (Exception e)
        {
            AppUtility.logException(e);
        }
    }

    /**
     * Estimates how many 40-character lines the question takes and raises the panel's minimum
     * height to match, one size larger in landscape. Both "\n" and existing "<br />" breaks are
     * first turned into a fixed run of characters, so each break adds length. Example: a
     * 90-character question with no breaks gives 90/40 = 2.25, rounded up to 3 lines, which means
     * MEDIUM in portrait and LARGE in landscape. Null or empty text leaves the height unchanged,
     * and HTML tags count toward the length.
     */
    private void updateMessageSize(String question, boolean isLandscape)
    {
        try {
            if (question != null && question.length() > 0) {
                String text = question.replace("\n", "<br />");
                text = text.replace("<br />", "11111111111111111111");
                int size = text.length();
                double lineCount = size / 40D;
                lineCount = Math.ceil(lineCount);
                if (lineCount <= 2) {
                    if (isLandscape) super.setPanelMinHeight(DialogSize.MEDIUM);
                    else super.setPanelMinHeight(DialogSize.SMALL);
                } else if (lineCount <= 4) {
                    if (isLandscape) super.setPanelMinHeight(DialogSize.LARGE);
                    else super.setPanelMinHeight(DialogSize.MEDIUM);
                } else if (lineCount <= 6) {
                    if (isLandscape) super.setPanelMinHeight(DialogSize.XLARGE);
                    else super.setPanelMinHeight(DialogSize.LARGE);
                } else {
                    if (isLandscape) super.setPanelMinHeight(DialogSize.XXLARGE);
                    else super.setPanelMinHeight(DialogSize.XLARGE);
                }
            }
        }catch (Exception e)
        {
            AppUtility.logException(e);
        }
    }

    /**
     * Builds the dialog without a layout, then inflates the layout asynchronously. The views are
     * bound and the callback receives the dialog only after inflateContent reports back, and only
     * when a callback is supplied. Configure and show the dialog from onCreated.
     */
    public static void create(Context context, boolean fullScreen, ConfirmationDialog.ResponseListener listener, ConfirmationCallback callback)
    {
        final ConfirmationDialog dialog = new ConfirmationDialog(context, fullScreen, true, listener);
        dialog.inflateContent(R.layout.dialog_request_user_confirmation, new ValueCallback() {
            @Override
            public void onValue(Object value) {
                if(callback!=null)
                {
                    dialog.setupViews();
                    callback.onCreated(dialog);
                }
            }
        });
    }

    /**
     * Hides both copies so the wide and narrow footers agree. Call this before show() or a width
     * change, since those are where rebuildFooter counts and reorders the buttons.
     */
    public void hideNegativeButtons()
    {
        if(negativeButton!=null) negativeButton.setVisibility(View.GONE);
        if(negativeAltButton!=null) negativeAltButton.setVisibility(View.GONE);
    }
    public void hideNeutralButtons()
    {
        if(neutralButton!=null) neutralButton.setVisibility(View.GONE);
        if(neutralAltButton!=null) neutralAltButton.setVisibility(View.GONE);
    }
    public void hidePositiveButtons()
    {
        if(positiveButton!=null) positiveButton.setVisibility(View.GONE);
        if(positiveAltButton!=null) positiveAltButton.setVisibility(View.GONE);
    }

    /**
     * Has no null check, so the views must already be bound.
     */
    public void setCloseVisible(boolean show)
    {
        if(show){
            closeButton.setVisibility(View.VISIBLE);
        }
        else {
            closeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Null or empty html leaves the footer as it was; it does not hide it. When the markup
     * contains an anchor tag, link movement is enabled so the links respond to taps, and the links
     * take the label's primary colour.
     */
    public void setFooterHtml(String html)
    {
        if(html !=null &&html.length()>0) {
            footerView.setVisibility(View.VISIBLE);
            footerView.setText(AppUtility.fromHtml(html));

            if(html.indexOf("<a")>-1){
                footerView.setMovementMethod(LinkMovementMethod.getInstance());
                footerView.setLinkTextColor(footerView.getPrimaryColor());
            }
        }
    }
    /**
     * Plain-text counterpart of setFooterHtml, with no link handling.
     */
    public void setFooterText(String text)
    {
        if(text !=null && text.length()>0) {
            footerView.setVisibility(View.VISIBLE);
            footerView.setText(text);
        }
    }

    /**
     * Sizes the panel for portrait; onWidthModeChanged recomputes it with the real orientation.
     * Markup tags count as characters in updateMessageSize.
     */
    public void setQuestionHtml(String html)
    {
        if(html !=null &&html.length()>0) {
            questionView.setVisibility(View.VISIBLE);
            questionView.setText(AppUtility.fromHtml(html));
            updateMessageSize(html, false);
        }
    }
    public void setQuestionText(String text)
    {
        if(text !=null&& text.length() > 0) {
            questionView.setVisibility(View.VISIBLE);
            questionView.setText(text);
            updateMessageSize(text, false);
        }
    }
    /**
     * Resets the dialog to a blank state, then shows only the parts given a non-negative resource
     * id; a negative id leaves that part hidden. A button's text and image are set independently,
     * and the button shows if either id is set. The close button and the footer text are hidden as
     * well, so call setCloseVisible or a footer setter afterwards if they are wanted.
     */
    public void setContent(int titleID, int titleImageID, int questionID,
                           int btnYesText, int btnYesImageResID,
                           int btnNoText, int btnNoImageResID,
                           int btnNeutralText, int btnNeutralImageResID)
    {
        titleView.setVisibility(View.GONE);
        titleImage.setVisibility(View.GONE);
        questionView.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);
        positiveButton.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);
        neutralButton.setVisibility(View.GONE);
        positiveAltButton.setVisibility(View.GONE);
        negativeAltButton.setVisibility(View.GONE);
        neutralAltButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);

        if(titleID>-1){
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(titleID);
        }
        if(titleImageID>-1){
            titleImage.setVisibility(View.VISIBLE);
            titleImage.setImageResource(titleImageID);
        }
        if(questionID>-1){
            questionView.setVisibility(View.VISIBLE);
            questionView.setText(questionID);
            // Measures the resolved string rather than the id, so the panel height follows the
            // actual text.
            updateMessageSize(questionView.getText().toString(), false);
        }

        if(btnYesText>-1 || btnYesImageResID>-1){
            positiveButton.setVisibility(View.VISIBLE);
            positiveAltButton.setVisibility(View.VISIBLE);
            if(btnYesText>-1) {
                positiveButton.setText(btnYesText);
            }
            if(btnYesImageResID>-1) {
                positiveButton.setImageResourceAnimated(btnYesImageResID, false);
            }
            if(btnYesText>-1) {
                positiveAltButton.setText(btnYesText);
            }
            if(btnYesImageResID>-1) {
                positiveAltButton.setImageResourceAnimated(btnYesImageResID, false);
            }
        }
        if(btnNoText>-1 || btnNoImageResID>-1){
            negativeButton.setVisibility(View.VISIBLE);
            negativeAltButton.setVisibility(View.VISIBLE);
            if(btnNoText>-1) {
                negativeButton.setText(btnNoText);
            }
            if(btnNoImageResID>-1) {
                negativeButton.setImageResourceAnimated(btnNoImageResID, false);
            }
            if(btnNoText>-1) {
                negativeAltButton.setText(btnNoText);
            }
            if(btnNoImageResID>-1) {
                negativeAltButton.setImageResourceAnimated(btnNoImageResID, false);
            }
        }
        if(btnNeutralText>-1 || btnNeutralImageResID>-1){
            neutralButton.setVisibility(View.VISIBLE);
            neutralAltButton.setVisibility(View.VISIBLE);
            if(btnNeutralText>-1) {
                neutralButton.setText(btnNeutralText);
            }
            if(btnNeutralImageResID>-1) {
                neutralButton.setImageResourceAnimated(btnNeutralImageResID, false);
            }
            if(btnNeutralText>-1) {
                neutralAltButton.setText(btnNeutralText);
            }
            if(btnNeutralImageResID>-1) {
                neutralAltButton.setImageResourceAnimated(btnNeutralImageResID, false);
            }
        }
    }

    /**
     * Only swaps the drawable and does not change visibility, so an image hidden by setContent
     * stays hidden.
     */
    public void setTitleImage(int titleImage)
    {
        if(this.titleImage!=null && titleImage>-1) {
            this.titleImage.setImageResource(titleImage);
        }
    }
    public void setTitleText(String titleText) {
        if(titleText !=null && titleText.length()>0) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(titleText);
        }
    }

    /**
     * A negative id skips that part and keeps the current text or image. Both copies are updated.
     */
    public void setNegativeLabels(int imageID, int stringID) {

        if(negativeButton!=null) {
            if (stringID > -1) {
                negativeButton.setText(stringID);
            }
            if(imageID>-1) {
                negativeButton.setImageResourceAnimated(imageID, false);
            }
        }
        if(negativeAltButton!=null) {
            if (stringID > -1) {
                negativeAltButton.setText(stringID);
            }
            if(imageID>-1) {
                    negativeAltButton.setImageResourceAnimated(imageID, false);
            }
        }
    }
    public void setNeutralLabels(int imageID, int stringID) {

        if(neutralButton!=null) {
            if (stringID > -1) {
                neutralButton.setText(stringID);
            }
            if(imageID>-1) {
                neutralButton.setImageResourceAnimated(imageID, false);
            }
        }
        if(neutralAltButton!=null) {
            if (stringID > -1) {
                neutralAltButton.setText(stringID);
            }
            if(imageID>-1) {
                neutralAltButton.setImageResourceAnimated(imageID, false);
            }
        }
    }
    /**
     * String variant of the neutral label setter: a null or empty label keeps the current text.
     */
    public void setNeutralLabel(int imageID, String label) {

        if(neutralButton!=null) {
            if (label != null && label.length() > 0) {
                neutralButton.setText(label);
            }
            if(imageID>-1) {
                neutralButton.setImageResourceAnimated(imageID, false);
            }
        }
        if(neutralAltButton!=null) {
            if (label != null && label.length() > 0) {
                neutralAltButton.setText(label);
            }
            if(imageID>-1) {
                neutralAltButton.setImageResourceAnimated(imageID, false);
            }
        }
    }
    /**
     * Restores the plain frame, so isRecommended no longer picks the neutral button when the
     * footer is next rebuilt.
     */
    public void applyNeutralDefaultStyle()
    {
        if(neutralButton!=null) {
            neutralButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            neutralButton.setFrameDrawable(R.drawable.square_button_frame);
        }
        if(neutralAltButton!=null) {
            neutralAltButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            neutralAltButton.setFrameDrawable(R.drawable.square_button_frame);
        }
    }
    /**
     * Sets gold text and the recommended frame. Because rebuildFooter checks the frame, the next
     * rebuild puts the neutral button last in the wide footer and first in the narrow one, unless
     * negative is also recommended.
     */
    public void applyNeutralRecommendedStyle()
    {
        if(neutralButton!=null) {
            neutralButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
            neutralButton.setFrameDrawable(R.drawable.square_button_frame_recommended);
        }
        if(neutralAltButton!=null) {
            neutralAltButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
            neutralAltButton.setFrameDrawable(R.drawable.square_button_frame_recommended);
        }
    }
    public void setPositiveLabels(int imageID, int stringID) {
        if(positiveButton!=null) {
            if (stringID > -1) {
                positiveButton.setText(stringID);
            }
            if(imageID>-1) {
                positiveButton.setImageResourceAnimated(imageID, false);
            }
        }
        if(positiveAltButton!=null) {
            if (stringID > -1) {
                positiveAltButton.setText(stringID);
            }
            if(imageID>-1) {
                positiveAltButton.setImageResourceAnimated(imageID, false);
            }
        }
    }
    public void setPositiveLabel(int imageID, String label) {
        if(positiveButton!=null) {
            if (label != null && label.length() > 0) {
                positiveButton.setText(label);
            }
            if(imageID>-1) {
                positiveButton.setImageResourceAnimated(imageID, false);
            }
        }
        if(positiveAltButton!=null) {
            if (label != null && label.length() > 0) {
                positiveAltButton.setText(label);
            }
            if(imageID>-1) {
                positiveAltButton.setImageResourceAnimated(imageID, false);
            }
        }
    }
    public void applyPositiveDefaultStyle()
    {
        if(positiveButton!=null) {
            positiveButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            positiveButton.setFrameDrawable(R.drawable.square_button_frame);
        }
        if(positiveAltButton!=null) {
            positiveAltButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            positiveAltButton.setFrameDrawable(R.drawable.square_button_frame);
        }
    }
    /**
     * Unless negative or neutral is also recommended (they are checked first), the next rebuild
     * moves the positive button to the end of the wide footer and the start of the narrow one.
     */
    public void applyPositiveRecommendedStyle()
    {
        if(positiveButton!=null) {
            positiveButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
            positiveButton.setFrameDrawable(R.drawable.square_button_frame_recommended);
        }
        if(positiveAltButton!=null) {
            positiveAltButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
            positiveAltButton.setFrameDrawable(R.drawable.square_button_frame_recommended);
        }
    }
    /**
     * The values are only stored. They take effect at the next rebuildFooter, from show() or a
     * width change, and only when exactly two buttons are visible.
     */
    public void setButtonWeights(int singleWeight, int pairWeight)
    {
        this.singleWeight=singleWeight;
        this.pairWeight=pairWeight;
    }

    /**
     * Called through the size listener registered in the constructors. In landscape, the narrow
     * footer is used only when all three primary buttons are visible; with fewer, nothing changes
     * and the current footer stays. Portrait always returns to the wide footer. In both switching
     * cases the message height is recomputed with the real orientation. The null check skips calls
     * that arrive before create() has bound the views.
     */
    @Override
    public void onWidthModeChanged(boolean isLandscape, int width) {
        if(questionView!=null && footerButtons!=null && footerButtonsNarrow!=null) {
            if (isLandscape) {
                if (countVisibleButtons() == 3) {
                    rebuildFooter();
                    footerButtons.setVisibility(View.GONE);
                    footerButtonsNarrow.setVisibility(View.VISIBLE);
                    updateMessageSize(questionView.getText().toString(), isLandscape);
                }
            } else {
                rebuildFooter();
                footerButtons.setVisibility(View.VISIBLE);
                footerButtonsNarrow.setVisibility(View.GONE);
                updateMessageSize(questionView.getText().toString(), isLandscape);
            }
        }
    }

    public void showNegativeButtons()
    {
        if(negativeButton!=null) negativeButton.setVisibility(View.VISIBLE);
        if(negativeAltButton!=null) negativeAltButton.setVisibility(View.VISIBLE);
    }
    public void showNeutralButtons()
    {
        if(neutralButton!=null) neutralButton.setVisibility(View.VISIBLE);
        if(neutralAltButton!=null) neutralAltButton.setVisibility(View.VISIBLE);
    }
    public void showPositiveButtons()
    {
        if(positiveButton!=null) positiveButton.setVisibility(View.VISIBLE);
        if(positiveAltButton!=null) positiveAltButton.setVisibility(View.VISIBLE);
    }

    /**
     * Goes through super.dismiss() rather than a cancel path, so cancelling reports onDismissed
     * just as dismiss() does.
     */
    @Override
    public void cancel() {
        super.dismiss();
        if(listener!=null) listener.onDismissed();
    }

    /**
     * The close button ends up here, so listeners learn about it through onDismissed.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if(listener!=null) listener.onDismissed();
    }

    /**
     * Orders the footers just before showing, so label, style and visibility changes made after
     * construction are applied. rebuildFooter is private and runs only here and in
     * onWidthModeChanged, so changes made after show() are reordered only on a width change.
     */
    @Override
    public void show()
    {
        rebuildFooter();
        super.show();
    }
 }
