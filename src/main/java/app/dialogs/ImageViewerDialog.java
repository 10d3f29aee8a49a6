/*
 * Shows a store item's thumbnail in a centered dialog sized from dimension resources, loading it
 * with Glide and switching between loading, error and image states. Loading starts only in
 * setPuzzleItem. It shows the loading state, then starts a request whose listener hides the
 * loading views and either shows the error views or sets the bitmap itself. While the error views
 * are visible, a tap on the thumbnail area retries. Width-mode changes from the base dialog
 * recompute the height from the dimension ratio, and each cancel or dismiss reports onDismissed.
 */
package app.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.google.firebase.perf.metrics.Trace;

import app.data.StoreItem;
import app.puzzle.list.ImageEffects;
import app.util.AppUtility;
import com.bumptech.glide.request.RequestListener;
import com.google.firebase.perf.FirebasePerformance;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class ImageViewerDialog extends SlideDownDialog implements SlideDownDialog.WidthChangeListener
{
    private ImageViewerListener listener;
    private StoreItem puzzleItem;
    private ImageView previewImage;
    private CompositeButton closeButton;

    private LinearLayout errorHolder;
    private LabelView pleaseWaitLabel;
    private LabelView progressLabel;
    private LinearLayout loadingHolder;
    private RelativeLayout thumbnailHolder;

    public interface ImageViewerListener
    {
        void onDismissed();
    }

    public ImageViewerDialog(Context context, ImageViewerListener listener)
    {
        super(context, R.layout.dialog_image_viewer, 250, true, true, false, true);
        // Registering here makes the base dialog call onWidthModeChanged.
        super.setSizeListener(this);
        this.listener = listener;
        bindViews();
    }

    private void bindViews()
    {
        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        wmlp.gravity = Gravity.CENTER;
        // getDimension returns pixels as a float, and the cast truncates them.
        wmlp.width = (int)getContext().getResources().getDimension(R.dimen.image_viewer_dialog_width_dp);
        wmlp.height = (int)getContext().getResources().getDimension(R.dimen.image_viewer_dialog_height_dp);
        getWindow().setAttributes(wmlp);

        previewImage = (ImageView)findViewById(R.id.imgPuzzlePreview);
        closeButton = (CompositeButton)findViewById(R.id.btnClose);
        errorHolder = (LinearLayout)findViewById(R.id.thumbnailErrorHolder);
        loadingHolder = (LinearLayout)findViewById(R.id.thumbnailLoadingHolder);
        thumbnailHolder = (RelativeLayout)findViewById(R.id.pnlThumbnailHolder);
        pleaseWaitLabel = (LabelView)findViewById(R.id.txtPleaseWait);
        progressLabel = (LabelView)findViewById(R.id.txtDownloadInProgress);

        // The close button goes through dismiss, so it also notifies the listener.
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void showLoading()
    {
        // Clearing cancels any request still bound to the view, so an older load cannot replace
        // the new image.
        Glide.with(getContext()).clear(previewImage);
        previewImage.setImageBitmap(null);
        errorHolder.setVisibility(View.INVISIBLE);
        loadingHolder.setVisibility(View.VISIBLE);
        pleaseWaitLabel.startShimmer(20, 1000, 1500, ContextCompat.getColor(getContext(), R.color.colorShimmer));
        progressLabel.startShimmer(20, 1000, 1500, ContextCompat.getColor(getContext(), R.color.colorShimmer));
    }

    private void loadPreview(StoreItem item)
    {
        try
        {
            // The same dimensions that size the window bound the thumbnail chosen below.
            int maxWidth = (int)getContext().getResources().getDimension(R.dimen.image_viewer_dialog_width_dp);
            int maxHeight = (int)getContext().getResources().getDimension(R.dimen.image_viewer_dialog_height_dp);
            String imagePath = item.getThumbnail(getContext(), true, false);
            imagePath = AppUtility.getBestThumbnailPath(getContext(), imagePath, maxWidth, maxHeight);
            Glide.with(getContext())
                    .asBitmap()
                    .load(imagePath)
                    .priority(Priority.HIGH)
                    .listener(
                            new RequestListener<Bitmap>()
                            {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                    // Returning true tells Glide the failure is handled, so it
                                    // sets no error drawable on the target.
                                    return handleFailure(e, (String) model, target, isFirstResource);
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                    // The model is cast to String because a path string was
                                    // loaded.
                                    return handleSuccess((Bitmap) resource, (String) model, target, dataSource == DataSource.MEMORY_CACHE, isFirstResource);
                                }

                                public boolean handleFailure(Exception e, String model, Target target, boolean isFirstResource)
                                {
                                    loadingHolder.setVisibility(View.INVISIBLE);
                                    errorHolder.setVisibility(View.VISIBLE);
                                    pleaseWaitLabel.stopShimmer();
                                    progressLabel.stopShimmer();
                                    return true;
                                }

                                public boolean handleSuccess(Bitmap resource, String model, Target target, boolean isFromMemoryCache, boolean isFirstResource)
                                {
                                    loadingHolder.setVisibility(View.INVISIBLE);
                                    errorHolder.setVisibility(View.INVISIBLE);
                                    pleaseWaitLabel.stopShimmer();
                                    progressLabel.stopShimmer();
                                    // When revealMystery is true, the bitmap is wrapped by
                                    // ImageEffects.createFramedThumbnail before display.
                                    if(item.revealMystery())
                                    {
                                        previewImage.setImageBitmap(ImageEffects.createFramedThumbnail(getContext(), resource));
                                    }
                                    else
                                    {
                                        previewImage.setImageBitmap(resource);
                                    }
                                    // Returning true stops Glide from putting the resource on the
                                    // target itself, so the bitmap chosen above is the one that
                                    // stays.
                                    return true;
                                }
                            }
                    ).diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate().into(previewImage);
        }
        catch (Exception ex)
        {
            // A failure while building the request is logged and leaves the loading views showing.
            AppUtility.logException(ex);
        }
    }

    public void setPuzzleItem(final StoreItem item)
    {
        // The trace covers only setup and starting the load; Glide finishes loading
        // asynchronously, after stop.
        Trace thumbnailUI = FirebasePerformance.startTrace("PuzzleConfigDialog->setPuzzleItem");
        puzzleItem = item;
        // Acts only while the error views are showing, so taps during loading or after success do
        // nothing.
        thumbnailHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(errorHolder.getVisibility() == View.VISIBLE)
                {
                    showLoading();
                    loadPreview(item);
                }
            }
        });
        showLoading();
        loadPreview(item);
        thumbnailUI.stop();
    }

    @Override
    public void onWidthModeChanged(boolean useClose, int currentClosePosition)
    {
        // Skips the resize if this runs before bindViews has looked up the views.
        if(previewImage != null)
        {
            WindowManager.LayoutParams wmlp = getWindow().getAttributes();
            // Height is the width times the height/width dimension ratio; for example, a width
            // dimension of 300, a height dimension of 400 and a new width of 600 give a height of
            // 800.
            wmlp.height = (int)(wmlp.width * (getContext().getResources().getDimension(R.dimen.image_viewer_dialog_height_dp)/
                getContext().getResources().getDimension(R.dimen.image_viewer_dialog_width_dp)));
            getWindow().setAttributes(wmlp);
        }
    }

    @Override
    public void cancel()
    {
        super.dismiss();
        // Cancel and dismiss both close through super.dismiss and then notify the listener, so
        // each call reports once.
        if(listener != null) listener.onDismissed();
    }

    @Override
    public void dismiss()
    {
        super.dismiss();
        if(listener != null) listener.onDismissed();
    }

    @Override
    public void show() {
        super.show();
    }
}
