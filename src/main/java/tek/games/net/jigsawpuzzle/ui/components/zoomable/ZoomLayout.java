package tek.games.net.jigsawpuzzle.ui.components.zoomable;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import app.util.AppUtility;
import tek.games.net.jigsawpuzzle.ui.components.ZoomableLayout;

/**
 * Pinch-zoom and pan container of the puzzle board. The content (its children) is as large as
 * this view at scale 1; a scale and an origin, the content point shown at the top-left corner,
 * map content to screen as screen = (content - origin) * scale. Scale runs from 1 up to
 * getMaxScale and the origin is kept so the view never shows past the content edges.
 *
 * Pinching zooms around the fingers (with or without pan lock), one finger pans when panning is
 * enabled and not locked, and a double tap toggles between the default view and a closer look.
 * A puzzle target area set by applyLayout gives the default view (defaultScale centred on the
 * area) and the focused view (the area filling the view).
 */
public class ZoomLayout extends FrameLayout {

    public interface ZoomStartListener {
        void onZoomStart(ZoomLayout view, ZoomInfo state);
    }

    public interface DoubleTapListener {
        /**
         * @return true when handled, which skips the default zoom toggle
         */
        boolean onDoubleTap(ZoomLayout view, ZoomInfo state);
    }

    /**
     * Scale and origin at the moment a listener is called.
     */
    public static class ZoomInfo {
        public final float scale;
        public final float left;
        public final float top;

        ZoomInfo(float scale, float left, float top) {
            this.scale = scale;
            this.left = left;
            this.top = top;
        }
    }

    /**
     * Durations in milliseconds.
     */
    private static final long ANIMATION_DURATION = 250;
    private static final long ZOOM_OUT_DURATION = 150;

    private float scale = 1f;
    private float originX = 0f;
    private float originY = 0f;

    private float defaultScale = 1f;
    private Rect targetRect = null;
    private int insetTop = 0;
    private int insetLeft = 0;

    private boolean panEnabled = false;
    private boolean panLocked = false;

    /**
     * Inverse of the drawing transform: content = screen / scale + origin.
     */
    private final Matrix screenToContent = new Matrix();
    private final List<ZoomableLayout.OnScaleChangedListener> scaleListeners = new ArrayList<>();
    private ZoomStartListener zoomStartListener;
    private DoubleTapListener doubleTapListener;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector tapDetector;
    private final int touchSlop;
    private ValueAnimator zoomAnimator;

    /** The untransformed event during a dispatch; children get a copy mapped to content. */
    private MotionEvent screenEvent;
    private float lastTouchX, lastTouchY;
    private float focusX, focusY;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private boolean panning = false;
    private boolean gestureChanged = false;
    /** State last sent to the scale listeners; a scale of -1 means nothing sent yet. */
    private float notifiedScale = -1f;
    private float notifiedX, notifiedY;

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                boolean handled = doubleTapListener != null && doubleTapListener.onDoubleTap(ZoomLayout.this, getZoomInfo());
                if (!handled) {
                    toggleZoomAt(e.getX(), e.getY());
                }
                return true;
            }
        });
        // At scale 1 and origin 0 this is the identity.
        updateMatrix();
    }

    // ------------------------------------------------------------------ layout and drawing

    @Override
    protected void dispatchDraw(Canvas canvas) {
        try {
            // Scale then translate, so the translation is in content units and the result is
            // (content - origin) * scale.
            canvas.save();
            canvas.scale(scale, scale);
            canvas.translate(-originX, -originY);
            super.dispatchDraw(canvas);
            canvas.restore();
            // Listeners added after the last change learn the current zoom on the next frame.
            if (notifiedScale != scale || notifiedX != originX || notifiedY != originY) {
                notifyScaleChanged(false);
            }
        } catch (Exception e) {
            // A failing frame is logged and skipped.
            AppUtility.logException(e);
        }
    }

    /**
     * Dirty areas of children arrive in content units and are mapped to this view's pixels.
     */
    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
        // The child's offset is added first, then the content-to-screen mapping is applied.
        // Example: a dirty rect from 10,10 to 20,20 with origin 5,5 at scale 2 becomes 10,10 to
        // 30,30.
        RectF area = new RectF(dirty);
        area.offset(location[0], location[1]);
        area.offset(-originX, -originY);
        area.set(area.left * scale, area.top * scale, area.right * scale, area.bottom * scale);
        area.roundOut(dirty);
        // The offset is already applied, so the parent must not add it again.
        location[0] = 0;
        location[1] = 0;
        return super.invalidateChildInParent(location, dirty);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size changes how far the origin may go, so the current zoom is clamped again.
        setZoom(scale, originX, originY);
    }

    // ------------------------------------------------------------------ touch

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        screenEvent = ev;
        // Children get this copy in content coordinates; the detectors and onTouchEvent use the
        // screen event.
        MotionEvent contentEvent = MotionEvent.obtain(ev);
        try {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // A touch takes over from any running zoom animation.
                cancelAnimation();
                lastTouchX = ev.getX();
                lastTouchY = ev.getY();
            }
            scaleDetector.onTouchEvent(ev);
            tapDetector.onTouchEvent(ev);
            contentEvent.transform(screenToContent);
            return super.dispatchTouchEvent(contentEvent);
        } catch (Exception e) {
            AppUtility.logException(e);
            return false;
        } finally {
            contentEvent.recycle();
            // Cleared so calls outside a dispatch fall back to their own event.
            screenEvent = null;
        }
    }

    /**
     * A second finger turns any gesture into a pinch owned by this layout.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        MotionEvent event = screenEvent != null ? screenEvent : ev;
        return event.getPointerCount() > 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The event passed in is the content-mapped copy; panning and slop need screen pixels.
        MotionEvent event = screenEvent != null ? screenEvent : ev;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                panning = false;
                gestureChanged = false;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP: {
                // Panning restarts from the finger that stays down, so the view does not jump.
                int leaving = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
                int index = leaving == 0 ? 1 : 0;
                activePointerId = event.getPointerId(index);
                lastTouchX = event.getX(index);
                lastTouchY = event.getY(index);
                panning = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(activePointerId);
                // One finger pans; any pinch or extra finger leaves the origin to the scale
                // listener.
                if (index < 0 || scaleDetector.isInProgress() || event.getPointerCount() > 1) {
                    break;
                }
                float x = event.getX(index);
                float y = event.getY(index);
                if (!panning) {
                    if (!panEnabled || panLocked) {
                        break;
                    }
                    // The move that crosses the slop only arms panning and resets the last point,
                    // so the slop distance is not applied as a jump.
                    if (Math.abs(x - lastTouchX) <= touchSlop && Math.abs(y - lastTouchY) <= touchSlop) {
                        break;
                    }
                    panning = true;
                    lastTouchX = x;
                    lastTouchY = y;
                    break;
                }
                // Finger pixels divided by scale are content units: 100 px at scale 2 moves the
                // origin 50, opposite to the drag.
                setZoom(scale, originX - (x - lastTouchX) / scale, originY - (y - lastTouchY) / scale);
                lastTouchX = x;
                lastTouchY = y;
                gestureChanged = true;
                notifyScaleChanged(false);
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                panning = false;
                // The final manual=true notice is sent only when the gesture moved or scaled the
                // board; onGestureEnd is sent for every gesture end.
                if (gestureChanged) {
                    notifyScaleChanged(true);
                }
                gestureChanged = false;
                notifyGestureEnd();
                break;
        }
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            cancelAnimation();
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();
            if (zoomStartListener != null) {
                zoomStartListener.onZoomStart(ZoomLayout.this, getZoomInfo());
            }
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The content point under the previous focus goes under the new focus, so the board
            // follows both the spread and the movement of the fingers.
            float contentX = originX + focusX / scale;
            float contentY = originY + focusY / scale;
            // At the scale limits the factor is lost, but the board still follows the focus.
            float newScale = clampScale(scale * detector.getScaleFactor());
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();
            setZoom(newScale, contentX - focusX / newScale, contentY - focusY / newScale);
            gestureChanged = true;
            notifyScaleChanged(false);
            return true;
        }
    }

    // ------------------------------------------------------------------ state

    private int viewWidth() {
        // Before the first layout the size given by applyLayout stands in for the view size.
        return getWidth() > 0 ? getWidth() : (targetRect != null ? targetRect.width() + insetLeft : 0);
    }

    private int viewHeight() {
        return getHeight() > 0 ? getHeight() : (targetRect != null ? targetRect.height() + insetTop : 0);
    }

    private float clampScale(float value) {
        return Math.max(getMinScale(), Math.min(value, getMaxScale()));
    }

    private void setZoom(float newScale, float newOriginX, float newOriginY) {
        scale = clampScale(newScale);
        // The view shows viewWidth / scale content units, so with width 1000 at scale 2 the origin
        // runs from 0 to 500; at scale 1 it is held at 0.
        float maxX = viewWidth() - viewWidth() / scale;
        float maxY = viewHeight() - viewHeight() / scale;
        originX = Math.max(0, Math.min(newOriginX, maxX));
        originY = Math.max(0, Math.min(newOriginY, maxY));
        updateMatrix();
        invalidate();
    }

    private void updateMatrix() {
        screenToContent.setScale(1f / scale, 1f / scale);
        screenToContent.postTranslate(originX, originY);
    }

    private ZoomInfo getZoomInfo() {
        return new ZoomInfo(scale, originX, originY);
    }

    private void notifyScaleChanged(boolean manual) {
        // Recorded before the listeners run, so dispatchDraw does not send the same state again.
        notifiedScale = scale;
        notifiedX = originX;
        notifiedY = originY;
        for (int i = 0; i < scaleListeners.size(); i++) {
            ZoomableLayout.OnScaleChangedListener listener = scaleListeners.get(i);
            if (listener != null) {
                listener.onScaleChanged(scale, Math.round(originX), Math.round(originY), manual);
            }
        }
    }

    private void notifyGestureEnd() {
        for (int i = 0; i < scaleListeners.size(); i++) {
            ZoomableLayout.OnScaleChangedListener listener = scaleListeners.get(i);
            if (listener != null) {
                listener.onGestureEnd();
            }
        }
    }

    private void cancelAnimation() {
        if (zoomAnimator != null) {
            ValueAnimator running = zoomAnimator;
            // Cleared before cancel(), which calls the animator listeners at once, so a nested
            // cancelAnimation finds nothing to cancel.
            zoomAnimator = null;
            running.cancel();
        }
    }

    /**
     * Moves to a scale with the content point (centerX, centerY) in the middle of the view.
     */
    private void zoomToCenter(float targetScale, float centerX, float centerY, boolean animate, long duration) {
        float toScale = clampScale(targetScale);
        float[] origin = centeredOrigin(toScale, centerX, centerY);
        float toX = origin[0];
        float toY = origin[1];
        cancelAnimation();
        // Before layout there is nothing to animate, so the zoom is applied at once.
        if (!animate || getWidth() == 0) {
            setZoom(toScale, toX, toY);
            notifyScaleChanged(true);
            return;
        }
        // Start and end are captured now; each frame interpolates scale and origin linearly, and
        // setZoom clamps every step.
        final float fromScale = scale, fromX = originX, fromY = originY;
        final float endScale = toScale, endX = toX, endY = toY;
        zoomAnimator = ValueAnimator.ofFloat(0f, 1f);
        zoomAnimator.setDuration(duration);
        zoomAnimator.setInterpolator(new DecelerateInterpolator());
        zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (float) animation.getAnimatedValue();
                setZoom(fromScale + (endScale - fromScale) * t, fromX + (endX - fromX) * t, fromY + (endY - fromY) * t);
                notifyScaleChanged(false);
            }
        });
        zoomAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                // cancel() also calls onAnimationEnd; the flag stops a cancelled zoom from jumping
                // to its end state.
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    setZoom(endScale, endX, endY);
                    notifyScaleChanged(true);
                }
            }
        });
        zoomAnimator.start();
    }

    private float focusScale() {
        // The smaller ratio makes the whole area fit: a 1000x800 view and a 400x400 area give
        // min(2.5, 2) = 2. targetRect must be set.
        return clampScale(Math.min(viewWidth() / (float) targetRect.width(), viewHeight() / (float) targetRect.height()));
    }

    /**
     * Origin of the view at the given scale centred on the content point.
     */
    private float[] centeredOrigin(float atScale, float centerX, float centerY) {
        float s = clampScale(atScale);
        float maxX = viewWidth() - viewWidth() / s;
        float maxY = viewHeight() - viewHeight() / s;
        return new float[]{
                Math.max(0, Math.min(centerX - viewWidth() / (2f * s), maxX)),
                Math.max(0, Math.min(centerY - viewHeight() / (2f * s), maxY))};
    }

    private void toggleZoomAt(float screenX, float screenY) {
        // Within 5 percent of the default scale counts as the default view.
        if (scale > defaultScale * 1.05f) {
            zoomToDefault(true);
        } else {
            // Because defaultScale is at least 1, twice it never exceeds getMaxScale (at least
            // three times it), so the closer look is never cut short.
            float closer = Math.max(defaultScale, getMinScale()) * 2f;
            // The content point under the tap becomes the centre of the view.
            zoomToCenter(closer, originX + screenX / scale, originY + screenY / scale, true, ANIMATION_DURATION);
        }
    }

    // ------------------------------------------------------------------ public API

    /**
     * Sets the puzzle target area (content units), the default scale for it and the room the
     * rest of the board takes around it, then shows the default view.
     */
    public void applyLayout(float areaScale, Rect targetArea, int insetTop, int insetLeft) {
        // Kept at or above the minimum, so the default view never shows past the content edges.
        this.defaultScale = Math.max(getMinScale(), areaScale);
        // A copy, so later changes to the caller's rect do not move the target.
        this.targetRect = new Rect(targetArea);
        this.insetTop = insetTop;
        this.insetLeft = insetLeft;
        zoomToDefault(false);
    }

    public float getScale() {
        return scale;
    }

    public float getDefaultScale() {
        return defaultScale;
    }

    public float getMinScale() {
        return 1f;
    }

    private float getMaxScale() {
        // At least 4, and always room for three times the default scale.
        return Math.max(4f, defaultScale * 3f);
    }

    /**
     * Visible content area in content units.
     */
    public Rect getArea() {
        // Rounded to whole content units.
        return new Rect(Math.round(originX), Math.round(originY),
                Math.round(originX + viewWidth() / scale), Math.round(originY + viewHeight() / scale));
    }

    public boolean isPointVisible(int x, int y) {
        return getArea().contains(x, y);
    }

    public boolean isRectVisible(Rect rect) {
        // A null rect counts as not visible.
        return rect != null && getArea().contains(rect);
    }

    /**
     * Where the puzzle target area appears on this view in the default view.
     */
    public Rect getDefaultVisiblePuzzleTargetAreaRect() {
        if (targetRect == null) {
            // Without a target area the whole view counts as the puzzle area.
            return new Rect(0, 0, viewWidth(), viewHeight());
        }
        float[] origin = centeredOrigin(defaultScale, targetRect.exactCenterX(), targetRect.exactCenterY());
        return new Rect(Math.round((targetRect.left - origin[0]) * defaultScale),
                Math.round((targetRect.top - origin[1]) * defaultScale),
                Math.round((targetRect.right - origin[0]) * defaultScale),
                Math.round((targetRect.bottom - origin[1]) * defaultScale));
    }

    /**
     * Zooms so the puzzle target area fills the view.
     */
    public void focusArea(boolean animate) {
        if (targetRect != null && !targetRect.isEmpty()) {
            zoomToCenter(focusScale(), targetRect.exactCenterX(), targetRect.exactCenterY(), animate, ANIMATION_DURATION);
        }
    }

    public boolean isAreaFocused() {
        if (targetRect == null || targetRect.isEmpty()) {
            return false;
        }
        float s = focusScale();
        float[] origin = centeredOrigin(s, targetRect.exactCenterX(), targetRect.exactCenterY());
        // Allows 0.01 in scale and 2 content units in position, so animation end states and
        // rounding still count as focused.
        return Math.abs(scale - s) < 0.01f && Math.abs(originX - origin[0]) < 2f && Math.abs(originY - origin[1]) < 2f;
    }

    public void zoomToDefault(boolean animate) {
        float centerX = targetRect != null ? targetRect.exactCenterX() : viewWidth() / 2f;
        float centerY = targetRect != null ? targetRect.exactCenterY() : viewHeight() / 2f;
        zoomToCenter(defaultScale, centerX, centerY, animate, ANIMATION_DURATION);
    }

    /**
     * Back to scale 1, which shows the whole board.
     */
    public void resetZoom(boolean animate) {
        zoomToCenter(getMinScale(), viewWidth() / 2f, viewHeight() / 2f, animate, ANIMATION_DURATION);
    }

    /**
     * Zooms all the way out around the current centre, quicker than the other moves.
     */
    public void zoomOut(boolean animate) {
        zoomToCenter(getMinScale(), originX + viewWidth() / (2f * scale), originY + viewHeight() / (2f * scale), animate, ZOOM_OUT_DURATION);
    }

    /**
     * The double-tap toggle, around the last touch point.
     */
    public void toggleZoom() {
        // Uses the last recorded touch point in screen pixels.
        toggleZoomAt(lastTouchX, lastTouchY);
    }

    public void enablePanning() {
        panEnabled = true;
    }

    public boolean getPanLockState() {
        return panLocked;
    }

    public void setPanLockState(boolean locked) {
        panLocked = locked;
    }

    public void setOnScaleChangedListener(ZoomableLayout.OnScaleChangedListener listener) {
        // The same listener is never added twice.
        if (!scaleListeners.contains(listener)) {
            scaleListeners.add(listener);
            // Resetting the sent state makes the next frame notify every listener, the new one
            // included.
            notifiedScale = -1f;
            invalidate();
        }
    }

    public void setOnZoomStartListener(ZoomStartListener listener) {
        this.zoomStartListener = listener;
    }

    public void setOnDoubleTapListener(DoubleTapListener listener) {
        this.doubleTapListener = listener;
    }
}
