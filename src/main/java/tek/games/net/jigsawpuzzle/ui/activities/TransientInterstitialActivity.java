/*
 * Shows an interstitial ad when the launching intent asks for one recently enough, then passes the
 * intent extras on to the play activity and clears itself from the task. onCreate waits 150 ms and
 * calls showInterstitialIfNeeded, whose branches all end in startPuzzlePlayDelayed. onRestart and
 * an onResume that follows a pause call the same method, so coming back from the ad screen still
 * forwards. The launched flag makes that method act once, whatever order these calls arrive in.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;

import androidx.core.app.ActivityCompat;

import java.util.Date;

import ads.AdManager;
import app.base.BaseBannerActivity;
import app.util.AppUtility;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

public class TransientInterstitialActivity extends BaseBannerActivity {
    private final Handler handler = new Handler();
    /**
     * Set in onPause and read in onResume, so only a resume that follows a pause, such as
     * returning from the ad, triggers forwarding.
     */
    private boolean paused = false;
    private boolean launched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When this check fails, onCreate stops here with no layout and no scheduled ad step.
        if (!isSplashAllowed()) {
            return;
        }

        setContentView(R.layout.activity_transient_interstitial);

        AppUtility.logInfo("TransientInterstitialActivity", "onCreate Transient");

        //Show interstitial ad and then show puzzle play
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showInterstitialIfNeeded(getIntent().getExtras());
            }
        }, 150L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtility.logInfo("TransientInterstitialActivity", "onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtility.logInfo("TransientInterstitialActivity", "onPause");
        paused = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppUtility.logInfo("TransientInterstitialActivity", "onRestart");
        // onRestart and the onResume that follows can both land here; the launched flag keeps only
        // the first.
        startPuzzlePlayDelayed(getIntent().getExtras(), 250L);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtility.logInfo("TransientInterstitialActivity", "onResume");

        if (paused) {
            startPuzzlePlayDelayed(getIntent().getExtras(), 250L);
        }
    }

    private void showInterstitialIfNeeded(final Bundle intentExtras) {

        try {
            boolean showInterstitialAd = false;
            long showInterstitialRequestTime = 0;
            // With no extras nothing is scheduled, and startPuzzlePlayDelayed would also refuse a
            // null bundle.
            if (intentExtras != null) {
                showInterstitialAd = intentExtras.getBoolean("showInterstitial", false);
                showInterstitialRequestTime = intentExtras.getLong("showInterstitialRequestTime", 0L);

                if (showInterstitialAd) {
                    //Show interstitial,if time is less than 5 seconds
                    long showAdDiff = new Date().getTime() - showInterstitialRequestTime;
                    if (showAdDiff < (5 * DateUtils.SECOND_IN_MILLIS)) {
                        if (AdManager.init(this).canShowInterstitial()) {
                            AdManager.init(this).showInterstitial(this, new ValueCallback() {
                                @Override
                                public void onValue(Object value) {
                                    AppUtility.logInfo("TransientInterstitialActivity", "showInterstitialAdIfNeeded " + value);
                                    startPuzzlePlayDelayed(intentExtras, 100);
                                }
                            });
                        } else {
                            //Start next activity without an ad
                            startPuzzlePlayDelayed(intentExtras, 250);
                        }
                    } else {
                        //Start next activity without an ad
                        startPuzzlePlayDelayed(intentExtras, 250);
                    }
                } else {
                    //Start next activity without an ad
                    startPuzzlePlayDelayed(intentExtras, 250);
                }
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown; if no branch reached startPuzzlePlayDelayed,
            // forwarding then waits for onRestart or an onResume after a pause.
            AppUtility.logException(e);
        }
    }

    private void startPuzzlePlayDelayed(final Bundle intentExtras, long delayMs) {
        // The flag is set when the launch is scheduled, not when it runs, so a second call during
        // the delay is also ignored.
        if (intentExtras != null && !launched) {
            launched = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppUtility.logInfo("TransientInterstitialActivity", "showPuzzlePlayActivityFromIntent");
                    Intent currentIntent = new Intent(TransientInterstitialActivity.this, AppUtility.getPlayActivityClass(TransientInterstitialActivity.this));
                    currentIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    currentIntent.putExtras(intentExtras);

                    TransientInterstitialActivity.this.overridePendingTransition(0, 0);
                    startActivity(currentIntent);
                    // Finishes this activity and those beneath it in the task that share its
                    // affinity, so back from the play screen does not return here.
                    ActivityCompat.finishAffinity(TransientInterstitialActivity.this);
                }
            }, delayMs);
        }
    }
}
