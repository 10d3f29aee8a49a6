package tek.games.net.jigsawpuzzle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.AppUtility;
import app.util.DeepLinkData;
import app.util.SettingManager;

import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;

/** The launcher's own rules: first-run demo, install attribution, deep links, experiment flags. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * startServer keeps the server in a static field and only creates it while that field is null,
     * so calling it before every test starts it once per run.
     */
    @Before
    public void freshInstall() throws Exception {
        AppHost.freshProcess();
        AppHost.startServer();
    }

    @After
    public void leaveNoState() throws Exception {
        // Clearing again afterwards keeps this class's settings and deep-link singletons from
        // reaching whichever test class runs next in the same JVM.
        AppHost.freshProcess();
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * Encrypts the referrer with the "share" key and URI-encodes the result, so that any reserved
     * characters in the encrypted text stay inside one query value.
     */
    private static String shared(String referrer) {
        return Uri.encode(AppUtility.encrypt("share", referrer));
    }

    private static SettingManager settings() {
        return SettingManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Drains Robolectric's queue of started activities and keeps the last one, so if the launcher
     * started A and then B this returns B; it returns null when nothing was started.
     */
    private static Intent nextStarted() {
        Intent next = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            next = i;
        }
        return next;
    }

    @Test
    public void firstLaunchCopiesTheDemoBoardIntoItsSavedStateAndPlaysItForTheSevenByFiveReward() throws Exception {
        StartSupport.launch(new Intent(Intent.ACTION_MAIN));
        AppHost.run(200);
        Intent play = nextStarted();
        // The demo is opened as a templated puzzle resumed from history, using the 7x5 metadata.
        assertEquals(PuzzlePlayActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getBooleanExtra("templatedPuzzle", false));
        assertTrue(play.getBooleanExtra("fromHistory", false));
        assertEquals("assets/metaData/7x5.json", play.getStringExtra("metaDataPath"));
        // a phone with allowExtraRewardsForMobile (on at first install): 7x5 pays 15 coins, 1 star
        assertEquals(15, play.getIntExtra("puzzleCoinAward", 0));
        assertEquals(1, play.getIntExtra("puzzleStarAward", 0));

        // The saved-game folder joins the metadata path with '/' and '.' turned into '_', the
        // rotation mode, and the UUID with '.' turned into '_'.
        String uuid = play.getStringExtra("puzzleUUID");
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "puzzleHistory/assets_metaData_7x5_json/noneRotating/" + uuid.replace(".", "_"));
        // A byte-for-byte comparison, so the demo's board and inventory must be copied from the
        // templated assets unchanged, not rewritten.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/templatedData/board7x5.json").toPath()),
                Files.readAllBytes(new File(dir, "puzzleBoard.tmp").toPath()));
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/templatedData/inventory7x5.json").toPath()),
                Files.readAllBytes(new File(dir, "puzzleInventory.tmp").toPath()));
    }

    @Test
    public void firstLaunchGoesOnToThePuzzleListWhenTheDemoCannotBeWritten() throws Exception {
        // a file where the saved-games folder belongs: the demo's board cannot be written
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "puzzleHistory").createNewFile());
        StartSupport.launch(new Intent(Intent.ACTION_MAIN));
        AppHost.run(200);
        Intent next = nextStarted();
        // A null here means no next screen was started at all, which is the failure this test
        // guards against.
        assertNotNull("the app must not just close", next);
        assertEquals(PuzzleListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void installSourceIsClassifiedFromTheFirstReferrerFoundAndKeptOnceSaved() {
        // Each row is the referrer text and the install source it must produce. Going by the rows,
        // when two known words are joined by '_' the second one decides, and an unknown word
        // before '|' makes the whole referrer unknown.
        String[][] cases = {
                {"organic", "playStoreOrganic"},
                {"organic_campaign", "googleAds"},
                {"campaign_orgShare", "organicShare"},
                {"orgShare_scoreShare", "scoreShare"},
                {"scoreShare_inviteShare", "inviteShare"},
                {"newsletter", "unknown"},
                {"newsletter|organic", "unknown"},
        };
        for (String[] c : cases) {
            // A saved source is never replaced, as the end of this test shows, so each case has to
            // start from an empty value to be classified at all.
            settings().putValue("appInstallSource", "");
            StartSupport.launch(link("puzzlecrown://open?referrer=" + shared(c[0])));
            // The referrer is passed as the message so that a failure names the row.
            assertEquals(c[0], c[1], settings().getString("appInstallSource", ""));
        }

        // a market_referrer extra is taken before the link's referrer
        settings().putValue("appInstallSource", "");
        Intent both = link("puzzlecrown://open?referrer=" + shared("organic"));
        // The extra is encrypted but not URI-encoded, because it is not part of a query string.
        // Its text "inviteShare|42" yields inviteShare, so whatever follows '|' is dropped.
        both.putExtra("market_referrer", AppUtility.encrypt("share", "inviteShare|42"));
        StartSupport.launch(both);
        assertEquals("inviteShare", settings().getString("appInstallSource", ""));

        // once saved, a later referrer doesn't replace it
        StartSupport.launch(link("puzzlecrown://open?referrer=" + shared("campaign")));
        // inviteShare, saved just above, survives the later "campaign" referrer.
        assertEquals("inviteShare", settings().getString("appInstallSource", ""));
    }

    @Test
    public void aDynamicLinkWithoutAUsableReferrerLetsTheOtherReferrersThrough() {
        // The deep link travels URI-encoded inside the link parameter, so its own q parameter
        // stays one value within it.
        String dynamicLink = "https://jigsaw.page.link/?apn=tek.games.net.jigsawpuzzle&link=";
        // the dynamic link's own referrer
        StartSupport.launch(link(dynamicLink + Uri.encode("https://share/share?q=" + shared("scoreShare|p1"))));
        // "scoreShare|p1" is stored as scoreShare: the part after '|' does not reach the saved
        // source.
        assertEquals("scoreShare", settings().getString("appInstallSource", ""));

        // without q, or with a q that doesn't decrypt, the market_referrer extra still counts
        for (String deepLink : new String[]{"https://share/share?pid=p1", "https://share/share?q=not-encrypted"}) {
            // Cleared on each pass, so the second deep link is judged on its own result and not on
            // the first one's.
            settings().putValue("appInstallSource", "");
            Intent intent = link(dynamicLink + Uri.encode(deepLink));
            intent.putExtra("market_referrer", AppUtility.encrypt("share", "orgShare"));
            StartSupport.launch(intent);
            assertEquals(deepLink, "organicShare", settings().getString("appInstallSource", ""));
        }
    }

    @Test
    public void onlyOpenShareAndLinksHostsOverHttpOrTheAppSchemeBecomeDeepLinks() {
        // Each row is a link, the expected type and the expected item id, and a null type means no
        // DeepLinkData at all. The rows show that scheme and host match regardless of case, that
        // uuid is taken before pid, that an empty pid, another path, another scheme or another
        // host give nothing, and that a Promo event with UUID gives a puzzle pack.
        Object[][] cases = {
                {"puzzlecrown://open?eventname=Promo&UUID=pack-1&price=0", DeepLinkData.DeepLinkType.puzzlePack, "pack-1"},
                {"HTTPS://Share/SHARE?pid=p-2", DeepLinkData.DeepLinkType.singlePuzzle, "p-2"},
                {"https://links.example?pid=p-3", DeepLinkData.DeepLinkType.singlePuzzle, "p-3"},
                {"http://open/share?eventname=share&uuid=u-4&pid=p-4", DeepLinkData.DeepLinkType.singlePuzzle, "u-4"},
                {"https://share/other?pid=p-5", null, null},
                {"https://share/share?pid=", null, null},
                {"ftp://open/share?pid=p-6", null, null},
                {"https://www.example.com/share?eventname=Promo&uuid=pack-1", null, null},
        };
        for (Object[] c : cases) {
            // DeepLinkData is a static singleton, so without a reset a row that expects null would
            // see the previous row's link.
            DeepLinkData.reset();
            StartSupport.launch(link((String) c[0]));
            DeepLinkData data = DeepLinkData.getInstance();
            if (c[1] == null) {
                assertNull((String) c[0], data);
            } else {
                assertEquals((String) c[0], c[1], data.getType());
                assertEquals((String) c[0], c[2], data.getItemId());
            }
        }
    }

    /** Flags in order allowNewPlayActivity, allowExtraPuzzleBoardSpace, enableExtraPuzzleBoardSpace,
     *  showLeftHandedView, showTrayBottomView: T/F as set, "-" left alone. */
    private static String flagsAfter(int variation, int usage) throws Exception {
        // The order of these keys is the order of the letters in the returned string.
        String[] keys = {"allowNewPlayActivity", "allowExtraPuzzleBoardSpace", "enableExtraPuzzleBoardSpace",
                "showLeftHandedView", "showTrayBottomView"};
        // The activity is only created, not started; it is just the object the reflective call
        // runs on.
        Activity intro = Robolectric.buildActivity(IntroLoadingActivity.class).create().get();
        // Written after create(), so any value that creating the activity stored is overwritten,
        // and a key the method leaves alone still reads "-".
        for (String key : keys) {
            settings().putValue(key, "-");
        }
        settings().putValue("exp_npa_var_v2", String.valueOf(variation));
        settings().putValue("appUsageCounter", String.valueOf(usage));
        // applyExperimentFlags is private, so it is reached by reflection and setAccessible is
        // needed before invoke.
        Method apply = IntroLoadingActivity.class.getDeclaredMethod("applyExperimentFlags");
        apply.setAccessible(true);
        apply.invoke(intro);
        StringBuilder flags = new StringBuilder();
        for (String key : keys) {
            String value = settings().getString(key, "?");
            // "-" stays "-", "true" becomes T, and anything else becomes F, including "false" or
            // the "?" default for a missing key.
            flags.append(value.equals("-") ? "-" : value.equals("true") ? "T" : "F");
        }
        return flags.toString();
    }

    @Test
    public void theExperimentVariationSetsThePlayScreenFlagsOnTheFirstLaunchOnly() throws Exception {
        SettingManager.getInstance(RuntimeEnvironment.getApplication());
        // Expected phone results for variations 0 to 4. Variation 0 turns all three board flags
        // off and leaves both view flags alone; 1 and 2 turn all three on; 3 and 4 allow the extra
        // space but don't enable it.
        String[] phone = {"FFF--", "TTTFF", "TTTFF", "TTFFF", "TTFFF"};
        for (int variation = 0; variation < phone.length; variation++) {
            assertEquals("variation " + variation, phone[variation], flagsAfter(variation, 1));
        }
        // Variation -1 changes nothing, and neither does any variation once the usage counter is
        // past the first launch (here 2).
        assertEquals("-----", flagsAfter(-1, 1));
        assertEquals("-----", flagsAfter(1, 2));

        // A smallest width of 720dp switches the configuration to a large screen, where
        // showTrayBottomView comes out true and the other flags match the phone results.
        RuntimeEnvironment.setQualifiers("sw720dp");
        assertEquals("TTTFT", flagsAfter(1, 1));
        assertEquals("TTFFT", flagsAfter(4, 1));
    }
}
