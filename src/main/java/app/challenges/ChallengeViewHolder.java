/*
 * Binds one challenge row. Given a challenge id, it looks the challenge up through the
 * ChallengeManager singleton, fills the title, reward, description and start text, and wires the
 * history and reward buttons to a ChallengeListener supplied by the adapter. A nested list of past
 * completions is fed by a CompletionHistoryAdapter that the holder creates once and reuses across
 * rebinds. The row switches between a recommended layout, where the footer and collect button act
 * as reward buttons, and a normal layout showing the description and history button. Exceptions
 * during binding are logged rather than thrown.
 */
package app.challenges;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtility;
import challenges.Challenge;
import challenges.ChallengeManager;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.CustomLinearLayoutManager;

public class ChallengeViewHolder
    extends RecyclerView.ViewHolder
{

    private ImageView rewardImage;
    private LabelView rewardText;
    private LabelView titleView;
    private LabelView descriptionView;
    private LabelView startFromView;
    private LinearLayout descriptionAltHolder;
    private LinearLayout footerHolder;
    private CompositeButton puzzleHistoryButton;
    private CompositeButton collectRewardButton;
    private RecyclerView subItemsList;
    private LinearLayout subItemsHolder;

    /**
     * Replaced with a new instance on every call to bindCompletionHistory.
     */
    private CustomLinearLayoutManager layoutManager;
    /**
     * Created on the first bind and kept for the holder's lifetime; later binds swap its items
     * instead of setting a new adapter.
     */
    private CompletionHistoryAdapter subItemsAdapter;
    /**
     * May be null; every click handler checks it, so taps are then ignored.
     */
    private ChallengeListener listener;

    public ChallengeViewHolder(View view, ChallengeListener listener) {
        super(view);
        this.listener = listener;
        footerHolder = (LinearLayout) view.findViewById(R.id.pnlFooterHolder);
        subItemsHolder = (LinearLayout) view.findViewById(R.id.pnlSubItemsHolder);
        rewardImage = (ImageView)view.findViewById(R.id.imgAchievementRewardImage);
        rewardText = (LabelView)view.findViewById(R.id.txtAchievementRewardText);
        titleView = (LabelView)view.findViewById(R.id.txtAchievementTitle);
        startFromView = (LabelView)view.findViewById(R.id.txtAchievementStartFrom);
        descriptionView = (LabelView)view.findViewById(R.id.txtAchievementDescription);
        descriptionAltHolder = (LinearLayout)view.findViewById(R.id.txtAchievementDescriptionAlt);
        puzzleHistoryButton = (CompositeButton)view.findViewById(R.id.btnAchievementPuzzleHistory);
        collectRewardButton = (CompositeButton)view.findViewById(R.id.btnAchievementCollectReward);
        subItemsList = (RecyclerView)view.findViewById(R.id.achievementSubItems);
    }

    /**
     * Fills the views from the challenge found for id. Title, description and start text go
     * through AppUtility.fromHtml so the font tags built into descriptions are rendered; the
     * reward text is set as plain text.
     */
    private void bindDetails(Context context, String id) {
        try {
            final Challenge achievement = ChallengeManager.getInstance(context).find(id, false);
            if (achievement != null) {
                rewardImage.setImageResource(achievement.getIconResId());
                titleView.setText(AppUtility.fromHtml(achievement.getTitle(context, id)));
                descriptionView.setText(AppUtility.fromHtml(achievement.getDescription()));
                rewardText.setText(achievement.getRewardText(context));
                startFromView.setText(AppUtility.fromHtml(achievement.getStartFromText(context)));
                // Each bind installs fresh listeners that capture this challenge, so a recycled
                // holder never reports a previously bound one.
                puzzleHistoryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (listener!=null){
                            listener.onHistoryClicked(achievement);
                        }
                    }
                });
                // Setting a click listener makes the footer clickable. The setClickable calls
                // below run afterwards and decide whether the footer actually responds, so only
                // recommended challenges react to footer taps.
                footerHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (listener!=null){
                            listener.onRewardClicked(achievement);
                        }
                    }
                });
                collectRewardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (listener!=null){
                            listener.onRewardClicked(achievement);
                        }
                    }
                });
            }
            // Recommended challenges hide the description, history button and start text, show the
            // alternate description and collect button, and replace the reward text set above with
            // the recommended text.
            if (achievement.isRecommended()) {
                footerHolder.setClickable(true);
                footerHolder.setBackgroundResource(R.drawable.square_button_frame_recommended);
                descriptionView.setVisibility(View.GONE);
                puzzleHistoryButton.setVisibility(View.GONE);
                startFromView.setVisibility(View.GONE);
                descriptionAltHolder.setVisibility(View.VISIBLE);
                collectRewardButton.setVisibility(View.VISIBLE);
                rewardText.setText(achievement.getRecommendedText(context));
            } else {
                footerHolder.setClickable(false);
                footerHolder.setBackgroundResource(R.drawable.radio_group_frame);
                descriptionView.setVisibility(View.VISIBLE);
                descriptionAltHolder.setVisibility(View.GONE);
                puzzleHistoryButton.setVisibility(View.VISIBLE);
                collectRewardButton.setVisibility(View.GONE);

                // With no completed items there is no history to open, so this overrides the
                // VISIBLE set just above; otherwise both the history button and start text are
                // shown.
                if (achievement.getItems().size() == 0){
                    puzzleHistoryButton.setVisibility(View.GONE);
                    startFromView.setVisibility(View.GONE);
                }
                else{
                    puzzleHistoryButton.setVisibility(View.VISIBLE);
                    startFromView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * A new layout manager is attached on every call. The adapter is created once; on later binds
     * its items are replaced through setItems, which filters them again, and notifyDataSetChanged
     * makes the nested list redraw.
     */
    private void bindCompletionHistory(Context context, String id) {
        try {
            layoutManager = new CustomLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            this.subItemsList.setLayoutManager(this.layoutManager);

            if (subItemsAdapter != null) {
                subItemsAdapter.setItems(ChallengeManager.getInstance(context).findCompletions(id, true));
                subItemsAdapter.notifyDataSetChanged();
            }
            else{
                subItemsAdapter = new CompletionHistoryAdapter(ChallengeManager.getInstance(context).findCompletions(id, true), context);
                subItemsList.setAdapter(subItemsAdapter);
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * Called from ChallengesAdapter. It binds the nested completion list first, then the challenge
     * details. Each step catches and logs its own exceptions, so a failure in one does not stop
     * the other.
     */
    public void bind(final Context context, final String id) {
        bindCompletionHistory(context, id);
        bindDetails(context, id);
    }

    /**
     * Both the footer and the collect button fire onRewardClicked; only the history button fires
     * onHistoryClicked.
     */
    public interface ChallengeListener{
        void onHistoryClicked(Challenge challenge);
        void onRewardClicked(Challenge challenge);
    }
}
