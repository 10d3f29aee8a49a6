/*
 * Shows a centered dialog with one puzzle's preview image, slides it in through SlideDownDialog,
 * and reports every close to a caller-supplied DismissListener. The constructor sizes the window
 * and the preview from device type and orientation, and picks either the vertical or the
 * horizontal footer. bind then stores the items and starts a Glide thumbnail load. While the load
 * runs, a shimmering wait state is shown; a failure swaps in an error panel, and a tap on the
 * thumbnail retries the load. When the base class caps or restores the window width, it calls
 * onWidthModeChanged, which on phones resizes the preview and swaps the footers again.
 */
package app.dialogs;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import app.data.StoreItem;
import app.puzzle.list.ImageEffects;
import app.util.AppUtility;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class PuzzlePurchaseDialog extends SlideDownDialog implements SlideDownDialog.WidthChangeListener{

    //region Fields
    private DismissListener dismissListener;
    private CompositeButton closeButton;
    private ImageView imagePreview;
    private StoreItem sourceItem;
    private StoreItem previewItem;
    private LinearLayout errorHolder;
    private LinearLayout loadingHolder;
    private LinearLayout bodyContainer;
    private LinearLayout verticalFooter;
    private LinearLayout horizontalFooter;
    private RelativeLayout thumbnailHolder;

    private LabelView waitLabel;
    private LabelView progressLabel;
    //endregion

    //region Constructor
    public PuzzlePurchaseDialog(Context context,DismissListener dismissListener){
        // Passes a 250 ms animation base, checkSize on, dimming on, no dismissal on rotation and
        // width limiting on, so a rotation resizes this dialog rather than closing it.
        super(context,R.layout.dialog_single_puzzle_purchase,250,true,true,false,true);
        // Registering before setupViews is fine because the base class raises width callbacks only
        // from show() or a configuration change, and by then every view field below has been
        // filled.
        super.setSizeListener(this);
        this.dismissListener = dismissListener;
        setupViews();
    }
    //endregion

    //region Views
    private void setupViews(){

        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        // The window width comes from a dimension resource, and every branch below derives the
        // preview size from this value, so it must be set first.
        params.width = (int)getContext().getResources().getDimension(R.dimen.single_puzzle_purchase_dialog_width_dp);
        this.getWindow().setAttributes(params);

        //views
        imagePreview = findViewById(R.id.imgPuzzlePreview);
        closeButton = findViewById(R.id.btnClose);
        errorHolder = findViewById(R.id.thumbnailErrorHolder);
        loadingHolder = findViewById(R.id.thumbnailLoadingHolder);
        bodyContainer = findViewById(R.id.pnlDialogBodyContainer);
        verticalFooter = findViewById(R.id.verticalFooterHolder);
        horizontalFooter = findViewById(R.id.horizontalFooterHolder);
        thumbnailHolder = findViewById(R.id.pnlThumbnailHolder);

        waitLabel = findViewById(R.id.txtPleaseWait);
        progressLabel = findViewById(R.id.txtDownloadInProgress);

        // -1 means no size was computed; any result that is not positive leaves the layout's own
        // preview size untouched.
        float imageWidth = -1;

        boolean isTablet = AppUtility.isTablet(getContext());
        boolean isLandscape = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        float imageAspectRatio = getContext().getResources().getDimension(R.dimen.puzzle_images_aspect_ratio);
        float margin = AppUtility.dpToPx(getContext(),16);


        // Tablets always get the vertical footer and an image as wide as the window less one 16dp
        // margin, whatever the orientation.
        if(isTablet){

            horizontalFooter.setVisibility(View.GONE);
            verticalFooter.setVisibility(View.VISIBLE);

            float maxWidth = params.width;
            imageWidth = maxWidth - margin;
        }
        else{
            if(!isLandscape){

                verticalFooter.setVisibility(View.VISIBLE);
                horizontalFooter.setVisibility(View.GONE);

                int[] size = AppUtility.getScreenDimensions(getContext(),true);
                int smallest = Math.min(size[0],size[1]);

                // Example: with a smallest screen side of 1080 px, a 48 px margin and an aspect
                // ratio of 0.75, this gives (1080 - 720) / 0.75 = 480. A window width of 900 caps
                // it at 450, so the image is 450 wide.
                float max = ((float)smallest - (margin * 15)) / imageAspectRatio;
                float maxWidth = params.width * 0.5f;

                imageWidth = Math.min(max,maxWidth);
            }
            else{
                verticalFooter.setVisibility(View.GONE);
                horizontalFooter.setVisibility(View.VISIBLE);
                float maxWidth = params.width;
                imageWidth = maxWidth - margin;
            }
        }

        // This also skips resizing when the screen is too small and the formula goes negative, or
        // when the window width is not a positive pixel count.
        if(imageWidth > 0) {

            ViewGroup.LayoutParams thumbParams = imagePreview.getLayoutParams();
            thumbParams.width = (int) imageWidth;
            // Height follows the aspect-ratio dimension and is truncated to int, for example 450 ×
            // 0.75 gives 337.
            thumbParams.height = (int) (imageWidth * imageAspectRatio);
            imagePreview.setLayoutParams(thumbParams);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is this class's dismiss override, so closing through the button also
                // notifies the DismissListener.
                dismiss();
            }
        });
    }
    //endregion

    //region Thumbnail Helpers
    private void showLoading(){

        // Cancels any pending Glide request on the view, so a late result from an earlier load
        // cannot overwrite the state reset here.
        Glide.with(getContext()).clear(imagePreview);
        imagePreview.setImageBitmap(null);

        errorHolder.setVisibility(View.INVISIBLE);
        loadingHolder.setVisibility(View.VISIBLE);

        // Both labels shimmer until one of the two Glide listener callbacks stops them.
        waitLabel.startShimmer(20,1000,1500, ContextCompat.getColor(getContext(), R.color.colorShimmer));
        progressLabel.startShimmer(20,1000,1500,ContextCompat.getColor(getContext(),R.color.colorShimmer));
    }
    private void loadPreview(final StoreItem item){

        // An exception while building the request is only logged, and the loading panel then stays
        // visible with no error panel to tap.
        try{
            final StoreItem itemRef = item;
            // The request loads with high priority and no disk cache, so every retry fetches
            // again, and it is fit-centered into the preview.
            Glide.with(getContext())
                            .asBitmap()
                            .load(item.getThumbnail(getContext(),true,false))
                            .priority(Priority.HIGH)
                            .listener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                    // Returning true below marks the failure as handled, so Glide
                                    // does not apply its own error result to the view. The error
                                    // panel becoming visible is what arms the retry tap set up in
                                    // bind.
                                    loadingHolder.setVisibility(View.INVISIBLE);
                                    errorHolder.setVisibility(View.VISIBLE);

                                    waitLabel.stopShimmer();
                                    progressLabel.stopShimmer();

                                    return true;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {

                                    // Returning true means Glide does not set the bitmap on the
                                    // target itself. The listener sets it instead, wrapped in a
                                    // frame when revealMystery() is true.
                                    loadingHolder.setVisibility(View.INVISIBLE);
                                    errorHolder.setVisibility(View.INVISIBLE);

                                    waitLabel.stopShimmer();
                                    progressLabel.stopShimmer();

                                    if(itemRef.revealMystery())
                                        imagePreview.setImageBitmap(ImageEffects.createFramedThumbnail(getContext(),(Bitmap)resource));
                                    else
                                        imagePreview.setImageBitmap((Bitmap) resource);

                                    return true;
                                }
                            })
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .fitCenter()
                            .into(imagePreview);
        }
        catch (Exception e){
            AppUtility.logException(e);
        }
    }
    //endregion

    //region Public Methods
    public void bind(StoreItem previewItem, final StoreItem sourceItem){

        // Each bind replaces the stored items and the thumbnail click listener.
        this.sourceItem = sourceItem;
        this.previewItem = previewItem;

        // The tap retries only while the error panel is visible, so taps during loading or after a
        // successful load do nothing.
        thumbnailHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(errorHolder.getVisibility() == View.VISIBLE) {
                    showLoading();
                    loadPreview(sourceItem);
                }
            }
        });

        //reset and load thumbnail
        showLoading();
        // The reset must come first so the previous image and error state are cleared before the
        // new request starts.
        loadPreview(sourceItem);
    }

    @Override
    public void onWidthModeChanged(boolean widthExpanded, int orientation) {
        // Views found as null make this a no-op; tablets also skip it, keeping the sizes from
        // setupViews.
        if(imagePreview != null) {

            if(verticalFooter != null && horizontalFooter != null) {

                if (!AppUtility.isTablet(getContext())) {

                    WindowManager.LayoutParams params = this.getWindow().getAttributes();
                    float imageWidth = -1;

                    float imageAspectRatio = getContext().getResources().getDimension(R.dimen.puzzle_images_aspect_ratio);
                    float margin = AppUtility.dpToPx(getContext(), 16);

                    // applyMaxWidth passes true right after shrinking the window to its cap, which
                    // selects the vertical footer and an image as wide as the window less the
                    // margin. On a restore (false), the horizontal footer and the phone portrait
                    // formula from setupViews are used.
                    if (widthExpanded) {

                        verticalFooter.setVisibility(View.VISIBLE);
                        horizontalFooter.setVisibility(View.GONE);

                        float maxWidth = params.width;
                        imageWidth = maxWidth - margin;
                    } else {

                        verticalFooter.setVisibility(View.GONE);
                        horizontalFooter.setVisibility(View.VISIBLE);

                        int[] size = AppUtility.getScreenDimensions(getContext(), true);
                        int smallest = Math.min(size[0], size[1]);

                        float max = ((float) smallest - (margin * 15)) / imageAspectRatio;
                        float maxWidth = params.width * 0.5f;

                        imageWidth = Math.min(max, maxWidth);
                    }

                    if (imageWidth > 0) {

                        ViewGroup.LayoutParams thumbParams = imagePreview.getLayoutParams();
                        thumbParams.width = (int) imageWidth;
                        thumbParams.height = (int) (imageWidth * imageAspectRatio);
                        imagePreview.setLayoutParams(thumbParams);
                    }
                }
            }
        }
    }
    //endregion

    //region Dialog Methods
    @Override
    public void cancel() {
        // super.dismiss() is SlideDownDialog's animated dismiss, and the listener is told at once,
        // before the exit animation ends.
        super.dismiss();
        if(this.dismissListener != null)
            this.dismissListener.onDismissed();
    }
    @Override
    public void dismiss() {
        // Same order as cancel: the exit animation starts first, then the listener is notified
        // immediately, once per call.
        super.dismiss();
        if(this.dismissListener != null)
            this.dismissListener.onDismissed();
    }
    @Override
    public void show() {
        super.show();
    }
    //endregion

    //region Nested
    public interface DismissListener{
        void onDismissed();
    }
    //endregion
}
