/*
 * Links the billing client's asynchronous callbacks to one BillingListener. connect stores the
 * product keys, payload and listener, builds the client and starts the connection. A successful
 * setup starts both queries, whose replies go to the listener. A purchase flow's result arrives
 * later through the purchases-updated listener, not from launchPurchaseFlow. acknowledgePurchase
 * consumes a credited purchase, and release ends the session. Every callback checks the shared
 * listener field, so after release nulls it, replies still in flight are dropped.
 */
package billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import app.util.AppUtility;

/**
 * Play Billing for the coin packs. connect opens the billing service, then reports the product
 * details and every purchase still owned from an earlier session. Coin packs are consumables, so
 * acknowledging a purchase consumes it, which lets the pack be bought again.
 */
public class BillingManager
{
    /**
     * Null until connect and again after release; isReady and the public methods depend on this.
     */
    private BillingClient billingClient;
    /**
     * Read by every async callback; it can become null between a request and its reply.
     */
    private BillingListener listener;
    /**
     * Kept as given and sent unchanged as the SKU list once setup succeeds.
     */
    private List<String> productKeys;
    /**
     * Used by launchPurchaseFlow only when non-null and non-empty.
     */
    private String externalPayload;

    public BillingManager()
    {
    }

    /**
     * The payload is the app's account key; it is sent with each purchase as the obfuscated
     * account id.
     */
    public void connect(Context context, ArrayList<String> productKeys, String externalPayload, BillingListener listener)
    {
        try
        {
            // These fields are set before the client starts, because the setup callback reads
            // productKeys and listener.
            this.productKeys = productKeys;
            this.externalPayload = externalPayload;
            this.listener = listener;

            // Results of purchase flows are delivered to the listener built by
            // createPurchasesUpdatedListener; pending purchases are enabled so PENDING states can
            // reach it.
            billingClient = BillingClient.newBuilder(context)
                    .setListener(createPurchasesUpdatedListener())
                    .enablePendingPurchases()
                    .build();

            // startConnection returns at once, so isReady can still be false right after connect.
            billingClient.startConnection(new BillingClientStateListener()
            {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult)
                {
                    AppUtility.logInfo("BillingManager", "onBillingSetupFinished " + billingResult.getResponseCode());
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        // Both queries run asynchronously, and their replies may come back in
                        // either order.
                        querySkuDetails();
                        queryPurchases();
                    }
                    else
                        reportError(billingResult, "onBillingSetupFinished");
                }

                @Override
                public void onBillingServiceDisconnected()
                {
                    // The client is not reconnected here; the listener only receives
                    // SERVICE_DISCONNECTED.
                    AppUtility.logInfo("BillingManager", "onBillingServiceDisconnected");
                    if (BillingManager.this.listener != null)
                        BillingManager.this.listener.onBillingError(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "Billing service disconnected", "onBillingServiceDisconnected");
                }
            });
        }
        catch (Exception ex)
        {
            AppUtility.logException(ex);
        }
    }

    public boolean isReady()
    {
        // False before connect, after release, and while the connection is not set up.
        return billingClient != null && billingClient.isReady();
    }

    private void reportError(BillingResult billingResult, String sender)
    {
        // The sender string names the step that failed, for example "queryPurchases".
        if (listener != null)
            listener.onBillingError(billingResult.getResponseCode(), billingResult.getDebugMessage(), sender);
    }

    private PurchasesUpdatedListener createPurchasesUpdatedListener()
    {
        return new PurchasesUpdatedListener()
        {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
            {
                int responseCode = billingResult.getResponseCode();
                AppUtility.logInfo("BillingManager", "onPurchasesUpdated " + responseCode);

                // An OK code with a null list matches neither branch and ends in reportError
                // carrying the OK code.
                if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null)
                {
                    for (Purchase purchase : purchases)
                    {
                        // release may clear the listener while the loop runs; the remaining
                        // purchases are then skipped.
                        if (listener == null)
                            break;

                        // Purchases in any other state are passed over without a callback.
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                            listener.onPurchaseOrderReceived(purchase);
                        else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
                            listener.onPendingPurchase(purchase, true);
                    }
                }
                else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
                {
                    // An earlier purchase of this pack was never consumed; it is reported as found.
                    queryPurchases();
                }
                else
                    reportError(billingResult, "onPurchasesUpdated");
            }
        };
    }

    /**
     * Only one-time products (INAPP) are queried, matching the consumable coin packs.
     */
    private void querySkuDetails()
    {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(productKeys)
                .setType(BillingClient.SkuType.INAPP)
                .build();

        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener()
        {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
            {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    if (listener != null)
                        listener.onSkuDetailsReceived(skuDetailsList);
                }
                else
                    reportError(billingResult, "querySkuDetails");
            }
        });
    }

    /**
     * Owned purchases are those not consumed yet: paid ones were never credited or acknowledged,
     * pending ones still wait for payment.
     */
    private void queryPurchases()
    {
        // Paid purchases found here go to onUnconsumedPurchaseFound, not onPurchaseOrderReceived,
        // so the listener can tell them apart from fresh orders.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener()
        {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases)
            {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    // Pending ones are reported with fromPurchaseFlow set to false.
                    for (Purchase purchase : purchases)
                    {
                        if (listener == null)
                            break;

                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                            listener.onUnconsumedPurchaseFound(purchase);
                        else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
                            listener.onPendingPurchase(purchase, false);
                    }
                }
                else
                    reportError(billingResult, "queryPurchases");
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, SkuDetails skuDetails)
    {
        try
        {
            // A missing activity, missing details or a client that is not ready all produce the
            // same ITEM_UNAVAILABLE error below.
            if (isReady() && activity != null && skuDetails != null)
            {
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
                if (externalPayload != null && externalPayload.length() > 0)
                    builder.setObfuscatedAccountId(externalPayload);

                // An OK result here only means the purchase screen opened; the outcome comes
                // through onPurchasesUpdated.
                BillingResult billingResult = billingClient.launchBillingFlow(activity, builder.build());
                // A non-OK launch result is passed to the listener under the sender name
                // "launchPurchaseFlow".
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                    reportError(billingResult, "launchPurchaseFlow");
            }
            else if (listener != null)
                listener.onBillingError(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "Product details are not available", "launchPurchaseFlow");
        }
        catch (Exception ex)
        {
            AppUtility.logException(ex);
        }
    }

    /**
     * Called once the purchase has been verified and credited. Consuming acknowledges it too.
     */
    public void acknowledgePurchase(final Purchase purchase)
    {
        try
        {
            // When the client is not ready or the purchase is null, nothing is consumed and the
            // listener is not told.
            if (isReady() && purchase != null)
            {
                // Consumption is keyed by the purchase token alone.
                ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.consumeAsync(params, new ConsumeResponseListener()
                {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
                    {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        {
                            // The captured Purchase object is passed back to the listener instead
                            // of the token the reply carries.
                            if (listener != null)
                                listener.onPurchaseItemConsumed(purchase);
                        }
                        else
                            reportError(billingResult, "acknowledgePurchase");
                    }
                });
            }
        }
        catch (Exception ex)
        {
            AppUtility.logException(ex);
        }
    }

    public void release()
    {
        try
        {
            // The listener is cleared before the connection ends, so no callback reaches it once
            // release has begun.
            listener = null;
            if (billingClient != null)
            {
                // Dropping the client makes isReady false; a new connect call builds a fresh
                // client.
                billingClient.endConnection();
                billingClient = null;
            }
        }
        catch (Exception ex)
        {
            AppUtility.logException(ex);
        }
    }

    /**
     * Every method is called from the asynchronous billing callbacks above, or from
     * launchPurchaseFlow when it fails.
     */
    public interface BillingListener
    {
        /**
         * Receives the SkuDetails list from the query unchanged, as a raw List.
         */
        public void onSkuDetailsReceived(List skuDetails);

        /**
         * A purchase just paid in the flow; it should be credited and then passed to
         * acknowledgePurchase.
         */
        public void onPurchaseOrderReceived(Purchase purchase);

        public void onUnconsumedPurchaseFound(Purchase purchase);

        /**
         * fromPurchaseFlow is true for a purchase just made and false for one found at connect.
         */
        public void onPendingPurchase(Purchase purchase, boolean fromPurchaseFlow);

        /**
         * Called after a successful consume, with the Purchase given to acknowledgePurchase.
         */
        public void onPurchaseItemConsumed(Purchase purchase);

        /**
         * code is a BillingResponseCode value, and message is either the library's debug message
         * or a fixed text.
         */
        public void onBillingError(int code, String message, String sender);
    }
}
