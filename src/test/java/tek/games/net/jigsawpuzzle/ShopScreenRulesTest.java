/*
 * Checks the rules behind the challenge, coin-shop and own-puzzle screens: which challenge tab
 * opens, the sale list and the body a purchase posts for verification, and the own puzzle's
 * default price with its short-of-coins path. Each test opens fresh data through
 * ShopFixture.openData and sets the coins with spendCoins or addEarnedCoins before building a
 * screen. The purchase test points RemoteHttpMethods.baseUrl at a local HttpServer and restores it
 * in finally.
 */
package tek.games.net.jigsawpuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import app.data.PuzzleListDatabase;
import app.network.RemoteHttpMethods;
import tek.games.net.jigsawpuzzle.ui.activities.AchievementsAndRewardsActivity_ND;
import tek.games.net.jigsawpuzzle.ui.activities.CropImageActivity_ND;
import tek.games.net.jigsawpuzzle.ui.activities.InAppPurchaseActivity_ND;

/**
 * The rules of the challenge, coin shop and own-puzzle screens: the tab chosen on arrival, the
 * sale list and what a purchase sends for verification, and the own puzzle's price and coin check.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopScreenRulesTest {

    /** Without a saved tab or a met challenge the coins choose it (strictly above 250/500/1000/1500); a chosen tab is kept. */
    @Test
    public void theChallengeTabFollowsTheCoinsUntilOneIsChosen() throws Exception {
        PuzzleListDatabase pld = ShopFixture.openData();
        // Spending the count minus 500 leaves exactly 500 coins: above 250 but not strictly above
        // 500, so tab 1.
        pld.spendCoins(pld.getCoinCount() - 500);
        assertEquals(1, selectedTab());
        // 500 + 1100 = 1600 is above every threshold, yet tab 1 stays because the first visit has
        // already chosen it.
        pld.addEarnedCoins(1100);
        assertEquals(1, selectedTab());
    }

    /** The sale lists its own packs; a purchase sends its order, token, product and device id for verification. */
    @Test
    public void theSaleListsItsPacksAndAPurchaseIsSentForVerification() throws Exception {
        PuzzleListDatabase pld = ShopFixture.openData();
        int coins = pld.getCoinCount();
        // A fixed ANDROID_ID lets the posted deviceId be checked below.
        Settings.Secure.putString(ShopFixture.app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        AtomicReference<String> sent = new AtomicReference<>();
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Keeps the path and body of the last request as "path body", split at the first space
            // below.
            sent.set(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The reply is 200 with the 5-byte body "false", so the verification is refused.
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("false".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        // The old base URL is put back in finally, so later tests reach the usual server.
        String baseUrl = RemoteHttpMethods.baseUrl;
        try {
            // The trailing slash gives the request path /verifyInAppPurchase.
            RemoteHttpMethods.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            InAppPurchaseActivity_ND screen = Robolectric.buildActivity(InAppPurchaseActivity_ND.class,
                    new Intent().putExtra("saleIsOn", true)).setup().get();
            AppHost.run(500);
            RecyclerView tiles = screen.findViewById(R.id.coinPurchaseItems);
            // With saleIsOn the shop lists 8 sale tiles instead of 10.
            assertEquals(8, tiles.getAdapter().getItemCount());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.imgLeftSaleLogo).getVisibility());

            BillingClient.recordTestPurchase("1.5k_coins_sale_v1");
            // Tile 1 is laid out from the start, so it is tapped without scrolling.
            tiles.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.pnlItemHolder).performClick();
            assertTrue(ShopFixture.await(() -> sent.get() != null));
            assertTrue(sent.get().startsWith("/verifyInAppPurchase "));
            JSONObject body = new JSONObject(sent.get().substring(sent.get().indexOf(' ') + 1));
            assertEquals("1.5k_coins_sale_v1", body.getString("productId"));
            assertEquals("a1b2c3", body.getString("deviceId"));
            assertTrue(body.getString("orderId").length() > 0);
            assertTrue(body.getString("purchaseToken").length() > 0);
            assertEquals(screen.getPackageName(), body.getString("packageName"));
            AppHost.run(500);
            // The refused purchase credits nothing.
            assertEquals(coins, pld.getCoinCount());
        } finally {
            RemoteHttpMethods.baseUrl = baseUrl;
            server.stop(0);
        }
    }

    /** The own puzzle costs 55 by default; short of coins the dialog offers the coin shop and charges nothing; no picture closes the screen. */
    @Test
    public void anOwnPuzzleShortOfCoinsLeadsToTheCoinShop() throws Exception {
        PuzzleListDatabase pld = ShopFixture.openData();
        // Leaves 30 coins, below the 55 price.
        pld.spendCoins(pld.getCoinCount() - 30);
        // No actionPrice extra is given, so the price tag shows the default 55.
        CropImageActivity_ND screen = Robolectric.buildActivity(CropImageActivity_ND.class, new Intent().putExtra("imageSource", "galleryCrop")).setup().get();
        assertTrue(ShopFixture.await(() -> ShopJobsTest.ready(screen, "coinPurchaseDialog")));
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("55", ((TextView) screen.findViewById(R.id.txtCategoryPriceTag)).getText().toString());

        screen.findViewById(R.id.btnSelect).performClick();
        AppHost.run(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Short of coins, the confirm button is hidden and only the way to the coin shop is
        // offered.
        assertEquals(View.GONE, dialog.findViewById(R.id.btnConfirmPurchase).getVisibility());
        dialog.findViewById(R.id.btnGetMoreCoins).performClick();
        assertEquals(InAppPurchaseActivity_ND.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Opening the coin shop charges nothing.
        assertEquals(30, pld.getCoinCount());

        // A successful reply carrying no picture makes the screen finish.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertTrue(screen.isFinishing());
    }

    /**
     * Builds a new screen on each call, so each result shows the tab chosen on arrival under the
     * current coins and saved choice.
     */
    private static int selectedTab() {
        AchievementsAndRewardsActivity_ND screen = Robolectric.buildActivity(AchievementsAndRewardsActivity_ND.class, new Intent()).setup().get();
        AppHost.run(300);
        return ((TabLayout) screen.findViewById(R.id.challengesTabLayout)).getSelectedTabPosition();
    }
}
