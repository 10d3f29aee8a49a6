/*
 * Screen listing challenges in five difficulty tabs, where the player can view a challenge's
 * completion history or claim its coin reward. onCreate sets up the frame, and setupTabs builds
 * the pager and opens on a remembered difficulty, falling back to the ChallengeManager or the coin
 * balance. A confirmed claim starts a purchase sync through ChallengeRewardListener, which posts
 * ChallengeVerifier on uiHandler. The verifier calls back into the package-private members here,
 * such as clearProgress, logEvent, highlightDifficulty, contentHolder and uiHandler, to report the
 * result and play the reward effects.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import app.base.GameActivityBase;
import challenges.Challenge;
import challenges.ChallengeManager;
import app.challenges.ChallengeViewHolder;
import app.challenges.ChallengesAdapter;
import app.dialogs.CompletionHistoryDialog;
import app.dialogs.ConfirmationDialog;
import app.data.PuzzleListDatabase;
import app.util.AppUtility;
import app.util.ScreenType;
import app.util.SettingManager;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class AchievementsAndRewardsActivity_ND extends GameActivityBase {

    private ViewPager2 challengesPager;
    private TabLayout tabLayout;
    /**
     * Package-private so ChallengeVerifier can use it as the anchor for coin and flare effects.
     */
    LinearLayout contentHolder;
    private LabelView difficultyLabel;
    private ChallengesAdapter difficultyAdapter;
    /**
     * Built once in initViews and reused for every history request.
     */
    private CompletionHistoryDialog challengeDialog;
    /**
     * Created lazily in showRewardDialog and set back to null on every response or dismissal.
     */
    private ConfirmationDialog rewardDialog;

    /**
     * Created with the activity's thread looper, so runnables posted here, including
     * ChallengeVerifier, run on the UI thread.
     */
    final Handler uiHandler = new Handler();


    /**
     * Any exception during setup is logged and closes the activity rather than leaving a
     * half-built screen.
     */
    private void initViews() {
        try {
            contentHolder = findViewById(R.id.pnlContentHolder);
            challengesPager = findViewById(R.id.challengesViewPager);
            tabLayout = findViewById(R.id.challengesTabLayout);
            difficultyLabel = findViewById(R.id.txtChallengeDifficulty);
            difficultyLabel.setVisibility(View.GONE);
            // Content stays hidden while the tabs are built, then is shown once the pager is
            // ready.
            contentHolder.setVisibility(View.INVISIBLE);
            challengeDialog = new CompletionHistoryDialog(this);
            // The difficulty label is shown on every screen type except phone landscape;
            // onConfigurationChanged applies the same rule later.
            if (ScreenType.fromActivity(this) != ScreenType.PHONE_LANDSCAPE) {
                difficultyLabel.setVisibility(View.VISIBLE);
            }
            setupTabs();
            contentHolder.setVisibility(View.VISIBLE);
            // Stores "100" under readyForChallengeHintCount each time the screen sets up without
            // error.
            SettingManager.getInstance(this).putValue("readyForChallengeHintCount", "100");
        }
        catch(Exception ex)
        {
            AppUtility.logException(ex);
            this.finish();
        }
    }


    /**
     * Wraps the value under the key "action" before sending the named analytics event.
     */
    final void logEvent(final String eventName, final String value) {
        Bundle bundle = new Bundle();
        bundle.putString("action", value);
        AppUtility.logAnalyticsEvent(this.getApplicationContext(), eventName, bundle);
    }
    private void claimReward(final Challenge challenge) {
        try {
            // Passing false sends View.VISIBLE to hideBodyLoader; see setContentLoading for the
            // mapping.
            setContentLoading(false);
            PuzzleListDatabase pld = PuzzleListDatabase.initInstance(this);
            // Result arrives through ChallengeRewardListener, which carries this activity and the
            // challenge into the verification step.
            pld.syncPurchasesWithRemote(new ChallengeRewardListener(this, challenge));
        }
        catch(Exception ex)
        {
            AppUtility.logException(ex);
        }
    }

    /**
     * Resolution order: the saved tab choice, then the ChallengeManager's current difficulty if it
     * is ready, then the coin balance.
     */
    private String getSelectedDifficulty() {
        String result = SettingManager.getInstance(this).getString("ChallengeDifficultyGroupGroupSelectedItem", "");
        if ((result.length() == 0) && (ChallengeManager.getInstance(this).isReady(true))) {
            result = ChallengeManager.getInstance(this).getCurrentDifficulty();
        }
        if (result.length() == 0)
        {
            result = SettingManager.getInstance(this).getString("ChallengeDifficultyGroupGroupSelectedItem", "");
            if (result.length() == 0) {
                // Without a saved choice, pick the difficulty from the player's coin balance
                if (PuzzleListDatabase.hasInstance()) {
                    int coins = PuzzleListDatabase.getInstance().getCoinCount();
                    // Thresholds are strict: 1000 coins gives Advance, 251 gives Intermediate, and
                    // 250 gives Beginner.
                    if (coins > 1500) {
                        result = "Master";
                    }
                    else if (coins > 1000) {
                        result = "Professional";
                    }
                    else if (coins > 500) {
                        result = "Advance";
                    }
                    else if (coins > 250) {
                        result = "Intermediate";
                    }
                    else {
                        result = "Beginner";
                    }
                }
                else {
                    result = "Beginner";
                }
            }
        }
        return result;
    }

    /**
     * Hides the body loader once the sync has answered. ChallengeVerifier calls it first.
     */
    final void clearProgress() {
        showBodyLoader(View.VISIBLE);
    }
    /**
     * Rebinds the page for this difficulty so it reflects the latest challenge state; nothing
     * happens before setupTabs creates the adapter.
     */
    final void highlightDifficulty(final String difficulty) {
        try {
            if (difficultyAdapter != null) {
                int itemIndex = difficultyAdapter.positionOf(difficulty);
                difficultyAdapter.notifyItemChanged(itemIndex);
            }
        }
        catch(Exception ex)
        {
            AppUtility.logException(ex);
        }
    }

    private void setupTabs() {

        // This order fixes the page positions 0 to 4; the same strings are matched in
        // getSelectedDifficulty and onConfigureTab.
        List<String> lst = new ArrayList<>();
        lst.add("Beginner");
        lst.add("Intermediate");
        lst.add("Advance");
        lst.add("Professional");
        lst.add("Master");
        difficultyAdapter = new ChallengesAdapter(this, lst, new ChallengeViewHolder.ChallengeListener() {
            @Override
            public void onRewardClicked(Challenge challenge) {
                showRewardDialog(challenge);
            }

            @Override
            public void onHistoryClicked(Challenge challenge) {
                showChallengeInfo(challenge);
            }
        });
        this.challengesPager.setAdapter(difficultyAdapter);

        // autoRefresh is false, so tabs are built once from the adapter when attached;
        // smoothScroll is true for tab taps.
        new TabLayoutMediator(this.tabLayout, this.challengesPager, false, true, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                String difficulty = difficultyAdapter.getItem(position);
                // Items are compared case-insensitively; any other string leaves the tab without
                // text.
                if (difficulty.equalsIgnoreCase("Beginner")) {
                    tab.setText(R.string.challenge_difficulty_beginner);
                } else if (difficulty.equalsIgnoreCase("Intermediate")) {
                    tab.setText(R.string.challenge_difficulty_intermediate);
                } else if (difficulty.equalsIgnoreCase("Advance")) {
                    tab.setText(R.string.challenge_difficulty_advance);
                } else if (difficulty.equalsIgnoreCase("Professional")) {
                    tab.setText(R.string.challenge_difficulty_professional);
                } else if (difficulty.equalsIgnoreCase("Master")) {
                    tab.setText(R.string.challenge_difficulty_master);
                }
            }
        }).attach();
        // Each selected tab is saved as the difficulty setting, which getSelectedDifficulty reads
        // first on the next visit.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                String item = difficultyAdapter.getItem(position);
                if (item != null) {
                    SettingManager.getInstance(AchievementsAndRewardsActivity_ND.this).putValue("ChallengeDifficultyGroupGroupSelectedItem", item);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        String selectedItem = getSelectedDifficulty();
        if ((selectedItem == null) || (selectedItem.length() == 0)) {
            selectedItem = "Beginner";
        }
        int selectedPosition = difficultyAdapter.positionOf(selectedItem);
        // Jumps to the resolved page without animation.
        this.challengesPager.setCurrentItem(selectedPosition, false);
    }

    /**
     * true passes View.INVISIBLE and false passes View.VISIBLE to hideBodyLoader.
     */
    private void setContentLoading(boolean loaded) {
        if (loaded) {
            this.hideBodyLoader(View.INVISIBLE);
        }
        else {
            this.hideBodyLoader(View.VISIBLE);
        }
    }

    public void showRewardDialog(final Challenge challenge) {
        if (challenge != null) {
            if (rewardDialog == null) {
                // The response callback is bound to the challenge given when the dialog is built;
                // only the "Positive" option claims the reward.
                rewardDialog =  new ConfirmationDialog(this, true, new ConfirmationDialog.ResponseListener() {
                    @Override
                    public void onResponse(String selectedOption) {
                        if (rewardDialog != null) {
                            if (selectedOption.equalsIgnoreCase("Positive")) {
                                claimReward(challenge);
                            }
                            rewardDialog.dismiss();
                            rewardDialog = null;
                        }
                    }

                    @Override
                    public void onDismissed() {
                        rewardDialog = null;
                    }
                });
                rewardDialog.setContent(R.string.challenge_completed,
                        R.drawable.ic_achievements_alt_white_48dp,
                        R.string.collect_challenge_reward_message,
                        R.string.collect_reward,
                        R.drawable.ic_puzzle_gold_coin_48dp,
                        R.string.cancel,
                        R.drawable.ic_clear_white_48dp, -1, -1);
            }
            // Order matters: XX is first wrapped in a color tag and then replaced inside it, so
            // "Collect XX" with 300 coins becomes "Collect <font color=#fad100>300</font>".
            String message = getResources().getString(R.string.collect_challenge_reward_message)
                    .replace("XX", "<font color=#fad100>XX</font>")
                    .replace("\n", "<br />")
                    .replace("XX", String.valueOf(challenge.getRewardCoins()));
            String footer = getResources().getString(R.string.collect_challenge_reward_footer_message);
            rewardDialog.setQuestionHtml(message);
            rewardDialog.setFooterHtml(footer);
            rewardDialog.show();
        }
    }
    /**
     * Fills the history dialog with the challenge's completion history and its start and end
     * times; it relies on initViews having created challengeDialog.
     */
    public void showChallengeInfo(final Challenge challenge) {
        if (challenge != null) {
            challengeDialog.populate(challenge.getCompletionHistory(), challenge.getStartTime(), challenge.getEndTime());
            challengeDialog.show();
        }
    }

    @Override
    public void onBackPressed() {

        // After the default handling, finish() is called and a slide-to-right exit animation is
        // set.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
    }

    @Override
    public void onConfigurationChanged(Configuration config_new) {
        try {
            super.onConfigurationChanged(config_new);
            // The null check covers configuration changes that arrive before the delayed initViews
            // has found the label.
            if (difficultyLabel != null) {
                if (ScreenType.fromActivity(this) != ScreenType.PHONE_LANDSCAPE) {
                    difficultyLabel.setVisibility(View.VISIBLE);
                } else {
                    difficultyLabel.setVisibility(View.GONE);
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When splash checks say no, the activity stops here with no layout or views.
        if (!isSplashAllowed()) {
            return;
        }

        setContentView(R.layout.activity_achievements_and_rewards_nd);
        super.setTitleTextRes(R.string.challenges_and_rewards);
        super.setTitleIcon(R.drawable.ic_achievements_alt_white_48dp);
        super.setBackStackVisibility(View.VISIBLE);
        // initViews runs 50 ms after the title and back button are set up, through uiHandler.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initViews();
            }
        },50);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
