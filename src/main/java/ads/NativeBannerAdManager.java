/*
 * Loads Google Mobile Ads native ads into a caller-supplied container and keeps replacing them on
 * a timer until stopped or until the ad has been opened a set number of times. start() stores the
 * container, ad unit, height and caller listener, then calls loadAdUnit, which posts an AdLoader
 * request to the handler. A loaded ad is inflated into one of three layouts picked by the
 * LabelSide placement, filled by populateAdView, and swapped into the container when a slide-out
 * animation ends. The internal AdListener forwards results to the caller's listener and calls
 * scheduleRefresh with the regular interval or a retry delay, and the Timer task it schedules
 * calls loadAdUnit again. The loading, active and paused flags are shared by these callbacks and
 * the timer thread; pause and resume cancel and re-arm the timer, and stop clears the state so
 * later callbacks find the manager inactive.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.Timer;
import java.util.TimerTask;

import androidx.palette.graphics.Palette;

import app.util.AppUtility;
import app.util.SettingManager;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelSide;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class NativeBannerAdManager {

    /**
     * A Handler built with no looper argument binds to the looper of the constructing thread, so
     * every ad request posted through it runs there. stop nulls it, which makes the checks in
     * loadAdUnit and the timer task fail.
     */
    private Handler handler = new Handler();
    private Activity activity;
    /**
     * View group that shows the ad; set by start, and loadAdUnit refuses to request while it is
     * null.
     */
    private ViewGroup container;

    /**
     * Caller's listener; it may be null, so every forward is guarded.
     */
    private AdListener listener;
    /**
     * Created once in the constructor and nulled by stop; loadAdUnit will not request while it is
     * null.
     */
    private AdListener internalListener;
    private String adUnitId;
    /**
     * Applied as the layout-params height of the native_ad_unit panel, so it is in pixels; a load
     * needs it to be positive.
     */
    private int adHeight;
    private AdRequest adRequest;
    /**
     * Ad currently shown in the container; it is destroyed only when a different ad replaces it.
     */
    private NativeAd currentNativeAd;

    private boolean active = false;
    private boolean paused = false;
    /**
     * True from the start of a request until a load callback, a failed check or an exception
     * clears it; while true, loadAdUnit ignores calls.
     */
    private boolean loading = false;
    /**
     * Selects the inflated layout, the slide-out animation and the AdChoices placement value.
     */
    private LabelSide placement = LabelSide.RIGHT;
    /**
     * A cancelled Timer cannot schedule again, so cancelRefresh nulls both fields and
     * scheduleRefresh builds a new Timer and task.
     */
    private Timer refreshTimer;
    private TimerTask refreshTask;
    /**
     * 1000 * 2 + 500 = 2,500 ms between resume and the next load.
     */
    private long resumeDelay = 1000 * 2L + 500L;    //Ondemand ad show up delay.
    private long failedRetryDelay = 1000 * 25L;     //Retry delay after a no-fill response
    private long errorRetryDelay = 1000 * 45L;      //Retry delay after other failures
    /**
     * 60,000 ms between a successful load and the next refresh.
     */
    private long refreshInterval = 1000 * 60L;
    /**
     * Incremented in onAdOpened; start and stop reset it to 0.
     */
    private int clickCount = 0;
    private int maxClickCount = 4;   //Stop refreshing after this many ad clicks

    /**
     * Only stores references and builds the internal listener; nothing loads until start is
     * called.
     */
    public NativeBannerAdManager(Activity parentActivity, LabelSide adLabelSide, AdRequest adRequest) {
        this.adRequest = adRequest;
        this.activity = parentActivity;
        this.internalListener = this.createAdListener();
        this.placement = adLabelSide;
    }

    /**
     * Binds the ad's assets to the inflated view, hides the views whose assets are missing, and
     * runs the two flippers based on which assets remain.
     */
    private void populateAdView(NativeAd nativeAd, NativeAdView adView) {
        try {
            // Set the ad assets.
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setBodyView(adView.findViewById(R.id.ad_body));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
            adView.setIconView(adView.findViewById(R.id.ad_app_icon));
            adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
            adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

            ((LabelView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
            ((LabelView) adView.getBodyView()).setText(nativeAd.getBody());
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

            //These assets aren't guaranteed to be in every native ad, so it's important to
            //check before trying to display them.
            float starRate = nativeAd.getStarRating() == null ? 0f : nativeAd.getStarRating().floatValue();
            String adPrice = nativeAd.getPrice();
            String adAdvertiser = nativeAd.getAdvertiser();
            // With no advertiser, the store name fills the advertiser slot. Without a store, the
            // price moves there and the price slot is emptied so it is not shown twice. Example:
            // advertiser null, store null, price "$1.99" gives advertiser "$1.99" and price null.
            if (adAdvertiser == null) {
                if (nativeAd.getStore() != null) {
                    adAdvertiser = nativeAd.getStore();
                } else {
                    if (nativeAd.getPrice() != null) {
                        adAdvertiser = nativeAd.getPrice();
                        adPrice = null;
                    }
                }
            }
            // Whitespace-only text counts as missing, so "  " hides the view just as null does.
            if (adAdvertiser != null && adAdvertiser.trim().length() == 0) {
                adAdvertiser = null;
            }
            if (adPrice != null && adPrice.trim().length() == 0) {
                adPrice = null;
            }

            if (nativeAd.getIcon() == null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }

            // A missing rating was turned into 0 above, so a null rating and a zero rating both
            // hide the bar.
            if (starRate == 0) {
                adView.getStarRatingView().setVisibility(View.GONE);
            } else {
                ((RatingBar) adView.getStarRatingView()).setRating(starRate);
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }

            if (adPrice == null) {
                LabelView pnlPrice = adView.findViewById(R.id.ad_price);
                pnlPrice.setVisibility(View.GONE);
            } else {
                LabelView pnlPrice = (LabelView) adView.findViewById(R.id.ad_price);
                pnlPrice.setVisibility(View.VISIBLE);
                pnlPrice.setText(adPrice);
            }

            if (adAdvertiser == null) {
                adView.getAdvertiserView().setVisibility(View.GONE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(adAdvertiser);
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }

            // Headline and body alternate only when the body has text.
            if (nativeAd.getBody() != null && nativeAd.getBody().length() > 0)
                ((ViewFlipper) adView.findViewById(R.id.pnlTitleAndBodyViewFlipper)).startFlipping();
            // The second flipper alternates only when the advertiser and at least one of rating or
            // price are present.
            if ((starRate != 0f || adPrice != null) && adAdvertiser != null) {
                ((ViewFlipper) adView.findViewById(R.id.pnlAdvertiserAndRatingViewFlipper)).startFlipping();
            }

            // With only rating or price present, child 1 is shown without flipping.
            if ((starRate != 0f || adPrice != null) && adAdvertiser == null) {
                ((ViewFlipper) adView.findViewById(R.id.pnlAdvertiserAndRatingViewFlipper)).setDisplayedChild(1);
            }
            // With none of the three present, the whole flipper is hidden.
            if (starRate == 0f && adPrice == null && adAdvertiser == null) {
                ((ViewFlipper) adView.findViewById(R.id.pnlAdvertiserAndRatingViewFlipper)).setVisibility(View.GONE);
            }

            //Dynamic coloring of the call_to_action button and its holder
            if (nativeAd.getIcon() != null && nativeAd.getIcon().getDrawable() != null) {
                // extractColor returns -1 when it cannot read a color, and the layout's own
                // background is then kept.
                int color = this.extractColor(adView.getContext(), nativeAd.getIcon().getDrawable(), R.color.defaultAdButtonColor);
                if (color != -1) {
                    ((Button) adView.findViewById(R.id.ad_call_to_action)).setBackgroundColor(color);
                    ((LinearLayout) adView.findViewById(R.id.ad_call_to_action_holder)).setBackgroundColor(color);
                }
            }

            // The shimmer starts after the headline text is set.
            LabelView lblHeading = adView.findViewById(R.id.ad_headline);
            lblHeading.startShimmer(10, 2000, 500, ContextCompat.getColor(adView.getContext(), R.color.colorShimmer));

            // This method tells the Google Mobile Ads SDK that you have finished populating your
            // native ad view with this native ad.
            adView.setNativeAd(nativeAd);

        } catch (Exception exp) {
            // An exception stops population at the step that threw and is only logged, which also
            // skips setNativeAd. The caller still adds the view.
            AppUtility.logException(exp);
        }
    }

    /**
     * Registers the paid-event listener before the ad is shown. Each event is logged to analytics
     * and added to a running micro-unit total kept in SettingManager.
     */
    private void trackPaidEvents(Context context, NativeAd nativeAd, String adUnitId) {
        try {
            nativeAd.setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(AdValue adValue) {
                    Bundle params = new Bundle();
                    params.putLong("valuemicros", adValue.getValueMicros());
                    params.putString("adType", "NativeAd");
                    params.putString("currency", adValue.getCurrencyCode());
                    params.putInt("precision", adValue.getPrecisionType());
                    params.putString("adunitid", adUnitId);
                    params.putString("network", nativeAd.getResponseInfo() != null ? nativeAd.getResponseInfo().getMediationAdapterClassName() : null);

                    // Micros are converted to whole currency units: 1,500,000 gives 1.5. Zero or
                    // negative values are recorded as 0.0.
                    long valueMicros = adValue.getValueMicros();
                    if (valueMicros > 0)
                        params.putDouble("value", valueMicros / 1000000.0);
                    else
                        params.putDouble("value", 0.0);

                    AppUtility.logAnalyticsEvent(context, "paid_ad_impression", params);
                    AppUtility.logDebug("NativeBannerAd", "paid_ad_impression: " + params.toString());

                    // The stored total is kept as a string of summed micros: a stored 2000 plus an
                    // event of 500 saves "2500".
                    long currentPaidEventValue = SettingManager.getInstance(context).getLong("currentPaidEventValue", 0L);
                    SettingManager.getInstance(context).putValue("currentPaidEventValue", String.valueOf(currentPaidEventValue + adValue.getValueMicros()));
                }
            });
        } catch (Exception exp) {
            AppUtility.logException(exp);
        }
    }

    /**
     * Cancels any pending refresh first, so at most one timer is armed at a time. At the click cap
     * (clickCount reaches 4) it logs an analytics event, empties the container and schedules
     * nothing. Refreshing then stays stopped until start resets the count.
     */
    private void scheduleRefresh(long delay) {

        this.cancelRefresh();

        if (this.clickCount < this.maxClickCount) {
            if (refreshTimer == null) {
                refreshTimer = new Timer();
            }

            // After cancelRefresh nulls refreshTask, getRefreshTimerTask builds a new TimerTask. A
            // TimerTask cannot be scheduled twice.
            refreshTimer.schedule(this.getRefreshTimerTask(), delay);

            AppUtility.logDebug("NativeBannerAd", "Scheduling ad refresh in " + (delay / 1000) + " seconds");
        }
        else {
            if (this.activity != null) {
                try {
                    Bundle params = new Bundle();
                    params.putInt("counter", this.clickCount);

                    AppUtility.logAnalyticsEvent(this.activity, "native_ad_max_click", params);
                    AppUtility.logDebug("NativeBannerAd", "native_ad_max_click: " + params.toString());

                    if (this.container != null) {
                        this.container.removeAllViews();
                    }
                } catch (Exception exp) {
                    AppUtility.logException(exp);
                }
            }
        }
    }

    /**
     * Timer.cancel drops scheduled tasks but does not interrupt one that is already running. The
     * fields are nulled even when cancel throws, so the next schedule starts from a new Timer.
     */
    private void cancelRefresh() {
        try {
            if (this.refreshTimer != null) {
                this.refreshTimer.cancel();
                this.refreshTimer = null;
                this.refreshTask = null;

                AppUtility.logDebug("NativeBannerAd", "Scheduling ad stopped!");
            }
        } catch (Exception exp) {
            this.refreshTimer = null;
            this.refreshTask = null;
            AppUtility.logException(exp);
        }
    }

    /**
     * All refresh scheduling after a request completes happens here, in onAdLoaded and
     * onAdFailedToLoad. Every forwarded failure reaches the caller's listener.
     */
    private AdListener createAdListener() {
        return new AdListener() {
            /**
             * Called when an ad is loaded.
             */
            @Override
            public void onAdLoaded() {
                try {
                    // Clearing the flag first lets the next scheduled loadAdUnit go ahead.
                    loading = false;

                    AppUtility.logDebug("NativeBannerAd", "onAdLoaded");

                    // If the manager was stopped or paused while the request was in flight, no
                    // refresh is scheduled and the caller gets a failure with code -1. For a
                    // paused manager, resume re-arms the timer.
                    if (container != null && active && !paused) {
                        //Refresh the ad after the regular interval
                        scheduleRefresh(refreshInterval);

                        if (listener != null) {
                            listener.onAdLoaded();
                        }
                    } else {
                        if (listener != null) {
                            listener.onAdFailedToLoad(new LoadAdError(-1, "NA", "NativeBannerAd", null, null));
                        }
                    }
                } catch (Exception exp) {
                    AppUtility.logException(exp);
                    if (listener != null) {
                        listener.onAdFailedToLoad(new LoadAdError(-1, "NA", "NativeBannerAd", null, null));
                    }
                }
            }

            @Override
            public void onAdImpression() {
                if (listener != null) {
                    listener.onAdImpression();
                }
            }

            /**
             * Called when an ad opens an overlay that covers the screen.
             */
            @Override
            public void onAdOpened() {

                // Each overlay open counts as a click toward maxClickCount, which scheduleRefresh
                // checks.
                clickCount++;

                if (listener != null) {
                    listener.onAdOpened();
                }
            }

            /**
             * Called when an ad request failed.
             */
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // A null error maps to -1 and falls to the default branch, which uses the longer
                // retry delay.
                int errorCode = (loadAdError != null) ? loadAdError.getCode() : -1;
                try {
                    loading = false;
                    AppUtility.logDebug("NativeBannerAd", "onAdFailedToLoad -> errorCode:" + errorCode);
                    switch (errorCode) {
                        // No-fill retries after 25 seconds. Every other code retries after 45
                        // seconds. Both branches forward the same error object.
                        case AdRequest.ERROR_CODE_NO_FILL:
                            scheduleRefresh(failedRetryDelay);

                            if (listener != null) {
                                listener.onAdFailedToLoad(loadAdError);
                            }
                            break;

                        default:
                            scheduleRefresh(errorRetryDelay);

                            if (listener != null) {
                                listener.onAdFailedToLoad(loadAdError);
                            }
                    }
                } catch (Exception exp) {
                    AppUtility.logException(exp);
                    if (listener != null) {
                        listener.onAdFailedToLoad(loadAdError);
                    }
                }
            }

            /**
             * Called when the user is about to return to the application after clicking on an ad.
             */
            @Override
            public void onAdClosed() {
                if (listener != null) {
                    listener.onAdClosed();
                }
            }
        };
    }

    /***
     * Helper method to extract primary color
     * @param context
     * @param drawable
     * @param defaultColor
     * @return color or -1 if not extracted
     */
    private int extractColor(Context context, Drawable drawable, int defaultColor) {
        // Builds a Palette from the drawable's bitmap and returns its dominant color, falling back
        // to the resolved default color when Palette finds no dominant swatch. A drawable that is
        // not a BitmapDrawable fails the cast, which is caught, and -1 is returned.
        int bgColor = -1;
        try {
            int defaultBgColor = ContextCompat.getColor(context, defaultColor);
            if (drawable != null) {
                Palette paletteExtractor = Palette.from(((BitmapDrawable) drawable).getBitmap()).generate();
                if (paletteExtractor != null)
                    bgColor = paletteExtractor.getDominantColor(defaultBgColor);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return bgColor;
    }

    /**
     * Runs on the Timer's own thread and only calls loadAdUnit while the manager is active.
     * loadAdUnit then posts the actual request to the handler.
     */
    private TimerTask getRefreshTimerTask() {
        if (this.refreshTask == null) {
            this.refreshTask = new TimerTask() {
                public void run() {
                    if (activity != null && handler != null && active) {
                        AppUtility.logDebug("NativeBannerAd", "getRefreshTimerTask -> run");
                        loadAdUnit();
                    }
                }
            };
        }

        return this.refreshTask;
    }

    /**
     * Guarded by the loading flag, so a timer firing during an in-flight request does nothing. An
     * invalid height or ad unit id schedules a retry after errorRetryDelay, while an inactive,
     * paused or incomplete manager only reports failure and schedules nothing.
     */
    private void loadAdUnit() {

        try {

            if (!loading) {
                loading = true;
                AppUtility.logDebug("NativeBannerAd", "loadAdUnit");
                if (activity != null && handler != null && adRequest != null && internalListener != null && container != null && active && !paused) {
                    if (adHeight > 0 && adUnitId != null && adUnitId.length() > 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The same checks run again inside the posted runnable,
                                    // because stop or pause may run between the post and its
                                    // execution.
                                    if (activity != null && handler != null && adRequest != null && internalListener != null && container != null && active && !paused && adHeight > 0 && adUnitId != null && adUnitId.length() > 0) {
                                        AppUtility.logDebug("NativeBannerAd", "loadAdUnit -> request: " + adUnitId);
                                        AdLoader adLoader = new AdLoader.Builder(activity, adUnitId).forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                                            @Override
                                            public void onNativeAdLoaded(NativeAd unifiedNativeAd) {
                                                try {
                                                    if (activity != null) {
                                                        AppUtility.logDebug("NativeBannerAd", "onUnifiedNativeAdLoaded ->  start");
                                                        trackPaidEvents(activity, unifiedNativeAd, adUnitId);
                                                        // Show the ad.
                                                        LayoutInflater inflater = activity.getLayoutInflater();
                                                        // BOTTOM uses the horizontal layout, LEFT the
                                                        // left-handed vertical layout, and every other side
                                                        // the plain vertical layout.
                                                        final NativeAdView adView = (NativeAdView) inflater.inflate(placement == LabelSide.BOTTOM ? R.layout.native_ad_horizontal_layout : (placement == LabelSide.LEFT ? R.layout.native_ad_vertical_layout_left_handed : R.layout.native_ad_vertical_layout), null);
                                                        LinearLayout pnlNativeAdUnit = adView.findViewById(R.id.native_ad_unit);
                                                        if (pnlNativeAdUnit != null) {
                                                            // The fixed height is set before populating, so the
                                                            // panel matches the height passed to start.
                                                            pnlNativeAdUnit.getLayoutParams().height = adHeight;
                                                            pnlNativeAdUnit.requestLayout();
                                                        }

                                                        populateAdView(unifiedNativeAd, adView);

                                                        // The animation plays on the container while it
                                                        // still holds the old view. The new view is swapped
                                                        // in only when the animation ends.
                                                        Animation animZoomOut = AnimationUtils.loadAnimation(activity, placement == LabelSide.BOTTOM ? R.anim.slide_out_bottom : (placement == LabelSide.LEFT ? R.anim.slide_out_left : R.anim.slide_out_right));
                                                        animZoomOut.setAnimationListener(new Animation.AnimationListener() {
                                                            @Override
                                                            public void onAnimationStart(Animation animation) {
                                                            }

                                                            @Override
                                                            public void onAnimationEnd(Animation animation) {
                                                                try {

                                                                    if (adView != null) {
                                                                        container.removeAllViews();
                                                                        container.addView(adView);
                                                                        // The old ad is destroyed after its view leaves the
                                                                        // container and only if it differs from the new one,
                                                                        // so a repeated callback for the same ad does not
                                                                        // destroy the ad being shown.
                                                                        if (currentNativeAd != null && currentNativeAd != unifiedNativeAd) {
                                                                            currentNativeAd.destroy();
                                                                        }
                                                                        currentNativeAd = unifiedNativeAd;
                                                                    }

                                                                } catch (Exception exp) {
                                                                    AppUtility.logException(exp);
                                                                }
                                                            }

                                                            @Override
                                                            public void onAnimationRepeat(Animation animation) {
                                                            }
                                                        });

                                                        container.startAnimation(animZoomOut);

                                                        AppUtility.logDebug("NativeBannerAd", "onUnifiedNativeAdLoaded -> done");
                                                    }

                                                } catch (Exception exp) {
                                                    AppUtility.logException(exp);
                                                }
                                            }
                                        }).withAdListener(internalListener).withNativeAdOptions(new NativeAdOptions.Builder().setAdChoicesPlacement(placement == LabelSide.BOTTOM ? 1 : (placement == LabelSide.LEFT ? 3 : 2)).build()).build();

                                        // Requests a single ad per load.
                                        adLoader.loadAds(adRequest, 1);
                                    } else {
                                        loading = false;
                                        scheduleRefresh(errorRetryDelay);
                                        if (listener != null) {
                                            listener.onAdFailedToLoad(new LoadAdError(-1, "NA", "NativeBannerAd", null, null));
                                        }
                                    }

                                } catch (Exception exp) {
                                    AppUtility.logException(exp);
                                }
                            }
                        });
                        // Returning leaves loading true until one of the internal listener's
                        // callbacks clears it.
                        return;
                    }
                    // A non-positive height or an empty ad unit id keeps retrying every 45 seconds
                    // while active.
                    loading = false;
                    scheduleRefresh(errorRetryDelay);
                    if (listener != null) {
                        listener.onAdFailedToLoad(new LoadAdError(-1, "NA", "NativeBannerAd", null, null));
                    }
                } else {
                    // Without a retry here, loading stops until resume or start calls in again.
                    AppUtility.logDebug("NativeBannerAd", "loadAdUnit -> onAdFailedToLoad");
                    loading = false;
                    if (listener != null) {
                        listener.onAdFailedToLoad(new LoadAdError(-1, "NA", "NativeBannerAd", null, null));
                    }
                }
            }
        } catch (Exception exp) {
            // The flag is cleared on an exception so later loads are not blocked forever.
            loading = false;
            AppUtility.logException(exp);
        }
    }

    /**
     * Has no effect before start or after stop. A load already in flight still completes, but
     * onAdLoaded then reports failure and does not reschedule.
     */
    public void pause() {
        try {
            if (active) {
                this.paused = true;
                this.cancelRefresh();
            }
        } catch (Exception exp) {
            AppUtility.logException(exp);
        }
    }

    /**
     * Has no effect unless active. The next load comes 2.5 seconds later, unless the click cap
     * makes scheduleRefresh clear the container instead.
     */
    public void resume() {
        try {
            if (active) {
                this.paused = false;
                this.scheduleRefresh(resumeDelay);
            }
        } catch (Exception exp) {
            AppUtility.logException(exp);
        }
    }


    /**
     * Resets the click count and loads at once. adHeight must be positive and adUnitId non-empty,
     * or the load turns into repeated 45-second retries.
     */
    public void start(ViewGroup container, String adUnitId, int adHeight, AdListener adListener) {
        try {
            this.active = true;
            this.listener = adListener;
            this.container = container;
            this.adUnitId = adUnitId;
            this.adHeight = adHeight;
            this.clickCount = 0;
            this.loadAdUnit();
        } catch (Exception exp) {
            AppUtility.logException(exp);
        }
    }

    /**
     * Has no effect unless active. It cancels the timer, empties the container and nulls the
     * activity, handler, request and internal listener, so callbacks that arrive later fail their
     * checks and do nothing visible.
     */
    public void stop() {
        try {
            if (active) {
                this.loading = false;
                this.active = false;
                this.paused = false;
                this.cancelRefresh();

                if (this.container != null) {
                    this.container.removeAllViews();
                }

                this.internalListener = null;
                this.adRequest = null;
                this.handler = null;
                this.activity = null;
                this.adUnitId = null;
                this.adHeight = 0;
                this.clickCount = 0;
            }
        } catch (Exception exp) {
            AppUtility.logException(exp);
        }
    }
}
