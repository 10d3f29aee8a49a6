/*
 * Shows a centered question dialog with up to three answers (positive, negative, neutral), each
 * kept in two copies: a wide-row button and an Alt button in a narrow holder. configure sets the
 * title, message and buttons from resource ids, and the set*Recommended and set*Plain methods mark
 * an answer through its frame drawable. arrangeButtons reads those frames in show() and on each
 * width change to reorder both rows. An answer click sends its kind as a string and the state of
 * the optional extra-space checkbox to the ResponseListener without closing the dialog. The close
 * button, dismiss and cancel report onDismissed, and the message length sets the panel's minimum
 * height.
 */
package app.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import app.util.AppUtility;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

/**
 * Registers itself as its own width listener in the constructor, so onWidthModeChanged is the only
 * path here that swaps between the wide and narrow button rows.
 */
public class AlignmentDialog extends SlideDownDialog implements SlideDownDialog.WidthChangeListener {
    private LabelView titleLabel, questionLabel, extraSpaceLabel;
    private LinearLayout footerButtons, extraSpaceHolder, narrowFooterButtons;
    /**
     * Its state goes out with every answer; the label beside it toggles it as well, so the text is
     * tappable too.
     */
    private AppCompatCheckBox extraSpaceCheckBox;
    private ImageView titleImage;

    /**
     * Each answer exists twice, a wide-row copy and an Alt copy in the narrow holder; configure
     * and the setters update both, so either row shows the same labels and frames.
     */
    private CompositeButton positiveButton, negativeButton, neutralButton,
            positiveAltButton, negativeAltButton, neutralAltButton;
    private CompositeButton closeButton;
    /**
     * May be null; every click handler and dismissal path checks it before calling.
     */
    private ResponseListener responseListener;
    /**
     * Weight given to the recommended button when exactly two answers are visible; with
     * FILL_PARENT widths the lower weight gets the larger share, so this makes that button the
     * wider one.
     */
    private int highlightWeight = 3;
    /**
     * Weight given to every wide button when exactly two answers are visible, before the
     * recommended one is lowered to highlightWeight.
     */
    private int splitWeight = 4;
    /**
     * When false, arrangeButtons ignores the recommended frames and uses fixed orders; it is read
     * only there, so a change shows at the next show() or width change.
     */
    private boolean useDefaultOrder = true;

    public interface ResponseListener {
        /**
         * response is "Positive", "Negative" or "Neutral"; extraSpaceShown is whether the checkbox
         * panel was visible at the click, and extraSpaceChecked is the box's state even while the
         * panel is hidden.
         */
        void onResponse(String response, boolean extraSpaceShown, boolean extraSpaceChecked);
        void onDismissed();
    }

    /**
     * Views are looked up right away, so configure and the setters can be called before show().
     */
    public AlignmentDialog(Context context, boolean showProgress, ResponseListener responseListener) {
        super(context, R.layout.dialog_inventory_alignment, 100L, showProgress, true, false, true);
        // Width callbacks reach onWidthModeChanged from here on, and that method checks its views
        // for null before touching them.
        super.setSizeListener(this);

        this.responseListener = responseListener;
        bindViews();
    }

    private void bindViews() {
        // getDimension returns pixels, which the cast truncates to an int width for the centered
        // window.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = (int)getContext().getResources().getDimension(R.dimen.default_dialog_width_dp);
        getWindow().setAttributes(params);

        titleLabel = findViewById(R.id.txtDialogTitle);
        titleImage = findViewById(R.id.imgDialogTitle);
        questionLabel = findViewById(R.id.txtDialogQuestion);

        footerButtons = findViewById(R.id.footerButtonsHolder);
        narrowFooterButtons = findViewById(R.id.footerButtonsHolderNarrow);
        positiveButton = findViewById(R.id.btnPositiveResponse);
        negativeButton = findViewById(R.id.btnNegativeResponse);
        neutralButton = findViewById(R.id.btnNeutralResponse);
        positiveAltButton = findViewById(R.id.btnPositiveResponseAlt);
        negativeAltButton = findViewById(R.id.btnNegativeResponseAlt);
        neutralAltButton = findViewById(R.id.btnNeutralResponseAlt);
        closeButton = findViewById(R.id.btnClose);
        extraSpaceHolder = findViewById(R.id.pnlAllowExtraPuzzleBoardSpaceHolder);
        extraSpaceCheckBox = findViewById(R.id.chkAllowExtraPuzzleBoardSpace);
        extraSpaceLabel = findViewById(R.id.txtAllowExtraPuzzleBoardSpace);

        // Tapping the text flips the box, so the label acts as part of the checkbox.
        extraSpaceLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (extraSpaceCheckBox != null) {
                    extraSpaceCheckBox.setChecked(!extraSpaceCheckBox.isChecked());
                }
            }
        });

        // The wide and Alt copies of an answer send the same string, so the listener cannot tell
        // which row was tapped; a click does not close the dialog by itself.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (responseListener != null) {
                    responseListener.onResponse("Positive", extraSpaceHolder.getVisibility() == View.VISIBLE, extraSpaceCheckBox.isChecked());
                }
            }
        });

        positiveAltButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (responseListener != null) {
                    responseListener.onResponse("Positive", extraSpaceHolder.getVisibility() == View.VISIBLE, extraSpaceCheckBox.isChecked());
                }
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (responseListener != null) {
                    responseListener.onResponse("Negative", extraSpaceHolder.getVisibility() == View.VISIBLE, extraSpaceCheckBox.isChecked());
                }
            }
        });

        negativeAltButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (responseListener != null) {
                    responseListener.onResponse("Negative", extraSpaceHolder.getVisibility() == View.VISIBLE, extraSpaceCheckBox.isChecked());
                }
            }
        });

        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (responseListener != null) {
                    responseListener.onResponse("Neutral", extraSpaceHolder.getVisibility() == View.VISIBLE, extraSpaceCheckBox.isChecked());
                }
            }
        });

        neutralAltButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (responseListener != null) {
                    responseListener.onResponse("Neutral", extraSpaceHolder.getVisibility() == View.VISIBLE, extraSpaceCheckBox.isChecked());
                }
            }
        });

        // Goes through this class's dismiss, so the listener also gets onDismissed.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The wide row starts shown; only onWidthModeChanged switches to the narrow holder.
        footerButtons.setVisibility(View.VISIBLE);
        narrowFooterButtons.setVisibility(View.GONE);
    }

    /**
     * Counts only the wide copies, 0 to 3; configure shows or hides each Alt copy with its wide
     * twin, so the count holds for both rows.
     */
    private int countVisiblePrimary() {
        int n = 0;
        if (isButtonShown(positiveButton)) ++n;
        if (isButtonShown(negativeButton)) ++n;
        if (isButtonShown(neutralButton)) ++n;
        return n;
    }

    /**
     * An answer counts as recommended only while visible and framed with the recommended drawable
     * set by the set*ButtonsRecommended methods; hidden buttons and plain frames never qualify.
     */
    private boolean isRecommended(CompositeButton button) {
        if (button != null && button.getVisibility() == View.VISIBLE && button.getFrameDrawable() == R.drawable.square_button_frame_recommended) {
            return true;
        }
        return false;
    }
    /**
     * GONE and INVISIBLE both count as not shown.
     */
    private boolean isButtonShown(CompositeButton button) {
        if (button != null && button.getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }

    // Re-adds the footer buttons, putting the recommended one in its own slot before the rest
    private void arrangeButtons() {
        // Any exception, such as a failed cast of the layout params, is logged and leaves the rows
        // as far as they got.
        try {
            if (footerButtons != null) {
                // All three wide buttons are re-added each time, hidden ones included, since GONE
                // children take no space; clearing first is needed because addView throws for a
                // view that already has a parent.
                footerButtons.removeAllViews();
                // Weights are set only when exactly two answers are visible; with one or three the
                // existing layout params are kept.
                boolean split = countVisiblePrimary() == 2;
                if (split) {
                    // All three get FILL_PARENT and splitWeight, the hidden one too, which
                    // LinearLayout leaves out when sharing weight.
                    LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams)positiveButton.getLayoutParams();
                    layout.width = LinearLayout.LayoutParams.FILL_PARENT;
                    layout.weight = splitWeight;
                    positiveButton.setLayoutParams(layout);

                    layout = (LinearLayout.LayoutParams)neutralButton.getLayoutParams();
                    layout.width = LinearLayout.LayoutParams.FILL_PARENT;
                    layout.weight = splitWeight;
                    neutralButton.setLayoutParams(layout);

                    layout = (LinearLayout.LayoutParams)negativeButton.getLayoutParams();
                    layout.width = LinearLayout.LayoutParams.FILL_PARENT;
                    layout.weight = splitWeight;
                    negativeButton.setLayoutParams(layout);
                }

                // The first recommended button found in the order negative, neutral, positive is
                // added first and flagged; any later recommended one is placed like a plain
                // button.
                boolean positiveFirst = false, neutralFirst = false, negativeFirst = false;
                if (isRecommended(negativeButton)) {
                    // Recommended action is negative
                    footerButtons.addView(negativeButton);
                    if (split) {
                        LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) negativeButton.getLayoutParams();
                        layout.width = LinearLayout.LayoutParams.FILL_PARENT;
                        // Worked example: both visible children are measured at the full row width
                        // W, so LinearLayout shares out minus W by weight; the recommended one,
                        // weight 3 of 7, ends near 4W/7 and the other, 4 of 7, near 3W/7.
                        layout.weight = highlightWeight;
                        negativeButton.setLayoutParams(layout);
                    }
                    negativeFirst = true;
                } else if (isRecommended(neutralButton)) {
                    // Recommended action is neutral
                    footerButtons.addView(neutralButton);
                    if (split) {
                        LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) neutralButton.getLayoutParams();
                        layout.width = LinearLayout.LayoutParams.FILL_PARENT;
                        layout.weight = highlightWeight;
                        neutralButton.setLayoutParams(layout);
                    }
                    neutralFirst = true;

                } else if (isRecommended(positiveButton)) {
                    // Recommended action is positive
                    footerButtons.addView(positiveButton);
                    if (split) {
                        LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
                        layout.width = LinearLayout.LayoutParams.FILL_PARENT;
                        layout.weight = highlightWeight;
                        positiveButton.setLayoutParams(layout);
                    }
                    positiveFirst = true;
                }

                // With the flags and insertion at index 0, the recommended button ends last: with
                // none recommended the row is negative, neutral, positive; negative recommended
                // gives neutral, positive, negative; neutral gives negative, positive, neutral;
                // positive gives negative, neutral, positive.
                if (!positiveFirst) {
                    footerButtons.addView(positiveButton, 0);
                    positiveFirst = true;
                } else {
                    footerButtons.addView(neutralButton, 0);
                    neutralFirst = true;
                }

                if (!positiveFirst) {
                    footerButtons.addView(positiveButton, 0);
                }

                if (!neutralFirst) {
                    footerButtons.addView(neutralButton, 0);
                }

                if (!negativeFirst) {
                    footerButtons.addView(negativeButton, 0);
                }

                // The non-default order replaces the result with negative, neutral, positive
                // whatever is recommended; weights set in the split step stay on the views.
                if (!useDefaultOrder) {
                    footerButtons.removeAllViews();
                    footerButtons.addView(negativeButton);
                    footerButtons.addView(neutralButton);
                    footerButtons.addView(positiveButton);
                }
            }

            if (narrowFooterButtons != null) {
                narrowFooterButtons.removeAllViews();

                // With the default order off, the narrow holder takes the fixed order positive,
                // neutral, negative.
                if (!useDefaultOrder) {
                    narrowFooterButtons.addView(positiveAltButton);
                    narrowFooterButtons.addView(neutralAltButton);
                    narrowFooterButtons.addView(negativeAltButton);
                } else {
                    // Same flag scheme as the wide row, but appending, so the recommended Alt
                    // button comes first: none gives positive, neutral, negative; negative
                    // recommended gives negative, positive, neutral; neutral gives neutral,
                    // positive, negative; positive gives positive, neutral, negative.
                    boolean positiveFirst = false, neutralFirst = false, negativeFirst = false;
                    if (isRecommended(negativeAltButton)) {
                        // Recommended action is negative
                        narrowFooterButtons.addView(negativeAltButton);
                        negativeFirst = true;
                    } else if (isRecommended(neutralAltButton)) {
                        // Recommended action is neutral
                        narrowFooterButtons.addView(neutralAltButton);
                        neutralFirst = true;

                    } else if (isRecommended(positiveAltButton)) {
                        // Recommended action is positive
                        narrowFooterButtons.addView(positiveAltButton);
                        positiveFirst = true;
                    }

                    if (!positiveFirst) {
                        narrowFooterButtons.addView(positiveAltButton);
                        positiveFirst = true;
                    } else {
                        narrowFooterButtons.addView(neutralAltButton);
                        neutralFirst = true;
                    }

                    if (!positiveFirst) {
                        narrowFooterButtons.addView(positiveAltButton);
                    }

                    if (!neutralFirst) {
                        narrowFooterButtons.addView(neutralAltButton);
                    }

                    if (!negativeFirst) {
                        narrowFooterButtons.addView(negativeAltButton);
                    }
                }
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    // Estimates the line count at 40 characters per line, a line break counting as 20 characters
    private void applyMessageSize(String message, boolean narrow) {
        // Null or empty text leaves the panel height as it was. Narrow mode takes one size larger
        // than wide for the same line count: up to 2 lines SMALL or MEDIUM, up to 4 MEDIUM or
        // LARGE, up to 6 LARGE or XLARGE, beyond that XLARGE or XXLARGE.
        try {
            if (message != null && message.length() > 0) {
                // Newlines are first turned into the markup break, so the next step replaces both
                // kinds of break with the same 20-character run.
                message = message.replace("\n", "<br />");
                message = message.replace("<br />", "11111111111111111111");
                int length = message.length();
                // Example: 49 characters with one newline give 49 + 20 = 69, and ceil(69 / 40) = 2
                // lines, so SMALL when wide and MEDIUM when narrow.
                double lines = Math.ceil((double)length / 40);
                if (lines <= 2) {
                    if (narrow) {
                        super.setPanelMinHeight(DialogSize.MEDIUM);
                    } else {
                        super.setPanelMinHeight(DialogSize.SMALL);
                    }
                } else if (lines <= 4) {
                    if (narrow) {
                        super.setPanelMinHeight(DialogSize.LARGE);
                    } else {
                        super.setPanelMinHeight(DialogSize.MEDIUM);
                    }
                } else if (lines <= 6) {
                    if (narrow) {
                        super.setPanelMinHeight(DialogSize.XLARGE);
                    } else {
                        super.setPanelMinHeight(DialogSize.LARGE);
                    }
                } else {
                    if (narrow) {
                        super.setPanelMinHeight(DialogSize.XXLARGE);
                    } else {
                        super.setPanelMinHeight(DialogSize.XLARGE);
                    }
                }
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * With the panel hidden, every later answer reports extraSpaceShown as false.
     */
    public void hideExtraSpace() {
        if (extraSpaceHolder != null) {
            extraSpaceHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Takes effect only when arrangeButtons next runs, in show() or on a width change.
     */
    public void setDefaultOrder(boolean useDefaultOrder) {
        this.useDefaultOrder = useDefaultOrder;
    }

    /**
     * Each argument is a resource id, and any negative value means absent. Everything is hidden
     * first, so a repeat call clears the previous setup. The extra-space panel and the close
     * button stay hidden afterwards, so showExtraSpace has to follow configure for the checkbox to
     * appear.
     */
    public void configure(int titleText, int titleImageId, int contentText, int positiveText, int positiveImageId, int negativeText, int negativeImageId, int neutralText, int neutralImageId) {
        titleLabel.setVisibility(View.GONE);
        titleImage.setVisibility(View.GONE);
        questionLabel.setVisibility(View.GONE);
        extraSpaceHolder.setVisibility(View.GONE);
        positiveButton.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);
        neutralButton.setVisibility(View.GONE);
        positiveAltButton.setVisibility(View.GONE);
        negativeAltButton.setVisibility(View.GONE);
        neutralAltButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);

        if (titleText > -1) {
            titleLabel.setVisibility(View.VISIBLE);
            titleLabel.setText(titleText);
        }

        if (titleImageId > -1) {
            titleImage.setVisibility(View.VISIBLE);
            titleImage.setImageResource(titleImageId);
        }

        if (contentText > -1) {
            questionLabel.setVisibility(View.VISIBLE);
            questionLabel.setText(contentText);
            // Sized for the wide layout here; onWidthModeChanged recomputes it with the narrow
            // flag.
            applyMessageSize(questionLabel.getText().toString(), false);
        }

        // An answer appears if it has a text or an image; its wide and Alt copies are shown and
        // filled together, so both rows offer the same answers.
        if (positiveText > -1 || positiveImageId > -1) {
            positiveButton.setVisibility(View.VISIBLE);
            positiveAltButton.setVisibility(View.VISIBLE);
            if (positiveText > -1) {
                positiveButton.setText(positiveText);
            }
            if (positiveImageId > -1) {
                positiveButton.setImageResourceAnimated(positiveImageId, false);
            }
            if (positiveText > -1) {
                positiveAltButton.setText(positiveText);
            }
            if (positiveImageId > -1) {
                positiveAltButton.setImageResourceAnimated(positiveImageId, false);
            }
        }

        if (negativeText > -1 || negativeImageId > -1) {
            negativeButton.setVisibility(View.VISIBLE);
            negativeAltButton.setVisibility(View.VISIBLE);
            if (negativeText > -1) {
                negativeButton.setText(negativeText);
            }
            if (negativeImageId > -1) {
                negativeButton.setImageResourceAnimated(negativeImageId, false);
            }
            if (negativeText > -1) {
                negativeAltButton.setText(negativeText);
            }
            if (negativeImageId > -1) {
                negativeAltButton.setImageResourceAnimated(negativeImageId, false);
            }
        }

        if (neutralText > -1 || neutralImageId > -1) {
            neutralButton.setVisibility(View.VISIBLE);
            neutralAltButton.setVisibility(View.VISIBLE);
            if (neutralText > -1) {
                neutralButton.setText(neutralText);
            }
            if (neutralImageId > -1) {
                neutralButton.setImageResourceAnimated(neutralImageId, false);
            }
            if (neutralText > -1) {
                neutralAltButton.setText(neutralText);
            }
            if (neutralImageId > -1) {
                neutralAltButton.setImageResourceAnimated(neutralImageId, false);
            }
        }
    }

    /**
     * Changes text and image of both negative copies without touching visibility; the image id
     * comes before the text id, the reverse of configure, and a negative value skips that part.
     */
    public void setNegativeButtonLabels(int negativeImageId, int negativeText) {
        if (this.negativeButton != null) {
            if (negativeText > -1) {
                this.negativeButton.setText(negativeText);
            }
            if (negativeImageId > -1) {
                this.negativeButton.setImageResourceAnimated(negativeImageId, false);
            }
        }
        if (this.negativeAltButton != null) {
            if (negativeText > -1) {
                this.negativeAltButton.setText(negativeText);
            }
            if (negativeImageId > -1) {
                this.negativeAltButton.setImageResourceAnimated(negativeImageId, false);
            }
        }
    }
    /**
     * White text and the plain frame make isRecommended false for this answer at the next
     * arrangement.
     */
    public void setNegativeButtonsPlain() {
        if (this.negativeButton != null) {
            this.negativeButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            this.negativeButton.setFrameDrawable(R.drawable.square_button_frame);
        }
        if (this.negativeAltButton != null) {
            this.negativeAltButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            this.negativeAltButton.setFrameDrawable(R.drawable.square_button_frame);
        }
    }
    /**
     * arrangeButtons looks for this frame, so call this before show(); if more than one answer is
     * marked, negative wins over neutral and neutral over positive.
     */
    public void setNegativeButtonsRecommended() {
        if (this.negativeButton != null) {
            this.negativeButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
            this.negativeButton.setFrameDrawable(R.drawable.square_button_frame_recommended);
        }
        if (this.negativeAltButton != null) {
            this.negativeAltButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
            this.negativeAltButton.setFrameDrawable(R.drawable.square_button_frame_recommended);
        }
    }

    /**
     * Like the negative variant: the image id comes first, visibility is untouched, and negative
     * values are skipped.
     */
    public void setNeutralButtonLabels(int neutralImageId, int neutralText) {
        if (this.neutralButton != null) {
            if (neutralText > -1) {
                this.neutralButton.setText(neutralText);
            }
            if (neutralImageId > -1) {
                this.neutralButton.setImageResourceAnimated(neutralImageId, false);
            }
        }
        if (this.neutralAltButton != null) {
            if (neutralText > -1) {
                this.neutralAltButton.setText(neutralText);
            }
            if (neutralImageId > -1) {
                this.neutralAltButton.setImageResourceAnimated(neutralImageId, false);
            }
        }
    }
    /**
     * Clears the neutral answer's recommended mark on both copies.
     */
    public void setNeutralButtonsPlain() {
        if (this.neutralButton != null) {
            this.neutralButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            this.neutralButton.setFrameDrawable(R.drawable.square_button_frame);
        }
        if (this.neutralAltButton != null) {
            this.neutralAltButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            this.neutralAltButton.setFrameDrawable(R.drawable.square_button_frame);
        }
    }
    /**
     * Marks the neutral answer on both copies; it yields to the negative answer if that one is
     * marked too.
     */
    public void setNeutralButtonsRecommended() {
        if (this.neutralButton != null) {
            this.neutralButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
            this.neutralButton.setFrameDrawable(R.drawable.square_button_frame_recommended);
        }
        if (this.neutralAltButton != null) {
            this.neutralAltButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
            this.neutralAltButton.setFrameDrawable(R.drawable.square_button_frame_recommended);
        }
    }

    /**
     * The image id comes first and visibility is untouched; negative values skip that part.
     */
    public void setPositiveButtonLabels(int positiveImageId, int positiveText) {
        if (this.positiveButton != null) {
            if (positiveText > -1) {
                this.positiveButton.setText(positiveText);
            }
            if (positiveImageId > -1) {
                this.positiveButton.setImageResourceAnimated(positiveImageId, false);
            }
        }
        if (this.positiveAltButton != null) {
            if (positiveText > -1) {
                this.positiveAltButton.setText(positiveText);
            }
            if (positiveImageId > -1) {
                this.positiveAltButton.setImageResourceAnimated(positiveImageId, false);
            }
        }
    }

    /**
     * Clears the positive answer's recommended mark on both copies.
     */
    public void setPositiveButtonsPlain() {
        if (this.positiveButton != null) {
            this.positiveButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            this.positiveButton.setFrameDrawable(R.drawable.square_button_frame);
        }
        if (this.positiveAltButton != null) {
            this.positiveAltButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            this.positiveAltButton.setFrameDrawable(R.drawable.square_button_frame);
        }
    }
    /**
     * Marks the positive answer, which is checked last, so a marked negative or neutral answer
     * takes precedence.
     */
    public void setPositiveButtonsRecommended() {
        if (this.positiveButton != null) {
            this.positiveButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
            this.positiveButton.setFrameDrawable(R.drawable.square_button_frame_recommended);
        }
        if (this.positiveAltButton != null) {
            this.positiveAltButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
            this.positiveAltButton.setFrameDrawable(R.drawable.square_button_frame_recommended);
        }
    }

    /**
     * The visible panel makes answers report extraSpaceShown as true, and the box starts in the
     * given state.
     */
    public void showExtraSpace(boolean checked) {
        if (extraSpaceHolder != null) {
            extraSpaceHolder.setVisibility(View.VISIBLE);
        }
        extraSpaceCheckBox.setChecked(checked);
    }

    /**
     * In narrow mode the rows switch only when all three wide answers are visible; with fewer, the
     * wide row stays and the height is not recomputed. Wide mode always rearranges, shows the wide
     * row and resizes. The null check covers callbacks that arrive before the views are bound.
     */
    @Override
    public void onWidthModeChanged(boolean isNarrow, int width) {
        if (this.questionLabel != null && this.footerButtons != null && this.narrowFooterButtons != null) {
            if (isNarrow) {
                if (countVisiblePrimary() == 3) {
                    arrangeButtons();
                    this.footerButtons.setVisibility(View.GONE);
                    this.narrowFooterButtons.setVisibility(View.VISIBLE);
                    applyMessageSize(questionLabel.getText().toString(), isNarrow);
                }
            } else {
                arrangeButtons();
                this.footerButtons.setVisibility(View.VISIBLE);
                this.narrowFooterButtons.setVisibility(View.GONE);
                applyMessageSize(questionLabel.getText().toString(), isNarrow);
            }
        }
    }

    /**
     * Calls super.dismiss rather than this class's dismiss, so the listener gets onDismissed once
     * per cancel instead of twice.
     */
    @Override
    public void cancel() {
        super.dismiss();
        if (responseListener != null) {
            responseListener.onDismissed();
        }
    }

    /**
     * Reached from the close button and from callers; onDismissed follows the superclass dismiss,
     * while answer clicks never come through here.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (responseListener != null) {
            responseListener.onDismissed();
        }
    }

    /**
     * Buttons are ordered before the dialog appears, so visibility and recommended frames from
     * configure and the setters must already be set when show() is called.
     */
    @Override
    public void show() {
        arrangeButtons();
        super.show();
    }
}
