/*
 * Runs the coin store screen. It builds a fixed catalogue of coin packages, choosing the normal or
 * the sale set from an intent extra, and shows them in a grid. It connects billing for the paid
 * packages and loads a rewarded video for the free one. onCreate posts initialize after 50 ms, and
 * initialize must build the product list before the views and billing, because the adapter shows
 * that list and billing reads its keys. Store purchases flow through processPurchase, then
 * verifyPurchase (a server check), then completePurchase, which credits coins, acknowledges the
 * purchase and plays feedback. The shared products list is what SKU details, purchases and ad
 * availability are matched against by key.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import ads.AdManager;

import app.base.GameActivityBase;

import billing.BillingManager;

import app.data.PuzzleListDatabase;

import app.network.RemoteHttpMethods;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ProductAdapter;
import tek.games.net.jigsawpuzzle.ui.components.ProductClickListener;
import tek.games.net.jigsawpuzzle.ui.components.ProductItem;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

import app.util.AppUtility;
import app.util.SettingManager;

public class InAppPurchaseActivity_ND extends GameActivityBase implements BillingManager.BillingListener, ProductClickListener, AdManager.PendingRewardListener {


    //****************************** Fields *******************************
    private final Handler handler = new Handler();
    /**
     * Holds the coin balance, the ad-free grant and the account state; assigned in onCreate and
     * read by crediting, restore and back handling.
     */
    private PuzzleListDatabase progressManager;

    private BillingManager billingManager;
    private AdManager adManager;
    private RecyclerView productList;
    private GridLayoutManager gridLayoutManager;
    private ProductAdapter productAdapter;
    private LabelView versionLabel;
    private CompositeButton restoreButton;
    private ImageView leftSaleLogo;
    private ImageView rightSaleLogo;
    /**
     * Raw list filled once by buildProductList; every reader casts its elements to ProductItem, so
     * nothing of another type may be added.
     */
    private List products = new ArrayList<>();

    /**
     * Becomes true only in onSkuDetailsReceived when the manager reports ready; paid clicks and
     * processPurchase refuse to act until then, and onDestroy resets it.
     */
    private boolean billingReady = false;
    /**
     * Set by completePurchase and read by onBackPressed to decide whether to offer sign-in before
     * leaving.
     */
    private boolean purchaseMade = false;
    /**
     * Set when the first back press opens the login dialog, so that the following press finishes
     * instead.
     */
    private boolean exitRequested = false;
    /**
     * Counts only loads that ended with a showable ad; requests are allowed while it is 0 through
     * 5, so at most six successful loads happen per screen, and failed loads are not counted.
     */
    private int rewardVideoLoadCount = 0;



    //****************************** Internal Methods *******************************
    private void logEvent(String name, String action) {
        // Every call sends a single "action" parameter; callers reuse one event name and vary only
        // the action text.
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        AppUtility.logAnalyticsEvent(getApplicationContext(), name, bundle);
    }

    private void logProductEvent(String name, String action, ProductItem product) {
        // Null products are not logged; the price sent is whatever the item holds as its local
        // price when the event fires.
        if (product != null) {
            Bundle bundle = new Bundle();
            bundle.putString("purchase_item_price", product.getLocalPrice());
            bundle.putString("purchase_item_id", product.getKey());
            bundle.putString("action", action);
            AppUtility.logAnalyticsEvent(getApplicationContext(), name, bundle);
        }
    }

    /**
     * Credits coins only when the key equals COIN_REWARD, ignoring case; a null or other key
     * grants nothing and returns false. livesEarned is the amount added as earned coins, and all
     * three ints are passed on unchanged to the bonus animation.
     */
    private boolean grantVideoReward(String rewardKey, final int livesEarned, final int rewardValue, final int rewardDuration) {

        boolean success = false;

        try {

            if (rewardKey != null && rewardKey.equalsIgnoreCase("COIN_REWARD")) {

                //  Grant rewards.
                progressManager.addEarnedCoins(livesEarned);

                logEvent("in_app_billing", "on_reward_Video_watched");
                logEvent("rewarded_video_stats", "adhocRVideo_watched");
                success = true;

                //  Show animation.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showBonusRewards(livesEarned, rewardValue, rewardDuration, true, true, null);
                    }
                }, 100);
            }

        } catch (Exception e) {
            AppUtility.logException(e);
        }
        return success;
    }

    /**
     * Works only for a ready account, otherwise it shows a sign-in hint. The sync result must be a
     * Boolean: true refreshes the coin display, false shows error 1, and any other value,
     * including null, shows error 2.
     */
    private void restoreProgress() {
        setLoading(false);

        if (progressManager.isAccountReady()) {
            logEvent("in_app_billing", "restore_progress_request");
            progressManager.syncPurchasesWithRemote(new ValueCallback() {
                @Override
                public void onValue(Object o) {
                    // Runs before the result is checked, so every outcome of the sync ends the
                    // loading state.
                    dismissLoading();
                    if (o instanceof Boolean) {
                        if ((Boolean) o) {
                            showToastRes(R.string.sync_completed);
                            refreshCoins(true);
                            logEvent("in_app_billing", "restore_progress_success");
                        } else {
                            showToastRes(R.string.unable_to_access_progress_data_1);
                            logEvent("in_app_billing", "restore_progress_error1");
                        }
                    } else {
                        showToastRes(R.string.unable_to_access_progress_data_2);
                        logEvent("in_app_billing", "restore_progress_error2");
                    }
                }
            });
        } else {
            dismissLoading();
            showToastRes(R.string.login_first_to_restore_score);
            logEvent("in_app_billing", "restore_progress_request_not_auth");
        }
    }

    /**
     * Stores availability in the reward-video item's selected flag; only the first matching item
     * is changed.
     */
    private void setRewardVideoAvailable(boolean available) {
        try {
            if (products != null && productAdapter != null) {
                for (Object o : products) {
                    ProductItem product = (ProductItem) o;
                    // A null key here throws, which is caught below, so the flag is left unchanged
                    // and no refresh is posted.
                    if (product != null && product.getKey().equalsIgnoreCase("free_coins_reward_video")) {
                        product.setSelected(available);
                        break;
                    }
                }

                // Posted with runOnUiThread so the adapter is always touched on the main thread,
                // whatever thread the caller is on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshProductList();
                    }
                });
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * Resolves a purchased SKU to a catalogue item by case-insensitive key, taking the first
     * match, and hands it to server verification. When billing is not ready, or the key or
     * purchase is missing, or the key is empty, the callback gets false. A toast is shown in that
     * case only when showLoading is set.
     */
    private void processPurchase(String productKey, Purchase purchase, final boolean showLoading, final boolean previous, ValueCallback callback) {

        if (billingReady && productKey != null && purchase != null && productKey.length() > 0) {

            final ProductItem product;

            ProductItem found = null;
            for (Object o : products) {
                ProductItem p = (ProductItem) o;
                if (productKey.equalsIgnoreCase(p.getKey())) {
                    found = p;
                    break;
                }
            }
            //  Used only in debugging mode.
            if (AppUtility.isDebugDevice() && productKey.equalsIgnoreCase("android.test.purchased")) {
                // The item grants 1 coin and replaces any catalogue match, so the whole
                // verify-and-credit path can be run with the test SKU.
                found = new ProductItem("android.test.purchased", "1", 1, false, R.drawable.gold_coin_1, 0, "$0.01", true);
            }
            product = found;

            if (product != null) {
                verifyPurchase(product, purchase, showLoading, previous, callback);
            } else {
                if (showLoading) {
                    showToastRes(R.string.invalid_product_purchase_1);
                }
                if (callback != null) {
                    callback.onValue(false);
                }
                // The unknown key is appended to the action text so that it is visible in
                // analytics.
                logEvent("in_app_billing", "unknown_product_purchased -> " + productKey);
            }
        } else {
            if (showLoading) {
                showToastRes(R.string.invalid_product_purchase_2);
            }
            if (callback != null) {
                callback.onValue(false);
            }
            logEvent("in_app_billing", "unexpected_product_purchased");
        }
    }

    /**
     * Joins the ANDROID_ID values read through both Settings.System and Settings.Secure. If both
     * reads give "abc", the result is "abcabc"; if only one is non-empty, that value alone is
     * used.
     */
    private String getAndroidDeviceId() {
        String deviceId = "356927196";
        try {
            String androidId1 = Settings.System.getString(InAppPurchaseActivity_ND.this.getContentResolver(), Settings.Secure.ANDROID_ID);
            String androidId2 = Settings.Secure.getString(InAppPurchaseActivity_ND.this.getContentResolver(), Settings.Secure.ANDROID_ID);

            // Cleared only after both reads succeed, so an exception from either read leaves the
            // fixed fallback in place.
            deviceId = "";
            if (androidId1 != null && androidId1.length() > 0) {
                deviceId += androidId1;
            }
            if (androidId2 != null && androidId2.length() > 0) {
                deviceId += androidId2;
            }
            // Both values were null or empty, so the fixed fallback string is used instead.
            if (deviceId.length() == 0) {
                deviceId = "356927196";
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
        return deviceId;
    }

    /**
     * Counterpart to setLoading(true); every verification and restore outcome ends by calling
     * this.
     */
    private void dismissLoading() {
        showBodyLoader(View.VISIBLE);
    }




    //****************************** Main Methods *******************************
    private void initialize(boolean isSaleOn) {
        try {
            buildProductList(isSaleOn);
            setupViews(isSaleOn);
            initBilling();
            loadRewardVideo();

            if (adManager != null) {
                // Registers this activity so that onPendingReward receives rewards the ad manager
                // reports outside showRewardVideo.
                adManager.setPendingRewardListener(this);
            }
        } catch (Exception e) {
            AppUtility.logDebug("InAppPurchaseActivity_ND", e.getMessage());
            AppUtility.logException(e);
            finish();
        }
    }

    private void initBilling() {
        // The sealed payload from settings goes to the billing connection unchanged.
        String externalPayload = SettingManager.getInstance(InAppPurchaseActivity_ND.this).loadSealedPayload();
        ArrayList<String> productKeys = new ArrayList<>();
        // Every catalogue key is sent, including the free tiles, which are never bought through
        // the store.
        for (Object o : products) {
            ProductItem product = (ProductItem) o;
            productKeys.add(product.getKey());
        }
        billingManager = new BillingManager();
        // The activity is both the context and the listener, so SKU details, purchases and errors
        // come back through the BillingListener methods below.
        billingManager.connect(this, productKeys, externalPayload, this);
    }

    /**
     * Appends without clearing, so it must run only once per activity instance; the normal set has
     * 10 items and the sale set has 8. Paid keys must match store SKUs ignoring case, because both
     * SKU details and purchases are matched by key. The dollar strings are shown until
     * onSkuDetailsReceived sets the store price.
     */
    private void buildProductList(boolean isSaleOn) {

        //  Free products
        String freeCoinsVideo = "+" + String.valueOf(40);
        String freeCoinsInstall = String.valueOf(500);
        // Upper-cased "free" text that the free tiles show in the price slot.
        String featured = getResources().getString(R.string.free).toUpperCase();

        //  Main coin packages
        if (isSaleOn == false) {
            //  Normal prices.
            products.add( new ProductItem("free_coins_reward_video", freeCoinsVideo, 40, false, R.drawable.gold_coin_1_3_video, 0, featured, false));
            // Tapping this tile does nothing in onProductClick.
            products.add( new ProductItem("free_coins_app_install", "Offer wall", 30, false, R.drawable.gold_coin_1_3_google_play, 0, featured, false));
            products.add( new ProductItem("free_coins_facebook_share", "+150", 150, false, R.drawable.gold_coin_1_3_facebook, 0, featured, false));
            // Paid packages start here; the reward-video key above is the one
            // setRewardVideoAvailable and onProductClick look up.
            products.add( new ProductItem("1k_coins_v1", "+1,000", 1000, false, R.drawable.gold_coin_1k, 0, "$0.99", true));
            products.add( new ProductItem("3k_coins_v1", "+3,000", 3000, false, R.drawable.gold_coin_3k, 0, "$2.95", true));
            products.add( new ProductItem("5k_coins_v1", "+5,000", 5000, false, R.drawable.gold_coin_5k, 0, "$4.95", true));
            products.add( new ProductItem("10k_coins_v1", "+10,000", 10000, false, R.drawable.gold_coin_10k, 10, "$8.89", true));
            products.add( new ProductItem("15k_coins_no_ads_v1", "+15,000", 15000, true, R.drawable.gold_coin_15k, 10, "$13.35", true));
            products.add( new ProductItem("30k_coins_no_ads_v1", "+30,000", 30000, true, R.drawable.gold_coin_30k, 15, "$25.25", true));
            products.add( new ProductItem("50k_coins_no_ads_v1", "+50,000", 50000, true, R.drawable.gold_coin_50k, 20, "$39.59", true));
        } else {
            //  Sale prices.
            freeCoinsVideo = "+" + String.valueOf(80);
            String freeCoinsInstall2 = String.valueOf(750);

            // The sale set has no offer-wall or share tiles, so only the video tile is free.
            products.add( new ProductItem("free_coins_reward_video", freeCoinsVideo, 80, false, R.drawable.gold_coin_1_3_video, 100, featured, false));
            products.add( new ProductItem("1.5k_coins_sale_v1", "+1,500", 1500, false, R.drawable.gold_coin_1k, 40, "$0.99", true));
            products.add( new ProductItem("3k_coins_sale_v1", "+3,000", 3000, false, R.drawable.gold_coin_3k, 40, "$1.89", true));
            products.add( new ProductItem("5k_coins_sale_v1", "+5,000", 5000, false, R.drawable.gold_coin_5k, 40, "$2.99", true));
            products.add( new ProductItem("10k_coins_sale_v1", "+10,000", 10000, false, R.drawable.gold_coin_10k, 40, "$4.99", true));
            products.add( new ProductItem("15k_coins_no_ads_sale_v1", "+15,000", 15000, true, R.drawable.gold_coin_15k, 40, "$7.99", true));
            products.add( new ProductItem("30k_coins_no_ads_sale_v1", "+30,000", 30000, true, R.drawable.gold_coin_30k, 40, "$14.99", true));
            products.add( new ProductItem("50k_coins_no_ads_sale_v1", "+50,000", 50000, true, R.drawable.gold_coin_50k, 40, "$22.99", true));
        }
    }

    private void setupViews(boolean isSaleOn) {
        //  Setup UI
        productList = findViewById(R.id.coinPurchaseItems);
        versionLabel = findViewById(R.id.txtAppVersion);
        restoreButton = findViewById(R.id.btnRestoreProgress);
        leftSaleLogo = findViewById(R.id.imgLeftSaleLogo);
        rightSaleLogo = findViewById(R.id.imgRightSaleLogo);

        // The columns depend on orientation and device type; for example, a portrait phone gets 2
        // columns and 10 dp padding, while a tablet gets 4 columns and 15 dp.
        boolean isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        boolean isTablet = AppUtility.isTablet(this);
        final int padding = AppUtility.dpToPx(this, isTablet ? 15 : 10);
        int numColumns = (isLandscape == true || isTablet == true) ? 4 : 2;

        productList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Each side gets half the padding, so neighbouring items end up one full padding
                // apart; on a phone that is 5 + 5 = 10 dp.
                outRect.top = padding / 2;
                outRect.bottom = padding / 2;
                outRect.right = padding / 2;
                outRect.left = padding / 2;
            }
        });
        gridLayoutManager = new GridLayoutManager(this, numColumns, GridLayoutManager.VERTICAL, false);
        productList.setLayoutManager(gridLayoutManager);
        productList.setHasFixedSize(true);
        // This activity is both the click listener and the context; refreshProductList passes the
        // same list again through setItems before it refreshes.
        productAdapter = new ProductAdapter(products, this, this);
        productList.setAdapter(productAdapter);

        versionLabel.setText(AppUtility.getVersionName(this));

        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs the tap; restore then runs without any confirmation step.
                trackClick(50, "button_click");

                restoreProgress();
            }
        });

        //  Set sale visibility.
        if (isSaleOn) {
            leftSaleLogo.setVisibility(View.VISIBLE);
            rightSaleLogo.setVisibility(View.VISIBLE);
        } else {
            leftSaleLogo.setVisibility(View.GONE);
            rightSaleLogo.setVisibility(View.GONE);
        }
    }

    /**
     * Credits coins, using addCoinsAndAdFree for featured items and addPurchasedCoins otherwise,
     * then marks purchaseMade and acknowledges. Feedback follows 100 ms later. For example, 5,000
     * coins gives an 850 ms burst of 100 coins; 15,000 gives 950 ms and 200; 1,000 is not above
     * 1,000, so it gives 750 ms and 50.
     */
    private void completePurchase(final ProductItem product, final Purchase purchase, final boolean showLoading, final boolean previous, final ValueCallback callback) {

        final int coins = product.getCoins();

        if (product.isFeatured()) {
            progressManager.addCoinsAndAdFree(coins);
            AppUtility.setAnalyticsProperty(InAppPurchaseActivity_ND.this, "purchased_ads_free", "true");
        } else {
            progressManager.addPurchasedCoins(coins);
        }
        // Set before the feedback runs, so a back press right after a purchase already counts it.
        purchaseMade = true;

        //  Acknowledge the purchase.
        billingManager.acknowledgePurchase(purchase);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (showLoading) {
                    if (previous == true) {
                        showToastResDuration(R.string.thanks_for_purchase_previous, 3500);
                    } else {
                        showToastResDuration(R.string.thanks_for_purchase, 3500);
                    }

                    long animationDuration = 750;
                    if (coins > 10000) {
                        animationDuration = 950;
                    } else if (coins > 1000) {
                        animationDuration = 850;
                    }

                    int totalCoins = 25;
                    if (coins > 10000) {
                        totalCoins = 200;
                    } else if (coins > 1000) {
                        totalCoins = 100;
                    } else if (coins > 100) {
                        totalCoins = 50;
                    }
                    playCoinBurst(productList, totalCoins, animationDuration, false, true);
                } else {
                    refreshCoins(true);
                }

                // The callback fires only from this delayed runnable, so callers learn of success
                // after the 100 ms delay.
                if (callback != null) {
                    callback.onValue(true);
                }
            }
        }, 100);

        //  Log event
        AppUtility.setAnalyticsProperty(InAppPurchaseActivity_ND.this, "purchased_paid_item", "true");
    }

    /**
     * Each call registers a new listener. A load marks the video tile available only when
     * canShowRewarded confirms it, and only such loads raise the count. Opening the ad or a failed
     * load clears the tile's flag.
     */
    private void loadRewardVideo() {
        try {
            if (adManager != null && (products != null)) {

                if (rewardVideoLoadCount <= 5) {
                    adManager.loadRewarded(this, new AdManager.AdStateListener() {
                        @Override
                        public void onAdLoaded() {
                            if (adManager != null && adManager.canShowRewarded() == true) {
                                setRewardVideoAvailable(true);
                                rewardVideoLoadCount++;
                            }
                        }

                        @Override
                        public void onAdOpened() {
                            setRewardVideoAvailable(false);
                        }

                        @Override
                        public void onAdFailed() {
                            setRewardVideoAvailable(false);
                        }
                    });
                }

            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * The item's coins (40, or 80 in sale mode) travel as the lives argument under COIN_REWARD;
     * the ad manager hands them back as livesReward, which grantVideoReward credits as coins.
     * Coins are granted only when watchedComplete is true, and every outcome asks for the next
     * video, subject to the load cap.
     */
    private void showRewardVideo(ProductItem product) {

        try {
            if (adManager.canShowRewarded() == true) {

                final int lives = product.getCoins();
                adManager.showRewardedVideo(this, "COIN_REWARD", null, lives, 0, 0, new AdManager.RewardedVideoListener() {
                    @Override
                    public void onRewardedWatched(String sourceId, Intent params, int livesReward, int itemReward, int missionReward) {
                        AppUtility.logInfo("InAppPurchaseActivity_ND", "onRewardedVideoWatched");
                    }

                    @Override
                    public void onRewardedClosed(String sourceId, Intent params, int livesReward, int itemReward, int missionReward, boolean watchedComplete) {
                        AppUtility.logInfo("InAppPurchaseActivity_ND", "onRewardedVideoClosed");

                        if (watchedComplete == true) {
                            grantVideoReward(sourceId, livesReward, itemReward, missionReward);
                        }

                        //  Attempt to load the next rewarded video.
                        loadRewardVideo();
                    }

                    @Override
                    public void onRewardedFailed(String sourceId, Intent params, int livesReward, int itemReward, int missionReward, Exception e) {
                        AppUtility.logInfo("InAppPurchaseActivity_ND", "onRewardedVideoError");

                        // Shown even though the ad was chosen as showable; a fresh load is
                        // requested below.
                        showToastRes(R.string.unable_to_load_reward_video);

                        //  Attempt to load the next rewarded video.
                        loadRewardVideo();
                    }
                });

            } else {
                showToastRes(R.string.reward_video_not_available);

                //  Attempt to load the next rewarded video.
                loadRewardVideo();
            }

        } catch (Exception e) {
            AppUtility.logException(e);
        }

    }

    private void setLoading(boolean loading) {
        // Calls the base-class loader hide method with INVISIBLE while loading and VISIBLE
        // otherwise.
        if (loading) {
            hideBodyLoader(View.INVISIBLE);
        } else {
            hideBodyLoader(View.VISIBLE);
        }
    }

    /**
     * Synchronized on the activity, so two refreshes never update the adapter at the same time; a
     * null adapter throws and is only logged.
     */
    private synchronized void refreshProductList() {
        try {
            productAdapter.setItems(products);
            productAdapter.refresh();
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * Sends the package, order ID, device ID, product key and purchase token to the server, with
     * an empty string and false for the remaining arguments. There are three outcomes: a request
     * error, a false result, or a true result, and only a true result credits coins. Loader and
     * toasts appear only when showLoading is set.
     */
    private void verifyPurchase(final ProductItem product, final Purchase purchase, final boolean showLoading, final boolean previous, final ValueCallback callback) {
        String productKey;
        String deviceId;
        String transactionId;

        if (showLoading) {
            setLoading(true);
        }

        try {
            productKey = product.getKey();
            deviceId = getAndroidDeviceId();
            transactionId = purchase.getOrderId();

            RemoteHttpMethods.verifyInAppPurchase(purchase.getPackageName(), transactionId, deviceId, productKey, purchase.getPurchaseToken(), "", false, new RemoteHttpMethods.BooleanCallback() {
                @Override
                public void onError(Exception e) {
                    if (showLoading) {
                        dismissLoading();
                    }
                    if (showLoading) {
                        showToastResDuration(R.string.unable_to_verify_purchase, 6000);
                    }
                    if (callback != null) {
                        callback.onValue(false);
                    }
                    // The log action separates server errors from verification refusals and local
                    // exceptions, which otherwise give the user the same feedback.
                    logProductEvent("in_app_billing", "purchase_verification_error_server", product);
                }

                @Override
                public void onSuccess(boolean valid) {
                    if (showLoading) {
                        dismissLoading();
                    }

                    if (valid == true) {
                        // completePurchase owns the true callback; failure paths send false here
                        // directly.
                        completePurchase(product, purchase, showLoading, previous, callback);
                        logProductEvent("in_app_billing", "on_product_purchased_success", product);
                    } else {
                        if (showLoading) {
                            showToastRes(R.string.purchase_verification_failed_1);
                        }
                        if (callback != null) {
                            callback.onValue(false);
                        }
                        logProductEvent("in_app_billing", "purchase_verification_failed_server", product);
                    }
                }
            });
        } catch (Exception e) {

            // Covers failures while building the request; the user sees the same result as a
            // server error.
            AppUtility.logException(e);

            if (showLoading) {
                dismissLoading();
            }
            if (showLoading) {
                showToastResDuration(R.string.unable_to_verify_purchase, 6000);
            }
            if (callback != null) {
                callback.onValue(false);
            }
            logProductEvent("in_app_billing", "purchase_verification_unexpected_error", product);
        }
    }




    //****************************** Events *******************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning before setContentView leaves progressManager and adManager null; onDestroy and
        // onBackPressed check for null and still work.
        if (isSplashAllowed() == false) {
            return;
        }

        setContentView(R.layout.activity_in_app_purchase);

        //  Setup header.
        super.setTitleTextRes(R.string.get_coins);
        super.setTitleIcon(R.drawable.ic_three_coin_stacks_alt_48dp);
        super.setBackStackVisibility(View.VISIBLE);

        //  Get managers.
        progressManager = PuzzleListDatabase.initInstance(InAppPurchaseActivity_ND.this);
        adManager = AdManager.init(this);

        //  Check if gold sale is currently on.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isSaleOn = false;
                try {
                    Bundle extras = getIntent().getExtras();
                    if (extras != null && extras.get("saleIsOn") != null) {
                        isSaleOn = extras.getBoolean("saleIsOn", false);
                    }
                } catch (Exception e) {
                    AppUtility.logException(e);
                }
                initialize(isSaleOn);
            }
        }, 50);
    }

    @Override
    protected void onDestroy() {
        // Release happens only when billing was created; billingReady is reset so no later
        // callback starts a purchase.
        if (billingManager != null) {
            billingManager.release();
            billingReady = false;
        }

        if (adManager != null) {
            adManager = null;
        }
        // Reset together with dropping the ad manager, so this instance makes no further video
        // requests.
        rewardVideoLoadCount = 0;

        super.onDestroy();
    }

    @Override
    public void onBillingError(int code, String message, String sender) {
        try {
            // Errors are only logged, and shown as a toast only on debug devices; there is no
            // retry.
            AppUtility.logInfo("InAppPurchaseActivity_ND", "onBillingError " + message + " -> " + sender);
            if (AppUtility.isDebugDevice()) {
                showToast(message + " -> " + sender);
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    @Override
    public void onSkuDetailsReceived(List skuDetails) {
        SkuDetails skuDetail;
        try {
            // Details are applied only once the manager is ready, and billingReady becomes true
            // even when the list of details is empty.
            if (billingManager.isReady()) {
                billingReady = true;

                if (skuDetails != null && products != null && productAdapter != null && skuDetails.size() > 0 && products.size() > 0) {
                    for (Object o : skuDetails) {
                        skuDetail = (SkuDetails) o;

                        // Each SKU updates the first item whose key matches, ignoring case; the
                        // item keeps its purchased flag, and unmatched SKUs are skipped.
                        for (Object p : products) {
                            ProductItem product = (ProductItem) p;
                            if (skuDetail.getSku().equalsIgnoreCase(product.getKey())) {
                                product.setDetails(skuDetail.getTitle(), skuDetail.getDescription(), product.isPurchased(), skuDetail.getPrice(), skuDetail);
                                break;
                            }
                        }
                    }

                    //  Refresh on UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshProductList();
                        }
                    });
                }
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    @Override
    public void onProductClick(ProductItem product) {

        // Free tiles are sent by key before billing is checked, so the video tile works even
        // without billing. Offer-wall and share taps do nothing. Paid items need both the local
        // flag and the manager's own ready state, and use the SkuDetails stored by
        // onSkuDetailsReceived.
        if (product != null) {
            String productKey = product.getKey();
            SkuDetails skuDetails = product.getSkuDetails();

            trackClick(50, "button_click");

            if (productKey.equalsIgnoreCase("free_coins_reward_video")) {
                showRewardVideo(product);
            } else if (productKey.equalsIgnoreCase("free_coins_app_install")) {
                //  No action for this product.
            } else if (productKey.equalsIgnoreCase("free_coins_facebook_share")) {
                //  No action for this product.
            } else if (billingReady && billingManager.isReady()) {
                billingManager.launchPurchaseFlow(this, skuDetails);
                logProductEvent("in_app_billing", "on_purchase_flow_start", product);
            } else {
                showToastResDuration(R.string.iap_not_ready, 8000);
                logProductEvent("in_app_billing", "unable_to_purchase_iap_not_available", product);
            }
        }
    }

    @Override
    public void onPendingReward(final String name, Intent extras, final int triggeredFrom, final int inGameCurrencyReward, final int trophyReward) {
        AppUtility.logInfo("InAppPurchaseActivity_ND", "onRewardedVideoPendingReward");
        // The arguments map onto grantVideoReward as they stand: triggeredFrom becomes the coins
        // added, and the last two feed the animation.
        grantVideoReward(name, triggeredFrom, inGameCurrencyReward, trophyReward);

        //  Attempt to load the next rewarded video.
        loadRewardVideo();
    }

    @Override
    public void onPendingPurchase(Purchase purchase, boolean billingListenerReady) {

        try {
            AppUtility.logInfo("InAppPurchaseActivity_ND", "onPendingPurchaseOrderReceived");

            if (billingListenerReady) {
                showToastRes(R.string.your_purchase_is_currently_pending);
            } else {
                showToastRes(R.string.you_currently_have_pending_purchase);
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    @Override
    public void onPurchaseOrderReceived(final Purchase purchase) {
        try {
            AppUtility.logInfo("InAppPurchaseActivity_ND", "onPurchaseOrderReceived");
            // Only the first SKU of the purchase is used; showLoading true gives toasts and the
            // coin burst, and previous false picks the normal thanks text.
            processPurchase((String) purchase.getSkus().get(0), purchase, true, false, null);
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    @Override
    public void onUnconsumedPurchaseFound(Purchase purchase) {
        try {
            AppUtility.logInfo("InAppPurchaseActivity_ND", "onUnconsumedPurchaseFound");
            // Found at connection time; previous true picks the thanks text for an earlier
            // purchase, with the same full feedback.
            processPurchase((String) purchase.getSkus().get(0), purchase, true, true, null);
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    @Override
    public void onPurchaseItemConsumed(Purchase purchase) {
        // Logs the consumed SKU only; no coins change here.
        try {
            AppUtility.logInfo("InAppPurchaseActivity_ND", "onPurchaseItemConsumed-> " + (String) purchase.getSkus().get(0));
            if (AppUtility.isDebugDevice()) {
                showToast("onPurchaseItemConsumed -> " + (String) purchase.getSkus().get(0));
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Uses the same column rule as setupViews, and runs only after the views have been built
        // by initialize.
        if (gridLayoutManager != null && productAdapter != null) {
            boolean isLandscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
            boolean isTablet = AppUtility.isTablet(this);
            int numColumns = (isLandscape == true || isTablet == true) ? 4 : 2;
            gridLayoutManager.setSpanCount(numColumns);
            productAdapter.refresh();
        }
    }

    @Override
    public void onBackPressed() {
        // The screen closes at once unless a purchase was made, the account is not ready, the
        // settings fragment exists, and exit was not yet requested; in that case the first press
        // offers the sign-in dialog and the next one leaves.
        if (progressManager == null || settingsFragment == null || purchaseMade == false || progressManager.isAccountReady() || exitRequested) {
            finish();
            overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
        } else {
            exitRequested = true;
            settingsFragment.showLoginDialog();
        }
    }
}
