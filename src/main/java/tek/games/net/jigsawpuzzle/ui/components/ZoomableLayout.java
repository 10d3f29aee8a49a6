/*
 * A ViewGroup that draws its children under a pan and pinch-zoom transform and keeps touch input
 * in step with what is drawn. Drawing applies translateX/translateY and then currentScale around a
 * pivot. scaleMatrix, translateMatrix and their inverses hold the same transform for mapping
 * points: touches reaching children are mapped back into content coordinates, and child
 * invalidations are mapped forward onto the screen. Pinches go through ScaleGestureDetector and
 * ScaleListener and are clamped between 1 and maxScale. One-finger drags pan once they pass a slop
 * distance, but only when the view is zoomed or already panned. Registered listeners get the scale
 * and the visible top-left content point after each draw and at pan and pointer changes.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

import app.util.AppUtility;

public class ZoomableLayout extends ViewGroup {

    // For scale
    private ScaleGestureDetector scaleDetector;
    /**
     * Top-left of the visible area in content coordinates, taken from the canvas clip during the
     * latest draw.
     */
    private int clipLeft;
    private int clipTop;

    // For translate; -1 marks that no pointer is active
    private int activePointerId = -1;
    /**
     * translateX/translateY hold the total pan used in drawing, and pivotX/pivotY the centre of
     * the latest pinch in content coordinates. initialPivotX/initialPivotY are restored by reset,
     * and lastTouchX/lastTouchY are the previous pointer position used for pan deltas.
     */
    private float lastTouchX, lastTouchY, pivotX, pivotY, initialPivotX, initialPivotY, translateX, translateY;

    // Matrices
    private Matrix scaleMatrix, inverseScaleMatrix, translateMatrix, inverseTranslateMatrix;

    // Pan threshold in pixels
    private int touchSlop = 0;

    // Arrays for performance
    private float[] boundsPoints = new float[6], touchPoint = new float[2], touchBuffer = new float[2];

    /**
     * baseScale is what reset restores; maxScale is the upper clamp for pinching.
     */
    private float baseScale = 1;
    private float currentScale = 1;
    private float maxScale = 2;

    private boolean touchEnabled = true;
    private boolean scaling = false;
    private boolean panning = false;
    private boolean panEnabled = true;
    /**
     * Size of the content as computed in onMeasure, used to limit panning.
     */
    private int contentWidth, contentHeight;

    private List<OnScaleChangedListener> scaleListeners = new ArrayList<>();

    public ZoomableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Matrices start as identity, matching a scale of 1 and no pan.
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        scaleMatrix = new Matrix();
        inverseScaleMatrix = new Matrix();
        translateMatrix = new Matrix();
        inverseTranslateMatrix = new Matrix();
        translateMatrix.setTranslate(0, 0);
        scaleMatrix.setScale(1, 1);
    }

    private void notifyGestureEnd() {
        for (int i = 0; i < scaleListeners.size(); ++i) {
            OnScaleChangedListener scaleListener = scaleListeners.get(i);
            if (scaleListener != null) {
                scaleListener.onGestureEnd();
            }
        }
    }

    /**
     * force is true at the end of a pan or a pointer change, and false for the notification sent
     * on every draw.
     */
    private void notifyScaleChanged(boolean force) {
        for (int i = 0; i < scaleListeners.size(); ++i) {
            OnScaleChangedListener scaleListener = scaleListeners.get(i);
            if (scaleListener != null) {
                scaleListener.onScaleChanged(currentScale, clipLeft, clipTop, force);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure sets this view's own size. The content size stacks visible children,
        // summing heights and taking the widest width: children of 300x200 and 400x100 give
        // 400x300.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                height += child.getMeasuredHeight();
                width = Math.max(width, child.getMeasuredWidth());
            }
        }
        contentWidth = width;
        contentHeight = height;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                // Every visible child sits at the top-left at its measured size; zoom and pan
                // happen only at draw time.
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            }
        }
    }

    /**
     * Maps content points to screen points, scale first and then pan. The array is changed in
     * place and returned.
     */
    private float[] mapToScaled(float[] coords) {
        scaleMatrix.mapPoints(coords);
        translateMatrix.mapPoints(coords);
        return coords;
    }

    /**
     * Applies the inverses in reverse order, since undoing pan-after-scale must remove the pan
     * first.
     */
    private float[] mapFromScaled(float[] coords) {
        inverseTranslateMatrix.mapPoints(coords);
        inverseScaleMatrix.mapPoints(coords);
        return coords;
    }

    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
        // Invalidate now knows of the panning offset of the ZoomableView
        boundsPoints[0] = dirty.left;
        boundsPoints[1] = dirty.top;
        boundsPoints[2] = dirty.right;
        boundsPoints[3] = dirty.bottom;
        // The dirty rectangle moves to where the content appears on screen, so the parent redraws
        // the right area.
        boundsPoints = mapToScaled(boundsPoints);
        dirty.set(Math.round(boundsPoints[0]), Math.round(boundsPoints[1]), Math.round(boundsPoints[2]), Math.round(boundsPoints[3]));
        // The offset is scaled too, and the compound assignment truncates it back to int.
        location[0] *= currentScale;
        location[1] *= currentScale;

        return super.invalidateChildInParent(location, dirty);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        try {
            canvas.save();
            canvas.translate(translateX, translateY);
            // Pan first, then scale about the pivot, so a content point p is drawn at
            // translate(scale(p)), the same order as mapToScaled.
            canvas.scale(currentScale, currentScale, pivotX, pivotY);

            // Ensure canvas translates child views in bounds
            Rect clip = canvas.getClipBounds();
            if (clip.left < 0 || clip.top < 0 || clip.bottom > getHeight() || clip.right > getWidth()) {
                // Shifts the drawing so the visible area stays inside the view's bounds. A
                // clip.left of -20 gives a translate of -20 and moves the clip's left edge to 0. A
                // clip.right of width+30 gives 30 and brings the right edge back to width. Only
                // this draw is affected; translateX is not changed.
                float translateLeft = clip.left < 0 ? clip.left : (clip.right <= getWidth() ? 0 : clip.right - getWidth());
                float translateTop = clip.top < 0 ? clip.top : (clip.bottom <= getHeight() ? 0 : clip.bottom - getHeight());
                canvas.translate(translateLeft, translateTop);
                clip = canvas.getClipBounds();
            }
            clipLeft = clip.left;
            clipTop = clip.top;
            // Listeners hear about the visible area on every draw, unforced.
            notifyScaleChanged(false);
            super.dispatchDraw(canvas);
            canvas.restore();
        }
        catch(Exception e) {
            AppUtility.logException(e);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // Screen coordinates are mapped back to content coordinates before children see the
            // event, so hit-testing matches where they are drawn.
            touchPoint[0] = ev.getX();
            touchPoint[1] = ev.getY();
            touchPoint = mapFromScaled(touchPoint);
            ev.setLocation(touchPoint[0], touchPoint[1]);
            return super.dispatchTouchEvent(ev);
        }
        catch(Exception e) {
            AppUtility.logException(e);
            // On failure the event is logged and reported as unhandled.
            return false;
        }
    }

    public Rect getArea() {
        Rect result = new Rect();
        // Visible content rectangle from the last draw: a 1080 px wide view at scale 2 covers 540
        // content units.
        result.set(clipLeft, clipTop, (int) (clipLeft + getWidth() / currentScale), (int) (clipTop + getHeight() / currentScale));
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!touchEnabled) {
            // While disabled, every event is consumed and nothing zooms or pans.
            return true;
        }

        touchBuffer[0] = ev.getX();
        touchBuffer[1] = ev.getY();
        // Mapping forward undoes the content-space mapping from dispatchTouchEvent, so the scale
        // detector and pan deltas work in on-screen pixels.
        touchBuffer = mapToScaled(touchBuffer);
        ev.setLocation(touchBuffer[0], touchBuffer[1]);

        // Every event goes to the scale detector before pan handling, so ScaleListener can change
        // the scale and pivot during a pinch.
        scaleDetector.onTouchEvent(ev);

        final int action = ev.getAction();
        // At the minimum scale with no pan, there is nothing to move. Only lifts are handled, to
        // report a forced change.
        if (currentScale == getMinScale() && translateX == 0 && translateY == 0) {
            // not zoomed and not panned
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP: {
                    final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = ev.getPointerId(pointerIndex);
                    // Reports when the lifted pointer is the tracked one or a pan was in progress.
                    if (pointerId == activePointerId || panning) {
                        notifyScaleChanged(true);
                    }
                    break;
                }
            }
        }
        else {
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_MOVE: {
                    if (activePointerId != -1) {
                        final int pointerIndex = ev.findPointerIndex(activePointerId);
                        if (pointerIndex != -1) {
                            final float x = ev.getX(pointerIndex);
                            final float y = ev.getY(pointerIndex);

                            // With panning locked, each one-finger move reports a gesture end and
                            // stops; multi-finger moves still continue.
                            if (!panEnabled && ev.getPointerCount() <= 1) {
                                notifyGestureEnd();
                                panning = false;
                                break;
                            }

                            if (!panning) {
                                // The slop is computed once as 16 dp, for example 32 px at density
                                // 2.
                                if (touchSlop == 0) {
                                    touchSlop = AppUtility.dpToPx(getContext(), 16);
                                }
                                // Once the threshold is crossed, the last touch is reset to here,
                                // so the first pan step starts from this point instead of jumping
                                // by the slop distance.
                                if (Math.abs(x - lastTouchX) > touchSlop || Math.abs(y - lastTouchY) > touchSlop) {
                                    lastTouchX = x;
                                    lastTouchY = y;
                                    panning = true;
                                }
                                else {
                                    break;
                                }
                            }

                            // While a pinch has only one pointer left, its position is recorded
                            // without panning, so the next pan delta starts from there.
                            if (scaling && ev.getPointerCount() == 1) {
                                // ignore single-finger moves while scaling
                                lastTouchX = x;
                                lastTouchY = y;
                            }
                            else {
                                float dx = x - lastTouchX;
                                float dy = y - lastTouchY;

                                // Bounds checking so ZoomableView cant be panned into oblivion
                                float[] bottomRight = {getWidth(), getHeight()};
                                float[] topLeft = mapFromScaled(new float[]{0, 0});
                                bottomRight = mapFromScaled(bottomRight);
                                // Clamps the step so the content cannot slide past the view. At
                                // scale 1 with translateX -100, topLeft[0] is 100, which allows at
                                // most 100 to the right. With contentWidth = width+200,
                                // bottomRight[0] - contentWidth is -100, which allows 100 more to
                                // the left.
                                dx = Math.min(Math.max(dx, bottomRight[0] - contentWidth), topLeft[0]);
                                dy = Math.min(Math.max(dy, bottomRight[1] - contentHeight), topLeft[1]);

                                // translateX/translateY drive drawing and translateMatrix drives
                                // point mapping, so both must change by the same amount.
                                translateX += dx;
                                translateY += dy;

                                // Translate component of the transformation matrix
                                translateMatrix.preTranslate(dx, dy);
                                // The inverse must be refreshed after every change, or touch
                                // mapping would fall out of step with drawing.
                                translateMatrix.invert(inverseTranslateMatrix);

                                lastTouchX = x;
                                lastTouchY = y;

                                // Redraw with the new pan.
                                invalidate();
                            }
                        }
                    }
                    break;
                }

                case MotionEvent.ACTION_DOWN: {
                    // Don't translate now, wait and see if a pan occurs first
                    final float x = ev.getX();
                    final float y = ev.getY();

                    panning = false;
                    lastTouchX = x;
                    lastTouchY = y;
                    // The first pointer becomes the one whose moves drive panning.
                    activePointerId = ev.getPointerId(0);
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    // Clears tracking. A forced notification is sent only if a pan actually
                    // happened, so plain taps are not reported.
                    activePointerId = -1;
                    if (panning) {
                        notifyScaleChanged(true);
                    }
                    break;
                }

                case MotionEvent.ACTION_CANCEL: {
                    // A cancelled gesture clears tracking without notifying listeners.
                    activePointerId = -1;
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP: {
                    final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = ev.getPointerId(pointerIndex);
                    if (pointerId == activePointerId) {
                        // When the tracked pointer lifts, tracking moves to the other of the first
                        // two pointers. The last position resets to that pointer, so its next move
                        // does not jump.
                        final int newPointerIndex = (pointerIndex == 0) ? 1 : 0;
                        panning = false;
                        lastTouchX = ev.getX(newPointerIndex);
                        lastTouchY = ev.getY(newPointerIndex);

                        activePointerId = ev.getPointerId(newPointerIndex);

                        notifyScaleChanged(true);

                    }
                    break;
                }
            }
        }
        // Always reports the event as handled, so this view keeps receiving the rest of each
        // gesture.
        return true;
    }

    // Exposed helper methods
    public float getCurrentScale() {
        return currentScale;
    }

    public boolean getPanLockState() {
        // True means panning is locked.
        return !panEnabled;
    }

    public void setPanLockState(boolean lockState) {
        panEnabled = !lockState;
    }

    public float getMaxScale() {
        return maxScale;
    }

    public float getMinScale() {
        // The minimum scale is fixed at 1 and also marks the unzoomed state in onTouchEvent.
        return 1;
    }

    public void setOnScaleChangedListener(OnScaleChangedListener scaleListener) {
        // A listener already in the list is not added again; the notify loops skip null entries.
        if (!scaleListeners.contains(scaleListener)) {
            scaleListeners.add(scaleListener);
        }
    }

    public void reset() {
        // Fresh identity matrices clear both zoom and pan for drawing and mapping alike.
        scaleMatrix = new Matrix();
        translateMatrix = new Matrix();
        inverseScaleMatrix = new Matrix();
        inverseTranslateMatrix = new Matrix();
        translateX = 0;
        translateY = 0;
        lastTouchX = 0;
        lastTouchY = 0;
        pivotX = initialPivotX;
        pivotY = initialPivotY;
        currentScale = baseScale;

        // The scale matrix is rebuilt only when the base scale is not 1 and a pivot is set;
        // otherwise identity already matches.
        if (currentScale != getMinScale() && pivotX != 0) {
            scaleMatrix.setScale(currentScale, currentScale, pivotX, pivotY);
            scaleMatrix.invert(inverseScaleMatrix);
        }
        invalidate();
    }

    @Override
    public void setEnabled(boolean enable) {
        // Only touch handling is toggled; super is not called, so the view's own enabled state
        // stays as it was.
        touchEnabled = enable;
    }

    public interface OnScaleChangedListener {
        /**
         * scale is the current zoom, and newLeft/newTop the visible top-left in content
         * coordinates.
         */
        void onScaleChanged(float scale, int newLeft, int newTop, boolean force);
        void onGestureEnd();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Don't let the object get too small or too large.
            currentScale *= detector.getScaleFactor();
            currentScale = Math.max(getMinScale(), Math.min(currentScale, getMaxScale()));

            // Scale component of the transformation matrix
            scaleMatrix.setScale(currentScale, currentScale, pivotX, pivotY);
            scaleMatrix.invert(inverseScaleMatrix);

            invalidate();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaling = true;
            float[] focus = {detector.getFocusX(), detector.getFocusY()};
            focus = mapFromScaled(focus);
            // Moving the pivot at a scale other than 1 would shift every drawn point by (scale -
            // 1) times the pivot change, so the pan absorbs that shift. At scale 2, moving the
            // pivot from 100 to 150 adds 50 to translateX and the picture stays put.
            translateX += (currentScale - 1) * (focus[0] - pivotX);
            translateY += (currentScale - 1) * (focus[1] - pivotY);
            pivotX = focus[0];
            pivotY = focus[1];
            // The translate matrix is rebuilt from the running totals, replacing any step-by-step
            // pan updates.
            translateMatrix.setTranslate(translateX, translateY);
            translateMatrix.invert(inverseTranslateMatrix);
            scaleMatrix.setScale(currentScale, currentScale, pivotX, pivotY);
            scaleMatrix.invert(inverseScaleMatrix);

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Ends the single-pointer handling that onTouchEvent applies during a pinch.
            scaling = false;
        }
    }
}
