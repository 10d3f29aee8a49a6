/*
 * Draws one past puzzle completion: piece count, rotation, completion time, coins, stars and play
 * duration as text, plus a thumbnail loaded asynchronously with Glide. While loading, a spinner is
 * shown; on failure an error panel appears, and tapping the thumbnail area retries. The adapter
 * calls bind for each position and releaseThumbnail when the row is recycled. Recycling cancels
 * the Glide request and drops the bitmap, so a reused row does not show a stale image.
 */
package app.challenges;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.wang.avi.AVLoadingIndicatorView;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.data.CompletedPuzzle;
import app.util.AppUtility;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class CompletionHistoryViewHolder extends RecyclerView.ViewHolder {
    private LinearLayout itemHolder;
    private LabelView completionDateLabel;
    private LabelView sizeLabel;
    private LabelView rotationLabel;
    private LabelView durationLabel;
    private LabelView coinsLabel;
    private LabelView starsLabel;
    private ImageView previewImage;
    private RelativeLayout thumbnailHolder;
    private RelativeLayout rewardHolder;
    private LinearLayout coinRewardHolder;
    private LinearLayout starRewardHolder;
    private LinearLayout thumbnailErrorHolder;
    private AVLoadingIndicatorView loadingView;

    /**
     * Used for string and dimension lookups and as the Glide request scope.
     */
    private Context context;

    public CompletionHistoryViewHolder(View view, Context context) {
        super(view);
        this.context = context;
        this.itemHolder = (LinearLayout)view.findViewById(R.id.pnlItemHolder);
        this.previewImage = (ImageView)view.findViewById(R.id.imgPuzzlePreview);
        this.thumbnailHolder = (RelativeLayout) view.findViewById(R.id.pnlThumbnailHolder);
        this.thumbnailErrorHolder = (LinearLayout) view.findViewById(R.id.thumbnailErrorHolder);
        this.sizeLabel = (LabelView)view.findViewById(R.id.lblPuzzleSize);
        this.rotationLabel = (LabelView)view.findViewById(R.id.lblPuzzleRotation);
        this.completionDateLabel = (LabelView)view.findViewById(R.id.lblPuzzleCompletionDate);
        this.rewardHolder = (RelativeLayout)view.findViewById(R.id.pnlRewardHolder);
        this.coinRewardHolder = (LinearLayout)view.findViewById(R.id.pnlCoinRewardHolder);
        this.coinsLabel = (LabelView)view.findViewById(R.id.lblGameCoins);
        this.starRewardHolder = (LinearLayout)view.findViewById(R.id.pnlStarRewardHolder);
        this.starsLabel = (LabelView)view.findViewById(R.id.lblGameStars);
        this.durationLabel = (LabelView)view.findViewById(R.id.lblGameDuration);
        loadingView = (AVLoadingIndicatorView) view.findViewById(R.id.thumbnailLoadingView);
    }

    // value is in seconds
    private String formatDuration(long value){
        long millis = value * 1000;
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }

    private String formatDate(long value){
        // value is epoch milliseconds; DateFormat.format accepts a Number and treats it as a time
        // in milliseconds. A new formatter is built per call, with month names from the device
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault());
        return sdf.format(value);
    }

    private String getString2(int resId){
        return context.getResources().getString(resId);
    }

    /**
     * Resets the view to its loading state before every request, including retries, so an earlier
     * error panel is hidden while the new attempt runs.
     */
    private void loadThumbnail(String url){
        thumbnailErrorHolder.setVisibility(View.GONE);
        loadingView.smoothToShow();
        // getDimension returns pixels for the device density, and the cast drops any fraction.
        // These sizes go with the url to AppUtility.getBestThumbnailPath, whose result is what
        // Glide loads.
        int width = (int) context.getResources().getDimension(R.dimen.puzzle_history_item_image_width_dp);
        int height = (int) context.getResources().getDimension(R.dimen.puzzle_history_item_image_height_dp);
        // Local images load with higher priority than remote ones
        com.bumptech.glide.Priority loadPriority = com.bumptech.glide.Priority.HIGH;
        // Checks case-insensitively whether the url contains an http or https scheme anywhere;
        // only those drop to normal priority.
        if ((url.toLowerCase().indexOf("http://") > -1) || (url.toLowerCase().indexOf("https://") > -1)) {
            loadPriority = com.bumptech.glide.Priority.NORMAL;
        }
        // DiskCacheStrategy.ALL caches both the original data and the fitted result, so later
        // loads of the same thumbnail can reuse either.
        com.bumptech.glide.Glide.with(context)
                .asBitmap()
                .load(AppUtility.getBestThumbnailPath(context, url, width, height))
                .priority(loadPriority)
                .listener(new com.bumptech.glide.request.RequestListener<Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, com.bumptech.glide.request.target.Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide go on to set the bitmap into previewImage.
                        loadingView.hide();
                        thumbnailErrorHolder.setVisibility(View.GONE);
                        return false;
                    }
                    @Override
                    public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFirstResource) {
                        loadingView.hide();
                        thumbnailErrorHolder.setVisibility(View.VISIBLE);
                        // Returning true marks the failure as handled, so Glide does not pass it
                        // on to the target; the error panel is the only failure display.
                        return true;
                    }
                }).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).fitCenter().into(previewImage);
    }

    /**
     * Detaches the retry listener, cancels any pending Glide request for the image view and clears
     * the bitmap; each step is skipped if its view is null.
     */
    public void releaseThumbnail(){
        if (thumbnailHolder != null){
            thumbnailHolder.setOnClickListener(null);
        }
        if (previewImage != null) {
            com.bumptech.glide.Glide.with(context).clear(previewImage);
            previewImage.setImageBitmap(null);
        }
    }

    /**
     * A null completion leaves the row unchanged. An exception while filling the row is logged,
     * and fields after the failing step are not updated.
     */
    public void bind(CompletedPuzzle completion) {
        if (completion != null) {
            try {
                // The size template has an XX token replaced by the piece count.
                sizeLabel.setText(getString2(R.string.puzzle_size_value).replace("XX", String.valueOf(completion.getPieceCount())));
                rotationLabel.setText(completion.isRotating() ? getString2(R.string.yes) : getString2(R.string.no));
                completionDateLabel.setText(formatDate(completion.getCompletedDateTime()));
                coinsLabel.setText(String.valueOf(completion.getCoins()));
                starsLabel.setText(String.valueOf(completion.getStars()));
                durationLabel.setText(formatDuration(completion.getDuration()));
                // Read once and captured by the retry listener, so a retry loads the same url as
                // the first attempt.
                String thumbnailUrl = completion.getThumbnail(this.context);
                // Tapping the thumbnail retries a failed load
                thumbnailHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (thumbnailErrorHolder.getVisibility() == View.VISIBLE) {
                            loadThumbnail(thumbnailUrl);
                        }
                    }
                });
                loadThumbnail(thumbnailUrl);
            } catch (Exception e) {
                AppUtility.logException(e);
            }
        }
    }
}
