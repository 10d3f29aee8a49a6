/*
 * Shows one completed puzzle as a history row: the constructor finds the child views and sizes the
 * panels, bind fills the labels, wires clicks and starts the thumbnail load, and unbind drops the
 * clicks and cancels the image request on recycle. The thumbnail area switches between a spinner,
 * an error panel, a default image and the loaded preview with its buttons, and a thumbnail tap
 * picks retry, preview or open from which of these is visible. The stats panel takes the buttons'
 * place when shown and fades out when tapped; the action handlers also play a sound effect.
 */
package puzzle.history;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.analytics.SoundManager;
import app.data.CompletedPuzzle;
import app.util.AppUtility;

import com.wang.avi.AVLoadingIndicatorView;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;

import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class HistoryItemViewHolder extends RecyclerView.ViewHolder {
    private Context context;
    private LinearLayout itemHolder;
    private ImageView puzzlePreview;
    private ImageView defaultImage;
    private RelativeLayout thumbnailHolder;
    private LinearLayout thumbnailErrorHolder;
    private LabelView puzzleSizeLabel;
    private ImageView pieceRotationImage;
    private LabelView puzzleSizeAltLabel;
    private ImageView pieceRotationAltImage;
    private LabelView titleLabel;
    private LabelView coinsLabel;
    private LabelView starsLabel;
    private RelativeLayout statsHolder;
    private LabelView durationLabel;
    private RelativeLayout buttonsHolder;
    private LinearLayout statsButton;
    private LinearLayout shareButton;
    private LinearLayout saveButton;
    private LinearLayout pieceCountButton;
    private AVLoadingIndicatorView loadingView;
    private RelativeLayout titleHolder;

    /**
     * The preview, buttons panel and stats panel are all set to the same itemWidth by itemHeight
     * box; sizes are fixed once here, so later size changes only affect holders created
     * afterwards.
     */
    public HistoryItemViewHolder(View itemView, Context context, int itemWidth, int itemHeight) {
        super(itemView);

        this.context = context;

        itemHolder = (LinearLayout) itemView.findViewById(R.id.pnlItemHolder);

        puzzlePreview = (ImageView) itemView.findViewById(R.id.imgPuzzlePreview);
        defaultImage = (ImageView) itemView.findViewById(R.id.imgDefaultImage);
        thumbnailHolder = (RelativeLayout) itemView.findViewById(R.id.pnlThumbnailHolder);
        titleHolder = (RelativeLayout) itemView.findViewById(R.id.pnlTitleHolder);
        thumbnailErrorHolder = (LinearLayout) itemView.findViewById(R.id.thumbnailErrorHolder);
        puzzleSizeLabel = (LabelView) itemView.findViewById(R.id.lblPuzzleSize);
        pieceRotationImage = (ImageView) itemView.findViewById(R.id.imgPieceRotation);
        puzzleSizeAltLabel = (LabelView) itemView.findViewById(R.id.lblPuzzleSizeAlt);
        pieceRotationAltImage = (ImageView) itemView.findViewById(R.id.imgPieceRotationAlt);
        titleLabel = (LabelView) itemView.findViewById(R.id.lblTitle);
        coinsLabel = (LabelView) itemView.findViewById(R.id.lblGameCoins);
        starsLabel = (LabelView) itemView.findViewById(R.id.lblGameStars);
        durationLabel = (LabelView) itemView.findViewById(R.id.lblGameDuration);
        statsHolder = (RelativeLayout) itemView.findViewById(R.id.pnlStatsHolder);
        buttonsHolder = (RelativeLayout) itemView.findViewById(R.id.pnlButtonsHolder);
        statsButton = (LinearLayout) itemView.findViewById(R.id.btnItemStats);
        shareButton = (LinearLayout) itemView.findViewById(R.id.btnItemShare);
        saveButton = (LinearLayout) itemView.findViewById(R.id.btnItemSave);
        pieceCountButton = (LinearLayout) itemView.findViewById(R.id.btnItemPieceCount);
        loadingView = (AVLoadingIndicatorView) itemView.findViewById(R.id.thumbnailLoadingView);

        // Adjust item size

        ViewGroup.LayoutParams layoutParams;

        // Each view's existing LayoutParams object is changed and set back so the new size takes
        // effect.
        layoutParams = puzzlePreview.getLayoutParams();
        layoutParams.width = itemWidth;
        layoutParams.height = itemHeight;
        puzzlePreview.setLayoutParams(layoutParams);

        layoutParams = buttonsHolder.getLayoutParams();
        layoutParams.width = itemWidth;
        layoutParams.height = itemHeight;
        buttonsHolder.setLayoutParams(layoutParams);

        layoutParams = statsHolder.getLayoutParams();
        layoutParams.width = itemWidth;
        layoutParams.height = itemHeight;
        statsHolder.setLayoutParams(layoutParams);

        // Only the width is forced on the title bar; its height stays as laid out.
        layoutParams = titleHolder.getLayoutParams();
        layoutParams.width = itemWidth;
        titleHolder.setLayoutParams(layoutParams);
    }

    /**
     * Called by the adapter on recycle: clearing listeners stops a reused row from firing
     * callbacks with its previous item, and Glide.clear cancels a pending load so a late result
     * cannot land in the reused preview.
     */
    public void unbind() {
        if (thumbnailHolder != null) {
            thumbnailHolder.setOnClickListener(null);
        }

        if (statsHolder != null) {
            statsHolder.setOnClickListener(null);
        }

        if (statsButton != null) {
            statsButton.setOnClickListener(null);
        }

        if (shareButton != null) {
            shareButton.setOnClickListener(null);
        }

        if (saveButton != null) {
            saveButton.setOnClickListener(null);
        }

        if (pieceCountButton != null) {
            pieceCountButton.setOnClickListener(null);
        }

        if (puzzlePreview != null) {
            Glide.with(context).clear(puzzlePreview);
            // A null bitmap empties the view so the next bind does not briefly show the old
            // picture.
            puzzlePreview.setImageBitmap(null);
        }
    }

    /**
     * Reached from a thumbnail tap when neither the error panel nor the default image is visible;
     * exceptions, including ones thrown by the listener, are logged instead of propagating into
     * the click dispatch.
     */
    private void onOpenClick(CompletedPuzzle item, HistoryActionListener listener) {
        try {
            if (thumbnailHolder != null) {
                trackEvent(50, "button_click");

                // Perform action
                if (listener != null) {
                    listener.onOpen(item);
                }
            }
        }
        catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Reached when the default image is visible, which loadThumbnail sets after a forbidden load
     * failure.
     */
    private void onPreviewClick(CompletedPuzzle item, HistoryActionListener listener) {
        try {
            if (thumbnailHolder != null) {
                trackEvent(50, "button_click");

                // Perform action
                if (listener != null) {
                    listener.onPreview(item);
                }
            }
        }
        catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Fades the button in from transparent over 200 ms as tap feedback, then hands the item to the
     * listener.
     */
    private void onShareClick(CompletedPuzzle item, HistoryActionListener listener) {
        try {
            if (shareButton != null) {
                trackEvent(50, "button_click");

                // Animate button click
                Animation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(200);
                shareButton.startAnimation(anim);

                // Perform action
                if (listener != null) {
                    listener.onShare(item);
                }
            }
        }
        catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Same flow as onShareClick, reporting onSave instead.
     */
    private void onSaveClick(CompletedPuzzle item, HistoryActionListener listener) {
        try {
            if (saveButton != null) {
                trackEvent(50, "button_click");

                // Animate button click
                Animation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(200);
                saveButton.startAnimation(anim);

                // Perform action
                if (listener != null) {
                    listener.onSave(item);
                }
            }
        }
        catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * The buttons panel is hidden at once while the stats panel becomes visible and plays the
     * loaded animation; both the stats button and the piece count button lead here.
     */
    private void showStats() {
        try {
            if (statsHolder != null && buttonsHolder != null) {
                trackEvent(50, "button_click");

                // Animate puzzle stats
                buttonsHolder.setVisibility(View.INVISIBLE);

                Animation anim = AnimationUtils.loadAnimation(context, R.anim.game_video_bonus_anim);
                statsHolder.setVisibility(View.VISIBLE);
                statsHolder.startAnimation(anim);
            }
        }
        catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Runs in two steps: the stats panel fades out over 250 ms, and only when that ends are the
     * visibilities swapped and the buttons panel faded in over 150 ms.
     */
    private void hideStats() {
        try {
            if (statsHolder != null && buttonsHolder != null) {
                trackEvent(50, "button_click");

                // Animate puzzle stats
                Animation anim1 = new AlphaAnimation(1.0f, 0.0f);
                anim1.setDuration(250);
                statsHolder.startAnimation(anim1);

                // Set animation listeners
                anim1.setAnimationListener(new Animation.AnimationListener(){

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        buttonsHolder.setVisibility(View.VISIBLE);
                        // GONE rather than INVISIBLE, so the stats panel takes no layout space
                        // until showStats makes it visible again.
                        statsHolder.setVisibility(View.GONE);

                        Animation anim2 = new AlphaAnimation(0.0f, 1.0f);
                        anim2.setDuration(150);
                        buttonsHolder.startAnimation(anim2);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationStart(Animation animation) {}
                });
            }
        }
        catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Converts to milliseconds, then subtracts the whole larger units: 3725 s gives 1 h, 62 - 60 =
     * 2 min and 3725 - 3720 = 5 s, so "01:02:05". Hours do not wrap, so 90000 s gives "25:00:00".
     */
    private String formatDuration(long durationSeconds) {
        long durationMS = durationSeconds * 1000;

        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(durationMS),
                TimeUnit.MILLISECONDS.toMinutes(durationMS) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(durationMS)),
                TimeUnit.MILLISECONDS.toSeconds(durationMS) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationMS)));
    }

    /**
     * The long is taken as epoch milliseconds, since DateFormat.format accepts a Number that way;
     * the pattern gives day, abbreviated month name and 24-hour time in the device locale.
     */
    private String formatDate(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault());

        return sdf.format(timestamp);
    }

    /**
     * Resets the row to its loading state before each attempt (overlays hidden, spinner shown,
     * save and share visible again) so a retry or a rebind does not keep the previous outcome.
     * Remote http or https paths load at normal priority and local ones at high priority; the path
     * actually loaded comes from getBestThumbnailPath for the requested size.
     */
    private void loadThumbnail(String thumbnailPath, int thumbnailWidth, int thumbnailHeight) {
        statsHolder.setVisibility(View.GONE);
        buttonsHolder.setVisibility(View.GONE);
        thumbnailErrorHolder.setVisibility(View.GONE);
        defaultImage.setVisibility(View.GONE);
        saveButton.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.VISIBLE);

        // Show progress bar
        loadingView.smoothToShow();

        // Lowercased only for the scheme test; the unchanged path is what gets resolved and
        // loaded.
        String fullURL = thumbnailPath.toLowerCase();

        Priority priority;

        // indexOf finds the scheme anywhere in the string, not only at its start.
        if (fullURL.indexOf("http://") > -1 || fullURL.indexOf("https://") > -1) {
            priority = Priority.NORMAL;
        }
        else {
            priority = Priority.HIGH;
        }

        String previewPath = AppUtility.getBestThumbnailPath(context, thumbnailPath, thumbnailWidth, thumbnailHeight);

        Glide.with(context)
            .asBitmap()
            .load(previewPath)
            .priority(priority)
            .listener(new com.bumptech.glide.request.RequestListener<Bitmap>() {

                // Looks for 403 or forbidden in the exception message with a space on one side, so
                // "status 403" matches but a number such as 14030 does not.
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    boolean isForbidden = false;

                    // Check if resource forbidden (403)
                    if (e != null && e.getMessage() != null) {
                        String messageText = e.getMessage();

                        if (messageText != null) {
                            messageText = messageText.toLowerCase();

                            isForbidden = messageText.contains(" 403") ||
                                    messageText.contains("403 ") ||
                                    messageText.contains(" forbidden") ||
                                    messageText.contains("forbidden ");
                        }
                    }

                    // A forbidden image gets the default picture and the buttons panel without
                    // save and share, so a thumbnail tap then previews; any other failure shows
                    // the error panel, so a tap retries.
                    loadingView.hide();

                    if (isForbidden) {
                        defaultImage.setVisibility(View.VISIBLE);
                        buttonsHolder.setVisibility(View.VISIBLE);
                        saveButton.setVisibility(View.GONE);
                        shareButton.setVisibility(View.GONE);
                    }
                    else {
                        thumbnailErrorHolder.setVisibility(View.VISIBLE);
                    }

                    // Returning true marks the failure as handled, so Glide does not call the
                    // target's own failure callback.
                    return true;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    loadingView.hide();
                    thumbnailErrorHolder.setVisibility(View.GONE);
                    defaultImage.setVisibility(View.GONE);
                    buttonsHolder.setVisibility(View.VISIBLE);
                    saveButton.setVisibility(View.VISIBLE);
                    shareButton.setVisibility(View.VISIBLE);

                    // Returning false lets Glide still deliver the bitmap into puzzlePreview; only
                    // the surrounding panels are switched here.
                    return false;
                }
            })
            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
            .fitCenter()
            .into(puzzlePreview);
    }

    /**
     * A null item leaves the row untouched. thumbnailWidth and thumbnailHeight only choose and
     * load the thumbnail, they do not resize views; the click handlers capture item, listener and
     * these sizes until unbind clears them.
     */
    public void bind(CompletedPuzzle item, int thumbnailWidth, int thumbnailHeight, HistoryActionListener listener){
        if (item != null) {
            try {
                // Update puzzle stats data
                puzzleSizeLabel.setText(String.valueOf(item.getPieceCount()));
                // The alternate size label copies the text just set so both labels match.
                puzzleSizeAltLabel.setText(puzzleSizeLabel.getText());
                titleLabel.setText(formatDate(item.getCompletedDateTime()));
                coinsLabel.setText(String.valueOf(item.getCoins()));
                starsLabel.setText(String.valueOf(item.getStars()));
                durationLabel.setText(formatDuration(item.getDuration()));

                // Both rotation icons get the same drawable so the main and alternate displays
                // agree.
                if (item.isRotating()) {
                    pieceRotationImage.setBackgroundResource(R.drawable.ic_rotating_piece_alt_white_48dp);
                    pieceRotationAltImage.setBackgroundResource(R.drawable.ic_rotating_piece_alt_white_48dp);
                }
                else {
                    pieceRotationImage.setBackgroundResource(R.drawable.ic_none_rotating_piece_alt_white_48dp);
                    pieceRotationAltImage.setBackgroundResource(R.drawable.ic_none_rotating_piece_alt_white_48dp);
                }

                // Add event listeners
                String thumbnailPath = item.getThumbnail(context);

                // The tap follows the current thumbnail state: error panel visible means retry the
                // load, default image visible means preview, and a loaded or still loading
                // thumbnail opens the puzzle.
                thumbnailHolder.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        if (thumbnailErrorHolder.getVisibility() == View.VISIBLE) {
                            // Retry to load thumbnail
                            loadThumbnail(thumbnailPath, thumbnailWidth, thumbnailHeight);
                        }
                        else if (defaultImage.getVisibility() == View.VISIBLE) {
                            onPreviewClick(item, listener);
                        }
                        else {
                            // Open completed puzzle game
                            onOpenClick(item, listener);
                        }
                    }
                });

                // Tapping the stats panel closes it; the stats button and the piece count button
                // both open it.
                statsHolder.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        hideStats();
                    }
                });

                statsButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        showStats();
                    }
                });

                shareButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        onShareClick(item, listener);
                    }
                });

                saveButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        onSaveClick(item, listener);
                    }
                });

                pieceCountButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        showStats();
                    }
                });

                // Load thumbnail image
                loadThumbnail(thumbnailPath, thumbnailWidth, thumbnailHeight);
            } catch (Exception ex) {
                // Any failure while binding is logged and can leave the row only partly filled.
                AppUtility.logException(ex);
            }
        }
    }

    /**
     * Plays the sound effect keyed by eventCode with value; every caller here passes
     * "button_click" and 50, and nothing plays without a context.
     */
    private void trackEvent(long value, String eventCode) {
        if (context != null) {
            SoundManager.getInstance(context).playEffect(eventCode, value);
        }
    }
}
