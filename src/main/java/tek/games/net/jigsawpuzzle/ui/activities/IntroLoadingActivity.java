/*
 * Shows a splash screen with a percentage label while a worker thread initialises settings, the
 * puzzle database, sound, ads, remote config, notification state, install-source tracking and
 * deep-link data, then opens the puzzle list or a demo templated puzzle. Every progress update and
 * every hand-off is posted to the main-thread handler, so only runnables on the UI thread touch
 * the views. openPuzzleList can be reached from the database refresh callback, from a 3-second
 * timer on early launches, or from an 8-second fallback timer; puzzleListStarted lets only the
 * first call that finds a database instance leave the screen. The install source is resolved
 * through chained callbacks, from the Play install referrer to the Firebase dynamic link and then
 * to the launch intent's extras or URI. Before leaving, stored experiment variants are turned into
 * settings, and notification extras are forwarded to the next activity.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

import app.base.BaseFullScreenActivity;
import app.analytics.SoundManager;
import app.data.PuzzleCategory;
import app.data.PuzzleListDatabase;
import app.data.StoreItem;
import app.util.AppUtility;
import app.util.DeepLinkData;
import app.util.LocaleHelper;
import app.util.NotificationScheduler;
import app.util.PuzzleConfig;
import app.util.RemoteConfigManager;
import app.util.SettingManager;
import app.util.StorageUsageTracker;
import ads.AdManager;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.IndexCallback;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.AdHocRewardedVideoDialog;

/**
 * Fields such as loadCallback and loadingText are written on the worker thread started in
 * startBackgroundWork and read by runnables posted to handler, which run on the main thread.
 */
public class IntroLoadingActivity extends BaseFullScreenActivity {

    /**
     * Measured from when startBackgroundWork runs, about 500 ms after onCreate. When it elapses
     * openPuzzleList is called whatever the progress, but it still does nothing until
     * PuzzleListDatabase has an instance.
     */
    private final long maxWaitMillis = 8000L;
    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper, and every runnable posted to it runs on the UI thread. releaseViews clears all
     * pending posts.
     */
    private final Handler handler = new Handler();
    /**
     * Set by runStartupSteps and cleared in releaseViews. The 3-second path for early launches
     * checks it for null before finishing.
     */
    private ValueCallback loadCallback;
    private ImageView backgroundView, puzzlePieceView;
    private LabelView waitLabel;
    private Trace introTrace;
    /**
     * Filled on the worker thread with the string in the user's language. showProgress falls back
     * to the default resources if a progress post runs before it is set.
     */
    private String loadingText ="";
    /**
     * Only read and written inside openPuzzleList, which always runs on the main thread through
     * handler, so the first qualifying call wins without locking.
     */
    private boolean puzzleListStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_loading);

        bindViews();

        // Background work starts after onCreate has returned, so the layout can be shown before
        // the startup steps begin.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startBackgroundWork();
            }
        }, 500);
    }

    @Override
    protected void onDestroy() {
        // Any failure while releasing views is swallowed so that super.onDestroy still runs.
        try {
            releaseViews();
        } catch (Exception ex) {}
        super.onDestroy();
    }

    /**
     * actionValue is cut to its first 80 characters, so a 100-character referrer is logged as
     * characters 0 to 79. A null actionValue would throw here.
     */
    private void logAnalyticsEvent(String eventName, String actionName, String actionValue){
        if(actionValue.length()>80) {
            actionValue = actionValue.substring(0, 80);
        }
        Bundle bundle = new Bundle();
        bundle.putString("actionValue", actionValue);
        bundle.putString("action", actionName);
        AppUtility.logAnalyticsEvent(getApplicationContext(), eventName, bundle);
    }

    /**
     * Runs on the main thread. It starts the performance trace, arms the fallback timer, then
     * starts the worker thread that runs the startup steps. The trace is stopped in
     * openPuzzleList.
     */
    private void startBackgroundWork() {
        try {
            //initialize performance monitor
            introTrace = FirebasePerformance.getInstance().newTrace("introLoadingTrace");
            introTrace.start();
        } catch (Exception ex){
            AppUtility.logException(ex);
        }

        // The fallback timer is armed before the worker starts, so the screen is left even if a
        // startup step hangs or throws.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtility.logInfo("IntroLoadingActivity", "MAX_WAIT_ALLOWED timed out");
                openPuzzleList();
            }
        }, maxWaitMillis);

        // An exception in any startup step is logged here and stops the remaining steps, so the
        // label stays at the last progress value until the fallback timer fires.
        Thread workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runStartupSteps();
                    if (AppUtility.isDebugDevice()) {
                        // Only on debug devices: the messaging token is fetched asynchronously and
                        // logged once its task completes.
                        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                if (!task.isComplete()) {
                                    return;
                                }
                                AppUtility.logInfo("IntroLoadingActivity", "FirebaseToken: " + task.getResult().toString());
                            }
                        });
                    }
                } catch (Exception ex) {
                    AppUtility.logException(ex);
                }
            }
        });
        workerThread.start();
    }

    /**
     * Runs on the worker thread and calls the steps in a fixed order, reporting progress 0, 5, 10,
     * 10 to 50 while the database loads, 55, 60, 65, 70, then 75 to 99 for a remote refresh or 78
     * for an early launch, and finally 100.
     */
    private void runStartupSteps() {
        // Passed to refreshAllDataFromRemote and called when that refresh finishes. It reports
        // 100% and posts openPuzzleList to the main thread, because it may be called off the UI
        // thread.
        loadCallback = new ValueCallback() {
            @Override
            public void onValue(Object indexValue) {
                showProgress(100);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        openPuzzleList();
                    }
                });
            }
        };

        showProgress(0);

        //init setting manager
        SettingManager.getInstance(this);
        // Immediate writes are switched on before any later step reads or writes settings.
        SettingManager.getInstance(this).setImmediateWrites(true);
        showProgress(5);

        //get translation
        loadingText = LocaleHelper.applyUserLanguage(this).getResources().getString(R.string.loading_dot_dot_dot);
        // At this point loadingText holds the translated label, which every later progress post
        // uses.
        showProgress(10);

        //init puzzle database
        PuzzleListDatabase puzzleDatabase = PuzzleListDatabase.initInstanceWithCallback(this,new IndexCallback(){
            public void onIndex(int resultIndex){
                // Each database index adds 5% on top of 10%, capped at 50. For example index 3
                // gives 25, and index 9 gives 55, which is capped to 50.
                int localProgress = (resultIndex*5)+10;
                if(localProgress>50) localProgress=50;
                showProgress(localProgress);
            }
        });
        // Reported once the database call returns, whether or not its callback reached 50.
        showProgress(50);

        //init sound manager
        SoundManager.getInstance(this);
        showProgress(55);
        //init ad manager
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Ad initialisation is posted to the main thread rather than run on the worker.
                AdManager.init(IntroLoadingActivity.this);
            }
        });

        //reset the ad hoc video count once its cap is reached
        AdHocRewardedVideoDialog.resetWatchedVideos(IntroLoadingActivity.this);

        //reset notification state
        NotificationScheduler.resetNotificationState(this);
        // The ad hoc video and notification resets have run by this point, while the ad init may
        // still be queued on the main thread.
        showProgress(60);

        //init remote config
        RemoteConfigManager.initRemoteConfig(this);
        // Remote config has been initialised before the install-source and deep-link steps that
        // follow.
        showProgress(65);

        //install source detection
        detectInstallSource(getIntent());

        //handle deep link
        handleDeepLink(getIntent());
        // detectInstallSource returns as soon as its first asynchronous request is started, so its
        // callbacks may finish after this point, even after the screen has been left.
        showProgress(70);

        //log app usage and continue loading depending on usage count
        int appUsageCounter = SettingManager.getInstance(this).getInt("appUsageCounter",0);
        // The raw counter is sent as the action value, and the bucket computed by getUsageBucket
        // as the action name.
        logAnalyticsEvent("app_usage", AppUtility.getUsageBucket(appUsageCounter), String.valueOf(appUsageCounter));
        // A counter of 0 or 1 skips the remote refresh and waits a fixed 3 seconds. From 2 on, the
        // database is refreshed from remote, and from 3 on the storage task runs first.
        if(appUsageCounter>1){

            // Runs synchronously on the worker thread, so scanning and shrinking storage delays
            // the refresh below.
            if(appUsageCounter>2) {
                //scan and shrink storage
                runUsageMilestoneTask();
            }

            //update reward booster notification
            NotificationScheduler.updateRewardBoosterState(this);

            //continue loading
            showProgress(75);
            // loadCallback ends this path with 100%. Each refresh index adds 10% to 75, capped at
            // 99: index 2 gives 95 and index 3 gives 105, which is capped to 99, so only
            // loadCallback reports 100.
            puzzleDatabase.refreshAllDataFromRemote(loadCallback,new IndexCallback(){
                public void onIndex(int resultIndex){
                    int localProgress = (resultIndex*10)+75;
                    if(localProgress>99) localProgress=99;
                    showProgress(localProgress);
                }
            });

        } else {
            showProgress(78);
            // The wait starts at 78% and goes straight to 100% when it ends. It does not run if
            // releaseViews has cleared the handler first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A null loadCallback means releaseViews has run, and then the activity is not
                    // finished or left from here.
                    if (loadCallback != null) {
                        showProgress(100);
                        openPuzzleList();
                    }
                }
            }, 3000);
        }
    }

    /**
     * Inflates the layout again and looks the three views up anew. Called from onCreate and after
     * each configuration change, so the fields always point at the current layout.
     */
    private void bindViews() {
        setContentView(R.layout.activity_intro_loading);
        backgroundView = (ImageView) findViewById(R.id.imgBackground);
        puzzlePieceView = (ImageView) findViewById(R.id.imgPuzzlePiece);
        waitLabel = (LabelView) findViewById(R.id.lblPleaseWait);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-inflating the layout would reset the label, so its spanned text is saved and put
        // back, keeping the current percentage on screen.
        CharSequence saveChars = waitLabel.getText();
        bindViews();
        waitLabel.setText(saveChars);
    }

    /**
     * Removing every pending handler post stops the fallback timer, the 3-second timer and queued
     * progress updates from running after destruction. It then drops the bitmaps and animations
     * held by the image views.
     */
    private void releaseViews(){
        if(handler!=null) handler.removeCallbacksAndMessages(null);
        if(loadCallback!=null){
            loadCallback = null;
        }
        if(waitLabel!=null) {
            waitLabel.stopShimmer();
        }
        if(puzzlePieceView!=null){
            puzzlePieceView.clearAnimation();
            puzzlePieceView.setImageBitmap(null);
            puzzlePieceView.setBackgroundResource(0);
        }
        if(backgroundView!=null){
            backgroundView.clearAnimation();
            backgroundView.setImageBitmap(null);
            backgroundView.setBackgroundResource(0);
        }
    }

    /**
     * In every branch the pending extras from NotificationScheduler are applied to nIntent. Only a
     * launch whose extras contain notificationSource also resets appLastNotificationId to "0" and
     * copies the launch extras. Exceptions are logged, and the caller still starts nIntent.
     */
    private void forwardNotificationExtras(Intent ogIntent, Intent nIntent){
        //copy extras if any
        try{
            if(ogIntent!=null) {
                Bundle bundle = ogIntent.getExtras();
                if(bundle!=null) {
                    // The original extras are copied only when the launch came with
                    // notificationSource, and the pending copy of that notification's extras is
                    // used up with them, also when the startup steps restore it only later. In
                    // every other case, pending extras from NotificationScheduler are applied to
                    // the new intent instead.
                    if (bundle.get("notificationSource") != null) {
                        SettingManager.getInstance(this).putValue("appLastNotificationId", "0");
                        NotificationScheduler.applyPendingExtras(nIntent);
                        // replaceExtras swaps out every extra on nIntent, so whatever
                        // applyPendingExtras added just before is discarded and nIntent ends with
                        // exactly the launch bundle.
                        nIntent.replaceExtras(bundle);
                    } else {
                        NotificationScheduler.applyPendingExtras(nIntent);
                    }
                } else {
                    NotificationScheduler.applyPendingExtras(nIntent);
                }
            } else {
                NotificationScheduler.applyPendingExtras(nIntent);
            }
        }catch(Exception ex){
            AppUtility.logException(ex);
        }
    }

    /**
     * Only tries while appUsageCounter is below 3 and no appInstallSource has been stored yet.
     * Once a source is saved below, later launches skip the whole chain. The work runs in
     * callbacks after this method has returned.
     */
    private void detectInstallSource(Intent ogIntent){
        try {
            int appUsageCounter = SettingManager.getInstance(this).getInt("appUsageCounter", 0);
            String installSource = SettingManager.getInstance(this).getString("appInstallSource", "");
            // With a counter of 3 or more, or a stored source, nothing is fetched and no referrer
            // event is logged.
            if(appUsageCounter<3 && installSource.length()==0) {
                fetchInstallReferrer(new ValueCallback() {
                    @Override
                    public void onValue(Object defaultValue) {
                        try {
                            // Runs after fetchInstallReferrer reports a result, and in turn waits
                            // for the dynamic link check before reading the stored referrer below.
                            receiveFirebaseInvitations(new ValueCallback() {
                                @Override
                                public void onValue(Object defaultValue) {
                                    try {
                                        String installReferrer = "";
                                        // Reads the value stored by fetchInstallReferrer, or by
                                        // receiveFirebaseInvitations when a dynamic link carried a
                                        // referrer. The dynamic link writes last, so its value
                                        // wins.
                                        installReferrer = SettingManager.getInstance(IntroLoadingActivity.this).getString("install_referrer", "");
                                        // After it is logged, the stored referrer is cleared, so
                                        // the next launch will query the referrer sources again if
                                        // no source gets saved.
                                        if (installReferrer.length() > 0) {
                                            //log analytics event
                                            logAnalyticsEvent("app_referrer","install_referrer", installReferrer);
                                            //reset install referrer
                                            SettingManager.getInstance(IntroLoadingActivity.this).putValue("install_referrer", "");
                                        }

                                        // A market_referrer extra in the launch intent replaces
                                        // the referrer found so far. The launch URI's referrer
                                        // parameter is used only when nothing has been found yet.
                                        if (ogIntent!=null) {
                                            Bundle bundle = ogIntent.getExtras();
                                            if (bundle!=null){
                                                String eventReferrer = bundle.getString("market_referrer");
                                                if (eventReferrer != null && eventReferrer.length() > 0) {
                                                    // Both the extra and the URI parameter are passed
                                                    // through decryptWithKey with the same key. An empty
                                                    // or null result is ignored, and the previous value
                                                    // is kept.
                                                    String decryptedReferrerQueryString = AppUtility.decryptWithKey("share", eventReferrer);
                                                    if (decryptedReferrerQueryString != null && decryptedReferrerQueryString.length() > 0) {
                                                        // Only the text before the first "|" is kept: a
                                                        // decrypted value "a|b" yields "a", and a value
                                                        // without "|" is kept whole.
                                                        String[] arr = decryptedReferrerQueryString.split("\\|");
                                                        installReferrer = arr[0];
                                                        //log analytics event
                                                        logAnalyticsEvent("app_referrer","market_referrer", installReferrer);
                                                    }
                                                }
                                            }
                                            Uri launchUri = ogIntent.getData();
                                            // The URI is only a last resort. With a stored or
                                            // market referrer already set, the launch URI is not
                                            // read at all.
                                            if (launchUri != null && installReferrer.length() == 0) {
                                                String launchQueryStringEncrypted = launchUri.getQueryParameter("referrer");
                                                if (launchQueryStringEncrypted != null && launchQueryStringEncrypted.length() > 0) {
                                                    String decryptedReferrerQueryString = AppUtility.decryptWithKey("share", launchQueryStringEncrypted);
                                                    if (decryptedReferrerQueryString != null && decryptedReferrerQueryString.length() > 0) {
                                                        String[] arr = decryptedReferrerQueryString.split("\\|");
                                                        installReferrer = arr[0];
                                                        //log analytics event
                                                        logAnalyticsEvent("app_referrer","open_channel", installReferrer);
                                                    }
                                                }
                                            }
                                        }

                                        if (installReferrer.length() > 0) {
                                            //valid install source
                                            String finalSource = "unknown";

                                            //main filter
                                            if (installReferrer.indexOf("organic") > -1)
                                                finalSource = "playStoreOrganic";
                                            if (installReferrer.indexOf("campaign") > -1)
                                                finalSource = "googleAds";
                                            if (installReferrer.indexOf("orgShare") > -1)
                                                finalSource = "organicShare";

                                            //secondary filter
                                            if (installReferrer.indexOf("scoreShare") > -1)
                                                finalSource = "scoreShare";
                                            if (installReferrer.indexOf("inviteShare") > -1)
                                                finalSource = "inviteShare";

                                            //set analytics property - app_install_source
                                            AppUtility.setAnalyticsProperty(IntroLoadingActivity.this,"app_install_source",finalSource);

                                            //save install source locally for future reference
                                            SettingManager.getInstance(IntroLoadingActivity.this).putValue("appInstallSource",finalSource);
                                        }
                                    }catch(Exception ex){
                                        AppUtility.logException(ex);
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            AppUtility.logException(ex);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Records deep-link data only for a launch URI whose scheme, host and path are all present,
     * and only for the scheme and host pairs accepted below. Any exception is logged and the
     * launch continues without deep-link data.
     */
    private void handleDeepLink(Intent ogIntent){
        try {
            if(ogIntent!=null) {
                Uri launchUri = ogIntent.getData();
                if(launchUri!=null){
                    String eventName = "";
                    String channelPid = "";
                    String launchPath = launchUri.getPath();
                    String launchHost = launchUri.getHost();
                    String launchScheme = launchUri.getScheme();
                    if(launchScheme!=null && launchPath!=null && launchHost!=null) {
                        // The parts are lowercased with the root locale, so locale-specific case
                        // rules cannot change the comparisons that follow.
                        launchScheme = launchScheme.toLowerCase(Locale.ROOT);
                        launchHost = launchHost.toLowerCase(Locale.ROOT);
                        launchPath = launchPath.toLowerCase(Locale.ROOT);

                        //validate the formats we should accept
                        if( (launchScheme.equalsIgnoreCase("http") || launchScheme.equalsIgnoreCase("https") || launchScheme.equalsIgnoreCase("puzzlecrown"))
                            && (launchHost.equalsIgnoreCase("open") || launchHost.equalsIgnoreCase("links.example") || launchHost.equalsIgnoreCase("share"))
                        ) {

                            // Query parameters are read from the original URI, so their values
                            // keep their case.
                            eventName = launchUri.getQueryParameter("eventname");
                            channelPid = launchUri.getQueryParameter("pid");

                            //validate event name
                            if (eventName != null && eventName.length() > 0) {
                                // An eventname parameter takes priority: the data is recorded
                                // under that name and the pid and path are not checked.
                                DeepLinkData.init(eventName, launchUri);
                            } else {
                                // Without eventname, a link is treated as a share only when its
                                // path is "/share" or empty and it carries a non-empty pid. For
                                // example, a path of /share with pid=abc is recorded as "share",
                                // while /other with pid=abc records nothing.
                                if ( (launchPath.equalsIgnoreCase("/share") || launchPath.length()==0) && (channelPid!=null && channelPid.length()>0)  ) {
                                    DeepLinkData.init("share", launchUri);
                                }
                            }
                        }

                    }
                }
            }
        } catch (Exception ex){
            AppUtility.logException(ex);
        }
    }

    /**
     * Scans storage, shrinks it, then reports usage. A failure at any step is logged, and the
     * remaining steps are skipped without stopping startup.
     */
    private void runUsageMilestoneTask() {
        try{
            StorageUsageTracker storageUsage = new StorageUsageTracker();
            storageUsage.scanStorage(IntroLoadingActivity.this);
            storageUsage.shrinkStorage();
            storageUsage.reportUsage();
        } catch (Exception ex){
            AppUtility.logException(ex);
        }
    }

    /**
     * Turns the variant stored under exp_npa_var_v2 into play-screen settings. This applies only
     * when a variant exists (not -1) and appUsageCounter is exactly 1; otherwise debug devices get
     * a fixed set. Variants outside 0 to 4 change nothing.
     */
    private void applyExperimentFlags() {
        try {
            int igns_nsp_var_v1_npa_var_v2_21122022 = SettingManager.getInstance(IntroLoadingActivity.this).getInt("exp_npa_var_v2", -1);
            int appUsageCounter = SettingManager.getInstance(IntroLoadingActivity.this).getInt("appUsageCounter", 0);


            // The default -1 means no variant has been stored. Any counter other than 1, including
            // the 0 default, skips the variants.
            if (igns_nsp_var_v1_npa_var_v2_21122022 != -1 && appUsageCounter==1) {

                // Variant 0 turns all three layout options off.
                if (igns_nsp_var_v1_npa_var_v2_21122022 == 0) {
                    //variation 0
                    SettingManager.getInstance(IntroLoadingActivity.this).putValue("allowNewPlayActivity", "false");
                    SettingManager.getInstance(IntroLoadingActivity.this).putValue("allowExtraPuzzleBoardSpace", "false");
                    SettingManager.getInstance(IntroLoadingActivity.this).putValue("enableExtraPuzzleBoardSpace", "false");
                    //log analytics event
                    AppUtility.setAnalyticsProperty(IntroLoadingActivity.this, "exp_npa_prop", "0");
                    AppUtility.logAnalyticsEvent(IntroLoadingActivity.this, "exp_npa_act_v2", new Bundle());
                } else if (igns_nsp_var_v1_npa_var_v2_21122022 == 1) {
                    //variation 1
                    SettingManager.getInstance(IntroLoadingActivity.this).putValue("allowNewPlayActivity", "true");
                    SettingManager.getInstance(IntroLoadingActivity.this).putValue("allowExtraPuzzleBoardSpace", "true");
                    SettingManager.getInstance(IntroLoadingActivity.this).putValue("enableExtraPuzzleBoardSpace", "true");
                    // In variant 1 tablets get the tray at the bottom and record property "1",
                    // while phones get it off and record property "2".
                    if (AppUtility.isTablet(IntroLoadingActivity.this)) {
                        SettingManager.getInstance(IntroLoadingActivity.this).putValue("showLeftHandedView", "false");
                        SettingManager.getInstance(IntroLoadingActivity.this).putValue("showTrayBottomView", "true");
                        //log analytics event
                        AppUtility.setAnalyticsProperty(IntroLoadingActivity.this, "exp_npa_prop", "1");
                        AppUtility.logAnalyticsEvent(IntroLoadingActivity.this, "exp_npa_act_v2", new Bundle());
                    } else {
                        SettingManager.getInstance(IntroLoadingActivity.this).putValue("showLeftHandedView", "false");
                        SettingManager.getInstance(IntroLoadingActivity.this).putValue("showTrayBottomView", "false");
                        //log analytics event
                        AppUtility.setAnalyticsProperty(IntroLoadingActivity.this, "exp_npa_prop", "2");
                    }
                } else if (igns_nsp_var_v1_npa_var_v2_21122022 == 2) {
                    //variation 2
                    SettingManager.getInstance(IntroLoadingActivity.this).putValue("allowNewPlayActivity", "true");
                    // Variant 2 enables everything except the left-handed view and the bottom
                    // tray, on every device.
                    SettingManager.getInstance(IntroLoadingActivity.this).putValue("allowExtraPuzzleBoardSpace", "true");
                    SettingManager.getInstance(IntroLoadingActivity.this).putValue("enableExtraPuzzleBoardSpace", "true");
                    SettingManager.getInstance(IntroLoadingActivity.this).putValue("showLeftHandedView", "false");
                    SettingManager.getInstance(IntroLoadingActivity.this).putValue("showTrayBottomView", "false");
                    //log analytics event
                    AppUtility.setAnalyticsProperty(IntroLoadingActivity.this, "exp_npa_prop", "2");
                    AppUtility.logAnalyticsEvent(IntroLoadingActivity.this, "exp_npa_act_v2", new Bundle());
                } else if (igns_nsp_var_v1_npa_var_v2_21122022 == 3) {
                    //variation 3
                    SettingManager.getInstance(IntroLoadingActivity.this).putValue("allowNewPlayActivity", "true");
                    // Variants 3 and 4 allow the extra board space but leave it disabled.
                    SettingManager.getInstance(IntroLoadingActivity.this).putValue("allowExtraPuzzleBoardSpace", "true");
                    SettingManager.getInstance(IntroLoadingActivity.this).putValue("enableExtraPuzzleBoardSpace", "false");
                    SettingManager.getInstance(IntroLoadingActivity.this).putValue("showLeftHandedView", "false");
                    SettingManager.getInstance(IntroLoadingActivity.this).putValue("showTrayBottomView", "false");
                    //log analytics event
                    AppUtility.setAnalyticsProperty(IntroLoadingActivity.this, "exp_npa_prop", "3");
                    AppUtility.logAnalyticsEvent(IntroLoadingActivity.this, "exp_npa_act_v2", new Bundle());
                } else if (igns_nsp_var_v1_npa_var_v2_21122022 == 4) {
                    //variation 4
                    SettingManager.getInstance(IntroLoadingActivity.this).putValue("allowNewPlayActivity", "true");
                    SettingManager.getInstance(IntroLoadingActivity.this).putValue("allowExtraPuzzleBoardSpace", "true");
                    SettingManager.getInstance(IntroLoadingActivity.this).putValue("enableExtraPuzzleBoardSpace", "false");
                    // In variant 4 tablets get the bottom tray and record property "4", while
                    // phones get it off and record property "3".
                    if (AppUtility.isTablet(IntroLoadingActivity.this)) {
                        SettingManager.getInstance(IntroLoadingActivity.this).putValue("showLeftHandedView", "false");
                        SettingManager.getInstance(IntroLoadingActivity.this).putValue("showTrayBottomView", "true");
                        //log analytics event
                        AppUtility.setAnalyticsProperty(IntroLoadingActivity.this, "exp_npa_prop", "4");
                        AppUtility.logAnalyticsEvent(IntroLoadingActivity.this, "exp_npa_act_v2", new Bundle());
                    } else {
                        SettingManager.getInstance(IntroLoadingActivity.this).putValue("showLeftHandedView", "false");
                        SettingManager.getInstance(IntroLoadingActivity.this).putValue("showTrayBottomView", "false");
                        //log analytics event
                        AppUtility.setAnalyticsProperty(IntroLoadingActivity.this, "exp_npa_prop", "3");
                    }
                }

            } else if (AppUtility.isDebugDevice()) {
                // Reached on debug devices only when the variant branch did not apply. On tablets
                // the bottom tray is switched off.
                SettingManager.getInstance(IntroLoadingActivity.this).putValue("allowNewPlayActivity", "true");
                SettingManager.getInstance(IntroLoadingActivity.this).putValue("allowExtraPuzzleBoardSpace", "true");
                SettingManager.getInstance(IntroLoadingActivity.this).putValue("enableExtraPuzzleBoardSpace", "false");
                if (AppUtility.isTablet(IntroLoadingActivity.this)) {
                    SettingManager.getInstance(IntroLoadingActivity.this).putValue("showTrayBottomView", "false");
                }
            }
        } catch (Exception ex){
            AppUtility.logException(ex);
        }
    }

    /**
     * Passes the referrer taken from a dynamic link, or "" when there is none, to callback on the
     * main thread. The listeners are registered with this activity, so the Tasks API drops them
     * once it stops, and callback then never runs.
     */
    private void receiveFirebaseInvitations(ValueCallback callback){
        try{
            // The link is resolved from the intent that launched this activity.
            FirebaseDynamicLinks.getInstance().getDynamicLink(this.getIntent())
                    .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                        @Override
                        public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                            // No dynamic link for this launch: callback gets "" and nothing is
                            // stored.
                            if(pendingDynamicLinkData==null){
                                AppUtility.logInfo("IntroLoadingActivity","receiveFireBaseInvitations -> no data");
                                if(callback!=null) callback.onValue("");
                                return;
                            }
                            // Get deep link from result (may be null if no link is found)
                            String installReferrer = "";
                            Uri deepLink = pendingDynamicLinkData.getLink();
                            if(deepLink!=null){
                                // The referrer is carried in the link's q parameter, and a link
                                // without it gives "".
                                String referrerQueryString = deepLink.getQueryParameter("q");
                                if(referrerQueryString!=null && referrerQueryString.length()>0) {
                                    String decryptedReferrerQueryString = AppUtility.decryptWithKey("share", referrerQueryString);
                                    if(decryptedReferrerQueryString!=null && decryptedReferrerQueryString.length()>0){
                                        String[] arr = decryptedReferrerQueryString.split("\\|");
                                        installReferrer = arr[0];
                                        // Stored under install_referrer, overwriting any Play
                                        // referrer saved earlier, so the next step in
                                        // detectInstallSource reads this one.
                                        SettingManager.getInstance(IntroLoadingActivity.this).putValue("install_referrer", installReferrer);
                                    }
                                }
                            }
                            // installReferrer is still "" if the link had no usable q value.
                            if(callback!=null) callback.onValue(installReferrer);
                        }
                    })
                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            if(callback!=null) callback.onValue("");
                            AppUtility.logInfo("IntroLoadingActivity","receiveFireBaseInvitations -> onFailure");
                        }
                    });
        }catch(Exception ex){
            // A synchronous failure gives the same empty result as an asynchronous one, so the
            // chain in detectInstallSource still continues.
            if(callback!=null) callback.onValue("");
            AppUtility.logException(ex);
        }
    }

    /**
     * Supplies the Play install referrer to callback. A value stored from an earlier launch is
     * reused without contacting the referrer service; otherwise the fetched value is stored under
     * install_referrer before callback runs.
     */
    private void fetchInstallReferrer(ValueCallback callback){
        try {
            //get stored referrer
            String installReferrer = SettingManager.getInstance(this).getString("install_referrer", "");
            // A stored value stops the fetch here, and callback runs synchronously on the calling
            // thread.
            if (installReferrer.length() > 0) {
                if(callback!=null) callback.onValue(installReferrer);
                return;
            }
            //get referrer
            InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
            // The listener methods run once the connection to the referrer service is set up or
            // lost.
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        // The details are read and the connection is closed before callback runs.
                        // If reading throws, the error is logged and callback is not called from
                        // this branch.
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            try {
                                ReferrerDetails response = null;
                                response = referrerClient.getInstallReferrer();
                                String installReferrer = response.getInstallReferrer();
                                // Storing the value first lets the later step in
                                // detectInstallSource read it from settings.
                                SettingManager.getInstance(IntroLoadingActivity.this).putValue("install_referrer", installReferrer);
                                referrerClient.endConnection();
                                AppUtility.logInfo("IntroLoadingActivity","onInstallReferrerSetupFinished OK -> " + installReferrer);
                                if(callback!=null) callback.onValue(installReferrer);
                            }catch(Exception ex){
                                AppUtility.logException(ex);
                            }
                            break;
                        // When the referrer API is unsupported, callback gets "" and the chain
                        // moves on to the dynamic link check.
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            // API not available on the current Play Store app.
                            AppUtility.logInfo("IntroLoadingActivity","onInstallReferrerSetupFinished: FEATURE_NOT_SUPPORTED");
                            if(callback!=null) callback.onValue("");
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            // Connection couldn't be established.
                            AppUtility.logInfo("IntroLoadingActivity","onInstallReferrerSetupFinished: SERVICE_UNAVAILABLE");
                            // When the service is unavailable, callback gets "" as well.
                            if(callback!=null) callback.onValue("");
                            break;
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    AppUtility.logInfo("IntroLoadingActivity","onInstallReferrerServiceDisconnected");
                    // Losing the connection also passes "" to callback.
                    if(callback!=null) callback.onValue("");
                }
            });

        }catch(Exception ex){
            // If building or connecting the client throws, callback still gets "", so the chain
            // goes on.
            if(callback!=null) callback.onValue("");
            AppUtility.logException(ex);
        }
    }

    /**
     * Can be called from any thread, because the view update is posted to handler. Updates
     * therefore run on the UI thread in the order they were posted.
     */
    private void showProgress(final int defaultValue){
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Covers posts that run before the worker has loaded the translated label.
                        if (loadingText.length() == 0)
                            loadingText = IntroLoadingActivity.this.getResources().getString(R.string.loading_dot_dot_dot);

                        // The ellipsis is removed and the number appended: a label of "Loading..."
                        // with 45 becomes "Loading 45%".
                        String showImmediateText = loadingText.replace("...", "");
                        showImmediateText += " " + String.valueOf(defaultValue) + "%";
                        Spannable wordtoSpan = new SpannableString(showImmediateText);
                        // lastIndexOf(" ") finds the space before the number, so only " 45%" is
                        // drawn at 80% size.
                        wordtoSpan.setSpan(new RelativeSizeSpan(0.8f), showImmediateText.lastIndexOf(" "), showImmediateText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        waitLabel.setText(wordtoSpan);
                        // The shimmer starts with the 0% update and stops at 100%, and values in
                        // between leave it running.
                        if(defaultValue==0){
                            waitLabel.startShimmer(50,1500,0,
                                    ContextCompat.getColor(IntroLoadingActivity.this,R.color.colorShimmer));
                        } else if(defaultValue==100){
                            waitLabel.stopShimmer();
                        }
                    }catch(Exception ex){
                        AppUtility.logException(ex);
                    }
                }
            });
        }catch(Exception ex){
            AppUtility.logException(ex);
        }
    }

    /**
     * Opens a play screen on a random item from the bundled templated category, with its board and
     * tray reset from the bundled 7x5 templates. If the data or items are missing, or anything
     * throws, the puzzle list opens instead with notification extras forwarded.
     */
    private void startTemplatedPuzzle(){
        try {
            // A null result, a null category or an empty item list all fall through to the puzzle
            // list.
            JSONObject master = AppUtility.readJsonFile(this, "assets/templatedData/templatedPuzzles.json","");
            if(master!=null){
                PuzzleCategory category = PuzzleCategory.fromJson(master);
                if(category!=null){
                    List<StoreItem> items =  category.getItems();
                    if(items!=null && items.size()>0){
                        Random random = new SecureRandom();
                        // A uniformly chosen index from 0 to size minus 1. For 4 items it is one
                        // of 0, 1, 2 or 3.
                        int rndIndex =random.nextInt(items.size());
                        StoreItem rndItem = items.get(rndIndex);
                        if(rndItem!=null){
                            //get param for 7x5 puzzle
                            int puzzleCoinAward = PuzzleConfig.getGridParams(this, "7x5")[0];
                            // getGridParams is called for the "7x5" grid: element 0 is the coin
                            // award and element 1 is the star award.
                            int puzzleStarAward = PuzzleConfig.getGridParams(this, "7x5")[1];
                            //prep variables
                            final String puzzleUuid = rndItem.getUuid();
                            final String puzzleImagePath = rndItem.getLocalImage(this, true);
                            final String puzzleHistoryDir = AppUtility.getPuzzleHistoryDir(this);
                            // Slashes and dots become underscores so the values can be used as
                            // single folder names: a uuid of "cat/img.jpg" becomes "cat_img_jpg",
                            // and the metadata path becomes "assets_metaData_7x5_json".
                            final String puzzleBoardPath = puzzleUuid.replace("/", "_").replace(".", "_");
                            final String puzzleMetaPath = "assets/metaData/7x5.json".replace("/", "_").replace(".", "_");
                            // The full board path is
                            // puzzleHistoryDir/assets_metaData_7x5_json/noneRotating/<board>/puzzleBoard.tmp,
                            // and the tray path differs only in the file name.
                            String templatedPuzzleBoardPath = puzzleHistoryDir + "/" + puzzleMetaPath + "/noneRotating/" + puzzleBoardPath + "/puzzleBoard.tmp";
                            String templatedPuzzleTrayPath = puzzleHistoryDir + "/" + puzzleMetaPath + "/noneRotating/" + puzzleBoardPath + "/puzzleInventory.tmp";
                            // Each file is deleted, recreated and then filled from its template
                            // asset, so every demo run starts from the bundled layout rather than
                            // a saved one.
                            AppUtility.deleteFileOrFolder(templatedPuzzleBoardPath);
                            AppUtility.ensureFile(templatedPuzzleBoardPath);
                            AppUtility.deleteFileOrFolder(templatedPuzzleTrayPath);
                            AppUtility.ensureFile(templatedPuzzleTrayPath);
                            AppUtility.copyAssetToFile(this, "assets/templatedData/board7x5.json", templatedPuzzleBoardPath);
                            AppUtility.copyAssetToFile(this, "assets/templatedData/inventory7x5.json", templatedPuzzleTrayPath);
                            //launch play activity and pass parameters
                            Class playActivityClass = AppUtility.getPlayActivityClass(this);
                            // rotationEnabled is false, matching the noneRotating folder the board
                            // and tray were written to. metaDataPath is the unflattened asset
                            // path.
                            Intent pIntent = new Intent(this, playActivityClass);
                            pIntent.putExtra("puzzleItem", rndItem.toJsonString());
                            pIntent.putExtra("fromHistory", true);
                            pIntent.putExtra("templatedPuzzle", true);
                            pIntent.putExtra("rotationEnabled", false);
                            pIntent.putExtra("puzzleUUID", puzzleUuid);
                            pIntent.putExtra("metaDataPath", "assets/metaData/7x5.json");
                            pIntent.putExtra("puzzleImagePath", puzzleImagePath);
                            pIntent.putExtra("puzzleCoinAward", puzzleCoinAward);
                            pIntent.putExtra("puzzleStarAward", puzzleStarAward);
                            startActivity(pIntent);
                            // Returns so that the puzzle-list launch below is skipped after the
                            // play screen has started.
                            return;
                        }
                    }
                }
            }

            //no templated puzzle available, fall back to the puzzle list
            Intent nIntent = new Intent(IntroLoadingActivity.this, PuzzleListActivity.class);
            // Pending notification extras are forwarded on this path as well.
            forwardNotificationExtras(getIntent(),nIntent);
            startActivity(nIntent);

        } catch(Exception ex){
            AppUtility.logException(ex);
            //the demo could not be prepared, go on to the puzzle list instead
            Intent nIntent = new Intent(IntroLoadingActivity.this, PuzzleListActivity.class);
            forwardNotificationExtras(getIntent(),nIntent);
            startActivity(nIntent);
        }
    }

    /**
     * Always runs on the main thread. The fallback timer, loadCallback and the 3-second timer all
     * reach it through handler. Exceptions are logged only as a message.
     */
    private void openPuzzleList(){
        try {
            // If the database has no instance yet, the call does nothing and a later trigger may
            // still proceed. Once the flag is set, every other trigger is ignored.
            if (PuzzleListDatabase.hasInstance() && !puzzleListStarted) {
                // The flag is set before any work, so an exception below still blocks a second
                // launch.
                puzzleListStarted = true;
                //stop performance trace
                if(introTrace!=null) {
                    AppUtility.logInfo("IntroLoadingActivity", "startPuzzleListActivity");
                    introTrace.stop();
                }

                //apply experiment flag
                applyExperimentFlags();

                //check if it's time for demo templated puzzle
                int appUsageCounter = SettingManager.getInstance(this).getInt("appUsageCounter",0);
                // The templated demo runs only when enableFirstTemplatedTutorial is true,
                // firstTemplatedTutorialSeen is false, appUsageCounter is 3 or less, and the game
                // tutorial has not been seen.
                boolean gameTutorialSeen = SettingManager.getInstance(this).getBoolean("isGameTutorialSeen",false);
                boolean isFirstTemplatedTutorialActive = SettingManager.getInstance(this).getBoolean("enableFirstTemplatedTutorial",false);
                boolean isFirstTemplatedTutorialSeen = SettingManager.getInstance(this).getBoolean("firstTemplatedTutorialSeen",false);
                if(isFirstTemplatedTutorialActive && !isFirstTemplatedTutorialSeen && appUsageCounter<=3 && !gameTutorialSeen){

                    //run the templated puzzle
                    startTemplatedPuzzle();

                } else {

                    // The usual path opens the puzzle list with notification extras forwarded.
                    Intent nIntent = new Intent(IntroLoadingActivity.this, PuzzleListActivity.class);
                    forwardNotificationExtras(getIntent(), nIntent);
                    startActivity(nIntent);

                }

                // finishAffinity finishes this activity and every activity below it in the task
                // with the same affinity, leaving only the screen just started.
                overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                ActivityCompat.finishAffinity(this);
            }
        } catch (Exception ex) {
            AppUtility.logInfo("IntroLoadingActivity","startPuzzleListActivity ERR");
        }
    }
}
