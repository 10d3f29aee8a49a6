/*
 * Forwards straight to the play activity, with no ad, 250 ms after creation. It copies all of its
 * intent extras onto the new intent, then finishes itself and the activities beneath it in the
 * task that share its affinity. Back presses are ignored meanwhile, so only the delayed launch
 * leaves this screen.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.ActivityCompat;

import app.base.BaseBannerActivity;
import app.util.AppUtility;

import tek.games.net.jigsawpuzzle.R;

public class TransientPuzzlePlayActivity extends BaseBannerActivity {
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When this check fails, onCreate returns before the layout is set, and the launch is
        // never scheduled.
        if (!isSplashAllowed()) {
            return;
        }

        setContentView(R.layout.activity_transient_puzzle_play);

        AppUtility.logInfo("TransientPuzzlePlayActivity", "onCreate");

        //Start Puzzle Play
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent currentIntent = new Intent(TransientPuzzlePlayActivity.this, AppUtility.getPlayActivityClass(TransientPuzzlePlayActivity.this));
                currentIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                currentIntent.putExtras(getIntent().getExtras());

                // Paired with FLAG_ACTIVITY_NO_ANIMATION so the switch shows no transition.
                TransientPuzzlePlayActivity.this.overridePendingTransition(0, 0);
                startActivity(currentIntent);
                ActivityCompat.finishAffinity(TransientPuzzlePlayActivity.this);
            }
        }, 250L);
    }

    @Override
    public void onBackPressed() {
        //Disallow back action
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtility.logInfo("TransientPuzzlePlayActivity", "onDestroy");
    }
}
