/*
 * Turns a touch gesture on a list into the drop of one InventoryViewHolder. On ACTION_DOWN the
 * callback picks the item under the finger; each later move measures the offset from the down
 * point and either nudges the item's view or hands it to callback.dropItem, after which the
 * gesture state resets. The drop bounds are read from the callback once per gesture and cleared on
 * a drop or at the end of the gesture. Any action other than down or move resets the view's
 * translation and the state.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import app.util.AppUtility;

public class DragTouchListener implements View.OnTouchListener
{
    /**
     * Rectangle checked against raw screen coordinates; a move whose raw point lies inside it
     * drops the item even below the threshold.
     */
    private RectF bounds;
    private DragCallback callback;

    private float downX;
    private float downY;

    private int activePointer;
    /**
     * Five dp converted to pixels, the distance a move must exceed to count as a swipe.
     */
    private int threshold;

    private SwipeDirection direction;

    public enum SwipeDirection{
        TOP,
        BOTTOM,
        RIGHT,
        LEFT,
        ALL
    }

    public interface DragCallback
    {
        void dropItem(InventoryViewHolder dropItem, int valueOf);
        RectF getBounds();
        InventoryViewHolder findItemAt(MotionEvent event);
    }

    private InventoryViewHolder draggedView;

    public DragTouchListener(Context context, SwipeDirection direction, DragCallback callback){

        downX = downY = 0;
        activePointer = MotionEvent.INVALID_POINTER_ID;
        draggedView=null;
        bounds =null;

        this.direction=direction;
        this.callback = callback;
        threshold = AppUtility.dpToPx(context, 5);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if(bounds==null){
            bounds= callback.getBounds();
        }

        // Handle touch event actions
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // The event is claimed only when an item lies under the finger, so the rest of that
            // gesture is delivered here.
            case MotionEvent.ACTION_DOWN:
                draggedView = callback.findItemAt(event);
                if(draggedView!=null) {
                    downX = event.getX();
                    downY = event.getY();
                    activePointer = event.getPointerId(0);
                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                break;
            default:
                if(draggedView!=null)
                {
                    draggedView.itemView.setTranslationX(0);
                    draggedView.itemView.setTranslationY(0);
                }
                // Compares the unmasked action, so only a plain up or a cancel resets the pointer
                // id.
                if(event.getAction()==MotionEvent.ACTION_CANCEL || event.getAction()==MotionEvent.ACTION_UP ){
                    activePointer=MotionEvent.INVALID_POINTER_ID;
                }
                draggedView=null;
                bounds=null;
                downX = 0;
                downY = 0;
                return false;
        }

        if(draggedView!=null)
        {
            float dx=event.getX() - downX;
            float dy=event.getY() - downY;
            boolean shouldDrop=false;
            // Each one-way direction needs the move past the threshold, mostly along its own axis
            // and with the matching sign. With BOTTOM and a threshold of 10, dx 3 and dy 20 drops,
            // while dy -20 does not. ALL needs either axis past the threshold.
            switch(direction) {
                case BOTTOM:
                    if (Math.abs(dy) > threshold && Math.abs(dy) > Math.abs(dx) && dy > 0)
                        shouldDrop = true;
                    break;
                case TOP:
                    if (Math.abs(dy) > threshold && Math.abs(dy) > Math.abs(dx) && dy < 0)
                        shouldDrop = true;
                    break;
                case RIGHT:
                    if (Math.abs(dx) > threshold && Math.abs(dx) > Math.abs(dy) && dx > 0)
                        shouldDrop = true;
                    break;
                case LEFT:
                    if (Math.abs(dx) > threshold && Math.abs(dx) > Math.abs(dy) && dx < 0)
                        shouldDrop = true;
                    break;
                case ALL:
                    if (Math.abs(dx) > threshold | Math.abs(dy) > threshold)
                        shouldDrop = true;
                    break;
            }

            // below the threshold and outside the bounds the item is only nudged
            if(!shouldDrop && !bounds.contains(event.getRawX(), event.getRawY())){
                // Each axis is clamped to half the threshold while keeping its sign: with a
                // threshold of 10, dx 30 becomes 5 and dx -30 becomes -5. LEFT and RIGHT move the
                // view only toward their own side, ALL moves both axes, and TOP and BOTTOM move it
                // on y in either sign.
                if(Math.abs(dx)>threshold/2)
                    dx=threshold/2f*(dx/Math.abs(dx));

                if(Math.abs(dy)>threshold/2)
                    dy=threshold/2f*(dy/Math.abs(dy));

                if(direction==SwipeDirection.LEFT){
                    if(dx<0)
                        draggedView.itemView.setTranslationX(dx);
                }
                else if(direction==SwipeDirection.RIGHT){
                    if(dx>0)
                        draggedView.itemView.setTranslationX(dx);
                }
                else if(direction == SwipeDirection.ALL){
                    if(direction==SwipeDirection.ALL) {
                            draggedView.itemView.setTranslationX(dx);
                            draggedView.itemView.setTranslationY(dy);
                    }
                }
                else
                    draggedView.itemView.setTranslationY(dy);
                return false;
            }

            // The pointer id recorded at ACTION_DOWN goes to the callback, then the view returns
            // to its place and the next gesture starts fresh.
            callback.dropItem(draggedView, activePointer);
            draggedView.itemView.setTranslationX(0);
            draggedView.itemView.setTranslationY(0);
            draggedView =null;
            bounds =null;
            downX = 0;
            downY = 0;
            return true;
        }
        return false;
    }
}
