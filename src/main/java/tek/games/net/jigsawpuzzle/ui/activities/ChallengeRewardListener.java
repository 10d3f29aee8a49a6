package tek.games.net.jigsawpuzzle.ui.activities;

import challenges.Challenge;
import app.util.AppUtility;

import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

/**
 * Receives the result of the purchase sync and hands verification of the claimed challenge to a
 * ChallengeVerifier.
 */
class ChallengeRewardListener implements ValueCallback {
    final AchievementsAndRewardsActivity_ND activity;
    final Challenge challenge;
    ChallengeRewardListener(final AchievementsAndRewardsActivity_ND activity, final Challenge challenge) {
        this.activity = activity;
        this.challenge = challenge;
    }

    @Override
    public void onValue(Object obj) {
        try {
            // The value passed in is ignored; verification is always posted 100 ms later on the
            // activity's UI handler.
            activity.uiHandler.postDelayed(new ChallengeVerifier(this), 100);
        }
        catch(Exception ex){
            AppUtility.logException(ex);
        }
    }
}
