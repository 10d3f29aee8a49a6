/*
 * Loads a banner ad by trying a fixed list of ad unit ids in order until one fills, shows it in a
 * container the caller supplies, and reloads it on a timer. start records the container and the
 * caller's listener and requests the first unit. The internal AdListener moves to the next unit on
 * a no-fill error and schedules a retry on any other error. On success it swaps the new AdView
 * into the container and schedules a refresh that starts again from the first unit. The active,
 * paused and loading flags are shared by the Timer thread, the Handler's thread and the ad
 * callbacks, and pause, resume and destroy change them to stop or restart that cycle.
 */
package ads;

import android.app.Activity;
import android.os.Handler;
import android.view.ViewGroup;

import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.util.AppUtility;

public class BannerAdWaterfall
{
    private Activity activity;
    /**
     * Ad unit ids in priority order; the id at index 0 is requested first after every start,
     * resume or refresh.
     */
    private ArrayList adUnitIds;
    /**
     * Position of the unit being tried; during one pass it only grows, and loadAdUnit(true) sets
     * it back to 0.
     */
    private int adUnitIndex;
    /**
     * loading makes loadAdUnit ignore calls while a request is in flight; active is set by start
     * and cleared by destroy; paused is set by pause and cleared by resume.
     */
    private boolean active = false, paused = false, loading = false;
    /**
     * Delays in milliseconds: 2.5 s after resume, 15 s after every unit returned no fill or a
     * posted request was skipped, 30 s after any other load error, and 60 s between refreshes of a
     * shown ad.
     */
    private long resumeDelay = 2500, noFillRetryDelay = 15000, failRetryDelay = 30000, refreshDelay = 60000;
    private AdRequest adRequest;
    /**
     * bannerView is the most recently requested AdView and shownView is the one in the container;
     * they differ while a replacement loads, and the checks between them keep the visible ad from
     * being destroyed too early.
     */
    private AdView bannerView, shownView;
    private AdListener listener;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so AdView creation and
     * loading run on that thread even when a reload is triggered from the Timer thread.
     */
    private Handler handler = new Handler();
    private Timer refreshTimer;
    /**
     * Kept so cancelRefresh can drop it; a java.util.TimerTask can be scheduled only once, so a
     * new one must be built after each cancel.
     */
    private TimerTask refreshTask;
    private ViewGroup container;
    /**
     * The single listener attached to every AdView this object creates; it drives the waterfall
     * and forwards closed and opened events to the caller's listener.
     */
    private AdListener internalListener;

    public BannerAdWaterfall(Activity activity, boolean developmentMode)
    {
        // The list is filled first; the constructor itself makes no ad request, which waits for
        // start.
        populateAdUnitIds();

        // In development mode the listed device ids are registered as test devices with the Google
        // Mobile Ads SDK and with com.facebook.ads AdSettings, which also gets the debug-build
        // flag.
        if (developmentMode)
        {
            // Configure Test Devices
            List testDeviceIds = Arrays.asList
            (
                "C9D3A32C815CE7E6093AFE855FE701E6",
                "EBAC325E407C86E58B69EB1C4011A232",
                "D9712DCD60274C3289F31695635D618B",
                "C9D3A32C815CE7E6093AFE855FE701E6"
            );

            RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);

            AdSettings.setDebugBuild(true);
            AdSettings.addTestDevices(Arrays.asList
            (
                "cca71588-40a0-454b-b732-8092256361e9",
                "2576e744-a9e7-43a6-b2ae-eceb7fc01b2f",
                "9eaf00b6-ba84-4bc5-8359-b0e6d26766a0",
                "HASHED ID"
            ));
        }

        // One AdRequest is built here and reused for every load until destroy clears it.
        adRequest = new AdRequest.Builder().build();
        internalListener = createAdListener();
        this.activity = activity;
    }

    /**
     * cancelRefresh runs unconditionally first, so at most one refresh is pending; the new Timer
     * runs the task once after the delay, and the task calls loadAdUnit(true).
     */
    private void scheduleRefresh(long millisecond)
    {
        cancelRefresh();

        if (refreshTimer == null)
            refreshTimer = new Timer();

        refreshTimer.schedule(createRefreshTask(), millisecond);
        AppUtility.logInfo("BannerAdWaterfall", "Scheduling ad refresh in " + (millisecond / 1000) + " seconds");
    }

    private void cancelRefresh()
    {
        try
        {
            if (refreshTimer != null)
            {
                refreshTimer.cancel();
                // Dropping the task makes createRefreshTask build a new one, because a TimerTask
                // that was scheduled on a cancelled Timer cannot be scheduled again.
                refreshTimer = null;
                refreshTask = null;
                AppUtility.logInfo("BannerAdWaterfall", "Scheduling ad stopped!");
            }
        }
        catch (Exception ex)
        {
            refreshTimer = null;
            refreshTask = null;
            AppUtility.logException(ex);
        }
    }

    /**
     * Destroys only bannerView; when the shown ad must stay visible, callers first check that
     * bannerView is not shownView.
     */
    private void destroyAdView()
    {
        try
        {
            if (bannerView != null)
            {
                // The listener is detached first, so this view's callbacks no longer reach
                // internalListener.
                bannerView.setAdListener(null);
                bannerView.destroy();
                bannerView = null;
            }
        }
        catch (Exception ex)
        {
            AppUtility.logException(ex);
        }
    }

    private AdListener createAdListener()
    {
        return new AdListener()
        {
            @Override
            public void onAdClosed()
            {
                if (listener != null)
                    listener.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError)
            {
                try
                {
                    loading = false;

                    int errorCode = loadAdError.getCode();
                    AppUtility.logInfo("BannerAdWaterfall", "onAdFailedToLoad -> adUnitIndex:" + adUnitIndex + " errorCode:" + errorCode);

                    // No fill moves on to the next unit in the list. Any other error ends this
                    // pass, schedules a full retry in 30 s and is passed on to the caller.
                    if (errorCode == AdRequest.ERROR_CODE_NO_FILL)
                        loadAdUnit(false);
                    else
                    {
                        scheduleRefresh(failRetryDelay);
                        if (listener != null)
                            listener.onAdFailedToLoad(loadAdError);
                    }
                }
                catch (Exception ex)
                {
                    AppUtility.logException(ex);
                    if (listener != null)
                        listener.onAdFailedToLoad(loadAdError);
                }
            }

            @Override
            public void onAdLoaded()
            {
                try
                {
                    loading = false;
                    AppUtility.logInfo("BannerAdWaterfall", "onAdLoaded -> adUnitIndex:" + adUnitIndex);

                    // The view is shown only while started, not paused and with a container.
                    // Otherwise the loaded view stays unshown, no refresh is scheduled and the
                    // caller gets a -1 failure, so the cycle waits for resume or start.
                    if (container != null && bannerView != null && active && !paused)
                    {
                        // The previous view is destroyed only once its replacement has loaded, so
                        // the old ad stays visible while the next one loads.
                        if (shownView != null && shownView != bannerView)
                        {
                            shownView.setAdListener(null);
                            shownView.destroy();
                        }
                        container.removeAllViews();
                        container.addView(bannerView);
                        shownView = bannerView;
                        // After a successful show, the next refresh runs in 60 s and starts again
                        // from the first unit.
                        scheduleRefresh(refreshDelay);

                        if (listener != null)
                            listener.onAdLoaded();
                    }
                    else if (listener != null)
                        listener.onAdFailedToLoad(new LoadAdError(-1, "NA", "BannerAdWaterfall", null, null));
                }
                catch (Exception ex)
                {
                    AppUtility.logException(ex);

                    if (listener != null)
                        listener.onAdFailedToLoad(new LoadAdError(-1, "NA", "BannerAdWaterfall", null, null));
                }
            }

            @Override
            public void onAdOpened()
            {
                if (listener != null)
                    listener.onAdOpened();
            }
        };
    }

    private TimerTask createRefreshTask()
    {
        if (refreshTask == null)
            refreshTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    // Runs on the Timer's thread; the check skips the reload once destroy has
                    // cleared activity and handler, or while active is false.
                    if (activity != null && handler != null && active)
                    {
                        AppUtility.logInfo("BannerAdWaterfall", "getRefreshTimerTask -> run");
                        loadAdUnit(true);
                    }
                }
            };

        return refreshTask;
    }

    /**
     * The order of the adds sets the waterfall priority.
     */
    private void populateAdUnitIds()
    {
        adUnitIds = new ArrayList();
        adUnitIds.add("YOUR_BANNER_AD_UNIT_ID_1");

        adUnitIds.add("YOUR_BANNER_AD_UNIT_ID_2");

        adUnitIds.add("YOUR_BANNER_AD_UNIT_ID_3");

        adUnitIds.add("YOUR_BANNER_AD_UNIT_ID_4");
    }

    /**
     * resetIndex true starts a pass at index 0, and false advances one unit after a no fill. With
     * four ids, a pass where every unit returns no fill goes 0, 1, 2, 3 and then 4, which is out
     * of range and schedules a fresh pass in 15 s.
     */
    private void loadAdUnit(boolean resetIndex)
    {
        try
        {
            // A call while loading is true does nothing at all and does not move the index either.
            if (!loading)
            {
                loading = true;

                if (resetIndex)
                    adUnitIndex = 0;
                else
                    adUnitIndex++;

                AppUtility.logInfo("BannerAdWaterfall", "loadAdUnit -> adUnitIndex:" + adUnitIndex);
                // When the object is not started, is paused or destroyed, or has no container, the
                // caller gets a -1 failure and no retry is scheduled; pause and destroy rely on
                // this to stop the cycle.
                if (activity != null && handler != null && adRequest != null && internalListener != null && container != null && active && !paused)
                {
                    if (adUnitIndex > -1 && adUnitIndex < adUnitIds.size())
                    {
                        // The AdView work is posted to the handler's thread, and run checks the
                        // conditions again because pause or destroy may happen between posting and
                        // running.
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                if (activity != null && handler != null && adRequest != null && internalListener != null && container != null && active && !paused && adUnitIndex > -1 && adUnitIndex < adUnitIds.size())
                                {
                                    AppUtility.logInfo("BannerAdWaterfall", "loadAdUnit -> request: " + adUnitIndex);
                                    // A loaded view that was never shown is destroyed before it is
                                    // replaced; the shown view is kept until onAdLoaded swaps it
                                    // out.
                                    if (bannerView != null && bannerView != shownView)
                                        destroyAdView();
                                    bannerView = new AdView(activity);
                                    bannerView.setAdSize(AdSize.BANNER);
                                    bannerView.setAdUnitId((String)adUnitIds.get(adUnitIndex));
                                    bannerView.setAdListener(internalListener);
                                    bannerView.loadAd(adRequest);
                                }
                                else
                                {
                                    // A request skipped here is reported as no fill and retried in
                                    // 15 s.
                                    loading = false;
                                    scheduleRefresh(noFillRetryDelay);
                                    if (listener != null)
                                        listener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "AdRequest.ERROR_CODE_NO_FILL", "BannerAdWaterfall", null, null));
                                }
                            }
                        });
                    }
                    else
                    {
                        // Every ad unit has been tried
                        loading = false;
                        scheduleRefresh(noFillRetryDelay);
                        if (listener != null)
                            listener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "AdRequest.ERROR_CODE_NO_FILL", "BannerAdWaterfall", null, null));
                    }
                }
                else
                {
                    AppUtility.logInfo("BannerAdWaterfall", "loadAdUnit -> onAdFailedToLoad:" + adUnitIndex);
                    loading = false;
                    if (listener != null)
                        listener.onAdFailedToLoad(new LoadAdError(-1, "NA", "BannerAdWaterfall", null, null));
                }
            }
        }
        catch (Exception ex)
        {
            loading = false;
            AppUtility.logException(ex);
        }
    }

    /**
     * Acts only between start and destroy; it clears paused and reloads from the first unit 2.5 s
     * later, whether or not pause was called.
     */
    public void resume()
    {
        try
        {
            if (active)
            {
                paused = false;
                scheduleRefresh(resumeDelay);
            }
        }
        catch (Exception ex)
        {
            AppUtility.logException(ex);
        }
    }

    /**
     * active is set before the first request because loadAdUnit will not load while inactive.
     * After destroy, activity and handler stay null, so a later start only reports the -1 failure.
     */
    public void start(ViewGroup container, AdListener listener)
    {
        try
        {
            active = true;
            this.listener = listener;
            this.container = container;
            loadAdUnit(true);
        }
        catch (Exception ex)
        {
            AppUtility.logException(ex);
        }
    }

    /**
     * Does nothing unless started. It cancels the timer, destroys both views, empties the
     * container and nulls the shared references that the timer task, loadAdUnit and the posted
     * runnable check before acting.
     */
    public void destroy()
    {
        try
        {
            if (active)
            {
                loading = false;
                active = false;
                paused = false;
                cancelRefresh();
                // When shownView and bannerView are the same view, it is destroyed once, by
                // destroyAdView.
                if (shownView != null && shownView != bannerView)
                {
                    shownView.setAdListener(null);
                    shownView.destroy();
                }
                shownView = null;
                destroyAdView();

                if (container != null)
                    container.removeAllViews();

                if (adUnitIds != null)
                {
                    adUnitIds.clear();
                    adUnitIds = null;
                }

                internalListener = null;
                adUnitIds = null;
                adRequest = null;
                handler = null;
                activity = null;
            }
        }
        catch (Exception ex)
        {
            AppUtility.logException(ex);
        }
    }

    /**
     * Cancels the pending refresh; a request already in flight still completes, but onAdLoaded
     * will not show its result while paused.
     */
    public void pause()
    {
        try
        {
            if (active)
            {
                paused = true;
                cancelRefresh();
            }
        }
        catch (Exception ex)
        {
            AppUtility.logException(ex);
        }
    }
}
