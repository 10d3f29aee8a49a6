/*
 * Shows the visible puzzle sections as swipeable ViewPager2 pages with a matching tab strip, and
 * sends taps on their items to a category screen, a play dialog or a delete confirmation. Setup
 * runs 300 ms after onCreate: loadSections filters the sections held by the PuzzleListDatabase
 * singleton, setupSections builds the adapter and tabs, and the activity registers itself for data
 * changes and pending rewards. currentSection and selectedSectionUuid follow the selected tab, and
 * the UUID is saved with the instance state so that a recreated screen reopens the same section.
 * Database callbacks are posted to the main handler, which re-filters the sections and pushes them
 * to the adapter. Puzzles are started through startActivityDelayed, which launches the intent and
 * then finishes this activity together with those below it of the same affinity.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import ads.AdManager;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.base.GameActivityBase;
import app.data.PuzzleCategory;
import app.data.StoreItem;
import app.data.PuzzleListDatabase;
import app.dialogs.ConfirmationDialog;
import app.dialogs.PuzzleDialogHost;
import app.puzzle.list.PuzzleItemListener;
import app.puzzle.list.PuzzleSectionAdapter;
import app.puzzle.list.PuzzleSectionViewHolder;
import app.util.AppUtility;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import com.bumptech.glide.Glide;

import java.lang.reflect.Field;
import java.util.ArrayList;

import tek.games.net.jigsawpuzzle.R;

public class PuzzleSectionActivity_ND extends GameActivityBase implements PuzzleItemListener, PuzzleSectionViewHolder.TopStateListener, PuzzleListDatabase.DataChangedListener, AdManager.PendingRewardListener {
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * activity, which is the main thread. It delays setup and launches, and moves database
     * callbacks onto that thread before the adapter is touched.
     */
    final Handler handler = new Handler ();
    /**
     * Written by setupSections and selectSection. onSaveInstanceState stores it only when it is
     * non-empty.
     */
    private String selectedSectionUuid="";
    /**
     * Null until setupSections runs, and both analytics methods log nothing while it is null.
     */
    private PuzzleCategory currentSection;
    private ViewPager2 sectionPager;
    /**
     * Assigned only by the OpenCallback registered in showConfigDialog.
     */
    private PuzzleDialogHost _puzzleDialog;
    private TabLayout sectionTabs;
    /**
     * Reused while it is open, and set back to null on a response or a dismissal so the next
     * delete tap builds a new dialog.
     */
    private ConfirmationDialog deleteDialog;
    /**
     * Null until setupSections runs. onConfigurationChanged and every data callback check it and
     * do nothing while it is null.
     */
    private PuzzleSectionAdapter sectionAdapter;

    //region Initialization

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        // When this check fails the method returns before any layout is set, so nothing is
        // scheduled and sectionAdapter stays null.
        if (!isSplashAllowed ())
            return;
        super.setContentView (R.layout.activity_puzzle_section_nd);
        super.setTitleTextRes (-1);
        super.setTitleIcon (-1);
        super.setBackStackVisibility (View.VISIBLE);

        super.setTitleBackground (R.drawable.title_bar_frame_no_border);
        super.hideBodyLoader (View.INVISIBLE);

        // The runnable captures savedInstanceState for the restore path. If the pager has been
        // laid out by the time it runs, setupSections uses the pager's measured width instead of
        // the screen size.
        handler.postDelayed (new Runnable ()
        {
            @Override
            public void run() {
                loadSections (PuzzleSectionActivity_ND.this.getIntent ().getExtras(), savedInstanceState);
            }
        }, 300L);
    }

    /**
     * Needs non-null extras, an existing database and at least one visible section; if any of
     * these is missing, or anything throws, it backs out through onBackPressed, which also
     * finishes the activity. An unknown UUID makes findSectionIndex return -1, which setupSections
     * treats as the first page.
     */
    private void loadSections (Bundle extras, Bundle savedInstanceState) {
        try {
            if (extras != null) {
                String activeSectionUUID = extras.getString ("SectionUUID", "");
                if (savedInstanceState != null)
                    activeSectionUUID = savedInstanceState.getString ("selectedSectionUUID",activeSectionUUID);
                if (PuzzleListDatabase.hasInstance ()) {
                    PuzzleListDatabase puzzleListDatabase = PuzzleListDatabase.getInstance ();
                    // This registration is removed in onDestroy.
                    puzzleListDatabase.addDataListener (this);
                    ArrayList<PuzzleCategory> sections = loadVisibleSections ();
                    if (sections.size () > 0) {
                        setupSections (sections, findSectionIndex (activeSectionUUID, sections));
                        // If AdManager is not initialized, no pending-reward listener is set and
                        // onPendingReward is not wired up here.
                        if (AdManager.isInitialized ())
                            AdManager.getInstance ().setPendingRewardListener (this);
                        // These calls come after setupSections has set currentSection, so both
                        // events carry the opening section.
                        logSectionEvent("puzzle_section_view","open_section");
                        logItemView();
                    } else
                        this.onBackPressed ();
                } else
                    this.onBackPressed ();
            } else
                this.onBackPressed ();
        } catch (Exception e) {
            AppUtility.logException (e);
            this.onBackPressed ();
        }
    }

    /**
     * Sends the current section's title and UUID together with the given action; does nothing when
     * no section is set.
     */
    private void logSectionEvent (String eventName, String action) {
        if (this.currentSection != null) {
            Bundle bundle = new Bundle ();
            bundle.putString ("section_name", this.currentSection.getTitle ());
            bundle.putString ("section_uuid", this.currentSection.getUuid ());
            bundle.putString ("action", action);
            AppUtility.logAnalyticsEvent (getApplicationContext (), eventName, bundle);
        }
    }

    /**
     * Sends the same section data under generic item keys, with the category fixed to
     * "puzzle_section".
     */
    private void logItemView () {
        if (this.currentSection != null) {
            Bundle bundle = new Bundle ();
            bundle.putString ("item_name", this.currentSection.getTitle ());
            bundle.putString ("item_id", this.currentSection.getUuid ());
            bundle.putString ("item_category", "puzzle_section");
            AppUtility.logAnalyticsEvent (getApplicationContext (), "view_item", bundle);
        }
    }

    @Override
    protected void onRestart () {
        super.onRestart ();
    }

    @Override
    protected void onDestroy () {
        super.onDestroy ();
        // Drops Glide's in-memory image cache once the screen is gone.
        Glide.get (this).clearMemory ();
        // The hasInstance check avoids calling getInstance when no database exists. This is the
        // counterpart of addDataListener in loadSections.
        if (PuzzleListDatabase.hasInstance ()) {
            PuzzleListDatabase.getInstance ().removeDataListener (this);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
        // overridePendingTransition applies to the finish just requested, so the screen leaves by
        // sliding right.
        overridePendingTransition (R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
    }//onBackPressed

    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        try {
            super.onConfigurationChanged (newConfig);
            if (sectionAdapter != null) {
                // Picks index 0 of the raw screen dimensions in landscape and index 1 in portrait,
                // as setupSections does, but the pager's own width is not consulted here.
                boolean isLand = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
                int[] deviceDimension = AppUtility.getScreenDimensionsRaw(this);
                int deviceWidth = isLand ? deviceDimension[0] : deviceDimension[1];
                this.sectionAdapter.refreshLayout (this, deviceWidth);
                // A full rebind, since refreshLayout can change the layout of every page.
                this.sectionAdapter.notifyDataSetChanged ();
            }
        } catch (Exception e) {
            e.printStackTrace ();
        }
    }//onConfigurationChanged

    @Override
    protected void onSaveInstanceState (Bundle state)
    {
        super.onSaveInstanceState (state);
        // An empty or null UUID is not saved, so a restore falls back to the intent's
        // "SectionUUID" extra.
        if (this.selectedSectionUuid!=null)
            if (this.selectedSectionUuid.length()>0)
                state.putString("selectedSectionUUID",this.selectedSectionUuid);
    }

    // endregion

    // region Dialogs

    private void showConfigDialog () {
        // _puzzleDialog is only set once onOpened fires. Until then openItemDirectly does nothing,
        // and startActivityDelayed only marks it non-cancelable once it is set.
        if (_puzzleDialog == null)
            PuzzleDialogHost.show (this, new PuzzleDialogHost.ActionListener () {
                // The "showInterstitial" extra chooses the target: TransientInterstitialActivity
                // after 150 ms, or the play activity class from AppUtility after 300 ms. Either
                // way startActivityDelayed finishes this screen once the intent starts.
                @Override
                public void onIntent (Intent intent) {
                    AppUtility.logInfo ("PuzzleSectionActivity_ND", "onConfigurationSelected");
                    boolean showInterstitial = intent.getBooleanExtra ("showInterstitial", false);
                    if (showInterstitial) {
                        intent.setClass (PuzzleSectionActivity_ND.this, TransientInterstitialActivity.class);
                        startActivityDelayed (intent, 150L);
                    } else {
                        intent.setClass (PuzzleSectionActivity_ND.this, AppUtility.getPlayActivityClass (PuzzleSectionActivity_ND.this));
                        startActivityDelayed (intent, 300L);
                    }
                }

                @Override
                public void onDismiss () {
                }
            },
                    new PuzzleDialogHost.OpenCallback () {
                        @Override
                        public void onOpened (PuzzleDialogHost puzzleDialogHost) {
                            _puzzleDialog = puzzleDialogHost;
                        }
                    }

            );
    }

    /**
     * Requires a non-empty list, because sections.get runs on the clamped index; an activeIndex of
     * -1 becomes 0. After the pager and tabs are wired it shows the body loader, requests the
     * dialog host that openItemDirectly needs, and changes the pager's scroll field.
     */
    private void setupSections (final ArrayList<PuzzleCategory> sections, int activeIndex) {
        // The views are looked up once and kept for later calls.
        if (sectionPager == null)
            sectionPager = findViewById (R.id.puzzleSectionViewPager);
        if (sectionTabs == null)
            sectionTabs = findViewById (R.id.puzzleSectionTabLayout);
        boolean isLand = getResources ().getConfiguration ().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int[] deviceDimension = AppUtility.getScreenDimensionsRaw(this);
        int[] pagerDimension = {sectionPager.getWidth (), sectionPager.getHeight ()};
        int deviceWidth = isLand ? deviceDimension[0] : deviceDimension[1];
        // The pager's measured width is used when it is non-zero; if it is 0, the
        // orientation-based screen dimension is used instead. For example, a pager width of 0
        // gives the screen value, and a width of 1080 gives 1080.
        deviceWidth = (pagerDimension[0] == 0) ? deviceWidth : pagerDimension[0];
        sectionAdapter = new PuzzleSectionAdapter (this, sections, deviceWidth, this, this);
        sectionPager.setAdapter (sectionAdapter);
        // Passing false jumps straight to the page without a scroll animation.
        sectionPager.setCurrentItem ((activeIndex < 0) ? 0 : activeIndex, false);
        currentSection = sections.get ((activeIndex < 0) ? 0 : activeIndex);
        selectedSectionUuid = currentSection.getUuid ();
        // A final copy for the anonymous strategy. It gives only the opening tab the gold icon at
        // configuration time; later changes come from the tab-selected listener.
        final int initialActiveIndex = (activeIndex < 0) ? 0 : activeIndex;
        // With autoRefresh false the mediator configures the tabs on attach and does not rebuild
        // them when the adapter later reports data changes; smoothScroll true animates page
        // changes made by tapping tabs.
        new TabLayoutMediator (sectionTabs, sectionPager, false, true, new TabLayoutMediator.TabConfigurationStrategy () {
            @Override
            public void onConfigureTab (TabLayout.Tab tab, int position) {
                PuzzleCategory pls = sections.get (position);
                // A title is first looked up as a string resource name and otherwise shown as
                // literal text. titleImage is looked up as a drawable name the same way; without
                // one the tab gets a transparent icon, since the tinting below needs an icon.
                if (pls.getTitle ().length () > 0) {
                    int labelString = AppUtility.getStringResourceId (PuzzleSectionActivity_ND.this, pls.getTitle ());
                    if (labelString > 0)
                        tab.setText (labelString);
                    else
                        tab.setText (pls.getTitle ());
                    int labelIcon = AppUtility.getDrawableResourceId (PuzzleSectionActivity_ND.this, pls.getTitleImage ());
                    if (labelIcon > 0)
                        tab.setIcon (labelIcon);
                    else
                        tab.setIcon (android.R.color.transparent);
                } else {
                    tab.setText ("");
                    tab.setIcon (android.R.color.transparent);
                }
                // The selected tab is tinted gold at full alpha and the others white at 165 of
                // 255, the same values the tab listener applies later.
                if (position == initialActiveIndex) {
                    tab.getIcon ().setColorFilter (getResources ().getColor (R.color.colorGold), PorterDuff.Mode.SRC_IN);
                    tab.getIcon ().setAlpha (255);
                } else {
                    tab.getIcon ().setColorFilter (getResources ().getColor (R.color.colorWhite), PorterDuff.Mode.SRC_IN);
                    tab.getIcon ().setAlpha (165);
                }
            }
        }).attach ();
        // Does nothing beyond super. Section tracking happens in the tab listener below, whose
        // selection the mediator keeps in step with the pager.
        sectionPager.registerOnPageChangeCallback (new ViewPager2.OnPageChangeCallback () {
            @Override
            public void onPageSelected (int position) {
                super.onPageSelected (position);
            }// onPageSelected
        });//registerOnPageChangeCallback
        sectionTabs.addOnTabSelectedListener (new TabLayout.OnTabSelectedListener () {
            @Override
            public void onTabSelected (TabLayout.Tab tab) {
                tab.getIcon ().setColorFilter (getResources ().getColor (R.color.colorGold), PorterDuff.Mode.SRC_IN);
                tab.getIcon ().setAlpha (255);
                // Keeps currentSection and selectedSectionUuid on the section of the tab just
                // chosen.
                PuzzleSectionActivity_ND.this.selectSection (tab.getPosition ());
            }// onTabSelected

            @Override
            public void onTabUnselected (TabLayout.Tab tab) {
                tab.getIcon ().setColorFilter (getResources ().getColor (R.color.colorWhite), PorterDuff.Mode.SRC_IN);
                tab.getIcon ().setAlpha (165);
            }// onTabUnselected

            @Override
            public void onTabReselected (TabLayout.Tab tab) {
            }// onTabReselected
        });//addOnTabSelectedListener
        super.showBodyLoader (View.VISIBLE);
        showConfigDialog ();
        speedUpViewPagerScroll ();
    }//setupSections

    /**
     * A linear, case-insensitive scan that returns the first match, or -1 if there is none or
     * sectionUUID is null. index is incremented before the null checks, so skipped null entries
     * still keep positions aligned with the list.
     */
    private int findSectionIndex (String sectionUUID, ArrayList<PuzzleCategory> sections) {
        int result = -1;
        int index=-1;
        for (PuzzleCategory pls : sections) {
            index++;
            if (pls != null)
                if (pls.getUuid () != null)
                    if (sectionUUID != null) {
                        if (pls.getUuid ().equalsIgnoreCase (sectionUUID)) {
                            result = index;
                            break;
                        }//section found
                    }
        }
        return result;
    }

    /**
     * Always returns a new list, which is empty if there is no database or getSections returns
     * null. An exception partway through is logged and returns whatever was collected up to that
     * point.
     */
    private ArrayList<PuzzleCategory> loadVisibleSections () {
        ArrayList<PuzzleCategory> result = new ArrayList<> ();
        try {
            if (PuzzleListDatabase.hasInstance ()) {
                PuzzleListDatabase puzzleListDatabase = PuzzleListDatabase.getInstance ();
                ArrayList<PuzzleCategory> sections = puzzleListDatabase.getSections (false);
                if (sections != null) {
                    // two fixed sections are always skipped, a third one unless it holds more than two items
                    for (PuzzleCategory pls : sections) {
                        int sectionSize = pls.getItems ().size ();
                        if (!pls.getUuid ().equalsIgnoreCase ("E777052E-BE76-49E8-B994-5A06544D138B")) {
                            if (!pls.getUuid ().equalsIgnoreCase ("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1")) {
                                // For example, this section with 2 items is skipped, while with 3
                                // items it goes on to the empty check below and is kept.
                                if (pls.getUuid ().equalsIgnoreCase ("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B") && sectionSize <= 2)
                                    continue;
                                // Every other section is kept only if it has at least one item.
                                if (sectionSize > 0)
                                    result.add (pls);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppUtility.logException (e);
        }
        return result;
    }//loadVisibleSections

    // endregion

    // region Item Events

    @Override
    public void onTopStateChanged(boolean isTopState) {
        // A page reporting the top state brings the title bar back; any other state hides it.
        if (isTopState)
            super.showTitleBar();
        else
            super.hideTitleBar();
    }

    @Override
    public void onDeleteTapped (StoreItem selectedItem) {
        // Taps on items that are not deletable are ignored. If the dialog already exists, it keeps
        // the listener from when it was created and only gets its content set again and shown.
        if (selectedItem.isDeletable ()) {
            PuzzleListDatabase puzzleListDatabase = PuzzleListDatabase.getInstance ();
            if (null != puzzleListDatabase) {
                if (null == deleteDialog) {
                    deleteDialog = new ConfirmationDialog (this, true, new ConfirmationDialog.ResponseListener ()
                    {
                        @Override
                        public void onResponse (String response) {
                            if (null != deleteDialog) {
                                // Only a "Positive" response, compared ignoring case, removes the
                                // item from every list; any other response just closes the dialog.
                                if (response.equalsIgnoreCase ("Positive"))
                                    puzzleListDatabase.removePuzzleFromAllLists (selectedItem.getUuid ());
                                deleteDialog.dismiss ();
                                deleteDialog = null;
                            }
                        }//onResponse

                        @Override
                        public void onDismissed ()
                        {
                            deleteDialog = null;
                        }//onDismissed
                    });
                }//if not created
                deleteDialog.setContent (
                        R.string.please_confirm,
                        R.drawable.ic_highlight_off_white_48dp,
                        R.string.agree_to_delete_list_item,
                        R.string.yes_sure,
                        R.drawable.ic_check_gold_48dp,
                        R.string.cancel,
                        R.drawable.ic_clear_white_48dp,
                        -1, -1
                );
                deleteDialog.show ();
            }
        }//if deletable
    }// onDeleteTapped

    // endregion

    // region Events

    @Override
    public void onPendingReward (String pendingRequest, Intent pendingIntent, int pendingCoins, int value, int granted) {
        AppUtility.logInfo ("PuzzleSectionActivity_ND", "onRewardedVideoPendingReward");
        processRewardedVideoReward (pendingRequest, pendingIntent, pendingCoins, value, granted);
    }

    /**
     * COIN_REWARD adds the coins when a database exists and the amount is above zero.
     * PUZZLE_REWARD with a non-null intent points that intent at the play activity and launches it
     * after 300 ms. Null or other requests do nothing.
     */
    private void processRewardedVideoReward (String pendingRequest, Intent pendingIntent, int pendingCoins, int value, int granted) {
        if (pendingRequest != null && pendingRequest.equalsIgnoreCase ("COIN_REWARD")) {
            AppUtility.logDebug ("PuzzleSectionActivity_ND", "processRewardedVideoReward -> COIN_REWARD");
            if (PuzzleListDatabase.hasInstance () && (pendingCoins > 0))
                PuzzleListDatabase.getInstance ().addEarnedCoins (pendingCoins);
        } else if (pendingRequest != null && pendingRequest.equalsIgnoreCase ("PUZZLE_REWARD") && (null != pendingIntent)) {
            AppUtility.logDebug ("PuzzleSectionActivity_ND", "processRewardedVideoReward -> PUZZLE_REWARD");
            // setClass replaces any component the pending intent already carried.
            pendingIntent.setClass (this, AppUtility.getPlayActivityClass (this));
            startActivityDelayed (pendingIntent, 300L);
        }
    }

    // endregion

    // region Item Data Changed Listeners

    @Override
    public void onPuzzleListChanged (PuzzleCategory puzzlelist) {
        // do nothing
    }

    /**
     * The null checks drop callbacks that arrive before setupSections has run. The refresh is
     * posted so that the adapter changes on the handler's thread.
     */
    @Override
    public void onDataReset () {
        try {
            if (sectionPager != null) {
                if (null != sectionAdapter) {
                    handler.post (new Runnable () {
                        @Override
                        public void run () {
                            try {
                                // The toast appears only on debug devices; the debug log line
                                // below is written in every case.
                                if (AppUtility.isDebugDevice ()) {
                                    showToast ("onMajorChange");
                                }
                                AppUtility.logDebug ("PuzzleSectionActivity_ND", "onMajorChange ");
                                // The list is filtered again from scratch, so sections that became
                                // empty or were added are dropped or included according to the
                                // same rules.
                                sectionAdapter.setSections (loadVisibleSections ());
                                sectionAdapter.notifyDataSetChanged ();
                            } catch (Exception Err) {
                                AppUtility.logException (Err);
                            }
                        }
                    });// handler.post
                }//sectionAdapter not null
            }// sectionPager not null
        } catch (Exception e) {
            AppUtility.logException (e);
        }
    }

    /**
     * Reloads the filtered sections and rebinds every page. itemUUID appears only in the log line.
     */
    @Override
    public void onItemAdded (final String itemUUID, int index, int count) {
        try {
            if (sectionPager != null) {
                if (null != sectionAdapter) {
                    handler.post (new Runnable () {
                        @Override
                        public void run () {
                            try {
                                if (AppUtility.isDebugDevice ()) {
                                    showToast ("onSectionAdded");
                                }
                                AppUtility.logDebug ("PuzzleSectionActivity_ND", "onSectionAdded " + String.valueOf (itemUUID));
                                sectionAdapter.setSections (loadVisibleSections ());
                                sectionAdapter.notifyDataSetChanged ();
                            } catch (Exception e) {
                                AppUtility.logException (e);
                            }
                        }
                    });// handler.post
                }//sectionAdapter not null
            }// sectionPager not null
        } catch (Exception e) {
            AppUtility.logException (e);
        }
    }

    /**
     * Does the same full reload as onItemAdded, and itemUUID again appears only in the log.
     */
    @Override
    public void onItemRemoved (final String itemUUID, int index, int count) {
        try {
            if (sectionPager != null) {
                if (null != sectionAdapter) {
                    handler.post (new Runnable () {
                        @Override
                        public void run () {
                            try {
                                if (AppUtility.isDebugDevice ()) {
                                    showToast ("onSectionRemoved");
                                }
                                AppUtility.logDebug ("PuzzleSectionActivity_ND", "onSectionRemoved " + String.valueOf (itemUUID));
                                sectionAdapter.setSections (loadVisibleSections ());
                                sectionAdapter.notifyDataSetChanged ();
                            } catch (Exception e) {
                                AppUtility.logException (e);
                            }
                        }
                    });// handler.post
                }//sectionAdapter not null
            }// sectionPager not null
        } catch (Exception e) {
            AppUtility.logException (e);
        }
    }

    /**
     * Rebinds only the page of the updated section. For example, if that section sits at visible
     * index 2, the adapter gets the new list and notifyItemChanged(2). If the section is not
     * visible, or no sections are visible, the adapter keeps its old list.
     */
    @Override
    public void onItemUpdated (final String itemUUID, int index, int count) {
        try {
            if (sectionPager != null) {
                if (null != sectionAdapter) {
                    handler.post (new Runnable () {
                        @Override
                        public void run () {
                            try {
                                if (AppUtility.isDebugDevice ()) {
                                    showToast ("onSectionChanged");
                                }
                                ArrayList<PuzzleCategory> visibleSections = loadVisibleSections ();
                                if (visibleSections.size () > 0) {
                                    int index = findSectionIndex (itemUUID, visibleSections);
                                    if (index != -1) {
                                        sectionAdapter.setSections (visibleSections);
                                        sectionAdapter.notifyItemChanged (index);
                                        AppUtility.logDebug ("PuzzleSectionActivity_ND", "onSectionChanged " + String.valueOf (index));
                                    }
                                }//visible sections > 0
                            } catch (Exception e) {
                                AppUtility.logException (e);
                            }
                        }
                    });// handler.post
                }//sectionAdapter not null
            }// sectionPager not null
        } catch (Exception e) {
            AppUtility.logException (e);
        }
    }

    // endregion

    //region Helpers

    private void selectSection (int index) {
        try {
            if (sectionAdapter != null)
                if (index > -1) {
                    PuzzleCategory pls = sectionAdapter.getSection (index);
                    if (pls != null) {
                        currentSection = pls;
                        selectedSectionUuid = pls.getUuid ();
                    }
                }
        } catch (Exception e) {
            AppUtility.logException (e);
        }
    }

    /**
     * Reads the RecyclerView held in ViewPager2's field "j", then takes that RecyclerView's int
     * field "V" and writes it back four times larger; for example, 8 becomes 32. If either field
     * is missing or access is refused, a stack trace is printed and the pager is left unchanged.
     */
    private void speedUpViewPagerScroll () {
        try {
            Field recyclerViewField = ViewPager2.class.getDeclaredField ("j");
            recyclerViewField.setAccessible (true);
            RecyclerView recyclerView = (RecyclerView) recyclerViewField.get (sectionPager);

            Field touchSlopField = RecyclerView.class.getDeclaredField ("V");
            touchSlopField.setAccessible (true);
            int touchSlop = (int) touchSlopField.get (recyclerView);
            touchSlopField.set (recyclerView, touchSlop * 4);
        } catch (NoSuchFieldException ex) {
            ex.printStackTrace ();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace ();
        }
    }

    /**
     * The item goes over as JSON, along with the parent section UUID and the item's group index as
     * "paletteColor". Unlike the play launch, this screen is not finished, so back returns to it.
     */
    private void openCategory (StoreItem image, String sectionUUID) {
        Intent intent = new Intent (this, PuzzleCategoryActivity_ND.class);
        intent.putExtra ("PuzzleListSectionItem", image.toJsonString ());
        intent.putExtra ("parentSectionUUID", sectionUUID);
        intent.putExtra ("paletteColor", image.getGroupIndex ());
        Glide.get (this).clearMemory ();
        startActivity (intent);
        overridePendingTransition (R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
    }

    /**
     * Taps are ignored until the dialog host has opened, and also for items that are neither
     * purchased nor free.
     */
    private void openItemDirectly (StoreItem image) {
        if (null != _puzzleDialog)
            if (image.isPurchased (true) || (image.getPrice () == 0)) {
                _puzzleDialog.setPuzzle (image);
                _puzzleDialog.displayDialog ();
            }//if item is unlocked
    }//openItemDirectly

    /**
     * A null intent is ignored. When it runs, it starts the target, applies the slide-left
     * animation, and calls finishAffinity, which closes this activity and those below it in the
     * task with the same affinity.
     */
    private void startActivityDelayed (final Intent deliveredIntent, long timeout) {
        if (null != deliveredIntent)
            if (null != handler)
                handler.postDelayed (new Runnable () {
                    @Override
                    public void run () {
                        startActivity (deliveredIntent);
                        overridePendingTransition (R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                        ActivityCompat.finishAffinity (PuzzleSectionActivity_ND.this);
                        if (null != _puzzleDialog)
                            _puzzleDialog.setDialogCancelable (false);
                    }
                }, timeout);
    }//startActivityDelayed

    // endregion

    //region Factory

    @Override
    public void onItemTapped (StoreItem image, String sectionUUID) {
        // An item with no sub-items goes to the play dialog; otherwise it opens its category
        // screen.
        if (image.getSubItems ().size () == 0)
            openItemDirectly (image);
        else
            openCategory (image, sectionUUID);
    }// onItemTapped

    //endregion
}
