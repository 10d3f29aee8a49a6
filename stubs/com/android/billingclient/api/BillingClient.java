package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Google Play Billing (com.android.billingclient:billing, the 3.x/4.x SkuDetails
 * API). There is no Play Store on this machine and nothing is ever paid: product queries list the
 * products asked for (details built from their ids, with no title or price), and a purchase flow
 * ends as if the buyer backed out (USER_CANCELED). Only a test may record a purchase
 * (recordTestPurchase); the next flow for that product then ends with it, and it stays owned until
 * consumed. Listeners are called on the main thread.
 */
public class BillingClient {
    /**
     * Purchases are shared by every client in the process and are lost when it ends, unlike Play,
     * which keeps them per account.
     */
    private static final List<String> testPurchaseSkus = new ArrayList<>();
    private static final List<Purchase> ownedPurchases = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** For tests only: the next purchase flow for this product id ends with a purchase. */
    public static void recordTestPurchase(String sku) {
        synchronized (ownedPurchases) {
            testPurchaseSkus.add(sku);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always answers OK, and onBillingServiceDisconnected is never called, unlike Play Billing,
     * which can fail or lose the connection.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), null);
                    return;
                }
                List<SkuDetails> details = new ArrayList<>();
                try {
                    for (String sku : params.getSkusList()) {
                        details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.getSkuType()).toString()));
                    }
                } catch (JSONException e) {
                    listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.ERROR, e.getMessage()), null);
                    return;
                }
                listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
            }
        });
    }

    /**
     * Shows no purchase screen and ignores the activity; Play Billing opens its own screen here.
     */
    public BillingResult launchBillingFlow(Activity activity, final BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String sku = params.getSkuDetails().getSku();
                Purchase purchase = null;
                synchronized (ownedPurchases) {
                    if (testPurchaseSkus.remove(sku)) {
                        purchase = newPurchase(sku);
                        ownedPurchases.add(purchase);
                    }
                }
                if (purchase != null) {
                    List<Purchase> purchases = new ArrayList<>();
                    purchases.add(purchase);
                    purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases);
                } else {
                    purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null);
                }
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /**
     * Ignores skuType and returns every owned test purchase, unlike Play Billing, which returns
     * only purchases of that type.
     */
    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<Purchase> purchases;
                synchronized (ownedPurchases) {
                    purchases = new ArrayList<>(ownedPurchases);
                }
                listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases);
            }
        });
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int code = BillingResponseCode.ITEM_NOT_OWNED;
                synchronized (ownedPurchases) {
                    for (int i = 0; i < ownedPurchases.size(); i++) {
                        Purchase owned = ownedPurchases.get(i);
                        if (owned.getPurchaseToken().equals(params.getPurchaseToken())) {
                            try {
                                ownedPurchases.set(i, new Purchase(new JSONObject(owned.getOriginalJson()).put("acknowledged", true).toString(), owned.getSignature()));
                                code = BillingResponseCode.OK;
                            } catch (JSONException e) {
                                code = BillingResponseCode.ERROR;
                            }
                        }
                    }
                }
                listener.onAcknowledgePurchaseResponse(new BillingResult(code, ""));
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int code = BillingResponseCode.ITEM_NOT_OWNED;
                synchronized (ownedPurchases) {
                    for (Iterator<Purchase> it = ownedPurchases.iterator(); it.hasNext(); ) {
                        if (it.next().getPurchaseToken().equals(params.getPurchaseToken())) {
                            it.remove();
                            code = BillingResponseCode.OK;
                        }
                    }
                }
                listener.onConsumeResponse(new BillingResult(code, ""), params.getPurchaseToken());
            }
        });
    }

    private Purchase newPurchase(String sku) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "TEST." + UUID.randomUUID())
                    .put("packageName", context.getPackageName())
                    .put("productIds", new JSONArray().put(sku))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("acknowledged", false);
            // no Play Store key signs it
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Sets nothing, so build never checks that it was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds without a listener and without enablePendingPurchases, while Play Billing's build
         * throws in both cases.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }
}
