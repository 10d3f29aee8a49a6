/*
 * Shows a bottom bar with a horizontal list of more puzzles. When the player taps an allowed
 * puzzle, the bar opens a configuration dialog and then launches that puzzle in a new task.
 * Callers start it through showNextPuzzles, which builds the list adapter, asks the dialog host to
 * open, and slides the bar in either at once or after a delay posted on the view's own Handler. A
 * tap runs onItemTapped and then bindPuzzle, which fills the stored dialog host. The dialog's
 * onIntent callback then picks a target activity and schedules launchPuzzle on that same Handler.
 * The isShowing flag blocks new requests until hideBar resets it.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.PuzzleDialogHost;

import app.puzzle.list.PuzzleItemListener;
import app.puzzle.list.PuzzleListAdapter;

import java.util.List;

import com.bumptech.glide.Glide;

import app.util.AppUtility;

import app.data.PuzzleCategory;
import app.data.StoreItem;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleCategoryActivity_ND;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleCategoryActivity_ND_SPP;
import tek.games.net.jigsawpuzzle.ui.activities.TransientInterstitialActivity;
import tek.games.net.jigsawpuzzle.ui.activities.TransientPuzzlePlayActivity;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

import app.analytics.SoundManager;

import host.AlternateHostActivity;

public class NextPuzzleToPlayView extends LinearLayout implements PuzzleItemListener {
    private LabelView titleLabel;
    private CompositeButton closeButton;
    private RecyclerView puzzlesList;
    private LinearLayoutManager layoutManager;
    private PuzzleListAdapter adapter;
    /**
     * One handler carries both the delayed showBar runnable and the delayed launch runnable, so
     * cancelPending drops both at once.
     */
    private final Handler handler;
    /**
     * Assigned only in the OpenCallback from showConfigurator, so it stays null until the dialog
     * host reports that it has opened.
     */
    private PuzzleDialogHost dialogHost;
    private boolean useInterstitial;

    /**
     * Set when showNextPuzzles accepts a list and cleared only by hideBar. While it is true, later
     * showNextPuzzles calls are ignored.
     */
    private boolean isShowing;
    /**
     * The value -1 keeps the duration defined in the animation resource. Only a positive value
     * overrides it in showBar and hideBar.
     */
    private long animationDuration;

    public NextPuzzleToPlayView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public NextPuzzleToPlayView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);

        // The no-argument Handler binds to the looper of the thread that builds the view, and
        // every posted runnable here runs on that thread.
        handler = new Handler();
        useInterstitial = false;
        animationDuration = -1;
        isShowing = false;

        initViews(context);
    }

    /**
     * Wraps a single "action" string in a Bundle so that all bar events share one event name, for
     * example common_menu with action close_next_game_bar.
     */
    private void trackEvent(String event_name, String action) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        AppUtility.logAnalyticsEvent(getContext(), event_name, bundle);
    }

    /**
     * The dialog is opened before any tap. The OpenCallback keeps the host so that bindPuzzle can
     * later give it a puzzle.
     */
    private void showConfigurator() {
        PuzzleDialogHost.openDialog(getContext(), new PuzzleDialogHost.ActionListener() {
                    @Override
                    public void onIntent(Intent intentToLaunch) {
                        AppUtility.logInfo("NextPuzzleToPlayView","onConfigurationSelected");
                        // The showInterstitial extra picks the route. When it is true, the launch
                        // goes through TransientInterstitialActivity after 150 ms. When it is
                        // false or missing, it goes straight to TransientPuzzlePlayActivity after
                        // 300 ms.
                        if (intentToLaunch.getBooleanExtra("showInterstitial", false)) {
                            intentToLaunch.setClass(NextPuzzleToPlayView.this.getContext(), TransientInterstitialActivity.class);
                            launchPuzzle(intentToLaunch, 150);
                        } else {
                            intentToLaunch.setClass(NextPuzzleToPlayView.this.getContext(), TransientPuzzlePlayActivity.class);
                            launchPuzzle(intentToLaunch, 300);
                        }

                    }

                    @Override
                    public void onDismiss() {
                    }
                }, useInterstitial,
                new PuzzleDialogHost.OpenCallback() {
                    @Override
                    public void onOpened(PuzzleDialogHost pdh) {
                        dialogHost = pdh;
                    }
                });
    }

    /**
     * Item width comes from the configured height and aspect ratio as round(height / ratio). For
     * example, a height of 120 px with a ratio of 1.5 gives items 80 px wide. Any exception is
     * logged, and the list keeps whatever adapter it had before.
     */
    private void setupPuzzleList(List pcList) {
        try {
            layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);

            // A fixed size lets RecyclerView skip re-measuring itself when the adapter's contents
            // change.
            puzzlesList.setHasFixedSize(true);
            puzzlesList.setLayoutManager(layoutManager);

            float aspect_ratio = getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio);
            int icon_height = (int)getResources().getDimension(R.dimen.puzzle_next_to_play_height_dp);
            int px_width =  Math.round(icon_height / aspect_ratio);
            // This view is passed as the item listener, which is how taps reach onItemTapped.
            adapter = new PuzzleListAdapter(pcList, "", px_width,icon_height, false, getContext(), this);

            puzzlesList.setAdapter(adapter);
        } catch(Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * Does nothing unless the bar is GONE, so repeated calls while it is visible are no-ops.
     * Visibility is switched on before the slide-up starts so the bar is drawn during the
     * animation.
     */
    private void showBar() {
        try {
            if (getVisibility() == View.GONE) {
                trackEvent("common_menu","show_next_game_bar");
                setVisibility(View.VISIBLE);
                Animation slideUp = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
                slideUp.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                if (animationDuration > 0) {
                    slideUp.setDuration(animationDuration);
                }

                startAnimation(slideUp);
            }
        } catch(Exception e) {
            AppUtility.logException(e);
        }
    }
    /**
     * Plays the named sound effect through the shared SoundManager, passing the numeric code along
     * with it.
     */
    private void trackTimedEvent(long code, String event) {
        SoundManager.getInstance(this.getContext()).playEffect(event, code);
    }

    @Override
    public void onDeleteTapped(StoreItem pi) {

    }

    /**
     * Depends on the dialog host that showConfigurator delivered through onOpened. The host gets
     * the puzzle first and then shows its dialog.
     */
    private void bindPuzzle(StoreItem pi) {
        dialogHost.setPuzzle(pi);
        dialogHost.displayDialog();
    }

    /**
     * Nothing is posted when the intent is null. The context type picks the branch, and any
     * context that matches none of the three activity types does nothing. Exceptions inside the
     * runnable are logged, not rethrown.
     */
    private void launchPuzzle(Intent intentToLaunch, long delay) {
        if ((intentToLaunch != null) && (handler != null))
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // This branch tags the navigation reason as "next" before leaving. The
                        // category-activity branches below log used_other_game_bar instead.
                        if (getContext() instanceof AlternateHostActivity) {
                            ((AlternateHostActivity) getContext()).setNavigationReason("next");
                            trackEvent("common_menu","used_next_game_bar");
                            // This clears every pending callback on the shared handler, including
                            // a delayed showBar, and clears the image memory cache before the
                            // current tasks are finished.
                            cancelPending();
                            AlternateHostActivity aha = (AlternateHostActivity) NextPuzzleToPlayView.this.getContext();
                            aha.startActivity(intentToLaunch);
                            aha.overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                            // finishAffinity finishes this activity and those below it in the task
                            // that share its affinity, so Back does not return to this screen.
                            androidx.core.app.ActivityCompat.finishAffinity(aha);
                            // Once the new activity has started, the dialog is marked
                            // non-cancelable.
                            if (dialogHost != null)
                                dialogHost.setDialogCancelable(false);
                        } else {
                            // The two category-activity branches run the same sequence as the
                            // first branch: cancel pending work, start the intent with a left
                            // slide transition, finish the affinity, then lock the dialog.
                            if (getContext() instanceof PuzzleCategoryActivity_ND) {
                                trackEvent("common_menu","used_other_game_bar");
                                cancelPending();
                                if (getContext() instanceof PuzzleCategoryActivity_ND) {
                                    PuzzleCategoryActivity_ND pca = (PuzzleCategoryActivity_ND) getContext();
                                    pca.startActivity(intentToLaunch);
                                    pca.overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                                    androidx.core.app.ActivityCompat.finishAffinity(pca);
                                }
                                if (dialogHost != null)
                                    dialogHost.setDialogCancelable(false);
                            } else if (getContext() instanceof PuzzleCategoryActivity_ND_SPP){
                                trackEvent("common_menu","used_other_game_bar");
                                cancelPending();
                                if (getContext() instanceof PuzzleCategoryActivity_ND_SPP) {
                                    PuzzleCategoryActivity_ND_SPP pca = (PuzzleCategoryActivity_ND_SPP) getContext();
                                    pca.startActivity(intentToLaunch);
                                    pca.overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                                    androidx.core.app.ActivityCompat.finishAffinity(pca);
                                }
                                if (dialogHost != null)
                                    dialogHost.setDialogCancelable(false);

                            }

                        }

                    } catch (Exception e) {
                        AppUtility.logException(e);
                    }
                }
            }, delay);
    }

    /**
     * A null token matches every callback and message on the handler. After they are removed,
     * Glide's in-memory image cache is cleared.
     */
    public void cancelPending() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        Glide.get(getContext()).clearMemory();
    }

    /**
     * With animate true, it plays the close sound and sets GONE and isShowing false only when the
     * slide-down ends, so showNextPuzzles stays blocked while the animation runs. With animate
     * false, both happen at once. A bar that is not VISIBLE is left untouched.
     */
    public void hideBar(boolean animate) {
        try {
            if (getVisibility() == View.VISIBLE) {
                if (animate) {
                    trackTimedEvent(25,"dialog_close");
                    Animation slideDown = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
                    slideDown.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            setVisibility(View.GONE);
                            isShowing = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    if (animationDuration > 0) {
                        slideDown.setDuration(animationDuration);
                    }

                    startAnimation(slideDown);
                } else {
                    setVisibility(View.GONE);
                    isShowing = false;
                }
            }
        } catch(Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * The layout is inflated with this LinearLayout as its root, so the child views are found on
     * this view. The close button logs its own event and then hides the bar with animation.
     */
    protected void initViews(Context context) {
        inflate(context, R.layout.next_puzzle_to_play_view, this);

        closeButton = findViewById(R.id.btnClose);
        titleLabel = findViewById(R.id.txtTitle);
        puzzlesList = findViewById(R.id.puzzlesToPlayList);

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                trackEvent("common_menu","close_next_game_bar");
                hideBar(true);
            }
        });
    }

    @Override
    protected void onAttachedToWindow(){
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Every touch that passes through brings the parent to the front of its own parent, so the
     * bar's container draws above its siblings. Returning false means the gesture is never taken
     * from children such as the list.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).bringToFront();
        }
        return false;
    }

    /**
     * Ignored when the list is null or empty, or while the bar is already showing. It stores the
     * interstitial and duration settings, rebuilds the list and opens the dialog host. It then
     * shows the bar at once when delay is 0, or after delay milliseconds otherwise. A delayed show
     * is lost if cancelPending runs first.
     */
    public void showNextPuzzles(long delay, List pcList, boolean useInterstitial, long animationDuration) {
        if ((pcList != null) && (pcList.size() > 0) && (!isShowing)) {
            isShowing = true;
            this.useInterstitial = useInterstitial;
            this.animationDuration = animationDuration;
            setupPuzzleList(pcList);
            showConfigurator();
            if (delay == 0) {
                showBar();
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showBar();
                    }
                }, delay);
            }
        }
    }

    @Override
    public void onPuzzleListChanged(PuzzleCategory pc) {

    }

    /**
     * Does nothing when the layout has no title view.
     */
    public void setTitle(int resourceId) {
        if (titleLabel != null) {
            titleLabel.setText(resourceId);
        }
    }

    /**
     * Only items with no missing dependants that are promoted, purchased or priced at zero open the
     * configuration dialog. Any other item is ignored.
     */
    @Override
    public void onItemTapped(StoreItem pi, String sectionUuid) {
        // Example: an unpurchased item priced 0 passes on the price check alone, as long as
        // isBundleMissing returns false.
        if ((!pi.isBundleMissing()) && (pi.upgradeSubscription() || (pi.isPurchased(true))
                || (pi.getPrice() == 0))) {
                bindPuzzle(pi);
        }
    }
}
