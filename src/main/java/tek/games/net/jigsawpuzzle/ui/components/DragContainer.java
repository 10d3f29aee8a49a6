package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import app.util.AppUtility;
import puzzle.PuzzlePiece;
import tek.games.net.jigsawpuzzle.ui.components.zoomable.ZoomLayout;

/**
 * Root layout of the play screens that carries a puzzle piece from one view to another (board to
 * tray, tray to board, board to board). A drag starts when the board or a tray row hands a piece
 * over; from then on this layout takes the finger, draws the piece under it at the board's zoom
 * and reports the drag to the views inside it that implement ContainerDropListener, with the
 * actions and order of the platform's DragEvent: STARTED to all, ENTERED / LOCATION / EXITED to
 * the one under the finger, DROP to that one and ENDED (with the drop result) to every listener
 * that accepted STARTED.
 *
 * While a piece is over the board, its left/top hold the finger position in board units; the
 * board's drop subtracts the piece's drag offset from it.
 */
public class DragContainer extends RelativeLayout {

    /**
     * A view below this layout that implements this gets drag events; returning true to STARTED
     * subscribes it for the rest of the drag.
     */
    public interface ContainerDropListener {
        boolean onContainerDrop(DropInfo dropInfo);
    }

    /**
     * One drag event for a listener; x and y are in the listener view's own (content) units.
     */
    public static class DropInfo {
        private final int action;
        private final PuzzlePiece piece;
        private final float x;
        private final float y;
        private final boolean result;

        DropInfo(int action, PuzzlePiece piece, float x, float y, boolean result) {
            this.action = action;
            this.piece = piece;
            this.x = x;
            this.y = y;
            this.result = result;
        }

        public int getAction() {
            return action;
        }

        public PuzzlePiece getPiece() {
            return piece;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public boolean getResult() {
            return result;
        }
    }

    /** Set once a board/tray piece count mismatch has been reported for this game. */
    public boolean mismatchReported = false;

    /**
     * Always positive, because updateZoom ignores a scale of 0 or less, so toLocal never divides
     * by zero.
     */
    private float scaleFactor = 1f;
    private float zoomLeft = 0f;
    private float zoomTop = 0f;
    private LabelSide traySide = LabelSide.RIGHT;

    private boolean dragging = false;
    private boolean childrenCancelled = false;
    private PuzzlePiece dragPiece;
    private String dragOrigin;
    /**
     * Only this finger moves or drops the piece; other fingers are ignored while it is down.
     */
    private int dragPointerId = MotionEvent.INVALID_POINTER_ID;
    private float touchX, touchY;
    /**
     * Listeners in tree order; findListenerAt walks the list backwards, so the view drawn last
     * wins.
     */
    private final ArrayList<View> acceptingListeners = new ArrayList<>();
    private View hoveredListener;

    /**
     * Scratch buffer shared by every location lookup; it only holds valid values right after the
     * call that filled it.
     */
    private final int[] location = new int[2];
    private final Rect hitRect = new Rect();

    public DragContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // ------------------------------------------------------------------ settings

    /**
     * Zoom of the board: scale and the board point shown at its top-left corner.
     */
    public void updateZoom(float scale, int left, int top) {
        // A scale of 0 or less keeps the old factor, but the offset is still taken.
        if (scale > 0) {
            scaleFactor = scale;
        }
        zoomLeft = left;
        zoomTop = top;
    }

    public void updateScale(float scale, int left, int top) {
        updateZoom(scale, left, top);
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    /**
     * Side of the tray; a piece handed over with no grab point is held from that side.
     */
    public void setTrayPosition(LabelSide side) {
        traySide = side;
    }

    public void setLeftHandedUI(boolean leftHanded) {
        traySide = leftHanded ? LabelSide.LEFT : LabelSide.RIGHT;
    }

    public boolean isDragging() {
        return dragging;
    }

    // ------------------------------------------------------------------ drag start

    /**
     * Starts carrying piece. source is the view it comes from, shadow is not used (the piece is
     * drawn from its own bitmap), flags are kept for the platform signature, origin is "b" for the
     * board and "i" for the tray, and pointerId the finger that moves it.
     * @return false when a drag is already running or the piece has no bitmap
     */
    public boolean startPieceDrag(View source, View.DragShadowBuilder shadow, PuzzlePiece piece, int flags, String origin, int pointerId) {
        try {
            // A piece without a bitmap cannot be drawn under the finger, so it never starts a
            // drag.
            if (dragging || piece == null || !piece.hasBitmap() || source == null) {
                return false;
            }
            // A negative offset means there is no grab point; the default for the tray side is
            // used.
            if (piece.getDragOffsetX() < 0 || piece.getDragOffsetY() < 0) {
                piece.setDefaultDragOffset(traySide);
            }
            dragPiece = piece;
            dragOrigin = origin;
            dragPointerId = pointerId;
            // Set before the listeners get STARTED, so a listener asking isDragging() already sees
            // the drag.
            dragging = true;
            childrenCancelled = false;
            hoveredListener = null;

            // Start where the piece is: the finger is at the grab point.
            int[] own = new int[2];
            getLocationInWindow(own);
            if (isZoomed(source)) {
                ((View) source.getParent()).getLocationInWindow(location);
                // Example: own (0,0), zoom parent at (0,100), source left 0, piece left 200,
                // offset 30, zoomLeft 100, scale 2: touchX = (0+200+30-100)*2 = 260.
                touchX = location[0] - own[0] + (source.getLeft() + piece.getLeft() + piece.getDragOffsetX() - zoomLeft) * scaleFactor;
                touchY = location[1] - own[1] + (source.getTop() + piece.getTop() + piece.getDragOffsetY() - zoomTop) * scaleFactor;
            } else {
                source.getLocationInWindow(location);
                // Outside a zoom layout the finger starts at the centre of the source view.
                touchX = location[0] - own[0] + source.getWidth() / 2f;
                touchY = location[1] - own[1] + source.getHeight() / 2f;
            }

            // Every listener gets STARTED, hidden ones included; only those returning true hear
            // the rest of the drag, ENDED included.
            acceptingListeners.clear();
            ArrayList<View> listeners = new ArrayList<>();
            collectListeners(this, listeners);
            for (View view : listeners) {
                if (((ContainerDropListener) view).onContainerDrop(new DropInfo(DragEvent.ACTION_DRAG_STARTED, piece, 0, 0, false))) {
                    acceptingListeners.add(view);
                }
            }
            AppUtility.logDebug("DragContainer", "drag start from " + origin);
            invalidate();
            return true;
        } catch (Exception e) {
            AppUtility.logException(e);
            dragging = false;
            dragPiece = null;
            return false;
        }
    }

    public boolean beginDrag(View source, View.DragShadowBuilder shadow, PuzzlePiece piece, int flags, String origin, int pointerId) {
        return startPieceDrag(source, shadow, piece, flags, origin, pointerId);
    }

    /**
     * Depth first with parents before their children, so later and deeper views come later in the
     * list.
     */
    private void collectListeners(ViewGroup group, ArrayList<View> out) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ContainerDropListener) {
                out.add(child);
            }
            if (child instanceof ViewGroup) {
                collectListeners((ViewGroup) child, out);
            }
        }
    }

    /**
     * Only a view whose direct parent is a zoom layout gets board units.
     */
    private static boolean isZoomed(View view) {
        ViewParent parent = view.getParent();
        return parent instanceof ZoomLayout || parent instanceof ZoomableLayout;
    }

    // ------------------------------------------------------------------ drag moves

    /**
     * During a drag every touch stays here; the views below get one cancel so their own gesture
     * ends.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return super.dispatchTouchEvent(ev);
        }
        // The cancel goes out once per drag, before the first event is handled here.
        if (!childrenCancelled) {
            childrenCancelled = true;
            // A copy is cancelled, so ev reaches the switch unchanged.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
        try {
            int index = ev.findPointerIndex(dragPointerId);
            // When the carrying finger is missing from this event, pointer 0 stands in.
            if (index < 0) {
                index = 0;
            }
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    touchX = ev.getX(index);
                    touchY = ev.getY(index);
                    moveTo(touchX, touchY);
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Only the finger that carries the piece ends the drag.
                    if (ev.getPointerId(ev.getActionIndex()) == dragPointerId) {
                        finishDrag(ev.getX(ev.getActionIndex()), ev.getY(ev.getActionIndex()), true);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    finishDrag(ev.getX(index), ev.getY(index), true);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancel ends the drag at the last known point without a DROP.
                    finishDrag(touchX, touchY, false);
                    break;
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
        // Consumed while dragging, so no drag event reaches the children.
        return true;
    }

    private void moveTo(float x, float y) {
        View target = findListenerAt(x, y);
        // EXITED for the old target always comes before ENTERED for the new one, and LOCATION
        // follows on every move.
        if (target != hoveredListener) {
            if (hoveredListener != null) {
                send(hoveredListener, DragEvent.ACTION_DRAG_EXITED, x, y, false);
            }
            hoveredListener = target;
            if (target != null) {
                send(target, DragEvent.ACTION_DRAG_ENTERED, x, y, false);
            }
        }
        if (target != null) {
            send(target, DragEvent.ACTION_DRAG_LOCATION, x, y, false);
        }
        invalidate();
    }

    private void finishDrag(float x, float y, boolean drop) {
        PuzzlePiece piece = dragPiece;
        boolean result = false;
        // DROP goes only to the listener under the point; with no target, or on a cancel, the
        // result stays false.
        View target = drop ? findListenerAt(x, y) : null;
        if (target != null) {
            result = send(target, DragEvent.ACTION_DROP, x, y, false);
        }

        dragging = false;
        hoveredListener = null;
        // ENDED goes to a copy of the list, which is emptied first, so nothing a listener does can
        // change who is told.
        ArrayList<View> listeners = new ArrayList<>(acceptingListeners);
        acceptingListeners.clear();
        for (View view : listeners) {
            send(view, piece, DragEvent.ACTION_DRAG_ENDED, x, y, result);
        }
        dragPiece = null;
        dragPointerId = MotionEvent.INVALID_POINTER_ID;
        AppUtility.logDebug("DragContainer", "drag end from " + dragOrigin + " result " + result);
        invalidate();
    }

    private boolean send(View view, int action, float x, float y, boolean result) {
        return send(view, dragPiece, action, x, y, result);
    }

    /**
     * Converts (x, y) of this layout to the listener's units and delivers the event. Over a zoomed
     * board the piece's left/top are set to the finger position in board units.
     */
    private boolean send(View view, PuzzlePiece piece, int action, float x, float y, boolean result) {
        float[] local = toLocal(view, x, y);
        // ENDED leaves the piece's left/top as the last DROP or LOCATION set them.
        if (piece != null && isZoomed(view) && action != DragEvent.ACTION_DRAG_ENDED) {
            piece.setLeft(Math.round(local[0]));
            piece.setTop(Math.round(local[1]));
        }
        return ((ContainerDropListener) view).onContainerDrop(new DropInfo(action, piece, local[0], local[1], result));
    }

    private float[] toLocal(View view, float x, float y) {
        int[] own = new int[2];
        getLocationInWindow(own);
        float windowX = own[0] + x;
        float windowY = own[1] + y;
        if (isZoomed(view)) {
            // The zoom layout draws its content scaled from the board point (zoomLeft, zoomTop).
            ((View) view.getParent()).getLocationInWindow(location);
            // Example: window point (300,260), zoom parent at (0,100), zoomLeft 100, zoomTop 50,
            // scale 2: content (250,130), then minus the view's left/top.
            float contentX = zoomLeft + (windowX - location[0]) / scaleFactor;
            float contentY = zoomTop + (windowY - location[1]) / scaleFactor;
            return new float[]{contentX - view.getLeft(), contentY - view.getTop()};
        }
        view.getLocationInWindow(location);
        return new float[]{windowX - location[0], windowY - location[1]};
    }

    /**
     * The topmost shown listener under (x, y); later views in the tree are drawn above earlier
     * ones.
     */
    private View findListenerAt(float x, float y) {
        int[] own = new int[2];
        getLocationInWindow(own);
        int windowX = Math.round(own[0] + x);
        int windowY = Math.round(own[1] + y);
        // Backwards, so the listener latest in the tree, drawn on top, is hit first.
        for (int i = acceptingListeners.size() - 1; i >= 0; i--) {
            View view = acceptingListeners.get(i);
            // Hidden views, and views with no visible part, are skipped even if they accepted
            // STARTED.
            if (view.isShown() && view.getGlobalVisibleRect(hitRect)) {
                if (hitRect.contains(windowX, windowY)) {
                    return view;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ drawing

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The piece is drawn after the children, so it always lies above them.
        super.dispatchDraw(canvas);
        if (dragging && dragPiece != null && dragPiece.hasBitmap()) {
            try {
                // Drawn at the board's zoom, with the grab point under the finger.
                canvas.save();
                // Example: touchX 260, offset 30, scale 2: translate 200, and the grab point lands
                // 30*2 = 60 further, at 260.
                canvas.translate(touchX - dragPiece.getDragOffsetX() * scaleFactor, touchY - dragPiece.getDragOffsetY() * scaleFactor);
                canvas.scale(scaleFactor, scaleFactor);
                dragPiece.drawDragShadow(canvas, 0, 0);
                canvas.restore();
            } catch (Exception e) {
                AppUtility.logException(e);
            }
        }
    }

    // ------------------------------------------------------------------ teardown

    /**
     * Ends a running drag without a drop (the listeners get ENDED with a false result, so the
     * tray takes the piece back) and forgets the piece.
     */
    public void reset() {
        // Does nothing when no drag is running.
        if (dragging) {
            finishDrag(touchX, touchY, false);
        }
    }

    public void release() {
        reset();
        acceptingListeners.clear();
        hoveredListener = null;
    }

    public void dispose() {
        release();
    }
}
