/*
 * Lets the layout be dragged by the finger. On ACTION_DOWN it stores the offset from the raw touch
 * point to its own position, and each move places it at the raw point plus that offset. Positions
 * are clamped so that at most half the view leaves the screen on any side.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import app.util.AppUtility;

public abstract class DraggableLinearLayout extends LinearLayout
{

    int parentWidth;
    int parentHeight;

    int touchState;

    float touchOffsetY;
    float touchOffsetX;

    float posY;
    float posX;


    public DraggableLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DraggableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b){
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The screen size is fetched on the first touch and reused while both values are nonzero.
        if(parentWidth==0 ||  parentHeight==0){
            int[] screenDimension =AppUtility.getScreenDimensions(getContext(), true);
            parentWidth=screenDimension[0];
            parentHeight=screenDimension[1];
        }

        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchOffsetY =getY() - event.getRawY();
                touchOffsetX =getX() - event.getRawX();

                touchState=0;
                break;

            case MotionEvent.ACTION_MOVE:
                posY= event.getRawY() + touchOffsetY;
                posX= event.getRawX() + touchOffsetX;

                // For a 100 px tall view on a 1000 px tall screen, y stays between -50 and 950.
                if(posY < (getHeight()*-.5f))
                    posY = (getHeight()*-.5f);
                if(posX < (getWidth()*-.5f))
                    posX = (getWidth()*-.5f);

                if(posY+ (getHeight()/2) > parentHeight)
                    posY= parentHeight-(getHeight()/2);
                if(posX+ (getWidth()/2) > parentWidth)
                    posX= parentWidth-(getWidth()/2);

                setY(posY);
                setX(posX);

                touchState=MotionEvent.ACTION_MOVE;

                break;

            // Other actions, including up, are not consumed.
            default:
                return false;
        }

        return true;
    }

}
