package ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import ads.status.AdSdkStatus;

import app.data.PuzzleListDatabase;

import app.util.AppUtility;
import app.util.SettingManager;

import tek.games.net.jigsawpuzzle.ui.components.LabelSide;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

/**
 * App-wide ad manager: one instance, made by init, that initializes the ad SDKs, loads and shows
 * interstitials and rewarded videos, and places the side banner or native ad of the play screens.
 * A rewarded video whose listener is gone by the time it closes is kept as a pending reward and
 * handed to the pending reward listener the next screen sets. Ad events are counted in the user
 * progress, which the database reaches only through saveProgress (banner open), clearProgress
 * (banner impression), saveStats (interstitial), startSessionTimer and stopSessionTimer (native
 * impression and open), pauseSessionTimer (ad impression) and resumeSessionTimer (video watched).
 */
public class AdManager
{
    private static AdManager instance;

    private Context context;
    private boolean initialized = false;
    private AdRequest adRequest;

    private InterstitialAd interstitialAd;
    private boolean interstitialLoading = false, interstitialShowing = false;
    private AdStateListener interstitialStateListener;

    private RewardedAd rewardedAd;
    private boolean rewardedLoading = false, rewardedShowing = false;
    private AdStateListener rewardedStateListener;
    private RewardedVideoListener rewardedVideoListener;
    private PendingRewardListener pendingRewardListener;

    // The reward of the video being shown, and a reward that is waiting for a listener
    private String rewardPlacement;
    private Intent rewardExtras;
    private int rewardCoins, rewardStars, rewardHearts;
    private boolean rewardEarned = false;
    private boolean hasPendingReward = false;
    private String pendingPlacement;
    private Intent pendingExtras;
    private int pendingCoins, pendingStars, pendingHearts;

    private BannerAdWaterfall bannerWaterfall;
    private AdView bannerView;
    private NativeBannerAdManager nativeAdManager;

    private AdManager()
    {
    }

    /**
     * Creates and initializes the instance on the first call; later calls return it and ignore
     * the context.
     */
    public static AdManager init(Context context)
    {
        // A null context on the first call leaves the instance unset, so a later call can still
        // create it.
        if (instance == null && context != null)
        {
            // The instance is kept even when initialize fails. Later init calls return it without
            // retrying, and isInitialized stays false.
            instance = new AdManager();
            instance.initialize(context);
        }

        return instance;
    }

    /**
     * Returns null until init has run.
     */
    public static AdManager getInstance()
    {
        return instance;
    }

    public static boolean hasInstance()
    {
        return (instance != null);
    }

    public static boolean isInitialized()
    {
        return (instance != null && instance.initialized);
    }

    /**
     * The app usage count from which ads are shown; users below it get no ad videos. Read from the
     * setting "adVersion", 3 when it is missing or settings are not ready.
     */
    public static int getAdVersion()
    {
        // 3 is used when the setting is missing or settings are not ready.
        int result = 3;

        if (SettingManager.isInitialized())
            result = SettingManager.getInstance(null).getInt("adVersion", 3);

        return result;
    }

    private void initialize(Context context)
    {
        try
        {
            // The application context is held, so the instance keeps no activity alive.
            this.context = context.getApplicationContext();

            MobileAds.initialize(this.context, new OnInitializationCompleteListener()
            {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus)
                {
                    AppUtility.logInfo("AdManager", "onInitializationComplete");
                }
            });

            // Fyber serves through mediation and is started once per process.
            if (!AdSdkStatus.getProvider().isInitialized())
                InneractiveAdManager.initialize(this.context, "YOUR_FYBER_APP_ID");

            adRequest = buildAdRequest(this.context);
            // Set only after the request is built. An exception on the way leaves it false.
            initialized = true;
        }
        catch (Exception ex)
        {
            initialized = false;
            AppUtility.logException(ex);
        }
    }

    /**
     * Without a consent choice (3) or with personalized ads declined (1) in the own consent
     * dialog, requests ask for non-personalized ads. Choices made in the consent form (4x) reach
     * the SDK through the stored TCF strings.
     */
    private AdRequest buildAdRequest(Context context)
    {
        AdRequest.Builder builder = new AdRequest.Builder();

        try
        {
            ConsentManager2 consentManager = ConsentManager2.getOrCreate(context);
            if (consentManager != null && consentManager.isConsentRequired(context))
            {
                int state = consentManager.getPersonalizedAdsState(context);
                if (state == 1 || state == 3)
                {
                    Bundle extras = new Bundle();
                    // "npa" set to "1" is the AdMob network extra that requests non-personalized
                    // ads.
                    extras.putString("npa", "1");
                    builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                }
            }
        }
        catch (Exception ex)
        {
            AppUtility.logException(ex);
        }

        return builder.build();
    }

    /**
     * Rebuilds the ad request after a consent change. Loaded interstitials and rewarded videos
     * were requested under the old consent and are dropped unless one is on screen.
     */
    public void resetAndInit(Activity activity)
    {
        try
        {
            if (activity != null)
            {
                if (!interstitialShowing)
                    interstitialAd = null;
                if (!rewardedShowing)
                    rewardedAd = null;
                // Later loads and banners use the new request. Ads already loaded or on screen
                // keep the request they were made with.
                adRequest = buildAdRequest(activity);
                AppUtility.logInfo("AdManager", "resetAndInit");
            }
        }
        catch (Exception ex)
        {
            AppUtility.logException(ex);
        }
    }

    // ---- settings and state --------------------------------------------------------------------

    /**
     * The app's own ad-free state, bought with the no-ads coin packs; the database keeps it behind
     * hasPendingSync.
     */
    private boolean isAdFree()
    {
        return PuzzleListDatabase.hasInstance() && PuzzleListDatabase.getInstance().hasPendingSync();
    }

    private boolean hasReachedAdVersion()
    {
        // A missing usage count reads 0, below the default ad version of 3, so a user with no
        // count stored is not ad-eligible. Without settings, this is false.
        return SettingManager.isInitialized() && SettingManager.getInstance(null).getInt("appUsageCounter", 0) >= getAdVersion();
    }

    private boolean getSetting(String key)
    {
        // With settings not ready or the key missing, the ad type counts as enabled.
        return !SettingManager.isInitialized() || SettingManager.getInstance(null).getBoolean(key, true);
    }

    public boolean isBannerEnabled()
    {
        return getSetting("showBannerAds");
    }

    public boolean isNativeEnabled()
    {
        return getSetting("showNativeAds");
    }

    public boolean isInterstitialEnabled()
    {
        return getSetting("showInterstitialAds");
    }

    public boolean isRewardVideoEnabled()
    {
        return getSetting("showRewardedVideoAds");
    }

    /**
     * Side ads need an ad-eligible user (not ad-free, usage at the ad version) on a device that is
     * neither low on memory nor a Chromebook.
     */
    private boolean canShowSideAds()
    {
        // initialized is checked first. Before initialize, context is null, and the short-circuit
        // keeps it from reaching isChromebookDevice.
        return initialized && !isAdFree() && hasReachedAdVersion() && !AppUtility.isLowMemoryDevice() && !AppUtility.isChromebookDevice(context);
    }

    public boolean canShowBanner()
    {
        return isBannerEnabled() && canShowSideAds();
    }

    public boolean canShowNative()
    {
        return isNativeEnabled() && canShowSideAds();
    }

    public boolean canShowInterstitial()
    {
        // An interstitial is never shown over a rewarded video, and canShowRewarded blocks the
        // reverse.
        return initialized && isInterstitialEnabled() && !isAdFree() && hasReachedAdVersion() && interstitialAd != null && !interstitialShowing && !rewardedShowing;
    }

    /**
     * Rewarded videos are watched by choice, so they stay available to ad-free users.
     */
    public boolean canShowRewarded()
    {
        return initialized && isRewardVideoEnabled() && rewardedAd != null && !rewardedShowing && !interstitialShowing;
    }

    public boolean isInterstitialShowing()
    {
        return interstitialShowing;
    }

    /**
     * Asks users who have turned down personalized ads to reconsider: at most every seven days,
     * until the dialog has been answered for good (hint count 100).
     */
    public boolean checkReconsent(Activity activity)
    {
        boolean result = false;

        try
        {
            if (activity != null && SettingManager.getInstance(activity).getBoolean("allowReconsentingDialog", true)
                    && SettingManager.getInstance(activity).getInt("reconsentingDialogHintCount", 0) < 100)
            {
                long lastTime = SettingManager.getInstance(activity).getLong("lastReconsentingDialogTime", 0L);
                // 1000 × 60 × 60 × 24 × 7 = 604,800,000 ms, seven days.
                long delay = 1000L * 60 * 60 * 24 * 7;

                // A dialog never shown reads time 0, so the first check passes the delay.
                if (System.currentTimeMillis() - lastTime > delay)
                {
                    ConsentManager2 consentManager = ConsentManager2.getOrCreate(activity);
                    if (consentManager != null && consentManager.isConsentRequired(activity))
                    {
                        // 1: declined in the own dialog, 42/43: limited or non-personalized ads in
                        // the consent form
                        int state = consentManager.getPersonalizedAdsState(activity);
                        result = (state == 1 || state == 42 || state == 43);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            AppUtility.logException(ex);
        }

        return result;
    }

    // ---- interstitial --------------------------------------------------------------------------

    /**
     * The listener hears onAdLoaded at once when an interstitial is already loaded, and onAdFailed
     * when interstitials are off for this user.
     */
    public void loadInterstitial(Activity activity, AdStateListener listener)
    {
        try
        {
            // A null listener keeps the previous one, which then hears the result of this load.
            if (listener != null)
                interstitialStateListener = listener;

            // Ad-free users get no interstitials, whereas rewarded loading below does not check
            // isAdFree.
            if (activity == null || !initialized || !isInterstitialEnabled() || isAdFree())
            {
                if (listener != null)
                    listener.onAdFailed();
            }
            else if (interstitialAd != null)
            {
                if (listener != null)
                    listener.onAdLoaded();
            }
            else if (!interstitialLoading)
            {
                interstitialLoading = true;
                String adUnitId = SettingManager.getInstance(activity).getString("adMobInterstitialAdUnitId", "YOUR_INTERSTITIAL_AD_UNIT_ID");
                AppUtility.logInfo("AdManager", "loadInterstitial");

                InterstitialAd.load(activity, adUnitId, adRequest, new InterstitialAdLoadCallback()
                {
                    @Override
                    public void onAdLoaded(InterstitialAd ad)
                    {
                        AppUtility.logInfo("AdManager", "interstitial onAdLoaded");
                        interstitialLoading = false;
                        interstitialAd = ad;
                        // The listener is read when the load ends. A listener set by a later call
                        // hears the result, and after release or clearRewardListeners the ad is
                        // only kept.
                        if (interstitialStateListener != null)
                            interstitialStateListener.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError)
                    {
                        AppUtility.logInfo("AdManager", "interstitial onAdFailedToLoad " + loadAdError.getCode());
                        interstitialLoading = false;
                        interstitialAd = null;
                        if (interstitialStateListener != null)
                            interstitialStateListener.onAdFailed();
                    }
                });
            }
        }
        catch (Exception ex)
        {
            // Reset so that a load that throws does not block every later load.
            interstitialLoading = false;
            AppUtility.logException(ex);
        }
    }

    /**
     * The callback gets true once a shown interstitial is dismissed, and false when none could be
     * shown. A shown interstitial is used up; the next one must be loaded.
     */
    public void showInterstitial(Activity activity, final ValueCallback callback)
    {
        try
        {
            if (activity != null && canShowInterstitial())
            {
                InterstitialAd ad = interstitialAd;
                // The field is cleared before showing, so canShowInterstitial is false at once.
                // interstitialShowing is only set later, when the SDK reports the ad on screen.
                // The callbacks below work on the local copy.
                interstitialAd = null;

                ad.setFullScreenContentCallback(new FullScreenContentCallback()
                {
                    @Override
                    public void onAdShowedFullScreenContent()
                    {
                        // The interstitial is counted only once the SDK reports it on screen, not
                        // when show is called.
                        interstitialShowing = true;
                        if (PuzzleListDatabase.hasInstance())
                            PuzzleListDatabase.getInstance().saveStats();    // counts the interstitial shown
                        if (interstitialStateListener != null)
                            interstitialStateListener.onAdOpened();
                    }

                    @Override
                    public void onAdDismissedFullScreenContent()
                    {
                        interstitialShowing = false;
                        // Dismissal goes to the callback only. The state listener hears no close.
                        if (callback != null)
                            callback.onValue(true);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError)
                    {
                        AppUtility.logInfo("AdManager", "interstitial onAdFailedToShow " + adError.getMessage());
                        interstitialShowing = false;
                        // A failed show reaches both the state listener and the callback.
                        if (interstitialStateListener != null)
                            interstitialStateListener.onAdFailed();
                        if (callback != null)
                            callback.onValue(false);
                    }
                });
                // The content callback is set before show, so every event of this show is caught.
                ad.show(activity);
            }
            else if (callback != null)
                callback.onValue(false);
        }
        catch (Exception ex)
        {
            // The flag is reset and the caller is told false, so a show that throws still ends the
            // caller's wait.
            interstitialShowing = false;
            AppUtility.logException(ex);
            if (callback != null)
                callback.onValue(false);
        }
    }

    // ---- rewarded video ------------------------------------------------------------------------

    /**
     * The listener hears onAdLoaded at once when a video is already loaded, onAdOpened when the
     * video is shown, and onAdFailed when loading or showing fails.
     */
    public void loadRewarded(Activity activity, AdStateListener listener)
    {
        try
        {
            if (listener != null)
                rewardedStateListener = listener;

            if (activity == null || !initialized || !isRewardVideoEnabled())
            {
                if (listener != null)
                    listener.onAdFailed();
            }
            else if (rewardedAd != null)
            {
                if (listener != null)
                    listener.onAdLoaded();
            }
            else if (!rewardedLoading)
            {
                rewardedLoading = true;
                String adUnitId = SettingManager.getInstance(activity).getString("adMobRewardedAdUnitId", "YOUR_REWARDED_AD_UNIT_ID");
                AppUtility.logInfo("AdManager", "loadRewarded");

                RewardedAd.load(activity, adUnitId, adRequest, new RewardedAdLoadCallback()
                {
                    @Override
                    public void onAdLoaded(RewardedAd ad)
                    {
                        AppUtility.logInfo("AdManager", "rewarded onAdLoaded");
                        rewardedLoading = false;
                        rewardedAd = ad;
                        if (rewardedStateListener != null)
                            rewardedStateListener.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError)
                    {
                        AppUtility.logInfo("AdManager", "rewarded onAdFailedToLoad " + loadAdError.getCode());
                        rewardedLoading = false;
                        rewardedAd = null;
                        if (rewardedStateListener != null)
                            rewardedStateListener.onAdFailed();
                    }
                });
            }
        }
        catch (Exception ex)
        {
            // Reset so that a load that throws does not block every later load.
            rewardedLoading = false;
            AppUtility.logException(ex);
        }
    }

    /**
     * Shows the loaded video. The placement, extras and the three amounts come back unchanged in
     * every callback: onRewardedWatched when the reward is earned, then onRewardedClosed with
     * whether it was earned, or onRewardedFailed (placement first) when no video could play.
     */
    public void showRewardedVideo(Activity activity, String placement, Intent extras, int coins, int stars, int hearts, RewardedVideoListener listener)
    {
        try
        {
            if (activity != null && canShowRewarded())
            {
                RewardedAd ad = rewardedAd;
                // Cleared before showing, as with the interstitial, so the same video cannot be
                // shown twice while rewardedShowing is still false.
                rewardedAd = null;

                rewardedVideoListener = listener;
                rewardPlacement = placement;
                rewardExtras = extras;
                rewardCoins = coins;
                rewardStars = stars;
                rewardHearts = hearts;
                // Reset for each show, so an earned reward from the previous video does not carry
                // over into this one's onRewardedClosed.
                rewardEarned = false;

                ad.setFullScreenContentCallback(new FullScreenContentCallback()
                {
                    @Override
                    public void onAdShowedFullScreenContent()
                    {
                        rewardedShowing = true;
                        if (PuzzleListDatabase.hasInstance())
                            PuzzleListDatabase.getInstance().pauseSessionTimer();    // counts the ad impression
                        if (rewardedStateListener != null)
                            rewardedStateListener.onAdOpened();
                    }

                    @Override
                    public void onAdDismissedFullScreenContent()
                    {
                        // The flag is cleared before the close is handed on, so a listener can
                        // show the next video from onRewardedClosed.
                        rewardedShowing = false;
                        onRewardedVideoClosed();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError)
                    {
                        AppUtility.logInfo("AdManager", "rewarded onAdFailedToShow " + adError.getMessage());
                        rewardedShowing = false;
                        if (rewardedStateListener != null)
                            rewardedStateListener.onAdFailed();

                        // The listener is taken and cleared first, so a failed show reaches it
                        // once. A failed show never becomes a pending reward.
                        RewardedVideoListener videoListener = rewardedVideoListener;
                        rewardedVideoListener = null;
                        if (videoListener != null)
                            videoListener.onRewardedFailed(rewardPlacement, rewardExtras, rewardCoins, rewardStars, rewardHearts, new Exception(adError.getMessage()));
                    }
                });

                // Reward fields and content callback are all set before show, so the earned and
                // closed callbacks read this video's values.
                ad.show(activity, new OnUserEarnedRewardListener()
                {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem)
                    {
                        AppUtility.logInfo("AdManager", "onUserEarnedReward " + rewardPlacement);
                        rewardEarned = true;
                        if (PuzzleListDatabase.hasInstance())
                            PuzzleListDatabase.getInstance().resumeSessionTimer();    // counts the video watched
                        // The listener is read when the reward is earned. If clearRewardListeners
                        // ran during the video, this call is skipped, but rewardEarned is already
                        // set, so the reward becomes pending when the video closes.
                        if (rewardedVideoListener != null)
                            rewardedVideoListener.onRewardedWatched(rewardPlacement, rewardExtras, rewardCoins, rewardStars, rewardHearts);
                    }
                });
            }
            else if (listener != null)
                listener.onRewardedFailed(placement, extras, coins, stars, hearts, new Exception("Rewarded video is not loaded"));
        }
        catch (Exception ex)
        {
            // A show that throws is reported to the passed listener, as if the video had failed.
            rewardedShowing = false;
            AppUtility.logException(ex);
            if (listener != null)
                listener.onRewardedFailed(placement, extras, coins, stars, hearts, ex);
        }
    }

    /**
     * An earned reward whose listener was cleared while the video played becomes the pending
     * reward.
     */
    private void onRewardedVideoClosed()
    {
        // The listener is cleared before it is called, so it hears onRewardedClosed only once, and
        // a listener that starts the next video from inside onRewardedClosed keeps the new
        // listener set there.
        RewardedVideoListener videoListener = rewardedVideoListener;
        rewardedVideoListener = null;

        if (videoListener != null)
            videoListener.onRewardedClosed(rewardPlacement, rewardExtras, rewardCoins, rewardStars, rewardHearts, rewardEarned);
        else if (rewardEarned)
        {
            hasPendingReward = true;
            pendingPlacement = rewardPlacement;
            pendingExtras = rewardExtras;
            pendingCoins = rewardCoins;
            pendingStars = rewardStars;
            pendingHearts = rewardHearts;
            deliverPendingReward();
        }
    }

    private void deliverPendingReward()
    {
        if (hasPendingReward && pendingRewardListener != null)
        {
            // The flag is cleared before the call, so a listener that calls
            // setPendingRewardListener again from onPendingReward does not get the same reward
            // twice.
            hasPendingReward = false;
            AppUtility.logInfo("AdManager", "deliverPendingReward " + pendingPlacement);
            pendingRewardListener.onPendingReward(pendingPlacement, pendingExtras, pendingCoins, pendingStars, pendingHearts);
            // The other pending fields keep their last values, but hasPendingReward being false
            // keeps them from being delivered again.
            pendingExtras = null;
        }
    }

    /**
     * A reward already waiting is delivered to the new listener at once.
     */
    public void setPendingRewardListener(PendingRewardListener listener)
    {
        // Setting null keeps any waiting reward for the next listener.
        pendingRewardListener = listener;
        deliverPendingReward();
    }

    /**
     * Called when a screen is destroyed, so no listener outlives its screen. A video on screen
     * keeps its reward, which then waits as a pending reward.
     */
    public void clearRewardListeners()
    {
        rewardedVideoListener = null;
        pendingRewardListener = null;
        rewardedStateListener = null;
        interstitialStateListener = null;
    }

    // ---- banner and native ads -----------------------------------------------------------------

    /**
     * The own banner waterfall over the fixed ad units.
     */
    public void loadBannerAd(Activity activity, ViewGroup container)
    {
        try
        {
            if (activity != null && container != null && canShowBanner())
            {
                // Releases the previous side ad before the new waterfall is made.
                releaseBanners();
                bannerWaterfall = new BannerAdWaterfall(activity, AppUtility.isDebugDevice());
                bannerWaterfall.start(container, new AdListener()
                {
                    // The waterfall reports each banner it puts on screen as loaded.
                    @Override
                    public void onAdLoaded()
                    {
                        if (PuzzleListDatabase.hasInstance())
                            PuzzleListDatabase.getInstance().clearProgress();    // counts the banner impression
                    }

                    @Override
                    public void onAdOpened()
                    {
                        if (PuzzleListDatabase.hasInstance())
                            PuzzleListDatabase.getInstance().saveProgress();    // counts the banner open
                    }
                });
            }
        }
        catch (Exception ex)
        {
            AppUtility.logException(ex);
        }
    }

    public void loadBannerForSide(Activity activity, ViewGroup container, boolean leftHanded, String adUnitId)
    {
        // Left-handed players get the side ad on the left.
        loadBannerView(activity, container, leftHanded ? LabelSide.LEFT : LabelSide.RIGHT, adUnitId);
    }

    /**
     * One banner of the given ad unit. Below the tray it is a standard banner; beside it, the
     * banner takes the size of its holder, so the banner starts once the holder is laid out.
     */
    public void loadBannerView(final Activity activity, final ViewGroup container, final LabelSide side, final String adUnitId)
    {
        try
        {
            if (activity != null && container != null && adUnitId != null && canShowBanner())
            {
                // Only one side ad exists at a time. The waterfall, the banner view and the native
                // manager are all released before a new one is made.
                releaseBanners();
                final AdView adView = new AdView(activity);
                // Stored before the post. A releaseBanners or a newer load that runs before the
                // holder is laid out replaces this field, and the posted run then drops out.
                bannerView = adView;

                container.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // The banner was released before the holder was laid out
                            if (bannerView != adView)
                                return;

                            float density = activity.getResources().getDisplayMetrics().density;
                            // Pixels to dp, truncated. A holder 300 px wide at density 2.0 gives
                            // 150 dp.
                            int width = (int) (container.getWidth() / density);
                            int height = (int) (container.getHeight() / density);
                            // Before layout, the holder can measure 0, and then the standard
                            // banner size is used instead of a zero size.
                            if (side == LabelSide.BOTTOM || width <= 0 || height <= 0)
                                adView.setAdSize(AdSize.BANNER);
                            else
                                adView.setAdSize(new AdSize(width, height));

                            adView.setAdUnitId(adUnitId);
                            adView.setAdListener(new AdListener()
                            {
                                @Override
                                public void onAdImpression()
                                {
                                    if (PuzzleListDatabase.hasInstance())
                                        PuzzleListDatabase.getInstance().clearProgress();    // counts the banner impression
                                }

                                @Override
                                public void onAdOpened()
                                {
                                    if (PuzzleListDatabase.hasInstance())
                                        PuzzleListDatabase.getInstance().saveProgress();    // counts the banner open
                                }

                                @Override
                                public void onAdFailedToLoad(LoadAdError loadAdError)
                                {
                                    AppUtility.logInfo("AdManager", "banner onAdFailedToLoad " + loadAdError.getCode());
                                }
                            });

                            // Whatever the holder held before is removed, so only this banner is
                            // in it.
                            container.removeAllViews();
                            container.addView(adView);
                            adView.loadAd(adRequest);
                        }
                        catch (Exception ex)
                        {
                            AppUtility.logException(ex);
                        }
                    }
                });
            }
        }
        catch (Exception ex)
        {
            AppUtility.logException(ex);
        }
    }

    public void loadNativeAdForSide(Activity activity, ViewGroup container, boolean leftHanded, String adUnitId)
    {
        loadNativeAd(activity, container, leftHanded ? LabelSide.LEFT : LabelSide.RIGHT, adUnitId);
    }

    /**
     * A refreshing native ad laid out for the tray side. It takes the height of its holder, so it
     * starts once the holder is laid out.
     */
    public void loadNativeAd(Activity activity, final ViewGroup container, LabelSide side, final String adUnitId)
    {
        try
        {
            if (activity != null && container != null && adUnitId != null && canShowNative())
            {
                releaseBanners();
                final NativeBannerAdManager manager = new NativeBannerAdManager(activity, side, adRequest);
                nativeAdManager = manager;

                container.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A newer load or releaseBanners that ran before layout has replaced the
                        // field, so this manager is not started.
                        if (nativeAdManager != manager)
                            return;

                        // The height is passed in pixels, unlike the dp size worked out for the
                        // banner view.
                        manager.start(container, adUnitId, container.getHeight(), new AdListener()
                        {
                            @Override
                            public void onAdImpression()
                            {
                                if (PuzzleListDatabase.hasInstance())
                                    PuzzleListDatabase.getInstance().startSessionTimer();    // counts the native impression
                            }

                            @Override
                            public void onAdOpened()
                            {
                                if (PuzzleListDatabase.hasInstance())
                                    PuzzleListDatabase.getInstance().stopSessionTimer();    // counts the native open
                            }
                        });
                    }
                });
            }
        }
        catch (Exception ex)
        {
            AppUtility.logException(ex);
        }
    }

    public void onPause()
    {
        try
        {
            if (bannerWaterfall != null)
                bannerWaterfall.pause();
            if (bannerView != null)
                bannerView.pause();
            if (nativeAdManager != null)
                nativeAdManager.pause();
        }
        catch (Exception ex)
        {
            AppUtility.logException(ex);
        }
    }

    public void onResume()
    {
        try
        {
            if (bannerWaterfall != null)
                bannerWaterfall.resume();
            if (bannerView != null)
                bannerView.resume();
            if (nativeAdManager != null)
                nativeAdManager.resume();
        }
        catch (Exception ex)
        {
            AppUtility.logException(ex);
        }
    }

    /**
     * Removes the banner or native ad of the current screen.
     */
    public void releaseBanners()
    {
        try
        {
            if (bannerWaterfall != null)
            {
                bannerWaterfall.destroy();
                bannerWaterfall = null;
            }
            if (bannerView != null)
            {
                // The listener is removed before destroy, so the released banner adds no further
                // impressions or opens to the progress.
                bannerView.setAdListener(null);
                bannerView.destroy();
                if (bannerView.getParent() instanceof ViewGroup)
                    ((ViewGroup) bannerView.getParent()).removeView(bannerView);
                bannerView = null;
            }
            if (nativeAdManager != null)
            {
                nativeAdManager.stop();
                nativeAdManager = null;
            }
        }
        catch (Exception ex)
        {
            AppUtility.logException(ex);
        }
    }

    /**
     * Releases what a screen holds: its side ads and its load listeners. Loaded interstitials and
     * videos stay for the next caller.
     */
    public void release()
    {
        // Unlike clearRewardListeners, the video and pending reward listeners stay set, so a video
        // on screen still reports to its listener.
        releaseBanners();
        rewardedStateListener = null;
        interstitialStateListener = null;
    }

    // ---- listeners -----------------------------------------------------------------------------

    public interface AdStateListener
    {
        public void onAdLoaded();

        public void onAdOpened();

        public void onAdFailed();
    }

    public interface RewardedVideoListener
    {
        public void onRewardedWatched(String placement, Intent extras, int coins, int stars, int hearts);

        public void onRewardedClosed(String placement, Intent extras, int coins, int stars, int hearts, boolean rewarded);

        public void onRewardedFailed(String placement, Intent extras, int coins, int stars, int hearts, Exception error);
    }

    /**
     * Receives an earned reward whose video listener was gone when the video closed.
     */
    public interface PendingRewardListener
    {
        public void onPendingReward(String placement, Intent extras, int coins, int stars, int hearts);
    }
}
