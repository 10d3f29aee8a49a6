/*
 * Base class for dialogs that drop in from above with a scale, tilt and shake animation and slide
 * back up when dismissed. Construction configures the window and builds both animator sets.
 * Content is wrapped in a ConfigChangeLayout, either synchronously or through AsyncLayoutInflater,
 * and show() does nothing until that content is set. On show it registers with a GameActivityBase
 * owner for configuration changes and caps a phone window at 90% of a screen dimension chosen by
 * orientation, telling a WidthChangeListener when it shrinks or restores the width. A rotation
 * either dismisses the dialog or notifies an OrientationListener and reapplies the cap; dismissal
 * unregisters from the owner and finishes the real Dialog dismissal when the exit animation ends.
 */
package app.dialogs;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import app.analytics.SoundManager;
import app.base.GameActivityBase;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import app.util.AppUtility;
import app.util.FirstInstallGate;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

public abstract class SlideDownDialog extends Dialog implements DialogInterface.OnShowListener, ConfigChangeLayout.ConfigChangeListener {

    //region Fields
    private AnimatorSet showAnimator;
    private AnimatorSet dismissAnimator;
    /**
     * The window's decor view stays invisible from setup until onShow, and both animator sets move
     * it.
     */
    private View decorView;
    /**
     * Set only once content is attached; show() and inflateContent both check it.
     */
    private boolean contentSet = false;
    /**
     * The width from before the first shrink, or -1 while the window has never been shrunk.
     */
    private int originalWidth = -1;
    /**
     * The last orientation seen, compared on show and on configuration changes to detect a
     * rotation.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    private boolean fullscreen;
    private boolean dismissOnRotate;
    private boolean limitWidth;
    private WidthChangeListener sizeListener;
    private OrientationListener orientationListener;
    //endregion

    //region Width Reduction Helper
    private int computeMaxWidth(int orientation){
        // -1 is returned when there is no context or the lookup throws, and applyMaxWidth's max >
        // 1 check then skips all resizing.
        int max = -1;

        try {

            if (getContext() != null) {

                boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
                int[] size = AppUtility.getScreenDimensionsRaw(getContext());
                // The first value of the raw dimensions is used in landscape and the second
                // otherwise; for example, {2340, 1080} in landscape gives 2340 * 90 / 100 = 2106.
                int screenWidth = isLandscape ? size[0] : size[1];

                max = (screenWidth * 90) / 100;
            }
        }
        catch (Exception e){
            AppUtility.logException(e);
        }
        return max;
    }

    private void applyMaxWidth(int orientation){

        if(!limitWidth)
            return;

        // Only phone-sized windows with width limiting enabled are ever capped.
        if(getContext() == null || AppUtility.isTablet(getContext()))
            return;

        WindowManager.LayoutParams params = this.getWindow().getAttributes();

        //get max allowed width
        int max = computeMaxWidth(orientation);

        // Requiring params.width > 0 excludes the negative layout constants MATCH_PARENT and
        // WRAP_CONTENT, which carry no pixel width to compare.
        if(max > 1 && params.width > 0) {

            //shrink?
            if (params.width >= max) {

                // Only the first shrink records the width, so repeated shrinks keep the true
                // original.
                if (this.originalWidth == -1)
                    this.originalWidth = params.width;

                // Example: a width of 1000 with a cap of 972 is set to 972, and originalWidth
                // keeps 1000.
                params.width = max;
                this.getWindow().setAttributes(params);

                if(this.sizeListener != null)
                    this.sizeListener.onWidthModeChanged(true,orientation);

                AppUtility.logInfo("checkForMaxWidth", "Reduce originalWidth: " + max);
            }
            else {
                //restore?
                if (this.originalWidth > 0 && this.originalWidth <= max) {

                    params.width = this.originalWidth;
                    this.getWindow().setAttributes(params);

                    if(this.sizeListener != null)
                        this.sizeListener.onWidthModeChanged(false,orientation);

                    AppUtility.logInfo("checkForMaxWidth", "Back to originalWidth: " + this.originalWidth);
                }
            }
        }
    }
    //endregion

    //region Initialization
    private void setupWindow(int resource,long animDelay,boolean checkSize,boolean isDimmed){

        // No title and cancelable. The show listener is what reveals the decor and starts the
        // entrance animation.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setCancelable(true);
        this.setOnShowListener(this);
        // This stores the result of AppUtility.isDisplaySizeAllowed, not the raw checkSize
        // argument, and immersive mode is set only when it is false.
        this.fullscreen = checkSize;

        if(!fullscreen)
            AppUtility.setImmersiveDialog(this);

        //dim the background?
        if(!isDimmed) {
            // Without dimming, the window behind stays undimmed; with it, the backdrop is darkened
            // to 70%.
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        if(isDimmed)
            this.getWindow().setDimAmount(0.7f);

        // A transparent window background means only the inflated layout's own drawing shows.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        decorView = getWindow().getDecorView();
        decorView.setVisibility(View.INVISIBLE);

        createAnimations(decorView,animDelay);

        // -1 means no layout yet, so a subclass must call setContentLayout or inflateContent
        // before show() does anything.
        if(resource != -1)
            setContentLayout(resource);
    }
    private void createAnimations(View decorView,long animDelay){


        showAnimator = new AnimatorSet();

        // The drop, scale and tilt each take animDelay, while the side-to-side shake between ±25
        // and the fade-in take 1.5 times as long. With 250 that is 250 ms and 375 ms.
        showAnimator.playTogether(ObjectAnimator.ofFloat(decorView, "scaleX", 0.4F, 0.7F, 1.0F).setDuration(animDelay),
                ObjectAnimator.ofFloat(decorView, "scaleY", 0.4F, 0.7F, 1.0F).setDuration(animDelay),
                ObjectAnimator.ofFloat(decorView, "rotation", 20f, 0f).setDuration(animDelay),
                ObjectAnimator.ofFloat(decorView, "translationY", AppUtility.dpToPx(getContext(),300) * -1, 0f).setDuration(animDelay),
                ObjectAnimator.ofFloat(decorView, "translationX", 0.0F, 0.1F, -25.0F, 0.26F, 25.0F, 0.42F, -25.0F, 0.58F, 25.0F, 0.74F, -25.0F, 0.9F, 1.0F, 0.0F).setDuration((3 * animDelay) / 2),
                ObjectAnimator.ofFloat(decorView, "alpha", 0.0F,1.0F).setDuration((3 * animDelay) / 2)
        );

        dismissAnimator = new AnimatorSet();
        // The exit rises 300dp over animDelay while fading out over 1.5 times that, the reverse of
        // the entrance drop.
        dismissAnimator.playTogether(ObjectAnimator.ofFloat(decorView, "translationY", 0f, AppUtility.dpToPx(getContext(),300) * -1).setDuration(animDelay),
                ObjectAnimator.ofFloat(decorView, "alpha", 1.0F,0.0F).setDuration((3 * animDelay) / 2));
    }
    //endregion

    //region Animation Methods
    private void animateDismiss(final ValueCallback callback){

        //play close sound
        trackEvent(25,"dialog_close");

        // Unregistering from the owner first means rotations during the exit animation no longer
        // reach onConfigurationChanged.
        if(getOwnerActivity() instanceof GameActivityBase)
            ((GameActivityBase)getOwnerActivity()).setConfigListener(null);

        // A new listener is added on every call and removes itself when the animation ends, so
        // each one calls dismissWindow and its callback only once.
        dismissAnimator.start();
        dismissAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }
            @Override
            public void onAnimationEnd(Animator animator) {
                animator.removeListener(this);
                // The decor is hidden before the real Dialog dismissal, back in the state the
                // window started in.
                decorView.setVisibility(View.INVISIBLE);
                dismissWindow();

                if(callback != null)
                    callback.onValue(true);
            }
            @Override
            public void onAnimationCancel(Animator animator) {

            }
            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    private void dismissWindow(){
        try{
            // Calls Dialog's own dismiss, bypassing this class's animated override; failures such
            // as an already removed window are only logged.
            super.dismiss();
        }
        catch (Exception e){
            AppUtility.logInfo("SlideDownDialog","dispose ERR " + e.getMessage());
        }
    }

    @Override
    public void dismiss() {
        // Every plain dismiss, including one from onConfigurationChanged, goes through the exit
        // animation, and the window is removed only when it ends.
        animateDismiss(null);
    }

    public void dismissWithCallback(ValueCallback callback){

        try{
            animateDismiss(callback);
            // This is Dialog's own dismiss, so the window is removed right after the animation
            // starts, while the callback still fires when the animation ends.
            super.dismiss();
        }
        catch (Exception e){
            AppUtility.logInfo("SlideDownDialog","dismiss ERR " + e.getMessage());
        }
    }

    public void dismissWithAnimation(boolean playAnim){

        try{
            // With playAnim false, the window is removed at once, with no exit animation and no
            // close sound.
            if(playAnim)
                animateDismiss(null);

            super.dismiss();
        }
        catch (Exception e){
            AppUtility.logInfo("SlideDownDialog","dismiss ERR " + e.getMessage());
        }
    }
    //endregion

    //region Public Methods
    @Override
    public boolean isShowing(){
        // The decor stays invisible from show() until onShow starts the entrance animation, and
        // Dialog.isShowing reads the decor's visibility; the window is showing once it is added.
        return super.isShowing() || (decorView != null && decorView.getParent() != null);
    }
    public boolean isFullscreen(){
        return this.fullscreen;
    }
    public void trackEvent(long delay,String effect){

        // Despite the name, this plays the named sound effect after the given delay in ms.
        SoundManager.getInstance(getContext()).playEffect(effect,delay);
    }
    /**
     * An empty hook, run at the end of a successful show().
     */
    public void onShown(){

    }
    public void setSizeListener(WidthChangeListener sizeChangeListener){
        this.sizeListener = sizeChangeListener;
    }
    public void setContentLayout(int resid){

        // The wrapper reports configuration changes to this dialog's onConfigurationChanged.
        ConfigChangeLayout configLayout = new ConfigChangeLayout(getContext());
        configLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        configLayout.setOnConfigurationChangedListener(this);

        // Inflated against the wrapper, so the layout's own root width and height apply.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View contentView = inflater.inflate(resid, configLayout, false);
        configLayout.addView(contentView);
        this.setContentView(configLayout);

        // Recording the orientation here lets show() notice a rotation that happened after content
        // was set; contentSet unlocks show().
        orientation = getContext().getResources().getConfiguration().orientation;
        contentSet = true;
    }

    public void setPanelMinHeight(DialogSize size){

        try {
            // This only has an effect on devices the AppUtility device check flags, and elsewhere
            // the minimum height is left alone.
            if (AppUtility.isSamsungTablet(getContext())) {
                ViewGroup parentPanel = findViewById(R.id.pnlDialogContainer);

                if (parentPanel != null) {

                    AppUtility.logInfo("SlideDownDialog", "pnlDialogContainer found!");

                    // DialogSize.DEFAULT falls through every branch and keeps the panel's current
                    // minimum.
                    int minHeight = parentPanel.getMinimumHeight();

                    if (size == DialogSize.SMALL) {
                        minHeight = (int) getContext().getResources().getDimension(R.dimen.default_dialog_small_min_height_dp);
                    } else if (size == DialogSize.MEDIUM) {
                        minHeight = (int) getContext().getResources().getDimension(R.dimen.default_dialog_medium_min_height_dp);
                    } else if (size == DialogSize.LARGE) {
                        minHeight = (int) getContext().getResources().getDimension(R.dimen.default_dialog_large_min_height_dp);
                    } else if (size == DialogSize.XLARGE) {
                        minHeight = (int) getContext().getResources().getDimension(R.dimen.default_dialog_xlarge_min_height_dp);
                    } else if (size == DialogSize.XXLARGE) {
                        minHeight = (int) getContext().getResources().getDimension(R.dimen.default_dialog_xxlarge_min_height_dp);
                    }

                    parentPanel.setMinimumHeight(minHeight);
                }
            }
        }
        catch (Exception e){
            AppUtility.logException(e);
        }
    }

    public void inflateContent(int resid, final ValueCallback callback){

        // A second call, or a call after setContentLayout, just reports success without inflating.
        if(!contentSet){

            final ConfigChangeLayout configLayout = new ConfigChangeLayout(getContext());
            configLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            configLayout.setOnConfigurationChangedListener(this);

            AsyncLayoutInflater inflater = new AsyncLayoutInflater(getContext());
            // The callback runs once the view is attached, and callers must wait for it, because
            // show() before then does nothing.
            inflater.inflate(resid, configLayout, new AsyncLayoutInflater.OnInflateFinishedListener() {
                @Override
                public void onInflateFinished(View view, int resid, ViewGroup parent) {

                    configLayout.addView(view);

                    SlideDownDialog.this.setContentView(configLayout);
                    SlideDownDialog.this.orientation = getContext().getResources().getConfiguration().orientation;
                    SlideDownDialog.this.contentSet = true;

                    if(callback != null)
                        callback.onValue(true);
                }
            });
        }
        else if(callback != null)
            callback.onValue(true);
    }

    public void setOrientationListener(OrientationListener listener){
        this.orientationListener = listener;
    }


    //endregion

    //region Conruction
    public SlideDownDialog(Context context, long animDelay,boolean checkSize,boolean isDimmed,boolean dismissOnRotate,boolean limitWidth){
        super(context);

        boolean is44Plus = FirstInstallGate.allowsBuild44Features(context);

        // The theme switch happens only when this gate allows it. AppThemeTablet is then applied
        // whenever the styled dimension read is not 1, including when it is missing and reads as
        // -1.
        if(is44Plus){

            TypedArray themeAttrs = context.getTheme().obtainStyledAttributes(R.styleable.puzzle_play);
            float isTablet = themeAttrs.getDimension(37, -1);

            if((int)isTablet != 1){
                context.setTheme(R.style.AppThemeTablet);
            }
        }

        // An Activity owner is what lets show() and animateDismiss register and unregister with a
        // GameActivityBase.
        if (context instanceof Activity)
            setOwnerActivity((Activity)context);

        this.dismissOnRotate = dismissOnRotate;
        this.limitWidth = limitWidth;
        // Passes resource -1, so no layout is set here.
        setupWindow(-1,animDelay, AppUtility.isDisplaySizeAllowed(checkSize),isDimmed);
    }

    public SlideDownDialog(Context context,int resource, long animDelay,boolean checkSize,boolean isDimmed,boolean dismissOnRotate,boolean limitWidth){
        super(context);

        boolean is44Plus = FirstInstallGate.allowsBuild44Features(context);

        if(is44Plus){

            TypedArray themeAttrs = context.getTheme().obtainStyledAttributes(R.styleable.puzzle_play);
            float isTablet = themeAttrs.getDimension(37, -1);

            if((int)isTablet != 1){
                context.setTheme(R.style.AppThemeTablet);
            }
        }

        if (context instanceof Activity)
            setOwnerActivity((Activity)context);

        this.dismissOnRotate = dismissOnRotate;
        this.limitWidth = limitWidth;
        // Unlike the other constructor, this one inflates the given layout right away, so show()
        // works immediately.
        setupWindow(resource,animDelay, AppUtility.isDisplaySizeAllowed(checkSize),isDimmed);
    }
    //endregion

    //region Dialog Events

    //region OnShow Listener
    @Override
    public void onShow(DialogInterface dialog) {

        trackEvent(25,"dialog_open");

        // The height adjustment runs before the decor is revealed, so it happens while the window
        // is still invisible.
        adjustDialogHeight();

        decorView.setVisibility(View.VISIBLE);
        showAnimator.start();
    }
    //endregion

    //region ConfigChange Listener
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // This uses Dialog's own isShowing and acts only when the orientation really changed since
        // the last check.
        if(super.isShowing()) {
            if (this.orientation != newConfig.orientation) {

                this.orientation = newConfig.orientation;

                if(this.dismissOnRotate){
                    // This is the animated dismiss.
                    this.dismiss();
                }
                else {
                    if (this.orientationListener != null)
                        this.orientationListener.onOrientationChanged(newConfig);

                    // The cap is reapplied for the new orientation, which may shrink the window or
                    // restore originalWidth.
                    applyMaxWidth(this.orientation);
                }
            }
        }
    }
    //endregion

    //region Show / Initialize Listener
    @Override
    public void show() {
        try{
            // Without content, show() silently does nothing.
            if(contentSet){

                Configuration newConfig = getContext().getResources().getConfiguration();

                // This catches a rotation that happened while the dialog was not showing.
                if(orientation != newConfig.orientation) {
                    if (this.orientationListener != null)
                        this.orientationListener.onOrientationChanged(newConfig);
                }

                this.orientation = newConfig.orientation;

                applyMaxWidth(this.orientation);

                if(getOwnerActivity() instanceof GameActivityBase)
                    ((GameActivityBase)getOwnerActivity()).setConfigListener(this);

                super.show();

                // Immersive mode is applied again now that the window has been added, as
                // setupWindow did before.
                if(!this.fullscreen)
                    AppUtility.setImmersiveDialog(this);

                onShown();
            }
        }
        catch (Exception e){
            // Any failure while showing is logged, and the dialog stays hidden.
            AppUtility.logInfo("SlideDownDialog","show ERR");
        }
    }
    //endregion

    //endregion

    //region Adjust Panel Height
    private void adjustDialogHeight(){
        try {
            if (AppUtility.isSamsungTablet(getContext())) {
                ViewGroup parentPanel = findViewById(R.id.pnlDialogContainer);

                // Example: a minimum of 400 px and a layout height below it give a new height of
                // 400 plus 75dp, that is 550 at a density of 2. WRAP_CONTENT and MATCH_PARENT are
                // negative, so they count as below the minimum.
                if (parentPanel != null && parentPanel.getHeight() < parentPanel.getMinimumHeight()) {

                    if (parentPanel.getMinimumHeight() > 0) {
                        ViewGroup.LayoutParams layoutParams = parentPanel.getLayoutParams();

                        if (layoutParams.height < parentPanel.getMinimumHeight()) {
                            layoutParams.height = parentPanel.getMinimumHeight() + AppUtility.dpToPx(getContext(),75);
                        }
                    }
                }
            }
        }
        catch (Exception e){
            AppUtility.logException(e);
        }
    }
    //endregion

    //region Nested
    public enum DialogSize {
        /**
         * setPanelMinHeight leaves the minimum unchanged for DEFAULT.
         */
        DEFAULT,
        SMALL,
        MEDIUM,
        LARGE,
        XLARGE,
        XXLARGE
    }

    public interface OrientationListener{
        void onOrientationChanged(Configuration configuration);
    }

    public interface WidthChangeListener{
        /**
         * applyMaxWidth calls this with true after shrinking to the cap and with false after
         * restoring the original width.
         */
        void onWidthModeChanged(boolean widthIncreased, int orientation);
    }

    //endregion
}
