/*
 * Drives the challenge, coin-shop and own-puzzle screens as a user would, each test first opening
 * fresh app data through ShopFixture.openData before any screen is built. Every step that starts
 * asynchronous work is followed by AppHost.run or ShopFixture.await, so main-looper posts and
 * network replies land before the assertions read coins, files or views. The private helpers find
 * the visible view with an id, tap a shop tile, press the positive button of the latest dialog and
 * read the in-app toast label. ready is also used by ShopScreenRulesTest to wait for fields the
 * crop screen fills late.
 */
package tek.games.net.jigsawpuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.UUID;

import app.data.PuzzleListDatabase;
import app.data.StoreItem;
import app.util.AppUtility;
import tek.games.net.jigsawpuzzle.ui.activities.AchievementsAndRewardsActivity_ND;
import tek.games.net.jigsawpuzzle.ui.activities.CropImageActivity_ND;
import tek.games.net.jigsawpuzzle.ui.activities.InAppPurchaseActivity_ND;

/**
 * The challenge, coin shop and own-puzzle jobs, driven through their screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {

    /** Challenges: a met Beginner challenge is claimed once, through the server sync and re-check. */
    @Test
    public void claimingAMetChallengePaysItsRewardOnce() throws Exception {
        PuzzleListDatabase pld = ShopFixture.openData();
        // three finished puzzles today: two 7x5 and one 10x7 meet the Beginner challenge
        for (int pieces : new int[]{35, 35, 70}) {
            // Only the piece count varies, 35, 35 and 70, while the cut path stays 7x5, so the
            // challenge check goes by the piece argument; 600 is the game duration in seconds, the
            // same slot PlayJobsTest fills with 3725 to show 01:02:05.
            pld.recordPuzzleResult(UUID.randomUUID().toString(), 30, 1, "assets/metaData/7x5.json", pieces, false, 600);
            pld.updateProgress(30, 1, pieces, 600);
        }
        // The player is signed in before the screen is built, since the claim goes through the
        // server sync.
        ShopFixture.signIn();
        // The baseline is read after sign-in, so anything sign-in itself credits is not counted as
        // the reward.
        int coins = pld.getCoinCount();

        AchievementsAndRewardsActivity_ND screen = Robolectric.buildActivity(AchievementsAndRewardsActivity_ND.class, new Intent()).setup().get();
        AppHost.run(300);
        // shown is used instead of findViewById because pages of other tabs stay in the view tree
        // and may hold a hidden button with the same id.
        View collect = shown(screen.getWindow().getDecorView(), R.id.btnAchievementCollectReward);
        assertNotNull("the Beginner challenge offers its reward", collect);
        collect.performClick();
        confirm();
        // Polls for at most 300 rounds of 50 ms until exactly 150 coins, the Beginner reward, have
        // arrived.
        assertTrue(ShopFixture.await(() -> pld.getCoinCount() == coins + 150));
        // The extra run lets any late second credit arrive, so the equality below proves the
        // reward is paid only once.
        AppHost.run(1500);
        assertEquals(coins + 150, pld.getCoinCount());
        assertTrue(pld.getTotalPlayTime() > 0);
        // Once claimed, the challenge no longer shows a visible collect button.
        assertTrue(shown(screen.getWindow().getDecorView(), R.id.btnAchievementCollectReward) == null);
        String rules = ((TextView) shown(screen.getWindow().getDecorView(), R.id.txtAchievementDescription)).getText().toString();
        assertTrue(rules, rules.startsWith("1) Complete 3 puzzles of 35 pieces or more within 3 days."));

        // the same challenge claimed again is checked anew and pays nothing
        screen.showRewardDialog(challenges.ChallengeManager.getInstance(screen).find("Beginner", false));
        confirm();
        AppHost.run(1500);
        assertEquals(coins + 150, pld.getCoinCount());
        // The refusal shows as the in-app toast text, read through the toast helper.
        assertEquals(screen.getString(R.string.unable_to_verify_achievement_1), toast(screen));
    }

    /** Buy coins: a paid pack is never credited (the server refuses it); a watched video pays. */
    @Test
    public void aPaidPackIsNotCreditedWithoutServerApprovalButARewardedVideoPays() throws Exception {
        PuzzleListDatabase pld = ShopFixture.openData();
        int coins = pld.getCoinCount();
        InAppPurchaseActivity_ND screen = Robolectric.buildActivity(InAppPurchaseActivity_ND.class, new Intent()).setup().get();
        // The tiles are bound on the looper, so the count is read after the run.
        AppHost.run(500);
        RecyclerView tiles = screen.findViewById(R.id.coinPurchaseItems);
        // The regular shop lists 10 tiles, against 8 when the sale is on.
        assertEquals(10, tiles.getAdapter().getItemCount());

        // A purchase of this product is recorded before tile 7 is tapped, so the tap completes a
        // purchase that is then sent for verification.
        BillingClient.recordTestPurchase("15k_coins_no_ads_v1");
        tap(tiles, 7);
        String refused = screen.getString(R.string.purchase_verification_failed_1);
        // The refusal message is the sign that the verification reply has come back.
        assertTrue(ShopFixture.await(() -> refused.equals(toast(screen))));
        AppHost.run(500);
        assertEquals(coins, pld.getCoinCount());
        // A refused purchase leaves no sync pending, so nothing retries the credit later.
        assertFalse(pld.hasPendingSync());

        // Tile 0 is the rewarded video, which pays 40 coins straight away with no sync left
        // pending.
        tap(tiles, 0);
        AppHost.run(1000);
        assertEquals(coins + 40, pld.getCoinCount());
        assertFalse(pld.hasPendingSync());
    }

    /** Make own puzzle: a picked picture is cropped, paid for, saved and offered for play. */
    @Test
    public void aPickedPictureBecomesAPaidOwnPuzzle() throws Exception {
        PuzzleListDatabase pld = ShopFixture.openData();
        int coins = pld.getCoinCount();
        String uuid = UUID.randomUUID().toString();
        // The extras choose the gallery path, give the uuid that names the saved image file, and
        // set the 55-coin charge.
        Intent intent = new Intent().putExtra("imageSource", "galleryCrop").putExtra("imageUUID", uuid).putExtra("actionPrice", 55);
        CropImageActivity_ND screen = Robolectric.buildActivity(CropImageActivity_ND.class, intent).setup().get();
        // both dialogs are inflated off the main thread and handed back later
        assertTrue(ShopFixture.await(() -> ready(screen, "coinPurchaseDialog") && ready(screen, "configurationDialog")));

        // The gallery picker is the first activity the screen starts for a result, which the test
        // answers itself.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File picture = new File(screen.getCacheDir(), "picture.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // An 800x600 JPEG in the cache directory serves as the picked picture.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The picker's reply carries the picture as a file Uri in its data.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        AppHost.run(300);

        screen.findViewById(R.id.btnSelect).performClick();
        AppHost.run(500);
        Dialog purchase = ShadowDialog.getLatestDialog();
        purchase.findViewById(R.id.btnConfirmPurchase).performClick();
        // 2000 ms lets cropping, saving the image and charging the coins all finish.
        AppHost.run(2000);

        assertTrue(new File(AppUtility.getPuzzleImagesDir(screen) + "/" + uuid + ".jpg").exists());
        boolean listed = false;
        // The new puzzle must appear as a StoreItem in the visible section with this fixed id.
        for (Object item : pld.findVisibleSection("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B").getItems()) {
            listed |= uuid.equals(((StoreItem) item).getUuid());
        }
        assertTrue(listed);
        // The charge is exactly the actionPrice extra.
        assertEquals(coins - 55, pld.getCoinCount());
        assertEquals(screen.getString(R.string.ready_to_play), ((TextView) screen.findViewById(R.id.txtTitleText)).getText().toString());
        // The purchase dialog has made way for another dialog that is now showing.
        assertTrue(ShadowDialog.getLatestDialog() != purchase && ShadowDialog.getLatestDialog().isShowing());
    }

    /** Make own puzzle from the camera: the photo it writes through the app's FileProvider is cropped and saved. */
    @Test
    public void aCameraPhotoIsReadBackThroughTheFileProvider() throws Exception {
        ShopFixture.openData();
        // External storage is reported mounted before the screen is built, for the camera path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String uuid = UUID.randomUUID().toString();
        Intent intent = new Intent().putExtra("imageSource", "cameraCrop").putExtra("imageUUID", uuid).putExtra("actionPrice", 55);
        CropImageActivity_ND screen = Robolectric.buildActivity(CropImageActivity_ND.class, intent).setup().get();
        assertTrue(ShopFixture.await(() -> ready(screen, "coinPurchaseDialog") && ready(screen, "configurationDialog")));

        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo is written through the content resolver to the Uri the screen put in
        // EXTRA_OUTPUT, as a camera app would.
        try (OutputStream out = screen.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The reply Intent carries no data, so the screen has to read the photo back from the Uri
        // it supplied.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent());
        AppHost.run(300);
        screen.findViewById(R.id.btnSelect).performClick();
        AppHost.run(500);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmPurchase).performClick();
        AppHost.run(2000);
        assertTrue(new File(AppUtility.getPuzzleImagesDir(screen) + "/" + uuid + ".jpg").exists());
    }

    /**
     * getDeclaredField sees only fields declared on the runtime class itself; a missing field
     * raises AssertionError rather than returning false, so a renamed field fails the test at
     * once.
     */
    static boolean ready(Object owner, String field) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(owner) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void tap(RecyclerView tiles, int position) {
        // The scroll and the run let the tile be laid out, because
        // findViewHolderForAdapterPosition returns null for an unbound position.
        tiles.scrollToPosition(position);
        AppHost.run(200);
        tiles.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.pnlItemHolder).performClick();
    }

    /**
     * Dialogs use either of two positive button ids; the visible one is pressed.
     */
    private static void confirm() {
        AppHost.run(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View positive = shown(dialog.getWindow().getDecorView(), R.id.btnPositiveResponse);
        (positive != null ? positive : shown(dialog.getWindow().getDecorView(), R.id.btnPositiveResponseAlt)).performClick();
    }

    /**
     * Reads the app's own toast label in the activity layout, not an Android Toast.
     */
    private static String toast(Activity screen) {
        return ((TextView) screen.findViewById(R.id.lblToastMessage)).getText().toString();
    }

    /** The shown view with this id (ViewPager2 keeps pages of other tabs around). */
    private static View shown(View view, int id) {
        // A depth-first search that returns the first match; isShown also needs every ancestor to
        // be visible.
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no visible view has the id.
        return null;
    }
}
