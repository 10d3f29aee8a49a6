/*
 * Runs an overlay of tutorial panels on top of the puzzle screen. Each public entry point fills
 * steps with panels in display order, stores the listener, makes the overlay visible, starts the
 * looping hand-pointer animations and shows step 0. showStep then slides the chosen panel in,
 * hides the others, and swaps the next and skip buttons for the start button on the last step.
 * Buttons and taps move currentStep; moving outside the list calls finishTutorial, which notifies
 * the listener and hides the overlay, and hiding the overlay runs resetTutorial. labelSide, read
 * from XML attributes, picks the layout and every slide and pointer direction.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Date;


import app.analytics.SoundManager;
import app.util.AppUtility;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.LabelSide;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;
import tek.games.net.jigsawpuzzle.ui.components.torchLayout.TorchLayout;

public class PuzzleTutorialView extends FrameLayout
{
    /**
     * Panels in the order they are shown, indexed by currentStep. Each entry point replaces the
     * whole list. It is null until the first entry point runs, which stepName checks for.
     */
    private ArrayList steps;
    private TutorialListener listener;
    /**
     * Time in milliseconds of the last accepted ACTION_DOWN. Starting at 0 makes the first tap
     * always pass the 1500 ms check.
     */
    private long lastTapTime = 0;
    /**
     * Only showStep changes this, and only to an in-range index. After the tutorial finishes it
     * still points at the last panel shown, so the final analytics events name that panel.
     */
    private int currentStep = 0;
    /**
     * Set in initView. It selects the inflated layout, the slide directions in showView and
     * hideView, the pointer animation variants, and the tray offset in setPuzzleAreaFrame.
     */
    private LabelSide labelSide = LabelSide.RIGHT;
    /**
     * Returned by onTouchEvent for down events. false leaves the down event unconsumed, so the
     * parent can offer it to views behind the overlay.
     */
    private boolean consumeTouches = true;

    /**
     * The drag demo built by animateHandDrag. It is kept so its end listener can restart it and
     * resetTutorial can stop it.
     */
    private AnimatorSet animatorSet;
    /**
     * Number of completed drag-demo runs since animateHandDrag last started. The fourth run
     * advances the tutorial.
     */
    private int tapCount = 0;

    private LinearLayout header;
    private RelativeLayout footer;
    private TorchLayout dragPieceToBoardAltPanel;
    private TorchLayout dragPieceToBoardPanel;
    private TorchLayout zoomOrPanBoardPanel;
    private TorchLayout tapToRotatePanel;
    private TorchLayout modeOptionsMenuPanel;
    private TorchLayout fullOptionsMenuPanel;
    private TorchLayout edgeFilterPanel;
    private TorchLayout boardFocusPanel;
    private TorchLayout appSettingMenuPanel;
    private TorchLayout puzzleSettingMenuPanel;
    private RelativeLayout puzzleAreaHelper;
    private LabelView headerLabel;
    private CompositeButton previousButton;
    private CompositeButton skipButton;
    private CompositeButton startButton;
    private CompositeButton nextButton;
    private LinearLayout handDragAltHolder;
    private ImageView dragPieceImage;
    private ImageView handDragImage;
    private ImageView handZoomImage;
    private ImageView rotatePieceImage;
    private ImageView handRotateImage;
    private ImageView handClickOptions;
    private ImageView handClickEdge;
    private ImageView handClickSettings;
    private ImageView handClickSettingsAlt;
    private ImageView handClickFullOptions;
    private ImageView handClickBoardFocus;
    private LabelView stepLabel;


    public PuzzleTutorialView(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        // Delegates with a default style attribute of 0.
        this(context, attrs,0);
    }

    public PuzzleTutorialView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // Inflation and view binding happen here, with no default style resource.
        initView(context, attrs, defStyleAttr,0);
    }

    public void setTouchPassThrough(boolean passThrough)
    {
        // true makes onTouchEvent return false for down events, while taps still advance the
        // tutorial.
        consumeTouches = !passThrough;
    }

    /**
     * Shows the panel at stepIndex and updates the buttons and the step counter. An index outside
     * the list, such as -1 from going back or steps.size() from going forward, finishes the
     * tutorial instead: no click sound, and isFakeStep decides whether the overlay slides out.
     * callback receives true when the panel's slide-in ends. That happens only if the panel was
     * not already visible.
     */
    private void showStep(int stepIndex, boolean isFakeStep, ValueCallback callback)
    {
        if( stepIndex >= 0 && stepIndex < steps.size() )
        {
            currentStep = stepIndex;

            if( currentStep == 0 )
                hideView(previousButton, true);

            // With a single step, step 0 is also the last, so only the start button is shown.
            if(currentStep+1 == steps.size() )
            {
                // These three disappear without animation so that only the start button slides in.
                hideView(nextButton, false);
                hideView(previousButton, false);
                hideView(skipButton, false);
                showView(startButton, true, null);
            }
            else
            {
                showView(nextButton, true, null);
                showView(skipButton, true, null);
                hideView(startButton, false);
            }

            // hideView ignores views that are not visible, so in practice only the outgoing panel
            // slides out here.
            for( int i = 0; i < steps.size(); i++)
            {
                RelativeLayout details = (RelativeLayout) steps.get(i);
                hideView(details, true);
            }


            // XX becomes the 1-based step and YY the total. For currentStep 2 of 7 steps they
            // become 3 and 7. Single-step tips leave the label untouched.
            if( steps.size() > 1 )
            {
                Resources res = getContext().getResources();
                String stepText = res.getString(R.string.XX_of_YY);
                stepText = stepText.replace("XX", String.valueOf(currentStep+1));
                stepText = stepText.replace("YY", String.valueOf(steps.size()));
                stepLabel.setText(stepText);
            }

            showView((RelativeLayout)steps.get(currentStep),true,callback);

            logEvent("showTutorialStep",stepName(currentStep));
        }
        else
        {
            finishTutorial(true, isFakeStep);
        }
    }

    /**
     * Returns the analytics name for the panel at step by comparing identity with each known
     * panel. An unrecognised or null panel gives the index as text. A null list, an out-of-range
     * index or any exception gives "NA", and exceptions are also logged.
     */
    private String stepName(int step)
    {
        String showingStep = "NA";

        try
        {
            if( steps != null && step >=0 && step <= steps.size()-1 )
            {
                TorchLayout details = (TorchLayout) steps.get(step);
                if (details != null)
                {
                    if (details == dragPieceToBoardAltPanel)
                        showingStep = "pnlDragPieceToBoardAlt";
                    else if( details == dragPieceToBoardPanel)
                        showingStep = "pnlDragPieceToBoard";
                    else if (details == zoomOrPanBoardPanel)
                        showingStep = "pnlZoomOrPanBoard";
                    else if ( details == tapToRotatePanel)
                        showingStep = "pnlTapToRotate";
                    else if(details == modeOptionsMenuPanel)
                        showingStep = "pnlModeOptionsMenu";
                    else if (details == edgeFilterPanel)
                        showingStep = "pnlEdgeFilter";
                    else if (details == appSettingMenuPanel)
                        showingStep = "pnlAppSettingMenu";
                    else if(details == puzzleSettingMenuPanel)
                        showingStep = "pnlPuzzleSettingMenu";
                    else if(details == fullOptionsMenuPanel)
                        showingStep = "pnlFullOptionsMenu";
                    else if(details == boardFocusPanel)
                        showingStep = "pnlBoardFocus";
                    else
                        showingStep = String.valueOf(step);
                }
                else
                {
                    showingStep = String.valueOf(step);
                }
            }
        }
        catch( Exception e)
        {
            AppUtility.logException(e);
        }

        return showingStep;
    }

    /**
     * Makes details visible, sliding it in when animate is true. The slide comes from the left
     * only for a LEFT label side; otherwise, including BOTTOM, it comes from the right. A view
     * that is already visible is left as it is. In that case, and whenever animate is false,
     * callback is never called.
     */
    private void showView(View details, boolean animate, ValueCallback callback)
    {
        if( details.getVisibility() != View.VISIBLE)
        {
            if (animate)
            {
                int animId = R.anim.slide_in_right;
                if (labelSide == LabelSide.LEFT )
                    animId = R.anim.slide_in_left;
                Animation animation = AnimationUtils.loadAnimation(getContext(), animId);
                // The 450 ms duration overrides whatever the animation resource declares, so
                // slides in and out last the same time.
                animation.setDuration(450);

                if( callback != null)
                {
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if( callback != null)
                                callback.onValue(true);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }

                details.startAnimation(animation);
                // Visibility is set in the same pass as the animation starts, so the view draws
                // during its slide instead of appearing at the end.
                details.setVisibility(View.VISIBLE);
            } else
                details.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the seven pointer animations and starts one on each hand or piece image. Several views
     * are given the same Animation object.
     */
    private void startHandAnimations()
    {
        Animation dragPieceAnim = AnimationUtils.loadAnimation(getContext(),R.anim.tutorial_hand_pointer_drag_anim);
        Animation dragReverseanim = AnimationUtils.loadAnimation(getContext(),R.anim.tutorial_hand_pointer_reverse_drag_anim);
        Animation dragUpAnim = AnimationUtils.loadAnimation(getContext(),R.anim.tutorial_hand_pointer_bottom_up_drag_anim);
        Animation zoomPanAnim = AnimationUtils.loadAnimation(getContext(),R.anim.tutorial_hand_pointer_zoom_anim);
        Animation clickAnim = AnimationUtils.loadAnimation(getContext(),R.anim.tutorial_hand_pointer_click_anim);
        Animation clickReversedAnim = AnimationUtils.loadAnimation(getContext(),R.anim.tutorial_hand_pointer_reverse_click_anim);
        Animation rotateAnim = AnimationUtils.loadAnimation(getContext(),R.anim.tutorial_hand_pointer_rotate_anim);

        // With the tray at the bottom, the drag pointer moves upward and most click pointers use
        // the reversed variant.
        if( labelSide == LabelSide.BOTTOM )
        {
            handDragImage.startAnimation(dragUpAnim);
            handClickOptions.startAnimation(clickReversedAnim);
            handClickSettings.startAnimation(clickReversedAnim);
            handClickSettingsAlt.startAnimation(clickAnim);
            handClickFullOptions.startAnimation(clickReversedAnim);
            handClickBoardFocus.startAnimation(clickReversedAnim);
        }
        else
        {
            // On the left and right layouts each pointer mirrors with the side.
            // handClickSettingsAlt always takes the variant opposite to the other click pointers.
            handDragImage.startAnimation(labelSide == LabelSide.LEFT ? dragPieceAnim : dragReverseanim);
            handClickOptions.startAnimation(labelSide == LabelSide.LEFT ? clickAnim : clickReversedAnim);
            handClickSettings.startAnimation(labelSide == LabelSide.LEFT ? clickAnim : clickReversedAnim);
            handClickSettingsAlt.startAnimation(labelSide == LabelSide.LEFT ? clickReversedAnim : clickAnim);
            handClickFullOptions.startAnimation(labelSide == LabelSide.LEFT ? clickAnim : clickReversedAnim);
            handClickBoardFocus.startAnimation(labelSide == LabelSide.LEFT ? clickAnim : clickReversedAnim);
        }

        // These four pointers look the same on every side.
        handZoomImage.startAnimation(zoomPanAnim);
        handRotateImage.startAnimation(clickAnim);
        rotatePieceImage.startAnimation(rotateAnim);
        handClickEdge.startAnimation(clickReversedAnim);
    }

    /**
     * Flashes the current panel's info view and then advances; both flags are passed unchanged to
     * goToNextStep. With a single step, a missing panel or no info view, it advances at once. For
     * example, a one-panel tip finishes straight from a tap. Any exception is logged and the
     * tutorial still advances, with no sound and no slide-out.
     */
    private void advanceWithHighlight(boolean animationTrigger, boolean isFakeAction)
    {
        try
        {
            TorchLayout currentDetails = (TorchLayout) steps.get(currentStep);
            if (currentDetails != null && steps.size() > 1) // the highlight is only shown when there is more than one step
            {
                View theView = currentDetails.getInfoView();
                if (theView != null)
                {
                    // Saved so that BackgroundRestoreListener can put it back after
                    // BadgeFadeListener swaps in the badge background.
                    Drawable originalDrawable = theView.getBackground();
                    // Fades from half to full opacity over 250 ms. BadgeFadeListener sets the
                    // badge at the start and advances at the end, so the step changes about 250 ms
                    // after the trigger.
                    Animation completeAnimation = new AlphaAnimation(0.5f, 1);
                    completeAnimation.setDuration(250);
                    theView.startAnimation(completeAnimation);

                    completeAnimation.setAnimationListener( new BadgeFadeListener(this, theView, originalDrawable, animationTrigger, isFakeAction) );
                }
                else
                {
                    goToNextStep(animationTrigger, isFakeAction);
                }
            }
            else
            {
                goToNextStep(animationTrigger, isFakeAction);
            }
        }
        catch( Exception e)
        {
            AppUtility.logException(e);
            goToNextStep(true, false);
        }
    }



    /**
     * Package-private so BadgeFadeListener can call it. animationTrigger true marks an automatic
     * advance, which skips the click sound. isFakeAction becomes the slide-out flag if this passes
     * the last step.
     */
    final void goToNextStep(boolean animationTrigger, boolean isFakeAction)
    {
        if( !animationTrigger)
            playSound(50,"button_click");
        showStep(currentStep+1, isFakeAction, null);
        // Logged after showStep, so it names the new panel. If the tutorial just finished, it
        // names the last panel because currentStep did not move.
        logEvent("NextTutorialStep", stepName(currentStep));
    }

    /**
     * Always clicks. Stepping back from the first step finishes the tutorial with a sliding exit.
     */
    private void goToPreviousStep()
    {
        playSound(50,"button_click");
        showStep(currentStep-1, true, null);
        logEvent("PreviousTutorialStep", stepName(currentStep));
    }

    /**
     * Without a listener nothing happens, and the overlay stays up. Otherwise onSkip runs before
     * the overlay slides out, and resetTutorial runs when the slide ends.
     */
    private void skipTutorial()
    {
        if( listener != null)
        {
            playSound(50,"button_click");
            listener.onSkip();
            hideView(this,true);
            logEvent("TutorialSkipped", stepName(currentStep));
        }
    }

    private void logEvent(String eventName, String stepDetails)
    {
        // Each analytics event carries the panel name under the key "step".
        Bundle extras = new Bundle();
        extras.putString("step",stepDetails);
        AppUtility.logAnalyticsEvent(getContext(), eventName, extras);
    }

    /**
     * Without a listener nothing happens. Otherwise onComplete runs first. The overlay then hides,
     * sliding when isFakeAction is true, and resetTutorial follows once it is hidden.
     */
    private void finishTutorial( boolean animationTrigger, boolean isFakeAction)
    {
        if( listener != null)
        {
            if( !animationTrigger)
                playSound(50,"button_click");
            listener.onComplete();
            hideView(this, isFakeAction );
            logEvent("tutorial_step_completed", stepName(currentStep));
        }
    }

    /**
     * Hides details if it is visible, sliding out to the left, or to the right for a LEFT label
     * side, over 450 ms. With animation the view stays visible until the slide ends and only then
     * becomes GONE. When details is this overlay, resetTutorial runs after it is gone, so the
     * panels are not cleared mid-slide.
     */
    private void hideView(View details, boolean animate)
    {
        if( details.getVisibility() == View.VISIBLE )
        {
            if (animate)
            {
                int animId = R.anim.slide_out_left;
                if( labelSide == LabelSide.LEFT)
                    animId = R.anim.slide_out_right;
                Animation animation = AnimationUtils.loadAnimation(getContext(), animId);
                animation.setDuration(450);
                details.startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        details.setVisibility(View.GONE);
                        if( details instanceof PuzzleTutorialView)
                            resetTutorial();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {

                    }
                });
            }
            else
            {
                details.setVisibility(View.GONE);
                if( details instanceof PuzzleTutorialView)
                    resetTutorial();
            }
        }
    }

    private void playSound(long milliDelay, String name)
    {
        // The sound is played after milliDelay milliseconds.
        SoundManager.getInstance(getContext()).playEffect(name,milliDelay);
    }

    /**
     * Single-panel drag demo with the header and footer hidden and the torch enabled on the alt
     * panel. Once the panel has slid in, the callback starts animateHandDrag toward the target.
     * targetX and targetY must be in the same coordinate space as the hand holder's getX and getY,
     * which is that of its parent. The header and start button keep the texts set by
     * resetTutorial.
     */
    public void startWithTarget(TutorialListener tutorialListener, int targetX, int targetY)
    {
        steps = new ArrayList();
        listener = tutorialListener;

        header.setVisibility(View.GONE);
        footer.setVisibility(View.GONE);
        dragPieceToBoardAltPanel.setTorchEnabled(true);
        steps.add(dragPieceToBoardAltPanel);

        if( steps.size() > 0 )
        {
            setVisibility(View.VISIBLE);
            startHandAnimations();
            showStep(0,true, new ValueCallback() {
                @Override
                public void onValue(Object returnValue) {
                    animateHandDrag(targetX, targetY);
                }
            });
        }
        else
        {
            resetTutorial();
        }
    }

    /**
     * Shows one panel as a standalone tip, with the header reading tutorial_tip and the start
     * button relabelled. Because the only step is both first and last, showStep shows just the
     * start button and no counter. Header and footer visibility is left as the previous entry
     * point set it.
     */
    public void showBoardFocus(TutorialListener tutorialListener)
    {
        steps = new ArrayList();
        listener = tutorialListener;

        steps.add(boardFocusPanel);

        if( steps.size() > 0 )
        {
            headerLabel.setText(R.string.tutorial_tip);
            startButton.setText(R.string.ok_with_space);
            setVisibility(View.VISIBLE);
            startHandAnimations();
            showStep(0,true, null);
        } else
        {
            resetTutorial();
        }
    }

    /**
     * The same single-tip pattern as showBoardFocus. This one also forces the header and footer
     * visible.
     */
    public void showDragPiece(TutorialListener tutorialListener)
    {
        steps = new ArrayList();
        listener = tutorialListener;

        header.setVisibility(View.VISIBLE);
        footer.setVisibility(View.VISIBLE);
        steps.add(dragPieceToBoardPanel);

        if( steps.size() > 0 )
        {
            headerLabel.setText(R.string.tutorial_tip);
            startButton.setText(R.string.ok_with_space);
            setVisibility(View.VISIBLE);
            startHandAnimations();
            showStep(0,true, null);
        } else
        {
            resetTutorial();
        }
    }

    /**
     * The same single-tip pattern as showBoardFocus, with the tap-to-rotate panel.
     */
    public void showTapToRotate(TutorialListener tutorialListener)
    {
        steps = new ArrayList();
        listener = tutorialListener;

        steps.add(tapToRotatePanel);

        if( steps.size() > 0 )
        {
            headerLabel.setText(R.string.tutorial_tip);
            startButton.setText(R.string.ok_with_space);
            setVisibility(View.VISIBLE);
            startHandAnimations();
            showStep(0,true, null);
        } else
        {
            resetTutorial();
        }
    }

    /**
     * The same single-tip pattern as showBoardFocus, with the edge filter panel.
     */
    public void showEdgeFilter(TutorialListener tutorialListener)
    {
        steps = new ArrayList();
        listener = tutorialListener;

        steps.add(edgeFilterPanel);

        if( steps.size() > 0 )
        {
            headerLabel.setText(R.string.tutorial_tip);
            startButton.setText(R.string.ok_with_space);
            setVisibility(View.VISIBLE);
            startHandAnimations();
            showStep(0,true, null);
        } else
        {
            resetTutorial();
        }
    }

    /**
     * The same single-tip pattern as showBoardFocus, with the app setting menu panel.
     */
    public void showAppSetting(TutorialListener tutorialListener)
    {
        steps = new ArrayList();
        listener = tutorialListener;

        steps.add(appSettingMenuPanel);

        if( steps.size() > 0 )
        {
            headerLabel.setText(R.string.tutorial_tip);
            startButton.setText(R.string.ok_with_space);
            setVisibility(View.VISIBLE);
            startHandAnimations();
            showStep(0,true, null);
        } else
        {
            resetTutorial();
        }
    }

    /**
     * The same single-tip pattern as showBoardFocus, with the full options menu panel.
     */
    public void showFullOptions(TutorialListener tutorialListener)
    {
        steps = new ArrayList();
        listener = tutorialListener;

        steps.add(fullOptionsMenuPanel);

        if( steps.size() > 0 )
        {
            headerLabel.setText(R.string.tutorial_tip);
            startButton.setText(R.string.ok_with_space);
            setVisibility(View.VISIBLE);
            startHandAnimations();
            showStep(0,true, null);
        } else
        {
            resetTutorial();
        }
    }

    /**
     * The same single-tip pattern as showBoardFocus, with the mode options menu panel.
     */
    public void showModeOptions(TutorialListener tutorialListener)
    {
        steps = new ArrayList();
        listener = tutorialListener;

        steps.add(modeOptionsMenuPanel);

        if( steps.size() > 0 )
        {
            headerLabel.setText(R.string.tutorial_tip);
            startButton.setText(R.string.ok_with_space);
            setVisibility(View.VISIBLE);
            startHandAnimations();
            showStep(0,true, null);
        } else
        {
            resetTutorial();
        }
    }


    /**
     * The same single-tip pattern as showBoardFocus, with the zoom or pan panel.
     */
    public void showZoomPan(TutorialListener tutorialListener)
    {
        steps = new ArrayList();
        listener = tutorialListener;

        steps.add(zoomOrPanBoardPanel);

        if( steps.size() > 0 )
        {
            headerLabel.setText(R.string.tutorial_tip);
            startButton.setText(R.string.ok_with_space);
            setVisibility(View.VISIBLE);
            startHandAnimations();
            showStep(0,true, null);
        } else
        {
            resetTutorial();
        }
    }



    public void showTutorial(boolean includePuzzleTray, boolean includeRotate, boolean includeZoom, TutorialListener tutorialListener)
    {
        // The short form always uses the mode-options and app-setting panels instead of the
        // full-options and board-focus ones.
        showTutorialPanels(includePuzzleTray, false, includeRotate, includeZoom, tutorialListener);
    }

    /**
     * Builds the multi-step tutorial; the header and start texts stay as resetTutorial set them.
     * With the tray included, the order is drag, then optional rotate and zoom, edge filter, full
     * or mode options, puzzle settings, and board focus or app settings. For example, tray, rotate
     * and zoom with fullOptions false give 7 steps. Without the tray there is at most the rotate
     * panel. With no steps at all, the overlay just resets and the listener is never called.
     */
    public void showTutorialPanels(boolean includePuzzleTray, boolean fullOptions, boolean includeRotate, boolean includeZoom, TutorialListener tutorialListener)
    {
        steps = new ArrayList();
        listener = tutorialListener;

        if( includePuzzleTray )
        {
            // Only this branch touches the header and footer; the rotate-only path keeps whatever
            // state they had.
            header.setVisibility(View.VISIBLE);
            footer.setVisibility(View.VISIBLE);
            steps.add(dragPieceToBoardPanel);

            if( includeRotate )
                steps.add(tapToRotatePanel);

            if( includeZoom )
                steps.add(zoomOrPanBoardPanel);

            steps.add(edgeFilterPanel);
            if( fullOptions )
                steps.add(fullOptionsMenuPanel);
            else
                steps.add(modeOptionsMenuPanel);

            steps.add(puzzleSettingMenuPanel);

            if( fullOptions )
                steps.add(boardFocusPanel);
            else
                steps.add(appSettingMenuPanel);
        }
        else if( includeRotate)
        {
            steps.add(tapToRotatePanel);
        }


        if( steps.size() > 0 )
        {
            setVisibility(View.VISIBLE);
            startHandAnimations();
            showStep(0,true, null);
        }
        else
        {
            resetTutorial();
        }
    }

    protected void initView(Context context, AttributeSet attrset, int defStyleAttr, int defStyleRes)
    {
        // Attributes are read by index in the custom_layout styleable. Index 0 is a boolean that
        // picks LEFT over RIGHT. Index 1 is an optional string that LabelSide.fromString may turn
        // into another side, falling back to the side already chosen.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrset, R.styleable.custom_layout, defStyleAttr, defStyleRes );

        boolean leftHanded = typedArray.getBoolean(0, false);
        if( leftHanded )
            labelSide = LabelSide.LEFT;
        else
            labelSide = LabelSide.RIGHT;

        String sideSetting = typedArray.getString(1);
        if( sideSetting != null)
            labelSide = LabelSide.fromString(sideSetting, labelSide);


        // Each side has its own layout, but all of them must supply every id looked up below.
        if( labelSide == LabelSide.LEFT)
            inflate(context, R.layout.puzzle_tutorial_left_handed_view, this);
        else if( labelSide == LabelSide.RIGHT)
            inflate(context, R.layout.puzzle_tutorial_view, this);
        else if( labelSide == LabelSide.BOTTOM)
            inflate(context, R.layout.puzzle_tutorial_tray_bottom_view,this);

        header = findViewById(R.id.pnlHeader);
        footer = findViewById(R.id.pnlFooter);
        dragPieceToBoardAltPanel = findViewById(R.id.pnlDragPieceToBoardAlt);
        dragPieceToBoardPanel = findViewById(R.id.pnlDragPieceToBoard);
        zoomOrPanBoardPanel = findViewById(R.id.pnlZoomOrPanBoard);
        tapToRotatePanel = findViewById(R.id.pnlTapToRotate);
        modeOptionsMenuPanel = findViewById(R.id.pnlModeOptionsMenu);
        fullOptionsMenuPanel = findViewById(R.id.pnlFullOptionsMenu);
        edgeFilterPanel = findViewById(R.id.pnlEdgeFilter);
        boardFocusPanel = findViewById(R.id.pnlBoardFocus);
        appSettingMenuPanel = findViewById(R.id.pnlAppSettingMenu);
        puzzleSettingMenuPanel = findViewById(R.id.pnlPuzzleSettingMenu);
        puzzleAreaHelper = findViewById(R.id.pnlPuzzleAreaHelper);
        headerLabel = findViewById(R.id.lblHeader);
        previousButton = findViewById(R.id.btnPreviousStep);
        skipButton = findViewById(R.id.btnSkipTutorial);
        startButton = findViewById(R.id.btnStartPlaying);
        nextButton = findViewById(R.id.btnNextStep);
        handDragAltHolder = findViewById(R.id.pnlHandDragAltHolder);
        dragPieceImage = findViewById(R.id.imgDragPuzzlePiece);
        handDragImage = findViewById(R.id.imgHandDrag);
        handZoomImage = findViewById(R.id.imgHandZoomIn);
        handRotateImage = findViewById(R.id.imgHandRotate);
        rotatePieceImage = findViewById(R.id.imgRotatePuzzlePiece);
        handClickOptions = findViewById(R.id.imgHandClickOptions);
        handClickEdge = findViewById(R.id.imgHandClickEdge);
        handClickSettings = findViewById(R.id.imgHandClickSettings);
        handClickSettingsAlt = findViewById(R.id.imgHandClickSettingsAlt);
        handClickFullOptions = findViewById(R.id.imgHandClickFullOptions);
        handClickBoardFocus = findViewById(R.id.imgHandClickBoardFocus);
        stepLabel = findViewById(R.id.txtTutorialStep);

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPreviousStep();
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipTutorial();
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A deliberate finish: it clicks and slides the overlay out.
                finishTutorial(false, true);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A button press: it clicks, and if it were to pass the last step the overlay
                // would slide out.
                goToNextStep(false, true);
            }
        });

        // Leaves the overlay and every panel hidden until an entry point runs.
        resetTutorial();
    }

    /**
     * Reacts only while the overlay is visible and only to ACTION_DOWN; the mask ignores the
     * pointer index bits. An accepted tap advances with the highlight, no sound and no slide-out.
     * For example, with the last accepted tap at 1000 ms, a tap at 2000 ms is swallowed and one at
     * 2600 ms is accepted. Swallowed taps still return consumeTouches, and any other event returns
     * false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if( getVisibility() == View.VISIBLE )
        {
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
            {
                // ignore taps that follow the last accepted one too closely
                Date now = new Date();
                long difference = now.getTime() - lastTapTime;
                if (difference > 1500) {
                    advanceWithHighlight(true, false);
                    // The time is taken after advanceWithHighlight returns, so the 1500 ms window
                    // starts once the advance has been set off.
                    lastTapTime = new Date().getTime();
                }

                return consumeTouches;
            }
        }

        return false;
    }

    /**
     * Plays a looping demo of dragging a piece to (toX, toY). It runs only when the holder is
     * visible and sits at a non-zero x and y. Each run goes: scale up to 1.1 and back, fade the
     * piece in, move for 2000 ms with deceleration after a 350 ms delay, press down to 0.9 and
     * back, then fade the piece out. That is about 400 + 50 + 2350 + 350 + 50 = 3200 ms.
     */
    public void animateHandDrag(int toX, int toY) {
        if( handDragAltHolder != null ) {
            tapCount = 0;
            if (handDragAltHolder.getVisibility() == View.VISIBLE && handDragAltHolder.getX() != 0 && handDragAltHolder.getY() != 0)
            {
                float distanceX, distanceY;
                // Aims the holder's horizontal centre at toX. Example: x 100, width
                // 100 and toX 500 give distanceX 350.
                distanceX = (float) toX - (handDragAltHolder.getX() + handDragAltHolder.getWidth() / 2);

                // Vertically, it aims a quarter of the way down the holder rather than at its
                // centre. For example, y 200, height 80 and toY 600 give distanceY 380.
                distanceY = (float) toY - (handDragAltHolder.getY() + handDragAltHolder.getHeight() / 4);

                handDragAltHolder.clearAnimation();
                // Both moves start from translation 0. The end listener resets the translation
                // before each rerun so that every run covers the same path.
                ObjectAnimator translateAnimationX = ObjectAnimator.ofFloat(handDragAltHolder, "translationX", 0, distanceX);
                ObjectAnimator translateAnimationY = ObjectAnimator.ofFloat(handDragAltHolder, "translationY", 0, distanceY);


                translateAnimationX.setInterpolator(new DecelerateInterpolator());
                translateAnimationY.setInterpolator(new DecelerateInterpolator());

                translateAnimationX.setDuration(2000);
                translateAnimationY.setDuration(2000);
                translateAnimationX.setStartDelay(350);
                translateAnimationY.setStartDelay(350);
                translateAnimationX.setRepeatCount(0);
                translateAnimationY.setRepeatCount(0);
                translateAnimationX.setRepeatMode(ValueAnimator.RESTART);
                translateAnimationY.setRepeatMode(ValueAnimator.RESTART);

                ObjectAnimator pickAnimationX = ObjectAnimator.ofFloat(handDragAltHolder, "scaleX", 1.0f, 1.1f);
                ObjectAnimator pickAnimationY = ObjectAnimator.ofFloat(handDragAltHolder, "scaleY", 1.0f, 1.1f);

                pickAnimationX.setDuration(150);
                pickAnimationY.setDuration(150);
                pickAnimationX.setStartDelay(100);
                pickAnimationY.setStartDelay(100);
                pickAnimationX.setRepeatCount(1);
                pickAnimationY.setRepeatCount(1);
                pickAnimationX.setRepeatMode(ValueAnimator.REVERSE);
                pickAnimationY.setRepeatMode(ValueAnimator.REVERSE);

                ObjectAnimator downAnimationX = ObjectAnimator.ofFloat(handDragAltHolder, "scaleX", 1.0f, 0.9f);
                ObjectAnimator downAnimationY = ObjectAnimator.ofFloat(handDragAltHolder, "scaleY", 1.0f, 0.9f);

                downAnimationX.setDuration(150);
                downAnimationY.setDuration(150);
                downAnimationX.setStartDelay(50);
                downAnimationY.setStartDelay(50);
                downAnimationX.setRepeatCount(1);
                downAnimationY.setRepeatCount(1);
                downAnimationX.setRepeatMode(ValueAnimator.REVERSE);
                downAnimationY.setRepeatMode(ValueAnimator.REVERSE);

                ObjectAnimator showImageAnimation = ObjectAnimator.ofFloat(dragPieceImage, "alpha", 0f, 1.0f);
                showImageAnimation.setDuration(50);
                showImageAnimation.setStartDelay(0);
                showImageAnimation.setRepeatCount(0);
                showImageAnimation.setRepeatMode(ValueAnimator.REVERSE);

                ObjectAnimator resetImageAnimation = ObjectAnimator.ofFloat(dragPieceImage, "alpha", 1.0f, 0f);
                resetImageAnimation.setDuration(50);
                resetImageAnimation.setStartDelay(0);
                resetImageAnimation.setRepeatCount(0);
                resetImageAnimation.setRepeatMode(ValueAnimator.REVERSE);

                animatorSet = new AnimatorSet();
                animatorSet.play(translateAnimationX).with(translateAnimationY);
                animatorSet.play(pickAnimationX).with(pickAnimationY);
                animatorSet.play(downAnimationX).with(downAnimationY);
                // These after() links chain the pairs in sequence: pick, then show the piece, then
                // move, then press, then hide the piece. Each with() partner runs alongside its
                // leader.
                animatorSet.play(showImageAnimation).after(pickAnimationX);
                animatorSet.play(translateAnimationX).after(showImageAnimation);
                animatorSet.play(downAnimationX).after(translateAnimationX);
                animatorSet.play(resetImageAnimation).after(downAnimationX);

                animatorSet.start();
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        super.onAnimationEnd(animation);

                        // The loop stops once the alt panel has been hidden, so a finished or
                        // reset tutorial does not restart it.
                        if( dragPieceToBoardAltPanel.getVisibility() == View.VISIBLE)
                        {
                            tapCount++;
                            // Runs 1 to 3 restart the demo. The end of run 4 advances the tutorial
                            // with a click and a possible slide-out.
                            if (tapCount < 4) {
                                if (animatorSet != null) {
                                    handDragAltHolder.setTranslationX(0);
                                    handDragAltHolder.setTranslationY(0);

                                    dragPieceImage.setAlpha(0.0f);
                                    // On reruns the whole set waits an extra 200 ms before
                                    // starting.
                                    animatorSet.setStartDelay(200);
                                    animatorSet.start();
                                }
                            } else {
                                advanceWithHighlight(false, true);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Fits the helper panel inside the puzzle area with a 20-pixel inset on every side. For
     * example, an area at left 100, top 50, 800 by 600 gives a 760 by 560 helper at margins 120
     * and 70. On the LEFT side, the dimension at index 31 of the puzzle_play styled attributes (0
     * if unset) is added to the left margin. The helper's layout params must be RelativeLayout
     * params.
     */
    public void setPuzzleAreaFrame(Rect puzzleArea)
    {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) puzzleAreaHelper.getLayoutParams();
        layoutParams.width = puzzleArea.width()-40;
        layoutParams.height = puzzleArea.height()-40;

        if( labelSide == LabelSide.LEFT)
        {
            int trayOffset = (int) getContext().getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(31, 0);
            layoutParams.setMargins(trayOffset + puzzleArea.left + 20, puzzleArea.top + 20, 0, 0);
        }
        else if( labelSide == LabelSide.RIGHT)
        {
            layoutParams.setMargins(puzzleArea.left + 20, puzzleArea.top + 20, 0, 0);
        }
        else if( labelSide == LabelSide.BOTTOM)
        {
           layoutParams.setMargins(puzzleArea.left + 20, puzzleArea.top + 20, 0, 0);
        }

        puzzleAreaHelper.setLayoutParams(layoutParams);
    }


    /**
     * Returns the overlay to its hidden starting state at once, with no animation. This runs from
     * initView, when the overlay itself is hidden, and when an entry point has no steps. The
     * header and footer visibility is not touched.
     */
    public void resetTutorial()
    {
        setVisibility(View.GONE);
        dragPieceToBoardAltPanel.setVisibility(View.GONE);
        dragPieceToBoardPanel.setVisibility(View.GONE);
        zoomOrPanBoardPanel.setVisibility(View.GONE);
        tapToRotatePanel.setVisibility(View.GONE);
        modeOptionsMenuPanel.setVisibility(View.GONE);
        fullOptionsMenuPanel.setVisibility(View.GONE);
        edgeFilterPanel.setVisibility(View.GONE);
        boardFocusPanel.setVisibility(View.GONE);
        appSettingMenuPanel.setVisibility(View.GONE);
        puzzleSettingMenuPanel.setVisibility(View.GONE);
        previousButton.setVisibility(View.GONE);
        skipButton.setVisibility(View.GONE);
        startButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);

        if( animatorSet != null) {
            // Listeners are removed first so that ending the set does not trigger the end
            // listener, which would restart the demo or advance the tutorial.
            animatorSet.removeAllListeners();
            animatorSet.end();
            animatorSet.cancel();
        }

        handDragAltHolder.clearAnimation();
        dragPieceImage.clearAnimation();
        handDragImage.clearAnimation();
        handZoomImage.clearAnimation();
        handRotateImage.clearAnimation();
        rotatePieceImage.clearAnimation();
        handClickOptions.clearAnimation();
        handClickEdge.clearAnimation();
        handClickFullOptions.clearAnimation();
        handClickBoardFocus.clearAnimation();
        handClickSettings.clearAnimation();
        handClickSettingsAlt.clearAnimation();

        // These default texts are what the multi-step tutorial and the drag demo display, since
        // those entry points do not set their own.
        headerLabel.setText(R.string.tutorial);
        startButton.setText(R.string.finish_tutorial);
    }

    /**
     * onComplete comes from finishTutorial and onSkip from skipTutorial. Both run before the
     * overlay hides, and neither runs if no listener was supplied.
     */
    public interface TutorialListener
    {
        void onComplete();
        void onSkip();
    }
}
