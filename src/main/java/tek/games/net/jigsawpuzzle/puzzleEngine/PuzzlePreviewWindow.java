/*
 * A floating preview of the puzzle picture that can be minimized, restored by a tap, and closed.
 * Callers set the close listener and content offset with setContentBounds, load a bitmap with
 * setPreviewImage, and may later call resizePreview when the scale changes. setZoomBoundingBox
 * maps a rectangle into preview pixels using the ratio stored by those calls, and dispatchDraw
 * outlines it over the picture while the preview is expanded. Expanded or minimized state is read
 * from the visibility of maximizeHolder: the minimize button shows it, while show() hides it and
 * fades the whole window in.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.analytics.SoundManager;
import app.util.AppUtility;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.DraggableLinearLayout;

public class PuzzlePreviewWindow extends DraggableLinearLayout {

    /**
     * Called when the close button is pressed; only set through setContentBounds.
     */
    public interface PreviewCloseListener {
        void onClose();
    }

    private ImageView previewImage;
    private CompositeButton closeButton;
    private CompositeButton minimizeButton;

    /**
     * Dashed stroke used by dispatchDraw to outline the zoom box.
     */
    private Paint borderPaint;

    /**
     * Visible only while minimized; dispatchDraw and onTouchEvent both read this visibility to
     * tell the two states apart.
     */
    private LinearLayout maximizeHolder;
    /**
     * Offset subtracted from incoming zoom rectangles in setZoomBoundingBox; stays null until
     * setContentBounds, which blocks that method.
     */
    private Rect contentBounds;
    /**
     * True only after a successful setPreviewImage, and false again after hide(); clearImage does
     * not change it.
     */
    private boolean hasImage;
    /**
     * Zoomed area in preview pixels; an empty rect means no outline is drawn.
     */
    private Rect zoomBox;

    /**
     * Ratio originalScale / currentScale; dividing source coordinates by it converts them into
     * preview pixels.
     */
    private float imageScale;
    /**
     * Stay 0 until setPreviewImage stores them, so resizePreview does nothing before the first
     * image.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;

    private PreviewCloseListener closeListener;

    public PuzzlePreviewWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }
    private void initViews() {

        inflate(getContext(), R.layout.puzzle_preview_window, this);

        borderPaint = new Paint();
        // Stroke width of 2 dp, converted to pixels for this screen.
        borderPaint.setStrokeWidth(AppUtility.dpToPx(getContext(), 2));
        borderPaint.setColor(Color.argb(255, 255, 215, 0));

        // Dash pattern of 1 px drawn then 2 px skipped, starting at phase 0.
        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{1, 2}, 0);
        borderPaint.setPathEffect(dashPathEffect);
        // With anti-aliasing off, the thin dashes are drawn without blended edges.
        borderPaint.setAntiAlias(false);
        borderPaint.setStyle(Paint.Style.STROKE);

        hasImage = false;
        zoomBox = new Rect();

        this.previewImage = findViewById(R.id.imgPreviewHolder);
        this.closeButton = findViewById(R.id.btnPreviewClose);
        this.minimizeButton = findViewById(R.id.btnPreviewMinimize);
        this.maximizeHolder = findViewById(R.id.pnlPreviewMaximize);

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener the tap plays no sound and does nothing.
                if (closeListener != null) {
                    trackEvent(50,"button_click");
                    closeListener.onClose();
                }
            }
        });
        minimizeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                trackEvent(50,"button_click");
                // Collapses to the minimized state; only maximizeHolder stays visible, and
                // onTouchEvent then treats a tap as a request to restore.
                previewImage.setVisibility(GONE);
                closeButton.setVisibility(GONE);
                minimizeButton.setVisibility(GONE);
                maximizeHolder.setVisibility(VISIBLE);
            }
        });

    }

    /**
     * Passes the effect name and duration straight to SoundManager.playEffect; every button here
     * uses 50 and "button_click".
     */
    private void trackEvent(long effectDuration, String effectName) {
        SoundManager.getInstance(this.getContext()).playEffect(effectName, effectDuration);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the outline lands on top of the picture.
        super.dispatchDraw(canvas);

        try {
            // Outline the zoomed area while the preview is expanded, kept inside the visible bounds
            if (maximizeHolder.getVisibility() == View.GONE) {
                // Skips the outline when the box exactly matches the image size, so a box covering
                // the whole picture is not framed.
                if (
                        (zoomBox.width() != previewImage.getWidth())
                                ||
                                (zoomBox.height() != previewImage.getHeight())) {
                    if ((zoomBox.width() > 0) && (zoomBox.height() > 0)) {
                        Rect clipBounds = canvas.getClipBounds();
                        // Clamping writes back into zoomBox itself, so the stored box stays
                        // trimmed to the canvas for later draws.
                        if (zoomBox.left < 0) {
                            zoomBox.left = 0;
                        }
                        if (zoomBox.top < 0) {
                            zoomBox.top = 0;
                        }
                        if (zoomBox.right > clipBounds.right) {
                            zoomBox.right = clipBounds.right;
                        }
                        if (zoomBox.bottom > clipBounds.bottom) {
                            zoomBox.bottom = clipBounds.bottom;
                        }
                        canvas.drawRect(zoomBox, borderPaint);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }
    public void clearImage() {
        if (previewImage != null) {
            previewImage.setImageDrawable(null);
        }
    }

    public boolean isImageLoaded() {
        return hasImage;
    }

    public void hide() {
        hasImage = false;
        setVisibility(GONE);
        if (previewImage != null) {
            previewImage.setImageBitmap(null);
        }
    }

    /**
     * Stores both values in one call; the bounds feed setZoomBoundingBox and the listener feeds
     * the close button.
     */
    public void setContentBounds(Rect contentBounds, final PreviewCloseListener closeListener) {
        this.contentBounds = contentBounds;
        this.closeListener = closeListener;
    }
    public void setPreviewImage(Bitmap bmp, float originalScale, float currentScale, int imageWidth, int imageHeight) {
        // Any null bitmap or non-positive scale leaves the current image, size and ratio
        // unchanged.
        if ((currentScale > 0) && (bmp != null) && (originalScale > 0)) {
            try {
                this.imageWidth = imageWidth;
                this.imageHeight = imageHeight;
                // Example: a 1000×800 image at currentScale 0.2 gives a 200×160 view; with
                // originalScale 0.8, imageScale becomes 4.
                int previewImageWidth = Math.round(imageWidth * currentScale);
                int previewImageHeight = Math.round(this.imageHeight * currentScale);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(previewImageWidth, previewImageHeight);
                previewImage.setLayoutParams(layoutParams);
                previewImage.setImageBitmap(bmp);
                hasImage = true;
                imageScale = originalScale / currentScale;
            }
            catch(Exception ex)
            {
                AppUtility.logException(ex);
            }
        }
    }
    /**
     * Reuses the dimensions stored by setPreviewImage to resize the view without reloading the
     * bitmap.
     */
    public void resizePreview(float originalScale, float newScale) {
        if (newScale > 0) {
            try {
                if ((imageWidth > 0) && (imageHeight > 0) && (originalScale > 0)) {
                    int previewImageWidth = Math.round(this.imageWidth * newScale);
                    int previewImageHeight = Math.round(this.imageHeight * newScale);
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(previewImageWidth, previewImageHeight);
                    previewImage.setLayoutParams(layoutParams);
                    imageScale = originalScale / newScale;
                    // Resets to an empty box, so no outline shows until the next
                    // setZoomBoundingBox call supplies one in the new scale.
                    zoomBox = new Rect();
                    this.invalidate();
                }
            } catch (Exception ex) {
                AppUtility.logException(ex);
            }
        }
    }

    /**
     * Restores the expanded state and fades the window in from fully transparent to opaque over
     * 500 ms.
     */
    public void show() {
        previewImage.setVisibility(VISIBLE);
        closeButton.setVisibility(VISIBLE);
        minimizeButton.setVisibility(VISIBLE);
        maximizeHolder.setVisibility(GONE);
        setVisibility(VISIBLE);
        setAlpha(0.0f);
        animate().alpha(1.0f).setDuration(500);
    }

    /**
     * 0 from a down until the first up; it is reset on every down.
     */
    int touchPhase = 0;
    float downX = 0;
    float downY = 0;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Taps are only intercepted while minimized; in the expanded state every event goes
        // straight to the superclass.
        if (maximizeHolder.getVisibility() == View.VISIBLE) {
            int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    touchPhase = 0;
                    break;
                case MotionEvent.ACTION_UP:
                    // A tap without noticeable movement restores the minimized preview
                    if (touchPhase == 0) {
                        float deltaX = event.getRawX() - downX;
                        float deltaY = event.getRawY() - downY;
                        // Movement is measured in raw screen pixels on the larger axis; down at
                        // (100,100) and up at (106,97) gives 6, which counts as a tap.
                        float maxDelta = Math.max(Math.abs(deltaX), Math.abs(deltaY));
                        if (maxDelta < 10) {
                            trackEvent(50,"button_click");
                            show();
                            // A tap is consumed here and not passed on to the superclass handler.
                            return false;
                        }
                    }
                    downX = event.getRawX();
                    downY = event.getRawY();
                    touchPhase = 1;
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Maps a rectangle from the content's coordinates into preview pixels and stores it for
     * dispatchDraw.
     */
    public void setZoomBoundingBox(Rect scaledRect)
    {
        if ((scaledRect != null) && (previewImage != null) && (contentBounds != null) && (previewImage.getWidth() > 0) && (previewImage.getHeight() > 0)) {
            if ((scaledRect.width() > 0) && (scaledRect.height() > 0)) {
                // These hold the left and top of contentBounds, the offset removed from
                // scaledRect.
                int containerWidth = contentBounds.left;
                int containerHeight = contentBounds.top;
                float left = scaledRect.left - containerWidth;
                float top = scaledRect.top - containerHeight;
                // Right and bottom come from the offset left and top before clamping, so clamping
                // moves only the left and top edges.
                float right = scaledRect.width() + left;
                float bottom = scaledRect.height() + top;
                if (left < 0) {
                    left = 0;
                }
                if (top < 0) {
                    top = 0;
                }

                // Example: scaledRect (300,200)-(700,500) with a content offset of (100,50) and
                // imageScale 4 gives (50,38)-(150,113), since 150/4 and 450/4 round up.
                zoomBox.set(Math.round(left / imageScale), Math.round(top / imageScale),
                        Math.round(right / imageScale), Math.round(bottom / imageScale));
                this.invalidate();
            }
        }
    }
}
