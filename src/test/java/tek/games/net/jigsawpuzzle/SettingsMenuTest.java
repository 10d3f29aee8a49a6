/*
 * Drives the settings menu of a real game screen under Robolectric, tapping views as a player
 * would and then checking what the app stored. Each test starts from the fresh process and local
 * server set up in setUp and opens a screen with openScreen. It then chains tapMenuItem, which
 * opens a menu entry, with tap, which presses a button in whichever dialog is newest. Results that
 * arrive from background work are polled through awaitSignedIn or awaitToast instead of being
 * asserted once. leaveNoState puts back the JVM-wide default locale, because the language test
 * changes it and later tests in the same JVM would see the change.
 */
package tek.games.net.jigsawpuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.credentials.CredentialManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.login.LoginManager;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ads.ConsentManager2;
import app.base.GameActivityBase;
import app.data.PuzzleListDatabase;
import app.util.SettingManager;
import app.util.UserAccount;

import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleHistoryActivity_ND;

/** The settings menu every game screen carries: sign-in, sign-out and account deletion, language, sound. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {
    /**
     * Adapter positions in the menu list. Entry 0 opens the sign-in or sign-out dialog. Entry 3
     * opens the dialog holding language, ad consent, sound and the version label, as the tests
     * that use it show.
     */
    private static final int LOGIN = 0;
    private static final int MORE_OPTIONS = 3;

    /**
     * Captured when the test instance is built, before any test changes the default, so
     * leaveNoState can restore it.
     */
    private final Locale systemLocale = Locale.getDefault();
    private Application app;
    private GameActivityBase screen;

    @Before
    public void setUp() throws Exception {
        AppHost.freshProcess();
        AppHost.startServer();
        app = RuntimeEnvironment.getApplication();
        SettingManager.getInstance(app).setImmediateWrites(true);
    }

    /** Opens a game screen after loading the app's data, as the launcher does. */
    private void openScreen() {
        // The database is initialised before the activity is built, because the tests read
        // PuzzleListDatabase.getInstance() afterwards. AppHost.run(300) follows every UI action in
        // this class before the next step.
        PuzzleListDatabase.initInstance(app);
        screen = Robolectric.buildActivity(PuzzleHistoryActivity_ND.class).setup().get();
        AppHost.run(300);
    }

    @After
    public void leaveNoState() throws Exception {
        // Restores the locale first. freshProcess is also called in setUp, so each test is
        // bracketed by it.
        Locale.setDefault(systemLocale);
        AppHost.freshProcess();
    }

    /**
     * Opens the menu through the screen's app-menu button, then clicks the row at the given
     * position in the settings fragment's list. findViewHolderForAdapterPosition returns null for
     * a row that is not laid out, so the position must be one the list shows.
     */
    private void tapMenuItem(int position) {
        screen.findViewById(R.id.btnAppMenu).performClick();
        AppHost.run(300);
        RecyclerView items = screen.settingsFragment.getView().findViewById(R.id.menuItemsList);
        items.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppHost.run(300);
    }

    private static void tap(int buttonId) {
        // Acts on the most recent dialog ShadowDialog recorded, so callers must tap in the order
        // the dialogs open. A button id missing from that dialog ends in a NullPointerException.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(buttonId).performClick();
        AppHost.run(300);
    }

    private void awaitSignedIn(boolean signedIn) {
        // Polls until the database's account state matches, because sign-in and sign-out finish
        // after the dialog button returns.
        StartSupport.waitFor("signed in: " + signedIn, () -> PuzzleListDatabase.getInstance().isAccountReady() == signedIn);
    }

    private void awaitToast(String text) {
        TextView toast = screen.findViewById(R.id.lblToastMessage);
        // Matches by prefix, so extra text after the expected message still passes. Clearing the
        // label afterwards keeps a later awaitToast from matching this same message again.
        StartSupport.waitFor(text, () -> String.valueOf(toast.getText()).startsWith(text));
        toast.setText("");
    }

    @Test
    public void googleSignInNeedsAnAccountOnTheDevice() throws Exception {
        openScreen();
        tapMenuItem(LOGIN);
        // With no test account set, the positive button fails and shows the generic login-error
        // toast.
        tap(R.id.btnPositiveResponse);
        awaitToast(app.getString(R.string.unable_to_login_other_errors));
        assertFalse(PuzzleListDatabase.getInstance().isAccountReady());

        String sub = UUID.randomUUID().toString();
        // Builds a three-part token whose middle part is the URL-safe Base64 of {"sub": sub},
        // without padding. The account id expected below is "google_" followed by that sub.
        String idToken = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(
                new JSONObject().put("sub", sub).toString().getBytes("UTF-8")) + ".sig";
        CredentialManager.setTestAccount(new GoogleIdTokenCredential("player@example.com", idToken, "Player One", "Player", "One"));
        tapMenuItem(LOGIN);
        tap(R.id.btnPositiveResponse);
        awaitSignedIn(true);
        UserAccount saved = UserAccount.load(app);
        assertEquals("google_" + sub, saved.getAccountId());
        assertEquals("player@example.com", saved.getEmail());
        // The welcome toast carries the credential's display name in single quotes.
        awaitToast(app.getString(R.string.welcome) + " 'Player One'");
    }

    @Test
    public void signingOutForgetsTheAccount() throws Exception {
        // signed in during an earlier session
        UserAccount.fromJson(new JSONObject().put("id", UUID.randomUUID().toString()).put("name", "Fb Player")).save(app);
        // The account saved before openScreen is what makes the database report a signed-in player
        // from the start.
        openScreen();
        assertTrue(PuzzleListDatabase.getInstance().isAccountReady());

        // While signed in, the login entry opens the sign-out dialog, so the positive button here
        // signs out.
        tapMenuItem(LOGIN);
        tap(R.id.btnPositiveResponse);
        awaitSignedIn(false);
        assertFalse(UserAccount.load(app).isValid());
        awaitToast(app.getString(R.string.you_are_logged_out));
    }

    @Test
    public void facebookLoginIsCancelledWithoutAnAccountAndAnAccountCanBeDeleted() throws Exception {
        openScreen();
        tapMenuItem(LOGIN);
        // The negative button is the Facebook path; with no test account the login is cancelled
        // and the player stays signed out.
        tap(R.id.btnNegativeResponse);
        awaitSignedIn(false);

        String id = UUID.randomUUID().toString();
        LoginManager.setTestAccount(new JSONObject().put("id", id).put("name", "Fb Player").put("email", "fb@example.com"));
        tapMenuItem(LOGIN);
        tap(R.id.btnNegativeResponse);
        awaitSignedIn(true);
        assertEquals("facebook_" + id, UserAccount.load(app).getAccountId());

        // log out with "delete my account" ticked, then confirm the deletion
        tapMenuItem(LOGIN);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.chkDialogQuestionFooter)).setChecked(true);
        // With the footer box ticked, confirming the logout opens a second dialog.
        tap(R.id.btnPositiveResponse);
        // This tap lands on that newer deletion dialog, because tap always uses the latest dialog.
        tap(R.id.btnNegativeResponse);
        awaitSignedIn(false);
        assertFalse(UserAccount.load(app).isValid());
        // shown only when the server confirms the deletion
        awaitToast(app.getString(R.string.you_are_logged_out));
    }

    @Test
    public void aChosenLanguageIsKeptAndTheAppRestartsInIt() {
        openScreen();
        tapMenuItem(MORE_OPTIONS);
        tap(R.id.btnAppLanguage);
        RecyclerView languages = ShadowDialog.getLatestDialog().findViewById(R.id.languageSelectionList);
        // Row 1 of the language list is the one stored as "fr". The click goes to the row's
        // bordered label view, not to the row itself.
        languages.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.labelViewBorder).performClick();
        AppHost.run(300);
        assertEquals("fr", SettingManager.getInstance(app).getString("userSelectedAppLanguage", ""));
        // Choosing a language starts IntroLoadingActivity and finishes the current screen.
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(IntroLoadingActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // Launches the captured restart intent, then polls until the default locale turns French.
        Robolectric.buildActivity(IntroLoadingActivity.class, restart).setup();
        StartSupport.waitFor("restarted in French", () -> Locale.getDefault().getLanguage().equals("fr"));
    }

    @Test
    public void theOwnConsentDialogStoresWhetherPersonalizedAdsAreAllowed() {
        // With Google consent management off, the menu shows the app's own consent dialog used
        // below.
        SettingManager.getInstance(app).putValue("allowGoogleConsentManagement", "false");
        openScreen();
        tapMenuItem(MORE_OPTIONS);
        tap(R.id.txtPersonalizedAds);
        tap(R.id.btnPersonalizedAdsAgree);
        assertFalse("allowed", ConsentManager2.getInstance().isNonPersonalized());

        tapMenuItem(MORE_OPTIONS);
        tap(R.id.txtPersonalizedAds);
        // Declining opens a follow-up dialog, whose agree button settles on non-personalised ads.
        tap(R.id.btnPersonalizedAdsNotAgree);
        tap(R.id.btnNonPersonalizedAdsAgree);
        assertTrue("declined", ConsentManager2.getInstance().isNonPersonalized());
    }

    @Test
    public void soundEffectsCanBeSwitchedOff() {
        openScreen();
        tapMenuItem(MORE_OPTIONS);
        // The label is read from the manifest, so changing the version there breaks this expected
        // text.
        assertEquals("the manifest's version", "Version: 65",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtAppVersion)).getText().toString());
        tap(R.id.btnMusicAndSounds);
        tap(R.id.btnSoundEffectsOff);
        // The default of true makes the assertion fail if the key was never written.
        assertFalse(SettingManager.getInstance(app).getBoolean("isInGameSoundEffectsOn", true));
    }
}
