package tek.games.net.jigsawpuzzle.ui.components.imageCropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.util.AppUtility;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

/**
 * Photo cropper: a fixed crop frame with the puzzle's aspect ratio (the layout size) sits in the
 * middle of the view, and the user moves and pinches the photo under it. The photo always covers
 * the frame. Rotations, flips and the final crop run on the CropperImage in a later turn of the
 * UI thread and report back through a ValueCallback.
 */
public class CropperImageView extends View {

    /** Share of the view kept free around the frame on each side. */
    private static final float FRAME_MARGIN = 0.05f;
    /**
     * zoomIn and zoomOut multiply or divide the scale by this, around the frame centre.
     */
    private static final float ZOOM_STEP = 1.25f;
    /**
     * Relative to the cover scale: with a minScale of 0.5 the photo can grow to a display scale of
     * 2.
     */
    private static final float MAX_ZOOM = 4f;

    private CropperImage image;
    private int layoutWidth;
    private int layoutHeight;

    /** Crop frame in view pixels. */
    private final RectF frame = new RectF();
    /** Image position and display scale: the image is drawn at (imageX, imageY) at scaledSize * displayScale. */
    private float imageX;
    private float imageY;
    private float displayScale = 1f;

    private final FocusGridDrawable grid = new FocusGridDrawable();
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ScaleGestureDetector scaleDetector;
    private float lastX, lastY;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    public CropperImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadePaint.setColor(Color.argb(160, 0, 0, 0));
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(AppUtility.dpToPx(context, 2));
        // Together with verifyDrawable, this lets the grid invalidate this view when it changes.
        grid.setCallback(this);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomAround(displayScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    // ------------------------------------------------------------------ image

    /**
     * The puzzle size the photo is cropped for; the frame takes its aspect ratio.
     */
    public void setLayoutSize(int width, int height) {
        layoutWidth = width;
        layoutHeight = height;
        refreshLayout();
    }

    public void setImageUri(Uri uri) {
        releaseImage();
        // The image is built for the layout size known at this moment, so setLayoutSize should
        // come first.
        image = new CropperImage(getContext(), uri, layoutWidth, layoutHeight);
        refreshLayout();
    }

    public void releaseImage() {
        if (image != null) {
            image.recycle();
            image = null;
        }
        invalidate();
    }

    private boolean hasImage() {
        return image != null && !image.isInvalid();
    }

    /**
     * Recomputes the frame for the current view size and fits the photo into it again.
     */
    public void refreshLayout() {
        computeFrame();
        fitImage();
        invalidate();
    }

    private void computeFrame() {
        // Before the first layout, or without a layout size, the frame stays empty; gestures,
        // drawing and saving all check for that.
        if (getWidth() == 0 || getHeight() == 0 || layoutWidth <= 0 || layoutHeight <= 0) {
            frame.setEmpty();
            return;
        }
        // Example: a 1000x800 view leaves 900x720; a 4:3 layout gives 900x675 (it fits), placed at
        // left 50, top 62.5.
        float availableWidth = getWidth() * (1 - 2 * FRAME_MARGIN);
        float availableHeight = getHeight() * (1 - 2 * FRAME_MARGIN);
        float ratio = (float) layoutWidth / layoutHeight;
        float width = availableWidth;
        float height = width / ratio;
        if (height > availableHeight) {
            height = availableHeight;
            width = height * ratio;
        }
        float left = (getWidth() - width) / 2f;
        float top = (getHeight() - height) / 2f;
        frame.set(left, top, left + width, top + height);
        grid.setBounds(Math.round(frame.left), Math.round(frame.top), Math.round(frame.right), Math.round(frame.bottom));
    }

    /**
     * The larger ratio makes both sides cover the frame. A 900x675 frame and a 1200x800 image give
     * max(0.75, 0.84375) = 0.84375, so the photo is drawn 1012.5x675.
     */
    private float minScale() {
        return Math.max(frame.width() / image.getScaledWidth(), frame.height() / image.getScaledHeight());
    }

    /**
     * Smallest scale that covers the frame, centred on it.
     */
    private void fitImage() {
        if (!hasImage() || frame.isEmpty()) {
            return;
        }
        displayScale = minScale();
        imageX = frame.centerX() - image.getScaledWidth() * displayScale / 2f;
        imageY = frame.centerY() - image.getScaledHeight() * displayScale / 2f;
    }

    /**
     * Keeps the scale in range and the photo over the whole frame.
     */
    private void clampImage() {
        // Because the scale never drops below minScale, the photo is at least as large as the
        // frame, and these bounds keep its left edge at or before frame.left and its right edge at
        // or after frame.right.
        float min = minScale();
        displayScale = Math.max(min, Math.min(displayScale, min * MAX_ZOOM));
        float width = image.getScaledWidth() * displayScale;
        float height = image.getScaledHeight() * displayScale;
        imageX = Math.min(frame.left, Math.max(imageX, frame.right - width));
        imageY = Math.min(frame.top, Math.max(imageY, frame.bottom - height));
    }

    private void moveImage(float dx, float dy) {
        if (!hasImage() || frame.isEmpty()) {
            return;
        }
        imageX += dx;
        imageY += dy;
        clampImage();
        grid.setBounds(grid.getBounds());
        invalidate();
    }

    private void zoomAround(float newScale, float focusX, float focusY) {
        if (!hasImage() || frame.isEmpty()) {
            return;
        }
        float previous = displayScale;
        displayScale = newScale;
        // The scale is clamped first so the factor below uses the scale actually applied; the
        // second clamp pulls the photo back over the frame after the shift.
        clampImage();
        // The photo point under the focus stays under it.
        float factor = displayScale / previous;
        imageX = focusX - (focusX - imageX) * factor;
        imageY = focusY - (focusY - imageY) * factor;
        clampImage();
        grid.setBounds(grid.getBounds());
        invalidate();
    }

    public void zoomIn() {
        zoomAround(displayScale * ZOOM_STEP, frame.centerX(), frame.centerY());
    }

    public void zoomOut() {
        zoomAround(displayScale / ZOOM_STEP, frame.centerX(), frame.centerY());
    }

    /**
     * The part of the photo inside the frame, in the image's display (scaled) units.
     */
    private Rect cropRect() {
        // View pixels become the image's scaled units by removing the offset and dividing by the
        // display scale.
        Rect rect = new Rect(
                Math.round((frame.left - imageX) / displayScale),
                Math.round((frame.top - imageY) / displayScale),
                Math.round((frame.right - imageX) / displayScale),
                Math.round((frame.bottom - imageY) / displayScale));
        // Rounding can step one unit past the photo edge; the intersection keeps the rect inside
        // it.
        rect.intersect(0, 0, image.getScaledWidth(), image.getScaledHeight());
        return rect;
    }

    // ------------------------------------------------------------------ transforms

    private interface ImageTask {
        /**
         * The returned value is what the callback receives.
         */
        Object run();
    }

    /**
     * Runs the task in a later turn of the UI thread (so the caller's busy indicator shows first,
     * and the bitmap is never swapped while it is being drawn), then refits the photo and reports
     * the task's value.
     */
    private void runTask(final ImageTask task, final ValueCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Object value;
                try {
                    // Any exception is logged and reported as Boolean.FALSE instead of reaching
                    // the looper.
                    value = task.run();
                } catch (Exception e) {
                    AppUtility.logException(e);
                    value = Boolean.FALSE;
                }
                // The task may change the image's size, so the frame fit is recomputed; this
                // resets zoom and position.
                refreshLayout();
                if (callback != null) {
                    callback.onValue(value);
                }
            }
        });
    }

    public void rotateClockwise(ValueCallback callback) {
        transform(0, callback);
    }

    public void rotateCounterClockwise(ValueCallback callback) {
        transform(1, callback);
    }

    public void flipHorizontally(ValueCallback callback) {
        transform(2, callback);
    }

    public void flipVertically(ValueCallback callback) {
        transform(3, callback);
    }

    // Turns (0 right, 1 left) or flips (2 horizontal, 3 vertical) the photo in the background.
    private void transform(final int kind, ValueCallback callback) {
        if (!hasImage()) {
            // On this path the callback runs synchronously, before the method returns; otherwise
            // it runs on a later turn.
            if (callback != null) callback.onValue(Boolean.FALSE);
            return;
        }
        // The task works on the image present now, even if another photo is set before it runs.
        final CropperImage target = image;
        runTask(new ImageTask() {
            @Override
            public Object run() {
                switch (kind) {
                    case 0: target.rotateRight(); break;
                    case 1: target.rotateLeft(); break;
                    case 2: target.flipHorizontal(); break;
                    default: target.flipVertical(); break;
                }
                return Boolean.TRUE;
            }
        }, callback);
    }

    /**
     * Crops the framed part of the photo and saves it as a JPEG at path; outputHeight is the
     * saved height and sizeLimitKb the largest file size. Reports a Boolean.
     */
    public void saveCroppedImage(final String path, final int outputHeight, final int sizeLimitKb, ValueCallback callback) {
        if (!hasImage() || frame.isEmpty()) {
            if (callback != null) callback.onValue(Boolean.FALSE);
            return;
        }
        final CropperImage target = image;
        // The crop area is taken at call time, so gestures made before the task runs do not change
        // what is saved.
        final Rect rect = cropRect();
        runTask(new ImageTask() {
            @Override
            public Object run() {
                return target.cropAndSave(rect, path, outputHeight, sizeLimitKb);
            }
        }, callback);
    }

    // ------------------------------------------------------------------ view

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refreshLayout();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == grid || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasImage() || frame.isEmpty()) {
            return;
        }
        Drawable drawable = image.getDrawable();
        // Bounds are set on every draw because position and scale change with each gesture.
        drawable.setBounds(Math.round(imageX), Math.round(imageY),
                Math.round(imageX + image.getScaledWidth() * displayScale),
                Math.round(imageY + image.getScaledHeight() * displayScale));
        drawable.draw(canvas);

        // Shade everything outside the frame.
        canvas.drawRect(0, 0, getWidth(), frame.top, shadePaint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, shadePaint);
        canvas.drawRect(frame, framePaint);
        grid.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event so it can start a pinch whenever a second finger lands.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // Continue with the finger that stays down.
                int leaving = event.getActionIndex();
                if (event.getPointerId(leaving) == activePointerId) {
                    // A pointer is leaving, so there are at least two; the other of the first two
                    // indexes stays down.
                    int index = leaving == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(index);
                    lastX = event.getX(index);
                    lastY = event.getY(index);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(activePointerId);
                if (index >= 0) {
                    float x = event.getX(index);
                    float y = event.getY(index);
                    // During a pinch the photo is not dragged, but the last point still follows
                    // the finger so nothing jumps when the pinch ends.
                    if (!scaleDetector.isInProgress()) {
                        moveImage(x - lastX, y - lastY);
                    }
                    lastX = x;
                    lastY = y;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }
}
